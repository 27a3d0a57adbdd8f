/*
 * Registers an operator-only command tree that views and edits per-boss drop overrides held in the
 * server's DungeonLootConfig, or sends a player a snapshot of that config for the menu. Each boss
 * subcommand first checks the name against DungeonLootConfig.BOSS_KEYS, fetches the config for the
 * current server, and then reads or replaces that boss's override. An override has three states:
 * absent, meaning the JSON loot table applies; empty, meaning the boss drops nothing; or a list of
 * entries. Add and remove copy the returned list, change the copy and pass it to setOverride,
 * while clear and reset call clearOverride and resetAll.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.dungeon.DungeonLootConfig;
import com.fensafen.jujutsucraftaddon.network.DungeonLootSyncMessage;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Admin command tree for editing dungeon boss drop overrides.
 *
 * <pre>
 *   /jjkudungeonloot [menu]
 *   /jjkudungeonloot show <boss>
 *   /jjkudungeonloot add <boss> <item> <min> <max> <probability>
 *   /jjkudungeonloot remove <boss> <index>
 *   /jjkudungeonloot clear <boss>
 *   /jjkudungeonloot reset
 * </pre>
 *
 * <p>Permission: level 2 (cheats) — operators only.
 *
 * <p>Changes are applied to the server's {@link DungeonLootConfig}.
 */
@Mod.EventBusSubscriber
public class JjkuDungeonLootCommand {

    /**
     * These are suggestions only. The boss argument is a free string, so every handler that takes
     * a boss checks BOSS_KEYS itself and rejects unknown names with a failure.
     */
    private static final SuggestionProvider<CommandSourceStack> BOSS_SUGGESTIONS =
        (ctx, builder) -> SharedSuggestionProvider.m_82970_(DungeonLootConfig.BOSS_KEYS, builder);

