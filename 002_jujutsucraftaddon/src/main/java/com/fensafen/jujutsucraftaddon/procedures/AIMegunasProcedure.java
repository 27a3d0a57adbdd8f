/*
 * Drives a random ability pick for four source entity types, keeping all state as doubles in the
 * source's ForgeData compound: "skill", "PRESS_Z", "cnt5" and "cnt6". A call leaves at once when
 * skill is 220. Otherwise, when skill is 1 or more and the cursed technique effect is absent, it
 * gives one-tick cursed technique and cooldown effects and clears PRESS_Z. Chained Math.random()
 * draws then may set a new skill. Most branches also raise PRESS_Z from 0 to 1, run an effect
 * command and clear it again. Each read or write round-trips the entity's saved data, so later
 * steps see earlier writes.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.entity.HusseinDongEntity;
import com.fensafen.jujutsucraftaddon.entity.IronkkEntity;
import com.fensafen.jujutsucraftaddon.entity.SukunaFushiguroEntity;
import com.fensafen.jujutsucraftaddon.entity.SukunaMangaEntity;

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
 * Has no fields, so nothing survives between calls except what is written into the source entity's
 * NBT.
 */
public class AIMegunasProcedure {
    /**
     * The target entity is only null-checked; every read, write, effect and command acts on
     * sourceentity, and the client-side test uses the source's own level.
     */
    public static void execute(LevelAccessor world, Entity entity, Entity sourceentity) {
        // Returns before any NBT work when either entity is missing, since each later step
        // serializes sourceentity.
        if (entity == null || sourceentity == null) return;
        // Solo para estas entidades atacantes
        if ((sourceentity instanceof SukunaFushiguroEntity || sourceentity instanceof SukunaMangaEntity || sourceentity instanceof HusseinDongEntity || sourceentity instanceof IronkkEntity)) {
            // No hacer nada si la skill actual es 220
            if (new Object() {
                // Reads skill by saving the whole entity into a fresh tag and taking the double
                // from ForgeData; an absent key reads as 0.0, so an entity that never stored skill
                // counts as skill 0.
                public double getValue() {
                    CompoundTag dataIndex2 = new CompoundTag();
                    sourceentity.m_20240_(dataIndex2);
                    return dataIndex2.m_128469_("ForgeData").m_128459_("skill");
                }
            }.getValue() == 220) {
                // Skill 220 ends the call before the effect block and before any random draw, so
                // that value is never overwritten here.
                return;
            }
            // Si tiene una skill (skill >= 1) y no tiene el efecto de técnica maldita, aplica ese efecto y el tiempo de recarga
            if (new Object() {
                // Fresh read of the same key; nothing was written since the 220 test, so it sees
                // the same value. Negative skills such as -98 fail the >= 1 test and never get the
                // one-tick effects.
                public double getValue() {
                    CompoundTag dataIndex3 = new CompoundTag();
                    sourceentity.m_20240_(dataIndex3);
                    return dataIndex3.m_128469_("ForgeData").m_128459_("skill");
                }
            }.getValue() >= 1 && !(sourceentity instanceof LivingEntity _livEnt4 && _livEnt4.m_21023_(
                    Objects.requireNonNull(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())))) {
                // Effects are added only when the level is not client side. A non-living source
                // passes the effect test above, skips both additions, yet still has PRESS_Z
                // cleared below.
                if (sourceentity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
                    // A 1-tick instance at amplifier 1 with the ambient and visible flags both
                    // false.
                    _entity.m_7292_(new MobEffectInstance(
                            Objects.requireNonNull(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()), 1, 1, false,
                            false));
                }
                // Same shape as the cursed technique instance: 1 tick, amplifier 1, ambient and
                // visible off.
                if (sourceentity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
                    _entity.m_7292_(new MobEffectInstance(
                            Objects.requireNonNull(JujutsucraftModMobEffects.COOLDOWN_TIME.get()), 1, 1, false, false));
                }
                // Every write follows the same three steps: save the entity into a new tag, put
                // the double into its ForgeData compound, then load the tag back. Without the load
                // the edit would stay in the throwaway tag.
                CompoundTag dataIndex7 = new CompoundTag();
                sourceentity.m_20240_(dataIndex7);
                {
                    CompoundTag _pvar = dataIndex7;
                    _pvar.m_128469_("ForgeData").m_128347_("PRESS_Z", 0.0);
                }
                // After this load PRESS_Z is 0, so a later branch that tests for 0 will raise it
                // to 1 in this same call.
                sourceentity.m_20258_(dataIndex7);
            }
            // Elige al azar una nueva skill cuando no hay ninguna activa (skill == 0)
            if (Math.random() >= 0.8) {
                if (new Object() {
                    public double getValue() {
                        CompoundTag dataIndex8 = new CompoundTag();
                        // Reads skill again after the effect block; that block writes only
                        // PRESS_Z, so skill is unchanged here.
                        sourceentity.m_20240_(dataIndex8);
                        return dataIndex8.m_128469_("ForgeData").m_128459_("skill");
                    }
                }.getValue() == 0) {
                    // Each else-if draws again, so rates multiply. With skill 0, this sub-branch
                    // runs with chance 0.2 × 0.1 = 0.02 per call, the next 0.2 × 0.9 × 0.2 =
                    // 0.036, the last 0.2 × 0.9 × 0.8 × 0.3 = 0.0432. The remaining 0.1008 of this
                    // branch leaves skill at 0.
                    if (Math.random() >= 0.9) {
                        CompoundTag dataIndex10 = new CompoundTag();
                        sourceentity.m_20240_(dataIndex10);
                        {
                            CompoundTag _pvar = dataIndex10;
                            // The random helper's bounds are inclusive at both ends, so skill
                            // becomes 105, 106 or 107.
                            _pvar.m_128469_("ForgeData").m_128347_("skill",
                                    (Mth.m_216271_(Objects.requireNonNull(RandomSource.m_216327_()), 105, 107)));
                        }
                        // The new skill is loaded before PRESS_Z is read, and the PRESS_Z read
                        // below re-serializes the entity, so it sees this write.
                        sourceentity.m_20258_(dataIndex10);
                        // Raises PRESS_Z from 0 to 1 so the next test fires in the same call. A
                        // stored value other than 0 or 1 fails both tests and skips the command
                        // entirely.
                        if (new Object() {
                            public double getValue() {
                                CompoundTag dataIndex11 = new CompoundTag();
                                sourceentity.m_20240_(dataIndex11);
                                return dataIndex11.m_128469_("ForgeData").m_128459_("PRESS_Z");
                            }
                        }.getValue() == 0) {
                            CompoundTag dataIndex12 = new CompoundTag();
                            sourceentity.m_20240_(dataIndex12);
                            {
                                CompoundTag _pvar = dataIndex12;
                                _pvar.m_128469_("ForgeData").m_128347_("PRESS_Z", 1.0);
                            }
                            sourceentity.m_20258_(dataIndex12);
                        }
                        // Fires after the raise above, or when PRESS_Z was already 1 on entry.
                        if (new Object() {
                            public double getValue() {
                                CompoundTag dataIndex13 = new CompoundTag();
                                sourceentity.m_20240_(dataIndex13);
                                return dataIndex13.m_128469_("ForgeData").m_128459_("PRESS_Z");
                            }
                        }.getValue() == 1) {
                            {
                                Entity _ent = sourceentity;
                                // The command runs only on the server side and only when a server
                                // instance exists.
                                if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null) {
                                    // By standard effect command syntax this grants the namespaced
                                    // cursed technique effect to the entity for 10 seconds at
                                    // amplifier 2, with particles hidden.
                                    ProcedureCommandHelper.runServerCommand(_ent, "execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
                                }
                            }
                            // PRESS_Z is written as 1 here and then as 0 three writes later. The
                            // state left after this block is PRESS_Z 0, cnt5 11 and cnt6 6.
                            CompoundTag dataIndex15 = new CompoundTag();
                            sourceentity.m_20240_(dataIndex15);
                            {
                                CompoundTag _pvar = dataIndex15;
                                _pvar.m_128469_("ForgeData").m_128347_("PRESS_Z", 1.0);
                            }
                            sourceentity.m_20258_(dataIndex15);
                            CompoundTag dataIndex16 = new CompoundTag();
                            sourceentity.m_20240_(dataIndex16);
                            {
                                CompoundTag _pvar = dataIndex16;
                                _pvar.m_128469_("ForgeData").m_128347_("cnt5", 11);
                            }
                            sourceentity.m_20258_(dataIndex16);
                            // cnt6 is written after cnt5 as a separate round trip; each load
                            // carries the earlier write because each save starts from the entity's
                            // current data.
                            CompoundTag dataIndex17 = new CompoundTag();
                            sourceentity.m_20240_(dataIndex17);
                            {
                                CompoundTag _pvar = dataIndex17;
                                _pvar.m_128469_("ForgeData").m_128347_("cnt6", 6);
                            }
                            sourceentity.m_20258_(dataIndex17);
                            CompoundTag dataIndex18 = new CompoundTag();
                            sourceentity.m_20240_(dataIndex18);
                            {
                                CompoundTag _pvar = dataIndex18;
                                _pvar.m_128469_("ForgeData").m_128347_("PRESS_Z", 0.0);
                            }
                            sourceentity.m_20258_(dataIndex18);
                        }
                    } else if (Math.random() >= 0.8) {
                        // Splits 40/60. With chance 0.4 skill becomes -99 or -98; otherwise it
                        // becomes one of the 14 values 605 to 618.
                        if (Math.random() < 0.4) {
                            CompoundTag dataIndex20 = new CompoundTag();
                            sourceentity.m_20240_(dataIndex20);
                            {
                                CompoundTag _pvar = dataIndex20;
                                _pvar.m_128469_("ForgeData").m_128347_("skill",
                                        (Mth.m_216271_(Objects.requireNonNull(RandomSource.m_216327_()), -99, -98)));
                            }
                            sourceentity.m_20258_(dataIndex20);
                        } else {
                            CompoundTag dataIndex22 = new CompoundTag();
                            sourceentity.m_20240_(dataIndex22);
                            {
                                CompoundTag _pvar = dataIndex22;
                                _pvar.m_128469_("ForgeData").m_128347_("skill",
                                        (Mth.m_216271_(Objects.requireNonNull(RandomSource.m_216327_()), 605, 618)));
                            }
                            sourceentity.m_20258_(dataIndex22);
                        }
                        // Same PRESS_Z raise as in the first sub-branch. Both skill writes above
                        // end in this one shared handshake.
                        if (new Object() {
                            public double getValue() {
                                CompoundTag dataIndex23 = new CompoundTag();
                                sourceentity.m_20240_(dataIndex23);
                                return dataIndex23.m_128469_("ForgeData").m_128459_("PRESS_Z");
                            }
                        }.getValue() == 0) {
                            CompoundTag dataIndex24 = new CompoundTag();
                            sourceentity.m_20240_(dataIndex24);
                            {
                                CompoundTag _pvar = dataIndex24;
                                _pvar.m_128469_("ForgeData").m_128347_("PRESS_Z", 1.0);
                            }
                            sourceentity.m_20258_(dataIndex24);
                        }
                        // This sub-branch runs the command and clears PRESS_Z but leaves cnt5 and
                        // cnt6 untouched.
                        if (new Object() {
                            public double getValue() {
                                CompoundTag dataIndex25 = new CompoundTag();
                                sourceentity.m_20240_(dataIndex25);
                                return dataIndex25.m_128469_("ForgeData").m_128459_("PRESS_Z");
                            }
                        }.getValue() == 1) {
                            {
                                Entity _ent = sourceentity;
                                if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null) {
                                    ProcedureCommandHelper.runServerCommand(_ent, "execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
                                }
                            }
                            CompoundTag dataIndex27 = new CompoundTag();
                            sourceentity.m_20240_(dataIndex27);
                            {
                                CompoundTag _pvar = dataIndex27;
                                _pvar.m_128469_("ForgeData").m_128347_("PRESS_Z", 0.0);
                            }
                            sourceentity.m_20258_(dataIndex27);
                        }
                    } else if (Math.random() >= 0.7) {
                        CompoundTag dataIndex29 = new CompoundTag();
                        sourceentity.m_20240_(dataIndex29);
                        {
                            CompoundTag _pvar = dataIndex29;
                            _pvar.m_128469_("ForgeData").m_128347_("skill",
                                    (Mth.m_216271_(Objects.requireNonNull(RandomSource.m_216327_()), -97, -96)));
                        }
                        sourceentity.m_20258_(dataIndex29);
                        if (new Object() {
                            public double getValue() {
                                CompoundTag dataIndex30 = new CompoundTag();
                                sourceentity.m_20240_(dataIndex30);
                                return dataIndex30.m_128469_("ForgeData").m_128459_("PRESS_Z");
                            }
                        }.getValue() == 0) {
                            CompoundTag dataIndex31 = new CompoundTag();
                            sourceentity.m_20240_(dataIndex31);
                            {
                                CompoundTag _pvar = dataIndex31;
                                _pvar.m_128469_("ForgeData").m_128347_("PRESS_Z", 1.0);
                            }
                            sourceentity.m_20258_(dataIndex31);
                        }
                        // As in the previous sub-branch, only the command and the PRESS_Z reset
                        // follow; no counter writes.
                        if (new Object() {
                            public double getValue() {
                                CompoundTag dataIndex32 = new CompoundTag();
                                sourceentity.m_20240_(dataIndex32);
                                return dataIndex32.m_128469_("ForgeData").m_128459_("PRESS_Z");
                            }
                        }.getValue() == 1) {
                            {
                                Entity _ent = sourceentity;
                                if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null) {
                                    ProcedureCommandHelper.runServerCommand(_ent, "execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
                                }
                            }
                            CompoundTag dataIndex34 = new CompoundTag();
                            sourceentity.m_20240_(dataIndex34);
                            {
                                CompoundTag _pvar = dataIndex34;
                                _pvar.m_128469_("ForgeData").m_128347_("PRESS_Z", 0.0);
                            }
                            sourceentity.m_20258_(dataIndex34);
                        }
                    }
                }
            } else {
                // The other 80% of calls. Here 0.3 of them (0.24 overall) set skill to 105 or 106
                // when it is 0 and do nothing more: no PRESS_Z change and no command.
                if (Math.random() >= 0.7) {
                    if (new Object() {
                        public double getValue() {
                            CompoundTag dataIndex35 = new CompoundTag();
                            sourceentity.m_20240_(dataIndex35);
                            return dataIndex35.m_128469_("ForgeData").m_128459_("skill");
                        }
                    }.getValue() == 0) {
                        CompoundTag dataIndex37 = new CompoundTag();
                        sourceentity.m_20240_(dataIndex37);
                        {
                            CompoundTag _pvar = dataIndex37;
                            _pvar.m_128469_("ForgeData").m_128347_("skill",
                                    (Mth.m_216271_(Objects.requireNonNull(RandomSource.m_216327_()), 105, 106)));
                        }
                        sourceentity.m_20258_(dataIndex37);
                    }
                } else {
                    // Reached with chance 0.8 × 0.7 = 0.56, and true for 0.1 of those, so 0.056
                    // overall.
                    if (Math.random() >= 0.9) {
                        // The skill == 0 guard wraps only the skill write and the PRESS_Z raise.
                        // The PRESS_Z test below stands outside it.
                        if (new Object() {
                            public double getValue() {
                                CompoundTag dataIndex38 = new CompoundTag();
                                sourceentity.m_20240_(dataIndex38);
                                return dataIndex38.m_128469_("ForgeData").m_128459_("skill");
                            }
                        }.getValue() == 0) {
                            CompoundTag dataIndex40 = new CompoundTag();
                            sourceentity.m_20240_(dataIndex40);
                            {
                                CompoundTag _pvar = dataIndex40;
                                _pvar.m_128469_("ForgeData").m_128347_("skill",
                                        (Mth.m_216271_(Objects.requireNonNull(RandomSource.m_216327_()), -97, -96)));
                            }
                            // Inclusive bounds give skill -97 or -96 here too.
                            sourceentity.m_20258_(dataIndex40);
                            if (new Object() {
                                public double getValue() {
                                    CompoundTag dataIndex41 = new CompoundTag();
                                    sourceentity.m_20240_(dataIndex41);
                                    return dataIndex41.m_128469_("ForgeData").m_128459_("PRESS_Z");
                                }
                            }.getValue() == 0) {
                                CompoundTag dataIndex42 = new CompoundTag();
                                sourceentity.m_20240_(dataIndex42);
                                {
                                    CompoundTag _pvar = dataIndex42;
                                    _pvar.m_128469_("ForgeData").m_128347_("PRESS_Z", 1.0);
                                }
                                sourceentity.m_20258_(dataIndex42);
                            }
                        }
                        // Because this test is outside the skill check, a PRESS_Z of 1 on entry
                        // runs the command and the counter writes even when skill is already
                        // non-zero.
                        if (new Object() {
                            public double getValue() {
                                CompoundTag dataIndex43 = new CompoundTag();
                                sourceentity.m_20240_(dataIndex43);
                                return dataIndex43.m_128469_("ForgeData").m_128459_("PRESS_Z");
                            }
                        }.getValue() == 1) {
                            {
                                Entity _ent = sourceentity;
                                if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null) {
                                    ProcedureCommandHelper.runServerCommand(_ent, "execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
                                }
                            }
                            // Leaves cnt5 11, cnt6 6 and PRESS_Z 0, matching the first sub-branch
                            // of the 0.2 path.
                            CompoundTag dataIndex45 = new CompoundTag();
                            sourceentity.m_20240_(dataIndex45);
                            {
                                CompoundTag _pvar = dataIndex45;
                                _pvar.m_128469_("ForgeData").m_128347_("cnt5", 11);
                            }
                            sourceentity.m_20258_(dataIndex45);
                            CompoundTag dataIndex46 = new CompoundTag();
                            sourceentity.m_20240_(dataIndex46);
                            {
                                CompoundTag _pvar = dataIndex46;
                                _pvar.m_128469_("ForgeData").m_128347_("cnt6", 6);
                            }
                            sourceentity.m_20258_(dataIndex46);
                            CompoundTag dataIndex47 = new CompoundTag();
                            sourceentity.m_20240_(dataIndex47);
                            {
                                CompoundTag _pvar = dataIndex47;
                                _pvar.m_128469_("ForgeData").m_128347_("PRESS_Z", 0.0);
                            }
                            sourceentity.m_20258_(dataIndex47);
                        }
                    } else {
                        // Reached with 0.56 × 0.9 = 0.504 overall; this draw takes 0.15 of that,
                        // about 0.0756 per call.
                        if (Math.random() >= 0.85) {
                            if (new Object() {
                                public double getValue() {
                                    CompoundTag dataIndex48 = new CompoundTag();
                                    sourceentity.m_20240_(dataIndex48);
                                    return dataIndex48.m_128469_("ForgeData").m_128459_("skill");
                                }
                            }.getValue() == 0) {
                                CompoundTag dataIndex50 = new CompoundTag();
                                sourceentity.m_20240_(dataIndex50);
                                {
                                    CompoundTag _pvar = dataIndex50;
                                    // Inclusive bounds: skill becomes one of the 14 integers 605
                                    // to 618, stored as a double.
                                    _pvar.m_128469_("ForgeData").m_128347_("skill",
                                            (Mth.m_216271_(Objects.requireNonNull(RandomSource.m_216327_()), 605, 618)));
                                }
                                sourceentity.m_20258_(dataIndex50);
                                if (new Object() {
                                    public double getValue() {
                                        CompoundTag dataIndex51 = new CompoundTag();
                                        sourceentity.m_20240_(dataIndex51);
                                        return dataIndex51.m_128469_("ForgeData").m_128459_("PRESS_Z");
                                    }
                                }.getValue() == 0) {
                                    CompoundTag dataIndex52 = new CompoundTag();
                                    sourceentity.m_20240_(dataIndex52);
                                    {
                                        CompoundTag _pvar = dataIndex52;
                                        _pvar.m_128469_("ForgeData").m_128347_("PRESS_Z", 1.0);
                                    }
                                    sourceentity.m_20258_(dataIndex52);
                                }
                            }
                            // Again outside the skill check, so a PRESS_Z already at 1 triggers
                            // the command and counters whatever skill holds.
                            if (new Object() {
                                public double getValue() {
                                    CompoundTag dataIndex53 = new CompoundTag();
                                    sourceentity.m_20240_(dataIndex53);
                                    return dataIndex53.m_128469_("ForgeData").m_128459_("PRESS_Z");
                                }
                            }.getValue() == 1) {
                                {
                                    Entity _ent = sourceentity;
                                    if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null) {
                                        ProcedureCommandHelper.runServerCommand(_ent, "execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
                                    }
                                }
                                // The same counter values as the other command branches: cnt5 11,
                                // cnt6 6, then PRESS_Z back to 0.
                                CompoundTag dataIndex55 = new CompoundTag();
                                sourceentity.m_20240_(dataIndex55);
                                {
                                    CompoundTag _pvar = dataIndex55;
                                    _pvar.m_128469_("ForgeData").m_128347_("cnt5", 11);
                                }
                                sourceentity.m_20258_(dataIndex55);
                                CompoundTag dataIndex56 = new CompoundTag();
                                sourceentity.m_20240_(dataIndex56);
                                {
                                    CompoundTag _pvar = dataIndex56;
                                    _pvar.m_128469_("ForgeData").m_128347_("cnt6", 6);
                                }
                                sourceentity.m_20258_(dataIndex56);
                                CompoundTag dataIndex57 = new CompoundTag();
                                sourceentity.m_20240_(dataIndex57);
                                {
                                    CompoundTag _pvar = dataIndex57;
                                    _pvar.m_128469_("ForgeData").m_128347_("PRESS_Z", 0.0);
                                }
                                sourceentity.m_20258_(dataIndex57);
                            }
                        } else {
                            // The final draw covers 0.8 × 0.7 × 0.9 × 0.85 × 0.8 ≈ 0.343 of all
                            // calls, the most likely single outcome. It writes the fixed value -98
                            // instead of a random range. The leftover ≈ 0.086 does nothing.
                            if (Math.random() >= 0.2) {
                                if (new Object() {
                                    public double getValue() {
                                        CompoundTag dataIndex58 = new CompoundTag();
                                        sourceentity.m_20240_(dataIndex58);
                                        return dataIndex58.m_128469_("ForgeData").m_128459_("skill");
                                    }
                                }.getValue() == 0) {
                                    CompoundTag dataIndex59 = new CompoundTag();
                                    sourceentity.m_20240_(dataIndex59);
                                    {
                                        CompoundTag _pvar = dataIndex59;
                                        // A constant rather than a range. Being negative, it keeps
                                        // the effect block at the top from firing on later calls.
                                        _pvar.m_128469_("ForgeData").m_128347_("skill", -98);
                                    }
                                    sourceentity.m_20258_(dataIndex59);
                                    // With skill just set from 0, this raise makes the test below
                                    // run the command in the same call, unless PRESS_Z held some
                                    // other value.
                                    if (new Object() {
                                        public double getValue() {
                                            CompoundTag dataIndex60 = new CompoundTag();
                                            sourceentity.m_20240_(dataIndex60);
                                            return dataIndex60.m_128469_("ForgeData").m_128459_("PRESS_Z");
                                        }
                                    }.getValue() == 0) {
                                        CompoundTag dataIndex61 = new CompoundTag();
                                        sourceentity.m_20240_(dataIndex61);
                                        {
                                            CompoundTag _pvar = dataIndex61;
                                            _pvar.m_128469_("ForgeData").m_128347_("PRESS_Z", 1.0);
                                        }
                                        sourceentity.m_20258_(dataIndex61);
                                    }
                                }
                                // Outside the skill check, as in the two sibling branches; it also
                                // runs when skill is already set and PRESS_Z is 1 on entry.
                                if (new Object() {
                                    public double getValue() {
                                        CompoundTag dataIndex62 = new CompoundTag();
                                        sourceentity.m_20240_(dataIndex62);
                                        return dataIndex62.m_128469_("ForgeData").m_128459_("PRESS_Z");
                                    }
                                }.getValue() == 1) {
                                    {
                                        Entity _ent = sourceentity;
                                        if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null) {
                                            ProcedureCommandHelper.runServerCommand(_ent, "execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
                                        }
                                    }
                                    // The last writes of the call: cnt5 11, cnt6 6, then PRESS_Z
                                    // 0, each loaded back into the entity in turn.
                                    CompoundTag dataIndex64 = new CompoundTag();
                                    sourceentity.m_20240_(dataIndex64);
                                    {
                                        CompoundTag _pvar = dataIndex64;
                                        _pvar.m_128469_("ForgeData").m_128347_("cnt5", 11);
                                    }
                                    sourceentity.m_20258_(dataIndex64);
                                    CompoundTag dataIndex65 = new CompoundTag();
                                    sourceentity.m_20240_(dataIndex65);
                                    {
                                        CompoundTag _pvar = dataIndex65;
                                        _pvar.m_128469_("ForgeData").m_128347_("cnt6", 6);
                                    }
                                    sourceentity.m_20258_(dataIndex65);
                                    CompoundTag dataIndex66 = new CompoundTag();
                                    sourceentity.m_20240_(dataIndex66);
                                    {
                                        CompoundTag _pvar = dataIndex66;
                                        _pvar.m_128469_("ForgeData").m_128347_("PRESS_Z", 0.0);
                                    }
                                    sourceentity.m_20258_(dataIndex66);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
