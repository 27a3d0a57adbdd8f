// Stand-in for Minecraft's renderer (Blaze3D): VertexFormat, with only what the mod calls.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
	private final int vertexSize;

	public VertexFormat(int vertexSize) {
		this.vertexSize = vertexSize;
	}

	public enum Mode {
		LINES,
		LINE_STRIP,
		DEBUG_LINES,
		DEBUG_LINE_STRIP,
		TRIANGLES,
		TRIANGLE_STRIP,
		TRIANGLE_FAN,
		QUADS;
	}

	public int m_86020_() {
		return vertexSize;
	}
}
