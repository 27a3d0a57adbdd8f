// Stand-in for Minecraft's renderer (Blaze3D): BufferBuilder, with only what the mod calls.
package com.mojang.blaze3d.vertex;

/**
 * Vertices are discarded here and only the building flag is kept, so every ended buffer holds
 * nothing.
 */
public class BufferBuilder implements com.mojang.blaze3d.vertex.VertexConsumer {
	private boolean building;

	public static class RenderedBuffer {
		protected RenderedBuffer() {
		}

		public void m_231200_() {
		}
	}

	public BufferBuilder(int capacity) {
	}

	public void m_85730_() {
		building = false;
	}

	public void m_166779_(com.mojang.blaze3d.vertex.VertexFormat.Mode mode, com.mojang.blaze3d.vertex.VertexFormat format) {
		building = true;
	}

	public com.mojang.blaze3d.vertex.BufferBuilder.RenderedBuffer m_231175_() {
		building = false;
		return new RenderedBuffer();
	}

	public com.mojang.blaze3d.vertex.BufferBuilder.RenderedBuffer m_231168_() {
		building = false;
		return null;
	}

	public boolean m_85732_() {
		return building;
	}

	public void begin(com.mojang.blaze3d.vertex.VertexFormat.Mode mode, com.mojang.blaze3d.vertex.VertexFormat format) {
		m_166779_(mode, format);
	}

	public com.mojang.blaze3d.vertex.BufferBuilder.RenderedBuffer end() {
		return m_231175_();
	}
}
