/*
 * Supplies the body pose for the Fuga charge and release and converts it into PlayerAnimator part
 * transforms. pose returns either a charge sample from FugaApprovedBodyMotion or a release pose
 * built here. The release pose blends from the held anchor pose 6 toward the idle sample at tick
 * 0, using smoothstep windows keyed to the release tick. transform maps a pose to rotation,
 * position and bend values for each body part, and groundOffset shifts the body vertically
 * according to the lowest leg corner. handDock turns FugaBodyPose's hand and elbow points into a
 * dock record.
 */
package com.fensafen.jujutsucraftaddon.vfx;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.core.util.Vec3f;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Body pose source for the Fuga charge and release. */
public final class FugaApprovedPlayerPose {
    private FugaApprovedPlayerPose() {}

    public record WorldHandDock(Vec3 position, Vec3 direction, Vec3 elbow) {}

    /** Projects the hand and elbow through the animated model into world space. */
    public static WorldHandDock handDock(AbstractClientPlayer player, HumanoidArm arm,
                                         float partialTick) {
        // Each call samples the animation layer separately at the same partial tick.
        var end = FugaBodyPose.handPosition(player, arm, partialTick);
        var elbow = FugaBodyPose.elbowPosition(player, arm, partialTick);
        // The direction uses the same expression as FugaBodyPose.palmDirection, applied to the
        // hand and elbow points.
        return new WorldHandDock(end, end.m_82546_(elbow).m_82541_(), elbow);
    }

    public static FugaApprovedBodyMotion.Pose pose(double tick, boolean slim, boolean release) {
        return release ? releasePose(tick, slim) : FugaApprovedBodyMotion.sample(tick, slim);
    }

    private static FugaApprovedBodyMotion.Pose releasePose(double tick, boolean slim) {
        // The release starts from anchor 6, the held pose, and ends at the charge sample for tick
        // 0.
        var held = FugaApprovedBodyMotion.anchor(6, slim);
        var idle = FugaApprovedBodyMotion.sample(0.0, slim);
        // Each smooth window maps a tick range to 0..1. Recovery covers ticks 14 to 28: at tick 21
        // the input is 0.5 and the result is 0.5. Settle covers ticks 0 to 4.
        var recovery = smooth((tick - 14.0) / 14.0);
        var settle = smooth(tick / 4.0);
        var left = held.leftArm();
        // Over ticks 1 to 6 the left arm's bend moves from its held value to 60 degrees and its
        // roll is dropped. It then blends toward idle during recovery.
        var chamber = smooth((tick - 1.0) / 5.0);
        left = new FugaApprovedBodyMotion.Joint(left.pitchDeg(), left.yawDeg(), 0.0,
                left.bendDirectionDeg(),
                left.bendDeg() + (60.0 - left.bendDeg()) * chamber);
        // The right arm pitch first eases toward -90 during settle and then toward idle over ticks
        // 10 to 14. Its yaw sweeps to idle over ticks 4 to 10. At tick 2, settle is 0.5, so pitch
        // sits halfway between the held value and -90.
        var sweep = smooth((tick - 4.0) / 6.0);
        var lower = smooth((tick - 10.0) / 4.0);
        var right = new FugaApprovedBodyMotion.Joint(
                lerp(lerp(held.rightArm().pitchDeg(), -90.0, settle),
                        idle.rightArm().pitchDeg(), lower),
                angle(held.rightArm().yawDeg(), idle.rightArm().yawDeg(), sweep),
                0.0, 180.0, lerp(0.0, idle.rightArm().bendDeg(), recovery));
        var head = new FugaApprovedBodyMotion.Rotation(
                lerp(lerp(held.head().pitchDeg(), 0.0, settle), idle.head().pitchDeg(), recovery),
                angle(held.head().yawDeg(), idle.head().yawDeg(), recovery), 0.0);

        // Root yaw fades out over recovery, and torso pitch fades out over settle with its yaw
        // forced to 0.
        return new FugaApprovedBodyMotion.Pose(
                held.rootYawDeg() * (1.0 - recovery),
                new FugaApprovedBodyMotion.Rotation(held.torso().pitchDeg() * (1.0 - settle), 0.0, 0),
                head, right, joint(left, idle.leftArm(), recovery),
                joint(held.rightLeg(), idle.rightLeg(), recovery),
                joint(held.leftLeg(), idle.leftLeg(), recovery));
    }

