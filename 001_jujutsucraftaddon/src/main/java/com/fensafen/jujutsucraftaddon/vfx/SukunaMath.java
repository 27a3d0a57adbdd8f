package com.fensafen.jujutsucraftaddon.vfx;

/**
 * Sukuna-technique math without any Minecraft dependency.
 */
public final class SukunaMath {

    /**
     * Render budgets shared by every Sukuna effect.
     */
    public static final double MAX_RENDER_DISTANCE = 96.0;
    public static final int MAX_CLIENT_EFFECTS = 16;
    public static final int MAX_RENDERED_EFFECTS = 8;
    /**
     * Larger than the vanilla tangent of about 0.70, so widths from minHalfWidth stay wide enough
     * at fields of view up to about 100 degrees.
     */
    public static final double CONSERVATIVE_HALF_FOV_TANGENT = 1.2;

    /**
     * Half-angle tangent of a 70 degree field of view.
     */
    public static final double VANILLA_HALF_FOV_TANGENT =
            Math.tan(Math.toRadians(35.0));

    /**
     * Start ticks of the Dismantle and Cleave parts of the combined cast.
     */
    public static final int COMBO_DISMANTLE_TICK = 0;
    /**
     * Cleave starts 10 ticks after Dismantle. comboEnd and comboVisible both offset by these
     * ticks.
     */
    public static final int COMBO_CLEAVE_TICK = 10;

    /**
     * Render passes; only the glow pass is additive.
     */
    public enum Pass {
        UNDER(false), GLOW(true), OVER(false);

        private final boolean additive;

        Pass(boolean additive) { this.additive = additive; }

        public boolean additive() { return additive; }
    }

    private SukunaMath() {}

    /** Zero-allocation deterministic value in [0, 1). Same seed and salt always agree. */
    public static double unit(long seed, int salt) {
        long z = seed + 0x9E3779B97F4A7C15L * (salt + 1L);
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        z ^= z >>> 31;
        // The top 53 bits scaled by 2^-53 give an exact double strictly below 1.
        return (z >>> 11) * (1.0 / (1L << 53));
    }

    /** Deterministic double in [minimum, maximum). */
    public static double range(long seed, int salt, double minimum, double maximum) {
        return minimum + (maximum - minimum) * unit(seed, salt);
    }

    /** Deterministic integer in [minimum, maximum], with an exact inclusive maximum. */
    public static int rangeInt(long seed, int salt, int minimum, int maximum) {
        int span = maximum - minimum + 1;
        // Math.min keeps the result at or below maximum if the product rounds up to span. Example:
        // 2..4 gives span 3, and unit 0.7 gives floor(2.1) = 2, so 4. maximum must be at least
        // minimum, and span must fit in an int.
        return minimum + Math.min(span - 1, (int) Math.floor(unit(seed, salt) * span));
    }

    /**
     * Minimum half-width in world blocks for a thin element to cover about {@code fullPixels}
     * pixels of screen height at {@code distance}.
     */
    public static double minHalfWidth(double distance, int framebufferHeight,
                                      double fullPixels) {
        // Example: 2 pixels at 48 blocks on a 1080-pixel framebuffer gives 2 * 48 * 1.2 / 1080,
        // about 0.107 blocks. Negative inputs count as 0, and a height below 1 counts as 1.
        return Math.max(0.0, fullPixels) * Math.max(0.0, distance)
                * CONSERVATIVE_HALF_FOV_TANGENT / Math.max(1, framebufferHeight);
    }

    /** Envelope that holds at 1 for {@code hold}, then fades linearly to 0 over {@code fade}. */
    public static double holdFade(double age, double hold, double fade) {
        // This also returns 0 at age == hold when fade is 0, so the division never sees a zero
        // fade. Example: hold 10, fade 5, age 12 gives 0.6.
        if (age < 0.0 || age >= hold + fade) return 0.0;
        if (age <= hold) return 1.0;
        return 1.0 - (age - hold) / fade;
    }

    /**
     * Player-look basis. Writes forward, horizontal right, then up.
     */
    public static void basisInto(double yawDegrees, double pitchDegrees, double[] out) {
        // out needs at least 9 slots. Right has no y part, so it stays level at any pitch. Up is
        // right x forward, and all three have unit length. Yaw 0 and pitch 0 give forward (0,0,1),
        // right (-1,0,0) and up (0,1,0).
        double yaw = Math.toRadians(yawDegrees);
        double pitch = Math.toRadians(pitchDegrees);
        double fx = -Math.sin(yaw) * Math.cos(pitch);
        double fy = -Math.sin(pitch);
        double fz = Math.cos(yaw) * Math.cos(pitch);
        double rx = -Math.cos(yaw);
        double rz = -Math.sin(yaw);
        out[0] = fx; out[1] = fy; out[2] = fz;
        out[3] = rx; out[4] = 0.0; out[5] = rz;
        out[6] = -rz * fy;
        out[7] = rz * fx - rx * fz;
        out[8] = rx * fy;
    }

    /** Length of the combination of the Dismantle and Cleave cycles. */
    public static double comboEnd(long seed) {
        // The combo lasts until the later of the two parts ends, each counted from its own start
        // tick.
        return Math.max(COMBO_DISMANTLE_TICK + DismantleMath.totalLifetime(seed),
                COMBO_CLEAVE_TICK + CleaveMath.lifetime());
    }

    /** True if either component of the combined cast still has a visible actor. */
    public static boolean comboVisible(long seed, double age) {
        // Each part is asked at its own local age.
        return DismantleMath.anyVisible(seed, age - COMBO_DISMANTLE_TICK)
                || CleaveMath.anyVisible(seed, age - COMBO_CLEAVE_TICK);
    }
}
