package com.fensafen.jujutsucraftaddon.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class SokaMonaOnEffectActiveTickProcedure {
	/**
	 * The scene is driven by its start and its expiry; while it lasts, damage is cancelled by
	 * SixEyesQuest and moves are held back by the mixins that check SOKA_MONA, so nothing is done
	 * per tick.
	 */
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
	}
}
