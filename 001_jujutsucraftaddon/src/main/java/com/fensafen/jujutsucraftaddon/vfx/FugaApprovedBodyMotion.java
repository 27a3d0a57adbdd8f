package com.fensafen.jujutsucraftaddon.vfx;

/**
 * The reviewed whole-body motion of the Fuga charge, in degrees, read from the charge
 * choreography (FugaFx.FugaChargeChoreography) so the body follows the same hands the flames are
 * placed at. Anchors are the poses at the choreography's phase boundaries; anchor 6 is the held
 * bow at full draw.
 */
public final class FugaApprovedBodyMotion {
    private FugaApprovedBodyMotion() {}

    public record Rotation(double pitchDeg, double yawDeg, double rollDeg) {}

    public record Joint(double pitchDeg, double yawDeg, double rollDeg, double bendDirectionDeg, double bendDeg) {}

    public record Pose(double rootYawDeg, Rotation torso, Rotation head, Joint rightArm, Joint leftArm,
                       Joint rightLeg, Joint leftLeg) {}

    /** Ignite, windup, sweep, gather, compress and form boundaries, then the ready (held) tick. */
    private static final int[] ANCHOR_TICKS = {
            0,
            FugaFx.FugaChargeChoreography.IGNITE_END,
            FugaFx.FugaChargeChoreography.WINDUP_END,
            FugaFx.FugaChargeChoreography.SWEEP_END,
            FugaFx.FugaChargeChoreography.GATHER_END,
            FugaFx.FugaChargeChoreography.COMPRESS_END,
            FugaFx.FugaChargeChoreography.READY_TICK};

    /** Length of the charge clock: the ready tick plus the 20-tick settle into the hold. */
    public static double totalTicks() {
        return FugaFx.FugaChargeChoreography.READY_TICK + 20.0;
    }

    public static Pose anchor(int index, boolean slim) {
        int i = Math.max(0, Math.min(ANCHOR_TICKS.length - 1, index));
        return sample(ANCHOR_TICKS[i], slim);
    }

    public static Pose sample(double tick, boolean slim) {
        var p = FugaFx.FugaChargeChoreography.pose((float) Math.max(0.0, tick));
        var stance = FugaFx.FugaChargeChoreography.stance(p.stanceWeight(), p.torsoYaw());
        double root = p.stanceYaw();
        return new Pose(root,
                new Rotation(0.0, p.torsoYaw() - root, 0.0),
                new Rotation(p.headPitch(), p.headYaw(), 0.0),
                arm(p.rightArm()),
                arm(p.leftArm()),
                leg(stance.rightLeg(), root),
                leg(stance.leftLeg(), root));
    }

    private static Joint arm(FugaFx.FugaChargeChoreography.Arm a) {
        // Both arms bend toward the front, as in the release keyframes.
        return new Joint(a.pitch(), a.yaw(), a.roll(), 180.0, a.bend());
    }

    private static Joint leg(FugaFx.FugaChargeChoreography.Leg l, double rootYaw) {
        // The root yaw turns the whole body, so the leg keeps only its own yaw on top of it.
        return new Joint(l.pitch(), l.yaw() - rootYaw, l.roll(), l.bendDirection(), l.bend());
    }
}
