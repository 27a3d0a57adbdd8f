// Stand-in for the player animation library: Vec3, with only what the mod calls.
package dev.kosmx.playerAnim.core.util;

public class Vec3<N extends Number> {
	protected final N x;
	protected final N y;
	protected final N z;

	public Vec3(N x, N y, N z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public N getX() {
		return x;
	}

	public N getY() {
		return y;
	}

	public N getZ() {
		return z;
	}

	public boolean equals(Object o) {
		return o instanceof Vec3<?> other && x.equals(other.x) && y.equals(other.y) && z.equals(other.z);
	}

	public int hashCode() {
		return java.util.Objects.hash(x, y, z);
	}

	public String toString() {
		return "Vec3[" + x + ", " + y + ", " + z + "]";
	}
}
