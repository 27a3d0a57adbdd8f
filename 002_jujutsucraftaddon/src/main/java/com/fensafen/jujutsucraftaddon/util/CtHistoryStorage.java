/*
 * Keeps, for each player UUID, an ordered list of technique holdings with wall-clock start and end
 * times, and the name last seen for that player, stored in world data under ID. onCtChange is the
 * only method that adds entries: it closes the open entry and may open a new one. getHistory,
 * knownPlayers and getCurrent only read, returning copies or the open entry. m_7176_ writes a
 * "players" compound keyed by UUID string, and load rebuilds both maps from it.
 */
package com.fensafen.jujutsucraftaddon.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-player history of Jujutsu CT acquisitions.
 *
 * Each CT change closes the currently held entry (sets its {@code endTime})
 * and appends a new entry for the new CT, unless the new CT is 0.
 */
public class CtHistoryStorage extends SavedData {

    public static final String ID = "jjkur_ct_history";

    /**
     * One holding of a technique; an endTime of 0 marks it as still open.
     */
    public static class Entry {
        public final int ctId;
        public final String ctName;
        public final long startTime;
        public long endTime; // 0 = still held

        public Entry(int ctId, String ctName, long startTime, long endTime) {
            this.ctId = ctId;
            this.ctName = ctName;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        /**
         * An open entry is measured up to the current clock, and the result is clamped to 0 when
         * the clock is behind startTime; for example, start 1000 with endTime 0 at clock 4000
         * gives 3000.
         */
        public long durationMs() {
            long end = endTime > 0 ? endTime : System.currentTimeMillis();
            return Math.max(0, end - startTime);
        }

        /**
         * A null name is written as "", so a loaded entry never has a null ctName.
         */
        public CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128405_("ctId", ctId);
            t.m_128359_("ctName", ctName == null ? "" : ctName);
            t.m_128356_("startTime", startTime);
            t.m_128356_("endTime", endTime);
            return t;
        }

        public static Entry load(CompoundTag t) {
            return new Entry(t.m_128451_("ctId"),
                    t.m_128461_("ctName"),
                    t.m_128454_("startTime"),
                    t.m_128454_("endTime"));
        }
    }

    /** playerUUID -> list (oldest -> newest). The last entry with endTime==0 is the current CT. */
    private final Map<UUID, List<Entry>> data = new HashMap<>();
    /** Last known player name per UUID. */
    private final Map<UUID, String> names = new HashMap<>();

    /**
     * Passes load and the no-argument constructor to m_164861_ on the overworld's m_8895_ storage,
     * together with ID.
     */
    public static CtHistoryStorage get(ServerLevel overworld) {
        return overworld.m_8895_().<CtHistoryStorage>m_164861_(
                CtHistoryStorage::load, CtHistoryStorage::new, ID);
    }

    /** Call on every CT acquisition. */
    public synchronized void onCtChange(UUID playerId, String playerName, int newCtId, String newCtName) {
        // The name is overwritten on every call, so the latest one wins, and null is stored as "".
        names.put(playerId, playerName == null ? "" : playerName);
        List<Entry> list = data.computeIfAbsent(playerId, k -> new ArrayList<>());
        Entry last = list.isEmpty() ? null : list.get(list.size() - 1);
        // If the same id is still open, the method returns before any timestamp changes or
        // m_77762_ is called.
        if (last != null && last.endTime == 0 && last.ctId == newCtId) return; // no change
        long now = System.currentTimeMillis();
        // Example: an entry for id 2 has been open since t0, and a call with id 6 at t1 sets that
        // entry's endTime to t1 and appends (6, t1, 0). A later call with id 0 at t2 closes entry
        // 6 and appends nothing, so getCurrent then returns null.
        if (last != null && last.endTime == 0) last.endTime = now;
        if (newCtId != 0) list.add(new Entry(newCtId, newCtName == null ? "" : newCtName, now, 0));
        m_77762_();
    }

    public synchronized List<Entry> getHistory(UUID playerId) {
        List<Entry> list = data.get(playerId);
        // The list is a fresh copy but holds the same Entry objects, so a later endTime update
        // shows through it; an unknown player gets an empty immutable list.
        return list == null ? List.of() : new ArrayList<>(list);
    }

    public synchronized Map<UUID, String> knownPlayers() {
        return new LinkedHashMap<>(names);
    }

    /**
     * Only the last entry is checked, and null comes back when the list is empty or that entry is
     * closed.
     */
    public synchronized Entry getCurrent(UUID playerId) {
        List<Entry> list = data.get(playerId);
        if (list == null || list.isEmpty()) return null;
        Entry last = list.get(list.size() - 1);
        return last.endTime == 0 ? last : null;
    }

    /**
     * Removes the player from both maps, so the two key sets stay the same.
     */
    public synchronized void clear(UUID playerId) {
        data.remove(playerId);
        names.remove(playerId);
        m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag root) {
        CompoundTag entries = new CompoundTag();
        // Entries are written oldest first, in the same order as the list, so load restores that
        // order.
        for (Map.Entry<UUID, List<Entry>> e : data.entrySet()) {
            ListTag list = new ListTag();
            for (Entry entry : e.getValue()) list.add(entry.save());
            CompoundTag per = new CompoundTag();
            per.m_128365_("entries", list);
            per.m_128359_("name", names.getOrDefault(e.getKey(), ""));
            entries.m_128365_(e.getKey().toString(), per);
        }
        root.m_128365_("players", entries);
        return root;
    }

    public static CtHistoryStorage load(CompoundTag root) {
        CtHistoryStorage s = new CtHistoryStorage();
        CompoundTag entries = root.m_128469_("players");
        // Any key that UUID.fromString rejects, or any entry that fails to load, throws into the
        // empty catch, which skips only that player.
        for (String key : entries.m_128431_()) {
            try {
                UUID id = UUID.fromString(key);
                CompoundTag per = entries.m_128469_(key);
                // 10 = compound tag type
                ListTag list = per.m_128437_("entries", 10);
                List<Entry> perList = new ArrayList<>();
                for (int i = 0; i < list.size(); i++) perList.add(Entry.load(list.m_128728_(i)));
                s.data.put(id, perList);
                s.names.put(id, per.m_128461_("name"));
            } catch (Exception ignored) {
            }
        }
        return s;
    }
}
