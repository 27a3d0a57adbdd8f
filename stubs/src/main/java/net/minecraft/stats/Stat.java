// Stand-in for Minecraft: Stat, with only what the mod calls.
package net.minecraft.stats;

public class Stat<T> {
	private final StatType<T> type;
	private final T value;

	protected Stat(StatType<T> type, T value) {
		this.type = type;
		this.value = value;
	}

}
