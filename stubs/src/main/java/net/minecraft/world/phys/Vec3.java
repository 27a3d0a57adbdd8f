// Stand-in for Minecraft: Vec3, with only what the mod calls.
package net.minecraft.world.phys;

import net.minecraft.core.Position;

public class Vec3 implements Position {
	/** ZERO */
	public static final Vec3 f_82478_ = new Vec3(0.0D, 0.0D, 0.0D);
	public static final Vec3 ZERO = f_82478_;

	/** x */
	public final double f_82479_;
	/** y */
	public final double f_82480_;
	/** z */
	public final double f_82481_;
	public final double x;
	public final double y;
	public final double z;

	public Vec3(double x, double y, double z) {
		this.f_82479_ = x;
		this.f_82480_ = y;
		this.f_82481_ = z;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Vec3(org.joml.Vector3f v) {
		this(v.x(), v.y(), v.z());
	}

	/** atLowerCornerOf */
	public static Vec3 m_82528_(net.minecraft.core.Vec3i v) {
		return new Vec3(v.m_123341_(), v.m_123342_(), v.m_123343_());
	}

	/** atCenterOf */
	public static Vec3 m_82512_(net.minecraft.core.Vec3i v) {
		return new Vec3(v.m_123341_() + 0.5D, v.m_123342_() + 0.5D, v.m_123343_() + 0.5D);
	}

	/** atBottomCenterOf */
	public static Vec3 m_82539_(net.minecraft.core.Vec3i v) {
		return new Vec3(v.m_123341_() + 0.5D, v.m_123342_(), v.m_123343_() + 0.5D);
	}

	/** directionFromRotation (pitch, yaw in degrees) */
	public static Vec3 m_82498_(float xRot, float yRot) {
		// Exact Math sine and cosine are used here, while Minecraft's directionFromRotation takes
		// them from its Mth lookup table, so results can differ slightly in the last digits.
		float cosYaw = (float) Math.cos(-yRot * (Math.PI / 180.0D) - Math.PI);
		float sinYaw = (float) Math.sin(-yRot * (Math.PI / 180.0D) - Math.PI);
		float horizontal = (float) -Math.cos(-xRot * (Math.PI / 180.0D));
		float vertical = (float) Math.sin(-xRot * (Math.PI / 180.0D));
		return new Vec3(sinYaw * horizontal, vertical, cosYaw * horizontal);
	}

	public static Vec3 directionFromRotation(float xRot, float yRot) {
		return m_82498_(xRot, yRot);
	}

	@Override
	public double m_7096_() {
		return x;
	}

	@Override
	public double m_7098_() {
		return y;
	}

	@Override
	public double m_7094_() {
		return z;
	}

	/** subtract */
	public Vec3 m_82546_(Vec3 v) {
		return m_82492_(v.x, v.y, v.z);
	}

	/** subtract */
	public Vec3 m_82492_(double dx, double dy, double dz) {
		return m_82520_(-dx, -dy, -dz);
	}

	/** add */
	public Vec3 m_82549_(Vec3 v) {
		return m_82520_(v.x, v.y, v.z);
	}

	/** add */
	public Vec3 m_82520_(double dx, double dy, double dz) {
		return new Vec3(x + dx, y + dy, z + dz);
	}

	/** normalize */
	public Vec3 m_82541_() {
		double d = Math.sqrt(x * x + y * y + z * z);
		return d < 1.0E-4D ? f_82478_ : new Vec3(x / d, y / d, z / d);
	}

	/** dot */
	public double m_82526_(Vec3 v) {
		return x * v.x + y * v.y + z * v.z;
	}

	/** cross */
	public Vec3 m_82537_(Vec3 v) {
		return new Vec3(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
	}

	/** distanceTo */
	public double m_82554_(Vec3 v) {
		return Math.sqrt(m_82557_(v));
	}

	/** distanceToSqr */
	public double m_82557_(Vec3 v) {
		return m_82531_(v.x, v.y, v.z);
	}

	/** distanceToSqr */
	public double m_82531_(double px, double py, double pz) {
		double dx = px - x, dy = py - y, dz = pz - z;
		return dx * dx + dy * dy + dz * dz;
	}

	/** scale */
	public Vec3 m_82490_(double factor) {
		return m_82542_(factor, factor, factor);
	}

	/** reverse */
	public Vec3 m_82548_() {
		return m_82490_(-1.0D);
	}

	/** multiply */
	public Vec3 m_82542_(double fx, double fy, double fz) {
		return new Vec3(x * fx, y * fy, z * fz);
	}

	/** length */
	public double m_82553_() {
		return Math.sqrt(m_82556_());
	}

	/** lengthSqr */
	public double m_82556_() {
		return x * x + y * y + z * z;
	}

	/** horizontalDistance */
	public double m_165924_() {
		return Math.sqrt(m_165925_());
	}

	/** horizontalDistanceSqr */
	public double m_165925_() {
		return x * x + z * z;
	}

	/** lerp */
	public Vec3 m_165921_(Vec3 to, double delta) {
		return new Vec3(x + (to.x - x) * delta, y + (to.y - y) * delta, z + (to.z - z) * delta);
	}

	/** yRot */
	public Vec3 m_82524_(float angle) {
		// Minecraft's yRot reads cosine and sine from its Mth table rather than Math, so this
		// stub's result can differ slightly.
		double c = Math.cos(angle), s = Math.sin(angle);
		return new Vec3(x * c + z * s, y, z * c - x * s);
	}

	public Vec3 scale(double factor) {
		return m_82490_(factor);
	}

	public double lengthSqr() {
		return m_82556_();
	}

	public double length() {
		return m_82553_();
	}

	public Vec3 normalize() {
		return m_82541_();
	}

	public double distanceToSqr(Vec3 v) {
		return m_82557_(v);
	}

	public double dot(Vec3 v) {
		return m_82526_(v);
	}

	public Vec3 subtract(Vec3 v) {
		return m_82546_(v);
	}

	public Vec3 subtract(double dx, double dy, double dz) {
		return m_82492_(dx, dy, dz);
	}

	public double distanceTo(Vec3 v) {
		return m_82554_(v);
	}

	public Vec3 lerp(Vec3 to, double delta) {
		return m_165921_(to, delta);
	}

	public Vec3 add(double dx, double dy, double dz) {
		return m_82520_(dx, dy, dz);
	}

	public Vec3 add(Vec3 v) {
		return m_82549_(v);
	}

	public Vec3 cross(Vec3 v) {
		return m_82537_(v);
	}

	public Vec3 multiply(double fx, double fy, double fz) {
		return m_82542_(fx, fy, fz);
	}

	public Vec3 yRot(float angle) {
		return m_82524_(angle);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Vec3 v && Double.compare(v.x, x) == 0 && Double.compare(v.y, y) == 0 && Double.compare(v.z, z) == 0;
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(x, y, z);
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ", " + z + ")";
	}
}
