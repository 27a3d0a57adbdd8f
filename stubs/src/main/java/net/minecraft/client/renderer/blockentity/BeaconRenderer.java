// Stand-in for Minecraft: BeaconRenderer, with only what the mod calls.
package net.minecraft.client.renderer.blockentity;

public class BeaconRenderer {

	protected BeaconRenderer() {
	}

	/** renderBeaconBeam */
	public static void m_112184_(com.mojang.blaze3d.vertex.PoseStack poseStack, net.minecraft.client.renderer.MultiBufferSource buffers, net.minecraft.resources.ResourceLocation beamLocation, float partialTick, float textureScale, long gameTime, int yOffset, int height, float[] colors, float beamRadius, float glowRadius) {
	}
}
