package com.fensafen.jujutsucraftaddon.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

/**
 * After a technique change the player's power (the Strength amplifier) is set back to what the
 * power cap rule or the rebirth rank grants. The work is CeLevelProcedure's.
 */
public class FixPower {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		CeLevelProcedure.execute(world, entity);
	}
}
