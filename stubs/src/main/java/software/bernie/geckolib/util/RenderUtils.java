// Stand-in for GeckoLib: RenderUtils, with only what the mod calls.
package software.bernie.geckolib.util;

public final class RenderUtils {
	private RenderUtils() {
	}

	public static void translateMatrixToBone(com.mojang.blaze3d.vertex.PoseStack poseStack, software.bernie.geckolib.core.animatable.model.CoreGeoBone bone) {
		poseStack.m_252880_(-bone.getPosX() / 16f, bone.getPosY() / 16f, bone.getPosZ() / 16f);
	}

	public static void rotateMatrixAroundBone(com.mojang.blaze3d.vertex.PoseStack poseStack, software.bernie.geckolib.core.animatable.model.CoreGeoBone bone) {
		if (bone.getRotZ() != 0)
			poseStack.m_252781_(com.mojang.math.Axis.f_252403_.m_252961_(bone.getRotZ()));
		if (bone.getRotY() != 0)
			poseStack.m_252781_(com.mojang.math.Axis.f_252436_.m_252961_(bone.getRotY()));
		if (bone.getRotX() != 0)
			poseStack.m_252781_(com.mojang.math.Axis.f_252529_.m_252961_(bone.getRotX()));
	}

	public static void scaleMatrixForBone(com.mojang.blaze3d.vertex.PoseStack poseStack, software.bernie.geckolib.core.animatable.model.CoreGeoBone bone) {
		poseStack.m_85841_(bone.getScaleX(), bone.getScaleY(), bone.getScaleZ());
	}

	public static void translateToPivotPoint(com.mojang.blaze3d.vertex.PoseStack poseStack, software.bernie.geckolib.cache.object.GeoCube cube) {
		net.minecraft.world.phys.Vec3 pivot = cube.pivot();
		poseStack.m_85837_(pivot.f_82479_ / 16f, pivot.f_82480_ / 16f, pivot.f_82481_ / 16f);
	}

	public static void translateToPivotPoint(com.mojang.blaze3d.vertex.PoseStack poseStack, software.bernie.geckolib.core.animatable.model.CoreGeoBone bone) {
		poseStack.m_252880_(bone.getPivotX() / 16f, bone.getPivotY() / 16f, bone.getPivotZ() / 16f);
	}

	public static void translateAwayFromPivotPoint(com.mojang.blaze3d.vertex.PoseStack poseStack, software.bernie.geckolib.core.animatable.model.CoreGeoBone bone) {
		poseStack.m_252880_(-bone.getPivotX() / 16f, -bone.getPivotY() / 16f, -bone.getPivotZ() / 16f);
	}

	public static void prepMatrixForBone(com.mojang.blaze3d.vertex.PoseStack poseStack, software.bernie.geckolib.core.animatable.model.CoreGeoBone bone) {
		translateMatrixToBone(poseStack, bone);
		translateToPivotPoint(poseStack, bone);
		rotateMatrixAroundBone(poseStack, bone);
		scaleMatrixForBone(poseStack, bone);
		translateAwayFromPivotPoint(poseStack, bone);
	}

	public static void translateAndRotateMatrixForBone(com.mojang.blaze3d.vertex.PoseStack poseStack, software.bernie.geckolib.core.animatable.model.CoreGeoBone bone) {
		translateToPivotPoint(poseStack, bone);
		rotateMatrixAroundBone(poseStack, bone);
	}

	public static double getCurrentTick() {
		return System.nanoTime() / 50_000_000d;
	}

}
