// Stand-in for Minecraft: BakedModel, with only what the mod calls.
package net.minecraft.client.resources.model;

public interface BakedModel {
	java.util.List<net.minecraft.client.renderer.block.model.BakedQuad> m_213637_(net.minecraft.world.level.block.state.BlockState state, net.minecraft.core.Direction direction, net.minecraft.util.RandomSource random);

	default boolean m_7541_() {
		return true;
	}

	default boolean m_7539_() {
		return false;
	}

	default net.minecraft.client.renderer.texture.TextureAtlasSprite m_6160_() {
		return null;
	}

	default net.minecraftforge.client.model.data.ModelData getModelData(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state, net.minecraftforge.client.model.data.ModelData modelData) {
		return modelData;
	}

	default net.minecraft.client.resources.model.BakedModel applyTransform(net.minecraft.world.item.ItemDisplayContext displayContext, com.mojang.blaze3d.vertex.PoseStack poseStack, boolean applyLeftHandTransform) {
		// Returns the model without transforming the pose stack, which Forge changes by the
		// model's display transform first.
		return this;
	}

	default net.minecraft.client.renderer.texture.TextureAtlasSprite getParticleIcon(net.minecraftforge.client.model.data.ModelData modelData) {
		return m_6160_();
	}

	default java.util.List<net.minecraft.client.renderer.block.model.BakedQuad> getQuads(net.minecraft.world.level.block.state.BlockState state, net.minecraft.core.Direction direction, net.minecraft.util.RandomSource random, net.minecraftforge.client.model.data.ModelData modelData, net.minecraft.client.renderer.RenderType renderType) {
		return m_213637_(state, direction, random);
	}

	default java.util.List<net.minecraft.client.renderer.RenderType> getRenderTypes(net.minecraft.world.level.block.state.BlockState state, net.minecraft.util.RandomSource random, net.minecraftforge.client.model.data.ModelData modelData) {
		// Always solid here; Forge takes the layers from the block state's render types.
		return java.util.List.of(net.minecraft.client.renderer.RenderType.m_110451_());
	}
}
