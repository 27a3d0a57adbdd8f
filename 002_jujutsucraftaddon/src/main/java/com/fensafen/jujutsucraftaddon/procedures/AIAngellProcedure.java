/*
 * Drives the combat choices of an AngellEntity each time it is called, by reading and rewriting
 * numbers kept in the entity's "ForgeData" compound. "skill" holds the chosen move, with 0 meaning
 * none is queued, and "PRESS_Z", "cnt5" and "cnt6" are written alongside it. One random roll
 * splits the call into a rarer branch (about 20%) and a common branch (about 80%). Each branch may
 * pick a new skill value when none is set and may start its use through a server command. Effects
 * on the entity hold the cursed-technique state for one tick and keep the infinity effect up.
 * Every value is stored back in the same NBT, so state carries from one call to the next.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.entity.AngellEntity;

import java.util.Objects;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

/**
 * Holds no fields, so every call depends only on the entity passed in and that entity's saved NBT.
 */
public class AIAngellProcedure {
    /**
     * Reads the entity's state by saving it into a fresh CompoundTag and writes state by editing
     * that copy and loading it back. Each read sees the writes made earlier in the same call. The
     * world argument is never read; only the entity matters.
     */
    public static void execute(LevelAccessor world, Entity sourceentity) {
        // A null entity ends the call at once, before any cast or NBT access.
        if (sourceentity == null)
            return;
        // Only AngellEntity instances are driven here, and a stored skill of exactly 220 skips the
        // whole body, so that value freezes the AI until something else changes it.
        if (((sourceentity instanceof AngellEntity) && !((new Object() {
            // The anonymous object is a one-shot reader: it saves the entity into a new tag and
            // returns "skill" from "ForgeData". CompoundTag's getDouble returns 0 for a missing
            // key, so an entity never given a skill reads as 0, the idle value.
            public double getValue() {
                CompoundTag _nbtTag = new CompoundTag();
                final Entity sourceEntity = sourceentity;
                sourceEntity.m_20240_(_nbtTag);
                return _nbtTag.m_128469_("ForgeData").m_128459_("skill");
            }
        }.getValue()) == 220))) {
            // A positive skill with no cursed-technique effect active resets the use state. The
            // negative skill values set further down fail the >= 1 test, so they never take this
            // path; 204 to 206 and 2812 to 2815 do.
            if ((new Object() {
                public double getValue() {
                    CompoundTag _nbtTag = new CompoundTag();
                    final Entity sourceEntity = sourceentity;
                    sourceEntity.m_20240_(_nbtTag);
                    return _nbtTag.m_128469_("ForgeData").m_128459_("skill");
                }
            }.getValue()) >= 1 && !((((sourceentity instanceof LivingEntity _livEnt)
                    ? _livEnt.m_21023_(
                    Objects.requireNonNull(Objects.requireNonNull(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())))
                    : false)))) {
                // Effects are added only when the level is not client-side, so the server alone
                // changes entity state. The cursed-technique effect lasts 1 tick at amplifier 1,
                // with ambient and visible flags off.
                if ((sourceentity instanceof LivingEntity _entity)
                        && !(_entity.m_9236_().m_5776_()))
                    _entity.m_7292_(new MobEffectInstance(
                            Objects.requireNonNull(Objects.requireNonNull(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())), 1, 1, false, false));
                // A matching 1-tick cooldown effect is added under the same server-side check.
                if ((sourceentity instanceof LivingEntity _entity)
                        && !(_entity.m_9236_().m_5776_()))
                    _entity.m_7292_(new MobEffectInstance(
                            Objects.requireNonNull(Objects.requireNonNull(JujutsucraftModMobEffects.COOLDOWN_TIME.get())), 1, 1, false, false));
                {
                    // Writing works as save, edit, load: the whole entity is saved, "PRESS_Z" is
                    // changed in the copy, and the copy is loaded back. Skipping the load would
                    // drop the change.
                    CompoundTag _setval = new CompoundTag();
                    final Entity sourceEntity = sourceentity;
                    sourceEntity.m_20240_(_setval);
                    _setval.m_128469_("ForgeData").m_128347_("PRESS_Z", 0);
                    sourceEntity.m_20258_(_setval);
                }
            }
            // A fresh Math.random() draw: at or above 0.8 (20% of calls) takes the rarer branch;
            // below 0.8 (80%) takes the else branch further down.
            if (Math.random() >= 0.8) {
                // New skills are chosen only when none is queued (skill 0). With any other value
                // this branch does nothing else in this call.
                if ((new Object() {
                    public double getValue() {
                        CompoundTag _nbtTag = new CompoundTag();
                        final Entity sourceEntity = sourceentity;
                        sourceEntity.m_20240_(_nbtTag);
                        return _nbtTag.m_128469_("ForgeData").m_128459_("skill");
                    }
                }.getValue()) == 0) {
                    // At or above 0.9 is 10% of the idle calls in this branch, so about 0.2 × 0.1
                    // = 2% of all idle calls reach here.
                    if (Math.random() >= 0.9) {
                        {
                            CompoundTag _setval = new CompoundTag();
                            final Entity sourceEntity = sourceentity;
                            sourceEntity.m_20240_(_setval);
                            // Mth's nextInt with bounds 204 and 206 includes both ends, so skill
                            // becomes 204, 205 or 206.
                            _setval.m_128469_("ForgeData").m_128347_("skill", Mth.m_216271_(Objects.requireNonNull(Objects.requireNonNull(RandomSource.m_216327_())), 204, 206));
                            sourceEntity.m_20258_(_setval);
                        }
                        // "PRESS_Z" is raised from 0 to 1 so the next check sees it set. A stored
                        // value other than 0 or 1 is left alone, and then the next block does not
                        // fire.
                        if (((new Object() {
                            public double getValue() {
                                CompoundTag _nbtTag = new CompoundTag();
                                final Entity sourceEntity = sourceentity;
                                sourceEntity.m_20240_(_nbtTag);
                                return _nbtTag.m_128469_("ForgeData").m_128459_("PRESS_Z");
                            }
                        }.getValue()) == 0)) {
                            {
                                CompoundTag _setval = new CompoundTag();
                                final Entity sourceEntity = sourceentity;
                                sourceEntity.m_20240_(_setval);
                                _setval.m_128469_("ForgeData").m_128347_("PRESS_Z", 1);
                                sourceEntity.m_20258_(_setval);
                            }
                        }
                        // Right after the step above this is true whenever PRESS_Z was 0 or 1, so
                        // the start-up below runs in the same call the skill was picked.
                        if (((new Object() {
                            public double getValue() {
                                CompoundTag _nbtTag = new CompoundTag();
                                final Entity sourceEntity = sourceentity;
                                sourceEntity.m_20240_(_nbtTag);
                                return _nbtTag.m_128469_("ForgeData").m_128459_("PRESS_Z");
                            }
                        }.getValue()) == 1)) {
                            {
                                final Entity _ent = sourceentity;
                                // The command runs only on the server side and only when the
                                // entity has a server. The effect command gives the entity
                                // cursed_technique for 10 seconds at amplifier 2 with particles
                                // hidden.
                                if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null)
                                    ProcedureCommandHelper.runServerCommand(_ent,
                                            "execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
                            }
                            {
                                // Writes PRESS_Z as 1 again. It is reset to 0 three writes later,
                                // so after this block the stored value is always 0.
                                CompoundTag _setval = new CompoundTag();
                                final Entity sourceEntity = sourceentity;
                                sourceEntity.m_20240_(_setval);
                                _setval.m_128469_("ForgeData").m_128347_("PRESS_Z", 1);
                                sourceEntity.m_20258_(_setval);
                            }
                            {
                                CompoundTag _setval = new CompoundTag();
                                final Entity sourceEntity = sourceentity;
                                sourceEntity.m_20240_(_setval);
                                // cnt5 becomes 11, then cnt6 becomes 6 below. Only this 204 to 206
                                // path of the rarer branch sets these counters; the other paths of
                                // this branch leave them unchanged.
                                _setval.m_128469_("ForgeData").m_128347_("cnt5", 11);
                                sourceEntity.m_20258_(_setval);
                            }
                            {
                                CompoundTag _setval = new CompoundTag();
                                final Entity sourceEntity = sourceentity;
                                sourceEntity.m_20240_(_setval);
                                _setval.m_128469_("ForgeData").m_128347_("cnt6", 6);
                                sourceEntity.m_20258_(_setval);
                            }
                            {
                                CompoundTag _setval = new CompoundTag();
                                final Entity sourceEntity = sourceentity;
                                sourceEntity.m_20240_(_setval);
                                // PRESS_Z ends at 0 so the next pick starts from the unset state
                                // and the 0-to-1 step can fire again.
                                _setval.m_128469_("ForgeData").m_128347_("PRESS_Z", 0);
                                sourceEntity.m_20258_(_setval);
                            }
                        }
                    } else {
                        // Reached by the other 90% of idle calls in the rarer branch. A further
                        // draw at or above 0.8 (20% of those) picks from two skill groups, and the
                        // else-if draw below takes part of what remains.
                        if (Math.random() >= 0.8) {
                            // Splits 40/60. For example, a draw of 0.25 gives skill -99 or -98,
                            // and 0.55 gives 2812 to 2815.
                            if (Math.random() < 0.4) {
                                {
                                    CompoundTag _setval = new CompoundTag();
                                    final Entity sourceEntity = sourceentity;
                                    sourceEntity.m_20240_(_setval);
                                    // Inclusive bounds give skill -99 or -98. Being negative, this
                                    // value later escapes the reset block guarded by skill >= 1.
                                    _setval.m_128469_("ForgeData").m_128347_("skill", Mth.m_216271_(Objects.requireNonNull(Objects.requireNonNull(RandomSource.m_216327_())), -99, -98));
                                    sourceEntity.m_20258_(_setval);
                                }
                            } else {
                                {
                                    CompoundTag _setval = new CompoundTag();
                                    final Entity sourceEntity = sourceentity;
                                    sourceEntity.m_20240_(_setval);
                                    // Inclusive bounds give skill 2812, 2813, 2814 or 2815.
                                    _setval.m_128469_("ForgeData").m_128347_("skill", Mth.m_216271_(Objects.requireNonNull(Objects.requireNonNull(RandomSource.m_216327_())), 2812, 2815));
                                    sourceEntity.m_20258_(_setval);
                                }
                            }
                            // The same 0-to-1 step on PRESS_Z as in the 204 to 206 path.
                            if (((new Object() {
                                public double getValue() {
                                    CompoundTag _nbtTag = new CompoundTag();
                                    final Entity sourceEntity = sourceentity;
                                    sourceEntity.m_20240_(_nbtTag);
                                    return _nbtTag.m_128469_("ForgeData").m_128459_("PRESS_Z");
                                }
                            }.getValue()) == 0)) {
                                {
                                    CompoundTag _setval = new CompoundTag();
                                    final Entity sourceEntity = sourceentity;
                                    sourceEntity.m_20240_(_setval);
                                    _setval.m_128469_("ForgeData").m_128347_("PRESS_Z", 1);
                                    sourceEntity.m_20258_(_setval);
                                }
                            }
                            // When PRESS_Z is 1 the command fires and PRESS_Z goes back to 0.
                            // Unlike the 204 to 206 path, cnt5 and cnt6 are not written.
                            if (((new Object() {
                                public double getValue() {
                                    CompoundTag _nbtTag = new CompoundTag();
                                    final Entity sourceEntity = sourceentity;
                                    sourceEntity.m_20240_(_nbtTag);
                                    return _nbtTag.m_128469_("ForgeData").m_128459_("PRESS_Z");
                                }
                            }.getValue()) == 1)) {
                                {
                                    final Entity _ent = sourceentity;
                                    if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null)
                                        ProcedureCommandHelper.runServerCommand(_ent,
                                                "execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
                                }
                                {
                                    CompoundTag _setval = new CompoundTag();
                                    final Entity sourceEntity = sourceentity;
                                    sourceEntity.m_20240_(_setval);
                                    // Resets PRESS_Z to 0 right after the command, ready for the
                                    // next pick.
                                    _setval.m_128469_("ForgeData").m_128347_("PRESS_Z", 0);
                                    sourceEntity.m_20258_(_setval);
                                }
                            }
                        } else if (Math.random() >= 0.7) {
                            {
                                // Reached when the 0.8 draw fails and a new draw is at or above
                                // 0.7. That is 0.9 × 0.8 × 0.3 = 21.6% of idle calls in this
                                // branch. The skill becomes -97 or -96.
                                CompoundTag _setval = new CompoundTag();
                                final Entity sourceEntity = sourceentity;
                                sourceEntity.m_20240_(_setval);
                                _setval.m_128469_("ForgeData").m_128347_("skill", Mth.m_216271_(Objects.requireNonNull(Objects.requireNonNull(RandomSource.m_216327_())), -97, -96));
                                sourceEntity.m_20258_(_setval);
                            }
                            // Same PRESS_Z handshake as the sibling paths: set to 1 if 0, then
                            // fire the command and reset to 0. Counters are again untouched.
                            if (((new Object() {
                                public double getValue() {
                                    CompoundTag _nbtTag = new CompoundTag();
                                    final Entity sourceEntity = sourceentity;
                                    sourceEntity.m_20240_(_nbtTag);
                                    return _nbtTag.m_128469_("ForgeData").m_128459_("PRESS_Z");
                                }
                            }.getValue()) == 0)) {
                                {
                                    CompoundTag _setval = new CompoundTag();
                                    final Entity sourceEntity = sourceentity;
                                    sourceEntity.m_20240_(_setval);
                                    _setval.m_128469_("ForgeData").m_128347_("PRESS_Z", 1);
                                    sourceEntity.m_20258_(_setval);
                                }
                            }
                            if (((new Object() {
                                public double getValue() {
                                    CompoundTag _nbtTag = new CompoundTag();
                                    final Entity sourceEntity = sourceentity;
                                    sourceEntity.m_20240_(_nbtTag);
                                    return _nbtTag.m_128469_("ForgeData").m_128459_("PRESS_Z");
                                }
                            }.getValue()) == 1)) {
                                {
                                    final Entity _ent = sourceentity;
                                    if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null)
                                        ProcedureCommandHelper.runServerCommand(_ent,
                                                "execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
                                }
                                {
                                    CompoundTag _setval = new CompoundTag();
                                    final Entity sourceEntity = sourceentity;
                                    sourceEntity.m_20240_(_setval);
                                    _setval.m_128469_("ForgeData").m_128347_("PRESS_Z", 0);
                                    sourceEntity.m_20258_(_setval);
                                }
                            }
                        }
                    }
                }
            } else {
                // The common branch runs an else-if chain, each link with its own fresh draw. The
                // first link (draw at or above 0.7) takes 30% of calls in this branch; its body
                // changes state only when skill is 0.
                if (Math.random() >= 0.7) {
                    if ((new Object() {
                        public double getValue() {
                            CompoundTag _nbtTag = new CompoundTag();
                            final Entity sourceEntity = sourceentity;
                            sourceEntity.m_20240_(_nbtTag);
                            // The same snapshot read of "skill"; 0 means nothing is queued yet.
                            return _nbtTag.m_128469_("ForgeData").m_128459_("skill");
                        }
                    }.getValue()) == 0) {
                        {
                            CompoundTag _setval = new CompoundTag();
                            final Entity sourceEntity = sourceentity;
                            sourceEntity.m_20240_(_setval);
                            // Both bounds are 2815, so skill becomes exactly 2815. This path does
                            // not touch PRESS_Z, runs no command and leaves the counters alone.
                            _setval.m_128469_("ForgeData").m_128347_("skill", Mth.m_216271_(Objects.requireNonNull(Objects.requireNonNull(RandomSource.m_216327_())), 2815, 2815));
                            sourceEntity.m_20258_(_setval);
                        }
                    }
                } else if (Math.random() >= 0.9) {
                    // The second link: 0.7 × 0.1 = 7% of this branch. The skill pick and PRESS_Z
                    // raise inside happen only at skill 0, but the PRESS_Z check after them runs
                    // either way.
                    if ((new Object() {
                        public double getValue() {
                            CompoundTag _nbtTag = new CompoundTag();
                            final Entity sourceEntity = sourceentity;
                            sourceEntity.m_20240_(_nbtTag);
                            return _nbtTag.m_128469_("ForgeData").m_128459_("skill");
                        }
                    }.getValue()) == 0) {
                        {
                            CompoundTag _setval = new CompoundTag();
                            final Entity sourceEntity = sourceentity;
                            sourceEntity.m_20240_(_setval);
                            // Inclusive bounds give skill -97 or -96.
                            _setval.m_128469_("ForgeData").m_128347_("skill", Mth.m_216271_(Objects.requireNonNull(Objects.requireNonNull(RandomSource.m_216327_())), -97, -96));
                            sourceEntity.m_20258_(_setval);
                        }
                        if (((new Object() {
                            public double getValue() {
                                CompoundTag _nbtTag = new CompoundTag();
                                final Entity sourceEntity = sourceentity;
                                sourceEntity.m_20240_(_nbtTag);
                                return _nbtTag.m_128469_("ForgeData").m_128459_("PRESS_Z");
                            }
                        }.getValue()) == 0)) {
                            {
                                // Sets PRESS_Z to 1 only when it was 0 and the skill was just
                                // picked.
                                CompoundTag _setval = new CompoundTag();
                                final Entity sourceEntity = sourceentity;
                                sourceEntity.m_20240_(_setval);
                                _setval.m_128469_("ForgeData").m_128347_("PRESS_Z", 1);
                                sourceEntity.m_20258_(_setval);
                            }
                        }
                    }
                    // This check sits outside the skill == 0 test. A stored PRESS_Z of 1 fires the
                    // command and counter writes even when an earlier skill was still queued.
                    if (((new Object() {
                        public double getValue() {
                            CompoundTag _nbtTag = new CompoundTag();
                            final Entity sourceEntity = sourceentity;
                            sourceEntity.m_20240_(_nbtTag);
                            return _nbtTag.m_128469_("ForgeData").m_128459_("PRESS_Z");
                        }
                    }.getValue()) == 1)) {
                        {
                            // Server-only command run, same 10-second amplifier-2 cursed_technique
                            // effect as the other paths.
                            final Entity _ent = sourceentity;
                            if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null)
                                ProcedureCommandHelper.runServerCommand(_ent,
                                        "execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
                        }
                        {
                            CompoundTag _setval = new CompoundTag();
                            final Entity sourceEntity = sourceentity;
                            sourceEntity.m_20240_(_setval);
                            // In this branch every path that fires the command also writes cnt5 as
                            // 11 and cnt6 as 6, then clears PRESS_Z.
                            _setval.m_128469_("ForgeData").m_128347_("cnt5", 11);
                            sourceEntity.m_20258_(_setval);
                        }
                        {
                            CompoundTag _setval = new CompoundTag();
                            final Entity sourceEntity = sourceentity;
                            sourceEntity.m_20240_(_setval);
                            _setval.m_128469_("ForgeData").m_128347_("cnt6", 6);
                            sourceEntity.m_20258_(_setval);
                        }
                        {
                            CompoundTag _setval = new CompoundTag();
                            final Entity sourceEntity = sourceentity;
                            sourceEntity.m_20240_(_setval);
                            // Clearing PRESS_Z last keeps the fire-once behaviour: the next call's
                            // check sees 0 unless something sets it again.
                            _setval.m_128469_("ForgeData").m_128347_("PRESS_Z", 0);
                            sourceEntity.m_20258_(_setval);
                        }
                    }
                } else if (Math.random() >= 0.85) {
                    // The third link: 0.7 × 0.9 × 0.15 = 9.45% of this branch.
                    if ((new Object() {
                        public double getValue() {
                            CompoundTag _nbtTag = new CompoundTag();
                            final Entity sourceEntity = sourceentity;
                            sourceEntity.m_20240_(_nbtTag);
                            return _nbtTag.m_128469_("ForgeData").m_128459_("skill");
                        }
                    }.getValue()) == 0) {
                        {
                            CompoundTag _setval = new CompoundTag();
                            final Entity sourceEntity = sourceentity;
                            sourceEntity.m_20240_(_setval);
                            // Both bounds are 206, so skill becomes exactly 206, one of the values
                            // the rarer branch picks from 204 to 206.
                            _setval.m_128469_("ForgeData").m_128347_("skill", Mth.m_216271_(Objects.requireNonNull(Objects.requireNonNull(RandomSource.m_216327_())), 206, 206));
                            sourceEntity.m_20258_(_setval);
                        }
                        if (((new Object() {
                            public double getValue() {
                                CompoundTag _nbtTag = new CompoundTag();
                                final Entity sourceEntity = sourceentity;
                                sourceEntity.m_20240_(_nbtTag);
                                return _nbtTag.m_128469_("ForgeData").m_128459_("PRESS_Z");
                            }
                        }.getValue()) == 0)) {
                            {
                                CompoundTag _setval = new CompoundTag();
                                final Entity sourceEntity = sourceentity;
                                sourceEntity.m_20240_(_setval);
                                _setval.m_128469_("ForgeData").m_128347_("PRESS_Z", 1);
                                sourceEntity.m_20258_(_setval);
                            }
                        }
                    }
                    // As in the second link, this runs whatever the skill, so any leftover PRESS_Z
                    // of 1 fires here.
                    if (((new Object() {
                        public double getValue() {
                            CompoundTag _nbtTag = new CompoundTag();
                            final Entity sourceEntity = sourceentity;
                            sourceEntity.m_20240_(_nbtTag);
                            return _nbtTag.m_128469_("ForgeData").m_128459_("PRESS_Z");
                        }
                    }.getValue()) == 1)) {
                        {
                            final Entity _ent = sourceentity;
                            if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null)
                                ProcedureCommandHelper.runServerCommand(_ent,
                                        "execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
                        }
                        {
                            CompoundTag _setval = new CompoundTag();
                            final Entity sourceEntity = sourceentity;
                            sourceEntity.m_20240_(_setval);
                            // Same counter values as the other firing paths: cnt5 is 11, then cnt6
                            // is 6.
                            _setval.m_128469_("ForgeData").m_128347_("cnt5", 11);
                            sourceEntity.m_20258_(_setval);
                        }
                        {
                            CompoundTag _setval = new CompoundTag();
                            final Entity sourceEntity = sourceentity;
                            sourceEntity.m_20240_(_setval);
                            _setval.m_128469_("ForgeData").m_128347_("cnt6", 6);
                            sourceEntity.m_20258_(_setval);
                        }
                        {
                            CompoundTag _setval = new CompoundTag();
                            final Entity sourceEntity = sourceentity;
                            sourceEntity.m_20240_(_setval);
                            _setval.m_128469_("ForgeData").m_128347_("PRESS_Z", 0);
                            sourceEntity.m_20258_(_setval);
                        }
                    }
                } else if (Math.random() >= 0.2) {
                    // The last link: 0.7 × 0.9 × 0.85 × 0.8 = 42.84% of this branch. The other
                    // 14.31% change nothing in the chain and go straight to the infinity check.
                    if ((new Object() {
                        public double getValue() {
                            CompoundTag _nbtTag = new CompoundTag();
                            final Entity sourceEntity = sourceentity;
                            sourceEntity.m_20240_(_nbtTag);
                            return _nbtTag.m_128469_("ForgeData").m_128459_("skill");
                        }
                    }.getValue()) == 0) {
                        {
                            CompoundTag _setval = new CompoundTag();
                            final Entity sourceEntity = sourceentity;
                            sourceEntity.m_20240_(_setval);
                            // Writes the fixed value -98 with no random range. It equals one of
                            // the two values the rarer branch can pick.
                            _setval.m_128469_("ForgeData").m_128347_("skill", -98);
                            sourceEntity.m_20258_(_setval);
                        }
                        if (((new Object() {
                            public double getValue() {
                                CompoundTag _nbtTag = new CompoundTag();
                                final Entity sourceEntity = sourceentity;
                                sourceEntity.m_20240_(_nbtTag);
                                return _nbtTag.m_128469_("ForgeData").m_128459_("PRESS_Z");
                            }
                        }.getValue()) == 0)) {
                            {
                                CompoundTag _setval = new CompoundTag();
                                final Entity sourceEntity = sourceentity;
                                sourceEntity.m_20240_(_setval);
                                _setval.m_128469_("ForgeData").m_128347_("PRESS_Z", 1);
                                sourceEntity.m_20258_(_setval);
                            }
                        }
                    }
                    // Same start-up as the links above: command, cnt5 of 11, cnt6 of 6, then
                    // PRESS_Z reset to 0.
                    if (((new Object() {
                        public double getValue() {
                            CompoundTag _nbtTag = new CompoundTag();
                            final Entity sourceEntity = sourceentity;
                            sourceEntity.m_20240_(_nbtTag);
                            return _nbtTag.m_128469_("ForgeData").m_128459_("PRESS_Z");
                        }
                    }.getValue()) == 1)) {
                        {
                            final Entity _ent = sourceentity;
                            if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null)
                                ProcedureCommandHelper.runServerCommand(_ent,
                                        "execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
                        }
                        {
                            // cnt5 is written here on each firing, not only when a skill was just
                            // picked.
                            CompoundTag _setval = new CompoundTag();
                            final Entity sourceEntity = sourceentity;
                            sourceEntity.m_20240_(_setval);
                            _setval.m_128469_("ForgeData").m_128347_("cnt5", 11);
                            sourceEntity.m_20258_(_setval);
                        }
                        {
                            CompoundTag _setval = new CompoundTag();
                            final Entity sourceEntity = sourceentity;
                            sourceEntity.m_20240_(_setval);
                            _setval.m_128469_("ForgeData").m_128347_("cnt6", 6);
                            sourceEntity.m_20258_(_setval);
                        }
                        {
                            CompoundTag _setval = new CompoundTag();
                            final Entity sourceEntity = sourceentity;
                            sourceEntity.m_20240_(_setval);
                            _setval.m_128469_("ForgeData").m_128347_("PRESS_Z", 0);
                            sourceEntity.m_20258_(_setval);
                        }
                    }
                }
                // After the chain, every common-branch call whose entity lacks the infinity effect
                // reapplies it. Calls in the rarer branch never reach this check.
                if (!((((sourceentity instanceof LivingEntity _livEnt)
                        ? _livEnt.m_21023_(
                        Objects.requireNonNull(Objects.requireNonNull(JujutsucraftModMobEffects.INFINITY_EFFECT.get())))
                        : false)))) {
                    // Server-side only, like the other effect grants. The effect is given a
                    // duration of -1 and amplifier 254, with ambient and visible flags off.
                    if ((sourceentity instanceof LivingEntity _entity)
                            && !(_entity.m_9236_().m_5776_()))
                        _entity.m_7292_(new MobEffectInstance(
                                Objects.requireNonNull(Objects.requireNonNull(JujutsucraftModMobEffects.INFINITY_EFFECT.get())), -1, 254, false, false));
                }
            }
        }
    }
}
