// Stand-in for Minecraft: ItemInHandRenderer, with only what the mod calls.
package net.minecraft.client.renderer;

public class ItemInHandRenderer {
	public ItemInHandRenderer() {
	}

	public void m_269530_(net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.item.ItemStack stack, net.minecraft.world.item.ItemDisplayContext displayContext, boolean leftHand, com.mojang.blaze3d.vertex.PoseStack poseStack, net.minecraft.client.renderer.MultiBufferSource buffers, int packedLight) {
	}
}
