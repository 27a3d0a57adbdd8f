/*
 * Runs one AI step for a GojoSchoolEntity, picking its next "skill" value at random and keeping
 * the persistent-data keys "skill", "PRESS_Z", "cnt5" and "cnt6" in step with it. Each call first
 * exits for other entities or while skill is 220. Once a skill is set, it briefly applies the
 * cursed technique and cooldown effects and clears PRESS_Z. A 20% roll then tries a new pick only
 * while skill is 0; otherwise a fallback chain picks from other values and applies the infinity
 * effect. Picks that raise PRESS_Z to 1 also run a command through ProcedureCommandHelper and then
 * drop PRESS_Z back to 0.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.entity.GojoSchoolEntity;

import java.util.Objects;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public class AIGojoSchoolProcedure {

    /**
     * Each call reads values left in persistent data by earlier calls, so its outcome depends on
     * that state. The world argument is never read.
     */
    public static void execute(LevelAccessor world, Entity sourceentity) {
        if (sourceentity == null) return;

        // A skill of 220 halts the whole step, including the fallback's infinity effect.
        if (!(sourceentity instanceof GojoSchoolEntity) || sourceentity.getPersistentData().m_128459_("skill") == 220) return;

        // CURSE EFFECT
        if (sourceentity.getPersistentData().m_128459_("skill") >= 1 &&
                !(sourceentity instanceof LivingEntity ent && ent.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())))) {

            // Both effects use duration 1, amplifier 1, and ambient and visible false. The block
            // runs only while the CURSED_TECHNIQUE test fails and skill is at least 1.
            if (sourceentity instanceof LivingEntity le && !le.m_9236_().m_5776_()) {
                le.m_7292_(new MobEffectInstance(
                        Objects.requireNonNull(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()),
                        1, 1, false, false
                ));
            }

            if (sourceentity instanceof LivingEntity le && !le.m_9236_().m_5776_()) {
                le.m_7292_(new MobEffectInstance(
                        Objects.requireNonNull(JujutsucraftModMobEffects.COOLDOWN_TIME.get()),
                        1, 1, false, false
                ));
            }

            // After this reset, the fallback's PRESS_Z == 1 checks can pass in this call only if a
            // pick sets PRESS_Z again.
            sourceentity.getPersistentData().m_128347_("PRESS_Z", 0);
        }

        // ------------------ SKILL SELECTION ------------------
        if (Math.random() >= 0.8) {
            // This path never replaces a skill already chosen. With skill nonzero it does nothing,
            // and the fallback chain, including the infinity effect, is still skipped for this
            // call.
            if (sourceentity.getPersistentData().m_128459_("skill") == 0) {

                // Each else-if draws a fresh random number, so the odds multiply. This branch
                // picks 204 to 206 with a 10% chance. The second branch has 0.9 × 0.2 = 18%, the
                // third 0.9 × 0.8 × 0.3 = 21.6%, and in the remaining 50.4% skill stays 0.
                if (Math.random() >= 0.9) {
                    sourceentity.getPersistentData().m_128347_("skill",
                            Mth.m_216271_(Objects.requireNonNull(RandomSource.m_216327_()), 204, 206));

                    // PRESS_Z goes from 0 to 1 so the next check passes. A PRESS_Z holding any
                    // other nonzero value skips the command and the counters.
                    if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 0) {
                        sourceentity.getPersistentData().m_128347_("PRESS_Z", 1);
                    }

                    if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 1) {
                        if (!sourceentity.m_9236_().m_5776_() && sourceentity.m_20194_() != null) {
                            ProcedureCommandHelper.runServerCommand(sourceentity,
                                    "execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
                        }
                        sourceentity.getPersistentData().m_128347_("PRESS_Z", 1);
                        // Only this branch of the 20% path seeds cnt5 and cnt6 (11 and 6). The
                        // other two branches leave them untouched.
                        sourceentity.getPersistentData().m_128347_("cnt5", 11);
                        sourceentity.getPersistentData().m_128347_("cnt6", 6);
                        sourceentity.getPersistentData().m_128347_("PRESS_Z", 0);
                    }
                }
                else if (Math.random() >= 0.8) {
                    // Within this branch, 40% of picks fall in -99 to -98 and 60% in 204 to 206.
                    if (Math.random() < 0.4) {
                        sourceentity.getPersistentData().m_128347_("skill",
                                Mth.m_216271_(Objects.requireNonNull(RandomSource.m_216327_()), -99, -98));
                    } else {
                        sourceentity.getPersistentData().m_128347_("skill",
                                Mth.m_216271_(Objects.requireNonNull(RandomSource.m_216327_()), 204, 206));
                    }

                    if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 0) {
                        sourceentity.getPersistentData().m_128347_("PRESS_Z", 1);
                    }

                    if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 1) {
                        if (!sourceentity.m_9236_().m_5776_() && sourceentity.m_20194_() != null) {
                            ProcedureCommandHelper.runServerCommand(sourceentity,
                                    "execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
                        }
                        sourceentity.getPersistentData().m_128347_("PRESS_Z", 0);
                    }
                }

                else if (Math.random() >= 0.7) {
                    // Like the second branch, this one only runs the command and clears PRESS_Z,
                    // without setting cnt5 or cnt6.
                    sourceentity.getPersistentData().m_128347_("skill",
                            Mth.m_216271_(Objects.requireNonNull(RandomSource.m_216327_()), -97, -96));

                    if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 0) {
                        sourceentity.getPersistentData().m_128347_("PRESS_Z", 1);
                    }

                    if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 1) {
                        if (!sourceentity.m_9236_().m_5776_() && sourceentity.m_20194_() != null) {
                            ProcedureCommandHelper.runServerCommand(sourceentity,
                                    "execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
                        }
                        sourceentity.getPersistentData().m_128347_("PRESS_Z", 0);
                    }
                }
            }

        } else {
            // ------------------ FALLBACK SELECTION ------------------
            if (Math.random() >= 0.7) {
                // The fallback odds are 30% here, then 0.7 × 0.1 = 7%, 0.7 × 0.9 × 0.15 = 9.45%,
                // 0.7 × 0.9 × 0.85 × 0.8 = 42.84%, and 10.71% with no branch. This branch sets 206
                // without touching PRESS_Z, and its equal bounds leave only 206.
                if (sourceentity.getPersistentData().m_128459_("skill") == 0) {
                    sourceentity.getPersistentData().m_128347_("skill",
                            Mth.m_216271_(Objects.requireNonNull(RandomSource.m_216327_()), 206, 206));
                }

            } else if (Math.random() >= 0.9) {
                if (sourceentity.getPersistentData().m_128459_("skill") == 0) {
                    sourceentity.getPersistentData().m_128347_("skill",
                            Mth.m_216271_(Objects.requireNonNull(RandomSource.m_216327_()), -97, -96));

                    if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 0) {
                        sourceentity.getPersistentData().m_128347_("PRESS_Z", 1);
                    }
                }

                // This check sits outside the skill == 0 test. A PRESS_Z of 1 already in
                // persistent data therefore still runs the command and resets the counters even
                // when no new skill was picked.
                if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 1) {
                    if (!sourceentity.m_9236_().m_5776_() && sourceentity.m_20194_() != null) {
                        ProcedureCommandHelper.runServerCommand(sourceentity,
                                "execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
                    }
                    sourceentity.getPersistentData().m_128347_("cnt5", 11);
                    sourceentity.getPersistentData().m_128347_("cnt6", 6);
                    sourceentity.getPersistentData().m_128347_("PRESS_Z", 0);
                }

            } else if (Math.random() >= 0.85) {
                if (sourceentity.getPersistentData().m_128459_("skill") == 0) {
                    sourceentity.getPersistentData().m_128347_("skill",
                            Mth.m_216271_(Objects.requireNonNull(RandomSource.m_216327_()), 206, 206));

                    if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 0) {
                        sourceentity.getPersistentData().m_128347_("PRESS_Z", 1);
                    }
                }

                if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 1) {
                    if (!sourceentity.m_9236_().m_5776_() && sourceentity.m_20194_() != null) {
                        ProcedureCommandHelper.runServerCommand(sourceentity,
                                "execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
                    }
                    sourceentity.getPersistentData().m_128347_("cnt5", 11);
                    sourceentity.getPersistentData().m_128347_("cnt6", 6);
                    sourceentity.getPersistentData().m_128347_("PRESS_Z", 0);
                }

            } else if (Math.random() >= 0.2) {
                if (sourceentity.getPersistentData().m_128459_("skill") == 0) {
                    // This fourth branch writes -98 directly instead of drawing from a range.
                    sourceentity.getPersistentData().m_128347_("skill", -98);
                    if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 0) {
                        sourceentity.getPersistentData().m_128347_("PRESS_Z", 1);
                    }
                }

                // As in the two branches above, this check runs even when skill was already
                // nonzero and nothing new was picked.
                if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 1) {
                    if (!sourceentity.m_9236_().m_5776_() && sourceentity.m_20194_() != null) {
                        ProcedureCommandHelper.runServerCommand(sourceentity,
                                "execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
                    }
                    sourceentity.getPersistentData().m_128347_("cnt5", 11);
                    sourceentity.getPersistentData().m_128347_("cnt6", 6);
                    sourceentity.getPersistentData().m_128347_("PRESS_Z", 0);
                }
            }

            // INFINITY EFFECT
            if (!(sourceentity instanceof LivingEntity ent && ent.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.INFINITY_EFFECT.get())))) {

                // The effect is applied with duration -1, amplifier 254, and ambient and visible
                // false. It runs on every fallback call, whichever branch the rolls chose or none.
                // The surrounding test skips living entities that already pass the INFINITY_EFFECT
                // check, so an existing instance is not re-added each call.
                if (sourceentity instanceof LivingEntity le && !le.m_9236_().m_5776_()) {
                    le.m_7292_(new MobEffectInstance(
                            Objects.requireNonNull(JujutsucraftModMobEffects.INFINITY_EFFECT.get()),
                            -1, 254, false, false
                    ));
                }
            }
        }
    }
}
