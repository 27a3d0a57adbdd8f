/*
 * Pose, timing and shape math for a two-handed orb attack, built from tick-based easing curves.
 * value turns a clip tick into one pose column, using a hold pose before tick 16 and the
 * FIRE_KEYS/FIRE_POSES keyframe table from then on. rotation, armPoint and orbCenter feed those
 * columns plus an aim pitch into arm angles, hand positions and the orb centre. The fill variants
 * write the same results into caller-supplied arrays. The remaining methods map scene age to orb
 * size, surface ripple, pulses and the path of inflowing strands.
 */
package com.fensafen.jujutsucraftaddon.util;

/** Pure timing/pose math for the piercing orb. */
public final class ModuleYujiPiercingOrbMath {
    private ModuleYujiPiercingOrbMath() {
    }

    /**
     * Fixed angle in degrees, about 24.1 (asin(5/√101) ≈ 29.8° minus atan(0.1) ≈ 5.7°), used as
     * the yaw of the first five fire keyframes.
     */
    private static final double CONTACT_YAW = Math.toDegrees(
        Math.asin(5.0D / Math.sqrt(101.0D)) - Math.atan(0.1D)
    );

    /**
     * Keyframe ticks; each row of FIRE_POSES lines up by index with one entry here, and the last
     * row returns every column to zero at tick 38.
     */
    private static final int[] FIRE_KEYS = {16, 17, 19, 21, 33, 38};
    /** Columns: right arm pitch, left arm pitch, yaw, arm offset, forward offset. */
    private static final double[][] FIRE_POSES = {
        {-90.0D, -90.0D, CONTACT_YAW, -3.5D, 0.0D},
        {-90.0D, -90.0D, CONTACT_YAW, -3.5D, 0.0D},
        {-78.0D, -78.0D, CONTACT_YAW, -1.0D, 0.035D},
        {-90.0D, -90.0D, CONTACT_YAW, -2.0D, 0.0D},
        {-90.0D, -90.0D, CONTACT_YAW, -2.0D, 0.0D},
        {0.0D, 0.0D, 0.0D, 0.0D, 0.0D},
    };

    public static double orbDiameter(double q) {
        // Grows linearly from 0.15 at q ≤ 0 to 0.55 at q ≥ 1.
        return 0.15D + 0.40D * clamp(q);
    }

    private static double firstPersonFraming(double tick) {
        // Product of two cosine ramps: it eases in over ticks 10–16 and out over ticks 33–38, so
        // it is 1 between 16 and 33 and 0 outside 10–38.
        double in = (1.0D - Math.cos(Math.PI * clamp((tick - 10.0D) / 6.0D))) / 2.0D;
        double out = (1.0D - Math.cos(Math.PI * clamp((38.0D - tick) / 5.0D))) / 2.0D;
        return in * out;
    }

    public static double firstPersonEye(double tick) {
        return 1.40D + 0.22D * firstPersonFraming(tick);
    }

    public static double firstPersonForward(double tick) {
        return 0.16D + 0.20D * firstPersonFraming(tick);
    }

    public static double growth(double age) {
        // 0 up to age 8, rising linearly to 1 at age 16.
        return clamp((age - 8.0D) / 8.0D);
    }

    public static double surface(double u, double v, double age, double seed, double q) {
        // The belt factor is zero at the poles (v = 0 and 1), so the ripple only shows around the
        // middle; its amplitude falls from 0.085 at q = 0 to 0.035 at q = 1.
        double belt = Math.sin(Math.PI * v);
        return 1.0D + belt * (0.085D - 0.050D * clamp(q))
            * (0.65D * Math.sin(u * Math.PI * 6.0D + age * 0.16D + seed)
            + 0.35D * Math.sin(u * Math.PI * 10.0D - v * Math.PI * 4.0D - age * 0.11D + seed));
    }

    public static double fullPulse(double sinceFull) {
        // Half-sine bump lasting 3 ticks, peaking at 1 when sinceFull is 1.5 and 0 outside [0, 3).
        return sinceFull < 0.0D || sinceFull >= 3.0D ? 0.0D : Math.sin(Math.PI * sinceFull / 3.0D);
    }

