// Stand-in for Forge: ModConfig, one registered config (type, spec, owning mod and file name) and its TOML file.
package net.minecraftforge.fml.config;

import java.nio.file.Files;
import java.nio.file.Path;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import org.slf4j.LoggerFactory;

public class ModConfig {
	private final Type type;
	private final IConfigSpec<?> spec;
	private final String modId;
	private final String fileName;

	public ModConfig(Type type, IConfigSpec<?> spec, String modId, String fileName) {
		this.type = type;
		this.spec = spec;
		this.modId = modId;
		this.fileName = fileName;
	}

	public ModConfig(Type type, IConfigSpec<?> spec, String modId) {
		this(type, spec, modId, modId + "-" + type.extension() + ".toml");
	}

	public Type getType() {
		return type;
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * Stand-in hook: reads the config's TOML file in the folder; when there is none, or it lacks a value of the spec or
	 * holds one that is not valid, the spec puts its defaults (with their comments) in and the file is written.
	 */
	public CommentedFileConfig standInLoad(Path folder) {
		Path file = folder.resolve(fileName);
		boolean existed = Files.exists(file);
		CommentedFileConfig data = CommentedFileConfig.builder(file, TomlFormat.instance()).preserveInsertionOrder().build();
		data.load();
		if (!spec.isCorrect(data)) {
			int corrected = spec.correct(data);
			data.save();
			if (existed)
				LoggerFactory.getLogger(ModConfig.class).warn("Config file {}: {} missing or invalid values set to their defaults", file, corrected);
		}
		return data;
	}

	@SuppressWarnings("unchecked")
	public <T extends IConfigSpec<T>> IConfigSpec<T> getSpec() {
		return (IConfigSpec<T>) spec;
	}

	public enum Type {
		COMMON, CLIENT, SERVER;

		public String extension() {
			return name().toLowerCase(java.util.Locale.ROOT);
		}
	}
}
