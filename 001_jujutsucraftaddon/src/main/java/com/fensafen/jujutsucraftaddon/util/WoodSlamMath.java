/*
 * Pure geometry for a wood slam: a four-point flight path, a flight time, the distance from a
 * point to an axis-aligned box, and damage that fades with that distance.
 */
package com.fensafen.jujutsucraftaddon.util;

/** Pure wood slam aim/impact formulas, independent from Minecraft entity state. */
public final class WoodSlamMath {
	private WoodSlamMath() {}

	/**
	 * Points are the start, a point 35% of the way across in x and z lifted apexLift above the
	 * start, a point dropHeight above the target, and the target; start (0,0,0), target (10,0,20),
	 * lift 5 and drop 3 give (3.5,5,7) and (10,3,20).
	 */
	public static double[][] curve(double[] start, double[] target, double apexLift, double dropHeight) {
		return new double[][]{start.clone(),
				{start[0] + (target[0]-start[0]) * .35, start[1] + apexLift, start[2] + (target[2]-start[2]) * .35},
				{target[0], target[1] + dropHeight, target[2]}, target.clone()};
	}

	public static double duration(double[] lengths, double speed, double minimumTicks) {
		return Math.max(minimumTicks, lengths[lengths.length-1] / speed);
	}

	public static double[] closestPoint(double[] point, double[] min, double[] max) {
		double[] result = new double[3];
		for (int axis = 0; axis < 3; axis++) result[axis] = Math.max(min[axis], Math.min(max[axis], point[axis]));
		return result;
	}

	public static double distance(double[] point, double[] min, double[] max) {
		double[] closest = closestPoint(point, min, max);
		return Math.sqrt(Math.pow(point[0]-closest[0], 2) + Math.pow(point[1]-closest[1], 2) + Math.pow(point[2]-closest[2], 2));
	}

	public static double falloff(double distance, double radius, double exponent) {
		// Non-finite input, a negative distance, a non-positive radius or exponent, or a distance
		// at or past the radius all give 0; distance 2, radius 4 and exponent 2 give 0.75.
		if (!Double.isFinite(distance) || !Double.isFinite(radius) || !Double.isFinite(exponent) || distance < 0 || radius <= 0 || exponent <= 0 || distance >= radius) return 0;
		return 1 - Math.pow(distance / radius, exponent);
	}

	public static double damageAt(double rawDamage, double distance, double radius, double exponent) {
		return rawDamage * falloff(distance, radius, exponent);
	}
}
