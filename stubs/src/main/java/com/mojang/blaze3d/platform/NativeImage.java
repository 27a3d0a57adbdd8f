// Stand-in for Minecraft's renderer (Blaze3D): NativeImage, with only what the mod calls.
package com.mojang.blaze3d.platform;

public class NativeImage implements AutoCloseable {
	private final com.mojang.blaze3d.platform.NativeImage.Format format;
	private final int width;
	private final int height;
	private final int[] pixels;

	public enum Format {
		RGBA,
		RGB,
		LUMINANCE_ALPHA,
		LUMINANCE;
	}

	public NativeImage(int width, int height, boolean useCalloc) {
		this(com.mojang.blaze3d.platform.NativeImage.Format.RGBA, width, height, useCalloc);
	}

	public NativeImage(com.mojang.blaze3d.platform.NativeImage.Format format, int width, int height, boolean useCalloc) {
		this.format = format;
		this.width = width;
		this.height = height;
		this.pixels = new int[Math.max(0, width) * Math.max(0, height)];
	}

	public int m_84982_() {
		return width;
	}

	public int m_85084_() {
		return height;
	}

	public com.mojang.blaze3d.platform.NativeImage.Format m_85102_() {
		return format;
	}

	public void m_85066_(java.nio.file.Path path) throws java.io.IOException {
	}

	public void close() {
	}

	/**
	 * Out-of-range coordinates give 0 here, where Minecraft's NativeImage throws an
	 * IllegalArgumentException.
	 */
	public int m_84985_(int x, int y) {
		return x >= 0 && y >= 0 && x < width && y < height ? pixels[x + y * width] : 0;
	}

	public void m_84988_(int x, int y, int abgr) {
		if (x >= 0 && y >= 0 && x < width && y < height)
			pixels[x + y * width] = abgr;
	}

	public void m_84997_(int x, int y, int w, int h, int abgr) {
		for (int i = x; i < x + w; i++)
			for (int j = y; j < y + h; j++)
				m_84988_(i, j, abgr);
	}

	public void m_85045_(int level, boolean opaque) {
	}

	public void m_85122_() {
	}

	/**
	 * Ignores the stream and returns a blank 1 x 1 image, where Minecraft decodes the image from
	 * it.
	 */
	public static com.mojang.blaze3d.platform.NativeImage m_85058_(java.io.InputStream stream) throws java.io.IOException {
		return new com.mojang.blaze3d.platform.NativeImage(1, 1, false);
	}

	public void m_85054_(com.mojang.blaze3d.platform.NativeImage other) {
		System.arraycopy(other.pixels, 0, pixels, 0, Math.min(pixels.length, other.pixels.length));
	}

	public void m_85040_(int level, int xOffset, int yOffset, boolean mipmap) {
	}

	public void m_85034_(int x, int y, int w, int h, com.mojang.blaze3d.platform.NativeImage target) {
	}

	public void m_85013_(int level, int xOffset, int yOffset, int unpackSkipPixels, int unpackSkipRows, int w, int h, boolean blur, boolean clamp, boolean mipmap, boolean autoClose) {
	}
}
