// Stand-in for Minecraft: RegistryAccess, with only what the mod calls.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface RegistryAccess {
	/** registryOrThrow */
	default <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
		return MappedRegistry.standIn(key);
	}

	default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
		return m_175515_(key);
	}

	/** The stand-in game's registries (the same for every level). */
	RegistryAccess STAND_IN = new RegistryAccess() {
	};
}
