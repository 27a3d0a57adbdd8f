// Stand-in for Minecraft: BakedQuad, with only what the mod calls.
package net.minecraft.client.renderer.block.model;

public class BakedQuad {
	protected final int[] f_111292_;
	protected final int f_111293_;
	protected final net.minecraft.core.Direction f_111294_;
	protected final net.minecraft.client.renderer.texture.TextureAtlasSprite f_111295_;
	/**
	 * The shade flag is stored, but unlike Minecraft's BakedQuad, with its isShade accessor,
	 * nothing here reads it.
	 */
	private final boolean shade;

	public BakedQuad(int[] vertices, int tintIndex, net.minecraft.core.Direction direction, net.minecraft.client.renderer.texture.TextureAtlasSprite sprite, boolean shade) {
		this.f_111292_ = vertices;
		this.f_111293_ = tintIndex;
		this.f_111294_ = direction;
		this.f_111295_ = sprite;
		this.shade = shade;
	}

	public int[] m_111303_() {
		return f_111292_;
	}

	public net.minecraft.client.renderer.texture.TextureAtlasSprite m_173410_() {
		return f_111295_;
	}

	public int m_111305_() {
		return f_111293_;
	}

	public net.minecraft.core.Direction m_111306_() {
		return f_111294_;
	}

}
