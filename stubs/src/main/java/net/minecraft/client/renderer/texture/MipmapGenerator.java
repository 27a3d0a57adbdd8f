// Stand-in for Minecraft: MipmapGenerator, with only what the mod calls.
package net.minecraft.client.renderer.texture;

public class MipmapGenerator {
	protected MipmapGenerator() {
	}

	public static com.mojang.blaze3d.platform.NativeImage[] m_246246_(com.mojang.blaze3d.platform.NativeImage[] images, int mipmapLevels) {
		com.mojang.blaze3d.platform.NativeImage[] levels = new com.mojang.blaze3d.platform.NativeImage[mipmapLevels + 1];
		// Repeats the first image instead of Minecraft's downscaled levels.
		for (int i = 0; i < levels.length; i++)
			levels[i] = i < images.length ? images[i] : images[0];
		return levels;
	}
}
