/*
 * Toggles the Run player variable between 1 and 0 and syncs it. A server-side player gets a chat
 * message naming the new state; the variable is set whichever side calls this.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

/**
 * Flips the combat animations switch: Run 1 means the addon's player animations are on, 0 off.
 */
public class DisableOrEnableAnimationsProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// Only exactly 1 counts as on; any other value, such as 0 or 2, switches the animations on
		// by setting 1.
		if ((entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).Run == 1) {
			if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
				_player.m_5661_(Component.m_237113_("Disabled Animations"), false);
			{
				// A separate local holds the new value, which the capability lambda then uses.
				double _setval = 0;
				// Set and sync run only if the entity has the capability; otherwise the message is
				// sent but nothing changes.
				entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
					capability.Run = _setval;
					capability.syncPlayerVariables(entity);
				});
			}
		} else {
			if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
				_player.m_5661_(Component.m_237113_("Enabled Animations"), false);
			{
				double _setval = 1;
				entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
					capability.Run = _setval;
					capability.syncPlayerVariables(entity);
				});
			}
		}
	}
}
