// Stand-in for Minecraft's renderer (Blaze3D): RenderCall, with only what the mod calls.
package com.mojang.blaze3d.pipeline;

@FunctionalInterface
public interface RenderCall {
	void m_83909_();
}
