// Stand-in for Minecraft: Sheets, with only what the mod calls.
package net.minecraft.client.renderer;

public class Sheets {
	protected Sheets() {
	}

	public static net.minecraft.client.renderer.RenderType m_110790_() {
		return net.minecraft.client.renderer.RenderType.m_110470_(net.minecraft.client.renderer.texture.TextureAtlas.f_118259_);
	}

}
