package com.fensafen.jujutsucraftaddon.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

/**
 * Clone Changer on Wukong's technique wheel: makes one owner-bound clone at the player's position.
 * The clone's kind follows the player's clan and second technique (SpawnFakeCloneProcedure).
 */
public class CloneChanger {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		SpawnFakeCloneProcedure.execute(world, x, y, z, entity);
	}
}
