// Stand-in for Minecraft: BlockEntityWithoutLevelRenderer, with only what the mod calls.
package net.minecraft.client.renderer;

/**
 * Draws nothing in this stub, unlike Minecraft, which renders built-in item models.
 */
public class BlockEntityWithoutLevelRenderer implements net.minecraft.server.packs.resources.ResourceManagerReloadListener {
	public BlockEntityWithoutLevelRenderer(net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher blockEntityRenderDispatcher, net.minecraft.client.model.geom.EntityModelSet entityModelSet) {
	}

	public void m_6213_(net.minecraft.server.packs.resources.ResourceManager resourceManager) {
	}

	public void m_108829_(net.minecraft.world.item.ItemStack stack, net.minecraft.world.item.ItemDisplayContext displayContext, com.mojang.blaze3d.vertex.PoseStack poseStack, net.minecraft.client.renderer.MultiBufferSource buffers, int packedLight, int packedOverlay) {
	}
}
