package com.fensafen.jujutsucraftaddon.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * JJKUR audit/event log.
 *
 *   Categories  — fixed set, each with a priority (HIGH/MEDIUM/LOW) and
 *                 a chat color the notifier uses.
 *   Memory      — CopyOnWriteArrayList, trimmed at MEMORY_CAP entries.
 *   Disk        — JSON array file at world/jjkur_audit/YYYY-MM-DD.json,
 *                 appended on flush every FLUSH_INTERVAL_MS.
 *   Broadcast   — HIGH-priority events are sent immediately to online
 *                 players who subscribed for notifications.
 *
 * Call sites in other code look like:
 *
 *   JjkuAuditLog.log(JjkuAuditLog.Category.ADMIN, player,
 *       "ARTIFACT_ALTER", "effect=speed tier=III");
 *
 * Args:
 *   cat      — Category enum value
 *   actor    — Entity that performed the action (may be null for system
 *              events); name + UUID are captured automatically
 *   action   — short verb (e.g. "PROGRESS_GRANT")
 *   detail   — free-form string with context
 */
public final class JjkuAuditLog {

    /**
     * Once the buffer passes 10,000 entries the oldest are dropped. Disk output is fed from
     * PENDING_FLUSH instead, so trimming never drops an entry that has not yet been written.
     */
    private static final int MEMORY_CAP = 10_000;
    /**
     * Checked only from onServerTick, so an entry waits up to about 30 s, plus one tick, before
     * its write is queued.
     */
    private static final long FLUSH_INTERVAL_MS = 30_000;

    /**
     * Day files are rewritten in full on every flush, so pretty printing makes each write bigger
     * but leaves files readable by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final SimpleDateFormat DAY_FORMAT;
    static {
        // Day files roll over at UTC midnight, not server local time. For example, entries at
        // 23:59:50 and 00:00:10 UTC go to two different files.
        DAY_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
        DAY_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    private static final SimpleDateFormat TIME_FORMAT;
    static {
        // Chat timestamps are also UTC, so they line up with the day file an entry lands in.
        TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");
        TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Copy-on-write lets the query methods iterate a stable snapshot while log() keeps appending.
     */
    private static final CopyOnWriteArrayList<Entry> MEMORY = new CopyOnWriteArrayList<>();
    // Players who receive HIGH-priority events in chat as they happen.
    private static final Set<UUID> NOTIFY_SUBSCRIBERS = ConcurrentHashMap.newKeySet();
    /**
     * This holds entries logged since the last flush. It is separate from MEMORY so that trimming
     * and clearMemory's count do not decide what reaches disk.
     */
    private static final CopyOnWriteArrayList<Entry> PENDING_FLUSH = new CopyOnWriteArrayList<>();
    /**
     * This stays null until onServerStart. While it is null, flushToDisk returns early and leaves
     * pending entries queued.
     */
    private static Path dataDir = null;
    private static long lastFlushMs = 0L;

    // Single-thread writer: serialises disk I/O off the server thread so a
    // slow disk or a locked audit file never stalls a tick. Per-day file
    // reads/writes are serialised in submission order, so appends land in
    // chronological order.
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor(r -> {
        // Daemon thread, so it never keeps the JVM alive by itself. onServerStop waits for queued
        // writes explicitly instead.
        Thread t = new Thread(r, "JJKU-AuditLog-Writer");
        t.setDaemon(true);
        return t;
    });

    private JjkuAuditLog() {}

    // ─── Category ──────────────────────────────────────────────────────────

    public enum Category {
        ADMIN   (Priority.HIGH,   ChatFormatting.RED,        "ADMIN"),
        SECURITY(Priority.HIGH,   ChatFormatting.GOLD,       "SEC"),
        CONFIG  (Priority.HIGH,   ChatFormatting.YELLOW,     "CFG"),
        PROGRESS(Priority.MEDIUM, ChatFormatting.GREEN,      "PROG"),
        VESSEL  (Priority.HIGH,   ChatFormatting.DARK_PURPLE,"VESS"),
        ADAPT   (Priority.MEDIUM, ChatFormatting.AQUA,       "ADPT"),
        CT      (Priority.MEDIUM, ChatFormatting.LIGHT_PURPLE,"CT"),
        CLAN    (Priority.LOW,    ChatFormatting.BLUE,       "CLAN"),
        REBIRTH (Priority.MEDIUM, ChatFormatting.GOLD,       "REB"),
        DOMAIN  (Priority.LOW,    ChatFormatting.DARK_AQUA,  "DOM"),
        GENERIC (Priority.LOW,    ChatFormatting.GRAY,       "*");

