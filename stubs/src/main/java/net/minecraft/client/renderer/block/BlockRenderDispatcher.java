// Stand-in for Minecraft: BlockRenderDispatcher, with only what the mod calls.
package net.minecraft.client.renderer.block;

public class BlockRenderDispatcher implements net.minecraft.server.packs.resources.ResourceManagerReloadListener {
	private final net.minecraft.client.renderer.block.BlockModelShaper blockModelShaper = new net.minecraft.client.renderer.block.BlockModelShaper();
	private final net.minecraft.client.renderer.block.ModelBlockRenderer modelRenderer = new net.minecraft.client.renderer.block.ModelBlockRenderer();

	public BlockRenderDispatcher() {
	}

	public void m_6213_(net.minecraft.server.packs.resources.ResourceManager resourceManager) {
	}

	public net.minecraft.client.renderer.block.BlockModelShaper m_110907_() {
		return blockModelShaper;
	}

	public net.minecraft.client.renderer.block.ModelBlockRenderer m_110937_() {
		return modelRenderer;
	}

	/**
	 * Gives null here, since the stub shaper has no models; Minecraft returns a model for every
	 * state.
	 */
	public net.minecraft.client.resources.model.BakedModel m_110910_(net.minecraft.world.level.block.state.BlockState state) {
		return blockModelShaper.m_110893_(state);
	}

	/**
	 * Draws nothing in this stub, unlike Minecraft.
	 */
	public void m_110912_(net.minecraft.world.level.block.state.BlockState state, com.mojang.blaze3d.vertex.PoseStack poseStack, net.minecraft.client.renderer.MultiBufferSource buffers, int packedLight, int packedOverlay) {
	}

	public void renderSingleBlock(net.minecraft.world.level.block.state.BlockState state, com.mojang.blaze3d.vertex.PoseStack poseStack, net.minecraft.client.renderer.MultiBufferSource buffers, int packedLight, int packedOverlay, net.minecraftforge.client.model.data.ModelData modelData, net.minecraft.client.renderer.RenderType renderType) {
	}
}
