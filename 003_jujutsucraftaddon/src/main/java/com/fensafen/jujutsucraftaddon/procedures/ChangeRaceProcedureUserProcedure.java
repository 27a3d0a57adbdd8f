/*
 * Turns the player named by the command's "Player" argument into a curse user: it sets
 * PlayerProfession to 1 in the jujutsucraft player variables, rewrites three ForgeData keys, and
 * strips two effects and RCT if the player had been a cursed spirit. Every step resolves the
 * argument again through the same anonymous getEntity helper, which prints a
 * CommandSyntaxException and yields null. Only the first resolution is null-checked, so the later
 * steps rely on the same context resolving the same way again. The cursed-spirit state must be
 * read before the ForgeData writes, since those writes reset it.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

/**
 * Holds one static command entry point and keeps no state of its own; everything it changes lives
 * on the target entity and its capability.
 */
public class ChangeRaceProcedureUserProcedure {
    /**
     * Executes a race change for the targeted player.
     * <p>
     * Determines if the player was a Cursed Spirit (boolean or numeric "CursedSpirit"
     * persistent data). Sets the player's profession to 1 and syncs the player variables,
     * clears the sorcerer and cursed spirit statuses and sets the curse user status in
     * persistent data. If the player was a Cursed Spirit, the regeneration and reverse
     * cursed technique effects are removed and "RCT" is reset to 0.
     *
     * @param world     the LevelAccessor used to locate entities
     * @param arguments CommandContext carrying the command inputs; expects a "Player" argument
     */
    public static void execute(LevelAccessor world, CommandContext<CommandSourceStack> arguments) {
        // If resolution fails here, the command ends with only the printed stack trace: no message
        // reaches the command source and nothing is changed.
        if (new Object() {
            public Entity getEntity() {
                try {
                    return EntityArgument.m_91452_(arguments, "Player");
                } catch (CommandSyntaxException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }.getEntity() != null) {
            // Read up front because the CursedSpirit block below overwrites the key; read after
            // it, this would be false and the cleanup at the end would never run. Either stored
            // form counts: a true reading through m_128471_, or a numeric reading of exactly 1 (a
            // value such as 2 does not match). The numeric read only happens when the boolean read
            // is false.
            boolean wasCursed = new Object() {
                public Entity getEntity() {
                    try {
                        return EntityArgument.m_91452_(arguments, "Player");
                    } catch (CommandSyntaxException e) {
                        e.printStackTrace();
                        return null;
                    }
                }
            }.getEntity().getPersistentData().m_128471_("CursedSpirit")
                    || (new Object() {
                public Entity getEntity() {
                    try {
                        return EntityArgument.m_91452_(arguments, "Player");
                    } catch (CommandSyntaxException e) {
                        e.printStackTrace();
                        return null;
                    }
                }
            }.getEntity().getPersistentData().m_128459_("CursedSpirit") == 1);
            {
                // The profession written is 1 whatever the previous value was; if the player lacks
                // the capability, ifPresent skips both the write and the sync.
                double _setval = 1;
                new Object() {
                    public Entity getEntity() {
                        try {
                            return EntityArgument.m_91452_(arguments, "Player");
                        } catch (CommandSyntaxException e) {
                            e.printStackTrace();
                            return null;
                        }
                    }
                }.getEntity().getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
                    capability.PlayerProfession = _setval;
                    // The sync sits inside ifPresent, so it only happens when the profession was
                    // actually written.
                    capability.syncPlayerVariables(new Object() {
                        public Entity getEntity() {
                            try {
                                return EntityArgument.m_91452_(arguments, "Player");
                            } catch (CommandSyntaxException e) {
                                e.printStackTrace();
                                return null;
                            }
                        }
                    }.getEntity());
                });
            }
            {
                // Each of the three blocks does its own round trip: a fresh compound is passed to
                // m_20240_ on the player, one key in its ForgeData subtag is edited, and the whole
                // compound is passed back through m_20258_. Each change is therefore applied
                // before the next block resolves the player again.
                CompoundTag _compound = new CompoundTag();
                new Object() {
                    public Entity getEntity() {
                        try {
                            return EntityArgument.m_91452_(arguments, "Player");
                        } catch (CommandSyntaxException e) {
                            e.printStackTrace();
                            return null;
                        }
                    }
                }.getEntity().m_20240_(_compound);
                // The same key is written twice; a CompoundTag keeps one tag per key, so the
                // numeric 0 from the second write is what remains.
                _compound.m_128469_("ForgeData").m_128379_("JujutsuSorcerer", false);
                _compound.m_128469_("ForgeData").m_128347_("JujutsuSorcerer", 0);
                new Object() {
                    public Entity getEntity() {
                        try {
                            return EntityArgument.m_91452_(arguments, "Player");
                        } catch (CommandSyntaxException e) {
                            e.printStackTrace();
                            return null;
                        }
                    }
                }.getEntity().m_20258_(_compound);
            }
            {
                CompoundTag _compound = new CompoundTag();
                new Object() {
                    public Entity getEntity() {
                        try {
                            return EntityArgument.m_91452_(arguments, "Player");
                        } catch (CommandSyntaxException e) {
                            e.printStackTrace();
                            return null;
                        }
                    }
                }.getEntity().m_20240_(_compound);
                // The second put replaces the first here too, leaving CurseUser stored as the
                // number 1.
                _compound.m_128469_("ForgeData").m_128379_("CurseUser", true);
                _compound.m_128469_("ForgeData").m_128347_("CurseUser", 1);
                new Object() {
                    public Entity getEntity() {
                        try {
                            return EntityArgument.m_91452_(arguments, "Player");
                        } catch (CommandSyntaxException e) {
                            e.printStackTrace();
                            return null;
                        }
                    }
                }.getEntity().m_20258_(_compound);
            }
            {
                CompoundTag _compound = new CompoundTag();
                new Object() {
                    public Entity getEntity() {
                        try {
                            return EntityArgument.m_91452_(arguments, "Player");
                        } catch (CommandSyntaxException e) {
                            e.printStackTrace();
                            return null;
                        }
                    }
                }.getEntity().m_20240_(_compound);
                // Clears the cursed-spirit marker in the same way; wasCursed was captured before
                // this point, so the cleanup below still sees the old state.
                _compound.m_128469_("ForgeData").m_128379_("CursedSpirit", false);
                _compound.m_128469_("ForgeData").m_128347_("CursedSpirit", 0);
                new Object() {
                    public Entity getEntity() {
                        try {
                            return EntityArgument.m_91452_(arguments, "Player");
                        } catch (CommandSyntaxException e) {
                            e.printStackTrace();
                            return null;
                        }
                    }
                }.getEntity().m_20258_(_compound);
            }
            // Cleanup runs only for former cursed spirits and only when the resolved entity is a
            // LivingEntity; otherwise the effects and RCT are left as they were.
            if (wasCursed) {
                Entity _entToClear = new Object() {
                    public Entity getEntity() {
                        try {
                            return EntityArgument.m_91452_(arguments, "Player");
                        } catch (CommandSyntaxException e) {
                            e.printStackTrace();
                            return null;
                        }
                    }
                }.getEntity();
                if (_entToClear instanceof LivingEntity _livingClear) {
                    _livingClear.m_21195_(MobEffects.f_19605_);
                    _livingClear.m_21195_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get());
                    // RCT is written straight into getPersistentData rather than through the
                    // save-and-load round trip used above.
                    _entToClear.getPersistentData().m_128347_("RCT", 0);
                }
            }
        }
    }
}
