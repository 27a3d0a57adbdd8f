package com.fensafen.jujutsucraftaddon.util;

import java.util.ArrayList;
import java.util.List;

/** Ground polygon math for the fold-space. */
public final class UroFoldGroundMath {

	private UroFoldGroundMath() {
	}

	/** Polygon vertex in the XZ plane with three interpolated attributes. */
	public record Point(double x, double z, double a, double b, double c) {
		Point mix(Point other, double t) {
			return new Point(
					x + (other.x - x) * t,
					z + (other.z - z) * t,
					a + (other.a - a) * t,
					b + (other.b - b) * t,
					c + (other.c - c) * t
			);
		}
	}

	/** Rise-hold-fade envelope over the lifetime; zero outside (0, lifetime). */
	public static double envelope(double age, double rise, double hold, double lifetime) {
		if (age <= 0.0 || age >= lifetime) {
			return 0.0;
		}
		// hold is kept at least rise and at most lifetime - 1. Example: rise 5, hold 20, lifetime
		// 40 gives 0.5 at age 2.5 and 0.5 again at age 30.
		hold = Math.min(lifetime - 1.0, Math.max(rise, hold));
		return smooth(age / rise) * (1.0 - smooth((age - hold) / Math.max(1.0, lifetime - hold)));
	}

	public static double angle(double x, double z, double radius, double amplitude, double envelope) {
		double d2 = x * x + z * z;
		// 1 at the centre, 0 at and beyond radius. Squaring it smooths the falloff.
		double support = Math.max(0.0, 1.0 - d2 / (radius * radius));
		return amplitude * envelope * support * support;
	}

	/** Rotates (x, z) by angle: x' = x cos - z sin, z' = x sin + z cos. */
	public static double[] turn(double x, double z, double angle) {
		return new double[] {
				x * Math.cos(angle) - z * Math.sin(angle),
				x * Math.sin(angle) + z * Math.cos(angle)
		};
	}

	/** Signed shoelace area of the polygon in the XZ plane. */
	public static double area(List<Point> polygon) {
		double sum = 0.0;
		for (int i = 0; i < polygon.size(); i++) {
			Point a = polygon.get(i);
			Point b = polygon.get((i + 1) % polygon.size());
			// Positive when vertices turn from +x toward +z. An empty list gives 0.
			sum += a.x * b.z - b.x * a.z;
		}
		return sum * 0.5;
	}

	/**
	 * Cuts a polygon into grid cells of size 1 / cellsPerSide; cells reaching
	 * near the rim are additionally clipped to a regular polygon of the given
	 * radius. Degenerate pieces are dropped.
	 */
	public static List<List<Point>> subdivide(
			List<Point> face,
			int cellsPerSide,
			double radius,
			int interiorRings
	) {
		List<List<Point>> out = new ArrayList<>();
		double minX = face.stream().mapToDouble(Point::x).min().orElse(0.0);
		double maxX = face.stream().mapToDouble(Point::x).max().orElse(0.0);
		double minZ = face.stream().mapToDouble(Point::z).min().orElse(0.0);
		double maxZ = face.stream().mapToDouble(Point::z).max().orElse(0.0);
		// An empty face gives bounds of 0, so neither loop runs.
		for (int cx = (int) Math.floor(minX * cellsPerSide); cx < Math.ceil(maxX * cellsPerSide); cx++) {
			for (int cz = (int) Math.floor(minZ * cellsPerSide); cz < Math.ceil(maxZ * cellsPerSide); cz++) {
				double ax = (double) cx / cellsPerSide;
				double az = (double) cz / cellsPerSide;
				// clip keeps the side where x*px + z*pz <= c, so these four cuts keep ax <= px <=
				// ax + 1/cellsPerSide, and likewise for z.
				List<Point> cell = clip(face, -1, 0, -ax);
				cell = clip(cell, 1, 0, ax + 1.0 / cellsPerSide);
				cell = clip(cell, 0, -1, -az);
				cell = clip(cell, 0, 1, az + 1.0 / cellsPerSide);
				// Only cells with a vertex beyond the polygon's inscribed radius, radius * cos(pi
				// / interiorRings), can leave the rim polygon. Cells inside it skip the edge
				// clips.
				boolean active = cell.stream()
						.anyMatch(p -> p.x * p.x + p.z * p.z
								> radius * radius * Math.cos(Math.PI / interiorRings)
								* Math.cos(Math.PI / interiorRings));
				for (int ring = 0; active && ring < interiorRings && cell.size() >= 3; ring++) {
					double angle = 2.0 * Math.PI * (ring + 0.5) / interiorRings;
					// Edge normals sit halfway between corners at the inscribed distance, so the
					// polygon's corners lie exactly on radius.
					cell = clip(cell, Math.cos(angle), Math.sin(angle), radius * Math.cos(Math.PI / interiorRings));
				}
				// Pieces with fewer than 3 points or near-zero area are dropped.
				if (cell.size() >= 3 && Math.abs(area(cell)) > 1.0E-12) {
					out.add(cell);
				}
			}
		}
		return out;
	}

	private static List<Point> clip(List<Point> input, double x, double z, double c) {
		List<Point> out = new ArrayList<>();
		if (input.isEmpty()) {
			return out;
		}
		Point previous = input.get(input.size() - 1);
		double oldValue = x * previous.x + z * previous.z - c;
		for (Point current : input) {
			double currentValue = x * current.x + z * current.z - c;
			if ((oldValue > 0) != (currentValue > 0)) {
				// Fraction where the value crosses zero; old 2 and current -1 give t = 2/3. The a,
				// b and c attributes are interpolated with the same t.
				out.add(previous.mix(current, oldValue / (oldValue - currentValue)));
			}
			// Points exactly on the line are kept.
			if (currentValue <= 0) {
				out.add(current);
			}
			previous = current;
			oldValue = currentValue;
		}
		return out;
	}

	private static double smooth(double t) {
		t = Math.max(0, Math.min(1, t));
		return t * t * (3 - 2 * t);
	}
}
