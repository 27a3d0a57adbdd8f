// Stand-in for Minecraft: EffectInstance, with only what the mod calls.
package net.minecraft.client.renderer;

public class EffectInstance implements AutoCloseable {
	private final java.util.Map<String, com.mojang.blaze3d.shaders.Uniform> uniforms = new java.util.HashMap<>();

	/**
	 * Loads nothing here, unlike Minecraft, which reads and compiles the named program.
	 */
	public EffectInstance(net.minecraft.server.packs.resources.ResourceManager resourceManager, String name) throws java.io.IOException {
	}

	public com.mojang.blaze3d.shaders.Uniform m_108952_(String uniform) {
		return uniforms.get(uniform);
	}

	public void m_108954_(String sampler, java.util.function.IntSupplier texture) {
	}

	public com.mojang.blaze3d.shaders.Uniform m_108960_(String uniform) {
		return uniforms.computeIfAbsent(uniform, u -> new com.mojang.blaze3d.shaders.Uniform());
	}

	public void close() {
	}
}
