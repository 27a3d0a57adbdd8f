/*
 * Gives operators a chat command that reads and wipes the per-player CT history kept in
 * CtHistoryStorage. Every handler fetches the storage from the same server level, so listing,
 * showing, clearing and tab suggestions all work on one shared store. Typed names go through
 * resolvePlayer, which turns them into UUIDs before any history lookup or wipe. formatDuration
 * turns the stored millisecond durations into the short text used in every listing.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.util.CtHistoryStorage;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Forge picks up this annotation and hooks the static SubscribeEvent method onto the event bus, so
 * the command tree is registered each time commands are registered.
 */
@Mod.EventBusSubscriber
public class JjkuCtLogCommand {

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Brigadier prefers a matching literal over the word argument, so input "list" or "clear"
        // always reaches those subcommands, and a player with either name cannot be shown through
        // the bare player form. Every branch returns 1.
        event.getDispatcher().register(
            Commands.m_82127_("jjkuctlog")
                .requires(s -> s.m_6761_(2))

                // /jjkuctlog  (no args → help)
                .executes(ctx -> {
                    showHelp(ctx.getSource());
                    return 1;
                })

                // /jjkuctlog list
                .then(Commands.m_82127_("list")
                    .executes(ctx -> { list(ctx.getSource()); return 1; }))

                // /jjkuctlog clear <player>
                .then(Commands.m_82127_("clear")
                    .then(Commands.m_82129_("player", StringArgumentType.word())
                        .suggests((c, b) -> suggestPlayers(c.getSource(), b))
                        .executes(ctx -> {
                            // The word argument stops at the first space, so only single-token
                            // names reach clear.
                            clear(ctx.getSource(), StringArgumentType.getString(ctx, "player"));
                            return 1;
                        })))

                // /jjkuctlog <player>
                .then(Commands.m_82129_("player", StringArgumentType.word())
                    .suggests((c, b) -> suggestPlayers(c.getSource(), b))
                    .executes(ctx -> {
                        showPlayer(ctx.getSource(), StringArgumentType.getString(ctx, "player"));
                        return 1;
                    }))
        );
    }

    // ── Commands ─────────────────────────────────────────────────────────────

    private static void showHelp(CommandSourceStack src) {
        // Help and listing messages pass false as the second argument; only the clear confirmation
        // passes true.
        src.m_288197_(() -> Component.m_237113_("§6§l=== CT History ===").m_6881_(), false);
        src.m_288197_(() -> Component.m_237113_("§e/jjkuctlog <player>  §7— show that player's CT history"), false);
        src.m_288197_(() -> Component.m_237113_("§e/jjkuctlog list      §7— list all tracked players"), false);
        src.m_288197_(() -> Component.m_237113_("§e/jjkuctlog clear <player> §7— wipe that player's history"), false);
    }

    /**
     * For each known player it looks up the current entry, and a null entry prints the grey
     * offline/unknown suffix instead of a CT name and duration.
     */
    private static void list(CommandSourceStack src) {
        var server  = src.m_81377_();
        var level   = server.m_129783_();
        var store   = CtHistoryStorage.get(level);
        var players = store.knownPlayers();

        if (players.isEmpty()) {
            src.m_288197_(() -> Component.m_237113_("§7No tracked players yet."), false);
            return;
        }
        src.m_288197_(() -> Component.m_237113_("§6§l=== Tracked Players (" + players.size() + ") ==="), false);
        for (var e : players.entrySet()) {
            UUID   id   = e.getKey();
            String name = e.getValue();
            var    cur  = store.getCurrent(id);
            // Example: a current entry with ctName X lasting 125000 ms prints as X followed by (2m
            // 5s).
            String suffix = cur != null
                ? "§a" + cur.ctName + " §7(" + formatDuration(cur.durationMs()) + ")"
                : "§8offline / unknown";
            src.m_288197_(() -> Component.m_237113_("§f" + name + " §7→ " + suffix), false);
        }
    }

    private static void showPlayer(CommandSourceStack src, String playerName) {
        var server = src.m_81377_();
        var level  = server.m_129783_();
        var store  = CtHistoryStorage.get(level);

        // Find by name
        UUID target = resolvePlayer(server, store, playerName);
        // Unresolved names go to the error channel and nothing else is printed.
        if (target == null) {
            src.m_81352_(Component.m_237113_("§cNo tracked player named '" + playerName + "'"));
            return;
        }

        var history = store.getHistory(target);
        if (history.isEmpty()) {
            src.m_288197_(() -> Component.m_237113_("§7No recorded CT changes for " + playerName), false);
            return;
        }

        // A new formatter per call uses the JVM default time zone and is never shared between
        // calls.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        src.m_288197_(() -> Component.m_237113_("§6§l=== " + playerName + " CT History ==="), false);

        long totalByTick = 0;
        // LinkedHashMap keeps CT names in the order they first appear in the history, so the
        // summary follows the listing order.
        java.util.Map<String, Long> perCt = new java.util.LinkedHashMap<>();

        for (int i = 0; i < history.size(); i++) {
            var ent = history.get(i);
            long dur = ent.durationMs();
            // Repeated CTs are summed: entries A 600000, B 300000 and A 180000 ms give A 13m 0s, B
            // 5m 0s and a total of 18m 0s.
            perCt.merge(ent.ctName, dur, Long::sum);
            totalByTick += dur;

            String start = fmt.format(new Date(ent.startTime));
            // An endTime of 0 or less marks the entry as still running and prints "(active)"
            // instead of a date.
            String end   = ent.endTime > 0 ? fmt.format(new Date(ent.endTime)) : "§a(active)";

            String line = "§7#" + (i + 1) + " §f" + ent.ctName
                        + " §8[" + start + " → " + end + "§8]"
                        + " §e" + formatDuration(dur);

            // line is a fresh local per iteration, so the supplier lambda is allowed to capture
            // it.
            src.m_288197_(() -> Component.m_237113_(line), false);
        }

        // Summary per CT
        src.m_288197_(() -> Component.m_237113_("§6─── Summary ───"), false);
        for (var e : perCt.entrySet()) {
            String ct  = e.getKey();
            long   dur = e.getValue();
            src.m_288197_(() -> Component.m_237113_("§f" + ct + " §7total: §e" + formatDuration(dur)), false);
        }
        // totalByTick is reassigned in the loop and so cannot be captured by a lambda; this final
        // copy can.
        long total = totalByTick;
        src.m_288197_(() -> Component.m_237113_("§6Total tracked time: §e" + formatDuration(total)), false);
    }

    /**
     * Resolves the name the same way showPlayer does; on success the store clears that UUID and
     * the confirmation is sent with true.
     */
    private static void clear(CommandSourceStack src, String playerName) {
        var server = src.m_81377_();
        var level  = server.m_129783_();
        var store  = CtHistoryStorage.get(level);

        UUID target = resolvePlayer(server, store, playerName);
        if (target == null) {
            src.m_81352_(Component.m_237113_("§cNo tracked player named '" + playerName + "'"));
            return;
        }
        store.clear(target);
        src.m_288197_(() -> Component.m_237113_("§aCleared CT history for §f" + playerName), true);
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    /** Resolve UUID from stored name map first (handles offline players). */
    private static UUID resolvePlayer(MinecraftServer server,
                                       CtHistoryStorage store,
                                       String name) {
        // Check stored map
        for (var e : store.knownPlayers().entrySet()) {
            // The match ignores case, and if two stored names differ only by case, the first one
            // in map iteration order wins.
            if (e.getValue().equalsIgnoreCase(name)) return e.getKey();
        }
        // Fallback: online player
        ServerPlayer online = server.m_6846_().m_11255_(name);
        // Online players are checked only when no stored name fits, so a player missing from the
        // name map can still resolve to a UUID.
        return online == null ? null : online.m_20148_();
    }

    /**
     * Collects stored names, skipped if the level is null, plus the name of every online player. A
     * player who is both tracked and online is listed twice, and the library helper filters the
     * list against what has been typed.
     */
    private static CompletableFuture<Suggestions> suggestPlayers(
            CommandSourceStack src, SuggestionsBuilder b) {
        // All tracked names (from storage)
        java.util.List<String> names = new ArrayList<>();
        var ow = src.m_81377_().m_129783_();
        if (ow != null) {
            for (String n : CtHistoryStorage.get(ow).knownPlayers().values())
                names.add(n);
        }
        // Also all currently online
        for (ServerPlayer p : src.m_81377_().m_6846_().m_11314_())
            names.add(p.m_36316_().getName());
        return SharedSuggestionProvider.m_82970_(names, b);
    }

    /**
     * Integer division drops the sub-second remainder, units above seconds print only when
     * non-zero, and seconds always print: 90061000 ms gives "1d 1h 1m 1s", 3600000 ms gives "1h
     * 0s" and 0 gives "0s".
     */
    private static String formatDuration(long millis) {
        long seconds = millis / 1000;
        long days    = seconds / 86400; seconds %= 86400;
        long hours   = seconds / 3600;  seconds %= 3600;
        long mins    = seconds / 60;    seconds %= 60;
        StringBuilder sb = new StringBuilder();
        if (days > 0)  sb.append(days).append("d ");
        if (hours > 0) sb.append(hours).append("h ");
        if (mins > 0)  sb.append(mins).append("m ");
        sb.append(seconds).append("s");
        return sb.toString();
    }
}
