/*
 * Drives an Adjucha's random technique use through double values in its ForgeData NBT. "skill"
 * holds the chosen technique number and reads as 0 when the key is missing. "PRESS_Z" is a flag
 * raised just before firing and lowered after, and "cnt5" and "cnt6" are set on some firing paths.
 * Each call first restores the cursed-technique and cooldown effects when a skill is stored but
 * that effect is gone. It then walks a chain of independent random rolls that may pick a new skill
 * and run a server command granting the cursed-technique effect. Every read saves the entity to
 * NBT and every write also loads the edited tag back, so later steps see earlier writes in the
 * same call.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.entity.AdjuchaEntity;

import java.util.Objects;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public class AdjuchaAIProcedure {
   // Randomly picks a skill for an idle Adjucha and triggers its cursed technique.
   public static void execute(LevelAccessor world, Entity sourceentity) {
      // A null entity makes the whole call a no-op.
      if (sourceentity != null) {
         // Only AdjuchaEntity instances act, and a stored skill of exactly 2920 stops the whole
         // procedure. A missing "skill" key reads as 0, so a freshly spawned entity passes this
         // gate.
         if (sourceentity instanceof AdjuchaEntity && (new Object() {
            public double getValue() {
               // Reads by saving the entire entity into a throwaway tag and pulling
               // ForgeData.skill out of it. Nothing is cached, so each getValue call below sees
               // any write made earlier in this same call.
               CompoundTag rootTag = new CompoundTag(); sourceentity.m_20240_(rootTag);
               return rootTag.m_128469_("ForgeData").m_128459_("skill");
            }
         }).getValue() != 2920.0D) {
            // A skill is set but the technique effect is gone: refresh it and clear the press flag.
            if ((new Object() {
               public double getValue() {
                  CompoundTag rootTag = new CompoundTag(); sourceentity.m_20240_(rootTag);
                  return rootTag.m_128469_("ForgeData").m_128459_("skill");
               }
            }).getValue() >= 1.0D && (!(sourceentity instanceof LivingEntity _livEnt0) || !_livEnt0.m_21023_(Objects.requireNonNull(Objects.requireNonNull(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()))))) {
               // The effect lasts a single tick at amplifier 1 and is added only when the level is
               // not client side. The condition also passes for an entity that is not a
               // LivingEntity, but then only the NBT reset below takes place.
               if (sourceentity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
                  _entity.m_7292_(new MobEffectInstance(Objects.requireNonNull(Objects.requireNonNull(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())), 1, 1, false, false));
               }

               // The cooldown effect is added alongside, with the same one-tick duration and
               // amplifier 1.
               if (sourceentity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
                  _entity.m_7292_(new MobEffectInstance(Objects.requireNonNull(Objects.requireNonNull(JujutsucraftModMobEffects.COOLDOWN_TIME.get())), 1, 1, false, false));
               }

               {
                  // Writes follow one pattern: save the entity to NBT, edit the ForgeData
                  // compound, then load the whole tag back into the entity.
                  CompoundTag _nbtTag = new CompoundTag();
                  sourceentity.m_20240_(_nbtTag);
                  CompoundTag _tagForge = _nbtTag.m_128469_("ForgeData");
                  // Lowering PRESS_Z here means a flag left raised by an earlier call does not
                  // carry into the rolls below for this skill.
                  _tagForge.m_128347_("PRESS_Z", 0.0D);
                  sourceentity.m_20258_(_nbtTag);
               }
            }

            // Each Math.random() in this else-if chain is a fresh draw, so branch odds multiply:
            // 20% here, then 0.8*0.3 = 24%, 0.8*0.7*0.1 = 5.6%, 0.8*0.7*0.9*0.15 = 7.56%,
            // 0.8*0.7*0.9*0.85*0.8 = 34.272%, and the remaining 8.568% changes nothing.
            if (Math.random() >= 0.8D) {
               // Inside this 20% branch everything depends on skill being 0. This procedure never
               // writes 0 to skill, so after one pick these branches stay idle until skill is
               // cleared.
               if ((new Object() {
                  public double getValue() {
                     CompoundTag rootTag = new CompoundTag(); sourceentity.m_20240_(rootTag);
                     return rootTag.m_128469_("ForgeData").m_128459_("skill");
                  }
               }).getValue() == 0.0D) {
                  // Inner chain, again with fresh draws: 10% picks from 1605..1607, 0.9*0.2 = 18%
                  // picks from one of two ranges, 0.9*0.8*0.3 = 21.6% picks -97 or -96, and the
                  // remaining 50.4% leaves skill at 0.
                  if (Math.random() >= 0.9D) {
                     {
                        CompoundTag _nbtTag = new CompoundTag();
                        sourceentity.m_20240_(_nbtTag);
                        CompoundTag _tagForge = _nbtTag.m_128469_("ForgeData");
                        // Mth.nextInt bounds are inclusive, so this stores 1605, 1606 or 1607 as a
                        // double.
                        _tagForge.m_128347_("skill", Mth.m_216271_(Objects.requireNonNull(Objects.requireNonNull(RandomSource.m_216327_())), 1605, 1607));
                        sourceentity.m_20258_(_nbtTag);
                     }

                     // PRESS_Z is raised if low and then tested for 1, so the command below runs
                     // whether the flag started at 0 or at 1.
                     if ((new Object() {
                        public double getValue() {
                           CompoundTag rootTag = new CompoundTag(); sourceentity.m_20240_(rootTag);
                           return rootTag.m_128469_("ForgeData").m_128459_("PRESS_Z");
                        }
                     }).getValue() == 0.0D) {
                        {
                           CompoundTag _nbtTag = new CompoundTag();
                           sourceentity.m_20240_(_nbtTag);
                           CompoundTag _tagForge = _nbtTag.m_128469_("ForgeData");
                           _tagForge.m_128347_("PRESS_Z", 1.0D);
                           sourceentity.m_20258_(_nbtTag);
                        }
                     }

                     if ((new Object() {
                        public double getValue() {
                           CompoundTag rootTag = new CompoundTag(); sourceentity.m_20240_(rootTag);
                           return rootTag.m_128469_("ForgeData").m_128459_("PRESS_Z");
                        }
                     }).getValue() == 1.0D) {
                        {
                           Entity _ent = sourceentity;
                           if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null) {
                              // Runs only when the level is not client side and a server instance
                              // exists. The command grants the cursed_technique effect to the
                              // entity itself for 10 seconds at amplifier 2, with particles
                              // hidden.
                              ProcedureCommandHelper.runServerCommand(_ent, "execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
                           }
                        }

                        {
                           CompoundTag _nbtTag = new CompoundTag();
                           sourceentity.m_20240_(_nbtTag);
                           CompoundTag _tagForge = _nbtTag.m_128469_("ForgeData");
                           _tagForge.m_128347_("PRESS_Z", 1.0D);
                           sourceentity.m_20258_(_nbtTag);
                        }

                        {
                           CompoundTag _nbtTag = new CompoundTag();
                           sourceentity.m_20240_(_nbtTag);
                           CompoundTag _tagForge = _nbtTag.m_128469_("ForgeData");
                           // This path, and the outer paths behind the 0.9, 0.85 and 0.2 rolls,
                           // set cnt5 to 11 and cnt6 to 6 after firing. The 18% and 21.6% inner
                           // sub-branches below do not.
                           _tagForge.m_128347_("cnt5", 11.0D);
                           sourceentity.m_20258_(_nbtTag);
                        }

                        {
                           CompoundTag _nbtTag = new CompoundTag();
                           sourceentity.m_20240_(_nbtTag);
                           CompoundTag _tagForge = _nbtTag.m_128469_("ForgeData");
                           _tagForge.m_128347_("cnt6", 6.0D);
                           sourceentity.m_20258_(_nbtTag);
                        }

                        {
                           CompoundTag _nbtTag = new CompoundTag();
                           sourceentity.m_20240_(_nbtTag);
                           CompoundTag _tagForge = _nbtTag.m_128469_("ForgeData");
                           // The flag always ends at 0 after firing, so the next call starts with
                           // it lowered.
                           _tagForge.m_128347_("PRESS_Z", 0.0D);
                           sourceentity.m_20258_(_nbtTag);
                        }
                     }
                  } else if (Math.random() >= 0.8D) {
                     // Within this 18% case, 40% of draws store -99 or -98 and the other 60% store
                     // 1605..1607. Of all skill-0 passes through this branch, that is 7.2% and
                     // 10.8%.
                     if (Math.random() < 0.4D) {
                        {
                           CompoundTag _nbtTag = new CompoundTag();
                           sourceentity.m_20240_(_nbtTag);
                           CompoundTag _tagForge = _nbtTag.m_128469_("ForgeData");
                           // Inclusive bounds give either -99 or -98.
                           _tagForge.m_128347_("skill", Mth.m_216271_(Objects.requireNonNull(Objects.requireNonNull(RandomSource.m_216327_())), -99, -98));
                           sourceentity.m_20258_(_nbtTag);
                        }
                     } else {
                        {
                           CompoundTag _nbtTag = new CompoundTag();
                           sourceentity.m_20240_(_nbtTag);
                           CompoundTag _tagForge = _nbtTag.m_128469_("ForgeData");
                           _tagForge.m_128347_("skill", Mth.m_216271_(Objects.requireNonNull(Objects.requireNonNull(RandomSource.m_216327_())), 1605, 1607));
                           sourceentity.m_20258_(_nbtTag);
                        }
                     }

                     // Same raise-then-fire sequence as the 10% path, but it leaves cnt5 and cnt6
                     // untouched.
                     if ((new Object() {
                        public double getValue() {
                           CompoundTag rootTag = new CompoundTag(); sourceentity.m_20240_(rootTag);
                           return rootTag.m_128469_("ForgeData").m_128459_("PRESS_Z");
                        }
                     }).getValue() == 0.0D) {
                        {
                           CompoundTag _nbtTag = new CompoundTag();
                           sourceentity.m_20240_(_nbtTag);
                           CompoundTag _tagForge = _nbtTag.m_128469_("ForgeData");
                           _tagForge.m_128347_("PRESS_Z", 1.0D);
                           sourceentity.m_20258_(_nbtTag);
                        }
                     }

                     if ((new Object() {
                        public double getValue() {
                           CompoundTag rootTag = new CompoundTag(); sourceentity.m_20240_(rootTag);
                           return rootTag.m_128469_("ForgeData").m_128459_("PRESS_Z");
                        }
                     }).getValue() == 1.0D) {
                        {
                           Entity _ent = sourceentity;
                           if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null) {
                              // Same server-only command as above: cursed_technique for 10 seconds
                              // at amplifier 2, hidden particles.
                              ProcedureCommandHelper.runServerCommand(_ent, "execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
                           }
                        }

                        {
                           CompoundTag _nbtTag = new CompoundTag();
                           sourceentity.m_20240_(_nbtTag);
                           CompoundTag _tagForge = _nbtTag.m_128469_("ForgeData");
                           _tagForge.m_128347_("PRESS_Z", 0.0D);
                           sourceentity.m_20258_(_nbtTag);
                        }
                     }
                  } else if (Math.random() >= 0.7D) {
                     {
                        CompoundTag _nbtTag = new CompoundTag();
                        sourceentity.m_20240_(_nbtTag);
                        CompoundTag _tagForge = _nbtTag.m_128469_("ForgeData");
                        // Stores -97 or -96; like the sibling above, this path fires without
                        // setting cnt5 or cnt6.
                        _tagForge.m_128347_("skill", Mth.m_216271_(Objects.requireNonNull(Objects.requireNonNull(RandomSource.m_216327_())), -97, -96));
                        sourceentity.m_20258_(_nbtTag);
                     }

                     if ((new Object() {
                        public double getValue() {
                           CompoundTag rootTag = new CompoundTag(); sourceentity.m_20240_(rootTag);
                           return rootTag.m_128469_("ForgeData").m_128459_("PRESS_Z");
                        }
                     }).getValue() == 0.0D) {
                        {
                           CompoundTag _nbtTag = new CompoundTag();
                           sourceentity.m_20240_(_nbtTag);
                           CompoundTag _tagForge = _nbtTag.m_128469_("ForgeData");
                           _tagForge.m_128347_("PRESS_Z", 1.0D);
                           sourceentity.m_20258_(_nbtTag);
                        }
                     }

                     if ((new Object() {
                        public double getValue() {
                           CompoundTag rootTag = new CompoundTag(); sourceentity.m_20240_(rootTag);
                           return rootTag.m_128469_("ForgeData").m_128459_("PRESS_Z");
                        }
                     }).getValue() == 1.0D) {
                        {
                           Entity _ent = sourceentity;
                           if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null) {
                              ProcedureCommandHelper.runServerCommand(_ent, "execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
                           }
                        }

                        {
                           CompoundTag _nbtTag = new CompoundTag();
                           sourceentity.m_20240_(_nbtTag);
                           CompoundTag _tagForge = _nbtTag.m_128469_("ForgeData");
                           _tagForge.m_128347_("PRESS_Z", 0.0D);
                           sourceentity.m_20258_(_nbtTag);
                        }
                     }
                  }
               }
            } else if (Math.random() >= 0.7D) {
               // In the 24% case a skill of 0 becomes 1605..1607 without raising PRESS_Z or
               // running the command. On a later call the skill >= 1 check at the top then adds
               // the one-tick effects if the cursed-technique effect is absent.
               if ((new Object() {
                  public double getValue() {
                     CompoundTag rootTag = new CompoundTag(); sourceentity.m_20240_(rootTag);
                     return rootTag.m_128469_("ForgeData").m_128459_("skill");
                  }
               }).getValue() == 0.0D) {
                  {
                     CompoundTag _nbtTag = new CompoundTag();
                     sourceentity.m_20240_(_nbtTag);
                     CompoundTag _tagForge = _nbtTag.m_128469_("ForgeData");
                     _tagForge.m_128347_("skill", Mth.m_216271_(Objects.requireNonNull(Objects.requireNonNull(RandomSource.m_216327_())), 1605, 1607));
                     sourceentity.m_20258_(_nbtTag);
                  }
               }
            } else if (Math.random() >= 0.9D) {
               // In the 5.6% case a skill of 0 becomes -97 or -96 and PRESS_Z is raised. Negative
               // skills stay below 1, so the refresh step at the top never resets PRESS_Z for
               // them.
               if ((new Object() {
                  public double getValue() {
                     CompoundTag rootTag = new CompoundTag(); sourceentity.m_20240_(rootTag);
                     return rootTag.m_128469_("ForgeData").m_128459_("skill");
                  }
               }).getValue() == 0.0D) {
                  {
                     CompoundTag _nbtTag = new CompoundTag();
                     sourceentity.m_20240_(_nbtTag);
                     CompoundTag _tagForge = _nbtTag.m_128469_("ForgeData");
                     _tagForge.m_128347_("skill", Mth.m_216271_(Objects.requireNonNull(Objects.requireNonNull(RandomSource.m_216327_())), -97, -96));
                     sourceentity.m_20258_(_nbtTag);
                  }

                  if ((new Object() {
                     public double getValue() {
                        CompoundTag rootTag = new CompoundTag(); sourceentity.m_20240_(rootTag);
                        return rootTag.m_128469_("ForgeData").m_128459_("PRESS_Z");
                     }
                  }).getValue() == 0.0D) {
                     {
                        CompoundTag _nbtTag = new CompoundTag();
                        sourceentity.m_20240_(_nbtTag);
                        CompoundTag _tagForge = _nbtTag.m_128469_("ForgeData");
                        _tagForge.m_128347_("PRESS_Z", 1.0D);
                        sourceentity.m_20258_(_nbtTag);
                     }
                  }
               }

               // This test sits outside the skill == 0 check, so a PRESS_Z already at 1 fires the
               // command even when no new skill was picked in this call.
               if ((new Object() {
                  public double getValue() {
                     CompoundTag rootTag = new CompoundTag(); sourceentity.m_20240_(rootTag);
                     return rootTag.m_128469_("ForgeData").m_128459_("PRESS_Z");
                  }
               }).getValue() == 1.0D) {
                  {
                     Entity _ent = sourceentity;
                     if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null) {
                        ProcedureCommandHelper.runServerCommand(_ent, "execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
                     }
                  }

                  {
                     CompoundTag _nbtTag = new CompoundTag();
                     sourceentity.m_20240_(_nbtTag);
                     CompoundTag _tagForge = _nbtTag.m_128469_("ForgeData");
                     // After firing, cnt5 becomes 11 and cnt6 becomes 6, then PRESS_Z is lowered,
                     // matching the 10% inner path.
                     _tagForge.m_128347_("cnt5", 11.0D);
                     sourceentity.m_20258_(_nbtTag);
                  }

                  {
                     CompoundTag _nbtTag = new CompoundTag();
                     sourceentity.m_20240_(_nbtTag);
                     CompoundTag _tagForge = _nbtTag.m_128469_("ForgeData");
                     _tagForge.m_128347_("cnt6", 6.0D);
                     sourceentity.m_20258_(_nbtTag);
                  }

                  {
                     CompoundTag _nbtTag = new CompoundTag();
                     sourceentity.m_20240_(_nbtTag);
                     CompoundTag _tagForge = _nbtTag.m_128469_("ForgeData");
                     _tagForge.m_128347_("PRESS_Z", 0.0D);
                     sourceentity.m_20258_(_nbtTag);
                  }
               }
            } else if (Math.random() >= 0.85D) {
               // In the 7.56% case a skill of 0 becomes -98, -97 or -96, each equally likely,
               // because the inclusive range holds three values.
               if ((new Object() {
                  public double getValue() {
                     CompoundTag rootTag = new CompoundTag(); sourceentity.m_20240_(rootTag);
                     return rootTag.m_128469_("ForgeData").m_128459_("skill");
                  }
               }).getValue() == 0.0D) {
                  {
                     CompoundTag _nbtTag = new CompoundTag();
                     sourceentity.m_20240_(_nbtTag);
                     CompoundTag _tagForge = _nbtTag.m_128469_("ForgeData");
                     _tagForge.m_128347_("skill", Mth.m_216271_(Objects.requireNonNull(Objects.requireNonNull(RandomSource.m_216327_())), -98, -96));
                     sourceentity.m_20258_(_nbtTag);
                  }

                  if ((new Object() {
                     public double getValue() {
                        CompoundTag rootTag = new CompoundTag(); sourceentity.m_20240_(rootTag);
                        return rootTag.m_128469_("ForgeData").m_128459_("PRESS_Z");
                     }
                  }).getValue() == 0.0D) {
                     {
                        CompoundTag _nbtTag = new CompoundTag();
                        sourceentity.m_20240_(_nbtTag);
                        CompoundTag _tagForge = _nbtTag.m_128469_("ForgeData");
                        _tagForge.m_128347_("PRESS_Z", 1.0D);
                        sourceentity.m_20258_(_nbtTag);
                     }
                  }
               }

               // Fires on PRESS_Z being 1 alone, so the flag set just above or left over from
               // earlier both lead here.
               if ((new Object() {
                  public double getValue() {
                     CompoundTag rootTag = new CompoundTag(); sourceentity.m_20240_(rootTag);
                     return rootTag.m_128469_("ForgeData").m_128459_("PRESS_Z");
                  }
               }).getValue() == 1.0D) {
                  {
                     Entity _ent = sourceentity;
                     if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null) {
                        ProcedureCommandHelper.runServerCommand(_ent, "execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
                     }
                  }

                  {
                     CompoundTag _nbtTag = new CompoundTag();
                     sourceentity.m_20240_(_nbtTag);
                     CompoundTag _tagForge = _nbtTag.m_128469_("ForgeData");
                     _tagForge.m_128347_("cnt5", 11.0D);
                     sourceentity.m_20258_(_nbtTag);
                  }

                  {
                     CompoundTag _nbtTag = new CompoundTag();
                     sourceentity.m_20240_(_nbtTag);
                     CompoundTag _tagForge = _nbtTag.m_128469_("ForgeData");
                     _tagForge.m_128347_("cnt6", 6.0D);
                     sourceentity.m_20258_(_nbtTag);
                  }

                  {
                     CompoundTag _nbtTag = new CompoundTag();
                     sourceentity.m_20240_(_nbtTag);
                     CompoundTag _tagForge = _nbtTag.m_128469_("ForgeData");
                     _tagForge.m_128347_("PRESS_Z", 0.0D);
                     sourceentity.m_20258_(_nbtTag);
                  }
               }
            } else if (Math.random() >= 0.2D) {
               // This is the largest case at 34.272%: a skill of 0 becomes the fixed value -98
               // instead of a draw from a range.
               if ((new Object() {
                  public double getValue() {
                     CompoundTag rootTag = new CompoundTag(); sourceentity.m_20240_(rootTag);
                     return rootTag.m_128469_("ForgeData").m_128459_("skill");
                  }
               }).getValue() == 0.0D) {
                  {
                     CompoundTag _nbtTag = new CompoundTag();
                     sourceentity.m_20240_(_nbtTag);
                     CompoundTag _tagForge = _nbtTag.m_128469_("ForgeData");
                     _tagForge.m_128347_("skill", -98.0D);
                     sourceentity.m_20258_(_nbtTag);
                  }

                  if ((new Object() {
                     public double getValue() {
                        CompoundTag rootTag = new CompoundTag(); sourceentity.m_20240_(rootTag);
                        return rootTag.m_128469_("ForgeData").m_128459_("PRESS_Z");
                     }
                  }).getValue() == 0.0D) {
                     {
                        CompoundTag _nbtTag = new CompoundTag();
                        sourceentity.m_20240_(_nbtTag);
                        CompoundTag _tagForge = _nbtTag.m_128469_("ForgeData");
                        _tagForge.m_128347_("PRESS_Z", 1.0D);
                        sourceentity.m_20258_(_nbtTag);
                     }
                  }
               }

               // As in the other outer branches, firing depends only on PRESS_Z being 1. It ends
               // by setting cnt5 and cnt6 and lowering the flag.
               if ((new Object() {
                  public double getValue() {
                     CompoundTag rootTag = new CompoundTag(); sourceentity.m_20240_(rootTag);
                     return rootTag.m_128469_("ForgeData").m_128459_("PRESS_Z");
                  }
               }).getValue() == 1.0D) {
                  {
                     Entity _ent = sourceentity;
                     if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null) {
                        ProcedureCommandHelper.runServerCommand(_ent, "execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
                     }
                  }

                  {
                     CompoundTag _nbtTag = new CompoundTag();
                     sourceentity.m_20240_(_nbtTag);
                     CompoundTag _tagForge = _nbtTag.m_128469_("ForgeData");
                     _tagForge.m_128347_("cnt5", 11.0D);
                     sourceentity.m_20258_(_nbtTag);
                  }

                  {
                     CompoundTag _nbtTag = new CompoundTag();
                     sourceentity.m_20240_(_nbtTag);
                     CompoundTag _tagForge = _nbtTag.m_128469_("ForgeData");
                     _tagForge.m_128347_("cnt6", 6.0D);
                     sourceentity.m_20258_(_nbtTag);
                  }

                  {
                     // Lowering PRESS_Z last keeps the flag at 0 between calls whenever a command
                     // has been issued.
                     CompoundTag _nbtTag = new CompoundTag();
                     sourceentity.m_20240_(_nbtTag);
                     CompoundTag _tagForge = _nbtTag.m_128469_("ForgeData");
                     _tagForge.m_128347_("PRESS_Z", 0.0D);
                     sourceentity.m_20258_(_nbtTag);
                  }
               }
            }
         }

      }
   }
}
