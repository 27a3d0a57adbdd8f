// Stand-in for Minecraft: ModelLayerLocation, with only what the mod calls.
package net.minecraft.client.model.geom;

public final class ModelLayerLocation {
	private final net.minecraft.resources.ResourceLocation model;
	private final String layer;

	public ModelLayerLocation(net.minecraft.resources.ResourceLocation model, String layer) {
		this.model = model;
		this.layer = layer;
	}

	public boolean equals(Object o) {
		return o instanceof ModelLayerLocation other && model.equals(other.model) && layer.equals(other.layer);
	}

	public int hashCode() {
		return 31 * model.hashCode() + layer.hashCode();
	}

	public String toString() {
		return model + "#" + layer;
	}
}
