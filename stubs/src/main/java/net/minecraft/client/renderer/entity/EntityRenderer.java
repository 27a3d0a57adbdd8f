// Stand-in for Minecraft: EntityRenderer, with only what the mod calls.
package net.minecraft.client.renderer.entity;

public abstract class EntityRenderer<T extends net.minecraft.world.entity.Entity> {
	protected final net.minecraft.client.renderer.entity.EntityRenderDispatcher f_114476_;
	private final net.minecraft.client.gui.Font font;
	protected float f_114477_;

	protected EntityRenderer(net.minecraft.client.renderer.entity.EntityRendererProvider.Context context) {
		this.f_114476_ = context.m_174022_();
		this.font = context.m_174028_();
	}

	public boolean m_5523_(T entity, net.minecraft.client.renderer.culling.Frustum frustum, double cameraX, double cameraY, double cameraZ) {
		// Always true here; Minecraft tests the entity's distance and its box against the frustum.
		return true;
	}

	public void m_7392_(T entity, float entityYaw, float partialTick, com.mojang.blaze3d.vertex.PoseStack poseStack, net.minecraft.client.renderer.MultiBufferSource buffers, int packedLight) {
	}

	protected boolean m_6512_(T entity) {
		return false;
	}

	public abstract net.minecraft.resources.ResourceLocation m_5478_(T entity);

}
