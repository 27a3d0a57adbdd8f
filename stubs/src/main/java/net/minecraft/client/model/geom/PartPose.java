// Stand-in for Minecraft: PartPose, with only what the mod calls.
package net.minecraft.client.model.geom;

public class PartPose {
	public static final net.minecraft.client.model.geom.PartPose f_171404_ = new net.minecraft.client.model.geom.PartPose(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
	public final float f_171405_;
	public final float f_171406_;
	public final float f_171407_;
	public final float f_171408_;
	public final float f_171409_;
	public final float f_171410_;

	private PartPose(float x, float y, float z, float xRot, float yRot, float zRot) {
		this.f_171405_ = x;
		this.f_171406_ = y;
		this.f_171407_ = z;
		this.f_171408_ = xRot;
		this.f_171409_ = yRot;
		this.f_171410_ = zRot;
	}

	public static net.minecraft.client.model.geom.PartPose m_171419_(float x, float y, float z) {
		return new net.minecraft.client.model.geom.PartPose(x, y, z, 0.0F, 0.0F, 0.0F);
	}

}
