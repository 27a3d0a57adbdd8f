/*
 * Flips the player's BGM flag in the addon's synced player variables and reports the change in
 * chat.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class BGMProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		// When the flag is true it is set to false and the message "Enabled BGM" is sent; the
		// other branch sets it true and sends "Disabled BGM".
		if ((entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).BGM) {
			{
				final boolean _newValue = false;
				entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
					capability.BGM = _newValue;
					capability.syncPlayerVariables(entity);
				});
			}
			// Chat goes out only from the server-side player, so a client-side call changes the
			// flag but shows nothing.
			if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
				_player.m_5661_(Component.m_237113_("Enabled BGM"), false);
		} else if (!(entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).BGM) {
			{
				final boolean _newValue = true;
				entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
					capability.BGM = _newValue;
					capability.syncPlayerVariables(entity);
				});
			}
			if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
				_player.m_5661_(Component.m_237113_("Disabled BGM"), false);
		}
	}
}
