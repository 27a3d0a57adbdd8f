// Stand-in for Forge: ForgeConfigSpec, a mod's config values with their defaults, read from and written to its TOML file (night-config).
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.FileConfig;

import net.minecraftforge.fml.config.IConfigSpec;

/**
 * Each value starts at its default and keeps what set() gives it. When the mod loader loads the registered config
 * (ModLoadingContext.registerConfig), each value takes the one in the config's file (the default where the file's is
 * missing, of the wrong type or out of range) and isLoaded() turns true; get() works before that too and gives the
 * default. set() also puts the value in the file's data, save() writes the file.
 */
public class ForgeConfigSpec implements IConfigSpec<ForgeConfigSpec> {
	private final Map<List<String>, ConfigValue<?>> values;
	private final Map<List<String>, String> levelComments;
	private volatile boolean loaded;
	private volatile CommentedConfig childConfig;

	private ForgeConfigSpec(Map<List<String>, ConfigValue<?>> values, Map<List<String>, String> levelComments) {
		this.values = values;
		this.levelComments = levelComments;
	}

	@Override
	public void acceptConfig(CommentedConfig data) {
		childConfig = data;
		for (ConfigValue<?> v : values.values())
			v.load(data);
		loaded = true;
	}

	@Override
	public boolean isCorrect(CommentedConfig data) {
		for (ConfigValue<?> v : values.values())
			if (v.read(data.get(v.path)) == null)
				return false;
		return true;
	}

	@Override
	public int correct(CommentedConfig data) {
		int count = 0;
		levelComments.forEach((path, comment) -> data.setComment(path, comment));
		for (ConfigValue<?> v : values.values()) {
			if (v.read(data.get(v.path)) == null) {
				data.set(v.path, v.defaultValue);
				count++;
			}
			if (v.comment != null)
				data.setComment(v.path, v.comment);
		}
		return count;
	}

	/** Writes the values to the config's file (nothing before the config is loaded). */
	public void save() {
		if (childConfig instanceof FileConfig file)
			file.save();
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
		private final Map<List<String>, String> levelComments = new LinkedHashMap<>();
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
			return push(List.of(path.split("\\.")));
		}

		/** A comment given just before is the section's. */
		public Builder push(List<String> path) {
			currentPath.addAll(path);
			if (comment != null)
				levelComments.put(new ArrayList<>(currentPath), comment);
			comment = null;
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

		private <V, C extends ConfigValue<V>> C add(String path, C value, Predicate<Object> validator) {
			List<String> full = new ArrayList<>(currentPath);
			for (String part : path.split("\\."))
				full.add(part);
			if (values.containsKey(full))
				throw new IllegalArgumentException("Config value " + String.join(".", full) + " is defined twice");
			ConfigValue<?> cv = value;
			cv.path = Collections.unmodifiableList(full);
			cv.comment = comment;
			cv.validator = validator;
			comment = null;
			values.put(cv.path, cv);
			made.add(cv);
			return value;
		}

		public <T> ConfigValue<T> define(String path, T defaultValue) {
			return add(path, new ConfigValue<>(defaultValue), v -> true);
		}

		public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
			return add(path, new ConfigValue<>(defaultValue), validator);
		}

		public BooleanValue define(String path, boolean defaultValue) {
			return add(path, new BooleanValue(defaultValue), v -> true);
		}

		public IntValue defineInRange(String path, int defaultValue, int min, int max) {
			return add(path, new IntValue(defaultValue), v -> (Integer) v >= min && (Integer) v <= max);
		}

		public LongValue defineInRange(String path, long defaultValue, long min, long max) {
			return add(path, new LongValue(defaultValue), v -> (Long) v >= min && (Long) v <= max);
		}

		public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
			return add(path, new DoubleValue(defaultValue), v -> (Double) v >= min && (Double) v <= max);
		}

		public <T> ConfigValue<T> defineInList(String path, T defaultValue, Collection<? extends T> acceptableValues) {
			return add(path, new ConfigValue<>(defaultValue), acceptableValues::contains);
		}

		public ForgeConfigSpec build() {
			ForgeConfigSpec spec = new ForgeConfigSpec(new LinkedHashMap<>(values), new LinkedHashMap<>(levelComments));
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
		private Predicate<Object> validator;
		private ForgeConfigSpec spec;

		ConfigValue(T defaultValue) {
			this.defaultValue = defaultValue;
			this.value = defaultValue;
		}

		@Override
		public T get() {
			return value;
		}

		/** The value, also in the loaded file's data (written by save()). */
		public void set(T value) {
			this.value = value;
			CommentedConfig data = spec == null ? null : spec.childConfig;
			if (data != null)
				data.set(path, value);
		}

		/** Writes the config's file. */
		public void save() {
			if (spec != null)
				spec.save();
		}

		/** The value the file holds, as this value's type, or null when it is missing, of the wrong type or not valid. */
		@SuppressWarnings("unchecked")
		T read(Object raw) {
			Object v = raw;
			if (defaultValue instanceof Double)
				v = raw instanceof Number n ? n.doubleValue() : null;
			else if (defaultValue instanceof Integer)
				v = raw instanceof Number n && n.doubleValue() == n.intValue() ? n.intValue() : null;
			else if (defaultValue instanceof Long)
				v = raw instanceof Number n && n.doubleValue() == n.longValue() ? n.longValue() : null;
			else if (raw != null && !defaultValue.getClass().isInstance(raw))
				v = null;
			return v != null && validator.test(v) ? (T) v : null;
		}

		void load(CommentedConfig data) {
			T read = data == null ? null : read(data.get(path));
			value = read != null ? read : defaultValue;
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
