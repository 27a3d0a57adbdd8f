/*
 * Runs one round of random skill choice for an AdjuchaEntity. Its state is held as doubles in the
 * entity's persistent data: skill, PRESS_Z, cnt5 and cnt6. When skill is positive and the entity
 * lacks CURSED_TECHNIQUE, it first applies one-tick CURSED_TECHNIQUE and COOLDOWN_TIME effects and
 * clears PRESS_Z. A chain of independent Math.random rolls then may choose a new skill, written
 * only while skill is 0, from 1605 to 1607 or from -99 to -96. A PRESS_Z of 1 leads to a server
 * command granting cursed_technique for 10 seconds at amplifier 2, after which PRESS_Z returns to
 * 0.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.entity.AdjuchaEntity;

import java.util.Objects;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public class AdjuchaAIProcedure {
   public static void execute(LevelAccessor world, Entity sourceentity) {
      if (sourceentity == null) {
         return;
      } else {
         // A null entity returns at once. Other entity types, or a skill of exactly 2920, skip
         // everything, including the reset below.
         if (sourceentity instanceof AdjuchaEntity && sourceentity.getPersistentData().m_128459_("skill") != 2920.0) {
            // Every registry lookup is wrapped twice in Objects.requireNonNull, so a null effect
            // throws a NullPointerException here instead of reaching the effect check. The >= 1
            // test means negative picks such as -97 never trigger this reset.
            if (sourceentity.getPersistentData().m_128459_("skill") >= (double)1.0F && (!(sourceentity instanceof LivingEntity _livEnt) || !_livEnt.m_21023_((MobEffect)Objects.requireNonNull(Objects.requireNonNull((MobEffect)JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()))))) {
               if (sourceentity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
                  // Both one-tick effects are applied only off the client, at amplifier 1 with
                  // ambient and particles turned off.
                  _entity.m_7292_(new MobEffectInstance((MobEffect)Objects.requireNonNull(Objects.requireNonNull((MobEffect)JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())), 1, 1, false, false));
               }

               if (sourceentity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
                  _entity.m_7292_(new MobEffectInstance((MobEffect)Objects.requireNonNull(Objects.requireNonNull((MobEffect)JujutsucraftModMobEffects.COOLDOWN_TIME.get())), 1, 1, false, false));
               }

               // PRESS_Z is cleared on both sides, before any new pick in this same call.
               sourceentity.getPersistentData().m_128347_("PRESS_Z", (double)0.0F);
            }

            // Each test takes a new roll, so the chances are 20% here, 24% next, then 5.6%, 7.56%
            // and about 34.3% for the last branch, with about 8.6% for nothing. Traced: 0.8
            // remaining times 0.3 gives 0.24, then 0.56 times 0.1 gives 0.056, and so on.
            if (Math.random() >= 0.8) {
               if (sourceentity.getPersistentData().m_128459_("skill") == (double)0.0F) {
                  // Only reached with skill 0. 10% picks 1605, 1606 or 1607, since both bounds of
                  // Mth.nextInt are included; 18% goes to the mixed pick; 21.6% picks -97 or -96;
                  // 50.4% leaves skill at 0.
                  if (Math.random() >= 0.9) {
                     sourceentity.getPersistentData().m_128347_("skill", (double)Mth.m_216271_((RandomSource)Objects.requireNonNull((RandomSource)Objects.requireNonNull(RandomSource.m_216327_())), 1605, 1607));
                     if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == (double)0.0F) {
                        sourceentity.getPersistentData().m_128347_("PRESS_Z", (double)1.0F);
                     }

                     // Fails, so no command runs, if PRESS_Z held a value other than 0 or 1 before
                     // this call.
                     if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == (double)1.0F) {
                        Entity _ent = sourceentity;
                        if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null) {
                           ProcedureCommandHelper.runServerCommand(_ent, "execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
                        }

                        // Three writes to PRESS_Z in a row leave only the last, so this block ends
                        // with PRESS_Z 0, cnt5 11 and cnt6 6.
                        sourceentity.getPersistentData().m_128347_("PRESS_Z", (double)1.0F);
                        sourceentity.getPersistentData().m_128347_("cnt5", (double)11.0F);
                        sourceentity.getPersistentData().m_128347_("cnt6", (double)6.0F);
                        sourceentity.getPersistentData().m_128347_("PRESS_Z", (double)0.0F);
                     }
                  } else if (Math.random() >= 0.8) {
                     // Within this branch, 40% yields -99 or -98 and 60% yields 1605 to 1607. cnt5
                     // and cnt6 are not changed here.
                     if (Math.random() < 0.4) {
                        sourceentity.getPersistentData().m_128347_("skill", (double)Mth.m_216271_((RandomSource)Objects.requireNonNull((RandomSource)Objects.requireNonNull(RandomSource.m_216327_())), -99, -98));
                     } else {
                        sourceentity.getPersistentData().m_128347_("skill", (double)Mth.m_216271_((RandomSource)Objects.requireNonNull((RandomSource)Objects.requireNonNull(RandomSource.m_216327_())), 1605, 1607));
                     }

                     if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == (double)0.0F) {
                        sourceentity.getPersistentData().m_128347_("PRESS_Z", (double)1.0F);
                     }

                     if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == (double)1.0F) {
                        Entity _ent = sourceentity;
                        if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null) {
                           ProcedureCommandHelper.runServerCommand(_ent, "execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
                        }

                        sourceentity.getPersistentData().m_128347_("PRESS_Z", (double)0.0F);
                     }
                  } else if (Math.random() >= 0.7) {
                     sourceentity.getPersistentData().m_128347_("skill", (double)Mth.m_216271_((RandomSource)Objects.requireNonNull((RandomSource)Objects.requireNonNull(RandomSource.m_216327_())), -97, -96));
                     if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == (double)0.0F) {
                        sourceentity.getPersistentData().m_128347_("PRESS_Z", (double)1.0F);
                     }

                     if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == (double)1.0F) {
                        Entity _ent = sourceentity;
                        if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null) {
                           ProcedureCommandHelper.runServerCommand(_ent, "execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
                        }

                        sourceentity.getPersistentData().m_128347_("PRESS_Z", (double)0.0F);
                     }
                  }
               }
            } else if (Math.random() >= 0.7) {
               if (sourceentity.getPersistentData().m_128459_("skill") == (double)0.0F) {
                  // Chooses a skill from 1605 to 1607 when skill is 0 but leaves PRESS_Z as it is,
                  // so this branch never issues the command.
                  sourceentity.getPersistentData().m_128347_("skill", (double)Mth.m_216271_((RandomSource)Objects.requireNonNull((RandomSource)Objects.requireNonNull(RandomSource.m_216327_())), 1605, 1607));
               }
            } else if (Math.random() >= 0.9) {
               if (sourceentity.getPersistentData().m_128459_("skill") == (double)0.0F) {
                  sourceentity.getPersistentData().m_128347_("skill", (double)Mth.m_216271_((RandomSource)Objects.requireNonNull((RandomSource)Objects.requireNonNull(RandomSource.m_216327_())), -97, -96));
                  if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == (double)0.0F) {
                     sourceentity.getPersistentData().m_128347_("PRESS_Z", (double)1.0F);
                  }
               }

               // Checked outside the skill test. If PRESS_Z already equals 1, the command and the
               // cnt5 and cnt6 writes happen even when skill was nonzero and nothing was picked.
               if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == (double)1.0F) {
                  Entity _ent = sourceentity;
                  if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null) {
                     ProcedureCommandHelper.runServerCommand(_ent, "execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
                  }

                  sourceentity.getPersistentData().m_128347_("cnt5", (double)11.0F);
                  sourceentity.getPersistentData().m_128347_("cnt6", (double)6.0F);
                  sourceentity.getPersistentData().m_128347_("PRESS_Z", (double)0.0F);
               }
            } else if (Math.random() >= 0.85) {
               if (sourceentity.getPersistentData().m_128459_("skill") == (double)0.0F) {
                  // This range covers three values: -98, -97 and -96.
                  sourceentity.getPersistentData().m_128347_("skill", (double)Mth.m_216271_((RandomSource)Objects.requireNonNull((RandomSource)Objects.requireNonNull(RandomSource.m_216327_())), -98, -96));
                  if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == (double)0.0F) {
                     sourceentity.getPersistentData().m_128347_("PRESS_Z", (double)1.0F);
                  }
               }

               if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == (double)1.0F) {
                  Entity _ent = sourceentity;
                  if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null) {
                     ProcedureCommandHelper.runServerCommand(_ent, "execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
                  }

                  sourceentity.getPersistentData().m_128347_("cnt5", (double)11.0F);
                  sourceentity.getPersistentData().m_128347_("cnt6", (double)6.0F);
                  sourceentity.getPersistentData().m_128347_("PRESS_Z", (double)0.0F);
               }
            } else if (Math.random() >= 0.2) {
               if (sourceentity.getPersistentData().m_128459_("skill") == (double)0.0F) {
                  // The likeliest branch writes the fixed value -98 instead of a random one.
                  sourceentity.getPersistentData().m_128347_("skill", (double)-98.0F);
                  if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == (double)0.0F) {
                     sourceentity.getPersistentData().m_128347_("PRESS_Z", (double)1.0F);
                  }
               }

               if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == (double)1.0F) {
                  Entity _ent = sourceentity;
                  if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null) {
                     ProcedureCommandHelper.runServerCommand(_ent, "execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
                  }

                  sourceentity.getPersistentData().m_128347_("cnt5", (double)11.0F);
                  sourceentity.getPersistentData().m_128347_("cnt6", (double)6.0F);
                  sourceentity.getPersistentData().m_128347_("PRESS_Z", (double)0.0F);
               }
            }
         }

      }
   }
}
