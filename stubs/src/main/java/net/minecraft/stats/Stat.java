// Stand-in for Minecraft: Stat, with only what the mod calls.
package net.minecraft.stats;

public class Stat<T> {
	private final StatType<T> type;
	private final T value;

	protected Stat(StatType<T> type, T value) {
		this.type = type;
		this.value = value;
	}

	/** getType */
	public StatType<T> m_12859_() {
		return type;
	}

	/** getValue */
	public T m_12867_() {
		return value;
	}
}
