package com.fensafen.jujutsucraftaddon.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class TestingOnEffectActiveTickProcedure {
	/**
	 * The Testing effect has no behaviour of its own.
	 */
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
	}
}
