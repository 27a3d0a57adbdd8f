// Stand-in for Minecraft: ResourceKey, with only what the mod calls.
package net.minecraft.resources;

public class ResourceKey<T> {
	protected ResourceKey() {
	}

	// One key per (registry, location), so keys compare with ==.
	private static final java.util.Map<String, ResourceKey<?>> KEYS = new java.util.HashMap<>();
	private ResourceLocation registryName;
	private ResourceLocation location;

	/** create: the key of a location in a registry. */
	@SuppressWarnings("unchecked")
	public static <T> ResourceKey<T> m_135785_(ResourceKey<? extends net.minecraft.core.Registry<T>> registryKey, ResourceLocation location) {
		return (ResourceKey<T>) intern(registryKey.location, location);
	}

	/** createRegistryKey: the key of a registry (in the root registry "minecraft:root"). */
	@SuppressWarnings("unchecked")
	public static <T> ResourceKey<net.minecraft.core.Registry<T>> m_135788_(ResourceLocation location) {
		return (ResourceKey<net.minecraft.core.Registry<T>>) intern(new ResourceLocation("minecraft", "root"), location);
	}

	private static ResourceKey<?> intern(ResourceLocation registryName, ResourceLocation location) {
		synchronized (KEYS) {
			return KEYS.computeIfAbsent(registryName + " / " + location, k -> {
				ResourceKey<?> key = new ResourceKey<>();
				key.registryName = registryName;
				key.location = location;
				return key;
			});
		}
	}

	/** location. */
	public ResourceLocation m_135782_() {
		return location;
	}

	@Override
	public String toString() {
		return "ResourceKey[" + registryName + " / " + location + "]";
	}
	public ResourceLocation location() {
		return m_135782_();
	}

	public static <T> ResourceKey<T> create(ResourceKey<? extends net.minecraft.core.Registry<T>> registryKey, ResourceLocation location) {
		return m_135785_(registryKey, location);
	}
}
