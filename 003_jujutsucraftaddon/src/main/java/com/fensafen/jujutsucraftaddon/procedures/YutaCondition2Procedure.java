/*
 * Accepts a level, coordinates and an entity and performs no action with them.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class YutaCondition2Procedure {
   public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
   }
}
