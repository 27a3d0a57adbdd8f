package com.fensafen.jujutsucraftaddon.vfx;

/**
 * Pure, deterministic parameters and scalar shape functions for the Dismantle projectile.
 * The renderer consumes this data; tests can reason about the effect without OpenGL.
 */
public final class DismantleMath {
    public static final int SLASHES_MIN = 2;
    public static final int SLASHES_MAX = 4;
    public static final int INTERVAL = 2; // ticks between multiple slashes
    public static final double LENGTH = 7.5;
    public static final double WIDTH = 0.36;
    public static final double CORE_SHARE = 0.62;
    public static final double SPAWN_DISTANCE = 1.5;
    public static final double BELOW_EYES = 0.3;
    public static final double SPEED = 6.0; // blocks per tick
    public static final int LIFETIME = 12;
    public static final int FADE_TICKS = 4;
    public static final double ROLL_JITTER_DEGREES = 20.0;
    public static final int SEGMENTS = 20;
    public static final int GHOSTS = 3;
    public static final double GHOST_STEP = 1.4;
    public static final double[] GHOST_ALPHA = {0.45, 0.25, 0.12};
    public static final int RIP_TICKS = 2;
    public static final double RIP_LENGTH = 5.0;
    public static final double MIN_CORE_PIXELS = 2.0;
    public static final double MIN_SEAM_PIXELS = 1.0;

    // Packed RGB colors.
    public static final int CORE_COLOR = 0x060607;
    public static final int SEAM_COLOR = 0xFFFFFF;
    public static final int GLOW_COLOR = 0xFFFFFF;
    public static final double GLOW_ALPHA = 0.30;
    public static final int RIP_COLOR = 0xFFFFFF;

    public enum Element { SEAM, CORE, GLOW, GHOST, RIP }
    private DismantleMath() {}

    /**
     * Each element maps to exactly one pass, and the renderer emits an element only in its own
     * pass. SEAM and GHOST share one pass, CORE has its own, and GLOW and RIP share a third.
     */
    public static SukunaMath.Pass pass(Element element) {
        return switch (element) {
            case SEAM, GHOST -> SukunaMath.Pass.UNDER;
            case CORE -> SukunaMath.Pass.OVER;
            case GLOW, RIP -> SukunaMath.Pass.GLOW;
        };
    }

    /**
     * Order is core, seam, glow, rip.
     */
    public static int[] colors() { return new int[]{CORE_COLOR, SEAM_COLOR, GLOW_COLOR, RIP_COLOR}; }

    public static int slashCount(long seed) {
        return 1;
    }
    public static int slashStart(int slash) { return slash * INTERVAL; }
    /**
     * The last slash starts at (count - 1) * 2 ticks and then lives 12 ticks. With one slash the
     * total is 12.
     */
    public static double totalLifetime(long seed) { return slashStart(slashCount(seed) - 1) + LIFETIME; }

    /** Each slash is either vertical or horizontal, with up to ±20° of roll jitter. */
    public static double roll(long seed, int slash) {
        // The salts 10+, 20+, 30+ and 40+ give each property its own random stream per slash. They
        // stay distinct while slash < 10.
        boolean vertical = SukunaMath.unit(seed, 10 + slash) < 0.5;
        double jitter = Math.toRadians(SukunaMath.range(seed, 20 + slash, -ROLL_JITTER_DEGREES, ROLL_JITTER_DEGREES));
        // Roll PI/2 turns the slit from the right axis onto the up axis. Roll 0 leaves it
        // horizontal.
        return (vertical ? Math.PI / 2 : 0.0) + jitter;
    }
    /** Small deterministic lateral/vertical spread after the common 1.5-block + eye-minus-0.3 origin. */
    public static double offsetRight(long seed, int slash) { return SukunaMath.range(seed, 30 + slash, -0.5, 0.5); }
    public static double offsetUp(long seed, int slash) { return SukunaMath.range(seed, 40 + slash, -0.35, 0.35); }

    /**
     * Clamped so a slash that has not started yet stays at the spawn point. At age 2 it has moved
     * 12 blocks.
     */
    public static double travel(double localAge) { return SPEED * Math.max(0.0, localAge); }
    /**
     * Hold of 12 - 4 = 8 ticks, then a fade over 4 ticks.
     */
    public static double opacity(double localAge) { return SukunaMath.holdFade(localAge, LIFETIME - FADE_TICKS, FADE_TICKS); }

    /** Zero width at both tips; the deepest cut is near the centre. */
    public static double profile(double u) {
        // The negated test also returns 0 for NaN, at the tips and outside [0, 1].
        if (!(u > 0.0 && u < 1.0)) return 0.0;
        // An exponent below 1 fills out the flanks more than a plain sine. At u = 0.5 the profile
        // is 1, so the half width is 0.18 and the core half width is about 0.112.
        return Math.pow(Math.sin(Math.PI * u), 0.8);
    }
    public static double halfWidth(double u) { return (WIDTH * 0.5) * profile(u); }
    public static double coreHalfWidth(double u) { return halfWidth(u) * CORE_SHARE; }

    /** Rip at the spawn point, fading out linearly over its first 2 ticks. */
    public static double ripOpacity(double localAge) {
        // At age 1 the rip opacity is 0.5. It is 0 before age 0 and from age 2 on.
        return localAge < 0.0 || localAge >= RIP_TICKS ? 0.0 : 1.0 - localAge / RIP_TICKS;
    }
    /**
     * Out-of-range indices give 0 instead of throwing.
     */
    public static double ghostAlpha(int ghost) { return ghost >= 0 && ghost < GHOSTS ? GHOST_ALPHA[ghost] : 0.0; }
    public static boolean anyVisible(long seed, double age) {
        for (int slash = 0; slash < slashCount(seed); slash++) if (opacity(age - slashStart(slash)) > 0.0) return true;
        return false;
    }
}
