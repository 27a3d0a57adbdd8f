// Stand-in for the player animation library: Vec3f, with only what the mod calls.
package dev.kosmx.playerAnim.core.util;

public class Vec3f extends dev.kosmx.playerAnim.core.util.Vec3<Float> {
	public static final dev.kosmx.playerAnim.core.util.Vec3f ZERO = new dev.kosmx.playerAnim.core.util.Vec3f(0f, 0f, 0f);

	public Vec3f(float x, float y, float z) {
		super(x, y, z);
	}

	public dev.kosmx.playerAnim.core.util.Vec3f scale(float scalar) {
		return new dev.kosmx.playerAnim.core.util.Vec3f(getX() * scalar, getY() * scalar, getZ() * scalar);
	}

	public dev.kosmx.playerAnim.core.util.Vec3f add(dev.kosmx.playerAnim.core.util.Vec3f other) {
		return new dev.kosmx.playerAnim.core.util.Vec3f(getX() + other.getX(), getY() + other.getY(), getZ() + other.getZ());
	}

	public dev.kosmx.playerAnim.core.util.Vec3f subtract(dev.kosmx.playerAnim.core.util.Vec3f other) {
		return new dev.kosmx.playerAnim.core.util.Vec3f(getX() - other.getX(), getY() - other.getY(), getZ() - other.getZ());
	}

}
