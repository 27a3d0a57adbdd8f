// Stand-in for Minecraft's renderer (Blaze3D): RenderTarget, with only what the mod calls.
package com.mojang.blaze3d.pipeline;

/**
 * No method here calls OpenGL; Minecraft's class creates, binds and clears real framebuffers.
 */
public abstract class RenderTarget {
	public int f_83915_;

	public int f_83916_;

	public int f_83917_;

	public int f_83918_;

	public final boolean f_83919_;

	public int f_83920_;

	protected RenderTarget(boolean useDepth) {
		this.f_83919_ = useDepth;
	}

	public void m_83930_() {
	}

	public int m_83975_() {
		return 0;
	}

	public int m_83980_() {
		return 0;
	}

	public void m_83947_(boolean setViewport) {
	}

	public void m_83949_() {
	}

	public void m_83931_(float r, float g, float b, float a) {
	}

	public void m_83945_(com.mojang.blaze3d.pipeline.RenderTarget other) {
	}

	public void m_83956_() {
	}

	public void m_83963_() {
	}

	public void m_83970_() {
	}

	public void m_83936_(int filterMode) {
	}

	public boolean isStencilEnabled() {
		return false;
	}

	public void m_83954_(boolean onOsx) {
	}

	public void m_83941_(int width, int height, boolean onOsx) {
		this.f_83915_ = width;
		this.f_83916_ = height;
		this.f_83917_ = width;
		this.f_83918_ = height;
	}
}
