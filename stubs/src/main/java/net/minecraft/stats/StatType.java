// Stand-in for Minecraft: StatType, with only what the mod calls.
package net.minecraft.stats;

import java.util.IdentityHashMap;
import java.util.Map;

public class StatType<T> {
	private final Map<T, Stat<T>> map = new IdentityHashMap<>();

	public StatType() {
	}

	/** get: the stat of the value. */
	public synchronized Stat<T> m_12902_(T value) {
		return map.computeIfAbsent(value, v -> new Stat<>(this, v));
	}
}
