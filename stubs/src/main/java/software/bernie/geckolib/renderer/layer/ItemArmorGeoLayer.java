// Stand-in for GeckoLib: ItemArmorGeoLayer, with only what the mod calls.
package software.bernie.geckolib.renderer.layer;

/**
 * There is no renderForBone override, so armour and held items are never drawn; GeckoLib's layer
 * renders each bone's armour piece.
 */
public class ItemArmorGeoLayer<T extends net.minecraft.world.entity.LivingEntity & software.bernie.geckolib.core.animatable.GeoAnimatable> extends software.bernie.geckolib.renderer.layer.GeoRenderLayer<T> {
	protected net.minecraft.world.item.ItemStack mainHandStack;
	protected net.minecraft.world.item.ItemStack offhandStack;
	protected net.minecraft.world.item.ItemStack helmetStack;
	protected net.minecraft.world.item.ItemStack chestplateStack;
	protected net.minecraft.world.item.ItemStack leggingsStack;
	protected net.minecraft.world.item.ItemStack bootsStack;

	public ItemArmorGeoLayer(software.bernie.geckolib.renderer.GeoRenderer<T> geoRenderer) {
		super(geoRenderer);
	}

	protected net.minecraft.world.item.ItemStack getArmorItemForBone(software.bernie.geckolib.cache.object.GeoBone bone, T animatable) {
		return null;
	}

	protected net.minecraft.world.entity.EquipmentSlot getEquipmentSlotForBone(software.bernie.geckolib.cache.object.GeoBone bone, net.minecraft.world.item.ItemStack stack, T animatable) {
		return net.minecraft.world.entity.EquipmentSlot.CHEST;
	}

	protected net.minecraft.client.model.geom.ModelPart getModelPartForBone(software.bernie.geckolib.cache.object.GeoBone bone, net.minecraft.world.entity.EquipmentSlot slot, net.minecraft.world.item.ItemStack stack, T animatable, net.minecraft.client.model.HumanoidModel<?> baseModel) {
		return baseModel.f_102810_;
	}

	@Override
	public void preRender(com.mojang.blaze3d.vertex.PoseStack poseStack, T animatable, software.bernie.geckolib.cache.object.BakedGeoModel bakedModel, net.minecraft.client.renderer.RenderType renderType, net.minecraft.client.renderer.MultiBufferSource bufferSource, com.mojang.blaze3d.vertex.VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
		this.mainHandStack = animatable.m_6844_(net.minecraft.world.entity.EquipmentSlot.MAINHAND);
		this.offhandStack = animatable.m_6844_(net.minecraft.world.entity.EquipmentSlot.OFFHAND);
		this.helmetStack = animatable.m_6844_(net.minecraft.world.entity.EquipmentSlot.HEAD);
		this.chestplateStack = animatable.m_6844_(net.minecraft.world.entity.EquipmentSlot.CHEST);
		this.leggingsStack = animatable.m_6844_(net.minecraft.world.entity.EquipmentSlot.LEGS);
		this.bootsStack = animatable.m_6844_(net.minecraft.world.entity.EquipmentSlot.FEET);
	}
}
