// Stand-in for Minecraft's renderer (Blaze3D): VertexSorting, with only what the mod calls.
package com.mojang.blaze3d.vertex;

public interface VertexSorting {
	com.mojang.blaze3d.vertex.VertexSorting f_276450_ = centroids -> new int[centroids.length];

	com.mojang.blaze3d.vertex.VertexSorting f_276633_ = centroids -> new int[centroids.length];

	int[] m_277065_(org.joml.Vector3f[] centroids);
}
