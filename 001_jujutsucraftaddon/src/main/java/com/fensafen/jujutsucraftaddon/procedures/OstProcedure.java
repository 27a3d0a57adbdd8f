/*
 * Reads OstVariable once, writes the opposite value back through the capability with a sync, then
 * sends a chat line built from the value that was read.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class OstProcedure {
	/**
	 * Flips OST: OstVariable 0 means on, 1 off. The new state is announced on the server.
	 */
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		// on holds the state before the flip. Any value other than 0 counts as off.
		boolean on = (entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).OstVariable == 0;
		// An old value of 0 becomes 1, and any other value, such as 1 or 2, becomes 0.
		double _setval = on ? 1 : 0;
		entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			capability.OstVariable = _setval;
			capability.syncPlayerVariables(entity);
		});
		// The text follows the old state, so on before the flip gives "Disabled OST".
		if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
			_player.m_5661_(Component.m_237113_((on ? "Disabled " : "Enabled ") + "OST"), false);
	}
}
