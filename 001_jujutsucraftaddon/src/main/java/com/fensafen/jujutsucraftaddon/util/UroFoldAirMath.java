package com.fensafen.jujutsucraftaddon.util;

/**
 * Pure math for the fold-space's volumetric air. A ray is integrated only
 * through its interior segment: a vertical cylinder around the Y axis,
 * bounded in height by [minimumY, maximumY]. Everything outside stays
 * transparent.
 */
public final class UroFoldAirMath {

	public static final int QUADRATURE_SAMPLES = 6;

	private UroFoldAirMath() {
	}

	/** Ray parameter interval [enter, exit] inside the bubble, empty = no hit. */
	public record Interval(double enter, double exit) {
		/**
		 * Length must be strictly positive. Interval(0, 0) is the shared "miss" value.
		 */
		public boolean hit() {
			return exit > enter;
		}

		public double length() {
			return Math.max(0.0, exit - enter);
		}
	}

	/** Integration result: weighted path length, weighted mean position and opacity. */
	public record Sample(double weightedLength, double x, double y, double z, double opacity) {
	}

	/**
	 * Interior segment of a ray against the cylinder of the given radius around
	 * the Y axis, limited to [minimumY, maximumY]. The segment starts no earlier
	 * than the ray origin and is additionally clipped to {@code opaqueDistance}.
	 */
	public static Interval intersect(
			double originX,
			double originY,
			double originZ,
			double directionX,
			double directionY,
			double directionZ,
			double radius,
			double minimumY,
			double maximumY,
			double opaqueDistance
	) {
		// opaqueDistance may be +infinity, which leaves the ray unbounded; only NaN and
		// non-positive values are rejected.
		if (!Double.isFinite(originX) || !Double.isFinite(originY) || !Double.isFinite(originZ)
				|| !Double.isFinite(directionX) || !Double.isFinite(directionY) || !Double.isFinite(directionZ)
				|| !Double.isFinite(radius) || !Double.isFinite(minimumY) || !Double.isFinite(maximumY)
				|| radius <= 0.0 || maximumY <= minimumY || Double.isNaN(opaqueDistance) || opaqueDistance <= 0.0) {
			return new Interval(0.0, 0.0);
		}
		// Nested hypot avoids overflow. Normalizing makes every ray parameter a distance in
		// blocks, which is what opaqueDistance is compared against.
		double directionLength = Math.hypot(Math.hypot(directionX, directionY), directionZ);
		if (!Double.isFinite(directionLength) || directionLength <= 0.0) {
			return new Interval(0.0, 0.0);
		}
		directionX /= directionLength;
		directionY /= directionLength;
		directionZ /= directionLength;

		// Horizontal (cylinder side) range.
		double radialEnter = Double.NEGATIVE_INFINITY;
		double radialExit = Double.POSITIVE_INFINITY;
		// Half-b form of |origin + t*dir|^2 = r^2 in XZ: A t^2 + 2B t + C = 0, so the discriminant
		// is B^2 - A*C.
		double quadraticA = directionX * directionX + directionZ * directionZ;
		double quadraticB = originX * directionX + originZ * directionZ;
		double quadraticC = originX * originX + originZ * originZ - radius * radius;
		// A vertical ray never crosses the side wall. It is either inside the cylinder for all t
		// or never inside it.
		if (quadraticA == 0.0) {
			if (quadraticC > 0.0) {
				return new Interval(0.0, 0.0);
			}
		} else {
			double discriminant = quadraticB * quadraticB - quadraticA * quadraticC;
			if (discriminant < 0.0) {
				return new Interval(0.0, 0.0);
			}
			double root = Math.sqrt(discriminant);
			// Stable roots q/A and C/q avoid cancellation when B dominates. Example: origin z =
			// -10, dir +z, radius 2 gives A=1, B=-10, C=96 and root 2. Then q = 12, and the roots
			// are 12 and 8, so enter is 8 and exit is 12.
			double stableQ = quadraticB >= 0.0 ? -quadraticB - root : -quadraticB + root;
			// q is 0 only when B and the discriminant are both 0. Both roots then coincide at
			// -B/A.
			double first = stableQ == 0.0 ? -quadraticB / quadraticA : stableQ / quadraticA;
			double second = stableQ == 0.0 ? -quadraticB / quadraticA : quadraticC / stableQ;
			radialEnter = Math.min(first, second);
			radialExit = Math.max(first, second);
		}

		// Vertical slab between minimumY and maximumY.
		double heightEnter = Double.NEGATIVE_INFINITY;
		double heightExit = Double.POSITIVE_INFINITY;
		// A horizontal ray gets no height limit while it lies inside the slab. Lying exactly on
		// minimumY or maximumY counts as inside.
		if (directionY == 0.0) {
			if (originY < minimumY || originY > maximumY) {
				return new Interval(0.0, 0.0);
			}
		} else {
			double first = (minimumY - originY) / directionY;
			double second = (maximumY - originY) / directionY;
			heightEnter = Math.min(first, second);
			heightExit = Math.max(first, second);
		}

		// Clamping to 0 drops the part behind the origin, so a camera inside the bubble gets enter
		// = 0.
		double enter = Math.max(0.0, Math.max(radialEnter, heightEnter));
		double exit = Math.min(opaqueDistance, Math.min(radialExit, heightExit));
		// Also a miss when the whole segment lies behind the camera or beyond opaqueDistance.
		if (!Double.isFinite(enter) || !Double.isFinite(exit) || exit <= enter) {
			return new Interval(0.0, 0.0);
		}
		return new Interval(enter, exit);
	}

