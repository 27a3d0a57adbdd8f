package com.fensafen.jujutsucraftaddon.vfx;

/**
 * Pure cleave VFX timeline/placement math, with no Minecraft imports.
 *
 * Each hit spawns a few seeded cut-planes; the last hit (the finisher) is a crossed pair
 * that holds, gapes apart and fades. Element passes, widths, flash and speed-line timing
 * are all derived here from the hit seed and age.
 */
public final class CleaveMath {

    public static final double AREA_WIDTH = 1.2;
    public static final double AREA_HEIGHT = 2.0;
    public static final double AREA_DEPTH = 0.8;
    /**
     * Twice the area width, which is 2.4 blocks.
     */
    public static final double SPAWN_DISTANCE = AREA_WIDTH * 2.0;
    public static final double BELOW_EYES = 0.5;
    /** Start tick of each hit. */
    public static final int[] HIT_TICKS = new int[]{0, 2, 4, 6, 8, 10, 16};
    /**
     * Index 6, the last hit, which is the crossed finisher.
     */
    public static final int FINISHER = HIT_TICKS.length - 1;

    // --- Per-hit seams ------------------------------------------------------------------
    public static final int CUTS_MIN = 2;
    public static final int CUTS_MAX = 3;
    public static final double ANGLE_JITTER = Math.toRadians(10);
    /** Seam length range for regular hits. */
    public static final double CUT_LENGTH_MIN = 1.5;
    public static final double CUT_LENGTH_MAX = 2.5;
    /** The finisher's two crossed cuts, 62° apart. */
    public static final double CROSS_LENGTH = 2.5;
    public static final double CROSS_ANGLE = Math.toRadians(62);
    /** Cross sequence (ticks): hold, gape, fade — 24 total. */
    public static final int CROSS_HOLD = 12;
    public static final int CROSS_GAPE = 4;
    public static final int CROSS_FADE = 8;
    /** How far the two halves slide apart once gaped. */
    public static final double CROSS_GAPE_HALF = 0.05;
    /** Regular-hit seam lifetime: cut 0 lasts the longest span, the others are rolled. */
    public static final int CUT_LIFE_MIN = 6;
    public static final int CUT_LIFE_MAX = 11;
    public static final int CUT_SEGMENTS = 8;

    // --- Widths ---------------------------------------------------------------------------
    public static final double CORE_HALF_WIDTH = 0.022;
    public static final double SEAM_HALF_WIDTH = 0.034;
    public static final double RED_HALF_WIDTH = 0.040;
    /** Peak strip width, scaled by the profile (see nominalWidth). */
    public static final double MAX_WIDTH = 0.08;
    public static final double MIN_CORE_PIXELS = 3.0;
    public static final double MIN_SEAM_PIXELS = 1.0;
    public static final double MIN_RED_PIXELS = 1.0;
    public static final int MAX_VISIBLE = 18;

    // --- Contact flash --------------------------------------------------------------------
    /** Contact-flash duration in ticks. */
    public static final int FLASH_TICKS = 1;
    public static final double FLASH_RADIUS = 1.3;
    public static final double FLASH_ALPHA = 0.9;

    // --- Speed lines --------------------------------------------------------------------
    public static final int SPEED_LINES_MIN = 4;
    public static final int SPEED_LINES_MAX = 6;
    public static final int SPEED_LINE_TICKS = 3;
    public static final double SPEED_LINE_START_MIN = 1.5;
    public static final double SPEED_LINE_START_MAX = 2.2;
    public static final double SPEED_LINE_LENGTH_MIN = 1.4;
    public static final double SPEED_LINE_LENGTH_MAX = 2.2;
    public static final double SPEED_LINE_HALF = 0.03;

    // --- Colors -------------------------------------------------------------------------
    public static final int WHITE = 0xFFFFFF;
    public static final int BLACK = 0x060607; // near-black
    public static final int RED = 0xE0141E;

    // --- Passes -------------------------------------------------------------------------
    /** Drawn elements; see pass() for their draw order. */
    public enum Element { RED_SEAM, SEAM, CORE, FLASH, SPEED_LINE }

