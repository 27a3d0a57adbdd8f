/*
 * Turns PVP off for an entity by clearing the PVP flag in the addon's player capability and
 * syncing it, then tells a player in chat.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.Objects;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class DisableProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			capability.PVP = false;
			capability.syncPlayerVariables(entity);
		});
		// The notice is sent only from the server side, and the false argument puts it in chat
		// rather than the action bar.
		if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
			_player.m_5661_(Objects.requireNonNull(Component.m_237113_("\u00A7lSystem: Disabled PVP")), false);
	}
}
