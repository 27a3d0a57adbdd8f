// Stand-in for Minecraft: RenderBuffers, with only what the mod calls.
package net.minecraft.client.renderer;

public class RenderBuffers {
	private final net.minecraft.client.renderer.MultiBufferSource.BufferSource bufferSource = net.minecraft.client.renderer.MultiBufferSource.m_109898_(new com.mojang.blaze3d.vertex.BufferBuilder(256));

	public RenderBuffers() {
	}

	public net.minecraft.client.renderer.MultiBufferSource.BufferSource m_110104_() {
		return bufferSource;
	}

}
