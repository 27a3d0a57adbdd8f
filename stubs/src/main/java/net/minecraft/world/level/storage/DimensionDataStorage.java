// Stand-in for Minecraft: DimensionDataStorage, a world's SavedData by name; saved as data/NAME.dat in the world folder when it has one, else kept in memory.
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
	/** The world's data folder (NAME.dat files), or null: the tags stay in memory. */
	private final java.io.File dataFolder;

	public DimensionDataStorage() {
		this.dataFolder = null;
	}

	/** A storage that reads and writes its data as NAME.dat (compressed NBT, the data under "data") in the folder, as Minecraft's. */
	public DimensionDataStorage(java.io.File dataFolder) {
		this.dataFolder = dataFolder;
	}

	/** Stand-in: a storage that finds the tags a previous storage saved (a world loaded again). */
	public DimensionDataStorage(Map<String, CompoundTag> savedTags) {
		this.dataFolder = null;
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
		if (data == null && !saved.containsKey(name) && dataFolder != null) {
			java.io.File file = new java.io.File(dataFolder, name + ".dat");
			if (file.exists()) {
				try {
					saved.put(name, net.minecraft.nbt.NbtIo.m_128937_(file).m_128469_("data"));
				} catch (java.io.IOException e) {
					org.slf4j.LoggerFactory.getLogger(DimensionDataStorage.class).error("Error loading saved data: {}", name, e);
				}
			}
		}
		if (data == null && saved.containsKey(name)) {
			data = load.apply(saved.get(name));
			if (data != null)
				cache.put(name, data);
		}
		return data;
	}

	/** save: each dirty instance is written into its tag (and its file, when the storage has a folder). */
	public synchronized void m_78151_() {
		for (Map.Entry<String, SavedData> e : cache.entrySet()) {
			if (e.getValue().m_77764_()) {
				CompoundTag tag = e.getValue().m_7176_(new CompoundTag());
				saved.put(e.getKey(), tag);
				e.getValue().m_77760_(false);
				if (dataFolder != null) {
					CompoundTag file = new CompoundTag();
					file.m_128365_("data", tag);
					try {
						java.nio.file.Files.createDirectories(dataFolder.toPath());
						net.minecraft.nbt.NbtIo.m_128944_(file, new java.io.File(dataFolder, e.getKey() + ".dat"));
					} catch (java.io.IOException ex) {
						org.slf4j.LoggerFactory.getLogger(DimensionDataStorage.class).error("Could not save data {}", e.getKey(), ex);
					}
				}
			}
		}
	}

	public <T extends SavedData> T computeIfAbsent(Function<CompoundTag, T> load, Supplier<T> create, String name) {
		return m_164861_(load, create, name);
	}

}
