// Stand-in for Minecraft's renderer (Blaze3D): DefaultVertexFormat, with only what the mod calls.
package com.mojang.blaze3d.vertex;

/**
 * Each format here holds only its vertex size in bytes, not the elements Minecraft's formats list.
 */
public class DefaultVertexFormat {
	protected DefaultVertexFormat() {
	}

	public static final com.mojang.blaze3d.vertex.VertexFormat f_85811_ = new com.mojang.blaze3d.vertex.VertexFormat(32);

	public static final com.mojang.blaze3d.vertex.VertexFormat f_85812_ = new com.mojang.blaze3d.vertex.VertexFormat(36);

	public static final com.mojang.blaze3d.vertex.VertexFormat f_85814_ = new com.mojang.blaze3d.vertex.VertexFormat(12);

	public static final com.mojang.blaze3d.vertex.VertexFormat f_85815_ = new com.mojang.blaze3d.vertex.VertexFormat(16);

	public static final com.mojang.blaze3d.vertex.VertexFormat f_85818_ = new com.mojang.blaze3d.vertex.VertexFormat(24);

	public static final com.mojang.blaze3d.vertex.VertexFormat f_85819_ = new com.mojang.blaze3d.vertex.VertexFormat(24);

	public static final com.mojang.blaze3d.vertex.VertexFormat f_85822_ = new com.mojang.blaze3d.vertex.VertexFormat(28);

	public static final com.mojang.blaze3d.vertex.VertexFormat POSITION_COLOR = f_85815_;
}
