/*
 * Raises an attack value to a floor set by grade: each grade id maps to a strength level and the
 * floor is 1 + 3*(level+1), e.g. grade 4, level 10 gives 34, and unknown ids use level 1, giving
 * 7.
 */
package com.fensafen.jujutsucraftaddon.util;

/**
 * Grade-based attack: each grade has a fixed strength level and
 * gradeAtk = 1 + 3*(strengthLevel+1).
 */
public final class ModuleYujiGradeAtk {

	private ModuleYujiGradeAtk() {
	}

	public static double gradeAtk(int gradeId) {
		int strengthLevel;
		switch (gradeId) {
			case 1 -> strengthLevel = 3;
			case 2 -> strengthLevel = 6;
			case 3 -> strengthLevel = 8;
			case 4 -> strengthLevel = 10;
			case 5 -> strengthLevel = 12;
			case 6 -> strengthLevel = 19;
			default -> strengthLevel = 1;
		}
		return 1d + 3d * (strengthLevel + 1);
	}

	public static double effectiveAtk(double realAtk, int gradeId, boolean enabled) {
		realAtk = Math.max(0, realAtk);
		// Negative input becomes 0; when enabled the result is never below the grade floor and
		// never lowered.
		return enabled ? Math.max(realAtk, gradeAtk(gradeId)) : realAtk;
	}
}
