/*
 * Pure vector math for the high-output slash: a size scale from charge ticks, an oriented box
 * built from the caster's basis vectors, a clamped charge ratio, a ray step out of a voxel cell,
 * and a swept overlap test of that box against an axis-aligned target. Point records carry every
 * vector, and no state is kept between calls.
 */
package com.fensafen.jujutsucraftaddon.util;

/** Geometry helpers for the high-output dismantle slash. */
public final class ModuleYujiHighOutputMath {
	private static final double EPSILON = 0.000000001D;

	private ModuleYujiHighOutputMath() {
	}

	/** Grows with the charge tick and is capped at 2.5 times the caster size. */
	public static double nativeScale(double detectedSize, int sizeChargeTick) {
		// Negative ticks count as 0; e.g. size 2 gives 1 at tick 0, 4 at tick 6, and hits the cap
		// of 5 from tick 8 on.
		return Math.min(2.5D * detectedSize, 0.5D * detectedSize + 0.5D * Math.max(0, sizeChargeTick));
	}

	public static Shape shape(Point right, Point up, Point forward, double nativeScale, double sizeMult) {
		// Half extents grow with the square root of the scale: scale 10 and sizeMult 1 give radius
		// ≈ 2.51, so width ≈ 11.3 and height and depth ≈ 3.76.
		double radius = Math.sqrt(nativeScale * 0.63D) * sizeMult;
		return new Shape(right, up, forward, 4.5D * radius, 1.5D * radius, 1.5D * radius);
	}

	public static double chargeRatio(int tick, int minimumTick, int maximumTick) {
		// The divisor is at least 1, so equal bounds cannot divide by zero; tick 15 with bounds
		// 10..20 gives 0.5.
		return Math.max(0.0D, Math.min(1.0D, (tick - minimumTick) / (double) Math.max(1, maximumTick - minimumTick)));
	}

	/** Returns the ray parameter at which the ray leaves the given voxel cell. */
	public static double cellExit(Point position, Point direction, int cellX, int cellY, int cellZ) {
		// Each axis gives the ray distance to the face ahead in the travel direction, e.g. x 3.2,
		// direction x 0.5, cell 3 gives (4 - 3.2) / 0.5 = 1.6; near-zero components never reach a
		// face, and the smallest distance, floored at 0, wins.
		double x = Math.abs(direction.x) < EPSILON ? Double.POSITIVE_INFINITY :
				((direction.x > 0.0D ? cellX + 1 : cellX) - position.x) / direction.x;
		double y = Math.abs(direction.y) < EPSILON ? Double.POSITIVE_INFINITY :
				((direction.y > 0.0D ? cellY + 1 : cellY) - position.y) / direction.y;
		double z = Math.abs(direction.z) < EPSILON ? Double.POSITIVE_INFINITY :
				((direction.z > 0.0D ? cellZ + 1 : cellZ) - position.z) / direction.z;
		return Math.max(0.0D, Math.min(x, Math.min(y, z)));
	}

	/**
	 * Sweeps the oriented slash box from start to end against the target box using separating axes;
	 * returns the first contact fraction in [0, 1] or positive infinity when there is none.
	 */
	public static double firstContact(Point start, Point end, Shape shape, Box target) {
		Point[] localAxes = {shape.right, shape.up, shape.forward};
		Point[] worldAxes = {new Point(1.0D, 0.0D, 0.0D), new Point(0.0D, 1.0D, 0.0D), new Point(0.0D, 0.0D, 1.0D)};
		// Fifteen candidate separating axes: three box axes, three world axes and their nine cross
		// products.
		Point[] axes = new Point[15];
		System.arraycopy(localAxes, 0, axes, 0, 3);
		System.arraycopy(worldAxes, 0, axes, 3, 3);
		int index = 6;
		for (Point local : localAxes) {
			for (Point world : worldAxes) {
				axes[index++] = local.cross(world);
			}
		}

		double entry = 0.0D;
		double exit = 1.0D;
		Point relative = start.subtract(target.center);
		Point movement = end.subtract(start);
		for (Point axis : axes) {
			// Cross products of parallel axes are near zero and cannot separate anything.
			if (axis.dot(axis) < EPSILON) {
				continue;
			}
			// Combined projected radius of the slash box and the target box.
			double radius = Math.abs(axis.dot(shape.right)) * shape.width +
					Math.abs(axis.dot(shape.up)) * shape.height +
					Math.abs(axis.dot(shape.forward)) * shape.depth +
					Math.abs(axis.x) * target.half.x +
					Math.abs(axis.y) * target.half.y +
					Math.abs(axis.z) * target.half.z;
			double distance = relative.dot(axis);
			double velocity = movement.dot(axis);
			// Without motion along this axis the boxes either overlap for the whole sweep or never
			// do.
			if (Math.abs(velocity) < EPSILON) {
				if (Math.abs(distance) > radius + EPSILON) {
					return Double.POSITIVE_INFINITY;
				}
				continue;
			}
			// Fractions where the projected gap equals minus or plus the radius, e.g. distance -5,
			// radius 2, velocity 10 give 0.3 and 0.7; entry keeps the latest start and exit the
			// earliest end over all axes.
			double first = (-radius - distance) / velocity;
			double second = (radius - distance) / velocity;
			entry = Math.max(entry, Math.min(first, second));
			exit = Math.min(exit, Math.max(first, second));
			if (entry > exit + EPSILON) {
				return Double.POSITIVE_INFINITY;
			}
		}
		// A box already overlapping at the start yields 0; the small tolerance above 1 keeps
		// contact landing exactly at the end.
		return entry <= 1.000000001D && exit >= 0.0D ? Math.max(0.0D, Math.min(1.0D, entry)) : Double.POSITIVE_INFINITY;
	}

	public record Point(double x, double y, double z) {
		public Point add(Point other) {
			return new Point(x + other.x, y + other.y, z + other.z);
		}

		public Point subtract(Point other) {
			return new Point(x - other.x, y - other.y, z - other.z);
		}

		public Point scale(double value) {
			return new Point(x * value, y * value, z * value);
		}

		public double dot(Point other) {
			return x * other.x + y * other.y + z * other.z;
		}

		public Point cross(Point other) {
			return new Point(
					y * other.z - z * other.y,
					z * other.x - x * other.z,
					x * other.y - y * other.x);
		}
	}

	public record Box(Point center, Point half) {
	}

	public record Shape(Point right, Point up, Point forward, double width, double height, double depth) {
		/**
		 * Axis-aligned half extents of the rotated box, summing each basis vector's reach along
		 * each world axis.
		 */
		public Point worldHalf() {
			return new Point(
					Math.abs(right.x) * width + Math.abs(up.x) * height + Math.abs(forward.x) * depth,
					Math.abs(right.y) * width + Math.abs(up.y) * height + Math.abs(forward.y) * depth,
					Math.abs(right.z) * width + Math.abs(up.z) * height + Math.abs(forward.z) * depth);
		}
	}
}
