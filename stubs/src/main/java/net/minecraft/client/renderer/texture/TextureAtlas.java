// Stand-in for Minecraft: TextureAtlas, with only what the mod calls.
package net.minecraft.client.renderer.texture;

public class TextureAtlas extends net.minecraft.client.renderer.texture.AbstractTexture {
	public static final net.minecraft.resources.ResourceLocation f_118259_ = new net.minecraft.resources.ResourceLocation("minecraft", "textures/atlas/blocks.png");

	public static final net.minecraft.resources.ResourceLocation f_118260_ = new net.minecraft.resources.ResourceLocation("minecraft", "textures/atlas/particles.png");

	private final net.minecraft.resources.ResourceLocation location;

	public TextureAtlas(net.minecraft.resources.ResourceLocation location) {
		this.location = location;
	}

	public net.minecraft.resources.ResourceLocation m_118330_() {
		return location;
	}

	public net.minecraft.client.renderer.texture.TextureAtlasSprite m_118316_(net.minecraft.resources.ResourceLocation name) {
		return null;
	}
}
