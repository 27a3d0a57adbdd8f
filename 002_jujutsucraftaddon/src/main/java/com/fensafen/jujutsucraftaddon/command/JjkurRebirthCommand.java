/*
 * Builds an admin command tree under jjkur with two branches. The rebirth branch reads, sets,
 * resets or forces a player's rebirth level, and edits the quest requirement attached to each
 * level in RebirthQuestConfig. The progress branch reads, sets or clears a player's quest counters
 * through RebirthManager. Each leaf parses its arguments, hands the change to those helpers, sends
 * a message back to the source and returns a number as the command result. The single m_6761_(2)
 * check on the root node also covers every subcommand below it.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.RebirthManager;
import com.fensafen.jujutsucraftaddon.util.RebirthQuestConfig;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Map;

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
        // Read once, when commands are registered, so the argument bounds below stay fixed until
        // the next registration; the get reply instead reads the maximum again on every run.
        final int maxRebirthLevel = RebirthManager.getMaxRebirthLevel();
        
        event.getDispatcher().register(Commands.m_82127_("jjkur")
            .requires(s -> s.m_6761_(2))
            // ===== Rebirth subcommands =====
            .then(Commands.m_82127_("rebirth")
                // Get rebirth level
                .then(Commands.m_82127_("get")
                    .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> {
                            ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                            // A player without the capability reads as level 0 instead of causing
                            // an error, and the level found is also the command's result.
                            int lvl = target.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                                .map(vars -> getRebirthLevel(vars))
                                .orElse(0);
                            // The message is built lazily in a supplier. This read-only reply
                            // passes false, while the branches that change state pass true.
                            ctx.getSource().m_288197_(() -> Component.m_237113_(target.m_7755_().getString()
                                    + " is Rebirth Level " + lvl + "/" + RebirthManager.getMaxRebirthLevel()), false);
                            return lvl;
                        })
                    )
                )
                // Set rebirth level
                .then(Commands.m_82127_("set")
                    .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("level", IntegerArgumentType.integer(0, maxRebirthLevel))
                            .executes(ctx -> {
                                // Brigadier rejects a level outside 0..maxRebirthLevel during
                                // parsing, so this body only sees values in range; with a maximum
                                // of 5, a level of 6 never reaches this point.
                                ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                                int level = IntegerArgumentType.getInteger(ctx, "level");
                                // This branch runs no quest or current-level check of its own
                                // before the write.
                                RebirthManager.setRebirthLevel(target, level);
                                ctx.getSource().m_288197_(() -> Component.m_237113_("Set " + target.m_7755_().getString() + " rebirth to " + level), true);
                                return level;
                            })
                        )
                    )
                )
                // Reset rebirth level
                .then(Commands.m_82127_("reset")
                    .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> {
                            ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                            // Same call as set with level 0, so reset is a shortcut for that.
                            RebirthManager.setRebirthLevel(target, 0);
                            ctx.getSource().m_288197_(() -> Component.m_237113_("Reset " + target.m_7755_().getString() + " rebirth to 0"), true);
                            return 0;
                        })
                    )
                )
                // Perform rebirth
                .then(Commands.m_82127_("perform")
                    .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> {
                            ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                            // The result is only a boolean, so the failure text names both
                            // possible causes, max level or unmet requirements, without telling
                            // which one applied.
                            boolean ok = RebirthManager.performRebirth(target);
                            if (ok) {
                                ctx.getSource().m_288197_(() -> Component.m_237113_("Forced rebirth for " + target.m_7755_().getString()), true);
                            } else {
                                // Failure text goes through m_81352_ rather than the
                                // supplier-based reply used on success.
                                ctx.getSource().m_81352_(Component.m_237113_("Rebirth failed for " + target.m_7755_().getString() + " (max level or requirements not met)"));
                            }
                            // Returns 1 on success and 0 on failure, so anything reading the
                            // command result can branch on it.
                            return ok ? 1 : 0;
                        })
                    )
                )
                // Set quest requirement for a rebirth level
                .then(Commands.m_82127_("setquest")
                    .then(Commands.m_82129_("level", IntegerArgumentType.integer(1, maxRebirthLevel))
                        .then(Commands.m_82129_("key", StringArgumentType.word())
                            .then(Commands.m_82129_("amount", IntegerArgumentType.integer(1))
                                .executes(ctx -> {
                                    // The level range starts at 1 here, unlike set, which allows
                                    // 0, so no quest can be attached to level 0; amount must be at
                                    // least 1.
                                    int level = IntegerArgumentType.getInteger(ctx, "level");
                                    // word() accepts a single token without spaces, so the key
                                    // must be one word.
                                    String key = StringArgumentType.getString(ctx, "key");
                                    int amount = IntegerArgumentType.getInteger(ctx, "amount");
                                    
                                    // The quests listing reads these back as one requirement per
                                    // map entry.
                                    RebirthQuestConfig.setQuest(level, key, amount);
                                    
                                    // The § sequences are Minecraft formatting codes that colour
                                    // the text: §a gives green, §c gives red.
                                    ctx.getSource().m_288197_(() -> Component.m_237113_(
                                        "§aSet Rebirth " + level + " quest: " + key + " = " + amount), true);
                                    return 1;
                                })
                            )
                        )
                    )
                )
                // Remove quest requirement
                .then(Commands.m_82127_("removequest")
                    .then(Commands.m_82129_("level", IntegerArgumentType.integer(1, maxRebirthLevel))
                        .executes(ctx -> {
                            int level = IntegerArgumentType.getInteger(ctx, "level");
                            // Removal is by level alone; no key or amount is asked for.
                            RebirthQuestConfig.removeQuest(level);
                            
                            ctx.getSource().m_288197_(() -> Component.m_237113_(
                                "§cRemoved quest requirement for Rebirth " + level), true);
                            return 1;
                        })
                    )
                )
                // List all quest requirements
                .then(Commands.m_82127_("quests")
                    .executes(ctx -> {
                        // The command result is the number of configured entries: three configured
                        // levels return 3, and an empty map returns 0.
                        var all = RebirthQuestConfig.getAllQuests();
                        if (all.isEmpty()) {
                            ctx.getSource().m_288197_(() -> Component.m_237113_("§7No rebirth quests configured."), false);
                        } else {
                            ctx.getSource().m_288197_(() -> Component.m_237113_("§6§l== Rebirth Quests =="), false);
                            // Each entry is sent as its own message line; lvl and q are new
                            // variables on every pass, so each lambda captures that entry's
                            // values.
                            for (Map.Entry<String, RebirthQuestConfig.QuestRequirement> e : all.entrySet()) {
                                String lvl = e.getKey();
                                RebirthQuestConfig.QuestRequirement q = e.getValue();
                                ctx.getSource().m_288197_(() -> 
                                    Component.m_237113_("§e  Rebirth " + lvl + ": §f" + q.key + " §7x" + q.amount), false);
                            }
                        }
                        return all.size();
                    })
                )
            )
            // ===== Progress tracking subcommands =====
            .then(Commands.m_82127_("progress")
                // Get quest progress for a key
                .then(Commands.m_82127_("get")
                    .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("key", StringArgumentType.word())
                            .executes(ctx -> {
                                ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                                String key = StringArgumentType.getString(ctx, "key");
                                // A player without the capability gets a new PlayerVariables, so
                                // the lookup returns what getQuestProgress gives for fresh data
                                // instead of failing.
                                JujutsucraftaddonModVariables.PlayerVariables cap = 
                                    target.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                                        .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
                                
                                int val = RebirthManager.getQuestProgress(cap, key);
                                ctx.getSource().m_288197_(() -> Component.m_237113_(
                                    target.m_7755_().getString() + " - " + key + " = " + val), false);
                                // The stored value is also the command result.
                                return val;
                            })
                        )
                    )
                )
                // Set quest progress for a key (admin only)
                .then(Commands.m_82127_("set")
                    .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("key", StringArgumentType.word())
                            .then(Commands.m_82129_("value", IntegerArgumentType.integer(0))
                                .executes(ctx -> {
                                    // The argument type already forces value to be 0 or more, so
                                    // negative progress cannot be set here.
                                    ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                                    String key = StringArgumentType.getString(ctx, "key");
                                    int value = IntegerArgumentType.getInteger(ctx, "value");
                                    RebirthManager.setQuestProgress(target, key, value);
                                    ctx.getSource().m_288197_(() -> 
                                        Component.m_237113_("§aSet " + target.m_7755_().getString() + " quest progress: " + key + " = " + value), true);
                                    return value;
                                })
                            )
                        )
                    )
                )
                // Reset all quest progress (admin only)
                .then(Commands.m_82127_("reset")
                    .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> {
                            ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                            // Clears every key for the player, not just one, and returns 1 no
                            // matter how many keys existed.
                            RebirthManager.resetQuestProgress(target);
                            ctx.getSource().m_288197_(() -> 
                                Component.m_237113_("§cReset all quest progress for " + target.m_7755_().getString()), true);
                            return 1;
                        })
                    )
                )
            )
        );
    }
    /**
     * Used by the get branch's LazyOptional.map; returns the int field boxed as an Integer so the
     * mapped value can be carried.
     */
    private static Integer getRebirthLevel(JujutsucraftaddonModVariables.PlayerVariables vars) {
        return vars.rebirthLevel;
    }
}
