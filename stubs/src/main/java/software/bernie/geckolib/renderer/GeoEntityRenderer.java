// Stand-in for GeckoLib: GeoEntityRenderer, with only what the mod calls.
package software.bernie.geckolib.renderer;

public class GeoEntityRenderer<T extends net.minecraft.world.entity.Entity & software.bernie.geckolib.core.animatable.GeoAnimatable> extends net.minecraft.client.renderer.entity.EntityRenderer<T> implements software.bernie.geckolib.renderer.GeoRenderer<T> {
	protected final java.util.List<software.bernie.geckolib.renderer.layer.GeoRenderLayer<T>> renderLayers = new java.util.ArrayList<>();
	protected final software.bernie.geckolib.model.GeoModel<T> model;
	protected T animatable;
	protected float scaleWidth = 1;
	protected float scaleHeight = 1;
	protected org.joml.Matrix4f entityRenderTranslations = new org.joml.Matrix4f();
	protected org.joml.Matrix4f modelRenderTranslations = new org.joml.Matrix4f();

	public GeoEntityRenderer(net.minecraft.client.renderer.entity.EntityRendererProvider.Context renderManager, software.bernie.geckolib.model.GeoModel<T> model) {
		super(renderManager);
		this.model = model;
	}

	public software.bernie.geckolib.model.GeoModel<T> getGeoModel() {
		return model;
	}

	public T getAnimatable() {
		return animatable;
	}

	public long getInstanceId(T animatable) {
		return animatable.m_19879_();
	}

	public net.minecraft.resources.ResourceLocation getTextureLocation(T animatable) {
		return getGeoModel().getTextureResource(animatable);
	}

	public net.minecraft.resources.ResourceLocation m_5478_(T animatable) {
		return getTextureLocation(animatable);
	}

	public java.util.List<software.bernie.geckolib.renderer.layer.GeoRenderLayer<T>> getRenderLayers() {
		return renderLayers;
	}

	public software.bernie.geckolib.renderer.GeoEntityRenderer<T> addRenderLayer(software.bernie.geckolib.renderer.layer.GeoRenderLayer<T> renderLayer) {
		renderLayers.add(renderLayer);
		return this;
	}

	public software.bernie.geckolib.renderer.GeoEntityRenderer<T> withScale(float scale) {
		return withScale(scale, scale);
	}

	public software.bernie.geckolib.renderer.GeoEntityRenderer<T> withScale(float scaleWidth, float scaleHeight) {
		this.scaleWidth = scaleWidth;
		this.scaleHeight = scaleHeight;
		return this;
	}

	public void preRender(com.mojang.blaze3d.vertex.PoseStack poseStack, T animatable, software.bernie.geckolib.cache.object.BakedGeoModel model, net.minecraft.client.renderer.MultiBufferSource bufferSource, com.mojang.blaze3d.vertex.VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		this.entityRenderTranslations = new org.joml.Matrix4f(poseStack.m_85850_().m_252922_());
		scaleModelForRender(this.scaleWidth, this.scaleHeight, poseStack, animatable, model, isReRender, partialTick, packedLight, packedOverlay);
	}

	public void m_7392_(T entity, float entityYaw, float partialTick, com.mojang.blaze3d.vertex.PoseStack poseStack, net.minecraft.client.renderer.MultiBufferSource bufferSource, int packedLight) {
		this.animatable = entity;
		defaultRender(poseStack, entity, bufferSource, null, null, entityYaw, partialTick, packedLight);
	}

	public void actuallyRender(com.mojang.blaze3d.vertex.PoseStack poseStack, T animatable, software.bernie.geckolib.cache.object.BakedGeoModel model, net.minecraft.client.renderer.RenderType renderType, net.minecraft.client.renderer.MultiBufferSource bufferSource, com.mojang.blaze3d.vertex.VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		poseStack.m_85836_();
		// Between the push and pop this stub only delegates; GeckoLib's renderer also applies the
		// entity's rotations and builds an AnimationState here, so no animations run.
		software.bernie.geckolib.renderer.GeoRenderer.super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
		poseStack.m_85849_();
	}

	public void renderRecursively(com.mojang.blaze3d.vertex.PoseStack poseStack, T animatable, software.bernie.geckolib.cache.object.GeoBone bone, net.minecraft.client.renderer.RenderType renderType, net.minecraft.client.renderer.MultiBufferSource bufferSource, com.mojang.blaze3d.vertex.VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		software.bernie.geckolib.renderer.GeoRenderer.super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	/**
	 * Empty here; GeckoLib rotates the model by the entity's yaw and applies death, sleep and spin
	 * effects.
	 */
	protected void applyRotations(T animatable, com.mojang.blaze3d.vertex.PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick) {
	}

	protected float getDeathMaxRotation(T animatable) {
		return 90f;
	}

	public boolean m_6512_(T entity) {
		return false;
	}

	public int getPackedOverlay(T animatable, float u) {
		// Same overlay for every entity here; GeckoLib derives it from hurt and death time for
		// living entities.
		return net.minecraft.client.renderer.texture.OverlayTexture.f_118083_;
	}

	public void updateAnimatedTextureFrame(T animatable) {
	}

	public void fireCompileRenderLayersEvent() {
	}

	/**
	 * Always true here, so nothing can cancel rendering; GeckoLib posts GeoRenderEvent.Entity.Pre
	 * and returns false when a listener cancels it.
	 */
	public boolean firePreRenderEvent(com.mojang.blaze3d.vertex.PoseStack poseStack, software.bernie.geckolib.cache.object.BakedGeoModel model, net.minecraft.client.renderer.MultiBufferSource bufferSource, float partialTick, int packedLight) {
		return true;
	}

	public void firePostRenderEvent(com.mojang.blaze3d.vertex.PoseStack poseStack, software.bernie.geckolib.cache.object.BakedGeoModel model, net.minecraft.client.renderer.MultiBufferSource bufferSource, float partialTick, int packedLight) {
	}
}
