// Stand-in for Minecraft: PartDefinition, with only what the mod calls.
package net.minecraft.client.model.geom.builders;

public class PartDefinition {
	private final java.util.List<float[]> cubes;
	private final net.minecraft.client.model.geom.PartPose partPose;
	private final java.util.Map<String, net.minecraft.client.model.geom.builders.PartDefinition> children = new java.util.LinkedHashMap<>();

	PartDefinition(java.util.List<float[]> cubes, net.minecraft.client.model.geom.PartPose partPose) {
		this.cubes = cubes;
		this.partPose = partPose;
	}

	public net.minecraft.client.model.geom.builders.PartDefinition m_171599_(String name, net.minecraft.client.model.geom.builders.CubeListBuilder cubes, net.minecraft.client.model.geom.PartPose partPose) {
		net.minecraft.client.model.geom.builders.PartDefinition child = new net.minecraft.client.model.geom.builders.PartDefinition(cubes.cubes, partPose);
		// A replaced child's own children are lost here, whereas Minecraft copies them onto the
		// new child.
		children.put(name, child);
		return child;
	}

	public net.minecraft.client.model.geom.ModelPart m_171583_(int textureWidth, int textureHeight) {
		java.util.Map<String, net.minecraft.client.model.geom.ModelPart> parts = new java.util.LinkedHashMap<>();
		children.forEach((name, child) -> parts.put(name, child.m_171583_(textureWidth, textureHeight)));
		java.util.List<net.minecraft.client.model.geom.ModelPart.Cube> baked = new java.util.ArrayList<>();
		for (float[] c : cubes)
			baked.add(new net.minecraft.client.model.geom.ModelPart.Cube(0, 0, c[0], c[1], c[2], c[3], c[4], c[5], 0.0F, 0.0F, 0.0F, false, textureWidth, textureHeight, java.util.Set.of()));
		net.minecraft.client.model.geom.ModelPart part = new net.minecraft.client.model.geom.ModelPart(baked, parts);
		part.m_171322_(partPose);
		return part;
	}
}
