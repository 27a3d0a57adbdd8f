// Stand-in for Forge: IForgeRegistry, a registry of game objects keyed by ResourceLocation.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> extends Iterable<V> {
	ResourceKey<Registry<V>> getRegistryKey();

	ResourceLocation getRegistryName();

	void register(String key, V value);

	void register(ResourceLocation key, V value);

	boolean containsKey(ResourceLocation key);

	boolean containsValue(V value);

	boolean isEmpty();

	/** The value for a key; for an unknown key the default value (items and blocks: minecraft:air) or null. */
	V getValue(ResourceLocation key);

	/** The key of a value; for an unknown value the default key or null. */
	ResourceLocation getKey(V value);

	Optional<ResourceKey<V>> getResourceKey(V value);

	ResourceLocation getDefaultKey();

	Set<ResourceLocation> getKeys();

	Collection<V> getValues();

	Set<Map.Entry<ResourceKey<V>, V>> getEntries();
}
