// Stand-in for Minecraft's renderer (Blaze3D): Tesselator, with only what the mod calls.
package com.mojang.blaze3d.vertex;

public class Tesselator {
	private static final com.mojang.blaze3d.vertex.Tesselator INSTANCE = new com.mojang.blaze3d.vertex.Tesselator();
	private final com.mojang.blaze3d.vertex.BufferBuilder builder = new com.mojang.blaze3d.vertex.BufferBuilder(256);

	protected Tesselator() {
	}

	public static com.mojang.blaze3d.vertex.Tesselator m_85913_() {
		return INSTANCE;
	}

	public com.mojang.blaze3d.vertex.BufferBuilder m_85915_() {
		return builder;
	}

	/**
	 * Ends the build and drops the result here, where Minecraft also draws it.
	 */
	public void m_85914_() {
		builder.m_231175_();
	}

	public static com.mojang.blaze3d.vertex.Tesselator getInstance() {
		return m_85913_();
	}

	public com.mojang.blaze3d.vertex.BufferBuilder getBuilder() {
		return m_85915_();
	}
}
