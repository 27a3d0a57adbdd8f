// Stand-in for Minecraft: BlockEntityRenderDispatcher, with only what the mod calls.
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRenderDispatcher {
	public BlockEntityRenderDispatcher() {
	}
}
