package com.fensafen.jujutsucraftaddon.util;

/**
 * Candidate-ranking math for Wood Barrage aiming.
 * Direct hits are distance-only; indirect candidates inside the cone rank by angle, then distance.
 */
public final class WoodBarrageAimMath {
	private WoodBarrageAimMath() {
	}

	/**
	 * A NaN, infinite or under-0.1 distance is never in range.
	 */
	public static boolean inRange(double distance, double range) {
		return Double.isFinite(distance) && distance >= 0.1 && distance <= range;
	}

	/**
	 * Lower scores rank first; positive infinity rejects the candidate. Direct scores never exceed
	 * range and indirect scores always do, so any direct hit outranks any indirect one. For
	 * indirect hits, one radian is worth range and distance only breaks ties. With range 20, 0.1
	 * rad and distance 10 the score is 20 + 2 + 0.01 = 22.01.
	 */
	public static double score(double distance, double dotAlignment, double cone, double range, boolean direct) {
		if (!inRange(distance, range) || !Double.isFinite(dotAlignment))
			return Double.POSITIVE_INFINITY;
		if (!direct && dotAlignment < Math.cos(Math.toRadians(cone)))
			return Double.POSITIVE_INFINITY;
		// The clamp keeps acos defined when rounding pushes the dot product slightly past ±1.
		return direct ? distance
				: range + Math.acos(Math.max(-1.0, Math.min(1.0, dotAlignment))) * range + distance * 1.0E-3;
	}
}
