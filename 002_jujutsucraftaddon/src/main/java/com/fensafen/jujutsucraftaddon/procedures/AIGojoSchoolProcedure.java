/*
 * Chooses and fires skills for a GojoSchoolEntity by reading and rewriting values in the entity's
 * ForgeData compound. No state is kept between calls except in that compound. Each read saves the
 * whole entity into a fresh CompoundTag and reads ForgeData, and each write edits the same subtag
 * and loads the tag back, so every later check sees the earlier writes. A skill of 1 or more can
 * get short cursed-technique and cooldown effects and clears PRESS_Z. Random rolls can then store
 * a new skill when skill is 0, and PRESS_Z is raised to 1 to fire a cursed_technique effect
 * command, sometimes also setting cnt5 and cnt6. Calls whose first roll is below 0.8 also give
 * INFINITY_EFFECT if it is missing, and a skill of exactly 220 skips everything.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.entity.GojoSchoolEntity;

import java.util.Objects;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

/**
 * Holds only the static execute entry point and keeps no fields.
 */
public class AIGojoSchoolProcedure {
   /**
    * Returns nothing and acts only on sourceentity: ForgeData writes, mob effects and a server
    * command. Each Math.random() call below is a separate roll, so a chained else-if gives
    * conditional odds rather than its bare threshold.
    */
   public static void execute(LevelAccessor world, Entity sourceentity) {
      // A null entity, or any entity that is not a GojoSchoolEntity, leaves the call with no
      // effect.
      if (sourceentity != null) {
         if (sourceentity instanceof GojoSchoolEntity) {
            // Each anonymous getValue object is an inline reader that snapshots the entity to NBT
            // and returns one ForgeData double. getDouble yields 0.0 for a missing key, so an
            // entity that never stored a skill reads as 0.
            if (new Object() {
               public double getValue() {
                  CompoundTag _nbtTag = new CompoundTag();
                  sourceentity.m_20240_(_nbtTag);
                  return _nbtTag.m_128469_("ForgeData").m_128459_("skill");
               }
            }.getValue() != 220.0) {
               // Skill 1 or more counts as active, as with the 204–206 and 206 picks below.
               // Negative picks such as -98 fail this test.
               if (new Object() {
                  public double getValue() {
                     CompoundTag _nbtTag = new CompoundTag();
                     sourceentity.m_20240_(_nbtTag);
                     return _nbtTag.m_128469_("ForgeData").m_128459_("skill");
                  }
               }.getValue() >= 1.0) {
                  // Runs only while the entity lacks CURSED_TECHNIQUE. A non-living entity reads
                  // as not having it, but the two addEffect blocks then do nothing, leaving only
                  // the PRESS_Z reset.
                  if (!(sourceentity instanceof LivingEntity _livEnt ? _livEnt.m_21023_(Objects.<MobEffect>requireNonNull(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())) : false)) {
                     if (sourceentity instanceof LivingEntity _entity) {
                        // Effects are added only where isClientSide is false: duration 1 tick,
                        // amplifier 1, not ambient, no particles.
                        if (!_entity.m_9236_().m_5776_()) {
                           _entity.m_7292_(new MobEffectInstance(Objects.<MobEffect>requireNonNull(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()), 1, 1, false, false));
                        }
                     }

                     if (sourceentity instanceof LivingEntity _entity) {
                        if (!_entity.m_9236_().m_5776_()) {
                           // COOLDOWN_TIME gets the same one-tick, amplifier-1 instance right
                           // after CURSED_TECHNIQUE.
                           _entity.m_7292_(new MobEffectInstance(Objects.<MobEffect>requireNonNull(JujutsucraftModMobEffects.COOLDOWN_TIME.get()), 1, 1, false, false));
                        }
                     }

                     // Write pattern used throughout: save the entity to a new tag, change a key
                     // in its ForgeData subtag, then load the tag back; without the load the
                     // change is lost. Clearing PRESS_Z here keeps the later PRESS_Z == 1 checks
                     // false for this call while skill stays 1 or more.
                     CompoundTag _nbtTag = new CompoundTag();
                     sourceentity.m_20240_(_nbtTag);
                     _nbtTag.m_128469_("ForgeData").m_128347_("PRESS_Z", 0.0);
                     sourceentity.m_20258_(_nbtTag);
                  }
               }

               // First roll: about 20% of calls take this branch, which acts only when skill is 0.
               // The other 80% go to the else branch, the only place INFINITY_EFFECT is applied.
               if (Math.random() >= 0.8) {
                  // Sub-roll odds here: 10% for a 204–206 pick, then 0.9 × 0.2 = 18% for the mixed
                  // pick, then 0.9 × 0.8 × 0.3 = 21.6% for -97..-96. The remaining 50.4% change
                  // nothing.
                  if (new Object() {
                     public double getValue() {
                        CompoundTag _nbtTag = new CompoundTag();
                        sourceentity.m_20240_(_nbtTag);
                        return _nbtTag.m_128469_("ForgeData").m_128459_("skill");
                     }
                  }.getValue() == 0.0) {
                     // This 10% option is the only path in this branch that also sets cnt5 and
                     // cnt6.
                     if (Math.random() >= 0.9) {
                        CompoundTag _nbtTag = new CompoundTag();
                        sourceentity.m_20240_(_nbtTag);
                        // Mth.nextInt includes both bounds, so the new skill is 204, 205 or 206. A
                        // fresh RandomSource is created for each pick.
                        _nbtTag.m_128469_("ForgeData").m_128347_("skill", Mth.m_216271_(RandomSource.m_216327_(), 204, 206));
                        sourceentity.m_20258_(_nbtTag);
                        // PRESS_Z is a one-shot trigger: a 0 is raised to 1 so the check just
                        // below fires in the same call. A value other than 0 or 1 would pass
                        // neither check.
                        if (new Object() {
                           public double getValue() {
                              CompoundTag _nbtTag = new CompoundTag();
                              sourceentity.m_20240_(_nbtTag);
                              return _nbtTag.m_128469_("ForgeData").m_128459_("PRESS_Z");
                           }
                        }.getValue() == 0.0) {
                           CompoundTag _nbtTag2 = new CompoundTag();
                           sourceentity.m_20240_(_nbtTag2);
                           _nbtTag2.m_128469_("ForgeData").m_128347_("PRESS_Z", 1.0);
                           sourceentity.m_20258_(_nbtTag2);
                        }

                        // Re-reads PRESS_Z after the write above, so a flag that was 0 or already
                        // 1 both lead into the firing block.
                        if (new Object() {
                           public double getValue() {
                              CompoundTag _nbtTag = new CompoundTag();
                              sourceentity.m_20240_(_nbtTag);
                              return _nbtTag.m_128469_("ForgeData").m_128459_("PRESS_Z");
                           }
                        }.getValue() == 1.0) {
                           Entity entity = sourceentity;
                           // The command is only issued when the entity is not client-side and
                           // reports a server.
                           if (!entity.m_9236_().m_5776_() && entity.m_20194_() != null) {
                              // Vanilla effect syntax: the entity gives itself cursed_technique
                              // for 10 seconds at amplifier 2 with particles hidden.
                              ProcedureCommandHelper.runServerCommand(entity, "execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
                           }

                           // Writes PRESS_Z = 1, cnt5 = 11 and cnt6 = 6 in turn, then resets
                           // PRESS_Z to 0. The flag ends the call at 0, so the command does not
                           // repeat until a later pick raises it again.
                           CompoundTag _nbtTag3 = new CompoundTag();
                           sourceentity.m_20240_(_nbtTag3);
                           _nbtTag3.m_128469_("ForgeData").m_128347_("PRESS_Z", 1.0);
                           sourceentity.m_20258_(_nbtTag3);
                           CompoundTag _nbtTag4 = new CompoundTag();
                           sourceentity.m_20240_(_nbtTag4);
                           _nbtTag4.m_128469_("ForgeData").m_128347_("cnt5", 11.0);
                           sourceentity.m_20258_(_nbtTag4);
                           CompoundTag _nbtTag5 = new CompoundTag();
                           sourceentity.m_20240_(_nbtTag5);
                           _nbtTag5.m_128469_("ForgeData").m_128347_("cnt6", 6.0);
                           sourceentity.m_20258_(_nbtTag5);
                           CompoundTag _nbtTag6 = new CompoundTag();
                           sourceentity.m_20240_(_nbtTag6);
                           _nbtTag6.m_128469_("ForgeData").m_128347_("PRESS_Z", 0.0);
                           sourceentity.m_20258_(_nbtTag6);
                        }
                     } else if (Math.random() >= 0.8) {
                        if (Math.random() < 0.4) {
                           CompoundTag _nbtTag = new CompoundTag();
                           sourceentity.m_20240_(_nbtTag);
                           // Picks -99 or -98. These stay below 1, so later calls skip the
                           // active-skill reset while they are stored.
                           _nbtTag.m_128469_("ForgeData").m_128347_("skill", Mth.m_216271_(RandomSource.m_216327_(), -99, -98));
                           sourceentity.m_20258_(_nbtTag);
                        } else {
                           CompoundTag _nbtTag = new CompoundTag();
                           sourceentity.m_20240_(_nbtTag);
                           _nbtTag.m_128469_("ForgeData").m_128347_("skill", Mth.m_216271_(RandomSource.m_216327_(), 204, 206));
                           sourceentity.m_20258_(_nbtTag);
                        }

                        // Same raise-to-1 handshake as the first option. This path only issues the
                        // command and clears PRESS_Z; cnt5 and cnt6 are left as they were.
                        if (new Object() {
                           public double getValue() {
                              CompoundTag _nbtTag = new CompoundTag();
                              sourceentity.m_20240_(_nbtTag);
                              return _nbtTag.m_128469_("ForgeData").m_128459_("PRESS_Z");
                           }
                        }.getValue() == 0.0) {
                           CompoundTag _nbtTag2 = new CompoundTag();
                           sourceentity.m_20240_(_nbtTag2);
                           _nbtTag2.m_128469_("ForgeData").m_128347_("PRESS_Z", 1.0);
                           sourceentity.m_20258_(_nbtTag2);
                        }

                        if (new Object() {
                           public double getValue() {
                              CompoundTag _nbtTag = new CompoundTag();
                              sourceentity.m_20240_(_nbtTag);
                              return _nbtTag.m_128469_("ForgeData").m_128459_("PRESS_Z");
                           }
                        }.getValue() == 1.0) {
                           Entity entity = sourceentity;
                           if (!entity.m_9236_().m_5776_() && entity.m_20194_() != null) {
                              ProcedureCommandHelper.runServerCommand(entity, "execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
                           }

                           CompoundTag _nbtTag3 = new CompoundTag();
                           sourceentity.m_20240_(_nbtTag3);
                           // Clearing the flag right after firing keeps the next call from
                           // re-issuing the command unless a new pick raises it.
                           _nbtTag3.m_128469_("ForgeData").m_128347_("PRESS_Z", 0.0);
                           sourceentity.m_20258_(_nbtTag3);
                        }
                     } else if (Math.random() >= 0.7) {
                        CompoundTag _nbtTag = new CompoundTag();
                        sourceentity.m_20240_(_nbtTag);
                        // Equal-chance pick between -97 and -96.
                        _nbtTag.m_128469_("ForgeData").m_128347_("skill", Mth.m_216271_(RandomSource.m_216327_(), -97, -96));
                        sourceentity.m_20258_(_nbtTag);
                        if (new Object() {
                           public double getValue() {
                              CompoundTag _nbtTag = new CompoundTag();
                              sourceentity.m_20240_(_nbtTag);
                              return _nbtTag.m_128469_("ForgeData").m_128459_("PRESS_Z");
                           }
                        }.getValue() == 0.0) {
                           CompoundTag _nbtTag2 = new CompoundTag();
                           sourceentity.m_20240_(_nbtTag2);
                           _nbtTag2.m_128469_("ForgeData").m_128347_("PRESS_Z", 1.0);
                           sourceentity.m_20258_(_nbtTag2);
                        }

                        if (new Object() {
                           public double getValue() {
                              CompoundTag _nbtTag = new CompoundTag();
                              sourceentity.m_20240_(_nbtTag);
                              return _nbtTag.m_128469_("ForgeData").m_128459_("PRESS_Z");
                           }
                        }.getValue() == 1.0) {
                           Entity entity = sourceentity;
                           if (!entity.m_9236_().m_5776_() && entity.m_20194_() != null) {
                              ProcedureCommandHelper.runServerCommand(entity, "execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
                           }

                           CompoundTag _nbtTag3 = new CompoundTag();
                           sourceentity.m_20240_(_nbtTag3);
                           _nbtTag3.m_128469_("ForgeData").m_128347_("PRESS_Z", 0.0);
                           sourceentity.m_20258_(_nbtTag3);
                        }
                     }
                  }
               } else {
                  // Else branch, reached when the first roll is below 0.8. Odds: 30% store 206
                  // with no flag or command; 0.7 × 0.1 = 7% pick -97..-96; 0.7 × 0.9 × 0.15 ≈
                  // 9.45% pick 206 with the command; 0.7 × 0.9 × 0.85 × 0.8 ≈ 42.84% pick -98;
                  // about 10.71% skip all picks.
                  if (Math.random() >= 0.7) {
                     if (new Object() {
                        public double getValue() {
                           CompoundTag _nbtTag = new CompoundTag();
                           sourceentity.m_20240_(_nbtTag);
                           return _nbtTag.m_128469_("ForgeData").m_128459_("skill");
                        }
                     }.getValue() == 0.0) {
                        CompoundTag _nbtTag = new CompoundTag();
                        sourceentity.m_20240_(_nbtTag);
                        // nextInt with equal bounds returns that bound, so this stores 206.
                        // Nothing raises PRESS_Z here, so this option issues no command of its
                        // own.
                        _nbtTag.m_128469_("ForgeData").m_128347_("skill", Mth.m_216271_(RandomSource.m_216327_(), 206, 206));
                        sourceentity.m_20258_(_nbtTag);
                     }
                  } else if (Math.random() >= 0.9) {
                     // Unlike the first branch, the PRESS_Z == 1 check below sits outside the
                     // skill == 0 check. A flag already at 1 therefore fires the command and sets
                     // the counters even when skill was not 0.
                     if (new Object() {
                        public double getValue() {
                           CompoundTag _nbtTag = new CompoundTag();
                           sourceentity.m_20240_(_nbtTag);
                           return _nbtTag.m_128469_("ForgeData").m_128459_("skill");
                        }
                     }.getValue() == 0.0) {
                        CompoundTag _nbtTag = new CompoundTag();
                        sourceentity.m_20240_(_nbtTag);
                        // Equal-chance pick between -97 and -96, as in the first branch.
                        _nbtTag.m_128469_("ForgeData").m_128347_("skill", Mth.m_216271_(RandomSource.m_216327_(), -97, -96));
                        sourceentity.m_20258_(_nbtTag);
                        if (new Object() {
                           public double getValue() {
                              CompoundTag _nbtTag = new CompoundTag();
                              sourceentity.m_20240_(_nbtTag);
                              return _nbtTag.m_128469_("ForgeData").m_128459_("PRESS_Z");
                           }
                        }.getValue() == 0.0) {
                           CompoundTag _nbtTag2 = new CompoundTag();
                           sourceentity.m_20240_(_nbtTag2);
                           _nbtTag2.m_128469_("ForgeData").m_128347_("PRESS_Z", 1.0);
                           sourceentity.m_20258_(_nbtTag2);
                        }
                     }

                     // Firing path shared by the three lower options: the command, then cnt5 = 11
                     // and cnt6 = 6, then PRESS_Z back to 0.
                     if (new Object() {
                        public double getValue() {
                           CompoundTag _nbtTag = new CompoundTag();
                           sourceentity.m_20240_(_nbtTag);
                           return _nbtTag.m_128469_("ForgeData").m_128459_("PRESS_Z");
                        }
                     }.getValue() == 1.0) {
                        Entity entity = sourceentity;
                        if (!entity.m_9236_().m_5776_() && entity.m_20194_() != null) {
                           ProcedureCommandHelper.runServerCommand(entity, "execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
                        }

                        CompoundTag _nbtTag3 = new CompoundTag();
                        sourceentity.m_20240_(_nbtTag3);
                        _nbtTag3.m_128469_("ForgeData").m_128347_("cnt5", 11.0);
                        sourceentity.m_20258_(_nbtTag3);
                        CompoundTag _nbtTag4 = new CompoundTag();
                        sourceentity.m_20240_(_nbtTag4);
                        _nbtTag4.m_128469_("ForgeData").m_128347_("cnt6", 6.0);
                        sourceentity.m_20258_(_nbtTag4);
                        CompoundTag _nbtTag5 = new CompoundTag();
                        sourceentity.m_20240_(_nbtTag5);
                        _nbtTag5.m_128469_("ForgeData").m_128347_("PRESS_Z", 0.0);
                        sourceentity.m_20258_(_nbtTag5);
                     }
                  } else if (Math.random() >= 0.85) {
                     // Stores 206 like the 30% option above, but raises PRESS_Z as well, so this
                     // pick is followed by the command and the counter writes.
                     if (new Object() {
                        public double getValue() {
                           CompoundTag _nbtTag = new CompoundTag();
                           sourceentity.m_20240_(_nbtTag);
                           return _nbtTag.m_128469_("ForgeData").m_128459_("skill");
                        }
                     }.getValue() == 0.0) {
                        CompoundTag _nbtTag = new CompoundTag();
                        sourceentity.m_20240_(_nbtTag);
                        _nbtTag.m_128469_("ForgeData").m_128347_("skill", Mth.m_216271_(RandomSource.m_216327_(), 206, 206));
                        sourceentity.m_20258_(_nbtTag);
                        if (new Object() {
                           public double getValue() {
                              CompoundTag _nbtTag = new CompoundTag();
                              sourceentity.m_20240_(_nbtTag);
                              return _nbtTag.m_128469_("ForgeData").m_128459_("PRESS_Z");
                           }
                        }.getValue() == 0.0) {
                           CompoundTag _nbtTag2 = new CompoundTag();
                           sourceentity.m_20240_(_nbtTag2);
                           _nbtTag2.m_128469_("ForgeData").m_128347_("PRESS_Z", 1.0);
                           sourceentity.m_20258_(_nbtTag2);
                        }
                     }

                     // Same firing path as the -97..-96 option, run whether or not skill was 0 on
                     // entry.
                     if (new Object() {
                        public double getValue() {
                           CompoundTag _nbtTag = new CompoundTag();
                           sourceentity.m_20240_(_nbtTag);
                           return _nbtTag.m_128469_("ForgeData").m_128459_("PRESS_Z");
                        }
                     }.getValue() == 1.0) {
                        Entity entity = sourceentity;
                        if (!entity.m_9236_().m_5776_() && entity.m_20194_() != null) {
                           ProcedureCommandHelper.runServerCommand(entity, "execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
                        }

                        CompoundTag _nbtTag3 = new CompoundTag();
                        sourceentity.m_20240_(_nbtTag3);
                        _nbtTag3.m_128469_("ForgeData").m_128347_("cnt5", 11.0);
                        sourceentity.m_20258_(_nbtTag3);
                        CompoundTag _nbtTag4 = new CompoundTag();
                        sourceentity.m_20240_(_nbtTag4);
                        _nbtTag4.m_128469_("ForgeData").m_128347_("cnt6", 6.0);
                        sourceentity.m_20258_(_nbtTag4);
                        CompoundTag _nbtTag5 = new CompoundTag();
                        sourceentity.m_20240_(_nbtTag5);
                        _nbtTag5.m_128469_("ForgeData").m_128347_("PRESS_Z", 0.0);
                        sourceentity.m_20258_(_nbtTag5);
                     }
                  } else if (Math.random() >= 0.2) {
                     // Most likely pick in this branch, about 42.84%: skill is set to exactly -98
                     // with no random range.
                     if (new Object() {
                        public double getValue() {
                           CompoundTag _nbtTag = new CompoundTag();
                           sourceentity.m_20240_(_nbtTag);
                           return _nbtTag.m_128469_("ForgeData").m_128459_("skill");
                        }
                     }.getValue() == 0.0) {
                        CompoundTag _nbtTag = new CompoundTag();
                        sourceentity.m_20240_(_nbtTag);
                        _nbtTag.m_128469_("ForgeData").m_128347_("skill", -98.0);
                        sourceentity.m_20258_(_nbtTag);
                        if (new Object() {
                           public double getValue() {
                              CompoundTag _nbtTag = new CompoundTag();
                              sourceentity.m_20240_(_nbtTag);
                              return _nbtTag.m_128469_("ForgeData").m_128459_("PRESS_Z");
                           }
                        }.getValue() == 0.0) {
                           CompoundTag _nbtTag2 = new CompoundTag();
                           sourceentity.m_20240_(_nbtTag2);
                           _nbtTag2.m_128469_("ForgeData").m_128347_("PRESS_Z", 1.0);
                           sourceentity.m_20258_(_nbtTag2);
                        }
                     }

                     // Same firing path again. Like the other two, it also runs on a leftover
                     // PRESS_Z of 1 when skill was nonzero.
                     if (new Object() {
                        public double getValue() {
                           CompoundTag _nbtTag = new CompoundTag();
                           sourceentity.m_20240_(_nbtTag);
                           return _nbtTag.m_128469_("ForgeData").m_128459_("PRESS_Z");
                        }
                     }.getValue() == 1.0) {
                        Entity entity = sourceentity;
                        if (!entity.m_9236_().m_5776_() && entity.m_20194_() != null) {
                           ProcedureCommandHelper.runServerCommand(entity, "execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
                        }

                        CompoundTag _nbtTag3 = new CompoundTag();
                        sourceentity.m_20240_(_nbtTag3);
                        _nbtTag3.m_128469_("ForgeData").m_128347_("cnt5", 11.0);
                        sourceentity.m_20258_(_nbtTag3);
                        CompoundTag _nbtTag4 = new CompoundTag();
                        sourceentity.m_20240_(_nbtTag4);
                        _nbtTag4.m_128469_("ForgeData").m_128347_("cnt6", 6.0);
                        sourceentity.m_20258_(_nbtTag4);
                        CompoundTag _nbtTag5 = new CompoundTag();
                        sourceentity.m_20240_(_nbtTag5);
                        _nbtTag5.m_128469_("ForgeData").m_128347_("PRESS_Z", 0.0);
                        sourceentity.m_20258_(_nbtTag5);
                     }
                  }

                  // Runs after every option in this branch, including when no pick happened. It is
                  // skipped if the entity already has INFINITY_EFFECT, so an existing instance is
                  // never replaced here.
                  if (!(sourceentity instanceof LivingEntity _livEnt ? _livEnt.m_21023_(Objects.<MobEffect>requireNonNull(JujutsucraftModMobEffects.INFINITY_EFFECT.get())) : false)
                     && sourceentity instanceof LivingEntity _entity) {
                     if (!_entity.m_9236_().m_5776_()) {
                        // Duration -1 and amplifier 254, not ambient, no particles, added only off
                        // the client side.
                        _entity.m_7292_(new MobEffectInstance(Objects.<MobEffect>requireNonNull(JujutsucraftModMobEffects.INFINITY_EFFECT.get()), -1, 254, false, false));
                     }
                  }
               }
            }
         }
      }
   }
}
