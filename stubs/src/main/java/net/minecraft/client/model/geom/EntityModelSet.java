// Stand-in for Minecraft: EntityModelSet, with only what the mod calls.
package net.minecraft.client.model.geom;

public class EntityModelSet {
	public EntityModelSet() {
	}

	public net.minecraft.client.model.geom.ModelPart m_171103_(net.minecraft.client.model.geom.ModelLayerLocation layer) {
		return new net.minecraft.client.model.geom.ModelPart(java.util.List.of(), java.util.Map.of());
	}
}