    private CleaveMath() {
    }

    /** Pixel-derived half-width floor for a center point at {@code depth} and unit footprint. */
    public static double minHalfWidth(double depth, int screenHeight, double verticalFovTangent,
                                       double centerFootprint) {
        // Depth is floored at 0.05 and screen height at 1, so neither can zero the result. For
        // depth 10, tangent 0.5, footprint 3 and height 1000, this is 10 × 0.5 × 3 / 1000 = 0.015.
        return Math.max(0.05, depth) * verticalFovTangent * centerFootprint
                / Math.max(1, screenHeight);
    }

    /** Assigned pass: red seams draw under, everything else over. */
    public static SukunaMath.Pass pass(Element element) {
        // The switch has no default, so a new Element will not compile until it is assigned a
        // pass.
        return switch (element) {
            case RED_SEAM -> SukunaMath.Pass.UNDER;
            case SEAM, CORE, FLASH, SPEED_LINE -> SukunaMath.Pass.OVER;
        };
    }

    public static int hits() {
        return HIT_TICKS.length;
    }

    // --- Regular-hit seams (deterministic from the hit seed) ----------------------------
    public static int cuts(long seed, int hit) {
        // The finisher always has exactly two cuts, matching the two fixed cross angles.
        return hit == FINISHER ? 2 : SukunaMath.rangeInt(seed, 10 + hit, CUTS_MIN, CUTS_MAX);
    }

    /** Per-cut salt: distinct base for x/y/z/angle/length/life channels. */
    private static int salt(int hit, int cut) {
        // Stride 64 keeps cut and line indices (at most 5) from colliding between hits. The
        // largest salt is 489, below the 1000 channel offsets, so channels never overlap.
        return 100 + hit * 64 + cut;
    }

    public static boolean isCross(int hit) {
        return hit == FINISHER;
    }

    public static double cutX(long seed, int hit, int cut) {
        return isCross(hit) ? 0 : SukunaMath.range(seed, salt(hit, cut), -0.3, 0.3);
    }

    public static double cutY(long seed, int hit, int cut) {
        return isCross(hit) ? 0 : SukunaMath.range(seed, salt(hit, cut) + 1000, -0.5, 0.5);
    }

    public static double cutZ(long seed, int hit, int cut) {
        return isCross(hit) ? -0.4 : SukunaMath.range(seed, salt(hit, cut) + 2000, -0.4, 0.4);
    }

    /** Successive cuts fan evenly across half a turn from a seeded base; jitter roughens it. */
    public static double cutAngle(long seed, int hit, int cut) {
        // The two cross cuts sit at π/2 ± 31°, which puts them 62° apart and symmetric about π/2.
        if (isCross(hit)) return Math.PI / 2 + (cut == 0 ? CROSS_ANGLE : -CROSS_ANGLE) * 0.5;
        int count = cuts(seed, hit);
        double base = SukunaMath.range(seed, 20 + hit, 0, Math.PI);
        // Cuts are spaced π/count apart, which is 60° for three cuts and 90° for two, before ±10°
        // of jitter.
        return base + cut * Math.PI / count
                + SukunaMath.range(seed, salt(hit, cut) + 3000, -ANGLE_JITTER, ANGLE_JITTER);
    }

    public static double cutLength(long seed, int hit, int cut) {
        return isCross(hit) ? CROSS_LENGTH
                : SukunaMath.range(seed, salt(hit, cut) + 4000, CUT_LENGTH_MIN, CUT_LENGTH_MAX);
    }

    /** Regular seams: cut 0 lasts the longest span, the others are rolled shorter or equal. */
    public static int cutLife(long seed, int hit, int cut) {
        return cut == 0 ? CUT_LIFE_MAX
                : SukunaMath.rangeInt(seed, salt(hit, cut) + 5000, CUT_LIFE_MIN, CUT_LIFE_MAX);
    }

