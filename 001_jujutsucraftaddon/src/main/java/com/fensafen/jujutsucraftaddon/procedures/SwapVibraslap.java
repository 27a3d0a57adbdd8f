/*
 * Forwards to SwapTodo.execute with the range as the radius, consuming CE; the result is dropped.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class SwapVibraslap {
	public static void execute(Entity sourceentity, LevelAccessor world, double range) {
		if (sourceentity == null || world == null) {
			return;
		}
		SwapTodo.execute(sourceentity, world, range);
	}
}
