// Stand-in for Minecraft: BlockGetter, with only what the mod calls.
package net.minecraft.world.level;

public interface BlockGetter {
	/** getBlockState: air everywhere, unless the level keeps blocks. */
	default net.minecraft.world.level.block.state.BlockState m_8055_(net.minecraft.core.BlockPos pos) {
		return net.minecraft.world.level.block.Blocks.f_50016_.m_49966_();
	}

	/** getBlockEntity */
	default net.minecraft.world.level.block.entity.BlockEntity m_7702_(net.minecraft.core.BlockPos pos) {
		return null;
	}

	default net.minecraft.world.level.block.entity.BlockEntity getBlockEntity(net.minecraft.core.BlockPos pos) {
		return m_7702_(pos);
	}

	/** getFluidState */
	default net.minecraft.world.level.material.FluidState m_6425_(net.minecraft.core.BlockPos pos) {
		return m_8055_(pos).m_60819_();
	}

	default net.minecraft.world.level.material.FluidState getFluidState(net.minecraft.core.BlockPos pos) {
		return m_6425_(pos);
	}

	/** clip: with no blocks, the ray reaches its end (a miss there). */
	default net.minecraft.world.phys.BlockHitResult m_45547_(net.minecraft.world.level.ClipContext context) {
		net.minecraft.world.phys.Vec3 from = context.m_45702_();
		net.minecraft.world.phys.Vec3 to = context.m_45693_();
		net.minecraft.world.phys.Vec3 d = from.m_82546_(to);
		return net.minecraft.world.phys.BlockHitResult.m_82426_(to, net.minecraft.core.Direction.m_122366_(d.f_82479_, d.f_82480_, d.f_82481_), net.minecraft.core.BlockPos.m_274446_(to));
	}

	/** getBlockStates: the states of the blocks in the box. */
	default java.util.stream.Stream<net.minecraft.world.level.block.state.BlockState> m_45556_(net.minecraft.world.phys.AABB box) {
		return net.minecraft.core.BlockPos.m_121921_(box).map(this::m_8055_);
	}

	/** traverseBlocks: asks the tester about each block the segment passes, in order, until it gives a result. */
	static <T, C> T m_151361_(net.minecraft.world.phys.Vec3 from, net.minecraft.world.phys.Vec3 to, C context, java.util.function.BiFunction<C, net.minecraft.core.BlockPos, T> tester, java.util.function.Function<C, T> onFail) {
		if (from.equals(to))
			return onFail.apply(context);
		double length = from.m_82554_(to);
		int steps = Math.max(1, (int) Math.ceil(length * 4.0D));
		net.minecraft.core.BlockPos last = null;
		for (int i = 0; i <= steps; i++) {
			net.minecraft.core.BlockPos pos = net.minecraft.core.BlockPos.m_274446_(from.m_165921_(to, (double) i / steps));
			if (pos.equals(last))
				continue;
			last = pos;
			T result = tester.apply(context, pos);
			if (result != null)
				return result;
		}
		return onFail.apply(context);
	}
}
