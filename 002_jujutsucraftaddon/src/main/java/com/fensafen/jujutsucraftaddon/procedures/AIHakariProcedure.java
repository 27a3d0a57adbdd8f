/*
 * Runs one decision step for a HakariEntity, keeping all of its state in numeric keys of the
 * entity's ForgeData NBT: "skill", "PRESS_Z", "cnt5" and "cnt6". First, when "skill" is positive
 * and CURSED_TECHNIQUE is not active, it applies one-tick effects and clears PRESS_Z. Then a chain
 * of fresh Math.random() draws may pick a new "skill", but almost only when "skill" is currently
 * 0. Most picks raise PRESS_Z from 0 to 1, run a server command granting a ten-second
 * cursed_technique effect, and drop PRESS_Z back to 0. Every read and write takes a full NBT
 * snapshot of the entity, so a write made earlier in a call is seen by later reads in the same
 * call.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.entity.HakariEntity;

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
 * Holds no fields, so calls for different entities share nothing; everything this procedure
 * remembers between calls lives in the entity's own NBT.
 */
public class AIHakariProcedure {
    /**
     * Results are side effects on sourceentity only: its NBT keys, its active effects, and a
     * command run as that entity.
     */
    public static void execute(LevelAccessor world, Entity sourceentity) {
        // A null entity is a no-op rather than an error.
        if (sourceentity == null)
            return;

        // Non-Hakari entities are ignored. An entity whose skill is exactly 2920 is skipped
        // entirely, including the effect check below.
        if (sourceentity instanceof HakariEntity
                && new Object() {
            public double getValue() {
                CompoundTag nbt = new CompoundTag();
                sourceentity.saveWithoutId(nbt);
                // CompoundTag.getDouble returns 0 for a missing key, and getCompound returns an
                // empty compound when ForgeData is absent, so an entity that never had skill set
                // reads as 0 here.
                return nbt.getCompound("ForgeData").getDouble("skill");
            }
        }.getValue() != (double) 2920) {
            // Only positive skill values enter this block; 0 and the negative picks made below
            // (for example -98) do not. It runs before the random draws, so a skill picked later
            // in this call is first seen here on the next call.
            if (new Object() {
                public double getValue() {
                    CompoundTag nbt = new CompoundTag();
                    sourceentity.saveWithoutId(nbt);
                    return nbt.getCompound("ForgeData").getDouble("skill");
                }
            }.getValue() >= 1) {
                // Runs only while CURSED_TECHNIQUE is not active. Once the ten-second effect
                // granted by the command below is on the entity, this block is skipped until it
                // expires.
                if (!(sourceentity instanceof LivingEntity _livEnt ? _livEnt.hasEffect(Objects.requireNonNull(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())) : false)) {

                    // Duration of 1 tick, amplifier 1, with the ambient and visible flags both
                    // false; the addEffect is skipped on the client side.
                    if (sourceentity instanceof LivingEntity _entity && !_entity.level().isClientSide())
                        _entity.addEffect(new MobEffectInstance(Objects.requireNonNull(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()), 1, 1, (false), (false)));

                    // COOLDOWN_TIME gets the same one-tick, amplifier-1, hidden settings as the
                    // effect above.
                    if (sourceentity instanceof LivingEntity _entity && !_entity.level().isClientSide())
                        _entity.addEffect(new MobEffectInstance(Objects.requireNonNull(JujutsucraftModMobEffects.COOLDOWN_TIME.get()), 1, 1, (false), (false)));

                    {
                        // Every write in this method uses this pattern: snapshot the entity into a
                        // new tag, change one key in its ForgeData child, then load the tag back
                        // onto the entity.
                        CompoundTag nbt = new CompoundTag();
                        sourceentity.saveWithoutId(nbt);
                        nbt.getCompound("ForgeData").putDouble("PRESS_Z", 0);
                        sourceentity.load(nbt);
                    }
                }
            }


            // Each else-if draws a new Math.random(), so the odds multiply. This branch is taken
            // 20% of the time, the next 0.8 × 0.3 = 24%, then 5.6%, 7.56% and 34.272%, which
            // leaves about 8.6% of calls with no branch at all.
            if (Math.random() >= 0.8) {
                // A new skill is picked only when skill is 0; any other value makes this whole
                // branch do nothing for this call.
                if (new Object() {
                    public double getValue() {
                        CompoundTag nbt = new CompoundTag();
                        sourceentity.saveWithoutId(nbt);
                        return nbt.getCompound("ForgeData").getDouble("skill");
                    }
                }.getValue() == 0) {
                    // Inner odds for a skill of 0: this pick happens 10% of the time, the next 0.9
                    // × 0.2 = 18%, the third 0.9 × 0.8 × 0.3 = 21.6%, and 50.4% leave skill at 0.
                    if (Math.random() >= 0.9) {
                        {
                            CompoundTag nbt = new CompoundTag();
                            sourceentity.saveWithoutId(nbt);
                            // Mth.nextInt includes both bounds, so skill becomes 2904 or 2905. A
                            // fresh RandomSource is created for each pick.
                            nbt.getCompound("ForgeData").putDouble("skill", Mth.nextInt(Objects.requireNonNull(RandomSource.create()), 2904, (2905)));
                            sourceentity.load(nbt);
                        }
                        // PRESS_Z works as a one-shot flag: it is raised from 0 to 1 here and
                        // tested for 1 right after. If it holds any other value, such as 2,
                        // neither step fires and no command runs.
                        if (new Object() {
                            public double getValue() {
                                CompoundTag nbt = new CompoundTag();
                                sourceentity.saveWithoutId(nbt);
                                return nbt.getCompound("ForgeData").getDouble("PRESS_Z");
                            }
                        }.getValue() == 0) {
                            {
                                CompoundTag nbt = new CompoundTag();
                                sourceentity.saveWithoutId(nbt);
                                nbt.getCompound("ForgeData").putDouble("PRESS_Z", 1);
                                sourceentity.load(nbt);
                            }
                        }
                        if (new Object() {
                            public double getValue() {
                                CompoundTag nbt = new CompoundTag();
                                sourceentity.saveWithoutId(nbt);
                                return nbt.getCompound("ForgeData").getDouble("PRESS_Z");
                            }
                        }.getValue() == 1) {
                            {
                                Entity _ent = sourceentity;
                                if (!_ent.level().isClientSide() && _ent.getServer() != null) {
                                    // Gives the entity itself cursed_technique for 10 seconds at
                                    // amplifier 2 with particles hidden. It runs only on the
                                    // server side with a server present, but the NBT writes that
                                    // follow happen either way.
                                    ProcedureCommandHelper.runServerCommand(_ent,"execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
                                }
                            }
                            {
                                CompoundTag nbt = new CompoundTag();
                                sourceentity.saveWithoutId(nbt);
                                nbt.getCompound("ForgeData").putDouble("PRESS_Z", 1);
                                sourceentity.load(nbt);
                            }
                            {
                                CompoundTag nbt = new CompoundTag();
                                sourceentity.saveWithoutId(nbt);
                                // cnt5 = 11 and cnt6 = 6 are set on this path and in the last
                                // three outer branches. The -99..-96 and 2905..2906 picks inside
                                // this first branch leave both unchanged.
                                nbt.getCompound("ForgeData").putDouble("cnt5", 11);
                                sourceentity.load(nbt);
                            }
                            {
                                CompoundTag nbt = new CompoundTag();
                                sourceentity.saveWithoutId(nbt);
                                nbt.getCompound("ForgeData").putDouble("cnt6", 6);
                                sourceentity.load(nbt);
                            }
                            {
                                CompoundTag nbt = new CompoundTag();
                                sourceentity.saveWithoutId(nbt);
                                // Ending at PRESS_Z = 0 returns the flag to rest, so the command
                                // runs once per pick rather than on every later call.
                                nbt.getCompound("ForgeData").putDouble("PRESS_Z", 0);
                                sourceentity.load(nbt);
                            }
                        }
                    } else if (Math.random() >= 0.8) {
                        // Within this branch, 40% of draws set skill to -99 or -98, and the other
                        // 60% set it to 2905 or 2906 (bounds inclusive).
                        if (Math.random() < 0.4) {
                            {
                                CompoundTag nbt = new CompoundTag();
                                sourceentity.saveWithoutId(nbt);
                                nbt.getCompound("ForgeData").putDouble("skill", Mth.nextInt(Objects.requireNonNull(RandomSource.create()), (-1 * 99), (-1 * 98)));
                                sourceentity.load(nbt);
                            }
                        } else {
                            {
                                CompoundTag nbt = new CompoundTag();
                                sourceentity.saveWithoutId(nbt);
                                nbt.getCompound("ForgeData").putDouble("skill", Mth.nextInt(Objects.requireNonNull(RandomSource.create()), 2905, 2906));
                                sourceentity.load(nbt);
                            }
                        }
                        // Same raise-then-test on PRESS_Z as above, but this path writes no cnt5
                        // or cnt6.
                        if (new Object() {
                            public double getValue() {
                                CompoundTag nbt = new CompoundTag();
                                sourceentity.saveWithoutId(nbt);
                                return nbt.getCompound("ForgeData").getDouble("PRESS_Z");
                            }
                        }.getValue() == 0) {
                            {
                                CompoundTag nbt = new CompoundTag();
                                sourceentity.saveWithoutId(nbt);
                                nbt.getCompound("ForgeData").putDouble("PRESS_Z", 1);
                                sourceentity.load(nbt);
                            }
                        }
                        if (new Object() {
                            public double getValue() {
                                CompoundTag nbt = new CompoundTag();
                                sourceentity.saveWithoutId(nbt);
                                return nbt.getCompound("ForgeData").getDouble("PRESS_Z");
                            }
                        }.getValue() == 1) {
                            {
                                Entity _ent = sourceentity;
                                if (!_ent.level().isClientSide() && _ent.getServer() != null) {
                                    ProcedureCommandHelper.runServerCommand(_ent,"execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
                                }
                            }
                            {
                                CompoundTag nbt = new CompoundTag();
                                sourceentity.saveWithoutId(nbt);
                                // Clears the flag so the next call does not run the command again.
                                nbt.getCompound("ForgeData").putDouble("PRESS_Z", 0);
                                sourceentity.load(nbt);
                            }
                        }
                    } else if (Math.random() >= 0.7) {
                        {
                            CompoundTag nbt = new CompoundTag();
                            sourceentity.saveWithoutId(nbt);
                            // Inclusive bounds give -97 or -96. A negative skill does not pass the
                            // positive-skill check at the top on later calls.
                            nbt.getCompound("ForgeData").putDouble("skill", Mth.nextInt(Objects.requireNonNull(RandomSource.create()), (-1 * 97), (-1 * 96)));
                            sourceentity.load(nbt);
                        }
                        // Raise-then-test as before; the command runs only if PRESS_Z was 0 or 1
                        // coming in.
                        if (new Object() {
                            public double getValue() {
                                CompoundTag nbt = new CompoundTag();
                                sourceentity.saveWithoutId(nbt);
                                return nbt.getCompound("ForgeData").getDouble("PRESS_Z");
                            }
                        }.getValue() == 0) {
                            {
                                CompoundTag nbt = new CompoundTag();
                                sourceentity.saveWithoutId(nbt);
                                nbt.getCompound("ForgeData").putDouble("PRESS_Z", 1);
                                sourceentity.load(nbt);
                            }
                        }
                        // Ends at PRESS_Z = 0 after the command, again without touching cnt5 or
                        // cnt6.
                        if (new Object() {
                            public double getValue() {
                                CompoundTag nbt = new CompoundTag();
                                sourceentity.saveWithoutId(nbt);
                                return nbt.getCompound("ForgeData").getDouble("PRESS_Z");
                            }
                        }.getValue() == 1) {
                            {
                                Entity _ent = sourceentity;
                                if (!_ent.level().isClientSide() && _ent.getServer() != null) {
                                    ProcedureCommandHelper.runServerCommand(_ent,"execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
                                }
                            }
                            {
                                CompoundTag nbt = new CompoundTag();
                                sourceentity.saveWithoutId(nbt);
                                nbt.getCompound("ForgeData").putDouble("PRESS_Z", 0);
                                sourceentity.load(nbt);
                            }
                        }
                    }
                }
            } else if (Math.random() >= 0.7) {
                // Second outer branch: a skill of 0 becomes 2906, with no PRESS_Z change and no
                // command. A later call then sees a positive skill at the top.
                if (new Object() {
                    public double getValue() {
                        CompoundTag nbt = new CompoundTag();
                        sourceentity.saveWithoutId(nbt);
                        return nbt.getCompound("ForgeData").getDouble("skill");
                    }
                }.getValue() == 0) {
                    {
                        CompoundTag nbt = new CompoundTag();
                        sourceentity.saveWithoutId(nbt);
                        // With equal bounds, Mth.nextInt returns the lower bound, so this always
                        // yields 2906.
                        nbt.getCompound("ForgeData").putDouble("skill", (Mth.nextInt(Objects.requireNonNull(RandomSource.create()), 2906, 2906)));
                        sourceentity.load(nbt);
                    }
                }
            } else if (Math.random() >= 0.9) {
                // Third outer branch. Unlike the first branch, the PRESS_Z test below sits outside
                // the skill == 0 check.
                if (new Object() {
                    public double getValue() {
                        CompoundTag nbt = new CompoundTag();
                        sourceentity.saveWithoutId(nbt);
                        return nbt.getCompound("ForgeData").getDouble("skill");
                    }
                }.getValue() == 0) {
                    {
                        CompoundTag nbt = new CompoundTag();
                        sourceentity.saveWithoutId(nbt);
                        // skill becomes -97 or -96, both bounds inclusive.
                        nbt.getCompound("ForgeData").putDouble("skill", Mth.nextInt(Objects.requireNonNull(RandomSource.create()), (-1 * 97), (-1 * 96)));
                        sourceentity.load(nbt);
                    }
                    // PRESS_Z is raised only when a pick was made in this call and the flag was 0.
                    if (new Object() {
                        public double getValue() {
                            CompoundTag nbt = new CompoundTag();
                            sourceentity.saveWithoutId(nbt);
                            return nbt.getCompound("ForgeData").getDouble("PRESS_Z");
                        }
                    }.getValue() == 0) {
                        {
                            CompoundTag nbt = new CompoundTag();
                            sourceentity.saveWithoutId(nbt);
                            nbt.getCompound("ForgeData").putDouble("PRESS_Z", 1);
                            sourceentity.load(nbt);
                        }
                    }
                }
                // Fires whenever this branch was drawn and PRESS_Z is 1, even if skill was nonzero
                // and nothing was picked above.
                if (new Object() {
                    public double getValue() {
                        CompoundTag nbt = new CompoundTag();
                        sourceentity.saveWithoutId(nbt);
                        return nbt.getCompound("ForgeData").getDouble("PRESS_Z");
                    }
                }.getValue() == 1) {
                    {
                        Entity _ent = sourceentity;
                        if (!_ent.level().isClientSide() && _ent.getServer() != null) {
                            ProcedureCommandHelper.runServerCommand(_ent,"execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
                        }
                    }
                    {
                        CompoundTag nbt = new CompoundTag();
                        sourceentity.saveWithoutId(nbt);
                        // Same cnt5 = 11 and cnt6 = 6 writes as the 2904..2905 path in the first
                        // branch.
                        nbt.getCompound("ForgeData").putDouble("cnt5", 11);
                        sourceentity.load(nbt);
                    }
                    {
                        CompoundTag nbt = new CompoundTag();
                        sourceentity.saveWithoutId(nbt);
                        nbt.getCompound("ForgeData").putDouble("cnt6", 6);
                        sourceentity.load(nbt);
                    }
                    {
                        CompoundTag nbt = new CompoundTag();
                        sourceentity.saveWithoutId(nbt);
                        nbt.getCompound("ForgeData").putDouble("PRESS_Z", 0);
                        sourceentity.load(nbt);
                    }
                }
            } else if (Math.random() >= 0.85) {
                // Fourth outer branch: a skill of 0 becomes -98, -97 or -96, each about a third of
                // the time since nextInt's range is inclusive.
                if (new Object() {
                    public double getValue() {
                        CompoundTag nbt = new CompoundTag();
                        sourceentity.saveWithoutId(nbt);
                        return nbt.getCompound("ForgeData").getDouble("skill");
                    }
                }.getValue() == 0) {
                    {
                        CompoundTag nbt = new CompoundTag();
                        sourceentity.saveWithoutId(nbt);
                        nbt.getCompound("ForgeData").putDouble("skill", Mth.nextInt(Objects.requireNonNull(RandomSource.create()), (-1 * 98), (-1 * 96)));
                        sourceentity.load(nbt);
                    }
                    // Raise PRESS_Z only from 0, so a flag left at another value keeps the command
                    // from firing.
                    if (new Object() {
                        public double getValue() {
                            CompoundTag nbt = new CompoundTag();
                            sourceentity.saveWithoutId(nbt);
                            return nbt.getCompound("ForgeData").getDouble("PRESS_Z");
                        }
                    }.getValue() == 0) {
                        {
                            CompoundTag nbt = new CompoundTag();
                            sourceentity.saveWithoutId(nbt);
                            nbt.getCompound("ForgeData").putDouble("PRESS_Z", 1);
                            sourceentity.load(nbt);
                        }
                    }
                }
                // As in the third branch, this test is outside the skill check and runs whenever
                // PRESS_Z is 1.
                if (new Object() {
                    public double getValue() {
                        CompoundTag nbt = new CompoundTag();
                        sourceentity.saveWithoutId(nbt);
                        return nbt.getCompound("ForgeData").getDouble("PRESS_Z");
                    }
                }.getValue() == 1) {
                    {
                        Entity _ent = sourceentity;
                        if (!_ent.level().isClientSide() && _ent.getServer() != null) {
                            ProcedureCommandHelper.runServerCommand(_ent,"execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
                        }
                    }
                    {
                        CompoundTag nbt = new CompoundTag();
                        sourceentity.saveWithoutId(nbt);
                        nbt.getCompound("ForgeData").putDouble("cnt5", 11);
                        sourceentity.load(nbt);
                    }
                    {
                        CompoundTag nbt = new CompoundTag();
                        sourceentity.saveWithoutId(nbt);
                        nbt.getCompound("ForgeData").putDouble("cnt6", 6);
                        sourceentity.load(nbt);
                    }
                    {
                        CompoundTag nbt = new CompoundTag();
                        sourceentity.saveWithoutId(nbt);
                        nbt.getCompound("ForgeData").putDouble("PRESS_Z", 0);
                        sourceentity.load(nbt);
                    }
                }
            } else if (Math.random() >= 0.2) {
                // Fifth and most frequent branch (about 34.3% of calls): the last draw passes 80%
                // of the time it is reached.
                if (new Object() {
                    public double getValue() {
                        CompoundTag nbt = new CompoundTag();
                        sourceentity.saveWithoutId(nbt);
                        return nbt.getCompound("ForgeData").getDouble("skill");
                    }
                }.getValue() == 0) {
                    {
                        CompoundTag nbt = new CompoundTag();
                        sourceentity.saveWithoutId(nbt);
                        // A fixed pick with no random range: skill 0 always becomes -98 here.
                        nbt.getCompound("ForgeData").putDouble("skill", (-1 * 98));
                        sourceentity.load(nbt);
                    }
                    if (new Object() {
                        public double getValue() {
                            CompoundTag nbt = new CompoundTag();
                            sourceentity.saveWithoutId(nbt);
                            return nbt.getCompound("ForgeData").getDouble("PRESS_Z");
                        }
                    }.getValue() == 0) {
                        {
                            CompoundTag nbt = new CompoundTag();
                            sourceentity.saveWithoutId(nbt);
                            nbt.getCompound("ForgeData").putDouble("PRESS_Z", 1);
                            sourceentity.load(nbt);
                        }
                    }
                }
                // Command, cnt5 = 11, cnt6 = 6, then PRESS_Z = 0, in the same order as the earlier
                // branches.
                if (new Object() {
                    public double getValue() {
                        CompoundTag nbt = new CompoundTag();
                        sourceentity.saveWithoutId(nbt);
                        return nbt.getCompound("ForgeData").getDouble("PRESS_Z");
                    }
                }.getValue() == 1) {
                    {
                        Entity _ent = sourceentity;
                        if (!_ent.level().isClientSide() && _ent.getServer() != null) {
                            ProcedureCommandHelper.runServerCommand(_ent,"execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
                        }
                    }
                    {
                        CompoundTag nbt = new CompoundTag();
                        sourceentity.saveWithoutId(nbt);
                        nbt.getCompound("ForgeData").putDouble("cnt5", 11);
                        sourceentity.load(nbt);
                    }
                    {
                        CompoundTag nbt = new CompoundTag();
                        sourceentity.saveWithoutId(nbt);
                        nbt.getCompound("ForgeData").putDouble("cnt6", 6);
                        sourceentity.load(nbt);
                    }
                    {
                        // The flag ends at 0, so every path through this method that raised
                        // PRESS_Z also leaves it at 0.
                        CompoundTag nbt = new CompoundTag();
                        sourceentity.saveWithoutId(nbt);
                        nbt.getCompound("ForgeData").putDouble("PRESS_Z", 0);
                        sourceentity.load(nbt);
                    }
                }
            }
        }
    }
}
