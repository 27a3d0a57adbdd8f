// Stand-in for Minecraft: TextureManager, with only what the mod calls.
package net.minecraft.client.renderer.texture;

public class TextureManager implements AutoCloseable {
	private final java.util.Map<net.minecraft.resources.ResourceLocation, net.minecraft.client.renderer.texture.AbstractTexture> byPath = new java.util.HashMap<>();

	public TextureManager() {
	}

	public void m_118495_(net.minecraft.resources.ResourceLocation location, net.minecraft.client.renderer.texture.AbstractTexture texture) {
		byPath.put(location, texture);
	}

	public net.minecraft.client.renderer.texture.AbstractTexture m_118506_(net.minecraft.resources.ResourceLocation location) {
		// Gives null for unknown locations; Minecraft loads and registers a texture instead.
		return byPath.get(location);
	}

	public void close() {
	}
}
