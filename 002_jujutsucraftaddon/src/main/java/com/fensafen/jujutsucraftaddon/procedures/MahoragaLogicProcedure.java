/*
 * Its body is empty, so a call with any level and entities does nothing.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class MahoragaLogicProcedure {
	public static void execute(LevelAccessor world, Entity entity, Entity sourceentity) {
	}
}
