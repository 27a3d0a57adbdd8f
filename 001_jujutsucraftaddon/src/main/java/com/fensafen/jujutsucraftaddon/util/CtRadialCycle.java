/*
 * Collects entries by calling advance repeatedly. It stops at a null, at a slot number already
 * seen, or after MAX_STEPS calls.
 */
package com.fensafen.jujutsucraftaddon.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

public final class CtRadialCycle {
	public static final int MAX_STEPS = 64;

	private CtRadialCycle() {
	}

	public static <T> List<T> collect(Supplier<T> advance, ToIntFunction<T> slot) {
		ArrayList<T> result = new ArrayList<>();
		HashSet<Integer> seen = new HashSet<>();
		for (int step = 0; step < MAX_STEPS; step++) {
			T entry = advance.get();
			// Example: slots 3, 7, 3 give a list of the first two entries only.
			if (entry == null || !seen.add(slot.applyAsInt(entry)))
				break;
			result.add(entry);
		}
		return result;
	}
}
