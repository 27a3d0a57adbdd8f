// Stand-in for Minecraft: DimensionDataStorage, a world's SavedData by name; saving keeps the tags in memory (no files).
package net.minecraft.world.level.storage;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * One instance per name: computeIfAbsent loads it from a saved tag when there is one (see the constructor taking
 * saved tags), else creates it. m_78151_ (save) writes each dirty instance into its tag and clears the dirty flag.
 */
public class DimensionDataStorage {
	private final Map<String, SavedData> cache = new LinkedHashMap<>();
	private final Map<String, CompoundTag> saved = new HashMap<>();

	public DimensionDataStorage() {
	}

	/** Stand-in: a storage that finds the tags a previous storage saved (a world loaded again). */
	public DimensionDataStorage(Map<String, CompoundTag> savedTags) {
		saved.putAll(savedTags);
	}

	/** computeIfAbsent. */
	@SuppressWarnings("unchecked")
	public synchronized <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
		T data = (T) cache.get(name);
		if (data == null) {
			data = m_164858_(load, name);
			if (data == null) {
				data = create.get();
				cache.put(name, data);
			}
		}
		return data;
	}

	/** get: the instance under the name, loaded from its saved tag if needed; null if there is neither. */
	@SuppressWarnings("unchecked")
	public synchronized <T extends SavedData> T m_164858_(Function<CompoundTag, T> load, String name) {
		T data = (T) cache.get(name);
		if (data == null && saved.containsKey(name)) {
			data = load.apply(saved.get(name));
			if (data != null)
				cache.put(name, data);
		}
		return data;
	}

	/** set. */
	public synchronized void m_164855_(String name, SavedData data) {
		cache.put(name, data);
	}

	/** save: each dirty instance is written into its tag. */
	public synchronized void m_78151_() {
		for (Map.Entry<String, SavedData> e : cache.entrySet()) {
			if (e.getValue().m_77764_()) {
				saved.put(e.getKey(), e.getValue().m_7176_(new CompoundTag()));
				e.getValue().m_77760_(false);
			}
		}
	}

	public <T extends SavedData> T computeIfAbsent(Function<CompoundTag, T> load, Supplier<T> create, String name) {
		return m_164861_(load, create, name);
	}

	/** Stand-in: the tags saved so far, by name (to hand to a new storage). */
	public synchronized Map<String, CompoundTag> getSavedTags() {
		return Collections.unmodifiableMap(new HashMap<>(saved));
	}
}
