// Stand-in for Minecraft: ModelPart, with only what the mod calls.
package net.minecraft.client.model.geom;

public final class ModelPart {
	public float f_104200_;

	public float f_104201_;

	public float f_104202_;

	public float f_104203_;

	public float f_104204_;

	public float f_104205_;

	public float f_233553_ = 1.0F;

	public float f_233554_ = 1.0F;

	public float f_233555_ = 1.0F;

	public boolean f_104207_ = true;

	public boolean f_233556_;

	private final java.util.List<net.minecraft.client.model.geom.ModelPart.Cube> cubes;
	private final java.util.Map<String, net.minecraft.client.model.geom.ModelPart> children;
	private net.minecraft.client.model.geom.PartPose initialPose = net.minecraft.client.model.geom.PartPose.f_171404_;

	public ModelPart(java.util.List<net.minecraft.client.model.geom.ModelPart.Cube> cubes, java.util.Map<String, net.minecraft.client.model.geom.ModelPart> children) {
		this.cubes = cubes;
		this.children = children;
	}

	@FunctionalInterface
	public interface Visitor {
		void m_171341_(com.mojang.blaze3d.vertex.PoseStack.Pose pose, String path, int index, net.minecraft.client.model.geom.ModelPart.Cube cube);
	}

	public static class Cube {
		public final float f_104335_;

		public final float f_104336_;

		public final float f_104337_;

		public final float f_104338_;

		public final float f_104339_;

		public final float f_104340_;

		/**
		 * Only the bounds are kept; the texture, grow, mirror and face arguments are ignored, so
		 * this cube has no polygons, unlike Minecraft, which builds textured faces from them.
		 */
		public Cube(int texCoordU, int texCoordV, float originX, float originY, float originZ, float dimensionX, float dimensionY, float dimensionZ, float growX, float growY, float growZ, boolean mirror, float texScaleU, float texScaleV, java.util.Set<net.minecraft.core.Direction> visibleFaces) {
			this.f_104335_ = originX;
			this.f_104336_ = originY;
			this.f_104337_ = originZ;
			this.f_104338_ = originX + dimensionX;
			this.f_104339_ = originY + dimensionY;
			this.f_104340_ = originZ + dimensionZ;
		}
	}

	public void m_171322_(net.minecraft.client.model.geom.PartPose pose) {
		this.f_104200_ = pose.f_171405_;
		this.f_104201_ = pose.f_171406_;
		this.f_104202_ = pose.f_171407_;
		this.f_104203_ = pose.f_171408_;
		this.f_104204_ = pose.f_171409_;
		this.f_104205_ = pose.f_171410_;
		this.f_233553_ = 1.0F;
		this.f_233554_ = 1.0F;
		this.f_233555_ = 1.0F;
	}

	public void m_104315_(net.minecraft.client.model.geom.ModelPart other) {
		this.f_233553_ = other.f_233553_;
		this.f_233554_ = other.f_233554_;
		this.f_233555_ = other.f_233555_;
		this.f_104203_ = other.f_104203_;
		this.f_104204_ = other.f_104204_;
		this.f_104205_ = other.f_104205_;
		this.f_104200_ = other.f_104200_;
		this.f_104201_ = other.f_104201_;
		this.f_104202_ = other.f_104202_;
	}

	public boolean m_233562_(String name) {
		return children.containsKey(name);
	}

	public net.minecraft.client.model.geom.ModelPart m_171324_(String name) {
		net.minecraft.client.model.geom.ModelPart part = children.get(name);
		if (part == null)
			throw new java.util.NoSuchElementException("Can't find part " + name);
		return part;
	}

	public void m_104227_(float x, float y, float z) {
		this.f_104200_ = x;
		this.f_104201_ = y;
		this.f_104202_ = z;
	}

	public void m_104301_(com.mojang.blaze3d.vertex.PoseStack poseStack, com.mojang.blaze3d.vertex.VertexConsumer buffer, int packedLight, int packedOverlay) {
		m_104306_(poseStack, buffer, packedLight, packedOverlay, 1.0F, 1.0F, 1.0F, 1.0F);
	}

	/**
	 * The body is empty, so nothing is drawn and visibility, colour and child parts have no
	 * effect, unlike Minecraft, which renders the cubes and children.
	 */
	public void m_104306_(com.mojang.blaze3d.vertex.PoseStack poseStack, com.mojang.blaze3d.vertex.VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
	}

	public void m_171309_(com.mojang.blaze3d.vertex.PoseStack poseStack, net.minecraft.client.model.geom.ModelPart.Visitor visitor) {
		visit(poseStack, visitor, "");
	}

	private void visit(com.mojang.blaze3d.vertex.PoseStack poseStack, net.minecraft.client.model.geom.ModelPart.Visitor visitor, String path) {
		if (cubes.isEmpty() && children.isEmpty())
			return;
		poseStack.m_85836_();
		m_104299_(poseStack);
		com.mojang.blaze3d.vertex.PoseStack.Pose pose = poseStack.m_85850_();
		for (int i = 0; i < cubes.size(); i++)
			visitor.m_171341_(pose, path, i, cubes.get(i));
		String prefix = path + "/";
		children.forEach((name, child) -> child.visit(poseStack, visitor, prefix + name));
		poseStack.m_85849_();
	}

	public void m_104299_(com.mojang.blaze3d.vertex.PoseStack poseStack) {
		poseStack.m_252880_(f_104200_ / 16.0F, f_104201_ / 16.0F, f_104202_ / 16.0F);
		if (f_104203_ != 0.0F || f_104204_ != 0.0F || f_104205_ != 0.0F)
			poseStack.m_252781_(new org.joml.Quaternionf().rotationZYX(f_104205_, f_104204_, f_104203_));
		if (f_233553_ != 1.0F || f_233554_ != 1.0F || f_233555_ != 1.0F)
			poseStack.m_85841_(f_233553_, f_233554_, f_233555_);
	}

	public java.util.stream.Stream<net.minecraft.client.model.geom.ModelPart> m_171331_() {
		return java.util.stream.Stream.concat(java.util.stream.Stream.of(this), children.values().stream().flatMap(net.minecraft.client.model.geom.ModelPart::m_171331_));
	}

}
