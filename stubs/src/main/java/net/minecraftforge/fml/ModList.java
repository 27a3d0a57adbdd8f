// Stand-in for Forge: ModList, the mods that are loaded.
package net.minecraftforge.fml;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraftforge.fml.loading.moddiscovery.ModFile;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;

/** Holds "minecraft", "forge" and each mod StandInModLoader finds (with the folder or jar it came from). */
public class ModList {
	private static final ModList INSTANCE = new ModList();

	private final Map<String, ModFileInfo> mods = new LinkedHashMap<>();

	ModList() {
		mods.put("minecraft", null);
		mods.put("forge", null);
	}

	public static ModList get() {
		return INSTANCE;
	}

	public synchronized boolean isLoaded(String modId) {
		return mods.containsKey(modId);
	}

	/** The file info of a loaded mod, null for an unknown id (and for minecraft and forge). */
	public synchronized ModFileInfo getModFileById(String modId) {
		return mods.get(modId);
	}

	public synchronized int size() {
		return mods.size();
	}

	/** Stand-in hook: marks a mod as loaded; source is its folder or jar, or null. */
	public synchronized void addLoadedMod(String modId, Path source) {
		mods.put(modId, source == null ? null : new ModFileInfo(new ModFile(source)));
	}
}
