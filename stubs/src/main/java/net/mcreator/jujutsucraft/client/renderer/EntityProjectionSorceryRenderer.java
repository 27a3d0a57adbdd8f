// Stand-in for the base mod: EntityProjectionSorceryRenderer, with only what the mod calls.
package net.mcreator.jujutsucraft.client.renderer;

public class EntityProjectionSorceryRenderer {
	protected EntityProjectionSorceryRenderer() {
	}
	/** GeckoLib's preRender, as the base mod's renderer overrides it: the stand-in draws nothing. */
	public void preRender(com.mojang.blaze3d.vertex.PoseStack poseStack, net.mcreator.jujutsucraft.entity.EntityProjectionSorceryEntity animatable, software.bernie.geckolib.cache.object.BakedGeoModel model, net.minecraft.client.renderer.MultiBufferSource bufferSource, com.mojang.blaze3d.vertex.VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
	}
}
