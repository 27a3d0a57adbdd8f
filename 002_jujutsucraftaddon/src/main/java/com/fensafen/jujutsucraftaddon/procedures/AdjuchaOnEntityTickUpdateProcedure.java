/*
 * Forwards any non-null entity to AdjuchaBasedProcedure.execute, which adds its four infinite
 * effects.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import net.minecraft.world.entity.Entity;

public class AdjuchaOnEntityTickUpdateProcedure {
   public static void execute(Entity entity) {
      if (entity != null) {
         AdjuchaBasedProcedure.execute(entity);
      }
   }
}
