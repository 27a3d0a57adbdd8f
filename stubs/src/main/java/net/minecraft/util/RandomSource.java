// Stand-in for Minecraft: RandomSource, with only what the mod calls.
package net.minecraft.util;

/**
 * Both makers wrap java.util.Random in Simple, where Minecraft builds its own generator classes,
 * and the interface's fallbacks return 0, false or nothing, where Minecraft leaves those methods
 * without a body.
 */
public interface RandomSource {
	/** create */
	static RandomSource m_216327_() {
		return new Simple(new java.util.Random());
	}

	/** create(seed) */
	static RandomSource m_216335_(long seed) {
		return new Simple(new java.util.Random(seed));
	}

	static RandomSource create() {
		return m_216327_();
	}

	static RandomSource create(long seed) {
		return m_216335_(seed);
	}

	/** setSeed */
	default void m_188584_(long seed) {
	}

	/** nextInt */
	default int m_188502_() {
		return 0;
	}

	/** nextInt(bound) */
	default int m_188503_(int bound) {
		return 0;
	}

	/** nextIntBetweenInclusive */
	default int m_216332_(int min, int max) {
		return m_188503_(max - min + 1) + min;
	}

	/** nextLong */
	default long m_188505_() {
		return 0L;
	}

	/** nextBoolean */
	default boolean m_188499_() {
		return false;
	}

	/** nextFloat */
	default float m_188501_() {
		return 0.0F;
	}

	/** nextDouble */
	default double m_188500_() {
		return 0.0D;
	}

	/** nextGaussian */
	default double m_188583_() {
		return 0.0D;
	}

	default int nextInt(int bound) {
		return m_188503_(bound);
	}

	default double nextDouble() {
		return m_188500_();
	}

	default float nextFloat() {
		return m_188501_();
	}

	default boolean nextBoolean() {
		return m_188499_();
	}

	/** A random source over java.util.Random. */
	final class Simple implements RandomSource {
		private final java.util.Random random;

		Simple(java.util.Random random) {
			this.random = random;
		}

		@Override
		public void m_188584_(long seed) {
			random.setSeed(seed);
		}

		@Override
		public int m_188502_() {
			return random.nextInt();
		}

		@Override
		public int m_188503_(int bound) {
			return random.nextInt(bound);
		}

		@Override
		public long m_188505_() {
			return random.nextLong();
		}

		@Override
		public boolean m_188499_() {
			return random.nextBoolean();
		}

		@Override
		public float m_188501_() {
			return random.nextFloat();
		}

		@Override
		public double m_188500_() {
			return random.nextDouble();
		}

		@Override
		public double m_188583_() {
			return random.nextGaussian();
		}
	}
}
