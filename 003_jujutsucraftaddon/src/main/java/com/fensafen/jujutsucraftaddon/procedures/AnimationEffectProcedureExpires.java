/*
 * Sets the CustceneDone player variable to 0 and syncs it. Entities without the capability are
 * skipped because ifPresent does not run for them.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class AnimationEffectProcedureExpires {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		double setVal = (double) (0);
		entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(given -> {
			final var newCap = given;
			newCap.CustceneDone = setVal;
			newCap.syncPlayerVariables(entity);
		});
	}
}
