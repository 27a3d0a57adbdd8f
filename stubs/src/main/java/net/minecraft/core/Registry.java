// Stand-in for Minecraft: Registry, with only what the mod calls.
package net.minecraft.core;

public interface Registry<T> {
	/** getKey */
	default net.minecraft.resources.ResourceLocation m_7981_(T value) {
		return null;
	}

	/** getHolderOrThrow */
	default Holder.Reference<T> m_246971_(net.minecraft.resources.ResourceKey<T> key) {
		return m_203636_(key).orElseThrow(() -> new IllegalStateException("Missing key in registry: " + key));
	}

	/** getHolder */
	default java.util.Optional<Holder.Reference<T>> m_203636_(net.minecraft.resources.ResourceKey<T> key) {
		// Empty in this stub unless overridden, whereas Minecraft's registries look the key up.
		return java.util.Optional.empty();
	}

	default Holder.Reference<T> getHolderOrThrow(net.minecraft.resources.ResourceKey<T> key) {
		return m_246971_(key);
	}
}
