// Stand-in for Minecraft: BlockHitResult, with only what the mod calls.
package net.minecraft.world.phys;

public class BlockHitResult extends net.minecraft.world.phys.HitResult {
	private final net.minecraft.core.Direction direction;
	private final net.minecraft.core.BlockPos blockPos;
	private final boolean miss;
	private final boolean inside;

	public BlockHitResult(Vec3 location, net.minecraft.core.Direction direction, net.minecraft.core.BlockPos blockPos, boolean inside) {
		this(false, location, direction, blockPos, inside);
	}

	private BlockHitResult(boolean miss, Vec3 location, net.minecraft.core.Direction direction, net.minecraft.core.BlockPos blockPos, boolean inside) {
		super(location);
		this.miss = miss;
		this.direction = direction;
		this.blockPos = blockPos;
		this.inside = inside;
	}

	/** miss */
	public static BlockHitResult m_82426_(Vec3 location, net.minecraft.core.Direction direction, net.minecraft.core.BlockPos blockPos) {
		return new BlockHitResult(true, location, direction, blockPos, false);
	}

	/** getDirection */
	public net.minecraft.core.Direction m_82434_() {
		return direction;
	}

	/** getBlockPos */
	public net.minecraft.core.BlockPos m_82425_() {
		return blockPos;
	}

	@Override
	public Type m_6662_() {
		return miss ? Type.MISS : Type.BLOCK;
	}

	/** isInside */
	public boolean m_82436_() {
		return inside;
	}
}
