// Stand-in for Minecraft: Vec3i, with only what the mod calls.
package net.minecraft.core;

/**
 * Compares, hashes and prints positions as Minecraft's Vec3i does, but keeps few of its members,
 * with no offset, above or cross.
 */
public class Vec3i implements Comparable<Vec3i> {
	private int x;
	private int y;
	private int z;

	protected Vec3i() {
	}

	public Vec3i(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/** getX */
	public int m_123341_() {
		return x;
	}

	/** getY */
	public int m_123342_() {
		return y;
	}

	/** getZ */
	public int m_123343_() {
		return z;
	}

	protected Vec3i m_142451_(int x) {
		this.x = x;
		return this;
	}

	protected Vec3i m_142448_(int y) {
		this.y = y;
		return this;
	}

	protected Vec3i m_142443_(int z) {
		this.z = z;
		return this;
	}

	/** distSqr */
	public double m_123331_(Vec3i other) {
		double dx = x - other.x, dy = y - other.y, dz = z - other.z;
		return dx * dx + dy * dy + dz * dz;
	}

	/** toShortString */
	public String m_123344_() {
		return x + ", " + y + ", " + z;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Vec3i v && v.x == x && v.y == y && v.z == z;
	}

	@Override
	public int hashCode() {
		return (y + z * 31) * 31 + x;
	}

	@Override
	public int compareTo(Vec3i other) {
		if (y != other.y)
			return y - other.y;
		return z == other.z ? x - other.x : z - other.z;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}";
	}
}
