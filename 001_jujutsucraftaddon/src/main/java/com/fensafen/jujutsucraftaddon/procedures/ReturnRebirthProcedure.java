/*
 * Decides whether the player qualifies for rebirth by comparing CursedLevel with a threshold
 * scaled by a game rule.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class ReturnRebirthProcedure {
	public static boolean execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return false;
		// For example, a difficulty of 2 gives 60000. A difficulty of 0 gives a threshold of 0, so
		// any non-negative level passes.
		int threshold = 30000 * JujutsucraftaddonModGameRules.getSystemUpgradeDifficulty(world);
		return (entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).CursedLevel >= threshold;
	}
}