	/**
	 * The fixed 6-sample midpoint quadrature over the interior segment:
	 * density-weighted mean position, and opacity 1 - exp(-weightedLength / radius).
	 */
	public static Sample integrate(
			double originX,
			double originY,
			double originZ,
			double directionX,
			double directionY,
			double directionZ,
			double radius,
			double minimumY,
			double maximumY,
			double opaqueDistance,
			double coreRadius,
			double peakRadius,
			double heightFade
	) {
		Interval interval = intersect(originX, originY, originZ, directionX, directionY, directionZ, radius, minimumY, maximumY, opaqueDistance);
		if (!interval.hit() || !Double.isFinite(heightFade) || heightFade <= 0.0) {
			return new Sample(0.0, 0.0, 0.0, 0.0, 0.0);
		}
		// intersect normalized only its own copies. The direction is non-zero here because a hit
		// was returned.
		double directionLength = Math.hypot(Math.hypot(directionX, directionY), directionZ);
		directionX /= directionLength;
		directionY /= directionLength;
		directionZ /= directionLength;
		double totalDensity = 0.0;
		double meanX = 0.0;
		double meanY = 0.0;
		double meanZ = 0.0;
		for (int index = 0; index < QUADRATURE_SAMPLES; index++) {
			// Midpoints of six equal slices. A 6-block segment samples at enter + 0.5, 1.5, ...,
			// 5.5.
			double parameter = interval.enter() + interval.length() * (index + 0.5) / QUADRATURE_SAMPLES;
			double sampleX = originX + directionX * parameter;
			double sampleY = originY + directionY * parameter;
			double sampleZ = originZ + directionZ * parameter;
			double horizontal = Math.hypot(sampleX, sampleZ);
			double density = UroFoldSpaceMath.radialWeight(horizontal, radius, coreRadius, peakRadius)
					* capWeight(sampleY, minimumY, maximumY, heightFade);
			totalDensity += density;
			meanX += sampleX * density;
			meanY += sampleY * density;
			meanZ += sampleZ * density;
		}
		if (totalDensity <= 0.0) {
			return new Sample(0.0, 0.0, 0.0, 0.0, 0.0);
		}
		// Segment length times mean density. If every density were 1 over 4 blocks with radius 4,
		// this gives 4 and opacity 1 - e^-1, about 0.63.
		double weightedLength = interval.length() * totalDensity / QUADRATURE_SAMPLES;
		double opacity = 1.0 - Math.exp(-weightedLength / radius);
		return new Sample(weightedLength, meanX / totalDensity, meanY / totalDensity, meanZ / totalDensity, opacity);
	}

	/** Clamped smoothstep over [start, end]. */
	private static double smoothstep(double start, double end, double value) {
		// Callers ensure end > start; equal bounds would divide by zero.
		double t = Math.max(0.0, Math.min(1.0, (value - start) / (end - start)));
		return t * t * (3.0 - 2.0 * t);
	}

	/**
	 * Vertical profile density: fades in over {@code fade} above minimumY and
	 * fades out over {@code fade} below maximumY.
	 */
	public static double capWeight(
			double y,
			double minimumY,
			double maximumY,
			double fade
	) {
		if (!Double.isFinite(y) || !Double.isFinite(minimumY) || !Double.isFinite(maximumY)
				|| !Double.isFinite(fade)
				|| maximumY <= minimumY
				|| fade <= 0.0) {
			return 0.0;
		}
		// Example: minimumY 0, maximumY 10, fade 2 gives 0.5 at y = 1 and 1 at y = 5. When fade
		// exceeds half the height the ramps overlap and the peak stays below 1.
		return smoothstep(minimumY, minimumY + fade, y)
				* (1.0 - smoothstep(maximumY - fade, maximumY, y));
	}

	/**
	 * Air weight with ground present: 1 where there is no ground, otherwise
	 * the surface air weight once the ground weight rises above a small
	 * threshold.
	 */
	public static double groundAirWeight(
			double groundWeight,
			double y,
			double minimumY,
			double fade
	) {
		if (!Double.isFinite(groundWeight)
				|| !Double.isFinite(y)
				|| !Double.isFinite(minimumY)
				|| !Double.isFinite(fade)
				|| groundWeight < 0.0 || fade <= 0.0) {
			return 0.0;
		}
		// Ground weights of 0.04 or more switch fully to the surface weight; 0.02 blends halfway;
		// 0 keeps 1.
		double flattened = smoothstep(0.0, 0.04, groundWeight);
		return 1.0 - flattened * (1.0 - surfaceAirWeight(y, minimumY, fade));
	}

	/** 0 at minimumY, easing to 1 over {@code fade} blocks above it. */
	public static double surfaceAirWeight(double y, double minimumY, double fade) {
		if (!Double.isFinite(y) || !Double.isFinite(minimumY) || !Double.isFinite(fade)
				|| fade <= 0.0) {
			return 0.0;
		}
		return smoothstep(minimumY, minimumY + fade, y);
	}

	/**
	 * Screen-space visibility around the screen centre when {@code ego} is set:
	 * hidden within {@code clear}, fully visible beyond 1.5 times that distance.
	 */
	public static double egoVisibility(double u, double v, double aspect, double clear, boolean ego) {
		if (!ego || clear <= 0.0) {
			return 1.0;
		}
		if (!Double.isFinite(u) || !Double.isFinite(v) || !Double.isFinite(aspect) || !Double.isFinite(clear)
				|| aspect <= 0.0) {
			return 0.0;
		}
		// The horizontal offset is scaled by aspect so the cleared area is round on screen. With
		// clear 0.1, the air is hidden within 0.1 of centre and fully visible from 0.15 outward.
		return smoothstep(clear, clear * 1.5, Math.hypot((u - 0.5) * aspect, v - 0.5));
	}
}
