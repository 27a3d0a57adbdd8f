// Stand-in for Minecraft's renderer (Blaze3D): TextureTarget, with only what the mod calls.
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends com.mojang.blaze3d.pipeline.RenderTarget {
	public TextureTarget(int width, int height, boolean useDepth, boolean onOsx) {
		super(useDepth);
		this.f_83915_ = width;
		this.f_83916_ = height;
		this.f_83917_ = width;
		this.f_83918_ = height;
	}

	public void m_83957_(int iValue, int iValue2, boolean bValue) {
	}
}
