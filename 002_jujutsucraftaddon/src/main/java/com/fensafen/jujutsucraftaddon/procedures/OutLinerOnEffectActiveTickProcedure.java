package com.fensafen.jujutsucraftaddon.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class OutLinerOnEffectActiveTickProcedure {
	/**
	 * The black-and-white frame is loaded when the effect starts and shut down when it expires,
	 * so nothing is done per tick.
	 */
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
	}
}
