// Stand-in for Minecraft's renderer (Blaze3D): VertexConsumer, with only what the mod calls.
package com.mojang.blaze3d.vertex;

/**
 * Every method here defaults to doing nothing and returning this, where in Minecraft the core
 * vertex, colour, uv, light, overlay and normal setters are abstract.
 */
public interface VertexConsumer {
	default com.mojang.blaze3d.vertex.VertexConsumer m_5483_(double x, double y, double z) {
		return this;
	}

	default com.mojang.blaze3d.vertex.VertexConsumer m_6122_(int r, int g, int b, int a) {
		return this;
	}

	default com.mojang.blaze3d.vertex.VertexConsumer m_7421_(float u, float v) {
		return this;
	}

	default com.mojang.blaze3d.vertex.VertexConsumer m_7122_(int u, int v) {
		return this;
	}

	default com.mojang.blaze3d.vertex.VertexConsumer m_7120_(int u, int v) {
		return this;
	}

	default com.mojang.blaze3d.vertex.VertexConsumer m_5601_(float nx, float ny, float nz) {
		return this;
	}

	/**
	 * Minecraft transforms the point by the matrix and passes it on to vertex(double, double,
	 * double); here both are ignored.
	 */
	default com.mojang.blaze3d.vertex.VertexConsumer m_252986_(org.joml.Matrix4f p, float x, float y, float z) {
		return this;
	}

	default com.mojang.blaze3d.vertex.VertexConsumer m_252939_(org.joml.Matrix3f n, float x, float y, float z) {
		return this;
	}

	default void m_5752_() {
	}

	default void m_7404_(int r, int g, int b, int a) {
	}

	default void m_141991_() {
	}

	default void m_5954_(float x, float y, float z, float r, float g, float b, float a, float u, float v, int overlay, int packedLight, float nx, float ny, float nz) {
	}

	default void m_85987_(com.mojang.blaze3d.vertex.PoseStack.Pose pose, net.minecraft.client.renderer.block.model.BakedQuad bakedQuad, float r, float g, float b, int packedLight, int packedOverlay) {
	}

	default com.mojang.blaze3d.vertex.VertexConsumer m_85950_(float r, float g, float b, float a) {
		return this;
	}

	default com.mojang.blaze3d.vertex.VertexConsumer m_193479_(int argb) {
		return this;
	}

	default com.mojang.blaze3d.vertex.VertexConsumer m_85969_(int packedLight) {
		return this;
	}

	default com.mojang.blaze3d.vertex.VertexConsumer m_86008_(int packedOverlay) {
		return this;
	}

	default com.mojang.blaze3d.vertex.VertexConsumer vertex(double x, double y, double z) {
		return m_5483_(x, y, z);
	}

	default com.mojang.blaze3d.vertex.VertexConsumer vertex(org.joml.Matrix4f p, float x, float y, float z) {
		return m_252986_(p, x, y, z);
	}

	default com.mojang.blaze3d.vertex.VertexConsumer color(int r, int g, int b, int a) {
		return m_6122_(r, g, b, a);
	}

	default com.mojang.blaze3d.vertex.VertexConsumer color(float r, float g, float b, float a) {
		return m_85950_(r, g, b, a);
	}

	default com.mojang.blaze3d.vertex.VertexConsumer uv(float u, float v) {
		return m_7421_(u, v);
	}

	default com.mojang.blaze3d.vertex.VertexConsumer overlayCoords(int packedOverlay) {
		return m_86008_(packedOverlay);
	}

	default com.mojang.blaze3d.vertex.VertexConsumer uv2(int packedLight) {
		return m_85969_(packedLight);
	}

	default com.mojang.blaze3d.vertex.VertexConsumer normal(float nx, float ny, float nz) {
		return m_5601_(nx, ny, nz);
	}

	default com.mojang.blaze3d.vertex.VertexConsumer normal(org.joml.Matrix3f n, float x, float y, float z) {
		return m_252939_(n, x, y, z);
	}

	default void endVertex() {
		m_5752_();
	}
}
