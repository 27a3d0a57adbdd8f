/*
 * Registers an op-gated command tree that reads and manages JjkuAuditLog. The read subcommands
 * (tail, player, category, search) each fetch a list from the log and hand it to renderSlice,
 * which prints a header and then the newest entries up to a limit. The notify subcommands add or
 * remove the calling player's UUID from the log's live-notification subscribers, and clear empties
 * the log's in-memory entries. This class keeps no state of its own: all entries and subscriptions
 * live in JjkuAuditLog. The player and category arguments get suggestions built from online
 * players, logged names and the Category values.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.util.JjkuAuditLog;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Admin commands for the JJKU audit log.
 *
 *   /jjkuaudit                       — show last 20 entries
 *   /jjkuaudit tail &lt;N&gt;             — last N entries (max 200)
 *   /jjkuaudit player &lt;name&gt;        — entries for a player
 *   /jjkuaudit category &lt;CAT&gt;       — only entries of one category
 *   /jjkuaudit search &lt;keyword&gt;     — entries matching a keyword
 *   /jjkuaudit notify on|off        — toggle live admin notifications (HIGH only)
 *   /jjkuaudit clear                — clear in-memory entries (does NOT delete files)
 *
 * All commands require op level 2 — this is admin tooling, not gameplay.
 */
@Mod.EventBusSubscriber
public class JjkuAuditCommand {

    /**
     * Number of entries shown when the command is run with no subcommand.
     */
    private static final int DEFAULT_TAIL = 20;
    /**
     * Sets the parser's upper bound for tail and also the display limit for the player, category
     * and search views, so none of them prints more than 200 lines.
     */
    private static final int MAX_TAIL = 200;

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands
            .m_82127_("jjkuaudit")
            .requires(s -> s.m_6761_(2))

            // /jjkuaudit  (default tail)
            .executes(ctx -> { showTail(ctx.getSource(), DEFAULT_TAIL); return 1; })

