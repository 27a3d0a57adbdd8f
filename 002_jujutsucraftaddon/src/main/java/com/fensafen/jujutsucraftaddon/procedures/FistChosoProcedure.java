/*
 * Spawns two PARTICLE_BLOOD_RED particles beside the attacker, then on roughly one call in ten
 * stacks DEATH_PAINTING_BLOOD on both the hit entity and the attacker. The particle pair's
 * placement depends on the attacker's horizontal facing from m_6350_, and any facing other than
 * the four tested spawns no particles. Nothing runs unless both entities are non-null. The effect
 * step reads each entity's current amplifier and adds to it, so hits that land while the effect is
 * still active keep raising its level.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public class FistChosoProcedure {
   /**
    * entity is the one hit and sourceentity the attacker. Particles appear only when world is a
    * ServerLevel, while the effect step checks each entity's own level instead.
    */
   public static void execute(LevelAccessor world, Entity entity, Entity sourceentity) {
      if (entity != null && sourceentity != null) {
         // For NORTH and SOUTH the pair sits 0.35 to either side on X, 1 block up and 0.2 back on
         // Z; for example, an attacker at (10, 64, 5) gives (10.35, 65, 4.8) and (9.65, 65, 4.8).
         if (sourceentity.m_6350_() == Direction.NORTH) {
            if (world instanceof ServerLevel _level) {
               // With count 0 and zero offsets, a single particle is placed exactly at this point
               // with no spread.
               _level.m_8767_(
                  JujutsucraftModParticleTypes.PARTICLE_BLOOD_RED.get(), sourceentity.m_20185_() + 0.35, sourceentity.m_20186_() + 1.0, sourceentity.m_20189_() - 0.2, 0, 0.0, 0.0, 0.0, 1.0
               );
            }

            // Mirrors the first particle across the attacker's X, keeping the same Y and Z.
            if (world instanceof ServerLevel _level) {
               _level.m_8767_(
                  JujutsucraftModParticleTypes.PARTICLE_BLOOD_RED.get(), sourceentity.m_20185_() - 0.35, sourceentity.m_20186_() + 1.0, sourceentity.m_20189_() - 0.2, 0, 0.0, 0.0, 0.0, 1.0
               );
            }
         } else if (sourceentity.m_6350_() == Direction.SOUTH) {
            if (world instanceof ServerLevel _level) {
               _level.m_8767_(
                  JujutsucraftModParticleTypes.PARTICLE_BLOOD_RED.get(), sourceentity.m_20185_() + 0.35, sourceentity.m_20186_() + 1.0, sourceentity.m_20189_() - 0.2, 0, 0.0, 0.0, 0.0, 1.0
               );
            }

            if (world instanceof ServerLevel _level) {
               _level.m_8767_(
                  JujutsucraftModParticleTypes.PARTICLE_BLOOD_RED.get(), sourceentity.m_20185_() - 0.35, sourceentity.m_20186_() + 1.0, sourceentity.m_20189_() - 0.2, 0, 0.0, 0.0, 0.0, 1.0
               );
            }
         } else if (sourceentity.m_6350_() == Direction.WEST) {
            // For WEST and EAST the pair keeps the attacker's X, is raised 1 block and sits 0.5 to
            // either side on Z.
            if (world instanceof ServerLevel _level) {
               _level.m_8767_(
                  JujutsucraftModParticleTypes.PARTICLE_BLOOD_RED.get(), sourceentity.m_20185_(), sourceentity.m_20186_() + 1.0, sourceentity.m_20189_() + 0.5, 0, 0.0, 0.0, 0.0, 1.0
               );
            }

            if (world instanceof ServerLevel _level) {
               _level.m_8767_(
                  JujutsucraftModParticleTypes.PARTICLE_BLOOD_RED.get(), sourceentity.m_20185_(), sourceentity.m_20186_() + 1.0, sourceentity.m_20189_() - 0.5, 0, 0.0, 0.0, 0.0, 1.0
               );
            }
         } else if (sourceentity.m_6350_() == Direction.EAST) {
            if (world instanceof ServerLevel _level) {
               _level.m_8767_(
                  JujutsucraftModParticleTypes.PARTICLE_BLOOD_RED.get(), sourceentity.m_20185_(), sourceentity.m_20186_() + 1.0, sourceentity.m_20189_() + 0.5, 0, 0.0, 0.0, 0.0, 1.0
               );
            }

            if (world instanceof ServerLevel _level) {
               _level.m_8767_(
                  JujutsucraftModParticleTypes.PARTICLE_BLOOD_RED.get(), sourceentity.m_20185_(), sourceentity.m_20186_() + 1.0, sourceentity.m_20189_() - 0.5, 0, 0.0, 0.0, 0.0, 1.0
               );
            }
         }

         // The bound is 0.1 held as a double, so this branch runs on about 10% of calls.
         if (Math.random() < 0.10000000149011612) {
            if (entity instanceof LivingEntity _entity
               && !_entity.m_9236_().m_5776_()) {
               // Any existing instance is fetched only to read its amplifier, and null means the
               // base is 0.
               MobEffectInstance _instance = _entity.m_21023_(JujutsucraftModMobEffects.DEATH_PAINTING_BLOOD.get())
                  ? _entity.m_21124_(JujutsucraftModMobEffects.DEATH_PAINTING_BLOOD.get())
                  : null;
               // The new instance lasts 60 ticks at the old amplifier plus 7, with both boolean
               // flags false. A first proc gives amplifier 7, and a second proc within those 60
               // ticks reads 7 and applies 14.
               _entity.m_7292_(
                  new MobEffectInstance(
                     JujutsucraftModMobEffects.DEATH_PAINTING_BLOOD.get(), 60, (_instance != null ? _instance.m_19564_() : 0) + 7, false, false
                  )
               );
            }

            // The attacker gets the same effect with a smaller step of 4, so it goes from none to
            // 4 and then to 8 on the next proc while still active.
            if (sourceentity instanceof LivingEntity _entity1
               && !_entity1.m_9236_().m_5776_()) {
               MobEffectInstance _instance = _entity1.m_21023_(JujutsucraftModMobEffects.DEATH_PAINTING_BLOOD.get())
                  ? _entity1.m_21124_(JujutsucraftModMobEffects.DEATH_PAINTING_BLOOD.get())
                  : null;
               _entity1.m_7292_(
                  new MobEffectInstance(
                     JujutsucraftModMobEffects.DEATH_PAINTING_BLOOD.get(), 60, (_instance != null ? _instance.m_19564_() : 0) + 4, false, false
                  )
               );
            }
         }
      }
   }
}
