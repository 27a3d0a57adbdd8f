// Stand-in for Minecraft: AgeableListModel, with only what the mod calls.
package net.minecraft.client.model;

public abstract class AgeableListModel<E extends net.minecraft.world.entity.Entity> extends net.minecraft.client.model.EntityModel<E> {
	protected AgeableListModel() {
	}

	protected AgeableListModel(java.util.function.Function<net.minecraft.resources.ResourceLocation, net.minecraft.client.renderer.RenderType> renderType) {
		super(renderType);
	}

	protected abstract Iterable<net.minecraft.client.model.geom.ModelPart> m_5607_();

	protected abstract Iterable<net.minecraft.client.model.geom.ModelPart> m_5608_();

	/**
	 * The head and body parts draw unscaled here even for a young model, unlike Minecraft, which
	 * shrinks and shifts them for a baby.
	 */
	public void m_7695_(com.mojang.blaze3d.vertex.PoseStack poseStack, com.mojang.blaze3d.vertex.VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		m_5607_().forEach(part -> part.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha));
		m_5608_().forEach(part -> part.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha));
	}
	/** renderToBuffer (readable name; hands on to m_7695_) */
	public void renderToBuffer(com.mojang.blaze3d.vertex.PoseStack poseStack, com.mojang.blaze3d.vertex.VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		m_7695_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}
}
