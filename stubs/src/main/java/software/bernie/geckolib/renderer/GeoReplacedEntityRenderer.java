// Stand-in for GeckoLib: GeoReplacedEntityRenderer, with only what the mod calls.
package software.bernie.geckolib.renderer;

public class GeoReplacedEntityRenderer<E extends net.minecraft.world.entity.Entity, T extends software.bernie.geckolib.core.animatable.GeoAnimatable> extends net.minecraft.client.renderer.entity.EntityRenderer<E> implements software.bernie.geckolib.renderer.GeoRenderer<T> {
	protected final software.bernie.geckolib.model.GeoModel<T> model;
	protected final java.util.List<software.bernie.geckolib.renderer.layer.GeoRenderLayer<T>> renderLayers = new java.util.ArrayList<>();
	protected final T animatable;
	protected E currentEntity;
	protected float scaleWidth = 1;
	protected float scaleHeight = 1;

	public GeoReplacedEntityRenderer(net.minecraft.client.renderer.entity.EntityRendererProvider.Context renderManager, software.bernie.geckolib.model.GeoModel<T> model, T animatable) {
		super(renderManager);
		this.model = model;
		this.animatable = animatable;
	}

	public software.bernie.geckolib.model.GeoModel<T> getGeoModel() {
		return model;
	}

	public T getAnimatable() {
		return animatable;
	}

	public long getInstanceId(T animatable) {
		return currentEntity == null ? 0 : currentEntity.m_19879_();
	}

	public net.minecraft.resources.ResourceLocation getTextureLocation(T animatable) {
		return getGeoModel().getTextureResource(animatable);
	}

	public net.minecraft.resources.ResourceLocation m_5478_(E entity) {
		return getTextureLocation(animatable);
	}

	public java.util.List<software.bernie.geckolib.renderer.layer.GeoRenderLayer<T>> getRenderLayers() {
		return renderLayers;
	}

	public software.bernie.geckolib.renderer.GeoReplacedEntityRenderer<E, T> addRenderLayer(software.bernie.geckolib.renderer.layer.GeoRenderLayer<T> renderLayer) {
		renderLayers.add(renderLayer);
		return this;
	}

	public software.bernie.geckolib.renderer.GeoReplacedEntityRenderer<E, T> withScale(float scale) {
		return withScale(scale, scale);
	}

	public software.bernie.geckolib.renderer.GeoReplacedEntityRenderer<E, T> withScale(float scaleWidth, float scaleHeight) {
		this.scaleWidth = scaleWidth;
		this.scaleHeight = scaleHeight;
		return this;
	}

	/**
	 * Only records the entity and draws nothing, unlike GeckoLib, which renders the replacement
	 * model in the entity's place.
	 */
	public void m_7392_(E entity, float entityYaw, float partialTick, com.mojang.blaze3d.vertex.PoseStack poseStack, net.minecraft.client.renderer.MultiBufferSource bufferSource, int packedLight) {
		this.currentEntity = entity;
	}

	/**
	 * Empty here, so no rotation is applied; GeckoLib rotates the pose by the entity's yaw.
	 */
	protected void applyRotations(T animatable, com.mojang.blaze3d.vertex.PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick) {
	}

	public void fireCompileRenderLayersEvent() {
	}

	/**
	 * Always true with no event posted, unlike GeckoLib.
	 */
	public boolean firePreRenderEvent(com.mojang.blaze3d.vertex.PoseStack poseStack, software.bernie.geckolib.cache.object.BakedGeoModel model, net.minecraft.client.renderer.MultiBufferSource bufferSource, float partialTick, int packedLight) {
		return true;
	}

	public void firePostRenderEvent(com.mojang.blaze3d.vertex.PoseStack poseStack, software.bernie.geckolib.cache.object.BakedGeoModel model, net.minecraft.client.renderer.MultiBufferSource bufferSource, float partialTick, int packedLight) {
	}
}
