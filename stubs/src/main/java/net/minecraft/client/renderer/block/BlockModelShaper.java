// Stand-in for Minecraft: BlockModelShaper, with only what the mod calls.
package net.minecraft.client.renderer.block;

public class BlockModelShaper {
	public BlockModelShaper() {
	}

	public net.minecraft.client.renderer.texture.TextureAtlasSprite m_110882_(net.minecraft.world.level.block.state.BlockState state) {
		return null;
	}

	public net.minecraft.client.resources.model.BakedModel m_110893_(net.minecraft.world.level.block.state.BlockState state) {
		return null;
	}
}
