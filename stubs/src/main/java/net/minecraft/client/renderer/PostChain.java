// Stand-in for Minecraft: PostChain, with only what the mod calls.
package net.minecraft.client.renderer;

public class PostChain implements AutoCloseable {
	private final net.minecraft.server.packs.resources.ResourceManager resourceManager;
	private final java.util.List<net.minecraft.client.renderer.PostPass> f_110009_ = new java.util.ArrayList<>();
	/** passes (readable name; the same list as f_110009_) */
	private final java.util.List<net.minecraft.client.renderer.PostPass> passes = f_110009_;
	private final java.util.Map<String, com.mojang.blaze3d.pipeline.RenderTarget> f_110010_ = new java.util.HashMap<>();

	/**
	 * Reads no effect file here, so the chain starts with no passes or targets, unlike Minecraft,
	 * which loads both.
	 */
	public PostChain(net.minecraft.client.renderer.texture.TextureManager textureManager, net.minecraft.server.packs.resources.ResourceManager resourceManager, com.mojang.blaze3d.pipeline.RenderTarget screenTarget, net.minecraft.resources.ResourceLocation location) throws java.io.IOException {
		this.resourceManager = resourceManager;
	}

	public void close() {
	}

	public void m_110025_(int width, int height) {
	}

	public com.mojang.blaze3d.pipeline.RenderTarget m_110036_(String name) {
		return f_110010_.get(name);
	}

	/**
	 * Runs no passes in this stub; Minecraft processes each pass in order.
	 */
	public void m_110023_(float partialTick) {
	}

	public net.minecraft.client.renderer.PostPass m_110042_(String name, com.mojang.blaze3d.pipeline.RenderTarget inTarget, com.mojang.blaze3d.pipeline.RenderTarget outTarget) throws java.io.IOException {
		net.minecraft.client.renderer.PostPass pass = new net.minecraft.client.renderer.PostPass(resourceManager, name, inTarget, outTarget);
		f_110009_.add(pass);
		return pass;
	}
}
