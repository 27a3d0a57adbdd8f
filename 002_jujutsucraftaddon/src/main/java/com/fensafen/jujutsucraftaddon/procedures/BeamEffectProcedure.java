/*
 * On rare calls, makes an explosion at the target and draws a line of particles from the source
 * entity toward it. Each call has a 0.5% chance to fire.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

public class BeamEffectProcedure {
   public static void execute(LevelAccessor world, Entity entity, Entity sourceentity) {
      if (entity != null && sourceentity != null) {
         double TrackX = 0.0;
         double TrackY = 0.0;
         double TrackZ = 0.0;
         double Grow = 0.0;
         // Math.random() <= 0.005 passes about once in 200 calls.
         if (!(Math.random() <= 0.005) || entity == null) {
            return;
         }

         TrackX = entity.m_20185_() - sourceentity.m_20185_();
         // Measured between points at 75% of each entity's height, so the beam runs roughly from
         // chest to chest.
         TrackY = entity.m_20186_() - sourceentity.m_20186_()
            + entity.m_20206_() * 0.75
            - sourceentity.m_20206_() * 0.75;
         TrackZ = entity.m_20189_() - sourceentity.m_20189_();
         Grow = 1.0;
         if (world instanceof Level _level && !_level.m_5776_()) {
            // Power 4 with fire enabled, centred on the target's feet. ExplosionInteraction.NONE
            // means the explosion breaks no blocks.
            _level.m_255391_(
               sourceentity, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), 4.0F, true, Level.ExplosionInteraction.NONE
            );
         }

         // Grow steps from 1.0 down to 0.05 over the 20 bursts, so points run from the target back
         // toward the source without reaching it. Each burst is 5 particles spread 0.15 on every
         // axis.
         for (int index0 = 0; index0 < 20; index0++) {
            if (world instanceof ServerLevel _level) {
               _level.m_8767_(
                  JujutsucraftaddonModParticleTypes.BLUE_PUNCH.get(),
                  sourceentity.m_20185_() + TrackX * Grow,
                  sourceentity.m_20186_() + sourceentity.m_20206_() * 0.75 + TrackY * Grow,
                  sourceentity.m_20189_() + TrackZ * Grow,
                  5,
                  0.15,
                  0.15,
                  0.15,
                  0.0
               );
            }

            Grow -= 0.05;
         }
      }
   }
}
