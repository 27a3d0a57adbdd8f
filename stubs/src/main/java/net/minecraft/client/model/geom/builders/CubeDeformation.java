// Stand-in for Minecraft: CubeDeformation, with only what the mod calls.
package net.minecraft.client.model.geom.builders;

public class CubeDeformation {
	public static final net.minecraft.client.model.geom.builders.CubeDeformation f_171458_ = new net.minecraft.client.model.geom.builders.CubeDeformation(0.0F);
	final float growX;
	final float growY;
	final float growZ;

	public CubeDeformation(float grow) {
		this(grow, grow, grow);
	}

	public CubeDeformation(float growX, float growY, float growZ) {
		this.growX = growX;
		this.growY = growY;
		this.growZ = growZ;
	}

	public net.minecraft.client.model.geom.builders.CubeDeformation m_171469_(float grow) {
		return new net.minecraft.client.model.geom.builders.CubeDeformation(growX + grow, growY + grow, growZ + grow);
	}
}
