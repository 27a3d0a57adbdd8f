// Stand-in for Forge: ModLoadingContext, where a mod registers its configs.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.fml.config.IConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

/**
 * Keeps every registered config. StandInModLoader loads them from their TOML files in the game's config folder (each
 * written from the spec's defaults when there is none; the spec then reports isLoaded) and posts
 * ModConfigEvent.Loading; a config registered after that step is loaded at once.
 */
public class ModLoadingContext {
	private static final ModLoadingContext INSTANCE = new ModLoadingContext();

	private final List<ModConfig> configs = new ArrayList<>();
	private String activeModId = "minecraft";
	private boolean configsLoaded;

	ModLoadingContext() {
	}

	public static ModLoadingContext get() {
		return INSTANCE;
	}

	public void registerConfig(ModConfig.Type type, IConfigSpec<?> spec) {
		add(new ModConfig(type, spec, activeModId));
	}

	public void registerConfig(ModConfig.Type type, IConfigSpec<?> spec, String fileName) {
		add(new ModConfig(type, spec, activeModId, fileName));
	}

	private void add(ModConfig config) {
		synchronized (configs) {
			configs.add(config);
		}
		if (configsLoaded)
			StandInModLoader.loadConfig(config);
	}

	/** Stand-in hook: the configs registered so far. */
	public List<ModConfig> getConfigs() {
		synchronized (configs) {
			return new ArrayList<>(configs);
		}
	}

	void setActiveModId(String modId) {
		this.activeModId = modId;
	}

	void setConfigsLoaded() {
		this.configsLoaded = true;
	}
}
