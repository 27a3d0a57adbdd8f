// Stand-in for Minecraft: LevelReader, with only what the mod calls.
package net.minecraft.world.level;

public interface LevelReader extends net.minecraft.world.level.BlockGetter {
	/** isClientSide */
	default boolean m_5776_() {
		return false;
	}

	/** registryAccess */
	default net.minecraft.core.RegistryAccess m_9598_() {
		return net.minecraft.core.RegistryAccess.STAND_IN;
	}

	default net.minecraft.core.RegistryAccess registryAccess() {
		return m_9598_();
	}

	/** getMinBuildHeight */
	default int m_141937_() {
		return -64;
	}

	/** getMaxBuildHeight */
	default int m_151558_() {
		return 320;
	}

	/** hasChunkAt */
	default boolean m_46805_(net.minecraft.core.BlockPos pos) {
		return true;
	}

	/** noCollision(AABB): the stand-in game's blocks do not collide. */
	default boolean m_45772_(net.minecraft.world.phys.AABB box) {
		return true;
	}

	default boolean noCollision(net.minecraft.world.phys.AABB box) {
		return m_45772_(box);
	}
}
