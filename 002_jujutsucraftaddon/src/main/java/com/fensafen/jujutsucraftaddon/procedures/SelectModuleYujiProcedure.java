/*
 * Exposes a module identifier constant and an entry point that accepts GUI state, ignores the map
 * and hands off to the overload without it.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import java.util.HashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class SelectModuleYujiProcedure {
	public static final double MODULE_YUJI_ID = 21;

	/**
	 * The guistate map is dropped, so callers with or without GUI state reach the same overload.
	 */
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity, HashMap guistate) {
		execute(world, x, y, z, entity);
	}

	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
	}
}
