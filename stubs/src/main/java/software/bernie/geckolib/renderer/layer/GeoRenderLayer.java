// Stand-in for GeckoLib: GeoRenderLayer, with only what the mod calls.
package software.bernie.geckolib.renderer.layer;

public abstract class GeoRenderLayer<T extends software.bernie.geckolib.core.animatable.GeoAnimatable> {
	protected final software.bernie.geckolib.renderer.GeoRenderer<T> renderer;

	public GeoRenderLayer(software.bernie.geckolib.renderer.GeoRenderer<T> entityRendererIn) {
		this.renderer = entityRendererIn;
	}

	public software.bernie.geckolib.model.GeoModel<T> getGeoModel() {
		return renderer.getGeoModel();
	}

	public T getAnimatable() {
		return renderer.getAnimatable();
	}

	public software.bernie.geckolib.renderer.GeoRenderer<T> getRenderer() {
		return renderer;
	}

	protected net.minecraft.resources.ResourceLocation getTextureResource(T animatable) {
		return renderer.getGeoModel().getTextureResource(animatable);
	}

	public void preRender(com.mojang.blaze3d.vertex.PoseStack poseStack, T animatable, software.bernie.geckolib.cache.object.BakedGeoModel bakedModel, net.minecraft.client.renderer.RenderType renderType, net.minecraft.client.renderer.MultiBufferSource bufferSource, com.mojang.blaze3d.vertex.VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
	}

	public void render(com.mojang.blaze3d.vertex.PoseStack poseStack, T animatable, software.bernie.geckolib.cache.object.BakedGeoModel bakedModel, net.minecraft.client.renderer.RenderType renderType, net.minecraft.client.renderer.MultiBufferSource bufferSource, com.mojang.blaze3d.vertex.VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
	}

	public void renderForBone(com.mojang.blaze3d.vertex.PoseStack poseStack, T animatable, software.bernie.geckolib.cache.object.GeoBone bone, net.minecraft.client.renderer.RenderType renderType, net.minecraft.client.renderer.MultiBufferSource bufferSource, com.mojang.blaze3d.vertex.VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
	}
}
