/*
 * Runs one round of random skill choice for a SukunaNoShirtEntity. All of its state is kept as
 * doubles in the entity's persistent data, under skill, PRESS_Z, cnt5 and cnt6. When skill is
 * positive and the entity lacks CURSED_TECHNIQUE, it first gets brief CURSED_TECHNIQUE and
 * COOLDOWN_TIME effects and PRESS_Z is cleared. Then a chain of fresh Math.random rolls may pick a
 * new skill, which is only written while skill is 0. A PRESS_Z of 1 triggers a server command
 * giving cursed_technique for 10 seconds at amplifier 2, and PRESS_Z then goes back to 0.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.entity.SukunaNoShirtEntity;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public class AISukunaWeakProcedure {
   public static void execute(LevelAccessor world, Entity sourceentity) {
      if (sourceentity == null) {
         return;
      } else {
         // A null entity returns at once. Other entity types are ignored, and a skill of exactly
         // 120 skips everything, so neither the reset below nor a new pick runs in that state.
         if (sourceentity instanceof SukunaNoShirtEntity && sourceentity.getPersistentData().m_128459_("skill") != 120.0) {
            // Negative skills such as -98 fail the >= 1 test, so only positive picks are answered
            // here. The effect check limits this to times the entity lacks CURSED_TECHNIQUE; for
            // example, skill 105 without the effect gets both short effects and PRESS_Z 0.
            if (sourceentity.getPersistentData().m_128459_("skill") >= 1.0 && (!(sourceentity instanceof LivingEntity _livEnt) || !_livEnt.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()))) {
               if (sourceentity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
                  // One tick at amplifier 1, with ambient and particles off. Skipped when the
                  // level reports it is client side.
                  _entity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(), 1, 1, false, false));
               }

               if (sourceentity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
                  _entity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 1, 1, false, false));
               }

               // Cleared even though a pick branch below may raise it to 1 again in this same
               // call.
               sourceentity.getPersistentData().m_128347_("PRESS_Z", 0.0);
            }

            // Each else-if draws a new Math.random value, so the chances multiply. This branch is
            // 20%, the next 0.8*0.3 = 24%, then 0.56*0.1 = 5.6%, then 0.504*0.15 = 7.56%, then
            // 0.4284*0.8 = 34.27%, leaving about 8.57% with no branch taken.
            if (Math.random() >= 0.8) {
               if (sourceentity.getPersistentData().m_128459_("skill") == 0.0) {
                  // Reached only with skill 0. 10% picks 105 or 106, since Mth.nextInt includes
                  // both bounds; 0.9*0.2 = 18% goes to the mixed pick; 0.72*0.3 = 21.6% picks -97
                  // or -96; the other 50.4% leaves skill at 0.
                  if (Math.random() >= 0.9) {
                     sourceentity.getPersistentData().m_128347_("skill", (double)Mth.m_216271_(RandomSource.m_216327_(), 105, 106));
                     if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 0.0) {
                        sourceentity.getPersistentData().m_128347_("PRESS_Z", (double)1.0F);
                     }

                     // Holds right after the step above unless PRESS_Z already held another
                     // nonzero value, such as 2. In that case no command runs and PRESS_Z is left
                     // alone.
                     if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 1.0) {
                        Entity _ent = sourceentity;
                        // The command runs only off the client and with a server present. The
                        // PRESS_Z, cnt5 and cnt6 writes below happen either way.
                        if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null) {
                           ProcedureCommandHelper.runServerCommand(_ent, "execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
                        }

                        // Only the last of the PRESS_Z writes counts, so this block ends with
                        // PRESS_Z 0, cnt5 11 and cnt6 6.
                        sourceentity.getPersistentData().m_128347_("PRESS_Z", (double)1.0F);
                        sourceentity.getPersistentData().m_128347_("cnt5", (double)11.0F);
                        sourceentity.getPersistentData().m_128347_("cnt6", (double)6.0F);
                        sourceentity.getPersistentData().m_128347_("PRESS_Z", (double)0.0F);
                     }
                  } else if (Math.random() >= 0.8) {
                     // 40% of this branch picks -99 or -98 and the other 60% picks 105 or 106.
                     // Unlike the first pick, cnt5 and cnt6 are left untouched.
                     if (Math.random() < 0.4) {
                        sourceentity.getPersistentData().m_128347_("skill", (double)Mth.m_216271_(RandomSource.m_216327_(), -99, -98));
                     } else {
                        sourceentity.getPersistentData().m_128347_("skill", (double)Mth.m_216271_(RandomSource.m_216327_(), 105, 106));
                     }

                     if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 0.0) {
                        sourceentity.getPersistentData().m_128347_("PRESS_Z", (double)1.0F);
                     }

                     if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 1.0) {
                        Entity _ent = sourceentity;
                        if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null) {
                           ProcedureCommandHelper.runServerCommand(_ent, "execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
                        }

                        sourceentity.getPersistentData().m_128347_("PRESS_Z", (double)0.0F);
                     }
                  } else if (Math.random() >= 0.7) {
                     sourceentity.getPersistentData().m_128347_("skill", (double)Mth.m_216271_(RandomSource.m_216327_(), -97, -96));
                     if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 0.0) {
                        sourceentity.getPersistentData().m_128347_("PRESS_Z", (double)1.0F);
                     }

                     if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 1.0) {
                        Entity _ent = sourceentity;
                        if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null) {
                           ProcedureCommandHelper.runServerCommand(_ent, "execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
                        }

                        sourceentity.getPersistentData().m_128347_("PRESS_Z", (double)0.0F);
                     }
                  }
               }
            } else if (Math.random() >= 0.7) {
               if (sourceentity.getPersistentData().m_128459_("skill") == 0.0) {
                  // Sets skill to 105 or 106 but leaves PRESS_Z alone, so this branch never runs
                  // the command.
                  sourceentity.getPersistentData().m_128347_("skill", (double)Mth.m_216271_(RandomSource.m_216327_(), 105, 106));
               }
            } else if (Math.random() >= 0.9) {
               if (sourceentity.getPersistentData().m_128459_("skill") == 0.0) {
                  sourceentity.getPersistentData().m_128347_("skill", (double)Mth.m_216271_(RandomSource.m_216327_(), -97, -96));
                  if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 0.0) {
                     sourceentity.getPersistentData().m_128347_("PRESS_Z", (double)1.0F);
                  }
               }

               // Sits outside the skill check, so a PRESS_Z of 1 left by other code triggers the
               // command and counters even when skill was nonzero and nothing was picked.
               if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 1.0) {
                  Entity _ent = sourceentity;
                  if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null) {
                     ProcedureCommandHelper.runServerCommand(_ent, "execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
                  }

                  sourceentity.getPersistentData().m_128347_("cnt5", (double)11.0F);
                  sourceentity.getPersistentData().m_128347_("cnt6", (double)6.0F);
                  sourceentity.getPersistentData().m_128347_("PRESS_Z", (double)0.0F);
               }
            } else if (Math.random() >= 0.85) {
               if (sourceentity.getPersistentData().m_128459_("skill") == 0.0) {
                  // Mth.nextInt with -98 and -96 gives one of three values: -98, -97 or -96.
                  sourceentity.getPersistentData().m_128347_("skill", (double)Mth.m_216271_(RandomSource.m_216327_(), -98, -96));
                  if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 0.0) {
                     sourceentity.getPersistentData().m_128347_("PRESS_Z", (double)1.0F);
                  }
               }

               if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 1.0) {
                  Entity _ent = sourceentity;
                  if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null) {
                     ProcedureCommandHelper.runServerCommand(_ent, "execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
                  }

                  sourceentity.getPersistentData().m_128347_("cnt5", (double)11.0F);
                  sourceentity.getPersistentData().m_128347_("cnt6", (double)6.0F);
                  sourceentity.getPersistentData().m_128347_("PRESS_Z", (double)0.0F);
               }
            } else if (Math.random() >= 0.2) {
               if (sourceentity.getPersistentData().m_128459_("skill") == 0.0) {
                  // The most likely branch always writes the fixed value -98, not a random one.
                  sourceentity.getPersistentData().m_128347_("skill", (double)-98.0F);
                  if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 0.0) {
                     sourceentity.getPersistentData().m_128347_("PRESS_Z", (double)1.0F);
                  }
               }

               if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 1.0) {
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
