// Stand-in for Minecraft: PostPass, with only what the mod calls.
package net.minecraft.client.renderer;

public class PostPass implements AutoCloseable {
	private final net.minecraft.client.renderer.EffectInstance effect;
	public final com.mojang.blaze3d.pipeline.RenderTarget f_110051_;
	public final com.mojang.blaze3d.pipeline.RenderTarget f_110052_;

	public PostPass(net.minecraft.server.packs.resources.ResourceManager resourceManager, String name, com.mojang.blaze3d.pipeline.RenderTarget inTarget, com.mojang.blaze3d.pipeline.RenderTarget outTarget) throws java.io.IOException {
		this.effect = new net.minecraft.client.renderer.EffectInstance(resourceManager, name);
		this.f_110051_ = inTarget;
		this.f_110052_ = outTarget;
	}

	public net.minecraft.client.renderer.EffectInstance m_110074_() {
		return effect;
	}

	/**
	 * Records nothing here; Minecraft keeps the extra sampler for the pass.
	 */
	public void m_110069_(String name, java.util.function.IntSupplier texture, int width, int height) {
	}

	public void close() {
	}
}
