// Stand-in for Forge: ModConfig, one registered config (type, spec, owning mod and file name).
package net.minecraftforge.fml.config;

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
