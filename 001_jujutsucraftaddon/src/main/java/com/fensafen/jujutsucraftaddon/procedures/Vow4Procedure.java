/*
 * Grants the vow's Cursed Level bonus in steps. Each call reads the Vow4 counter from the addon
 * player capability and, while it is below 5, adds 1000 to CursedLevel, raises the counter by one
 * and syncs.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class Vow4Procedure {
	/**
	 * Vow of Sage: +1000 Cursed Levels per click, up to 5 clicks (5000 in total), counted in Vow4.
	 */
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		double count = (entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).Vow4;
		// At a count of 4 the call still passes, adding the fifth 1000 and setting Vow4 to 5;
		// every later call only shows the cap message.
		if (count >= 5) {
			if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
				_player.m_5661_(Component.m_237113_("This vow is already at its maximum of 5."), true);
			return;
		}
		entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			capability.CursedLevel = capability.CursedLevel + 1000;
			capability.Vow4 = count + 1;
			capability.syncPlayerVariables(entity);
		});
	}
}