    public static double intakePhase(double age, int strand) {
        // Three strands repeat every 8 ticks, each 0.8 ticks behind the last; subtracting floor
        // keeps the phase in [0, 1) even for negative values.
        double phase = (age - 16.0D - strand * 0.8D) / 8.0D;
        return phase - Math.floor(phase);
    }

    public static double intakePulse(double age) {
        if (age < 16.0D) return 0.0D;
        double pulse = 0.0D;
        for (int strand = 0; strand < 3; strand++) {
            double phase = intakePhase(age, strand);
            // Each strand flashes only in the first quarter (2 ticks) of its cycle, falling
            // cubically from 1; the strongest strand wins, so age 16 gives 1 from strand 0.
            if (phase < 0.25D) pulse = Math.max(pulse, Math.pow(1.0D - phase / 0.25D, 3.0D));
        }
        return pulse;
    }

    /** Maps scene age to the clip tick used for the arm poses. */
    public static double clipTick(double age, int fire, int after, int clap) {
        // A negative fire means not yet fired, so only the 0–10 raise segment is played.
        if (fire < 0) return Math.min(10.0D, Math.max(0.0D, age));
        // held is the tick where the clap starts; with fire 20 and clap 6 it is 14, so age 17 maps
        // to 10 + 6·(3/6) = 13.
        int held = Math.max(1, fire - clap);
        if (age < held) return Math.min(10.0D, Math.max(0.0D, age));
        if (age < fire) {
            return 10.0D + 6.0D * clamp((age - held) / Math.max(1, clap));
        }
        // After firing, the clap ticks are subtracted before the recovery mapping.
        return ModuleYujiVisualMath.piercingClipTick(age - clap, held, after);
    }

    public static double value(double tick, int column) {
        if (tick >= 16.0D) {
            // Finds the segment whose end key is at or past tick and cosine-eases between its two
            // rows; for example at tick 18 (keys 17–19, eased u 0.5) right arm pitch is -90 +
            // 12·0.5 = -84.
            for (int i = 0; i < FIRE_KEYS.length - 1; i++) {
                if (tick <= FIRE_KEYS[i + 1]) {
                    double u = clamp((tick - FIRE_KEYS[i]) / (FIRE_KEYS[i + 1] - FIRE_KEYS[i]));
                    u = (1.0D - Math.cos(Math.PI * u)) / 2.0D;
                    return FIRE_POSES[i][column] + (FIRE_POSES[i + 1][column] - FIRE_POSES[i][column]) * u;
                }
            }
            // Past the last key (38) every column rests at zero.
            return 0.0D;
        }
        double u;
        if (tick < 10.0D) {
            u = clamp(tick / 10.0D);
        } else {
            u = clamp((tick - 10.0D) / 6.0D);
        }
        u = (1.0D - Math.cos(Math.PI * u)) / 2.0D;
        double held;
        switch (column) {
            case 0 -> held = -70.0D;
            case 1 -> held = -12.0D;
            case 2 -> held = 8.0D;
            case 3 -> held = 0.8D;
            default -> held = 0.0D;
        }
        // Ticks 0–10 ease from zero to the hold pose, ticks 10–16 ease from the hold pose to the
        // first fire keyframe; value(16, …) takes the keyframe branch, so the recursion stops
        // after one step.
        return tick < 10.0D ? held * u : held + (value(16.0D, column) - held) * u;
    }

    public static double aimWeight(double tick) {
        // Before tick 16 the aim ramps in over ticks 10–16; afterwards it follows the left arm
        // pitch, so -90 gives full aim, -78 gives about 0.87 and the rest pose gives 0.
        return tick >= 16.0D ? clamp(-value(tick, 1) / 90.0D) : clamp((tick - 10.0D) / 6.0D);
    }

