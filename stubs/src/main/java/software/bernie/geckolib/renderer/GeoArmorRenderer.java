// Stand-in for GeckoLib: GeoArmorRenderer, with only what the mod calls.
package software.bernie.geckolib.renderer;

@SuppressWarnings("rawtypes")
public class GeoArmorRenderer<T extends net.minecraft.world.item.Item & software.bernie.geckolib.animatable.GeoItem> extends net.minecraft.client.model.HumanoidModel implements software.bernie.geckolib.renderer.GeoRenderer<T> {
	protected final java.util.List<software.bernie.geckolib.renderer.layer.GeoRenderLayer<T>> renderLayers = new java.util.ArrayList<>();
	protected final software.bernie.geckolib.model.GeoModel<T> model;
	protected T animatable;
	protected net.minecraft.client.model.HumanoidModel<?> baseModel;
	protected float scaleWidth = 1;
	protected float scaleHeight = 1;
	protected org.joml.Matrix4f entityRenderTranslations = new org.joml.Matrix4f();
	protected org.joml.Matrix4f modelRenderTranslations = new org.joml.Matrix4f();
	protected software.bernie.geckolib.cache.object.BakedGeoModel lastModel = null;
	protected software.bernie.geckolib.cache.object.GeoBone head = null;
	protected software.bernie.geckolib.cache.object.GeoBone body = null;
	protected software.bernie.geckolib.cache.object.GeoBone rightArm = null;
	protected software.bernie.geckolib.cache.object.GeoBone leftArm = null;
	protected software.bernie.geckolib.cache.object.GeoBone rightLeg = null;
	protected software.bernie.geckolib.cache.object.GeoBone leftLeg = null;
	protected software.bernie.geckolib.cache.object.GeoBone rightBoot = null;
	protected software.bernie.geckolib.cache.object.GeoBone leftBoot = null;
	protected net.minecraft.world.entity.Entity currentEntity = null;
	protected net.minecraft.world.item.ItemStack currentStack = null;
	protected net.minecraft.world.entity.EquipmentSlot currentSlot = null;

	public GeoArmorRenderer(software.bernie.geckolib.model.GeoModel<T> model) {
		super(new net.minecraft.client.model.geom.ModelPart(java.util.List.of(), java.util.Map.of()));
		this.model = model;
		this.f_102610_ = false;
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
		return (currentStack == null ? 0 : software.bernie.geckolib.animatable.GeoItem.getId(currentStack)) + (currentEntity == null ? 0 : currentEntity.m_19879_());
	}

	public java.util.List<software.bernie.geckolib.renderer.layer.GeoRenderLayer<T>> getRenderLayers() {
		return renderLayers;
	}

	public software.bernie.geckolib.renderer.GeoArmorRenderer<T> addRenderLayer(software.bernie.geckolib.renderer.layer.GeoRenderLayer<T> renderLayer) {
		renderLayers.add(renderLayer);
		return this;
	}

	public software.bernie.geckolib.renderer.GeoArmorRenderer<T> withScale(float scale) {
		return withScale(scale, scale);
	}

	public software.bernie.geckolib.renderer.GeoArmorRenderer<T> withScale(float scaleWidth, float scaleHeight) {
		this.scaleWidth = scaleWidth;
		this.scaleHeight = scaleHeight;
		return this;
	}

	public software.bernie.geckolib.cache.object.GeoBone getHeadBone() {
		return model.getBone("armorHead").orElse(null);
	}

	public software.bernie.geckolib.cache.object.GeoBone getBodyBone() {
		return model.getBone("armorBody").orElse(null);
	}

	public software.bernie.geckolib.cache.object.GeoBone getRightArmBone() {
		return model.getBone("armorRightArm").orElse(null);
	}

	public software.bernie.geckolib.cache.object.GeoBone getLeftArmBone() {
		return model.getBone("armorLeftArm").orElse(null);
	}

	public software.bernie.geckolib.cache.object.GeoBone getRightLegBone() {
		return model.getBone("armorRightLeg").orElse(null);
	}

	public software.bernie.geckolib.cache.object.GeoBone getLeftLegBone() {
		return model.getBone("armorLeftLeg").orElse(null);
	}

	public software.bernie.geckolib.cache.object.GeoBone getRightBootBone() {
		return model.getBone("armorRightBoot").orElse(null);
	}

	public software.bernie.geckolib.cache.object.GeoBone getLeftBootBone() {
		return model.getBone("armorLeftBoot").orElse(null);
	}

	protected void grabRelevantBones(software.bernie.geckolib.cache.object.BakedGeoModel bakedModel) {
		if (this.lastModel == bakedModel)
			return;
		this.lastModel = bakedModel;
		this.head = getHeadBone();
		this.body = getBodyBone();
		this.rightArm = getRightArmBone();
		this.leftArm = getLeftArmBone();
		this.rightLeg = getRightLegBone();
		this.leftLeg = getLeftLegBone();
		this.rightBoot = getRightBootBone();
		this.leftBoot = getLeftBootBone();
	}

