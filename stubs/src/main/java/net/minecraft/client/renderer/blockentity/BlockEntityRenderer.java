// Stand-in for Minecraft: BlockEntityRenderer, with only what the mod calls.
package net.minecraft.client.renderer.blockentity;

public interface BlockEntityRenderer<T extends net.minecraft.world.level.block.entity.BlockEntity> {
}
