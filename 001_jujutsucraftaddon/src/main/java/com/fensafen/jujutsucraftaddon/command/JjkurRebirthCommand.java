/*
 * Registers the /jjkur rebirth command tree when commands are registered, gated by m_6761_(2) on
 * the command source. Its branches read or change a player's rebirth level through the player
 * capability and RebirthManager, edit per-level quest requirements in RebirthQuestConfig, and
 * read, set or reset a player's quest progress. Each executes block sends a text message and
 * returns an int as the command result: a level, a value, a count, or 1 or 0.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.RebirthManager;
import com.fensafen.jujutsucraftaddon.util.RebirthQuestConfig;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class JjkurRebirthCommand {
    @SubscribeEvent
    public static void registerCommand(RegisterCommandsEvent event) {
        // The maximum is read once, here, so the integer bounds on set, setquest and removequest
        // stay fixed at this value until commands are registered again. The get message calls
        // getMaxRebirthLevel anew on each run.
        int maxRebirthLevel = RebirthManager.getMaxRebirthLevel();
        event.getDispatcher().register(
        Commands.m_82127_("jjkur")
            .requires(s -> s.m_6761_(2))
            .then(Commands.m_82127_("rebirth")
                // jjkur rebirth get <player>
                .then(Commands.m_82127_("get")
                    .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> {
                            ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                            // If the player has no such capability, the level reads as 0 instead
                            // of failing.
                            int lvl = target.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                                .map(vars -> vars.rebirthLevel).orElse(0);
                            ctx.getSource().m_288197_(() -> Component.m_237113_(
                                target.m_7755_().getString() + " is Rebirth Level " + lvl + "/" + RebirthManager.getMaxRebirthLevel()
                            ), false);
                            // The result equals the level, so a player at level 0 yields 0 and one
                            // at level 3 yields 3.
                            return lvl;
                        })
                    )
                )
                // jjkur rebirth set <player> <level>
                .then(Commands.m_82127_("set")
                    .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("level", IntegerArgumentType.integer(0, maxRebirthLevel))
                            .executes(ctx -> {
                                ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                                // IntegerArgumentType has already limited the level to 0 through
                                // the maximum, so no extra range check is made before storing it.
                                int level = IntegerArgumentType.getInteger(ctx, "level");
                                RebirthManager.setRebirthLevel(target, level);
                                ctx.getSource().m_288197_(() -> Component.m_237113_(
                                    "Set " + target.m_7755_().getString() + " rebirth to " + level
                                ), true);
                                return level;
                            })
                        )
                    )
                )
                // jjkur rebirth reset <player>
                .then(Commands.m_82127_("reset")
                    .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> {
                            ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                            // Reset stores level 0 through the same setter as set. It returns 1
                            // rather than the level, so the result is not 0 on success.
                            RebirthManager.setRebirthLevel(target, 0);
                            ctx.getSource().m_288197_(() -> Component.m_237113_(
                                "Reset " + target.m_7755_().getString() + " rebirth to 0"
                            ), true);
                            return 1;
                        })
                    )
                )
                // jjkur rebirth perform <player>
                .then(Commands.m_82127_("perform")
                    .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> {
                            ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                            // performRebirth decides success itself. On false, the failure text
                            // lists max level or unmet requirements as causes, and the command
                            // returns 0.
                            boolean ok = RebirthManager.performRebirth(target);
                            if (ok) {
                                ctx.getSource().m_288197_(() -> Component.m_237113_(
                                    "Forced rebirth for " + target.m_7755_().getString()
                                ), true);
                            } else {
                                ctx.getSource().m_81352_(Component.m_237113_(
                                    "Rebirth failed for " + target.m_7755_().getString() +
                                    " (max level or requirements not met)"
                                ));
                            }
                            return ok ? 1 : 0;
                        })
                    )
                )
                // jjkur rebirth setquest <level> <key> <amount>
                .then(Commands.m_82127_("setquest")
                    .then(Commands.m_82129_("level", IntegerArgumentType.integer(1, maxRebirthLevel))
                        .then(Commands.m_82129_("key", StringArgumentType.word())
                            .then(Commands.m_82129_("amount", IntegerArgumentType.integer(1))
                                .executes(ctx -> {
                                    // Quest levels start at 1, not 0 as in set. The key must be
                                    // one word with no spaces, and the amount must be at least 1.
                                    int level = IntegerArgumentType.getInteger(ctx, "level");
                                    String key = StringArgumentType.getString(ctx, "key");
                                    int amount = IntegerArgumentType.getInteger(ctx, "amount");
                                    RebirthQuestConfig.setQuest(level, key, amount);
                                    ctx.getSource().m_288197_(() -> Component.m_237113_(
                                        "§aSet Rebirth " + level + " quest: " + key + " = " + amount
                                    ), true);
                                    return 1;
                                })
                            )
                        )
                    )
                )
                // jjkur rebirth removequest <level>
                .then(Commands.m_82127_("removequest")
                    .then(Commands.m_82129_("level", IntegerArgumentType.integer(1, maxRebirthLevel))
                        .executes(ctx -> {
                            int level = IntegerArgumentType.getInteger(ctx, "level");
                            // Only the level is given, so the whole requirement for that level
                            // goes through RebirthQuestConfig.removeQuest.
                            RebirthQuestConfig.removeQuest(level);
                            ctx.getSource().m_288197_(() -> Component.m_237113_(
                                "§cRemoved quest requirement for Rebirth " + level
                            ), true);
                            return 1;
                        })
                    )
                )
                // jjkur rebirth quests — lists all configured quests
                .then(Commands.m_82127_("quests")
                    .executes(ctx -> {
                        // Entries are printed in the map's own iteration order. The result is the
                        // entry count, which is 0 when nothing is configured.
                        var all = RebirthQuestConfig.getAllQuests();
                        if (all.isEmpty()) {
                            ctx.getSource().m_288197_(() -> Component.m_237113_("§7No rebirth quests configured."), false);
                        } else {
                            ctx.getSource().m_288197_(() -> Component.m_237113_("§6§l== Rebirth Quests =="), false);
                            for (var e : all.entrySet()) {
                                // Map keys are strings here, although setquest and removequest
                                // take the level as an int.
                                String lvl = e.getKey();
                                var q = e.getValue();
                                // A fresh message is sent per entry. The lambda captures lvl and
                                // q, which are new effectively-final locals on each loop pass.
                                ctx.getSource().m_288197_(() -> Component.m_237113_(
                                    "§e  Rebirth " + lvl + ": §f" + q.key + " §7x" + q.amount
                                ), false);
                            }
                        }
                        return all.size();
                    })
                )
                // jjkur rebirth progress ... (manage quest progress)
                .then(Commands.m_82127_("progress")
                    // jjkur rebirth progress get <player> <key>
                    .then(Commands.m_82127_("get")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                            .then(Commands.m_82129_("key", StringArgumentType.word())
                                .executes(ctx -> {
                                    ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                                    String key = StringArgumentType.getString(ctx, "key");
                                    // With no capability, a new default PlayerVariables is read
                                    // instead, so the progress shown comes from a fresh object and
                                    // nothing is written back to the player.
                                    var cap = target.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                                        .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
                                    int val = RebirthManager.getQuestProgress(cap, key);
                                    ctx.getSource().m_288197_(() -> Component.m_237113_(
                                        target.m_7755_().getString() + " - " + key + " = " + val
                                    ), false);
                                    // The progress value itself is the command result, so a key
                                    // with 0 progress yields 0.
                                    return val;
                                })
                            )
                        )
                    )
                    // jjkur rebirth progress set <player> <key> <value>
                    .then(Commands.m_82127_("set")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                            .then(Commands.m_82129_("key", StringArgumentType.word())
                                .then(Commands.m_82129_("value", IntegerArgumentType.integer(0))
                                    .executes(ctx -> {
                                        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                                        String key = StringArgumentType.getString(ctx, "key");
                                        // The argument allows any value from 0 upward, so progress
                                        // can be set above a quest's configured amount.
                                        int value = IntegerArgumentType.getInteger(ctx, "value");
                                        // Writing goes through RebirthManager with the player,
                                        // unlike progress get, which reads from the capability
                                        // object.
                                        RebirthManager.setQuestProgress(target, key, value);
                                        ctx.getSource().m_288197_(() -> Component.m_237113_(
                                            "§aSet " + target.m_7755_().getString() + " quest progress: " + key + " = " + value
                                        ), true);
                                        return value;
                                    })
                                )
                            )
                        )
                    )
                    // jjkur rebirth progress reset <player>
                    .then(Commands.m_82127_("reset")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                            .executes(ctx -> {
                                ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                                // Clears progress for every key of this player, not for one key.
                                // The per-level quest settings in RebirthQuestConfig stay as they
                                // are.
                                RebirthManager.resetQuestProgress(target);
                                ctx.getSource().m_288197_(() -> Component.m_237113_(
                                    "§cReset all quest progress for " + target.m_7755_().getString()
                                ), true);
                                return 1;
                            })
                        )
                    )
                )
            )
        );
    }
}