	public void prepForRender(net.minecraft.world.entity.Entity entity, net.minecraft.world.item.ItemStack stack, net.minecraft.world.entity.EquipmentSlot slot, net.minecraft.client.model.HumanoidModel<?> baseModel) {
		if (entity == null || slot == null || baseModel == null)
			return;
		this.baseModel = baseModel;
		this.currentEntity = entity;
		this.currentStack = stack;
		this.animatable = (T) stack.m_41720_();
		this.currentSlot = slot;
	}

	public void m_7695_(com.mojang.blaze3d.vertex.PoseStack poseStack, com.mojang.blaze3d.vertex.VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
	}

	public void preRender(com.mojang.blaze3d.vertex.PoseStack poseStack, T animatable, software.bernie.geckolib.cache.object.BakedGeoModel model, net.minecraft.client.renderer.MultiBufferSource bufferSource, com.mojang.blaze3d.vertex.VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		this.entityRenderTranslations = new org.joml.Matrix4f(poseStack.m_85850_().m_252922_());
		applyBaseModel(this.baseModel);
		grabRelevantBones(getGeoModel().getBakedModel(getGeoModel().getModelResource(this.animatable)));
		applyBaseTransformations(this.baseModel);
		scaleModelForBaby(poseStack, animatable, partialTick, isReRender);
		scaleModelForRender(this.scaleWidth, this.scaleHeight, poseStack, animatable, model, isReRender, partialTick, packedLight, packedOverlay);
	}

	public void renderRecursively(com.mojang.blaze3d.vertex.PoseStack poseStack, T animatable, software.bernie.geckolib.cache.object.GeoBone bone, net.minecraft.client.renderer.RenderType renderType, net.minecraft.client.renderer.MultiBufferSource bufferSource, com.mojang.blaze3d.vertex.VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		software.bernie.geckolib.renderer.GeoRenderer.super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	public void actuallyRender(com.mojang.blaze3d.vertex.PoseStack poseStack, T animatable, software.bernie.geckolib.cache.object.BakedGeoModel model, net.minecraft.client.renderer.RenderType renderType, net.minecraft.client.renderer.MultiBufferSource bufferSource, com.mojang.blaze3d.vertex.VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		software.bernie.geckolib.renderer.GeoRenderer.super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	/**
	 * Empty here; GeckoLib shrinks the armor for baby wearers.
	 */
	public void scaleModelForBaby(com.mojang.blaze3d.vertex.PoseStack poseStack, T animatable, float partialTick, boolean isReRender) {
	}

	/**
	 * Empty in this stub; GeckoLib copies the base model's young, crouching, riding and arm-pose
	 * state onto this model here.
	 */
	protected void applyBaseModel(net.minecraft.client.model.HumanoidModel<?> baseModel) {
	}

	/**
	 * Empty in this stub, so armor bones never follow the wearer's pose; GeckoLib matches each
	 * armor bone to the base model's matching part here.
	 */
	protected void applyBaseTransformations(net.minecraft.client.model.HumanoidModel<?> baseModel) {
	}

	protected void setBoneVisible(software.bernie.geckolib.cache.object.GeoBone bone, boolean visible) {
		if (bone != null)
			bone.setHidden(!visible);
	}

	public void m_8009_(boolean pVisible) {
		super.m_8009_(pVisible);
		setBoneVisible(this.head, pVisible);
		setBoneVisible(this.body, pVisible);
		setBoneVisible(this.rightArm, pVisible);
		setBoneVisible(this.leftArm, pVisible);
		setBoneVisible(this.rightLeg, pVisible);
		setBoneVisible(this.leftLeg, pVisible);
		setBoneVisible(this.rightBoot, pVisible);
		setBoneVisible(this.leftBoot, pVisible);
	}

	/**
	 * Empty here; GeckoLib posts an event so listeners can add render layers.
	 */
	public void fireCompileRenderLayersEvent() {
	}

	/**
	 * Always true in this stub, so rendering can never be cancelled; GeckoLib posts a cancellable
	 * pre-render event on the Forge bus and returns false when a listener cancels it.
	 */
	public boolean firePreRenderEvent(com.mojang.blaze3d.vertex.PoseStack poseStack, software.bernie.geckolib.cache.object.BakedGeoModel model, net.minecraft.client.renderer.MultiBufferSource bufferSource, float partialTick, int packedLight) {
		return true;
	}

	/**
	 * Empty here; GeckoLib posts a post-render event on the Forge bus.
	 */
	public void firePostRenderEvent(com.mojang.blaze3d.vertex.PoseStack poseStack, software.bernie.geckolib.cache.object.BakedGeoModel model, net.minecraft.client.renderer.MultiBufferSource bufferSource, float partialTick, int packedLight) {
	}
}
