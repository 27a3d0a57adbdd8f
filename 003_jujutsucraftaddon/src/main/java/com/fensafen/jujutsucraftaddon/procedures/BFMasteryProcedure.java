/*
 * Raises a player's black flash mastery each time it runs, while the stored value is below the
 * JJKU_BF_MASTERY_CAP game rule. Players in the Itadori, Sukuna or Gojo clan gain 0.2 per call,
 * and every other clan gains 0.1. The new value is written back and synced.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class BFMasteryProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		// Each read goes through the capability with a default object as fallback; if the
		// capability is missing, the later ifPresent writes nothing.
		if (((entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).Clans).equals("Itadori")
				|| ((entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).Clans).equals("Sukuna")
				|| ((entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).Clans).equals("Gojo")) {
			// The test is strict and runs before adding, so the value can pass the cap by up to
			// one step. For example, with cap 5 and mastery 4.9 it becomes about 5.1, then stops
			// growing.
			if (((entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).blackflashmastery) < world.m_6106_().m_5470_()
							.m_46215_(JujutsucraftaddonModGameRules.JJKU_BF_MASTERY_CAP)) {
				{
					final double _newValue = ((entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
							.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).blackflashmastery + 0.2);
					entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
						capability.blackflashmastery = _newValue;
						capability.syncPlayerVariables(entity);
					});
				}
			}
		} else {
			// Same cap test, for the 0.1 rate.
			if (((entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).blackflashmastery) < world.m_6106_().m_5470_()
							.m_46215_(JujutsucraftaddonModGameRules.JJKU_BF_MASTERY_CAP)) {
				{
					final double _newValue = ((entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
							.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).blackflashmastery + 0.1);
					entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
						capability.blackflashmastery = _newValue;
						capability.syncPlayerVariables(entity);
					});
				}
			}
		}
	}
}
