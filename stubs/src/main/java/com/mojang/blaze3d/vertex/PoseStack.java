// Stand-in for Minecraft's renderer (Blaze3D): PoseStack, with only what the mod calls.
package com.mojang.blaze3d.vertex;

public class PoseStack {
	private final java.util.ArrayDeque<com.mojang.blaze3d.vertex.PoseStack.Pose> poses = new java.util.ArrayDeque<>();

	public PoseStack() {
		poses.add(new Pose(new org.joml.Matrix4f(), new org.joml.Matrix3f()));
	}

	public static final class Pose {
		final org.joml.Matrix4f pose;
		final org.joml.Matrix3f normal;

		Pose(org.joml.Matrix4f pose, org.joml.Matrix3f normal) {
			this.pose = pose;
			this.normal = normal;
		}

		public org.joml.Matrix4f m_252922_() {
			return pose;
		}

		public org.joml.Matrix3f m_252943_() {
			return normal;
		}

		public org.joml.Matrix4f pose() {
			return m_252922_();
		}

		public org.joml.Matrix3f normal() {
			return m_252943_();
		}
	}

	public void m_85836_() {
		com.mojang.blaze3d.vertex.PoseStack.Pose last = poses.getLast();
		poses.addLast(new Pose(new org.joml.Matrix4f(last.pose), new org.joml.Matrix3f(last.normal)));
	}

	public void m_85837_(double x, double y, double z) {
		m_252880_((float) x, (float) y, (float) z);
	}

	public void m_85841_(float x, float y, float z) {
		com.mojang.blaze3d.vertex.PoseStack.Pose last = poses.getLast();
		last.pose.scale(x, y, z);
		// The normal matrix takes the plain reciprocals here, so scale(2, 2, 2) halves it;
		// Minecraft leaves it alone for an equal positive scale and otherwise rescales the
		// reciprocals by a cube-root factor.
		if (x != 0.0F && y != 0.0F && z != 0.0F)
			last.normal.scale(1.0F / x, 1.0F / y, 1.0F / z);
	}

	public void m_85849_() {
		poses.removeLast();
	}

	public com.mojang.blaze3d.vertex.PoseStack.Pose m_85850_() {
		return poses.getLast();
	}

	public void m_252880_(float x, float y, float z) {
		poses.getLast().pose.translate(x, y, z);
	}

	public void m_252781_(org.joml.Quaternionf rotation) {
		com.mojang.blaze3d.vertex.PoseStack.Pose last = poses.getLast();
		last.pose.rotate(rotation);
		last.normal.rotate(rotation);
	}

	public void m_166856_() {
		com.mojang.blaze3d.vertex.PoseStack.Pose last = poses.getLast();
		last.pose.identity();
		last.normal.identity();
	}

	public void m_252931_(org.joml.Matrix4f matrix) {
		poses.getLast().pose.mul(matrix);
	}

	public boolean m_85851_() {
		return poses.size() == 1;
	}

	public void pushPose() {
		m_85836_();
	}

	public void popPose() {
		m_85849_();
	}

	public com.mojang.blaze3d.vertex.PoseStack.Pose last() {
		return m_85850_();
	}

	public void translate(double x, double y, double z) {
		m_85837_(x, y, z);
	}

	public void translate(float x, float y, float z) {
		m_252880_(x, y, z);
	}

	public void scale(float x, float y, float z) {
		m_85841_(x, y, z);
	}

}
