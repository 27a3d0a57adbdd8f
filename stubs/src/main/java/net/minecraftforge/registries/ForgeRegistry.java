// Stand-in for Forge: ForgeRegistry, the IForgeRegistry implementation (insertion-ordered maps), and the table of registries by name.
package net.minecraftforge.registries;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Keeps each registry as an insertion-ordered name-to-value map and an identity map from value
 * back to name, both changed together under the registry's lock, plus a static table of every
 * registry by name; unlike Forge, entries get no numeric ids and nothing freezes a registry
 * against later registration.
 */
public class ForgeRegistry<V> implements IForgeRegistry<V> {
	private static final Map<ResourceLocation, ForgeRegistry<?>> REGISTRIES = new LinkedHashMap<>();

	private final ResourceLocation name;
	private final ResourceLocation defaultKey;
	private final Map<ResourceLocation, V> byName = new LinkedHashMap<>();
	private final Map<V, ResourceLocation> byValue = new IdentityHashMap<>();
	private ResourceKey<Registry<V>> key;

	ForgeRegistry(ResourceLocation name, ResourceLocation defaultKey) {
		this.name = name;
		this.defaultKey = defaultKey;
	}

	/** The registry with this name, made empty (and without default) the first time it is asked for. */
	@SuppressWarnings("unchecked")
	public static <V> ForgeRegistry<V> getOrCreate(ResourceLocation name) {
		// The registries of ForgeRegistries come first, with their default keys.
		ForgeRegistries.init();
		synchronized (REGISTRIES) {
			return (ForgeRegistry<V>) REGISTRIES.computeIfAbsent(name, n -> new ForgeRegistry<>(n, null));
		}
	}

	static <V> ForgeRegistry<V> create(String name, String defaultKey) {
		ResourceLocation rl = new ResourceLocation("minecraft", name);
		ForgeRegistry<V> reg = new ForgeRegistry<>(rl, defaultKey == null ? null : new ResourceLocation("minecraft", defaultKey));
		synchronized (REGISTRIES) {
			REGISTRIES.put(rl, reg);
		}
		return reg;
	}

	/** Every registry made so far, in the order made. */
	public static List<ForgeRegistry<?>> all() {
		synchronized (REGISTRIES) {
			return new ArrayList<>(REGISTRIES.values());
		}
	}

	@Override
	public synchronized ResourceKey<Registry<V>> getRegistryKey() {
		if (key == null)
			key = ResourceKey.m_135788_(name);
		return key;
	}

	@Override
	public ResourceLocation getRegistryName() {
		return name;
	}

	@Override
	public void register(String key, V value) {
		register(new ResourceLocation(key), value);
	}

	@Override
	public synchronized void register(ResourceLocation key, V value) {
		if (key == null || value == null)
			throw new IllegalArgumentException("Cannot register a null name or value in " + name + ": " + key);
		if (byName.containsKey(key))
			throw new IllegalArgumentException("The name " + key + " is already registered in " + name);
		if (byValue.containsKey(value))
			throw new IllegalArgumentException("The object " + value + " is already registered in " + name + " as " + byValue.get(value));
		byName.put(key, value);
		byValue.put(value, key);
	}

	@Override
	public synchronized boolean containsKey(ResourceLocation key) {
		return byName.containsKey(key);
	}

	@Override
	public synchronized boolean containsValue(V value) {
		return byValue.containsKey(value);
	}

	@Override
	public synchronized boolean isEmpty() {
		return byName.isEmpty();
	}

	@Override
	public synchronized V getValue(ResourceLocation key) {
		V v = byName.get(key);
		return v == null && defaultKey != null ? byName.get(defaultKey) : v;
	}

	/** The value registered under the key, without the default. */
	public synchronized V getRaw(ResourceLocation key) {
		return byName.get(key);
	}

	@Override
	public synchronized ResourceLocation getKey(V value) {
		ResourceLocation k = byValue.get(value);
		return k == null ? defaultKey : k;
	}

	@Override
	public synchronized Optional<ResourceKey<V>> getResourceKey(V value) {
		ResourceLocation k = byValue.get(value);
		return k == null ? Optional.empty() : Optional.of(ResourceKey.m_135785_(getRegistryKey(), k));
	}

	@Override
	public ResourceLocation getDefaultKey() {
		return defaultKey;
	}

	@Override
	public synchronized Set<ResourceLocation> getKeys() {
		return Collections.unmodifiableSet(new LinkedHashSet<>(byName.keySet()));
	}

	@Override
	public synchronized Collection<V> getValues() {
		return Collections.unmodifiableList(new ArrayList<>(byName.values()));
	}

	@Override
	public synchronized Set<Map.Entry<ResourceKey<V>, V>> getEntries() {
		Set<Map.Entry<ResourceKey<V>, V>> out = new LinkedHashSet<>();
		ResourceKey<Registry<V>> reg = getRegistryKey();
		for (Map.Entry<ResourceLocation, V> e : byName.entrySet())
			out.add(new AbstractMap.SimpleImmutableEntry<>(ResourceKey.m_135785_(reg, e.getKey()), e.getValue()));
		return Collections.unmodifiableSet(out);
	}

	@Override
	public Iterator<V> iterator() {
		return getValues().iterator();
	}

	@Override
	public String toString() {
		return "ForgeRegistry[" + name + "]";
	}
}
