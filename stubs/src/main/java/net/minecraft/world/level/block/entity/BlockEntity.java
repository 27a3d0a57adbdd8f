// Stand-in for Minecraft: BlockEntity, with only what the mod calls.
package net.minecraft.world.level.block.entity;

public abstract class BlockEntity {
	protected BlockEntity() {
	}
	public net.minecraft.nbt.CompoundTag m_5995_() {
		return null;
	}

	public net.minecraft.nbt.CompoundTag getPersistentData() {
		return null;
	}

	public BlockEntity(net.minecraft.world.level.block.entity.BlockEntityType blockEntityType, net.minecraft.core.BlockPos blockPos, net.minecraft.world.level.block.state.BlockState blockState) {
	}

	public net.minecraft.nbt.CompoundTag m_187482_() {
		return null;
	}

	public void m_6596_() {
	}

	public net.minecraft.nbt.CompoundTag m_187480_() {
		return null;
	}

	public void m_7651_() {
	}

	public void m_142466_(net.minecraft.nbt.CompoundTag compoundTag) {
	}
	public net.minecraft.world.level.block.state.BlockState m_58900_() {
		return null;
	}
}
