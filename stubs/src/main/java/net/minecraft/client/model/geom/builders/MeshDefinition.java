// Stand-in for Minecraft: MeshDefinition, with only what the mod calls.
package net.minecraft.client.model.geom.builders;

public class MeshDefinition {
	private final net.minecraft.client.model.geom.builders.PartDefinition root = new net.minecraft.client.model.geom.builders.PartDefinition(java.util.List.of(), net.minecraft.client.model.geom.PartPose.f_171404_);

	public MeshDefinition() {
	}

	public net.minecraft.client.model.geom.builders.PartDefinition m_171576_() {
		return root;
	}
}
