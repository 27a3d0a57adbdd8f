package com.fensafen.jujutsucraftaddon.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class ShrineEffectOnEffectActiveTickProcedure {
	/**
	 * Particles2Procedure does the shrine's per-tick work: its particles, and removing the effect
	 * once the domain (skill_domain) is over.
	 */
	public static void execute(LevelAccessor world, Entity entity) {
		Particles2Procedure.execute(world, entity);
	}
}
