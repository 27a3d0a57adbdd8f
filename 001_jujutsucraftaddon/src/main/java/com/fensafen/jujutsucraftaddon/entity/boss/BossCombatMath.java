/*
 * Pure numeric helpers for boss phases, movement steps, move choice, domain ending and speed
 * capping.
 */
package com.fensafen.jujutsucraftaddon.entity.boss;

public final class BossCombatMath {
	private BossCombatMath() {}
	public static int phase(double health, double maximum) {
		// With a maximum of 100: health 30 gives phase 3, 65 gives 2 and 66 gives 1.
		return health <= maximum * 0.3 ? 3 : health <= maximum * 0.65 ? 2 : 1;
	}
	public static double step(double speed, double travelled, double maximum) {
		// Never exceeds the remaining distance and never goes negative, so travelling past the
		// maximum gives 0.
		return Math.max(0, Math.min(speed, maximum - travelled));
	}
	public static double priority(double base, boolean repeated, int repetitions, double randomUnit) {
		// Example: base 50, randomUnit 0.5 and a repeat with 2 repetitions give 50 + 6 - 45 = 11.
		return base + randomUnit * 12 - (repeated ? 25 + repetitions * 10 : 0);
	}
	public static boolean domainExpired(long age, int duration, double distanceSquared,
										double radius, double lostHealth, double maximumHealth, double breakFraction) {
		return age >= duration || distanceSquared > radius * radius
			|| lostHealth >= maximumHealth * breakFraction;
	}
	public static double speedScale(double x, double y, double z, double maximum) {
		double squared = x * x + y * y + z * z;
		// Example: velocity (6, 8, 0) with maximum 5 gives 5 / 10 = 0.5. Any speed at or under the
		// maximum gives 1.
		return squared > maximum * maximum ? maximum / Math.sqrt(squared) : 1.0;
	}
}
