package com.fensafen.jujutsucraftaddon.procedures;

import net.minecraft.world.entity.Entity;

public class TrainingOnEffectActiveTickProcedure {
	/**
	 * Training has nothing to do per tick; only its start and its end are announced.
	 */
	public static void execute(Entity entity) {
		if (entity == null)
			return;
	}
}
