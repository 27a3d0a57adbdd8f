// Stand-in for Minecraft: BlockBehaviour, with only what the mod calls.
package net.minecraft.world.level.block.state;

public abstract class BlockBehaviour {
	protected final Properties f_60439_;
	/** soundType */
	protected final net.minecraft.world.level.block.SoundType f_60446_;

	protected BlockBehaviour(Properties properties) {
		this.f_60439_ = properties;
		this.f_60446_ = properties.soundType;
	}

	public static abstract class BlockStateBase {
		protected BlockStateBase() {
		}
	}

	/** getExplosionResistance */
	public float m_7325_() {
		return this.f_60439_.explosionResistance;
	}

	/** The destroy time the properties give (for BlockState.getDestroySpeed). */
	static float standInDestroyTime(Properties properties) {
		return properties.destroyTime;
	}

	/** A test of a block state at a position. */
	public interface StatePredicate {
		boolean m_61035_(BlockState state, net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos);
	}

	public static class Properties {
		float destroyTime;
		float explosionResistance;
		float friction = 0.6F;
		float speedFactor = 1.0F;
		boolean requiresCorrectToolForDrops;
		net.minecraft.world.level.block.SoundType soundType = net.minecraft.world.level.block.SoundType.f_56742_;
		java.util.function.ToIntFunction<BlockState> lightEmission = state -> 0;

		protected Properties() {
		}

		/** of */
		public static Properties m_284310_() {
			return new Properties();
		}

		/** strength */
		public Properties m_60913_(float destroyTime, float explosionResistance) {
			this.destroyTime = destroyTime;
			this.explosionResistance = Math.max(0.0F, explosionResistance);
			return this;
		}

		/** sound */
		public Properties m_60918_(net.minecraft.world.level.block.SoundType soundType) {
			this.soundType = soundType;
			return this;
		}

		/** speedFactor */
		public Properties m_60956_(float speedFactor) {
			this.speedFactor = speedFactor;
			return this;
		}

		/** jumpFactor */
		public Properties m_60967_(float jumpFactor) {
			// jumpFactor is ignored here, while Minecraft's Properties records it for the block.
			return this;
		}

		/** isViewBlocking */
		public Properties m_60971_(StatePredicate predicate) {
			// The predicate is dropped in this stub, where Minecraft's Properties keeps it.
			return this;
		}

		/** hasPostProcess */
		public Properties m_60982_(StatePredicate predicate) {
			return this;
		}

		/** requiresCorrectToolForDrops */
		public Properties m_60999_() {
			this.requiresCorrectToolForDrops = true;
			return this;
		}

		/** lightLevel */
		public Properties m_60953_(java.util.function.ToIntFunction<BlockState> lightEmission) {
			this.lightEmission = lightEmission;
			return this;
		}

		/** noOcclusion */
		public Properties m_60955_() {
			// noOcclusion changes nothing here; in Minecraft it marks the block as unable to
			// occlude.
			return this;
		}

	}
}
