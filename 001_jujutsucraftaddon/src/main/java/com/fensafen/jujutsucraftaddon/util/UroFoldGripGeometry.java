/*
 * Builds a two-fan grip mesh that spreads from two pinch points toward a center point, with fold
 * ripples, a world-space twist and a fade over the effect's age. Profile clamps the shape settings
 * that generate reads. strength gives the overall fade; generate uses it both to skip building and
 * to scale every vertex's visibility. Lag smooths a moving target point over age and keeps its
 * state between calls. The returned Mesh lists each fan's vertices as a grid of rows and columns.
 */
package com.fensafen.jujutsucraftaddon.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Grip mesh: two fans spreading from the left and right pinch points toward a
 * lagged center, with corrugated folds.
 */
public final class UroFoldGripGeometry {

	/**
	 * Each fan has ROWS+1 by COLS+1 vertices, so a full mesh holds 2 × 17 × 49 = 1666 vertices.
	 */
	public static final int ROWS = 16;
	public static final int COLS = 48;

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

		public double length() {
			return Math.sqrt(x * x + y * y + z * z);
		}

		public Point normalized() {
			double value = length();
			return value > 1.0E-9 ? scale(1.0 / value) : new Point(0, 0, 0);
		}

		public boolean finite() {
			return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z);
		}
	}

	public record Profile(
			double span,
			double depth,
			double foldHeight,
			double lagTicks,
			double fadeStart,
			double fadeEnd
	) {
		/**
		 * A non-finite value takes its fallback, then every value is clamped to its range.
		 */
		public Profile {
			span = bound(span, 4.5, 1.0, 8.0);
			depth = bound(depth, 1.8, 0.3, 4.0);
			foldHeight = bound(foldHeight, 0.38, 0.0, 0.8);
			lagTicks = bound(lagTicks, 0.8, 0.1, 4.0);
			fadeStart = bound(fadeStart, 7.0, 3.0, 20.0);
			// The lower bound uses the already clamped fadeStart, so fadeEnd stays at least 0.5
			// past it; fadeStart 7 with fadeEnd 5 gives fadeEnd 7.5.
			fadeEnd = bound(fadeEnd, 15.0, fadeStart + 0.5, 40.0);
		}
	}

	public record Vertex(
			Point position,
			double u,
			double v,
			double crest,
			double visibility,
			double dx,
			double dy
	) {
	}

	public record Mesh(
			List<Vertex> vertices,
			int rows,
			int columns,
			Point leftPinch,
			Point rightPinch,
			double strength
	) {
	}

	private UroFoldGripGeometry() {
	}

	private static double bound(double value, double fallback, double min, double max) {
		return Math.max(min, Math.min(max, Double.isFinite(value) ? value : fallback));
	}

	private static double smooth(double start, double end, double value) {
		double progress = Math.max(0.0, Math.min(1.0, (value - start) / (end - start)));
		return progress * progress * (3.0 - 2.0 * progress);
	}

	/**
	 * Ramps in over the first 0.65 age units and out between fadeStart and fadeEnd; with 7 and 15,
	 * age 11 gives 1 × 0.5 = 0.5.
	 */
	public static double strength(double age, double fadeStart, double fadeEnd) {
		if (!Double.isFinite(age) || age < 0 || fadeEnd <= fadeStart || age >= fadeEnd) {
			return 0.0;
		}
		return smooth(0.0, 0.65, age) * (1.0 - smooth(fadeStart, fadeEnd, age));
	}

	/**
	 * 0 up to distance 0.5 and 1 from distance 4 on; a non-finite distance gives 0.
	 */
	public static double nearFade(double distance) {
		return Double.isFinite(distance) ? smooth(0.5, 4.0, distance) : 0.0;
	}

	public static final class Lag {

		private Point value;
		private double previousAge = Double.NaN;

		public Point update(Point target, double age, double lagTicks) {
			if (target == null || !target.finite() || !Double.isFinite(age)) {
				clear();
				return target;
			}
			// With no history, or when age runs backwards, it snaps to the target instead of
			// easing from a stale value.
			if (value == null || !Double.isFinite(previousAge) || age < previousAge) {
				value = target;
				previousAge = age;
				return value;
			}
			double delta = Math.max(0.0, age - previousAge);
			// Alpha depends on the elapsed age, not on the number of calls; lagTicks 0.8 and a
			// step of 0.8 move 1 − e⁻¹, about 63% of the way.
			double alpha = 1.0 - Math.exp(
					-delta / bound(lagTicks, 0.8, 0.1, 4.0)
			);
			value = value.add(target.subtract(value).scale(alpha));
			previousAge = age;
			return value;
		}

		public void clear() {
			value = null;
			previousAge = Double.NaN;
		}
	}

	public static Mesh generate(
			Point leftPinch,
			Point rightPinch,
			Point laggedCenter,
			Point forward,
			Point rightAxis,
			Point worldAnchor,
			double age,
			double worldStrength,
			Profile profile
	) {
		if (leftPinch == null || rightPinch == null || laggedCenter == null
				|| forward == null || rightAxis == null || worldAnchor == null
				|| !leftPinch.finite() || !rightPinch.finite() || !laggedCenter.finite()
				|| !forward.finite() || !rightAxis.finite() || !worldAnchor.finite()) {
			return new Mesh(List.of(), ROWS, COLS, leftPinch, rightPinch, 0.0);
		}
		double amount = strength(age, profile.fadeStart, profile.fadeEnd);
		if (amount <= 0.0) {
			return new Mesh(List.of(), ROWS, COLS, leftPinch, rightPinch, 0.0);
		}
		Point forwardUnit = forward.normalized();
		Point rightUnit = rightAxis.normalized();
		Point upUnit = new Point(0, 1, 0);
		// The fans open from 22% of their reach at age 0 to full reach at age 3.
		double opening = 0.22 + 0.78 * smooth(0.0, 3.0, age);
		double alignment = bound(worldStrength, 0.0, 0.0, 1.0);
		double worldTurn = Math.toRadians(95.0) * alignment;
		List<Vertex> vertices = new ArrayList<>((ROWS + 1) * (COLS + 1) * 2);
		double radius = profile.span * 0.5;

		for (int fan = 0; fan < 2; fan++) {
			Point pinch = fan == 0 ? leftPinch : rightPinch;
			for (int row = 0; row <= ROWS; row++) {
				double u = row / (double) ROWS;
				for (int col = 0; col <= COLS; col++) {
					double v = col / (double) COLS;
					// Fan 0 sweeps angles 0 to π and fan 1 sweeps π to 2π, so together they close
					// one loop around the center.
					double fanAngle = Math.PI * (fan + v);
					double asymmetry = 1.0 + 0.13 * Math.sin(fanAngle * 3.0 + 0.4)
							+ 0.075 * Math.cos(fanAngle * 5.0 - 0.7);
					// Rim point lies depth ahead of the center, its vertical extent 0.72 of the
					// horizontal, wobbled by the asymmetry factor.
					Point boundary = laggedCenter
							.add(forwardUnit.scale(
									profile.depth + 0.28 * Math.sin(fanAngle * 2.0)
							))
							.add(rightUnit.scale(radius * Math.cos(fanAngle) * asymmetry))
							.add(upUnit.scale(radius * 0.72 * Math.sin(fanAngle) * asymmetry));
					// Row 0 sits at the pinch, and the last row reaches the rim point only once
					// opening is 1.
					Point base = pinch.add(boundary.subtract(pinch).scale(u * opening));
					double longitudinalAngle = fanAngle * 6.0
							+ 0.6 * Math.sin(fanAngle * 2.0)
							+ u * 0.8;
					double foldProfile = Math.sin(longitudinalAngle)
							* Math.sin(Math.PI * u * 0.88);
					Point position = base.add(
							forwardUnit.scale(profile.foldHeight * foldProfile * opening)
					);
					// Rotate around the world anchor in the XZ plane, more strongly towards the rim.
					double turn = worldTurn * u * u;
					Point local = position.subtract(worldAnchor);
					double turnedX = local.x * Math.cos(turn) - local.z * Math.sin(turn);
					double turnedZ = local.x * Math.sin(turn) + local.z * Math.cos(turn);
					// Row 0 is pinned to the pinch so both fans stay attached there; the turn
					// grows with u squared to the full worldTurn at the rim.
					position = row == 0
							? pinch
							: new Point(turnedX, local.y, turnedZ).add(worldAnchor);

					double longitudinalSlope = Math.cos(longitudinalAngle)
							* Math.sin(Math.PI * u * 0.88);
					double normalX = 0.82 * longitudinalSlope * Math.cos(fanAngle);
					double normalY = 0.82 * longitudinalSlope * Math.sin(fanAngle);
					// Narrow crests where the fold sine peaks, faded in over the first 18% of u,
					// plus a 0.36 band along the rim, capped at 1 below.
					double crease = Math.pow(
							Math.max(0.0, Math.sin(longitudinalAngle)),
							24.0
					) * smooth(0.0, 0.18, u) + 0.36 * smooth(0.94, 1.0, u);
					double pincerFadeIn = smooth(0.0, 0.035, u);
					double endFade = 1.0 - smooth(0.97, 1.0, u);
					// Visibility is 0 at both u = 0 and u = 1, hiding the pinch vertex and the
					// outer edge.
					double opacity = amount * pincerFadeIn * endFade;
					vertices.add(new Vertex(
							position,
							u,
							v,
							Math.min(1.0, crease),
							opacity,
							normalX,
							normalY
					));
				}
			}
		}
		// Vertices are ordered by fan, then row, then column, so fan f, row r, column c is at
		// index f × 833 + r × 49 + c.
		return new Mesh(List.copyOf(vertices), ROWS, COLS, leftPinch, rightPinch, amount);
	}
}