    public static ModuleYujiVisualMath.Point rotation(
        double tick,
        boolean right,
        double pitch
    ) {
        double a = Math.toRadians(value(tick, right ? 0 : 1));
        // Yaw is mirrored for the left arm so both arms turn toward the centre.
        double y = Math.toRadians(value(tick, 2) * (right ? -1 : 1));
        double p = Math.toRadians(pitch * aimWeight(tick));
        double sp = Math.sin(p), cp = Math.cos(p), sy = Math.sin(y), cy = Math.cos(y);
        double sa = Math.sin(a), ca = Math.cos(a);
        // Combines arm pitch a, mirrored yaw y and weighted aim pitch p into three angles in
        // radians, carried in the x, y and z slots of a Point.
        return new ModuleYujiVisualMath.Point(
            Math.atan2(sp * ca + cp * cy * sa, -sp * sa + cp * cy * ca),
            Math.asin(cp * sy),
            Math.atan2(sp * sy, cy)
        );
    }

    public static void fillRotation(
        double tick,
        boolean right,
        double pitch,
        double[] out
    ) {
        double a = Math.toRadians(value(tick, right ? 0 : 1));
        double y = Math.toRadians(value(tick, 2) * (right ? -1 : 1));
        double p = Math.toRadians(pitch * aimWeight(tick));
        double sp = Math.sin(p), cp = Math.cos(p), sy = Math.sin(y), cy = Math.cos(y);
        double sa = Math.sin(a), ca = Math.cos(a);
        // Same formulas as rotation; out must hold at least three values.
        out[0] = Math.atan2(sp * ca + cp * cy * sa, -sp * sa + cp * cy * ca);
        out[1] = Math.asin(cp * sy);
        out[2] = Math.atan2(sp * sy, cy);
    }

    public static ModuleYujiVisualMath.Point armPoint(
        double tick,
        boolean right,
        double pitch
    ) {
        double a = Math.toRadians(value(tick, right ? 0 : 1));
        double y = Math.toRadians(value(tick, 2) * (right ? -1 : 1));
        double edge = right ? 1.0D : -1.0D;
        double z = 10.0D * Math.sin(a);
        // Works in 1/16-block units: the shoulder sits 5 units to either side, and the yawed hand
        // is 10 units down the arm.
        double lx = ((right ? 5 : -5) - edge * Math.cos(y) - z * Math.sin(y)) / 16.0D;
        double ly = -10.0D * Math.cos(a) / 16.0D;
        double lz = -(-edge * Math.sin(y) + z * Math.cos(y) + value(tick, 3)) / 16.0D;
        double p = Math.toRadians(pitch * aimWeight(tick));
        // The local point is tipped by the aim pitch around the x axis and lifted by 1.375, and
        // then the forward offset column is subtracted from z.
        return new ModuleYujiVisualMath.Point(
            lx,
            1.375D + ly * Math.cos(p) - lz * Math.sin(p),
            ly * Math.sin(p) + lz * Math.cos(p) - value(tick, 4)
        );
    }

    public static ModuleYujiVisualMath.Point fingertip(double tick, double pitch) {
        // Midpoint of the two hands.
        return armPoint(tick, true, pitch)
            .add(armPoint(tick, false, pitch))
            .scale(0.5D);
    }

    /** Allocation-free hot-path equivalent of {@link #armPoint}. */
    public static void fillArmPoint(
        double tick,
        boolean right,
        double pitch,
        double[] out,
        int offset
    ) {
        double a = Math.toRadians(value(tick, right ? 0 : 1));
        double y = Math.toRadians(value(tick, 2) * (right ? -1 : 1));
        double edge = right ? 1.0D : -1.0D;
        double z = 10.0D * Math.sin(a);
        double ly = -10.0D * Math.cos(a) / 16.0D;
        double lz = -(-edge * Math.sin(y) + z * Math.cos(y) + value(tick, 3)) / 16.0D;
        double p = Math.toRadians(pitch * aimWeight(tick));
        out[offset] = ((right ? 5 : -5) - edge * Math.cos(y) - z * Math.sin(y)) / 16.0D;
        out[offset + 1] = 1.375D + ly * Math.cos(p) - lz * Math.sin(p);
        out[offset + 2] = ly * Math.sin(p) + lz * Math.cos(p) - value(tick, 4);
    }

