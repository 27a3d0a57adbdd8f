/*
 * Rolls a passive Black Flash on a hit. It is skipped while ModuleYujiBlackFlashProcedure is
 * handling the hit, without the VesselOne trait, or when the chance is 0 or below. A chance of
 * 0.25 succeeds on a quarter of the calls, and 1 or more always succeeds.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

/**
 * Vessel One passive: chance to trigger a Black Flash.
 * The chance (0..1) is read from PlayerVariables.BlackFlashBonusChance.
 */
public class TryVesselOneBlackFlashProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null || world == null)
			return;
		if (ModuleYujiBlackFlashProcedure.isHandlingHit(entity))
			return;

		var vars = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		if (!vars.TraitVesselOne)
			return;
		double chance = vars.BlackFlashBonusChance;
		if (chance <= 0)
			return;

		if (Math.random() < chance) {
			// The 2-tick marker is stored before BlackFlashProcedure runs so it is already set
			// during that call.
			entity.getPersistentData().putInt("jjkur_blackflash_ticks", 2);
			BlackFlashProcedure.execute(world, x, y, z, entity);
		}
	}
}
