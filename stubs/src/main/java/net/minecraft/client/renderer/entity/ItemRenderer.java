// Stand-in for Minecraft: ItemRenderer, with only what the mod calls.
package net.minecraft.client.renderer.entity;

public class ItemRenderer implements net.minecraft.server.packs.resources.ResourceManagerReloadListener {
	public ItemRenderer() {
	}

	public void m_6213_(net.minecraft.server.packs.resources.ResourceManager resourceManager) {
	}

	public net.minecraft.client.resources.model.BakedModel m_174264_(net.minecraft.world.item.ItemStack stack, net.minecraft.world.level.Level level, net.minecraft.world.entity.LivingEntity entity, int seed) {
		// Returns null here; Minecraft gives the stack's baked model and falls back to the missing
		// model.
		return null;
	}

	public void m_115143_(net.minecraft.world.item.ItemStack stack, net.minecraft.world.item.ItemDisplayContext displayContext, boolean leftHand, com.mojang.blaze3d.vertex.PoseStack poseStack, net.minecraft.client.renderer.MultiBufferSource buffers, int packedLight, int packedOverlay, net.minecraft.client.resources.model.BakedModel model) {
	}

	public void m_115189_(net.minecraft.client.resources.model.BakedModel model, net.minecraft.world.item.ItemStack stack, int packedLight, int packedOverlay, com.mojang.blaze3d.vertex.PoseStack poseStack, com.mojang.blaze3d.vertex.VertexConsumer consumer) {
	}

	public void m_269128_(net.minecraft.world.item.ItemStack stack, net.minecraft.world.item.ItemDisplayContext displayContext, int packedLight, int packedOverlay, com.mojang.blaze3d.vertex.PoseStack poseStack, net.minecraft.client.renderer.MultiBufferSource buffers, net.minecraft.world.level.Level level, int seed) {
	}

}
