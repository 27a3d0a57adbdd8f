// Stand-in for Minecraft's renderer (Blaze3D): TextureUtil, with only what the mod calls.
package com.mojang.blaze3d.platform;

public class TextureUtil {
	protected TextureUtil() {
	}

	public static void prepareImage(int id, int mipLevels, int width, int height) {
	}
}
