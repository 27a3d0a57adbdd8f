// Stand-in for Minecraft: TextureAtlas, with only what the mod calls.
package net.minecraft.client.renderer.texture;

public class TextureAtlas extends net.minecraft.client.renderer.texture.AbstractTexture {
	public static final net.minecraft.resources.ResourceLocation f_118259_ = new net.minecraft.resources.ResourceLocation("minecraft", "textures/atlas/blocks.png");

	private final net.minecraft.resources.ResourceLocation location;

	public TextureAtlas(net.minecraft.resources.ResourceLocation location) {
		this.location = location;
	}

}
