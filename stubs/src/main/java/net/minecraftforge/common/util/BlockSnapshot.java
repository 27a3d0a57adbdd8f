// Stand-in for Forge: BlockSnapshot, with only what the mod calls.
package net.minecraftforge.common.util;

public class BlockSnapshot {
	private net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dim;
	private net.minecraft.world.level.LevelAccessor level;
	private net.minecraft.core.BlockPos pos;
	private net.minecraft.world.level.block.state.BlockState state;
	private net.minecraft.nbt.CompoundTag nbt;
	private int flags;

	protected BlockSnapshot() {
	}

	/** A block as it stood (state and block-entity data) before something replaced it. */
	public BlockSnapshot(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dim, net.minecraft.world.level.LevelAccessor level, net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state, net.minecraft.nbt.CompoundTag nbt, int flags) {
		this.dim = dim;
		this.level = level;
		this.pos = pos;
		this.state = state;
		this.nbt = nbt;
		this.flags = flags;
	}

	public net.minecraft.core.BlockPos getPos() {
		return pos;
	}

	public net.minecraft.world.level.LevelAccessor getLevel() {
		return level;
	}

	/** The state that stood there when the snapshot was taken. */
	public net.minecraft.world.level.block.state.BlockState getReplacedBlock() {
		return state;
	}

	/** The state standing there now. */
	public net.minecraft.world.level.block.state.BlockState getCurrentBlock() {
		return level == null ? state : level.m_8055_(pos);
	}

}
