// Stand-in for Minecraft: ShaderInstance, with only what the mod calls.
package net.minecraft.client.renderer;

public class ShaderInstance implements AutoCloseable {
	private final String name;
	private final java.util.Map<String, com.mojang.blaze3d.shaders.Uniform> uniforms = new java.util.HashMap<>();

	/**
	 * Loads no shader files in this stub; only the name is kept.
	 */
	public ShaderInstance(Object resourceProvider, net.minecraft.resources.ResourceLocation location, com.mojang.blaze3d.vertex.VertexFormat format) throws java.io.IOException {
		this.name = String.valueOf(location);
	}

	public ShaderInstance(Object resourceProvider, String name, com.mojang.blaze3d.vertex.VertexFormat format) throws java.io.IOException {
		this.name = name;
	}

	/**
	 * Binds nothing here; Minecraft stores the sampler for apply.
	 */
	public void m_173350_(String sampler, Object texture) {
	}

	/**
	 * Applies nothing in this stub.
	 */
	public void m_173363_() {
	}

	public void m_173362_() {
	}

	public String m_173365_() {
		return name;
	}

	public void close() {
	}

	public com.mojang.blaze3d.shaders.Uniform m_173348_(String uniform) {
		return uniforms.get(uniform);
	}

	public com.mojang.blaze3d.shaders.Uniform m_173356_(String uniform) {
		return uniforms.computeIfAbsent(uniform, u -> new com.mojang.blaze3d.shaders.Uniform());
	}

	public com.mojang.blaze3d.shaders.Uniform safeGetUniform(String uniform) {
		return m_173356_(uniform);
	}
}
