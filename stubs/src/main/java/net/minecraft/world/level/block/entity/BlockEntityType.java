// Stand-in for Minecraft: BlockEntityType, with only what the mod calls.
package net.minecraft.world.level.block.entity;

public class BlockEntityType<T extends net.minecraft.world.level.block.entity.BlockEntity> {
	protected BlockEntityType() {
	}
}
