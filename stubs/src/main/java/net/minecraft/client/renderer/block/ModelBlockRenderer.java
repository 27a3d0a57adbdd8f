// Stand-in for Minecraft: ModelBlockRenderer, with only what the mod calls.
package net.minecraft.client.renderer.block;

public class ModelBlockRenderer {
	public ModelBlockRenderer() {
	}

	/**
	 * Emits no quads in this stub, unlike Minecraft.
	 */
	public void tesselateBlock(net.minecraft.world.level.Level level, net.minecraft.client.resources.model.BakedModel model, net.minecraft.world.level.block.state.BlockState state, net.minecraft.core.BlockPos pos, com.mojang.blaze3d.vertex.PoseStack poseStack, com.mojang.blaze3d.vertex.VertexConsumer consumer, boolean checkSides, net.minecraft.util.RandomSource random, long seed, int packedOverlay, net.minecraftforge.client.model.data.ModelData modelData, net.minecraft.client.renderer.RenderType renderType) {
	}
}
