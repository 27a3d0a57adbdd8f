/*
 * Toggles ImpactFramesVariable between 0 and 1 on the addon player variables, messaging the player
 * before syncing the new value.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Flips the impact frames switch. A stored 0 means the frames are on, 1 means off.
 */
public class FramesProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		// Only an exact 0 counts as enabled; any other stored value, such as 1 or a stray 2, takes
		// the else branch and is written back as 0, so the next press disables again.
		if ((entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).ImpactFramesVariable == 0) {
			if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
				_player.m_5661_(Component.m_237113_("Disabled Impact Frames"), false);
			{
				// The value is a double because ImpactFramesVariable is stored as one; 1 here
				// means frames off.
				double _setval = 1;
				entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
					capability.ImpactFramesVariable = _setval;
					capability.syncPlayerVariables(entity);
				});
			}
		} else {
			if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
				_player.m_5661_(Component.m_237113_("Enabled Impact Frames"), false);
			{
				double _setval = 0;
				entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
					capability.ImpactFramesVariable = _setval;
					capability.syncPlayerVariables(entity);
				});
			}
		}
	}
}
