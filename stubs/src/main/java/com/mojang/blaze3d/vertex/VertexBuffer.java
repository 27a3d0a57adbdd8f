// Stand-in for Minecraft's renderer (Blaze3D): VertexBuffer, with only what the mod calls.
package com.mojang.blaze3d.vertex;

/**
 * Uploads and draws do nothing here, unlike Minecraft's GPU-backed buffer.
 */
public class VertexBuffer implements AutoCloseable {
	public enum Usage {
		STATIC,
		DYNAMIC;
	}

	public VertexBuffer(com.mojang.blaze3d.vertex.VertexBuffer.Usage usage) {
	}

	public void close() {
	}

	public void m_85921_() {
	}

	public static void m_85931_() {
	}

	public void m_253207_(org.joml.Matrix4f modelView, org.joml.Matrix4f projection, net.minecraft.client.renderer.ShaderInstance shader) {
	}

	public boolean m_231230_() {
		return false;
	}

	public void m_231221_(com.mojang.blaze3d.vertex.BufferBuilder.RenderedBuffer buffer) {
	}
}