    /**
     * The item is taken as a plain string or a resource id, so the registry keys offered here are
     * only hints.
     * addEntry looks the id up again before storing it.
     */
    private static final SuggestionProvider<CommandSourceStack> ITEM_SUGGESTIONS =
        (ctx, builder) -> SharedSuggestionProvider.m_82926_(ForgeRegistries.ITEMS.getKeys(), builder);

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // After the boss, add splits into two sibling arguments, item (a quoted or plain word) and
        // item_id (a namespaced id). Both end in the same min, max and probability chain built by
        // amounts, which is told which of the two names to read.
        event.getDispatcher().register(
            Commands.m_82127_("jjkudungeonloot")
                .requires(s -> s.m_6761_(2))
                // Running the bare command as an in-game player opens the loot menu.
                // Console use still requires explicit subcommands (show/add/...).
                .executes(JjkuDungeonLootCommand::openMenu)
                .then(Commands.m_82127_("menu")
                    .executes(JjkuDungeonLootCommand::openMenu))
                .then(Commands.m_82127_("show")
                    .then(Commands.m_82129_("boss", StringArgumentType.string())
                        .suggests(BOSS_SUGGESTIONS)
                        .executes(JjkuDungeonLootCommand::showBoss)))
                .then(Commands.m_82127_("add")
                    .then(Commands.m_82129_("boss", StringArgumentType.string())
                        .suggests(BOSS_SUGGESTIONS)
                        .then(Commands.m_82129_("item", StringArgumentType.string())
                            .suggests(ITEM_SUGGESTIONS)
                            .then(amounts("item")))
                        // An unquoted namespaced id, as suggested, which the string cannot take.
                        .then(Commands.m_82129_("item_id", ResourceLocationArgument.m_106984_())
                            .then(amounts("item_id")))))
                .then(Commands.m_82127_("remove")
                    .then(Commands.m_82129_("boss", StringArgumentType.string())
                        .suggests(BOSS_SUGGESTIONS)
                        .then(Commands.m_82129_("index", IntegerArgumentType.integer(0))
                            .executes(JjkuDungeonLootCommand::removeEntry))))
                .then(Commands.m_82127_("clear")
                    .then(Commands.m_82129_("boss", StringArgumentType.string())
                        .suggests(BOSS_SUGGESTIONS)
                        .executes(JjkuDungeonLootCommand::clearBoss)))
                .then(Commands.m_82127_("reset")
                    .executes(JjkuDungeonLootCommand::resetAll)));
    }

    // ------------------------------------------------------------------------
    // Menu launcher — sends the current config snapshot to the player.
    // ------------------------------------------------------------------------

    private static int openMenu(CommandContext<CommandSourceStack> ctx) {
        // Only a server player can receive the sync packet, so any other source gets a failure and
        // result 0.
        if (!(ctx.getSource().m_81373_() instanceof ServerPlayer sp)) {
            ctx.getSource().m_81352_(Component.m_237113_("§cThe menu can only be opened by a player (console use: show/add/remove/clear/reset)."));
            return 0;
        }
        DungeonLootConfig cfg = DungeonLootConfig.get(sp.f_8924_);
        // The snapshot of the current config is sent only to this player's connection.
        var snap = cfg.snapshot();
        JujutsucraftaddonMod.PACKET_HANDLER.send(
            PacketDistributor.PLAYER.with(() -> sp),
            new DungeonLootSyncMessage(snap));
        ctx.getSource().m_288197_(() -> Component.m_237113_("§a[JJKUR] Opening dungeon-loot menu...")
            .m_130940_(ChatFormatting.GREEN), false);
        return 1;
    }

    // ------------------------------------------------------------------------
    // show <boss>
    // ------------------------------------------------------------------------

    private static int showBoss(CommandContext<CommandSourceStack> ctx) {
        String boss = StringArgumentType.getString(ctx, "boss");
        if (!DungeonLootConfig.BOSS_KEYS.contains(boss)) {
            ctx.getSource().m_81352_(Component.m_237113_("§cUnknown boss: " + boss));
            return 0;
        }
        DungeonLootConfig cfg = DungeonLootConfig.get(ctx.getSource().m_81377_());
        List<DungeonLootConfig.Entry> entries = cfg.getOverride(boss);
        // Checked before isEmpty because a null override must be reported as no override, not
        // treated as an empty one.
        if (entries == null) {
            ctx.getSource().m_288197_(() -> Component.m_237113_(
                "§7Boss " + boss + ": no override set — JSON loot table applies."), false);
            return 1;
        }
        if (entries.isEmpty()) {
            ctx.getSource().m_288197_(() -> Component.m_237113_(
                "§7Boss " + boss + ": override set to EMPTY (boss drops nothing)."), false);
            return 1;
        }
        ctx.getSource().m_288197_(() -> Component.m_237113_(
            "§6Boss " + boss + " §7(" + entries.size() + " drops):"), false);
        for (int i = 0; i < entries.size(); i++) {
            // The loop index is copied into a final local so the message lambda can capture it.
            // The printed index is the one remove expects.
            final int idx = i;
            DungeonLootConfig.Entry e = entries.get(i);
            ctx.getSource().m_288197_(() -> Component.m_237113_(
                "§e  [" + idx + "] §f" + e.toString()), false);
        }
        // Returns the number of entries as the command result, for example 3 for a boss with three
        // drops. The two earlier branches return 1.
        return entries.size();
    }

    // ------------------------------------------------------------------------
    // add <boss> <item> <min> <max> <probability>
    // ------------------------------------------------------------------------

    /** min, max and probability after the item, which addEntry reads from the argument itemArg. */
    private static RequiredArgumentBuilder<CommandSourceStack, Integer> amounts(String itemArg) {
        // min and max are each bounded to 1..64 and probability to 0..1 at parse time.
        return Commands.m_82129_("min", IntegerArgumentType.integer(1, 64))
            .then(Commands.m_82129_("max", IntegerArgumentType.integer(1, 64))
                .then(Commands.m_82129_("probability", FloatArgumentType.floatArg(0f, 1f))
                    .executes(ctx -> addEntry(ctx, itemArg))));
    }

    private static int addEntry(CommandContext<CommandSourceStack> ctx, String itemArg) {
        String boss = StringArgumentType.getString(ctx, "boss");
        // Reading the argument as Object and calling toString works for both branches. The string
        // argument is the text itself, and the resource-location argument prints as
        // namespace:path.
        String item = ctx.getArgument(itemArg, Object.class).toString();
        int min = IntegerArgumentType.getInteger(ctx, "min");
        int max = IntegerArgumentType.getInteger(ctx, "max");
        float probability = FloatArgumentType.getFloat(ctx, "probability");

        // The boss is checked before the item, so an unknown boss is reported even when the item
        // is also unknown.
        if (!DungeonLootConfig.BOSS_KEYS.contains(boss)) {
            ctx.getSource().m_81352_(Component.m_237113_("§cUnknown boss: " + boss));
            return 0;
        }
        // A plain id without a namespace is looked up under the minecraft namespace, so diamond is
        // looked up as minecraft:diamond.
        if (ForgeRegistries.ITEMS.getValue(new ResourceLocation(item)) == null) {
            ctx.getSource().m_81352_(Component.m_237113_("§cUnknown item id: " + item));
            return 0;
        }

        DungeonLootConfig cfg = DungeonLootConfig.get(ctx.getSource().m_81377_());
        List<DungeonLootConfig.Entry> existing = cfg.getOverride(boss);
        // When no override exists the new list starts empty. The first add therefore switches the
        // boss from its JSON loot to an override holding only this drop.
        ArrayList<DungeonLootConfig.Entry> updated =
            (existing == null) ? new ArrayList<>() : new ArrayList<>(existing);
        // The item string is stored as typed, so diamond is kept without the minecraft: prefix.
        updated.add(new DungeonLootConfig.Entry(item, min, max, probability));
        cfg.setOverride(boss, updated);

        // Probability is shown as a rounded percentage: 0.255 gives Math.round(25.5) = 26, printed
        // as @26%.
        ctx.getSource().m_288197_(() -> Component.m_237113_(
            "§aAdded drop to " + boss + ": " + item + " ×" + min + "-" + max
            + " @" + Math.round(probability * 100f) + "%"), true);
        // The result is the new override size, for example 1 after the first add on a boss that
        // had no override.
        return updated.size();
    }

    // ------------------------------------------------------------------------
    // remove <boss> <index>
    // ------------------------------------------------------------------------

    private static int removeEntry(CommandContext<CommandSourceStack> ctx) {
        String boss = StringArgumentType.getString(ctx, "boss");
        // The argument bound keeps index at 0 or more. The upper bound is checked against the list
        // below.
        int index = IntegerArgumentType.getInteger(ctx, "index");

        if (!DungeonLootConfig.BOSS_KEYS.contains(boss)) {
            ctx.getSource().m_81352_(Component.m_237113_("§cUnknown boss: " + boss));
            return 0;
        }

        DungeonLootConfig cfg = DungeonLootConfig.get(ctx.getSource().m_81377_());
        List<DungeonLootConfig.Entry> existing = cfg.getOverride(boss);
        // A missing override and an out-of-range index fail the same way. With two drops, indices
        // 0 and 1 are valid and 2 is rejected, and an empty override rejects every index.
        if (existing == null || index >= existing.size()) {
            ctx.getSource().m_81352_(Component.m_237113_(
                "§cBoss " + boss + " has no drop at index " + index));
            return 0;
        }
        ArrayList<DungeonLootConfig.Entry> updated = new ArrayList<>(existing);
        // remove(int) removes by position and returns the entry, which the message prints. Later
        // entries shift down one place, so their shown indices drop by one.
        DungeonLootConfig.Entry removed = updated.remove(index);
        // Removing the last drop stores an empty list, which leaves an override that drops nothing
        // instead of restoring the JSON table. Only clear or reset restore the table.
        cfg.setOverride(boss, updated);

        ctx.getSource().m_288197_(() -> Component.m_237113_(
            "§aRemoved from " + boss + ": " + removed.toString()), true);
        return 1;
    }

    // ------------------------------------------------------------------------
    // clear <boss>  —  removes the override; boss falls back to its JSON loot table
    // ------------------------------------------------------------------------

    private static int clearBoss(CommandContext<CommandSourceStack> ctx) {
        String boss = StringArgumentType.getString(ctx, "boss");
        if (!DungeonLootConfig.BOSS_KEYS.contains(boss)) {
            ctx.getSource().m_81352_(Component.m_237113_("§cUnknown boss: " + boss));
            return 0;
        }
        DungeonLootConfig cfg = DungeonLootConfig.get(ctx.getSource().m_81377_());
        // This removes the override itself, which differs from removing its entries one by one.
        cfg.clearOverride(boss);
        ctx.getSource().m_288197_(() -> Component.m_237113_(
            "§aCleared override for " + boss + " — JSON loot table applies again."), true);
        return 1;
    }

    // ------------------------------------------------------------------------
    // reset  —  wipes all overrides (every boss falls back to JSON)
    // ------------------------------------------------------------------------

    private static int resetAll(CommandContext<CommandSourceStack> ctx) {
        // Takes no boss argument, so no name check is done; every boss is affected at once.
        DungeonLootConfig cfg = DungeonLootConfig.get(ctx.getSource().m_81377_());
        cfg.resetAll();
        ctx.getSource().m_288197_(() -> Component.m_237113_(
            "§c§lAll dungeon loot overrides wiped — every boss reverts to JSON defaults."), true);
        return 1;
    }
}
