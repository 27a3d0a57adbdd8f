// Stand-in for Minecraft: AbstractTexture, with only what the mod calls.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
	protected int f_117950_ = -1;
	protected boolean f_117951_;
	protected boolean f_117952_;

	public AbstractTexture() {
	}

	public void m_6704_(net.minecraft.server.packs.resources.ResourceManager manager) throws java.io.IOException {
	}

	public void m_117960_(boolean blur, boolean mipmap) {
		this.f_117951_ = blur;
		this.f_117952_ = mipmap;
	}

	public int m_117963_() {
		// Returns -1 here; Minecraft creates the GL texture first.
		return f_117950_;
	}

	public void m_117966_() {
	}

	public void close() {
	}
}
