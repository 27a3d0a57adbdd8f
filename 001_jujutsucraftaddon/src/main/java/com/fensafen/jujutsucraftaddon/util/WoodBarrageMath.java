package com.fensafen.jujutsucraftaddon.util;

/**
 * Wood Barrage charge scaling and Bezier path helpers.
 */
public final class WoodBarrageMath {
	private WoodBarrageMath() {
	}

	public static int count(double charge, int min, int max) {
		// The 1e-9 keeps a blend landing just below a whole number from being floored one too low.
		return (int) Math.floor(WoodShootingMath.blend(min, max, charge) + 1.0e-9);
	}

	public static double budget(double min, double charge, double fullBonus) {
		return min * WoodShootingMath.blend(1, 1 + fullBonus, charge);
	}

	/**
	 * Cumulative arc lengths at Bezier parameters 0/64 through 64/64, so that a length
	 * fraction can be converted back to a curve parameter.
	 */
	public static double[] lengths(double[][] p) {
		// 65 entries cover 64 chord segments, and result[0] stays 0.
		double[] result = new double[65];
		double[] previous = curve(p, 0d);
		for (int i = 1; i < result.length; i++) {
			double[] next = curve(p, i / 64d);
			double d = 0d;
			for (int axis = 0; axis < 3; axis++)
				d += Math.pow(next[axis] - previous[axis], 2);
			result[i] = result[i - 1] + Math.sqrt(d);
			previous = next;
		}
		return result;
	}

	/** Maps a fraction of the total arc length to a curve parameter by interpolating the length table. */
	public static double parameter(double[] arc, double progress) {
		// Progress is clamped to [0, 1]. With total 10 and progress 0.5 the distance is 5; if
		// arc[3] = 4.5 and arc[4] = 5.5 the result is (3 + 0.5) / 64. A zero-length segment maps
		// to its start.
		double distance = arc[arc.length - 1] * Math.max(0d, Math.min(1d, progress));
		for (int i = 1; i < arc.length; i++) {
			if (distance <= arc[i]) {
				double length = arc[i] - arc[i - 1];
				return (i - 1 + (length == 0 ? 0 : (distance - arc[i - 1]) / length)) / (arc.length - 1);
			}
		}
		// Reached only if rounding leaves distance above the last entry.
		return 1d;
	}

	/** Samples the curve at the arc-length fraction elapsed / length. */
	public static double[] point(double[][] p, double[] arc, double elapsed, double length) {
		return curve(p, parameter(arc, elapsed / length));
	}

	/** Cubic Bezier through four control points, with t clamped to [0, 1]. */
	public static double[] curve(double[][] p, double t) {
		// At t = 0.5 the weights are 1/8, 3/8, 3/8 and 1/8.
		t = Math.max(0d, Math.min(1d, t));
		double u = 1 - t;
		double[] point = new double[3];
		for (int axis = 0; axis < 3; axis++)
			point[axis] = u * u * u * p[0][axis] + 3 * u * u * t * p[1][axis] + 3 * u * t * t * p[2][axis]
				+ t * t * t * p[3][axis];
		return point;
	}
}
