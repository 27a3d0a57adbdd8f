// Stand-in for Minecraft: SkullBlockRenderer, with only what the mod calls.
package net.minecraft.client.renderer.blockentity;

public class SkullBlockRenderer {
	protected SkullBlockRenderer() {
	}

	/** createSkullRenderers */
	public static java.util.Map<net.minecraft.world.level.block.SkullBlock.Type, net.minecraft.client.model.SkullModelBase> m_173661_(net.minecraft.client.model.geom.EntityModelSet modelSet) {
		// An empty map here; Minecraft fills it with one skull model per skull type.
		return java.util.Map.of();
	}

	/** getRenderType */
	public static net.minecraft.client.renderer.RenderType m_112523_(net.minecraft.world.level.block.SkullBlock.Type type, com.mojang.authlib.GameProfile profile) {
		return net.minecraft.client.renderer.RenderType.m_110458_(new net.minecraft.resources.ResourceLocation("minecraft", "textures/entity/skeleton/skeleton.png"));
	}

	/** renderSkull */
	public static void m_173663_(net.minecraft.core.Direction direction, float yRot, float mouthAnimation, com.mojang.blaze3d.vertex.PoseStack poseStack, net.minecraft.client.renderer.MultiBufferSource buffers, int packedLight, net.minecraft.client.model.SkullModelBase model, net.minecraft.client.renderer.RenderType renderType) {
	}
}
