// Stand-in for Minecraft: CubeListBuilder, with only what the mod calls.
package net.minecraft.client.model.geom.builders;

public class CubeListBuilder {
	final java.util.List<float[]> cubes = new java.util.ArrayList<>();
	private int xTexOffs;
	private int yTexOffs;
	private boolean mirror;

	public static net.minecraft.client.model.geom.builders.CubeListBuilder m_171558_() {
		return new net.minecraft.client.model.geom.builders.CubeListBuilder();
	}

	public net.minecraft.client.model.geom.builders.CubeListBuilder m_171514_(int xTexOffs, int yTexOffs) {
		this.xTexOffs = xTexOffs;
		this.yTexOffs = yTexOffs;
		return this;
	}

	public net.minecraft.client.model.geom.builders.CubeListBuilder m_171555_(boolean mirror) {
		this.mirror = mirror;
		return this;
	}

	public net.minecraft.client.model.geom.builders.CubeListBuilder m_171488_(float originX, float originY, float originZ, float dimensionX, float dimensionY, float dimensionZ, net.minecraft.client.model.geom.builders.CubeDeformation deformation) {
		// The deformation is dropped here, as are the texture offsets and mirror flag set above,
		// unlike Minecraft, whose cube definitions keep them.
		cubes.add(new float[] {originX, originY, originZ, dimensionX, dimensionY, dimensionZ});
		return this;
	}

}
