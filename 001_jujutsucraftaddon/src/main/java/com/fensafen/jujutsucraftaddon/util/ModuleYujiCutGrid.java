package com.fensafen.jujutsucraftaddon.util;

import java.util.Comparator;
import java.util.PriorityQueue;

/**
 * Enumerates integer cells inside a sphere around the origin, nearest first.
 * Columns (x, y) are prepared one at a time; each column walks z outward from originZ.
 * With spacing S, columns where x%S!=0 and y%S!=0 step z by S, all other columns step z by 1.
 */
public final class ModuleYujiCutGrid {

	/**
	 * A cell of the grid in integer coordinates.
	 */
	public record Position(int x, int y, int z) {
	}

	private static final double EPSILON = 0.000001D;

	private final double originX;
	private final double originY;
	private final double originZ;
	private final double radiusSquared;
	private final double safeRadiusSquared;
	private final int bounds;
	private final int spacing;
	private int columnX;
	private int columnY;
	/**
	 * Ties in distance are broken by x, then y, then z, so the poll order is deterministic.
	 */
	private final PriorityQueue<Column> columns = new PriorityQueue<>(
			Comparator.comparingDouble(Column::distanceSquared)
					.thenComparingInt(column -> column.x)
					.thenComparingInt(column -> column.y)
					.thenComparingInt(column -> column.z));

	public ModuleYujiCutGrid(double originX, double originY, double originZ, double radius, int spacing, double safeRadius) {
		this.originX = originX;
		this.originY = originY;
		this.originZ = originZ;
		this.radiusSquared = radius * radius;
		this.safeRadiusSquared = safeRadius * safeRadius;
		this.spacing = Math.max(1, spacing);
		// Every cell of the sphere lies within the cube from -bounds to bounds. For example,
		// origin (0.5, 0, 0) and radius 3 give ceil(3.5) = 4.
		this.bounds = (int) Math.ceil(radius + Math.sqrt(originX * originX + originY * originY + originZ * originZ));
		// A radius of zero or less starts past bounds. The grid is then prepared at once and holds
		// no columns.
		this.columnX = radius <= 0.0D ? bounds + 1 : -bounds;
		this.columnY = -bounds;
	}

	public boolean isPrepared() {
		return columnX > bounds;
	}

	/** Prepares the next (x, y) column of the scan; call repeatedly until isPrepared(). */
	public void prepareNextColumn() {
		if (isPrepared()) {
			return;
		}
		double dx = columnX - originX;
		double dy = columnY - originY;
		// EPSILON keeps cells that lie exactly on the sphere surface.
		double heightSquared = radiusSquared + EPSILON - dx * dx - dy * dy;
		if (heightSquared >= 0.0D) {
			// Columns off both spacing lines are walked at the spacing stride; columns on a line at 1.
			int dZ = (Math.floorMod(columnX, spacing) != 0 && Math.floorMod(columnY, spacing) != 0) ? spacing : 1;
			double reach = Math.sqrt(heightSquared);
			// The z range is also clipped to the cube, so a column never yields a cell outside the
			// bounds.
			int minZ = Math.max(-bounds, (int) Math.ceil(originZ - reach));
			int maxZ = Math.min(bounds, (int) Math.floor(originZ + reach));
			Column column = new Column(columnX, columnY, minZ, maxZ, dZ);
			if (column.advance()) {
				columns.add(column);
			}
		}
		if (++columnY > bounds) {
			columnY = -bounds;
			columnX++;
		}
	}

	public boolean isComplete() {
		return isPrepared() && columns.isEmpty();
	}

	/** Returns the next closest position, or null once all prepared columns are exhausted. */
	public Position poll() {
		// A column that is not yet prepared could hold a nearer cell, so polling before then would
		// break the nearest-first order.
		if (!isPrepared()) {
			throw new IllegalStateException("Cut grid is not prepared");
		}
		Column column = columns.poll();
		if (null == column) {
			return null;
		}
		Position position = new Position(column.x, column.y, column.z);
		// Each column sits in the queue with only its nearest unreturned cell. The next z is never
		// closer than the last, so the queue stays ordered.
		if (column.advance()) {
			columns.add(column);
		}
		return position;
	}

	/** True when the position lies outside the safe radius. */
	public boolean isOutsideSafeFoot(Position position) {
		// This measures from (0, 0, 0), not from the origin fields. The long casts keep large
		// coordinates from overflowing int.
		return (long) position.x() * position.x() + (long) position.y() * position.y() +
				(long) position.z() * position.z() > safeRadiusSquared + EPSILON;
	}

	private final class Column {
		private final int x;
		private final int y;
		private final int minimum;
		private final int maximum;
		private final int step;
		private int lower;
		private int upper;
		private int z;

		private Column(int x, int y, int minimum, int maximum, int step) {
			this.x = x;
			this.y = y;
			this.minimum = minimum;
			this.maximum = maximum;
			this.step = step;
			// Only z-values at successive multiples of `step` count as new states for this column.
			this.lower = (int) Math.floor(originZ / step) * step;
			this.upper = this.lower + step;
		}

		private boolean advance() {
			boolean lowerAvailable = lower >= minimum && lower <= maximum;
			boolean upperAvailable = upper >= minimum && upper <= maximum;
			if (!lowerAvailable && !upperAvailable) {
				return false;
			}
			// When both sides are the same distance from originZ, the lower z wins.
			if (lowerAvailable && (!upperAvailable || originZ - lower <= upper - originZ)) {
				z = lower;
				lower -= step;
			} else {
				z = upper;
				upper += step;
			}
			return true;
		}

		private double distanceSquared() {
			double dx = x - originX;
			double dy = y - originY;
			double dz = z - originZ;
			return dx * dx + dy * dy + dz * dz;
		}
	}
}
