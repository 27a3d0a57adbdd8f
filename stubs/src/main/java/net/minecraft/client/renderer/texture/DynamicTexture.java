// Stand-in for Minecraft: DynamicTexture, with only what the mod calls.
package net.minecraft.client.renderer.texture;

public class DynamicTexture extends net.minecraft.client.renderer.texture.AbstractTexture {
	private com.mojang.blaze3d.platform.NativeImage pixels;

	public DynamicTexture(com.mojang.blaze3d.platform.NativeImage image) {
		this.pixels = image;
	}

	public DynamicTexture(int width, int height, boolean useCalloc) {
		this.pixels = new com.mojang.blaze3d.platform.NativeImage(width, height, useCalloc);
	}

	public void close() {
		// Only drops the image; Minecraft also closes it.
		this.pixels = null;
	}
}
