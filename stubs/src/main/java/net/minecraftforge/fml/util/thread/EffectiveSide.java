// Stand-in for Forge: EffectiveSide, the logical side of the running code.
package net.minecraftforge.fml.util.thread;

import net.minecraftforge.fml.LogicalSide;

/**
 * The side set by {@link #set} on this thread (the stand-in's SimpleChannel sets it while a handler runs);
 * otherwise SERVER on a thread named "Server thread" and CLIENT elsewhere, as Forge decides by thread.
 */
public final class EffectiveSide {
	private static final ThreadLocal<LogicalSide> CURRENT = new ThreadLocal<>();

	private EffectiveSide() {
	}

	public static LogicalSide get() {
		LogicalSide side = CURRENT.get();
		if (side != null)
			return side;
		return "Server thread".equals(Thread.currentThread().getName()) ? LogicalSide.SERVER : LogicalSide.CLIENT;
	}

	/** Stand-in hook: sets this thread's side (null goes back to the thread rule); returns the side set before. */
	public static LogicalSide set(LogicalSide side) {
		LogicalSide before = CURRENT.get();
		if (side == null)
			CURRENT.remove();
		else
			CURRENT.set(side);
		return before;
	}
}