    /** Seam alpha by age: the cross holds then fades; regular seams fade over their second half. */
    public static double cutAlpha(long seed, int hit, int cut, double localAge) {
        if (isCross(hit)) return SukunaMath.holdFade(localAge, CROSS_HOLD + CROSS_GAPE, CROSS_FADE);
        int life = cutLife(seed, hit, cut);
        // Zero outside [0, life). For life 10, alpha is 1 up to age 5, 0.5 at age 7.5, and 0 from
        // age 10 on.
        if (localAge < 0 || localAge >= life) return 0;
        double half = life * 0.5;
        return localAge <= half ? 1 : 1 - (localAge - half) / half;
    }

    /** Width profile along a seam: zero at the tips, widest in the middle. */
    public static double profile(double u) {
        // Zero at and outside both tips. At u = 0.5 the value is 1, so nominalWidth equals
        // MAX_WIDTH.
        return u > 0 && u < 1 ? Math.pow(Math.sin(Math.PI * u), 0.8) : 0;
    }

    /** Cross-hit gape in [0, 1]: rises smoothly over the gape ticks after the hold. */
    public static double crossGape(double localAge) {
        // Goes from 0 at tick 12 to 1 at tick 16 of the finisher.
        return BlueMath.smoothstep(CROSS_HOLD, CROSS_HOLD + CROSS_GAPE, localAge);
    }

    /** Nominal strip width at the seam's middle. */
    public static double nominalWidth() {
        return MAX_WIDTH * profile(0.5);
    }

    /** Contact flash: FLASH_TICKS long, regular hits only. */
    public static double flashAlpha(int hit, double localAge) {
        return hit == FINISHER || localAge < 0 || localAge >= FLASH_TICKS ? 0 : FLASH_ALPHA;
    }

    // --- Speed lines (none on the finisher) ---------------------------------------------
    public static int speedLines(long seed, int hit) {
        return hit == FINISHER ? 0
                : SukunaMath.rangeInt(seed, 30 + hit, SPEED_LINES_MIN, SPEED_LINES_MAX);
    }

    /** Even spacing around the circle plus per-line jitter. */
    public static double speedLineAngle(long seed, int hit, int line) {
        // The max(1, ...) guards against dividing by zero on the finisher, which has no lines.
        int lines = Math.max(1, speedLines(seed, hit));
        return line * Math.PI * 2 / lines + SukunaMath.range(seed, salt(hit, line) + 9000, -0.35, 0.35);
    }

    public static double speedLineStart(long seed, int hit, int line) {
        return SukunaMath.range(seed, salt(hit, line) + 9100, SPEED_LINE_START_MIN, SPEED_LINE_START_MAX);
    }

    public static double speedLineLength(long seed, int hit, int line) {
        return SukunaMath.range(seed, salt(hit, line) + 9200,
                SPEED_LINE_LENGTH_MIN, SPEED_LINE_LENGTH_MAX);
    }

    public static double speedLineAlpha(int hit, double localAge) {
        if (hit == FINISHER || localAge < 0 || localAge >= SPEED_LINE_TICKS) return 0;
        // Linear fade over 3 ticks: 1, then about 0.67, then about 0.33.
        return 1 - localAge / SPEED_LINE_TICKS;
    }

    public static double lifetime() {
        // 16 + 12 + 4 + 8 = 40 ticks.
        return HIT_TICKS[FINISHER] + CROSS_HOLD + CROSS_GAPE + CROSS_FADE;
    }

    /** Total cut-planes with non-zero alpha at {@code age}. */
    public static int visibleCuts(long seed, double age) {
        int count = 0;
        for (int hit = 0; hit < hits(); hit++) {
            // Hits that have not started get a negative local age. Regular seams score zero there.
            double local = age - HIT_TICKS[hit];
            for (int cut = 0; cut < cuts(seed, hit); cut++) {
                if (cutAlpha(seed, hit, cut, local) > 0) count++;
            }
        }
        return count;
    }

    public static boolean anyVisible(long seed, double age) {
        return visibleCuts(seed, age) > 0;
    }
}