        public enum Priority { LOW, MEDIUM, HIGH }

        public final Priority priority;
        public final ChatFormatting color;
        public final String tag;

        Category(Priority p, ChatFormatting c, String t) {
            this.priority = p; this.color = c; this.tag = t;
        }

        /**
         * Accepts either the enum name or the short tag, in any case: "sec" and "security" both
         * give SECURITY. Null, empty or unmatched input gives null.
         */
        public static Category parse(String s) {
            if (s == null || s.isEmpty()) return null;
            String up = s.toUpperCase(Locale.ROOT);
            for (Category c : values()) if (c.name().equals(up) || c.tag.equalsIgnoreCase(s)) return c;
            return null;
        }
    }

    // ─── Event ──────────────────────────────────────────────────────────────

    public static final class Entry {
        /**
         * Public fields and a no-arg constructor let Gson fill entries from day files. The
         * category is stored as its enum name string.
         */
        public long timeMs;
        public String cat;
        public String playerName;
        public String playerUuid;
        public String action;
        public String detail;

        public Entry() {}
        public Entry(long t, String c, String pn, String pu, String a, String d) {
            this.timeMs = t; this.cat = c; this.playerName = pn; this.playerUuid = pu;
            this.action = a; this.detail = d;
        }
    }

    // ─── Public API ─────────────────────────────────────────────────────────

    /** Fire an entry. Never throws — any internal failure is swallowed so
     *  the caller isn't blocked by a logging hiccup. */
    public static void log(Category cat, Entity actor, String action, String detail) {
        try {
            String pn = null, pu = null;
            if (actor != null) {
                pn = actor.m_7755_().getString();
                pu = actor.m_20148_().toString();
            }
            Entry e = new Entry(
                System.currentTimeMillis(),
                (cat != null ? cat : Category.GENERIC).name(),
                pn, pu,
                action, detail);
            // Adding then trimming keeps MEMORY at no more than MEMORY_CAP after each call. The
            // pending list is never trimmed.
            MEMORY.add(e);
            trimMemory();
            PENDING_FLUSH.add(e);

            // Broadcast HIGH events to subscribed players.
            Category cc = cat != null ? cat : Category.GENERIC;
            // Only ADMIN, SECURITY, CONFIG and VESSEL are HIGH and get broadcast. Others reach
            // chat only through formatEntry callers.
            if (cc.priority == Category.Priority.HIGH) {
                broadcastToSubscribers(e, cc);
            }
        } catch (Throwable t) {
            // Only the message is logged, without the stack trace.
            JujutsucraftaddonMod.LOGGER.warn("[JJKU AUDIT] log() threw: {}", t.getMessage());
        }
    }

    /** Convenience variant without detail string. */
    public static void log(Category cat, Entity actor, String action) {
        log(cat, actor, action, null);
    }

    // ─── Queries ────────────────────────────────────────────────────────────

    /** Snapshot of the in-memory buffer (oldest → newest). */
    public static List<Entry> memorySnapshot() {
        // This is a copy, so entries logged after the call do not appear in the returned list.
        return Collections.unmodifiableList(new ArrayList<>(MEMORY));
    }

    /** Filter by player name (case-insensitive, matches actor only — not target). */
    public static List<Entry> forPlayer(String name) {
        if (name == null) return Collections.emptyList();
        List<Entry> out = new ArrayList<>();
        for (Entry e : MEMORY) {
            if (e.playerName != null && e.playerName.equalsIgnoreCase(name)) out.add(e);
        }
        return out;
    }

    /** Filter by category. */
    public static List<Entry> forCategory(Category cat) {
        if (cat == null) return Collections.emptyList();
        List<Entry> out = new ArrayList<>();
        String wantedName = cat.name();
        // Compare against the stored string so entries with cat == null are skipped.
        for (Entry e : MEMORY) {
            if (wantedName.equals(e.cat)) out.add(e);
        }
        return out;
    }

