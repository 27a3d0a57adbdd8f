/*
 * Turns PvP on by setting the PVP capability flag to true, syncing it, and telling the player from
 * the server side.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class EnableProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		{
			final boolean _value = true;
			entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
				capability.PVP = _value;
				capability.syncPlayerVariables(entity);
			});
		}
		// The section-sign l prefix in the text is Minecraft's formatting code for bold, so the
		// whole message shows in bold.
		if (entity instanceof Player _player && !_player.level().isClientSide())
			_player.displayClientMessage(Component.literal("\u00A7lSystem: Enabled PVP"), false);
	}
}
