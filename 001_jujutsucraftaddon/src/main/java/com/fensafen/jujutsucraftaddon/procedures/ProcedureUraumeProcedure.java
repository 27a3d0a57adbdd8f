package com.fensafen.jujutsucraftaddon.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class ProcedureUraumeProcedure {
	/**
	 * Uraume's extension: the ice spear that UraumeReleaseProcedure drops from the sky.
	 */
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		UraumeReleaseProcedure.execute(world, x, y, z, entity);
	}
}
