// Stand-in for Minecraft: LivingEntityRenderer, with only what the mod calls.
package net.minecraft.client.renderer.entity;

public abstract class LivingEntityRenderer<T extends net.minecraft.world.entity.LivingEntity, M extends net.minecraft.client.model.EntityModel<T>> extends net.minecraft.client.renderer.entity.EntityRenderer<T> implements net.minecraft.client.renderer.entity.RenderLayerParent<T, M> {
	protected M f_115290_;
	protected final java.util.List<net.minecraft.client.renderer.entity.layers.RenderLayer<T, M>> f_115291_ = new java.util.ArrayList<>();

	public LivingEntityRenderer(net.minecraft.client.renderer.entity.EntityRendererProvider.Context context, M model, float shadowRadius) {
		super(context);
		this.f_115290_ = model;
		this.f_114477_ = shadowRadius;
	}

	public final boolean m_115326_(net.minecraft.client.renderer.entity.layers.RenderLayer<T, M> layer) {
		return f_115291_.add(layer);
	}

	public M m_7200_() {
		return f_115290_;
	}

	public void m_7392_(T entity, float entityYaw, float partialTick, com.mojang.blaze3d.vertex.PoseStack poseStack, net.minecraft.client.renderer.MultiBufferSource buffers, int packedLight) {
	}

	public static int m_115338_(net.minecraft.world.entity.LivingEntity entity, float whiteOverlayProgress) {
		// Always the no-overlay value here; Minecraft works out the red hurt tint and the white
		// flash from the entity and the progress.
		return net.minecraft.client.renderer.texture.OverlayTexture.f_118083_;
	}

	public static boolean m_194453_(net.minecraft.world.entity.LivingEntity entity) {
		// Always false here; Minecraft turns entities with certain name tags upside down.
		return false;
	}

	protected void m_7523_(T entity, com.mojang.blaze3d.vertex.PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick) {
	}

	protected boolean m_6512_(T entity) {
		return false;
	}
	/** setupRotations (readable name; hands on to m_7523_) */
	protected void setupRotations(T entity, com.mojang.blaze3d.vertex.PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick) {
		m_7523_(entity, poseStack, ageInTicks, rotationYaw, partialTick);
	}
}
