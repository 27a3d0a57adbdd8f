// Stand-in for GeckoLib: GeoItemRenderer, with only what the mod calls.
package software.bernie.geckolib.renderer;

public class GeoItemRenderer<T extends net.minecraft.world.item.Item & software.bernie.geckolib.core.animatable.GeoAnimatable> extends net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer implements software.bernie.geckolib.renderer.GeoRenderer<T> {
	protected final java.util.List<software.bernie.geckolib.renderer.layer.GeoRenderLayer<T>> renderLayers = new java.util.ArrayList<>();
	protected final software.bernie.geckolib.model.GeoModel<T> model;
	protected net.minecraft.world.item.ItemStack currentItemStack;
	protected net.minecraft.world.item.ItemDisplayContext renderPerspective;
	protected T animatable;
	protected float scaleWidth = 1;
	protected float scaleHeight = 1;
	protected boolean useEntityGuiLighting = false;

	public GeoItemRenderer(software.bernie.geckolib.model.GeoModel<T> model) {
		// Passes a null dispatcher and model set, where GeckoLib uses the running client's own.
		this(null, null, model);
	}

	public GeoItemRenderer(net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher dispatcher, net.minecraft.client.model.geom.EntityModelSet modelSet, software.bernie.geckolib.model.GeoModel<T> model) {
		super(dispatcher, modelSet);
		this.model = model;
	}

	public software.bernie.geckolib.model.GeoModel<T> getGeoModel() {
		return model;
	}

	public T getAnimatable() {
		return animatable;
	}

	public net.minecraft.resources.ResourceLocation getTextureLocation(T animatable) {
		return getGeoModel().getTextureResource(animatable);
	}

	public long getInstanceId(T animatable) {
		return currentItemStack == null ? 0 : software.bernie.geckolib.animatable.GeoItem.getId(currentItemStack);
	}

	public java.util.List<software.bernie.geckolib.renderer.layer.GeoRenderLayer<T>> getRenderLayers() {
		return renderLayers;
	}

	public software.bernie.geckolib.renderer.GeoItemRenderer<T> addRenderLayer(software.bernie.geckolib.renderer.layer.GeoRenderLayer<T> renderLayer) {
		renderLayers.add(renderLayer);
		return this;
	}

	public software.bernie.geckolib.renderer.GeoItemRenderer<T> withScale(float scale) {
		return withScale(scale, scale);
	}

	public software.bernie.geckolib.renderer.GeoItemRenderer<T> withScale(float scaleWidth, float scaleHeight) {
		this.scaleWidth = scaleWidth;
		this.scaleHeight = scaleHeight;
		return this;
	}

	/**
	 * Only records the stack, item and display context and draws nothing, unlike GeckoLib, which
	 * goes on to render the model.
	 */
	@SuppressWarnings("unchecked")
	public void m_108829_(net.minecraft.world.item.ItemStack stack, net.minecraft.world.item.ItemDisplayContext transformType, com.mojang.blaze3d.vertex.PoseStack poseStack, net.minecraft.client.renderer.MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
		this.animatable = (T) stack.m_41720_();
		this.currentItemStack = stack;
		this.renderPerspective = transformType;
	}

	/**
	 * Only applies the scale; GeckoLib also centres the model in the item's block space here.
	 */
	public void preRender(com.mojang.blaze3d.vertex.PoseStack poseStack, T animatable, software.bernie.geckolib.cache.object.BakedGeoModel model, net.minecraft.client.renderer.MultiBufferSource bufferSource, com.mojang.blaze3d.vertex.VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		scaleModelForRender(this.scaleWidth, this.scaleHeight, poseStack, animatable, model, isReRender, partialTick, packedLight, packedOverlay);
	}

	public void fireCompileRenderLayersEvent() {
	}

	/**
	 * Posts no event and always returns true, so nothing can cancel rendering, unlike GeckoLib,
	 * which posts a pre-render event.
	 */
	public boolean firePreRenderEvent(com.mojang.blaze3d.vertex.PoseStack poseStack, software.bernie.geckolib.cache.object.BakedGeoModel model, net.minecraft.client.renderer.MultiBufferSource bufferSource, float partialTick, int packedLight) {
		return true;
	}

	public void firePostRenderEvent(com.mojang.blaze3d.vertex.PoseStack poseStack, software.bernie.geckolib.cache.object.BakedGeoModel model, net.minecraft.client.renderer.MultiBufferSource bufferSource, float partialTick, int packedLight) {
	}
}
