/*
 * Reads the fog flag from the addon player variables, tells the player the new state, then stores
 * the opposite value and syncs it to the client.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

/**
 * Flips the fog flag. The message is sent before the new value is written.
 */
public class FogToggle {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null || world == null)
			return;
		// If the entity has no capability, the read falls back to a fresh PlayerVariables, so a
		// message is still sent but the ifPresent writes below change nothing.
		if ((entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).fog) {
			// Both branches send their chat message before the write, so the text names the state
			// the flag is about to take.
			if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
				_player.m_5661_(Component.m_237113_("Disabled Fog"), false);
			{
				final boolean _newValue = false;
				entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
					capability.fog = _newValue;
					capability.syncPlayerVariables(entity);
				});
			}
		} else {
			if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
				_player.m_5661_(Component.m_237113_("Enabled Fog"), false);
			{
				final boolean _newValue = true;
				entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
					capability.fog = _newValue;
					capability.syncPlayerVariables(entity);
				});
			}
		}
	}
}
