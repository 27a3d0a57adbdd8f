// Stand-in for Minecraft: Mth, with only what the mod calls.
package net.minecraft.util;

public class Mth {
	protected Mth() {
	}

	public static final float PI = (float) Math.PI;
	public static final float TWO_PI = (float) (Math.PI * 2.0D);

	/** clamp(float) */
	public static float m_14036_(float value, float min, float max) {
		return value < min ? min : Math.min(value, max);
	}

	/** clamp(int) */
	public static int m_14045_(int value, int min, int max) {
		return Math.min(Math.max(value, min), max);
	}

	/** clamp(double) */
	public static double m_14008_(double value, double min, double max) {
		return value < min ? min : Math.min(value, max);
	}

	/** lerp(double) */
	public static double m_14139_(double delta, double start, double end) {
		return start + delta * (end - start);
	}

	/** rotLerp */
	public static float m_14189_(float delta, float start, float end) {
		return start + delta * m_14177_(end - start);
	}

	/** lerp(float) */
	public static float m_14179_(float delta, float start, float end) {
		return start + delta * (end - start);
	}

	/** floor(double) */
	public static int m_14107_(double value) {
		return (int) Math.floor(value);
	}

	/** ceil(float) */
	public static int m_14167_(float value) {
		return (int) Math.ceil(value);
	}

	/** sin */
	public static float m_14031_(float value) {
		// Gives the exact Math.sin value, unlike Minecraft, whose Mth.sin reads a precomputed sine
		// table and so returns a slightly rounded result.
		return (float) Math.sin(value);
	}

	/** cos */
	public static float m_14089_(float value) {
		// Exact here too, where Minecraft's Mth.cos reads the same precomputed sine table shifted
		// by a quarter turn.
		return (float) Math.cos(value);
	}

	/** floor(float) */
	public static int m_14143_(float value) {
		return (int) Math.floor(value);
	}

	/** sqrt */
	public static float m_14116_(float value) {
		return (float) Math.sqrt(value);
	}

	/** positiveModulo */
	public static float m_14091_(float value, float divisor) {
		return (value % divisor + divisor) % divisor;
	}

	/** nextInt: between min and max, both included. */
	public static int m_216271_(RandomSource random, int min, int max) {
		return min >= max ? min : random.m_188503_(max - min + 1) + min;
	}

	/** atan2 */
	public static double m_14136_(double y, double x) {
		return Math.atan2(y, x);
	}

	/** invSqrt */
	public static float m_14193_(float value) {
		return (float) (1.0D / Math.sqrt(value));
	}

	/** ceil(double) */
	public static int m_14165_(double value) {
		return (int) Math.ceil(value);
	}

	/** wrapDegrees(float) */
	public static float m_14177_(float degrees) {
		float f = degrees % 360.0F;
		if (f >= 180.0F)
			f -= 360.0F;
		if (f < -180.0F)
			f += 360.0F;
		return f;
	}

	/** wrapDegrees(double) */
	public static double m_14175_(double degrees) {
		double d = degrees % 360.0D;
		if (d >= 180.0D)
			d -= 360.0D;
		if (d < -180.0D)
			d += 360.0D;
		return d;
	}

	/** nextDouble: between min and max. */
	public static double m_216263_(RandomSource random, double min, double max) {
		return min >= max ? min : random.m_188500_() * (max - min) + min;
	}

	/** abs(int) */
	public static int m_14040_(int value) {
		return Math.abs(value);
	}

	public static int clamp(int value, int min, int max) {
		return m_14045_(value, min, max);
	}

	public static long clamp(long value, long min, long max) {
		return Math.min(Math.max(value, min), max);
	}

	public static float clamp(float value, float min, float max) {
		return m_14036_(value, min, max);
	}

	public static double clamp(double value, double min, double max) {
		return m_14008_(value, min, max);
	}

	public static float sin(float value) {
		return m_14031_(value);
	}

	public static int ceil(double value) {
		return m_14165_(value);
	}

	public static int ceil(float value) {
		return m_14167_(value);
	}

	public static int nextInt(RandomSource random, int min, int max) {
		return m_216271_(random, min, max);
	}

	public static double nextDouble(RandomSource random, double min, double max) {
		return m_216263_(random, min, max);
	}
}