    /**
     * Unhandled parts and transform types fall through and return original unchanged.
     */
    public static Vec3f transform(FugaApprovedBodyMotion.Pose pose, String part, TransformType type,
                                  Vec3f original, boolean slim) {
        var torso = Math.toRadians(pose.torso().pitchDeg());
        // This is how a point 6 pixels above the torso pivot moves when the torso pitches. At 90
        // degrees the y and z carries are both -6.
        var torsoCarryY = (float) (6.0 * (Math.cos(torso) - 1.0));
        var torsoCarryZ = (float) (-6.0 * Math.sin(torso));
        var hip = pose.torso().yawDeg();

        if (part.equals("body")) {
            if (type == TransformType.ROTATION) {
                // The body's yaw includes the root yaw plus the torso yaw, which is treated as hip
                // yaw.
                return new Vec3f(0, rad(pose.rootYawDeg() + hip), 0);
            }
            if (type == TransformType.BEND) {
                return new Vec3f(0, (float) torso, 0);
            }
            if (type == TransformType.POSITION) {
                return new Vec3f(0, groundOffset(pose), 0);
            }
        }

        if (part.equals("torso")) {
            if (type == TransformType.ROTATION) {
                return new Vec3f((float) torso, 0, 0);
            }
            if (type == TransformType.POSITION) {
                // The torso position uses a 12-pixel lever arm, and its bend is the opposite of
                // the body's bend.
                return new Vec3f(0, (float) (12.0 * (1.0 - Math.cos(torso))),
                        (float) (-12.0 * Math.sin(torso)));
            }
            if (type == TransformType.BEND) {
                return new Vec3f(0, (float) -torso, 0);
            }
        }

        if (part.equals("head")) {
            if (type == TransformType.ROTATION) {
                return new Vec3f(rad(pose.head().pitchDeg()), rad(pose.head().yawDeg()), 0);
            }
            if (type == TransformType.POSITION) {
                return new Vec3f(0, torsoCarryY, torsoCarryZ);
            }
        }

        // Despite its name, armRight is also true for the right leg, and it selects the side for
        // legs as well.
        var armRight = part.equals("rightArm") || part.equals("rightLeg");
        var arm = part.equals("rightArm") || part.equals("leftArm");
        var leg = part.equals("rightLeg") || part.equals("leftLeg");
        if (arm || leg) {
            var joint = arm ? (armRight ? pose.rightArm() : pose.leftArm())
                    : (armRight ? pose.rightLeg() : pose.leftLeg());
            if (type == TransformType.ROTATION) {
                // Legs also turn with the hip yaw; arms do not.
                return new Vec3f(rad(joint.pitchDeg()), rad(joint.yawDeg() + (leg ? hip : 0.0)), 0);
            }
            if (type == TransformType.BEND) {
                // x holds the bend direction and y the bend amount. FugaBodyPose reads BEND
                // transforms in this same order.
                return new Vec3f(rad(joint.bendDirectionDeg()), rad(joint.bendDeg()), 0);
            }
            // Each hip sits 1.9 pixels to the side, rotated by the hip yaw. With hip 0, the right
            // leg is positioned at (-1.9, 12, 0).
            var hipX = armRight ? -1.9 : 1.9;
            var hip2 = Math.toRadians(hip);
            if (type == TransformType.POSITION) {
                // The arm position defaults match those FugaBodyPose passes in, so the slim and
                // wide shoulders agree.
                return arm ? new Vec3f(armRight ? -5 : 5, (slim ? 2.5f : 2f) + torsoCarryY, torsoCarryZ)
                        : new Vec3f((float) (hipX * Math.cos(hip2)), 12,
                        (float) (-hipX * Math.sin(hip2)));
            }
        }

        return original;
    }

    public static float groundOffset(FugaApprovedBodyMotion.Pose pose) {
        var lowest = Math.max(legMaxY(pose.rightLeg()), legMaxY(pose.leftLeg()));
        // A leg at rest (pitch, yaw and bend all 0) gives a maximum of 24, so the offset is 0.
        // Lower corners shift the body by 0.9375/16 block per pixel.
        return (float) ((lowest - 24.0) * 0.9375 / 16.0);
    }

    /**
     * Bends the bottom four corners of a 4-by-4 leg around a horizontal axis set by the bend
     * direction, then adds 6 pixels for the upper half and applies yaw and pitch. It returns the
     * largest y plus the 12-pixel hip height.
     */
    private static double legMaxY(FugaApprovedBodyMotion.Joint leg) {
        var bend = new Quaternionf().rotateAxis(rad(leg.bendDeg()),
                (float) Math.cos(Math.toRadians(leg.bendDirectionDeg())), 0,
                (float) Math.sin(Math.toRadians(leg.bendDirectionDeg())));
        var upper = new Quaternionf().rotateY(rad(leg.yawDeg())).rotateX(rad(leg.pitchDeg()));
        var max = -Double.MAX_VALUE;
        for (int x : new int[]{-2, 2}) {
            for (int z : new int[]{-2, 2}) {
                var corner = new Vector3f(x, 6, z);
                bend.transform(corner);
                corner.add(0, 6, 0);
                upper.transform(corner);
                max = Math.max(max, 12 + corner.y);
            }
        }
        return max;
    }

    private static FugaApprovedBodyMotion.Joint joint(FugaApprovedBodyMotion.Joint a,
            FugaApprovedBodyMotion.Joint b, double u) {
        // Pitch and bend amount blend linearly, while yaw and bend direction take the shorter arc;
        // roll is always 0.
        return new FugaApprovedBodyMotion.Joint(lerp(a.pitchDeg(), b.pitchDeg(), u),
                angle(a.yawDeg(), b.yawDeg(), u), 0,
                angle(a.bendDirectionDeg(), b.bendDirectionDeg(), u),
                lerp(a.bendDeg(), b.bendDeg(), u));
    }

    private static FugaApprovedBodyMotion.Rotation rotation(FugaApprovedBodyMotion.Rotation a,
                                                            FugaApprovedBodyMotion.Rotation b, double u) {
        // Pitch blends linearly and yaw takes the shorter arc; roll is dropped.
        return new FugaApprovedBodyMotion.Rotation(lerp(a.pitchDeg(), b.pitchDeg(), u),
                angle(a.yawDeg(), b.yawDeg(), u), 0);
    }

    private static double angle(double a, double b, double u) {
        // The remainder keeps the difference within -180 to 180. For a = 170 and b = -170, the
        // difference -340 becomes 20, so u = 0.5 gives 180.
        return a + Math.IEEEremainder(b - a, 360.0) * u;
    }

    private static double lerp(double a, double b, double u) {
        return a + (b - a) * u;
    }

    private static double smooth(double x) {
        // Clamps the input to 0..1 and applies smoothstep: 0.25 gives 0.15625, and 0.5 gives 0.5.
        x = Math.max(0.0, Math.min(1.0, x));
        return x * x * (3 - 2 * x);
    }

    private static float rad(double degrees) {
        return (float) Math.toRadians(degrees);
    }
}
