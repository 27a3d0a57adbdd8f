// Stand-in for Forge: ForgeConfigSpec, a mod's config values with their defaults; no TOML file is read or written.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraftforge.fml.config.IConfigSpec;

/**
 * Each value starts at its default and keeps what set() gives it. isLoaded() turns true when the mod loader loads the
 * registered config (ModLoadingContext.registerConfig); get() works before that too and gives the default.
 */
public class ForgeConfigSpec implements IConfigSpec<ForgeConfigSpec> {
	private final Map<List<String>, ConfigValue<?>> values;
	private volatile boolean loaded;

	private ForgeConfigSpec(Map<List<String>, ConfigValue<?>> values) {
		this.values = values;
	}

	@Override
	public void acceptConfig(Object data) {
		loaded = true;
	}

	@Override
	public boolean isLoaded() {
		return loaded;
	}

	/** Stand-in: the values by their dotted path ("section.key"). */
	public Map<String, ConfigValue<?>> getValues() {
		Map<String, ConfigValue<?>> out = new LinkedHashMap<>();
		values.forEach((path, v) -> out.put(String.join(".", path), v));
		return Collections.unmodifiableMap(out);
	}

	public static class Builder {
		private final List<String> currentPath = new ArrayList<>();
		private final Map<List<String>, ConfigValue<?>> values = new LinkedHashMap<>();
		private final List<ConfigValue<?>> made = new ArrayList<>();
		private String comment;

		public Builder() {
		}

		public Builder comment(String comment) {
			this.comment = comment;
			return this;
		}

		public Builder comment(String... comment) {
			this.comment = String.join("\n", comment);
			return this;
		}

		public Builder translation(String translationKey) {
			return this;
		}

		public Builder push(String path) {
			comment = null;
			for (String part : path.split("\\."))
				currentPath.add(part);
			return this;
		}

		public Builder push(List<String> path) {
			comment = null;
			currentPath.addAll(path);
			return this;
		}

		public Builder pop() {
			return pop(1);
		}

		public Builder pop(int count) {
			if (count > currentPath.size())
				throw new IllegalArgumentException("Attempted to pop " + count + " elements when only " + currentPath.size() + " elements on the stack");
			for (int i = 0; i < count; i++)
				currentPath.remove(currentPath.size() - 1);
			return this;
		}

		private <V, C extends ConfigValue<V>> C add(String path, C value) {
			List<String> full = new ArrayList<>(currentPath);
			for (String part : path.split("\\."))
				full.add(part);
			if (values.containsKey(full))
				throw new IllegalArgumentException("Config value " + String.join(".", full) + " is defined twice");
			ConfigValue<?> cv = value;
			cv.path = Collections.unmodifiableList(full);
			cv.comment = comment;
			comment = null;
			values.put(cv.path, cv);
			made.add(cv);
			return value;
		}

		public <T> ConfigValue<T> define(String path, T defaultValue) {
			return add(path, new ConfigValue<>(defaultValue));
		}

		public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
			return add(path, new ConfigValue<>(defaultValue));
		}

		public BooleanValue define(String path, boolean defaultValue) {
			return add(path, new BooleanValue(defaultValue));
		}

		public IntValue defineInRange(String path, int defaultValue, int min, int max) {
			return add(path, new IntValue(defaultValue));
		}

		public LongValue defineInRange(String path, long defaultValue, long min, long max) {
			return add(path, new LongValue(defaultValue));
		}

		public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
			return add(path, new DoubleValue(defaultValue));
		}

		public <T> ConfigValue<T> defineInList(String path, T defaultValue, Collection<? extends T> acceptableValues) {
			return add(path, new ConfigValue<>(defaultValue));
		}

		public ForgeConfigSpec build() {
			ForgeConfigSpec spec = new ForgeConfigSpec(new LinkedHashMap<>(values));
			for (ConfigValue<?> v : made)
				v.spec = spec;
			return spec;
		}
	}

	public static class ConfigValue<T> implements Supplier<T> {
		private final T defaultValue;
		private volatile T value;
		private List<String> path;
		private String comment;
		private ForgeConfigSpec spec;

		ConfigValue(T defaultValue) {
			this.defaultValue = defaultValue;
			this.value = defaultValue;
		}

		@Override
		public T get() {
			return value;
		}

		public void set(T value) {
			this.value = value;
		}

		/** No file here: nothing to write. */
		public void save() {
		}

		public List<String> getPath() {
			return path;
		}

		public ForgeConfigSpec getSpec() {
			return spec;
		}

		@Override
		public String toString() {
			return String.join(".", path) + "=" + value;
		}
	}

	public static class BooleanValue extends ConfigValue<Boolean> {
		BooleanValue(boolean defaultValue) {
			super(defaultValue);
		}
	}

	public static class IntValue extends ConfigValue<Integer> {
		IntValue(int defaultValue) {
			super(defaultValue);
		}
	}

	public static class LongValue extends ConfigValue<Long> {
		LongValue(long defaultValue) {
			super(defaultValue);
		}
	}

	public static class DoubleValue extends ConfigValue<Double> {
		DoubleValue(double defaultValue) {
			super(defaultValue);
		}
	}

	public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
		EnumValue(T defaultValue) {
			super(defaultValue);
		}
	}
}
