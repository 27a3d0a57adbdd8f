/*
 * Computes world-space points on a player's arm, either the palm or the elbow. When
 * FugaPlayerAnims has an active layer for the player, the point is built in model pixels from that
 * layer's arm and body transforms. Forearm and torso bend are applied only when the bendylib mod
 * is loaded. The point is then scaled, flipped, rotated by the body and the body yaw, and offset
 * from p.m_20318_(pt). Without an active layer, a fixed estimate is returned to the side of that
 * point and along the look vector.
 */
package com.fensafen.jujutsucraftaddon.vfx;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.core.util.Vec3f;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModList;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Reads PlayerAnimator and returns the transformed forearm/palm hierarchy. */
public final class FugaBodyPose {
    private FugaBodyPose() {}

    /**
     * Before rotation, the elbow lies 4 pixels down the arm from its pivot, and the palm lies 6
     * pixels further along the forearm.
     */
    private static final float ELBOW_PIXELS = 4f;
    private static final float FOREARM_TO_HAND_PIXELS = 6f;

    /** Returns the transformed palm center, or an estimate when no layer is active. */
    public static Vec3 handPosition(AbstractClientPlayer p, HumanoidArm arm, float pt) {
        return pointPosition(p, arm, pt, true);
    }

    /**
     * Front always means the right arm and rear the left, whatever the player's main hand.
     */
    public static Vec3 frontHandPosition(AbstractClientPlayer p, float pt) {
        return handPosition(p, HumanoidArm.RIGHT, pt);
    }

    public static Vec3 rearHandPosition(AbstractClientPlayer p, float pt) {
        return handPosition(p, HumanoidArm.LEFT, pt);
    }

    public static Vec3 elbowPosition(AbstractClientPlayer p, HumanoidArm arm, float pt) {
        return pointPosition(p, arm, pt, false);
    }

    /** Unit direction from the elbow to the palm. */
    public static Vec3 palmDirection(AbstractClientPlayer p, HumanoidArm arm, float pt) {
        return handPosition(p, arm, pt).m_82546_(elbowPosition(p, arm, pt)).m_82541_();
    }

    private static Vec3 pointPosition(AbstractClientPlayer p, HumanoidArm arm, float pt,
                                      boolean palm) {
        // A null or inactive layer falls through to the estimate at the end.
        ModifierLayer<?> bend = FugaPlayerAnims.layer(p);
        if (bend != null && bend.isActive()) {
            // Advance the layer to this partial tick before sampling its transforms.
            bend.setupAnim(pt);
            String part = arm == HumanoidArm.RIGHT ? "rightArm" : "leftArm";
            boolean slim = p.m_108564_().equals("slim");
            // These defaults match the arm positions FugaApprovedPlayerPose.transform returns. The
            // layer is given them as the starting value.
            float defaultX = arm == HumanoidArm.RIGHT ? -5 : 5;
            var armPosition = bend.get3DTransform(part, TransformType.POSITION, pt,
                    new Vec3f(defaultX, slim ? 2.5f : 2f, 0));
            var bodyPosition = bend.get3DTransform("body", TransformType.POSITION, pt, Vec3f.ZERO);
            var armRotation = bend.get3DTransform(part, TransformType.ROTATION, pt, Vec3f.ZERO);
            var bodyRotation = bend.get3DTransform("body", TransformType.ROTATION, pt, Vec3f.ZERO);

            // Arm centroid offset; slim arms are one pixel narrower.
            float handX = slim ? 0.5f : 1.0f;
            var point = new Vector3f(arm == HumanoidArm.RIGHT ? -handX : handX, ELBOW_PIXELS, 0);
            var forearm = new Vector3f(0, palm ? FOREARM_TO_HAND_PIXELS : 0, 0);
            if (ModList.get().isLoaded("bendylib")) {
                var bend2 = bend.get3DTransform(part, TransformType.BEND, pt, Vec3f.ZERO);
                float direction = bend2.getX();
                // The forearm is bent around the axis (cos d, 0, sin d), the same convention
                // legMaxY uses for legs.
                new Quaternionf().rotateAxis(bend2.getY(),
                        (float) Math.cos(direction), 0,
                        (float) Math.sin(direction)).transform(forearm);
            }
            // The forearm is added after bending, so the bend pivots at the elbow.
            point.add(forearm);

            // The arm rotation is applied around the shoulder pivot before moving the point to the
            // arm's position.
            rotateModel(point, armRotation);
            point.add(armPosition.getX(), armPosition.getY(),
                    armPosition.getZ());
            if (ModList.get().isLoaded("bendylib")) {
                var torsoBend = bend.get3DTransform("body", TransformType.BEND, pt, Vec3f.ZERO);
                // Torso bend pivots 6 pixels down, with the direction negated relative to the arm
                // bend.
                float direction = -torsoBend.getX();
                point.add(0, -6, 0);
                new Quaternionf().rotateAxis(torsoBend.getY(),
                        (float) Math.cos(direction), 0,
                        (float) Math.sin(direction)).transform(point);
                point.add(0, 6, 0);
            }

            // Vanilla ModelPart space is pixels where +y is downward. Replace the local
            // body term with the transformed animation term before applying the entity yaw.
            float yaw = Mth.m_14189_(pt, p.f_20884_, p.f_20883_);
            point.mul(1 / 16f);
            // x is mirrored and y flipped about 1.501, then scaled by 0.9375, the same factor
            // groundOffset uses.
            var model = new Vector3f(-point.x, 1.501f - point.y, point.z).mul(0.9375f);
            // Subtracting 0.7 before the body rotation and adding it back afterwards makes the
            // body rotate about y = 0.7 rather than the origin.
            model.add(0, -0.7f, 0);
            rotateModel(model, bodyRotation);
            model.add(bodyPosition.getX(),
                    bodyPosition.getY() + 0.7f, bodyPosition.getZ());
            model.rotateY((float) Math.toRadians(180 - yaw));

            Vec3 eye = p.m_20318_(pt);
            return eye.m_82520_(model.x, model.y, model.z);
        }

        Vec3 look = p.m_20252_(pt);
        float bodyYaw = Mth.m_14189_(pt, p.f_20884_, p.f_20883_);
        double yaw = Math.toRadians(bodyYaw);
        Vec3 right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
        // The palm estimate sits 0.35 along the look vector and the elbow 0.15, both 1.25 up and
        // 0.55 to the arm's side.
        return p.m_20318_(pt)
                .m_82520_(0, 1.25, 0)
                .m_82549_(right.m_82490_(arm == HumanoidArm.RIGHT ? 0.55 : -0.55))
                .m_82549_(look.m_82490_(palm ? 0.35 : 0.15));
    }

    /**
     * The quaternion is composed Z, Y, X, so the point is rotated about X first, then Y, then Z.
     */
    private static void rotateModel(Vector3f point, Vec3f rotation) {
        new Quaternionf()
                .rotateZ(rotation.getZ())
                .rotateY(rotation.getY())
                .rotateX(rotation.getX())
                .transform(point);
    }
}