    /** Full-text search across action + detail + playerName. */
    public static List<Entry> search(String needle) {
        // A blank query returns nothing instead of matching every entry.
        if (needle == null || needle.isBlank()) return Collections.emptyList();
        String q = needle.toLowerCase(Locale.ROOT);
        List<Entry> out = new ArrayList<>();
        for (Entry e : MEMORY) {
            if ((e.action != null && e.action.toLowerCase(Locale.ROOT).contains(q))
             || (e.detail != null && e.detail.toLowerCase(Locale.ROOT).contains(q))
             || (e.playerName != null && e.playerName.toLowerCase(Locale.ROOT).contains(q))) {
                out.add(e);
            }
        }
        return out;
    }

    public static Component formatEntry(Entry e) {
        Category cat = Category.GENERIC;
        // valueOf fails on a null or unrecognised name, and both failures fall back to GENERIC
        // formatting.
        try { cat = Category.valueOf(e.cat); } catch (Throwable ignored) {}
        String time = TIME_FORMAT.format(new Date(e.timeMs));
        // Entries without an actor, such as SERVER_START, show as "server".
        String who  = e.playerName == null ? "server" : e.playerName;
        // Formatting is done with inline section-sign codes inside the literal text. Each code
        // applies to the text that follows it.
        String msg = "§8[" + time + "§8] §" + cat.color.m_178510_() + "["
            + cat.tag + "] §f" + who + " §7→ §e" + e.action;
        if (e.detail != null && !e.detail.isEmpty()) {
            msg = msg + " §8: §7" + e.detail;
        }
        return Component.m_237113_(msg);
    }

    // ─── Subscribers (HIGH-priority broadcast) ──────────────────────────────

    public static boolean subscribe(UUID playerUuid)   { return NOTIFY_SUBSCRIBERS.add(playerUuid);    }
    /**
     * Subscriptions live only in memory. onServerStart does not clear them, and offline players
     * stay in the set until they unsubscribe.
     */
    public static boolean unsubscribe(UUID playerUuid) { return NOTIFY_SUBSCRIBERS.remove(playerUuid); }
    public static boolean isSubscribed(UUID playerUuid) { return NOTIFY_SUBSCRIBERS.contains(playerUuid); }

