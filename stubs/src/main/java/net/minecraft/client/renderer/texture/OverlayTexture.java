// Stand-in for Minecraft: OverlayTexture, with only what the mod calls.
package net.minecraft.client.renderer.texture;

public class OverlayTexture implements AutoCloseable {
	public static final int f_118083_ = m_118093_(0, 10);

	public OverlayTexture() {
	}

	public static int m_118093_(int u, int v) {
		return u | v << 16;
	}

	public void close() {
	}
}
