/*
 * Gives an entity a fixed bundle of mod items, chosen by the integer held in PlayerCurseTechnique2
 * of the jujutsucraft player-variables capability. The static execute method reads that field and
 * walks an else-if chain of 41 values: -1, then 1 through 40. In the matching branch it runs one
 * to five `give @s <item>` commands in a fixed order. Each command goes through a
 * CommandSourceStack built from the entity itself at permission level 4, so `@s` picks that
 * entity. Nothing is stored or returned, and a value outside the tested list gives nothing.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * Has no fields and declares no constructor, so it keeps no state between calls. Calling execute
 * twice for the same entity runs the matching give commands twice and adds a second copy of every
 * item.
 */
public class RandomizedSelectionProcedure {

    /**
     * The one entity argument both decides the branch and receives the items, because the same
     * reference becomes the command source. The entity need not be a player. When the capability
     * is absent, orElse returns a new PlayerVariables object, and the branch then depends on that
     * object's starting value of PlayerCurseTechnique2. The method returns nothing and reports no
     * failure, so a caller cannot tell whether any item was given.
     */
    public static void execute(Entity entity) {

        // Every later step calls methods on entity. This check turns a null argument into a silent
        // no-op instead of a NullPointerException at the first capability lookup.
        if (entity == null) {
            return;
        }
        // Each branch compares PlayerCurseTechnique2 with ==. The values 0, anything below -1 and
        // anything above 40 match no branch, so the method ends without running a command. Every
        // condition fetches the capability again instead of caching it, so there are up to 41
        // lookups. orElse also builds a new PlayerVariables on every test, because Java evaluates
        // its argument before the call. No branch writes the field, so all reads agree. Example:
        // for 5, the tests for -1, 1, 2, 3 and 4 fail and the sixth test matches.
        if (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique2 == -1) {

            {
                // Value -1 runs two commands: glasses_maki_chestplate, then glasses_maki_leggings.
                // Every give in the method sits in a block of this same shape. The braces around
                // each block scope _ent and _srv, so the next block can declare those names again.
                // To add an item to a branch, copy a whole block and change only the item id in
                // the command string.
                Entity _ent = entity;
                // _srv is looked up again in every block and may be null. The guard below then
                // skips this command rather than calling m_129892_ on null.
                MinecraftServer _srv = _ent.m_20194_();
                // Two conditions must hold before anything runs: m_5776_ on the entity's level
                // must return false, and a server must exist. The cast of that level to
                // ServerLevel, inside the call, is reached only under this guard. When the guard
                // fails, only this one item is skipped. Control falls to the next block, which
                // makes the same check again.
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    // The source stack is built from the entity: its position from m_20182_,
                    // rotation from m_20155_, its level, a text name from m_7755_().getString(), a
                    // display component from m_5446_(), the server, and the entity as executor.
                    // That binding is what lets @s select this entity. The literal 4 is the
                    // permission level, the highest vanilla level, so the give runs whatever the
                    // player's own operator status is.
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:glasses_maki_chestplate");
                }
            }

            {
                // This is the second item for -1. The block repeats the server lookup instead of
                // reusing the previous _srv, because that variable ended with its braces. Each
                // block stands alone, so blocks can be reordered or removed without touching their
                // neighbours.
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:glasses_maki_leggings");
                }
            }
        } else if (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique2 == 1) {

            {
                // Value 1 runs two commands: clothes_zenin_boots, then clothes_zenin_leggings,
                // with no chestplate. clothes_zenin_leggings is also given by branches 19, 22 and
                // 26, and clothes_zenin_boots by 19 and 26. Renaming either item id means editing
                // every one of those branches.
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:clothes_zenin_boots");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                // Items arrive in block order. As in vanilla, the give command puts each item into
                // the inventory and drops at the entity whatever does not fit. With a nearly full
                // inventory, the later items in a branch are the ones most likely to land on the
                // ground.
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:clothes_zenin_leggings");
                }
            }
        } else if (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique2 == 2) {

            {
                // Value 2 gives three uniform_gojo pieces in the order chestplate, leggings,
                // boots. This branch gives no helmet.
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:uniform_gojo_chestplate");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                // If this guard fails after the chestplate block succeeded, the entity ends with a
                // partial set. The method has no rollback and keeps no record of which commands
                // ran.
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:uniform_gojo_leggings");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:uniform_gojo_boots");
                }
            }
        } else if (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique2 == 3) {

            {
                // Value 3 gives uniform_normal chestplate and leggings, then
                // uniform_normal_helmet, which no other branch gives. Branches 5, 6, 9 and 11 hand
                // out other pieces of the same uniform_normal set, so changing those item ids
                // touches all five branches.
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:uniform_normal_chestplate");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:uniform_normal_leggings");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:uniform_normal_helmet");
                }
            }
        } else if (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique2 == 4) {

            {
                // Value 4 gives two clothes_jogo pieces, helmet first and chestplate second, with
                // no leggings or boots.
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:clothes_jogo_helmet");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:clothes_jogo_chestplate");
                }
            }
        } else if (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique2 == 5) {

            {
                // Value 5 is a mixed set of three commands: uniform_normal_leggings,
                // uniform_okkotsu_chestplate and uniform_normal_boots. The okkotsu chestplate
                // appears in no other branch. The two uniform_normal pieces overlap branches 6, 9
                // and 11.
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:uniform_normal_leggings");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:uniform_okkotsu_chestplate");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:uniform_normal_boots");
                }
            }
        } else if (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique2 == 6) {

            {
                // Value 6 gives uniform_normal chestplate, leggings and boots in that order.
                // Branch 9 runs exactly the same three commands in the same order. Branch 11 runs
                // them too and then adds one more item, so these three branches have to be kept in
                // step by hand.
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:uniform_normal_chestplate");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:uniform_normal_leggings");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:uniform_normal_boots");
                }
            }
        } else if (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique2 == 7) {

            {
                // Value 7 gives three clothes_kashimo_hajime pieces: helmet, chestplate, leggings,
                // with no boots.
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:clothes_kashimo_hajime_helmet");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:clothes_kashimo_hajime_chestplate");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:clothes_kashimo_hajime_leggings");
                }
            }
        } else if (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique2 == 8) {

            {
                // Value 8 gives two clothes_dagon pieces, chestplate before helmet.
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:clothes_dagon_chestplate");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:clothes_dagon_helmet");
                }
            }
        } else if (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique2 == 9) {

            {
                // Value 9 copies branch 6 block for block. The chain tests one value per
                // condition, so a change to the shared uniform_normal commands has to be made in
                // both places, and in branch 11 as well.
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:uniform_normal_chestplate");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:uniform_normal_leggings");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:uniform_normal_boots");
                }
            }
        } else if (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique2 == 10) {

            {
                // Value 10 gives two clothes_choso pieces, chestplate then helmet.
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:clothes_choso_chestplate");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:clothes_choso_helmet");
                }
            }
        } else if (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique2 == 11) {

            {
                // Value 11 runs the three uniform_normal commands of branch 6 in the same order.
                // It then adds mei_mei_axe as a fourth command, an id that appears in no other
                // branch.
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:uniform_normal_chestplate");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:uniform_normal_leggings");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:uniform_normal_boots");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:mei_mei_axe");
                }
            }
        } else if (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique2 == 12) {

            {
                // Value 12 gives three clothes_ishigori pieces in the order chestplate, helmet,
                // leggings.
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:clothes_ishigori_chestplate");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:clothes_ishigori_helmet");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:clothes_ishigori_leggings");
                }
            }
        } else if (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique2 == 13) {

            {
                // Value 13 gives three clothes_nanami pieces in the same chestplate, helmet,
                // leggings order as branch 12.
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:clothes_nanami_chestplate");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:clothes_nanami_helmet");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:clothes_nanami_leggings");
                }
            }
        } else if (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique2 == 14) {

            {
                // Value 14 gives hanami_eye and hanami_hand. Neither id appears elsewhere in the
                // chain.
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:hanami_eye");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:hanami_hand");
                }
            }
        } else if (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique2 == 15) {

            {
                // Value 15 gives mahito_hand_1 and mahito_hand_2, as two separate commands of one
                // item each.
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:mahito_hand_1");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:mahito_hand_2");
                }
            }
        } else if (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique2 == 16) {

            {
                // Value 16 gives three unrelated ids: mahoraga_wheel_helmet,
                // sword_of_extermination and clothes_zenin_2_leggings. The last is a different id
                // from clothes_zenin_leggings, used by branches 1, 19, 22 and 26, so take care not
                // to mix them up when editing.
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:mahoraga_wheel_helmet");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:sword_of_extermination");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:clothes_zenin_2_leggings");
                }
            }
        } else if (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique2 == 17) {

            {
                // Value 17 gives costume_takaba chestplate, boots and leggings, in that order,
                // with no helmet.
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:costume_takaba_chestplate");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:costume_takaba_boots");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:costume_takaba_leggings");
                }
            }
        } else if (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique2 == 18) {

            {
                // Value 18 gives the full clothes_geto set in four commands: helmet, leggings,
                // boots, chestplate. Inventory slots fill in that order.
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:clothes_geto_helmet");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:clothes_geto_leggings");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:clothes_geto_boots");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:clothes_geto_chestplate");
                }
            }
        } else if (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique2 == 19) {

            {
                // Value 19 gives clothes_zenin leggings, chestplate and boots. Branch 26 repeats
                // these three commands in the same order after one extra leading item. Branch 1
                // overlaps with it on the leggings and boots.
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:clothes_zenin_leggings");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:clothes_zenin_chestplate");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:clothes_zenin_boots");
                }
            }
        } else if (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique2 == 20) {

            {
                // Value 20 gives clothes_todo_aoi_leggings, pendant_todo_aoi and
                // muscular_body_chestplate. The chestplate id is shared with branch 22.
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:clothes_todo_aoi_leggings");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:pendant_todo_aoi");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:muscular_body_chestplate");
                }
            }
        } else if (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique2 == 21) {

            {
                // Value 21 gives uniform_itadori leggings and chestplate, then
                // uniform_normal_boots from the shared uniform set, since there is no itadori
                // boots command.
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:uniform_itadori_leggings");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:uniform_itadori_chestplate");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:uniform_normal_boots");
                }
            }
        } else if (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique2 == 22) {

            {
                // Value 22 gives two ids also used by other branches: muscular_body_chestplate, as
                // in branch 20, and clothes_zenin_leggings, as in branches 1, 19 and 26.
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:muscular_body_chestplate");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:clothes_zenin_leggings");
                }
            }
        } else if (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique2 == 23) {

            {
                // Value 23 runs four commands: fester_life_blade first, then three kurourushi_body
                // pieces in the order leggings, chestplate, helmet.
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:fester_life_blade");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:kurourushi_body_leggings");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:kurourushi_body_chestplate");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:kurourushi_body_helmet");
                }
            }
        } else if (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique2 == 24) {

            {
                // Value 24 gives the four clothes_uraume pieces: leggings, boots, chestplate,
                // helmet. Like branches 18, 30 and 40, it covers the helmet, chestplate, leggings
                // and boots of one id family.
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:clothes_uraume_leggings");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:clothes_uraume_boots");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:clothes_uraume_chestplate");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:clothes_uraume_helmet");
                }
            }
        } else if (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique2 == 25) {

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s ");
                }
            }
        } else if (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique2 == 26) {

            {
                // Value 26 gives sword_ogi first, then the same three clothes_zenin commands as
                // branch 19 in the same order. The two branches differ only by this leading block.
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:sword_ogi");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:clothes_zenin_leggings");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:clothes_zenin_chestplate");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:clothes_zenin_boots");
                }
            }
        } else if (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique2 == 27) {

            {
                // Value 27 gives gavel, uniform_zenin_leggings and uniform_higuruma_chestplate.
                // uniform_zenin_leggings is a different id from the clothes_zenin leggings given
                // by branches 1, 19, 22 and 26.
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:gavel");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:uniform_zenin_leggings");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:uniform_higuruma_chestplate");
                }
            }
        } else if (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique2 == 28) {

            {
                // Value 28 gives clothes_angel chestplate, then helmet.
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:clothes_angel_chestplate");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:clothes_angel_helmet");
                }
            }
        } else if (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique2 == 29) {

            {
                // Value 29 gives three clothes_hakari_kinji pieces: helmet, chestplate, leggings.
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:clothes_hakari_kinji_helmet");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:clothes_hakari_kinji_chestplate");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:clothes_hakari_kinji_leggings");
                }
            }
        } else if (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique2 == 30) {

            {
                // Value 30 is one of the two largest branches, with five commands: black_rope,
                // then the four clothes_miguel pieces. Blocks run top to bottom, so with a nearly
                // full inventory the last miguel pieces are the ones left on the ground.
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:black_rope");
                }
            }

            {
                // The clothes_miguel blocks run in the order helmet, chestplate, boots, leggings.
                // Only inventory placement depends on this order, because nothing in the method
                // reads the items back.
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:clothes_miguel_helmet");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:clothes_miguel_chestplate");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:clothes_miguel_boots");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:clothes_miguel_leggings");
                }
            }
        } else if (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique2 == 31) {

            {
                // Value 31 gives sword_kusakabe, then clothes_kusakabe chestplate and leggings.
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:sword_kusakabe");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:clothes_kusakabe_chestplate");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:clothes_kusakabe_leggings");
                }
            }
        } else if (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique2 == 32) {

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:");
                }
            }
        } else if (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique2 == 33) {

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:");
                }
            }
        } else if (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique2 == 34) {

            {
                // Value 34 gives hammer as a single item, then nail with an explicit count.
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:hammer");
                }
            }

            {
                // The trailing 64 is the give command's count argument, so this one command adds
                // 64 nails. Every other command in the method omits the count and so gives one
                // item.
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:nail 64");
                }
            }
        } else if (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique2 == 35) {

            {
                // Value 35 gives a single broom. Branch 37 runs the same lone command, and branch
                // 36 gives the broom plus one more item.
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:broom");
                }
            }
        } else if (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique2 == 36) {

            {
                // Value 36 gives broom, then clothes_nishimiya_helmet. The broom block is the same
                // one used by branches 35 and 37.
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:broom");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:clothes_nishimiya_helmet");
                }
            }
        } else if (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique2 == 37) {

            {
                // Value 37 runs the same lone broom command as branch 35.
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:broom");
                }
            }
        } else if (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique2 == 38) {

            {
                // Value 38 gives clothes_uro helmet, then chestplate.
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:clothes_uro_helmet");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:clothes_uro_chestplate");
                }
            }
        } else if (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique2 == 39) {

            {
                // Value 39 gives the single clothes_yorozu_chestplate.
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:clothes_yorozu_chestplate");
                }
            }
        } else if (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique2 == 40) {

            {
                // Value 40 is the last test in the chain and, with branch 30, the largest branch.
                // Its five commands mix two id families: the clothes_ino_takuma_1 helmet,
                // chestplate, leggings and boots, plus clothes_ino_takuma_2_helmet given third,
                // between the _1 chestplate and the _1 leggings. A value above 40 also fails this
                // test, and the method ends with nothing given.
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:clothes_ino_takuma_1_helmet");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:clothes_ino_takuma_1_chestplate");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:clothes_ino_takuma_2_helmet");
                }
            }

            {
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:clothes_ino_takuma_1_leggings");
                }
            }

            {
                // This is the final block of the method. After it, control leaves the else-if
                // chain and execute returns. Nothing after the chain inspects what was given or
                // updates any player variable.
                Entity _ent = entity;
                MinecraftServer _srv = _ent.m_20194_();
                if (!_ent.m_9236_().m_5776_() && _srv != null) {
                    _srv.m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
                            "give @s jujutsucraft:clothes_ino_takuma_1_boots");
                }
            }
        }
    }
}
