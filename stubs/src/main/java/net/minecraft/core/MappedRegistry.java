// Stand-in for Minecraft: MappedRegistry, a registry whose entries are made when first asked for.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.resources.ResourceKey;

public class MappedRegistry<T> implements Registry<T> {
	// The registries of the stand-in game, one per registry key, shared by every level.
	private static final Map<ResourceKey<?>, MappedRegistry<?>> REGISTRIES = new HashMap<>();

	private final ResourceKey<? extends Registry<T>> key;
	private final Function<ResourceKey<T>, T> factory;
	private final Map<ResourceKey<T>, Holder.Reference<T>> holders = new HashMap<>();
	private final Map<T, ResourceKey<T>> keys = new HashMap<>();

	public MappedRegistry(ResourceKey<? extends Registry<T>> key, Function<ResourceKey<T>, T> factory) {
		this.key = key;
		this.factory = factory;
	}

	/** The stand-in game's registry of a key. Damage types are made on demand; other entries hold no value. */
	@SuppressWarnings("unchecked")
	public static <E> MappedRegistry<E> standIn(ResourceKey<? extends Registry<? extends E>> registryKey) {
		synchronized (REGISTRIES) {
			return (MappedRegistry<E>) REGISTRIES.computeIfAbsent(registryKey, k -> {
				Function<ResourceKey<Object>, Object> factory = entry -> null;
				if (k == net.minecraft.core.registries.Registries.f_268580_)
					factory = entry -> new net.minecraft.world.damagesource.DamageType(entry.m_135782_().m_135815_(), 0.1F);
				return new MappedRegistry<Object>((ResourceKey<? extends Registry<Object>>) (ResourceKey<?>) k, factory);
			});
		}
	}

	@Override
	public synchronized Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> entry) {
		Holder.Reference<T> holder = holders.get(entry);
		if (holder == null) {
			T value = factory.apply(entry);
			holder = new Holder.Reference<>(entry, value);
			holders.put(entry, holder);
			if (value != null)
				keys.put(value, entry);
		}
		return Optional.of(holder);
	}

	@Override
	public synchronized net.minecraft.resources.ResourceLocation m_7981_(T value) {
		ResourceKey<T> k = keys.get(value);
		return k == null ? null : k.m_135782_();
	}
}