    /** Allocation-free hot-path equivalent of {@link #orbCenter}. */
    public static void fillOrbCenter(
        double tick,
        double pitch,
        double radius,
        double[] out
    ) {
        // Slots 3–5 of out hold the left hand as scratch, so out needs at least six entries; the
        // result is left in slots 0–2.
        fillArmPoint(tick, true, pitch, out, 0);
        fillArmPoint(tick, false, pitch, out, 3);
        double clap = clamp((tick - 10.0D) / 6.0D);
        for (int i = 0; i < 3; i++) {
            // right·(1 − clap/2) + left·clap/2 is the same blend orbCenter gets from hand·(1 −
            // clap) + midpoint·clap.
            out[i] = out[i] * (1.0D - clap * 0.5D) + out[i + 3] * clap * 0.5D;
        }
        // Before the clap the orb sits radius + 0.08 above the right hand; by clap 1 this lift is
        // gone and the orb sits at the midpoint.
        out[1] += (radius + 0.08D) * (1.0D - clap);
    }

    public static ModuleYujiVisualMath.Point orbCenter(double tick, double pitch, double radius) {
        double clap = clamp((tick - 10.0D) / 6.0D);
        ModuleYujiVisualMath.Point hand = armPoint(tick, true, pitch);
        return hand.scale(1.0D - clap)
            .add(fingertip(tick, pitch).scale(clap))
            .add(new ModuleYujiVisualMath.Point(0.0D, (radius + 0.08D) * (1.0D - clap), 0.0D));
    }

    /** Orb radius shrinking as the clap progresses. */
    public static double clapRadius(double q, double progress) {
        // Shrinks to 28% of the half-diameter at full progress; q 1 and progress 1 give
        // 0.55·0.5·0.28 = 0.077.
        return orbDiameter(q) * 0.5D * (1.0D - 0.72D * clamp(progress));
    }

    public static void fillPiercingBackflow(
        double cx,
        double cy,
        double cz,
        int strand,
        double u,
        double age,
        double[] out
    ) {
        u = clamp(u);
        // Even strands start on one side and odd strands on the other, and strand % 3 staggers
        // start width, height and depth into three bands.
        double side = strand % 2 == 0 ? -1.0D : 1.0D;
        double band = strand % 3;
        double sx = side * (0.28D + band * 0.04D);
        double sy = 1.20D + band * 0.15D;
        double sz = -0.18D - band * 0.035D;
        // The path is two cubic Bézier segments: u 0–0.6 runs from the strand start to a side
        // waypoint (mx, my, mz), and u 0.6–1 runs from that waypoint to the centre (cx, cy, cz);
        // both meet at the waypoint, so the curve has no jump.
        double t = u < 0.60D ? u / 0.60D : (u - 0.60D) / 0.40D;
        double a = 1.0D - t;
        double mx = side * 0.62D, my = 1.42D, mz = Math.max(0.38D, cz * 0.68D);
        if (u < 0.60D) {
            out[0] = a * a * a * sx + 3 * a * a * t * (side * 0.72D)
                + 3 * a * t * t * (side * 0.78D) + t * t * t * mx;
            out[1] = a * a * a * sy + 3 * a * a * t * (sy + 0.12D)
                + 3 * a * t * t * my + t * t * t * my;
            out[2] = a * a * a * sz + 3 * a * a * t * sz
                + 3 * a * t * t * 0.24D + t * t * t * mz;
        } else {
            out[0] = a * a * a * mx + 3 * a * a * t * (side * 0.46D)
                + 3 * a * t * t * cx + t * t * t * cx;
            out[1] = a * a * a * my + 3 * a * a * t * my + 3 * a * t * t * cy + t * t * t * cy;
            out[2] = a * a * a * mz + 3 * a * a * t * (mz + 0.09D)
                + 3 * a * t * t * cz + t * t * t * cz;
        }
    }

    private static double clamp(double v) {
        return Math.max(0.0D, Math.min(1.0D, v));
    }
}
