/*
 * Keeps an ordered list of CT intervals per player UUID, with wall-clock start and end millis, and
 * saves it with the world as level data. onCtChange is the only method that adds intervals: it
 * closes the last open interval before appending a new open one, so through it a list holds at
 * most one open entry, the last. Readers get copies of the lists and the name map under the same
 * lock as the writers. m_7176_ writes everything under a players tag keyed by UUID string, and
 * load rebuilds both maps from it, skipping any player whose record fails to parse.
 */
package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;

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
 * Per-player time-stamped CT change log.
 */
public class CtHistoryStorage extends SavedData {

	/**
	 * Name of the saved-data entry under which get stores and finds this data.
	 */
	public static final String ID = "jjkur_ct_history";

	/** One CT interval; {@code endTime == 0} = currently active. */
	public static class Entry {
		public final int ctId;
		public final String ctName;
		public final long startTime;
		public long endTime;

		public Entry(int ctId, String ctName, long startTime, long endTime) {
			this.ctId = ctId;
			this.ctName = ctName;
			this.startTime = startTime;
			this.endTime = endTime;
		}

		/**
		 * An open entry is measured up to now: start 1000, end 0, now 4000 gives 3000. A negative
		 * span, for example after a clock change, reports 0.
		 */
		public long durationMs() {
			long end = endTime > 0 ? endTime : System.currentTimeMillis();
			return Math.max(0, end - startTime);
		}

		public CompoundTag save() {
			CompoundTag t = new CompoundTag();
			t.m_128405_("ctId", ctId);
			t.m_128359_("ctName", ctName == null ? "" : ctName);
			t.m_128356_("startTime", startTime);
			t.m_128356_("endTime", endTime);
			return t;
		}

		public static Entry load(CompoundTag t) {
			return new Entry(t.m_128451_("ctId"), t.m_128461_("ctName"),
					t.m_128454_("startTime"), t.m_128454_("endTime"));
		}
	}

	private final Map<UUID, List<Entry>> data = new HashMap<>();
	private final Map<UUID, String> names = new HashMap<>();

	public static CtHistoryStorage get(ServerLevel overworld) {
		return overworld.m_8895_().m_164861_(
				CtHistoryStorage::load, CtHistoryStorage::new, ID);
	}

	/** Closes the open interval unless the same CT is re-picked, and opens a new one for a non-zero id. */
	public synchronized void onCtChange(UUID playerId, String playerName, int newCtId, String newCtName) {
		names.put(playerId, playerName == null ? "" : playerName);
		List<Entry> list = data.computeIfAbsent(playerId, k -> new ArrayList<>());
		Entry last = list.isEmpty() ? null : list.get(list.size() - 1);
		// Returning here skips both the new timestamp and the dirty mark, so repeated picks of the
		// same CT keep a single interval.
		if (last != null && last.endTime == 0 && last.ctId == newCtId)
			return; // re-pick of the same CT — one interval
		long now = System.currentTimeMillis();
		if (last != null && last.endTime == 0)
			last.endTime = now;
		// Id 0 only closes the open interval. For example, from an open CT 5, a change to 0 leaves
		// no open entry, and getCurrent then returns null.
		if (newCtId != 0)
			list.add(new Entry(newCtId, newCtName == null ? "" : newCtName, now, 0));
		m_77762_();
	}

	public synchronized List<Entry> getHistory(UUID playerId) {
		List<Entry> list = data.get(playerId);
		// Returns a new list, so callers cannot add or remove entries in the stored history.
		return list == null ? List.of() : new ArrayList<>(list);
	}

	public synchronized Map<UUID, String> knownPlayers() {
		return new LinkedHashMap<>(names);
	}

	/** The open interval, or {@code null} when the player has none. */
	public synchronized Entry getCurrent(UUID playerId) {
		List<Entry> list = data.get(playerId);
		if (list == null || list.isEmpty())
			return null;
		Entry last = list.get(list.size() - 1);
		return last.endTime == 0 ? last : null;
	}

	public synchronized void clear(UUID playerId) {
		data.remove(playerId);
		names.remove(playerId);
		m_77762_();
	}

	@Override
	public CompoundTag m_7176_(CompoundTag root) {
		CompoundTag entries = new CompoundTag();
		for (Map.Entry<UUID, List<Entry>> e : data.entrySet()) {
			ListTag list = new ListTag();
			for (Entry entry : e.getValue())
				list.add(entry.save());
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
		// A key that is not a valid UUID throws inside the try, and only that player is skipped.
		for (String key : entries.m_128431_()) {
			try {
				UUID id = UUID.fromString(key);
				CompoundTag per = entries.m_128469_(key);
				// 10 = compound tag type
				ListTag list = per.m_128437_("entries", 10);
				List<Entry> perList = new ArrayList<>();
				for (int i = 0; i < list.size(); i++)
					perList.add(Entry.load(list.m_128728_(i)));
				s.data.put(id, perList);
				s.names.put(id, per.m_128461_("name"));
			} catch (Exception e) {
				JujutsucraftaddonMod.LOGGER.warn("[JJKUR] CtHistoryStorage: failed to load entry — entry skipped", e);
			}
		}
		return s;
	}
}
