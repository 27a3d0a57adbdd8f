// Stand-in for Minecraft: RenderLayer, with only what the mod calls.
package net.minecraft.client.renderer.entity.layers;

public abstract class RenderLayer<T extends net.minecraft.world.entity.Entity, M extends net.minecraft.client.model.EntityModel<T>> {
	private final net.minecraft.client.renderer.entity.RenderLayerParent<T, M> renderer;

	public RenderLayer(net.minecraft.client.renderer.entity.RenderLayerParent<T, M> renderer) {
		this.renderer = renderer;
	}

	public M m_117386_() {
		return renderer.m_7200_();
	}

	protected net.minecraft.resources.ResourceLocation m_117347_(T entity) {
		return renderer.m_5478_(entity);
	}

	protected static <T extends net.minecraft.world.entity.LivingEntity> void m_117376_(net.minecraft.client.model.EntityModel<T> model, net.minecraft.resources.ResourceLocation texture, com.mojang.blaze3d.vertex.PoseStack poseStack, net.minecraft.client.renderer.MultiBufferSource buffers, int packedLight, T entity, float red, float green, float blue) {
	}

	public abstract void m_6494_(com.mojang.blaze3d.vertex.PoseStack poseStack, net.minecraft.client.renderer.MultiBufferSource buffers, int packedLight, T entity, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch);
}
