// Stand-in for GeckoLib: BlockAndItemGeoLayer, with only what the mod calls.
package software.bernie.geckolib.renderer.layer;

public class BlockAndItemGeoLayer<T extends software.bernie.geckolib.core.animatable.GeoAnimatable> extends software.bernie.geckolib.renderer.layer.GeoRenderLayer<T> {
	protected final java.util.function.BiFunction<software.bernie.geckolib.cache.object.GeoBone, T, net.minecraft.world.item.ItemStack> stackForBone;
	protected final java.util.function.BiFunction<software.bernie.geckolib.cache.object.GeoBone, T, net.minecraft.world.level.block.state.BlockState> blockForBone;

	public BlockAndItemGeoLayer(software.bernie.geckolib.renderer.GeoRenderer<T> renderer) {
		this(renderer, (bone, animatable) -> null, (bone, animatable) -> null);
	}

	public BlockAndItemGeoLayer(software.bernie.geckolib.renderer.GeoRenderer<T> renderer, java.util.function.BiFunction<software.bernie.geckolib.cache.object.GeoBone, T, net.minecraft.world.item.ItemStack> stackForBone, java.util.function.BiFunction<software.bernie.geckolib.cache.object.GeoBone, T, net.minecraft.world.level.block.state.BlockState> blockForBone) {
		super(renderer);
		this.stackForBone = stackForBone;
		this.blockForBone = blockForBone;
	}

	protected net.minecraft.world.item.ItemStack getStackForBone(software.bernie.geckolib.cache.object.GeoBone bone, T animatable) {
		return this.stackForBone.apply(bone, animatable);
	}

	protected net.minecraft.world.level.block.state.BlockState getBlockForBone(software.bernie.geckolib.cache.object.GeoBone bone, T animatable) {
		return this.blockForBone.apply(bone, animatable);
	}

	protected net.minecraft.world.item.ItemDisplayContext getTransformTypeForStack(software.bernie.geckolib.cache.object.GeoBone bone, net.minecraft.world.item.ItemStack stack, T animatable) {
		return net.minecraft.world.item.ItemDisplayContext.NONE;
	}

	@Override
	public void renderForBone(com.mojang.blaze3d.vertex.PoseStack poseStack, T animatable, software.bernie.geckolib.cache.object.GeoBone bone, net.minecraft.client.renderer.RenderType renderType, net.minecraft.client.renderer.MultiBufferSource bufferSource, com.mojang.blaze3d.vertex.VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
		net.minecraft.world.item.ItemStack stack = getStackForBone(bone, animatable);
		net.minecraft.world.level.block.state.BlockState blockState = getBlockForBone(bone, animatable);
		if (stack == null && blockState == null)
			return;
		poseStack.m_85836_();
		software.bernie.geckolib.util.RenderUtils.translateAndRotateMatrixForBone(poseStack, bone);
		if (stack != null)
			renderStackForBone(poseStack, bone, stack, animatable, bufferSource, partialTick, packedLight, packedOverlay);
		if (blockState != null)
			renderBlockForBone(poseStack, bone, blockState, animatable, bufferSource, partialTick, packedLight, packedOverlay);
		poseStack.m_85849_();
	}

	/**
	 * Empty here, so held items never appear; GeckoLib draws the stack with the game's item
	 * renderer.
	 */
	protected void renderStackForBone(com.mojang.blaze3d.vertex.PoseStack poseStack, software.bernie.geckolib.cache.object.GeoBone bone, net.minecraft.world.item.ItemStack stack, T animatable, net.minecraft.client.renderer.MultiBufferSource bufferSource, float partialTick, int packedLight, int packedOverlay) {
	}

	/**
	 * Empty here; GeckoLib scales the block to half size and draws it with the game's block
	 * renderer.
	 */
	protected void renderBlockForBone(com.mojang.blaze3d.vertex.PoseStack poseStack, software.bernie.geckolib.cache.object.GeoBone bone, net.minecraft.world.level.block.state.BlockState state, T animatable, net.minecraft.client.renderer.MultiBufferSource bufferSource, float partialTick, int packedLight, int packedOverlay) {
	}
}
