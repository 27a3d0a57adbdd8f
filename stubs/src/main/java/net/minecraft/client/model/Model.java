// Stand-in for Minecraft: Model, with only what the mod calls.
package net.minecraft.client.model;

public abstract class Model {
	protected final java.util.function.Function<net.minecraft.resources.ResourceLocation, net.minecraft.client.renderer.RenderType> f_103107_;

	public Model(java.util.function.Function<net.minecraft.resources.ResourceLocation, net.minecraft.client.renderer.RenderType> renderType) {
		this.f_103107_ = renderType;
	}

	public abstract void m_7695_(com.mojang.blaze3d.vertex.PoseStack poseStack, com.mojang.blaze3d.vertex.VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha);
}