            // /jjkuaudit tail <N>
            .then(Commands.m_82127_("tail")
                .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, MAX_TAIL))
                    .executes(ctx -> {
                        int n = IntegerArgumentType.getInteger(ctx, "count");
                        showTail(ctx.getSource(), n); return 1;
                    })))

            // /jjkuaudit player <name>
            .then(Commands.m_82127_("player")
                .then(Commands.m_82129_("name", StringArgumentType.word())
                    .suggests((c, b) -> suggestKnownPlayers(c.getSource(), b))
                    .executes(ctx -> {
                        String name = StringArgumentType.getString(ctx, "name");
                        showForPlayer(ctx.getSource(), name); return 1;
                    })))

            // /jjkuaudit category <CAT>
            .then(Commands.m_82127_("category")
                .then(Commands.m_82129_("cat", StringArgumentType.word())
                    .suggests((c, b) -> SharedSuggestionProvider.m_82970_(categoryNames(), b))
                    .executes(ctx -> {
                        String cat = StringArgumentType.getString(ctx, "cat");
                        showForCategory(ctx.getSource(), cat); return 1;
                    })))

            // /jjkuaudit search <keyword...>
            .then(Commands.m_82127_("search")
                .then(Commands.m_82129_("keyword", StringArgumentType.greedyString())
                    .executes(ctx -> {
                        String kw = StringArgumentType.getString(ctx, "keyword");
                        showSearch(ctx.getSource(), kw); return 1;
                    })))

            // /jjkuaudit notify on|off
            .then(Commands.m_82127_("notify")
                .then(Commands.m_82127_("on").executes(ctx -> {
                    toggleNotify(ctx.getSource(), true); return 1;
                }))
                .then(Commands.m_82127_("off").executes(ctx -> {
                    toggleNotify(ctx.getSource(), false); return 1;
                }))
                .executes(ctx -> {
                    showNotifyStatus(ctx.getSource()); return 1;
                }))

            .then(Commands.m_82127_("clear").executes(ctx -> {
                // clearMemory returns how many entries it removed, and that count is echoed back
                // in the reply.
                int n = JjkuAuditLog.clearMemory();
                ctx.getSource().m_288197_(
                    () -> Component.m_237113_("§a[JJKU Audit] cleared " + n + " in-memory entries (day files kept on disk)"),
                    true);
                return 1;
            }))
        );
    }

    private static void showTail(CommandSourceStack src, int n) {
        List<JjkuAuditLog.Entry> all = JjkuAuditLog.memorySnapshot();
        renderSlice(src, all, n, "last " + n);
    }

    private static void showForPlayer(CommandSourceStack src, String name) {
        List<JjkuAuditLog.Entry> hits = JjkuAuditLog.forPlayer(name);
        // Unlike tail, filtered views have no count argument and always pass MAX_TAIL as their
        // limit.
        renderSlice(src, hits, MAX_TAIL, "player=" + name);
    }

    private static void showForCategory(CommandSourceStack src, String catRaw) {
        // parse returns null for a name it does not recognise. The error then lists every valid
        // name, so the admin can retry.
        JjkuAuditLog.Category cat = JjkuAuditLog.Category.parse(catRaw);
        if (cat == null) {
            src.m_81352_(Component.m_237113_("§cUnknown category '" + catRaw + "'. Valid: "
                + String.join(", ", categoryNames())));
            return;
        }
        List<JjkuAuditLog.Entry> hits = JjkuAuditLog.forCategory(cat);
        renderSlice(src, hits, MAX_TAIL, "category=" + cat.name());
    }

    private static void showSearch(CommandSourceStack src, String keyword) {
        List<JjkuAuditLog.Entry> hits = JjkuAuditLog.search(keyword);
        renderSlice(src, hits, MAX_TAIL, "search=\"" + keyword + "\"");
    }

    /**
     * Prints the last limit entries in list order. start = max(0, size - limit): with 250 hits and
     * limit 200, start is 50, the header reads (200/250), and indices 50..249 are printed. With 5
     * hits and limit 20, start is 0 and the header reads (5/5).
     */
    private static void renderSlice(CommandSourceStack src, List<JjkuAuditLog.Entry> entries, int limit, String context) {
        if (entries.isEmpty()) {
            src.m_288197_(() -> Component.m_237113_("§7[JJKU Audit] no entries for " + context), false);
            return;
        }
        int start = Math.max(0, entries.size() - limit);
        src.m_288197_(() -> Component.m_237113_("§6§l=== JJKU Audit: " + context
            + " (" + (entries.size() - start) + "/" + entries.size() + ") ==="), false);
        for (int i = start; i < entries.size(); i++) {
            JjkuAuditLog.Entry e = entries.get(i);
            // The entry is copied into a local first because the message supplier is a lambda and
            // cannot capture the changing loop index i.
            src.m_288197_(() -> JjkuAuditLog.formatEntry(e), false);
        }
    }

    private static void toggleNotify(CommandSourceStack src, boolean on) {
        // Subscriptions are keyed by player UUID, so a source whose entity is not a ServerPlayer,
        // such as the console, gets an error instead.
        if (!(src.m_81373_() instanceof ServerPlayer sp)) {
            src.m_81352_(Component.m_237113_("§cOnly a player can toggle notify (the chat destination)."));
            return;
        }
        // subscribe and unsubscribe return whether the subscription set actually changed. That
        // flag picks between the enabled/disabled message and the already-in-that-state message.
        boolean changed = on
            ? JjkuAuditLog.subscribe(sp.m_20148_())
            : JjkuAuditLog.unsubscribe(sp.m_20148_());
        if (on) {
            src.m_288197_(() -> Component.m_237113_(changed
                ? "§a[JJKU Audit] live notifications ENABLED (HIGH priority only)."
                : "§7[JJKU Audit] already subscribed."), false);
        } else {
            src.m_288197_(() -> Component.m_237113_(changed
                ? "§c[JJKU Audit] live notifications DISABLED."
                : "§7[JJKU Audit] you weren't subscribed."), false);
        }
    }

    private static void showNotifyStatus(CommandSourceStack src) {
        if (!(src.m_81373_() instanceof ServerPlayer sp)) {
            src.m_81352_(Component.m_237113_("§cOnly a player can query notify status."));
            return;
        }
        boolean sub = JjkuAuditLog.isSubscribed(sp.m_20148_());
        src.m_288197_(() -> Component.m_237113_("§6[JJKU Audit] notify: " + (sub ? "§aON" : "§cOFF")), false);
    }

    private static CompletableFuture<Suggestions> suggestKnownPlayers(
        CommandSourceStack src, SuggestionsBuilder b
    ) {
        List<String> names = new ArrayList<>();
        // The server reference is checked for null first, so that case yields only names from the
        // log.
        if (src.m_81377_() != null) {
            for (ServerPlayer sp : src.m_81377_().m_6846_().m_11314_()) {
                names.add(sp.m_36316_().getName());
            }
        }
        // Also offer names seen in the in-memory audit entries even if offline.
        for (JjkuAuditLog.Entry e : JjkuAuditLog.memorySnapshot()) {
            // Null names are skipped, and the contains check stops a player who is online from
            // being listed twice.
            if (e.playerName != null && !names.contains(e.playerName)) names.add(e.playerName);
        }
        // Sorting lists the suggestions alphabetically whatever order the players and log entries
        // came in.
        Collections.sort(names);
        return SharedSuggestionProvider.m_82970_(names, b);
    }

    /**
     * Builds the names in enum declaration order. Both the category suggestions and the
     * unknown-category error text use this list.
     */
    private static List<String> categoryNames() {
        List<String> names = new ArrayList<>();
        for (JjkuAuditLog.Category c : JjkuAuditLog.Category.values()) names.add(c.name());
        return names;
    }
}
