// Stand-in for Minecraft: LayerDefinition, with only what the mod calls.
package net.minecraft.client.model.geom.builders;

public class LayerDefinition {
	private final net.minecraft.client.model.geom.builders.MeshDefinition mesh;
	private final int textureWidth;
	private final int textureHeight;

	private LayerDefinition(net.minecraft.client.model.geom.builders.MeshDefinition mesh, int textureWidth, int textureHeight) {
		this.mesh = mesh;
		this.textureWidth = textureWidth;
		this.textureHeight = textureHeight;
	}

	public static net.minecraft.client.model.geom.builders.LayerDefinition m_171565_(net.minecraft.client.model.geom.builders.MeshDefinition mesh, int textureWidth, int textureHeight) {
		return new net.minecraft.client.model.geom.builders.LayerDefinition(mesh, textureWidth, textureHeight);
	}

	public net.minecraft.client.model.geom.ModelPart m_171564_() {
		return mesh.m_171576_().m_171583_(textureWidth, textureHeight);
	}
}
