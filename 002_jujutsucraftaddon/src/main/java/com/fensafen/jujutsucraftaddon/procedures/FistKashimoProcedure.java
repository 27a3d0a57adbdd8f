/*
 * Applies one hit's effects in three independent stages. First, a random roll either stacks an
 * effect on the target with one THUNDER_BLUE particle, or gives a short plain effect with two
 * THUNDER_BLUEE particles, or does nothing. Second, when the attacker's InfusedDomain flag is set,
 * a pair of THUNDER_BLUE particles is placed beside the attacker according to its facing. Third,
 * when the attacker's Clans string equals "Kashimo", two extra steps run. The attacker's
 * capability is read separately for each of these tests, and an entity without it falls back to
 * the field values of a newly constructed PlayerVariables.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public class FistKashimoProcedure {
   public static void execute(LevelAccessor world, Entity entity, Entity sourceentity) {
      if (entity != null && sourceentity != null) {
         // Every Math.random() call draws a new number, so the two halves of each condition test
         // different values. The <= 1.0 half always holds, which makes the chance of this branch
         // 0.4. The else-if draws two more numbers and needs one at least 0.1 and the other at
         // most 0.5, about 0.9 × 0.5 = 0.45 of the remaining 0.6, so roughly 0.27 overall. About
         // 0.33 of calls run neither branch.
         if (Math.random() >= 0.6 && Math.random() <= 1.0) {
            if (entity instanceof LivingEntity _entity
               && !_entity.m_9236_().m_5776_()) {
               // Reads any existing f_19614_ amplifier so each proc raises it by one. Starting
               // from none the amplifier becomes 1, then 2, and each application lasts 120 ticks.
               MobEffectInstance _instance = _entity.m_21023_(MobEffects.f_19614_)
                  ? _entity.m_21124_(MobEffects.f_19614_)
                  : null;
               _entity.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 120, (_instance != null ? _instance.m_19564_() : 0) + 1, false, false));
            }

            // Spawns one particle at the target's X and Z, with Y raised by a random amount that
            // m_216263_ draws between bounds 0 and 2. The three offsets are also random, drawn
            // with bounds 0 and 1, and speed is 0.1. Each draw uses a fresh RandomSource.
            if (world instanceof ServerLevel _level) {
               _level.m_8767_(
                  JujutsucraftaddonModParticleTypes.THUNDER_BLUE.get(),
                  entity.m_20185_(),
                  entity.m_20186_() + Mth.m_216263_(RandomSource.m_216327_(), 0.0, 2.0),
                  entity.m_20189_(),
                  1,
                  Mth.m_216263_(RandomSource.m_216327_(), 0.0, 1.0),
                  Mth.m_216263_(RandomSource.m_216327_(), 0.0, 1.0),
                  Mth.m_216263_(RandomSource.m_216327_(), 0.0, 1.0),
                  0.1
               );
            }
         } else if (Math.random() >= 0.1 && Math.random() <= 0.5) {
            // In this lower tier the target gets a plain f_19597_ for 60 ticks at amplifier 0,
            // which is not stacked.
            if (entity instanceof LivingEntity _entity
               && !_entity.m_9236_().m_5776_()) {
               _entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 0, false, false));
            }

            // Uses THUNDER_BLUEE with count 2 and the same random height and offsets as the first
            // tier.
            if (world instanceof ServerLevel _level) {
               _level.m_8767_(
                  JujutsucraftaddonModParticleTypes.THUNDER_BLUEE.get(),
                  entity.m_20185_(),
                  entity.m_20186_() + Mth.m_216263_(RandomSource.m_216327_(), 0.0, 2.0),
                  entity.m_20189_(),
                  2,
                  Mth.m_216263_(RandomSource.m_216327_(), 0.0, 1.0),
                  Mth.m_216263_(RandomSource.m_216327_(), 0.0, 1.0),
                  Mth.m_216263_(RandomSource.m_216327_(), 0.0, 1.0),
                  0.1
               );
            }
         }

         // InfusedDomain gates only this particle pair beside the attacker. The random effects
         // above and the clan steps below run regardless of it.
         if ((sourceentity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
               .orElse(new JujutsucraftaddonModVariables.PlayerVariables()))
            .InfusedDomain) {
            // Uses the same facing offsets as the other fist handlers: for NORTH and SOUTH, ±0.35
            // on X, 1 block up and 0.2 back on Z. For WEST and EAST the attacker's X is kept, 1
            // block up, with ±0.5 on Z.
            if (sourceentity.m_6350_() == Direction.NORTH) {
               if (world instanceof ServerLevel _level) {
                  _level.m_8767_(
                     JujutsucraftaddonModParticleTypes.THUNDER_BLUE.get(),
                     sourceentity.m_20185_() + 0.35,
                     sourceentity.m_20186_() + 1.0,
                     sourceentity.m_20189_() - 0.2,
                     0,
                     0.0,
                     0.0,
                     0.0,
                     1.0
                  );
               }

               if (world instanceof ServerLevel _level) {
                  _level.m_8767_(
                     JujutsucraftaddonModParticleTypes.THUNDER_BLUE.get(),
                     sourceentity.m_20185_() - 0.35,
                     sourceentity.m_20186_() + 1.0,
                     sourceentity.m_20189_() - 0.2,
                     0,
                     0.0,
                     0.0,
                     0.0,
                     1.0
                  );
               }
            } else if (sourceentity.m_6350_() == Direction.SOUTH) {
               if (world instanceof ServerLevel _level) {
                  _level.m_8767_(
                     JujutsucraftaddonModParticleTypes.THUNDER_BLUE.get(),
                     sourceentity.m_20185_() + 0.35,
                     sourceentity.m_20186_() + 1.0,
                     sourceentity.m_20189_() - 0.2,
                     0,
                     0.0,
                     0.0,
                     0.0,
                     1.0
                  );
               }

               if (world instanceof ServerLevel _level) {
                  _level.m_8767_(
                     JujutsucraftaddonModParticleTypes.THUNDER_BLUE.get(),
                     sourceentity.m_20185_() - 0.35,
                     sourceentity.m_20186_() + 1.0,
                     sourceentity.m_20189_() - 0.2,
                     0,
                     0.0,
                     0.0,
                     0.0,
                     1.0
                  );
               }
            } else if (sourceentity.m_6350_() == Direction.WEST) {
               if (world instanceof ServerLevel _level) {
                  _level.m_8767_(
                     JujutsucraftaddonModParticleTypes.THUNDER_BLUE.get(),
                     sourceentity.m_20185_(),
                     sourceentity.m_20186_() + 1.0,
                     sourceentity.m_20189_() + 0.5,
                     0,
                     0.0,
                     0.0,
                     0.0,
                     1.0
                  );
               }

               if (world instanceof ServerLevel _level) {
                  _level.m_8767_(
                     JujutsucraftaddonModParticleTypes.THUNDER_BLUE.get(),
                     sourceentity.m_20185_(),
                     sourceentity.m_20186_() + 1.0,
                     sourceentity.m_20189_() - 0.5,
                     0,
                     0.0,
                     0.0,
                     0.0,
                     1.0
                  );
               }
            } else if (sourceentity.m_6350_() == Direction.EAST) {
               if (world instanceof ServerLevel _level) {
                  _level.m_8767_(
                     JujutsucraftaddonModParticleTypes.THUNDER_BLUE.get(),
                     sourceentity.m_20185_(),
                     sourceentity.m_20186_() + 1.0,
                     sourceentity.m_20189_() + 0.5,
                     0,
                     0.0,
                     0.0,
                     0.0,
                     1.0
                  );
               }

               if (world instanceof ServerLevel _level) {
                  _level.m_8767_(
                     JujutsucraftaddonModParticleTypes.THUNDER_BLUE.get(),
                     sourceentity.m_20185_(),
                     sourceentity.m_20186_() + 1.0,
                     sourceentity.m_20189_() - 0.5,
                     0,
                     0.0,
                     0.0,
                     0.0,
                     1.0
                  );
               }
            }
         }

         // The clan test comes first in the &&, so _entity1 is bound only when the string matches.
         // The attacker then stacks f_19598_ by one for 60 ticks: amplifier 1 from none, then 2 on
         // a following hit while it is still active.
         if (sourceentity
                  .getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                  .orElse(new JujutsucraftaddonModVariables.PlayerVariables())
               .Clans
               .equals("Kashimo")
            && sourceentity instanceof LivingEntity _entity1
            && !_entity1.m_9236_().m_5776_()) {
            MobEffectInstance _instance1 = _entity1.m_21023_(MobEffects.f_19598_)
               ? _entity1.m_21124_(MobEffects.f_19598_)
               : null;
            _entity1.m_7292_(new MobEffectInstance(MobEffects.f_19598_, 60, (_instance1 != null ? _instance1.m_19564_() : 0) + 1, false, false));
         }

         // For the same clan, the hit entity has REVERSE_CURSED_TECHNIQUE removed through
         // m_21195_, whichever random tier ran above. Unlike the additions, this step has no
         // m_5776_ test.
         if (sourceentity
                  .getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                  .orElse(new JujutsucraftaddonModVariables.PlayerVariables())
               .Clans
               .equals("Kashimo")
            && entity instanceof LivingEntity _entity2) {
            _entity2.m_21195_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get());
         }
      }
   }
}
