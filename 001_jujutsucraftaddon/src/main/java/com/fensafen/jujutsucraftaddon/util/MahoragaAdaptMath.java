package com.fensafen.jujutsucraftaddon.util;

/** Pure Mahoraga adaptation bookkeeping. */
public final class MahoragaAdaptMath {
	/**
	 * Damage keys complete at 10, timed keys at 100.
	 */
	public static final double DAMAGE_COMPLETE = 10;
	public static final double TECHNIQUE_COMPLETE = 100;
	public static final double WORLD_CUT_MASTERY = 1000;
	public static final String INFINITY = "skill205";
	public static final String VOID = "domain2";

	private MahoragaAdaptMath() {}

	/** Skills, domains and toLiving use the timed threshold; everything else the damage threshold. */
	public static boolean timed(String key) {
		// The whole key must match: "skill205" and "domain2" are timed, but "skill" and "skillA"
		// are not.
		return key.matches("(?:skill|domain)[0-9]+") || "toLiving".equals(key);
	}

	public static double complete(String key) {
		return timed(key) ? TECHNIQUE_COMPLETE : DAMAGE_COMPLETE;
	}

	public static String category(String key) {
		if (!timed(key))
			return "";
		if (key.startsWith("domain"))
			return "domain";
		return key.startsWith("skill") ? "skill" : "toLiving";
	}

	/** First key that has started but not completed adapting, or empty. */
	public static String focus(Counters counters) {
		for (String key : counters.keys()) {
			double progress = counters.get(key);
			// Keys at 0 or already at their threshold never count as the focus. Which key wins
			// depends on the order of keys().
			if (progress > 0 && progress < complete(key))
				return key;
		}
		return "";
	}

	/** First started but unfinished key within the given category, or empty. */
	public static String focus(Counters counters, String category) {
		if (category.isEmpty())
			return "";
		for (String key : counters.keys()) {
			if (!category.equals(category(key)))
				continue;
			double progress = counters.get(key);
			if (progress > 0 && progress < complete(key))
				return key;
		}
		return "";
	}

	/** Focus mode 2 and above blocks globally; lower modes block within the key's category. */
	public static String blocker(Counters counters, String key, int focusMode) {
		// Damage keys have category "", so below mode 2 they are never blocked.
		return focusMode >= 2 ? focus(counters) : focus(counters, category(key));
	}

	public static boolean allowed(Counters counters, String key, int focusMode) {
		// Mode 0 or lower, or an already completed key, is always allowed.
		if (focusMode <= 0 || counters.get(key) >= complete(key))
			return true;
		String focus = blocker(counters, key, focusMode);
		// The focused key itself may keep adapting.
		return focus.isEmpty() || focus.equals(key);
	}

	/** Linearly goes from 1 down to finalFraction as progress reaches complete. */
	public static double fraction(double progress, double complete, double finalFraction) {
		// Example: progress 50, complete 100, finalFraction 0.2 gives 1 - 0.8 * 0.5 = 0.6. The
		// ratio is clamped to the range 0 to 1.
		double ratio = Math.min(1, Math.max(0, progress / complete));
		return 1 - (1 - finalFraction) * ratio;
	}

	public static double advance(double progress, double increment, double complete) {
		// Progress is capped at complete; the lower end is not clamped.
		return Math.min(complete, progress + increment);
	}

	/** Completed Infinity adaptation also completes the void domain; returns whether it was applied. */
	public static boolean inheritInfinity(Counters counters) {
		// Returns true only on the call that raises the void domain to 100, so callers can act on
		// it once.
		if (counters.get(INFINITY) < TECHNIQUE_COMPLETE || counters.get(VOID) >= TECHNIQUE_COMPLETE)
			return false;
		counters.put(VOID, TECHNIQUE_COMPLETE);
		return true;
	}

	public interface Counters {
		Iterable<String> keys();
		double get(String key);
		void put(String key, double value);
	}
}
