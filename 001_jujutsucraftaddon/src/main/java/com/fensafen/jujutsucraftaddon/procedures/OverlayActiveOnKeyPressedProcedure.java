/*
 * Reads the random player variable once, writes its opposite back through the capability with a
 * sync, then reports the new state to a server-side player in chat.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class OverlayActiveOnKeyPressedProcedure {
	/**
	 * Flips Navigation: random 1 means on, 0 off. The new state is announced on the server.
	 */
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		// on holds the state before the flip. Only exactly 1 counts as on.
		boolean on = (entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).random == 1;
		// An old value of 1 becomes 0, and any other value, such as 0 or 2, becomes 1.
		double _setval = on ? 0 : 1;
		entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			capability.random = _setval;
			capability.syncPlayerVariables(entity);
		});
		// The text uses the old state, so on before the flip gives "Disabled Navigation".
		if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
			_player.m_5661_(Component.m_237113_((on ? "Disabled " : "Enabled ") + "Navigation"), false);
	}
}