    private static void broadcastToSubscribers(Entry entry, Category cat) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // With no running server the broadcast is skipped, but the entry is still logged.
        if (server == null) return;
        // The message is formatted once and shared by every recipient.
        Component formatted = formatEntry(entry);
        for (ServerPlayer sp : server.m_6846_().m_11314_()) {
            if (!NOTIFY_SUBSCRIBERS.contains(sp.m_20148_())) continue;
            // A failed send to one player does not stop delivery to the rest.
            try { sp.m_213846_(formatted); } catch (Throwable ignored) {}
        }
    }

    // ─── Server lifecycle + disk I/O ────────────────────────────────────────

    public static void onServerStart() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        try {
            // The audit directory sits under the world folder. dataDir is assigned before the
            // directory is created, so if creation fails, flushes still run, and writeDayFile
            // retries creating it.
            dataDir = server.m_129843_(LevelResource.f_78182_).resolve("jjkur_audit");
            Files.createDirectories(dataDir);
        } catch (IOException ex) {
            JujutsucraftaddonMod.LOGGER.warn("[JJKU AUDIT] failed to create audit dir: {}", ex.getMessage());
        }
        // Clears whatever a previous server in the same JVM left in memory, including entries not
        // yet flushed.
        MEMORY.clear();
        PENDING_FLUSH.clear();
        // Resetting the clock here makes the first periodic flush happen about 30 s after start.
        lastFlushMs = System.currentTimeMillis();
        // Logged after the clear, so it is the first entry of the session.
        log(Category.GENERIC, null, "SERVER_START", "JJKU audit log online");
    }

    public static void onServerTick() {
        long now = System.currentTimeMillis();
        if (now - lastFlushMs < FLUSH_INTERVAL_MS) return;
        flushToDisk();
        // The clock advances even when the flush had nothing to write.
        lastFlushMs = now;
    }

    public static void onServerStop() {
        // Logged before the flush so the stop marker is included in the final write.
        log(Category.GENERIC, null, "SERVER_STOP", "JJKU audit log flushing");
        flushToDisk();
        // Wait for the writer queue to drain so the file is complete by the
        // time the server process exits.
        try {
            // The executor has one thread and runs tasks in submission order. Once this empty task
            // completes, every earlier flush task has finished. This blocks the calling thread
            // until then.
            WRITER.submit(() -> {}).get();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            JujutsucraftaddonMod.LOGGER.warn("[JJKU AUDIT] interrupted while waiting for final flush");
        } catch (ExecutionException ex) {
            JujutsucraftaddonMod.LOGGER.warn("[JJKU AUDIT] final flush barrier failed: {}", ex.getMessage());
        }
    }

    private static void trimMemory() {
        // For example, a size of 10,001 gives over = 1, so the single oldest entry is removed.
        int over = MEMORY.size() - MEMORY_CAP;
        if (over > 0) {
            // cheap trim: drop head
            MEMORY.subList(0, over).clear();
        }
    }

    /**
     * Synchronized so a tick flush and the stop flush cannot drain the pending list at the same
     * time.
     */
    private static synchronized void flushToDisk() {
        // If nothing is pending, no writer task is queued at all.
        if (dataDir == null || PENDING_FLUSH.isEmpty()) return;
        // Drain in the caller's thread, then hand the per-day groups off to
        // the writer thread for the slow disk I/O.
        List<Entry> toFlush = new ArrayList<>(PENDING_FLUSH);
        PENDING_FLUSH.clear();
        Path dir = dataDir;
        // Group by day
        Map<String, List<Entry>> byDay = new HashMap<>();
        for (Entry e : toFlush) {
            String day = DAY_FORMAT.format(new Date(e.timeMs));
            // Each day keeps its entries in arrival order. The order in which days are visited is
            // not fixed.
            byDay.computeIfAbsent(day, k -> new ArrayList<>()).add(e);
        }
        // Each day file is read in full, appended to, and rewritten, so the cost of a flush grows
        // with the size of that day's file.
        WRITER.execute(() -> {
            for (Map.Entry<String, List<Entry>> day : byDay.entrySet()) {
                Path file = dir.resolve(day.getKey() + ".json");
                try {
                    List<Entry> existing = parseDayFile(file);
                    existing.addAll(day.getValue());
                    writeDayFile(file, existing);
                } catch (Throwable t) {
                    // Requeue so the next flush retries without overwriting the day file.
                    PENDING_FLUSH.addAll(0, day.getValue());
                    JujutsucraftaddonMod.LOGGER.warn(
                        "[JJKU AUDIT] async flush of {} failed: {}", file, t.getMessage());
                }
            }
        });
    }

    // Parameterized type so Gson builds Entry objects instead of maps.
    private static final Type ENTRY_LIST_TYPE =
        TypeToken.getParameterized(List.class, Entry.class).getType();

    /**
     * A missing, unreadable or malformed file yields a new empty list. Callers append to the
     * result, so it must be mutable.
     */
    public static List<Entry> readDayFile(Path file) {
        try {
            return parseDayFile(file);
        } catch (IOException | JsonSyntaxException e) {
            JujutsucraftaddonMod.LOGGER.warn("[JJKU AUDIT] failed to read {}: {}", file, e.getMessage());
            return new ArrayList<>();
        }
    }

    private static List<Entry> parseDayFile(Path file) throws IOException {
        if (!Files.exists(file)) return new ArrayList<>();
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(Files.newInputStream(file), StandardCharsets.UTF_8))) {
            List<Entry> parsed = GSON.fromJson(r, ENTRY_LIST_TYPE);
            // Gson returns null for an empty file, and that case is handled here too.
            return parsed == null ? new ArrayList<>() : parsed;
        }
    }

    private static void writeDayFile(Path file, List<Entry> entries) {
        try {
            // Recreates the directory if it was removed after startup.
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            // Atomic write via temp + rename so a mid-write crash can't leave
            // a half-written day file.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            try (BufferedWriter w = new BufferedWriter(
                    new OutputStreamWriter(Files.newOutputStream(tmp), StandardCharsets.UTF_8))) {
                GSON.toJson(entries, w);
            }
            try {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException amnse) {
                // File system doesn't support atomic move; fall back to a
                // plain replace.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            JujutsucraftaddonMod.LOGGER.warn("[JJKU AUDIT] failed to write {}: {}", file, e.getMessage());
        }
    }

    /** Clears the memory buffer and any entries not yet flushed; files
     *  already on disk are kept. Returns the number of entries that were
     *  in memory. */
    public static int clearMemory() {
        // The count covers the memory buffer only. Pending entries are discarded as well but are
        // not counted.
        int n = MEMORY.size();
        MEMORY.clear();
        PENDING_FLUSH.clear();
        return n;
    }
}
