// Stand-in for GeckoLib: DynamicGeoEntityRenderer, with only what the mod calls.
package software.bernie.geckolib.renderer;

public abstract class DynamicGeoEntityRenderer<T extends net.minecraft.world.entity.Entity & software.bernie.geckolib.core.animatable.GeoAnimatable> extends software.bernie.geckolib.renderer.GeoEntityRenderer<T> {
	protected net.minecraft.resources.ResourceLocation currentTexture = null;

	public DynamicGeoEntityRenderer(net.minecraft.client.renderer.entity.EntityRendererProvider.Context renderManager, software.bernie.geckolib.model.GeoModel<T> model) {
		super(renderManager, model);
	}

	protected net.minecraft.resources.ResourceLocation getTextureOverrideForBone(software.bernie.geckolib.cache.object.GeoBone bone, T animatable, float partialTick) {
		return null;
	}

	protected net.minecraft.client.renderer.RenderType getRenderTypeOverrideForBone(software.bernie.geckolib.cache.object.GeoBone bone, T animatable, net.minecraft.resources.ResourceLocation texturePath, net.minecraft.client.renderer.MultiBufferSource bufferSource, float partialTick) {
		return null;
	}

	protected boolean boneRenderOverride(com.mojang.blaze3d.vertex.PoseStack poseStack, software.bernie.geckolib.cache.object.GeoBone bone, net.minecraft.client.renderer.MultiBufferSource bufferSource, com.mojang.blaze3d.vertex.VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		return false;
	}
}
