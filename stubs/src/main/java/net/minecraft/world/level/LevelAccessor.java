// Stand-in for Minecraft: LevelAccessor, with only what the mod calls.
package net.minecraft.world.level;

public interface LevelAccessor extends net.minecraft.world.level.LevelReader,net.minecraft.world.level.EntityGetter {
	/** getRandom */
	default net.minecraft.util.RandomSource m_213780_() {
		return net.minecraft.util.RandomSource.m_216327_();
	}

	/** getLevelData: the levels have their own; this one holds a fresh set of rules. */
	default net.minecraft.world.level.storage.LevelData m_6106_() {
		net.minecraft.world.level.GameRules rules = new net.minecraft.world.level.GameRules();
		return () -> rules;
	}

	/** scheduleTick */
	default void m_186460_(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.Block block, int delay) {
	}

	/** getServer */
	default net.minecraft.server.MinecraftServer m_7654_() {
		// getServer always gives null in this stub, while a server-side level in Minecraft returns
		// the server that runs it.
		return null;
	}

	/** getChunkSource */
	default net.minecraft.world.level.chunk.ChunkSource m_7726_() {
		return new net.minecraft.server.level.ServerChunkCache();
	}

	/** getDifficulty */
	default net.minecraft.world.Difficulty m_46791_() {
		return net.minecraft.world.Difficulty.NORMAL;
	}

	/** setBlock */
	default boolean m_7731_(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state, int flags) {
		// setBlock never places the state and always reports false here, while Minecraft's levels
		// store the new state and return true when it is set.
		return false;
	}

	/** destroyBlock */
	default boolean m_46961_(net.minecraft.core.BlockPos pos, boolean dropBlock) {
		return false;
	}

	/** addParticle */
	default void m_7106_(net.minecraft.core.particles.ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
	}

	default <T extends net.minecraft.world.entity.Entity> java.util.List<T> getEntitiesOfClass(Class<T> type, net.minecraft.world.phys.AABB box, java.util.function.Predicate<? super T> test) {
		return m_6443_(type, box, test);
	}
}
