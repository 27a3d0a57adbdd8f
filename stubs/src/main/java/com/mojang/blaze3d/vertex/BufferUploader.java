// Stand-in for Minecraft's renderer (Blaze3D): BufferUploader, with only what the mod calls.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
	protected BufferUploader() {
	}

	public static void m_231209_(com.mojang.blaze3d.vertex.BufferBuilder.RenderedBuffer buffer) {
	}

	public static void m_231202_(com.mojang.blaze3d.vertex.BufferBuilder.RenderedBuffer buffer) {
	}

	public static void drawWithShader(com.mojang.blaze3d.vertex.BufferBuilder.RenderedBuffer buffer) {
		m_231202_(buffer);
	}
}
