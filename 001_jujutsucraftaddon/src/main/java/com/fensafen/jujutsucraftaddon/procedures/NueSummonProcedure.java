package com.fensafen.jujutsucraftaddon.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class NueSummonProcedure {
	/**
	 * Runs after every technique key press. The Nue summons themselves are the base mod's; the
	 * addon adds nothing to them here.
	 */
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
	}
}
