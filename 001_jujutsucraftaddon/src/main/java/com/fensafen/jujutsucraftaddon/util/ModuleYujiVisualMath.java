package com.fensafen.jujutsucraftaddon.util;

import java.util.Map;
import java.util.UUID;

/**
 * Pure Yuji animation helpers kept independent from Minecraft classes.
 */
public final class ModuleYujiVisualMath {
    public static final int PIERCING_CHARGE   = 16;
    public static final int PIERCING_FLIGHT   = 17;
    public static final int PIERCING_RECOVERY = 8;
    public static final int PIERCING_END      = 38;
    public static final int PIERCING_STOP     = 41;
    public static final int PIERCING_SEGMENTS = 32;
    public static final int CUT_GLOBE_MERIDIANS        = 64;
    public static final int CUT_GLOBE_LATITUDES        = 41;
    public static final int CUT_GLOBE_MERIDIAN_SEGMENTS = 48;
    /**
     * 64 * 3 / 2 = 96.
     */
    public static final int CUT_GLOBE_LATITUDE_SEGMENTS = CUT_GLOBE_MERIDIANS * 3 / 2;
    public static final int PIERCING_TRAIL_POINTS = 32;
    public static final int NEEDLE_TRAIL_POINTS = 32;
    public static final int PIERCING_EMISSION_TICKS = 4;
    public static final double PIERCING_MAX_HALF_WIDTH = 0.018;
    public static final int PIERCING_TRAIL_TICKS = 40;
    public static final int PIERCING_MUZZLE_TICKS = 6;
    public static final int PIERCING_PARTICLES_PER_TICK = 48;

    /** Lift speed that fades linearly to zero over the first six ticks. */
    public static double liftVelocity(long age, double speed) {
        // Full speed at age 0, half at 3, none from 6; negative ages keep full speed.
        double lift = Math.max(0, Math.min(1, (6 - age) / 6.0));
        return speed * lift;
    }

    private ModuleYujiVisualMath() {
    }

    /** Returns a deterministic pseudo-random value in [0, 1). */
    public static double random(int seed, int index) {
        // The seed fills the high 32 bits and the index is mixed by a wrapping long multiply.
        // Equal inputs always give equal outputs.
        long x = ((long) seed << 32) ^ (index * 0x9E3779B97F4A7C15L);
        x = (x ^ (x >>> 30)) * 0xBF58476D1CE4E5B9L;
        x = (x ^ (x >>> 27)) * 0x94D049BB133111EBL;
        x ^= (x >>> 31);
        // The top 53 bits scaled by 2^-53 fill a double's mantissa exactly, so the result lies in
        // [0, 1) and never reaches 1.
        return ((x >>> 11) * (1.0 / (1L << 53)));
    }

    /** Linearly grows the shell radius over the supplied expansion duration. */
    public static double shellRadius(double age, double chargeTicks, double maxRadius) {
        // Charges below 1 act as 1 to avoid division by zero. Age 5 of 10 gives half of maxRadius.
        double progress = Math.max(0, Math.min(1, age / Math.max(1, chargeTicks)));
        return Math.max(0, maxRadius) * progress;
    }

    /** Linearly widens the net profile over its lifetime. */
    public static double netWidth(double age, double chargeTicks, double startWidth, double endWidth) {
        double progress = Math.max(0, Math.min(1, age / Math.max(1, chargeTicks)));
        return startWidth + (endWidth - startWidth) * progress;
    }

    /** Point on one of the Cut polar meridian bands (node 0 is the north pole). */
    public static Point cutGlobeMeridianPoint(int meridian, int node, double radius) {
        // floorMod wraps negative meridians. Rows are clamped to 0..48, and row 24 is the equator.
        int band = Math.floorMod(meridian, CUT_GLOBE_MERIDIANS);
        int row = Math.max(0, Math.min(CUT_GLOBE_MERIDIAN_SEGMENTS, node));
        double longitude = Math.PI * 2.0 * band / CUT_GLOBE_MERIDIANS;
        double latitude = Math.PI * row / CUT_GLOBE_MERIDIAN_SEGMENTS;
        double r = Math.max(0, radius);
        // The poles are returned exactly so sin(PI) rounding leaves no tiny ring.
        if (row == 0) return new Point(0, r, 0);
        if (row == CUT_GLOBE_MERIDIAN_SEGMENTS) return new Point(0, -r, 0);
        double ring = r * Math.sin(latitude);
        return new Point(ring * Math.cos(longitude), r * Math.cos(latitude), ring * Math.sin(longitude));
    }

    /** Point on one of the Cut horizontal latitude weave bands (excluding the poles). */
    public static Point cutGlobeLatitudePoint(int latitude, int node, double radius) {
        int row = Math.max(0, Math.min(CUT_GLOBE_LATITUDES - 1, latitude));
        int column = Math.floorMod(node, CUT_GLOBE_LATITUDE_SEGMENTS);
        // Rows 0..40 span PI/42 to 41PI/42 and never touch the poles. Columns wrap over 96.
        double phi = Math.PI * (row + 1) / (CUT_GLOBE_LATITUDES + 1);
        double theta = Math.PI * 2.0 * column / CUT_GLOBE_LATITUDE_SEGMENTS;
        double r = Math.max(0, radius);
        double ring = r * Math.sin(phi);
        return new Point(ring * Math.cos(theta), r * Math.cos(phi), ring * Math.sin(theta));
    }

    /** Golden-spiral sphere point offset by a twist phase and a per-point tilt. */
    public static Point shellPoint(int index, int total, double twist, double tilt, double radius) {
        // y runs from 1 - 1/total to -1 + 1/total, so no point sits on a pole. A total of 0 or
        // less acts as 1.
        double y = 1.0 - 2.0 * (index + 0.5) / Math.max(1, total);
        double ring = Math.sqrt(Math.max(0, 1.0 - y * y));
        // PI*(3 - sqrt 5) is the golden angle, about 2.39996 rad.
        double baseAngle = twist + index * Math.PI * (3.0 - Math.sqrt(5.0));
        double x = Math.cos(baseAngle) * ring;
        double z = Math.sin(baseAngle) * ring;
        Point normal = new Point(x, y, z);
        Point tangent = new Point(-Math.sin(baseAngle), 0, Math.cos(baseAngle));
        Point tangent2 = normal.cross(tangent);
        double tiltAngle = index * 1.61803398875; // deterministic, non-repeating per lattice row
        Point rotatedTangent = tangent.scale(Math.cos(tiltAngle)).add(tangent2.scale(Math.sin(tiltAngle)));
        // normal and rotatedTangent are orthogonal unit vectors, so every point stays exactly
        // radius from the centre; tilt 0 gives the plain lattice point.
        return normal.scale(Math.cos(tilt) * radius).add(rotatedTangent.scale(Math.sin(tilt) * radius));
    }
    /** Cross-section width of a piercing stream along its length. */
    public static double piercingStreamWidth(double distance, double u) {
        // Rises to a peak at 72% of the length, then tapers to nothing at the end.
        double clampedU = Math.max(0.0, Math.min(1.0, u));
        // Both pieces meet at 1.0 at u = 0.72. The start is 0.22 and the end is 0.
        double shape = clampedU < 0.72
                ? 0.22 + 0.78 * clampedU / 0.72
                : (1.0 - clampedU) / 0.28;
        // Width is 0.10 per block, floored at 0.004 and capped at PIERCING_MAX_HALF_WIDTH (0.018).
        // Distance 0.1 gives 0.01; distance 0.5 is capped.
        double width = Math.max(0.004, distance * 0.10);
        return Math.min(PIERCING_MAX_HALF_WIDTH, width) * shape;
    }

    /** Decaying camera-space impulse after a release; always zero outside the first three ticks. */
    public static double piercingCameraImpulse(double sinceFire) {
        // sin(PI*t) changes sign at tick 1, so ticks 1..2 push the other way. The value is about
        // 0.104 at 0.5 ticks and -0.0375 at 1.5 ticks.
        if (sinceFire < 0 || sinceFire >= 3.0) return 0.0;
        double t = sinceFire / 3.0;
        // One quick compression, then settle.
        return 0.15 * Math.sin(sinceFire * Math.PI) * Math.pow(1.0 - t, 2.0);
    }

    /** Age past the 40-tick trail window. */
    public static double piercingTailCutoff(double sinceFire) {
        // 40 matches PIERCING_TRAIL_TICKS; change them together.
        return Math.max(0.0, sinceFire - 40.0);
    }

    /** Uniform Catmull-Rom spline, using only local trace history so cached ribbons stay stable. */
    public static double streamsCubic(double p0, double p1, double p2, double p3, double t) {
        // t = 0 gives p1 and t = 1 gives p2.
        return p1 + 0.5 * t * (p2 - p0 + t * (2.0 * p0 - 5.0 * p1 + 4.0 * p2 - p3
                + t * (3.0 * (p1 - p2) + p3 - p0)));
    }

    /** Centripetal Catmull-Rom: timed but robust for irregular, clustered macro-gate samples. */
    public static double streamsCentripetal(double p0, double p1, double p2, double p3,
                                            double dt0, double dt1, double dt2, double t) {
        // Flooring the gaps avoids division by zero when samples share a timestamp.
        dt0 = Math.max(1e-8, dt0);
        dt1 = Math.max(1e-8, dt1);
        dt2 = Math.max(1e-8, dt2);
        // Tangents are scaled by dt1 so the Hermite basis on t in [0, 1] spans the middle
        // interval; t = 0 gives p1 and t = 1 gives p2.
        double m1 = dt1 * ((p1 - p0) / dt0 - (p2 - p0) / (dt0 + dt1) + (p2 - p1) / dt1);
        double m2 = dt1 * ((p2 - p1) / dt1 - (p3 - p1) / (dt1 + dt2) + (p3 - p2) / dt2);
        double t2 = t * t, t3 = t2 * t;
        return (2 * t3 - 3 * t2 + 1) * p1 + (t3 - 2 * t2 + t) * m1
                + (-2 * t3 + 3 * t2) * p2 + (t3 - t2) * m2;
    }

    /** Exact tangent of {@link #streamsCubic}. */
    public static double streamsTangent(double p0, double p1, double p2, double p3, double t) {
        // This is the derivative with respect to t, not distance; divide by the interval for a
        // rate.
        return 0.5 * (p2 - p0 + 2 * t * (2 * p0 - 5 * p1 + 4 * p2 - p3)
                + 3 * t * t * (3 * (p1 - p2) + p3 - p0));
    }

    /** Segment count that fits the per-dash quad budget while preserving short arcs as one segment. */
    public static int streamsSegments(int controlPoints, int requestedPerGap, int maxQuads, int bleed, boolean foldReach) {
        // Each segment costs two quads, folding adds ceil(desired/4), and bleed adds two each.
        // With 72 requested, folding, bleed 2 and a budget of 100, the result is 42, costing 84 +
        // 11 + 4 = 99. The loop never goes below 1, even if one segment exceeds the budget.
        int desired = Math.min(72, Math.max(1, (controlPoints - 1) * requestedPerGap));
        while (desired > 1
                && 2 * desired + ((foldReach) ? ((desired + 3) / 4) : 0) + 2 * bleed > maxQuads) {
            desired--;
        }
        return desired;
    }

    /** Widest points sit under the fronts; the tail and especially the head blend to nothing. */
    public static double streamsProfile(double u) {
        u = Math.max(0.0, Math.min(1.0, u));
        // Smoothstep from 0.015 at the tail to 1.
        double thickBody = 0.015 + 0.985 * u * u * (3.0 - 2.0 * u);
        // The head factor is 1 at u = 0.95 with no step, and falls to 0.06 at u = 1.
        double head = u > 0.95 ? 0.06 + 0.94 * ((1.0 - u) / 0.05) : 1.0;
        return thickBody * head;
    }

    /** World radius for a constant on-screen half-width, clamped at the close-view boundary. */
    public static double streamsScreenHalfWidth(double distance, double pixelScale) {
        // Unknown projections stay invisible.
        if (!Double.isFinite(distance) || distance < 0) return 0.0;
        // Missing or hostile scale inputs still yield a minimal, finite stream.
        pixelScale = Double.isFinite(pixelScale) ? Math.max(0.001, Math.min(0.008, pixelScale)) : 0.0012;
        // Keep the effect bounded while visible as a fine filament, not a marker.
        return Math.min(0.08, Math.min(1048.0, distance) * pixelScale);
    }

    /** Side-weighted hammock sag applied in stream-local space. */
    public static double streamsSag(double sinceStart, double intensity) {
        // Sag stays zero for 20 ticks and stops growing at 120. At full growth with intensity 1 it
        // is 0.015 * 10000 / 108, about 1.39.
        double t = Math.max(0.0, Math.min(100.0, sinceStart - 20.0));
        return 0.015 * t * t / (t + 8.0) * Math.max(0.0, Math.min(2.0, intensity));
    }

    /** Needle trail alpha; fades out over the last 20 ticks of the lifetime. */
    public static double needleTrailAlpha(double gameTime, double birth, int lifetime) {
        // Lifetime 60 at age 50 gives 0.5.
        return Math.max(0.0, Math.min(1.0, (lifetime - (gameTime - birth)) / 20.0));
    }
    /** Shared needle stream ribbon width along its length. */
    public static double needleStreamWidth(double base, double u) {
        u = Math.max(0.0, Math.min(1.0, u));
        return base * (u < 0.72 ? 0.22 + 0.78 * u / 0.72 : (1.0 - u) / 0.28);
    }

    /** Limits the needle's ground pitch change while using the planner's clearance goal. */
    public static Point piercingGroundDirection(Point current, Point planned, double floor,
                                                double goal, double blocksPerTick, double maxDelta) {
        // current is taken as unit length, so y is the sine of its pitch.
        double currentPitch = Math.asin(Math.max(-1, Math.min(1, current.y())));
        // Both terms are floored at 0.05, so the requested pitch is always strictly upward. A
        // clearance of 1 at 1 block per tick asks for 45°.
        double requested = Math.atan2(Math.max(0.05, goal - floor), Math.max(0.05, blocksPerTick));
        double pitch = Math.max(currentPitch - maxDelta,
                Math.min(currentPitch + maxDelta, requested));
        return needlePitchDirection(planned, pitch);
    }

    /** Steps the pitch up or down by the turn limit, keeping the planned yaw. */
    public static Point piercingSurfaceDirection(Point current, Point planned,
                                                 boolean ascend, double maxDelta) {
        double currentPitch = Math.asin(Math.max(-1, Math.min(1, current.y())));
        double pitch = Math.max(-Math.PI / 2.0, Math.min(Math.PI / 2.0,
                currentPitch + (ascend ? maxDelta : -maxDelta)));
        return needlePitchDirection(planned, pitch);
    }

    private static Point needlePitchDirection(Point planned, double pitch) {
        // Preserve only the requested yaw so no side/up component is rebuilt or re-signed.
        double horizontal = Math.hypot(planned.x(), planned.z());
        // A purely vertical plan has no yaw and falls back to +Z. The returned vector is unit
        // length.
        double yawX = horizontal > 1.0E-8 ? planned.x() / horizontal : 0.0;
        double yawZ = horizontal > 1.0E-8 ? planned.z() / horizontal : 1.0;
        return new Point(yawX * Math.cos(pitch), Math.sin(pitch), yawZ * Math.cos(pitch));
    }

    /** Distance-selected visual density; discrete caps return 4 -> 2 -> 1 stride. */
    public static int needleLodStride(double distanceSquared) {
        // 4096 is 64 squared and 1024 is 32 squared: stride 4 beyond 64 blocks, stride 2 from 32
        // to 64 blocks.
        return distanceSquared >= 4096 ? 4 : distanceSquared >= 1024 ? 2 : 1;
    }

    /** Worst-case quad ceiling for the sampled Needle ribbon. */
    public static int needleQuadBudget(int trailPoints, double distanceSquared) {
        // This is ceil((trailPoints - 1) / stride). 32 points at a squared distance of 2000 use
        // stride 2, giving 16 segments and 106 + 16*4 = 170 quads. Up close the same trail costs
        // 106 + 31*5 = 261.
        int segments = (Math.max(0, trailPoints - 1) + needleLodStride(distanceSquared) - 1)
                / needleLodStride(distanceSquared);
        return 106 + segments * (distanceSquared < 1024.0 ? 5 : 4);
    }
    /** Fixed, sample-aged sag for the Needle blood trail. */
    public static double needleBloodSag(double sampleAge, double intensity) {
        if (!Double.isFinite(sampleAge) || !Double.isFinite(intensity)) return 0.0;
        // Sag starts at age 20 and stops at 120, peaking at 3.0 with intensity 2. Non-finite input
        // gives none.
        return Math.max(0.0, Math.min(120.0, sampleAge) - 20.0) * 0.015 * Math.max(0.0, Math.min(2.0, intensity));
    }

    /** Stateless hash in [0, 1) for the blood value noise. */
    private static double needleBloodHash(long x, long y) {
        // Both coordinates are folded into one long with wrapping multiplies before the same
        // mixing rounds as random().
        long h = x * 0x9E3779B97F4A7C15L + y * -3335678366873096957L;
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        h ^= (h >>> 31);
        return (h >>> 11) * (1.0 / (1L << 53));
    }
    /** Smooth 2D value noise in [-0.2, 0.2]; scrolls with {@code gameTime / 5}. */
    public static double needleBloodEdgeNoise(double u, double gameTime) {
        double y = gameTime / 5.0;
        long ix = (long) Math.floor(u), iy = (long) Math.floor(y);
        double fx = u - ix, fy = y - iy;
        // Smoothstep weights make the slope zero at lattice points, hiding cell edges.
        fx = fx * fx * (3.0 - 2.0 * fx); fy = fy * fy * (3.0 - 2.0 * fy);
        double v0 = needleBloodHash(ix, iy) * (1 - fx) + needleBloodHash(ix + 1, iy) * fx;
        double v1 = needleBloodHash(ix, iy + 1) * (1 - fx) + needleBloodHash(ix + 1, iy + 1) * fx;
        // Bilinear output in [0, 1) is mapped to [-0.2, 0.2), the range needleBloodFrayWidth
        // expects.
        return ((v0 * (1 - fy) + v1 * fy) * 2.0 - 1.0) * 0.2;
    }
    /** Subtle travelling bulge, up to 18% wider. */
    public static double needleBloodBead(double u, double gameTime) {
        // Only positive sine peaks raised to the sixth power bulge, so beads are narrow. At 0.22
        // rad per tick a bead repeats about every 28.6 ticks.
        return 1.0 + 0.18 * Math.pow(Math.max(0.0, Math.sin(gameTime * 0.22 - u * 0.9)), 6.0);
    }

    /** Fat wound that pinches to a capsule terminal; sqrt keeps the whole body body-like. */
    public static double needleBloodProfile(double u) {
        u = Math.max(0.0, Math.min(1.0, u));
        // u = 0 gives 0.08, u = 0.97 gives 1.0, and u = 1 gives 0.
        return u < 0.97 ? 0.08 + 0.92 * Math.sqrt(u / 0.97) : (1.0 - u) / 0.03;
    }

    /** Fray ramps in over the last 20 ticks of the lifetime. */
    public static double needleBloodFray(double sampleAge, int lifetime) {
        // A lifetime under 20 starts fraying at age 0. Lifetime 60 at age 50 gives 0.5.
        return Math.max(0.0, Math.min(1.0, (sampleAge - Math.max(0, lifetime - 20)) / 20.0));
    }

    /** Age normalised across Needle's sampled lifetime, for colour only. */
    public static double needleBloodDryness(double sampleAge, int lifetime) {
        return Math.max(0.0, Math.min(1.0, sampleAge / Math.max(1, lifetime)));
    }

    /** Width factor after fraying, narrowed further by the edge noise. */
    public static double needleBloodFrayWidth(double fray, double edgeNoise) {
        // edgeNoise / 0.2 maps the noise to [-1, 1], so full fray removes 54% to 90% of the width.
        // With fray 1 and noise 0, the factor is 0.28.
        return 1.0 - Math.max(0.0, Math.min(1.0, fray)) * (0.72 + 0.18 * edgeNoise / 0.2);
    }

    /** Keyed by sample timestamp, not residual age, so surviving gaps never move. */
    public static boolean needleBloodFrayGap(double sampledAt, double fray) {
        // Half-tick buckets of the sample time choose the gaps. None appear until fray passes
        // 0.30, and at fray 1 about 49% of buckets are gaps.
        return needleBloodHash((long) Math.floor(sampledAt * 2.0), 19L)
                < Math.max(0.0, fray - 0.30) * 0.7;
    }

    /** Texture coordinate that scrolls with time and is offset per layer. */
    public static double needleBloodUv(double sampleAge, double gameTime, int role) {
        // gameTime % 125 times 0.008 wraps after exactly 1.0 of texture travel, so the jump lands
        // on a whole texture repeat.
        return sampleAge / 3.5 - (gameTime % 125.0) * 0.008 + role * 0.23;
    }

    // ── Piercing split forks ──

    /** A fork is ready once the interval has elapsed and the live count is below the cap. */
    public static boolean piercingSplitReady(long gameTime, long lastSplit, int intervalTicks, int active, int cap) {
        return gameTime >= lastSplit && gameTime - lastSplit >= intervalTicks && active < cap;
    }

    /** A fork's hit does half the parent multiplier, never below 1. */
    public static double piercingForkDamageMult(double parentMult) {
        return Math.max(1.0, parentMult / 2.0);
    }

    /** Turns the base direction sideways by the given angle. */
    public static Point piercingForkDirection(Point base, double yawDegrees) {
        // When the base is vertical, b × up is zero, so X is crossed instead.
        Point b = base.unit();
        Point side = b.cross(new Point(0, 1, 0));
        if (side.length() < 1.0E-8) side = b.cross(new Point(1, 0, 0));
        double yaw = Math.toRadians(yawDegrees);
        return b.scale(Math.cos(yaw)).add(side.unit().scale(Math.sin(yaw))).unit();
    }

    /** Hold progression from minimum launch to runtime cap. */
    public static double piercingChargeRatio(double heldTicks, int maxTicks) {
        // This is 0 until 16 ticks held and 1 at maxTicks; 26 of 36 gives 10/20 = 0.5. If maxTicks
        // is 16 or less, the denominator is 1.
        return Math.max(0, Math.min(1, (heldTicks - PIERCING_CHARGE) / Math.max(1, maxTicks - PIERCING_CHARGE)));
    }

    /** Fires after the minimum charge once released, or at the cap while still held. */
    public static boolean piercingRelease(int ticksHeld, boolean sneaking, int maxTicks) {
        // Nothing fires before 16 ticks, sneaking or not.
        return ticksHeld >= PIERCING_CHARGE && (!sneaking || ticksHeld >= maxTicks);
    }

    /** Interpolates the stream count between the clamped minimum and maximum. */
    public static int piercingStreamCount(double q, int baseStreams, int extraStreams) {
        // 0.5 charge with base 3 and extra 8 gives 3 + 5*0.5 = 5.5, which rounds to 6.
        int maxStreams = Math.max(1, Math.min(24, extraStreams));
        int baseCount = Math.max(1, Math.min(maxStreams, baseStreams));
        return (int) Math.round(baseCount
                + (maxStreams - baseCount) * Math.max(0, Math.min(1, q)));
    }

    /** Trail alpha; fades out over the last 16 ticks of the trail window. */
    public static double piercingTrailAlpha(double gameTime, double birth) {
        // Full alpha for 24 ticks, zero at 40.
        return Math.max(0, Math.min(1, (PIERCING_TRAIL_TICKS - (gameTime - birth)) / 16.0));
    }

    /** Bundle twist angle advancing with distance from the given phase. */
    public static double piercingTwist(double distance, double phase) {
        // PI/6 per block makes one full turn every 12 blocks.
        return phase + distance * Math.PI / 6.0;
    }

    /** Starts from the target-lock forward axis, then fans out by the given angle and narrows again. */
    public static Point piercingFanDirection(Point lockedForward, Point current, Point right,
                                             Point up, int index, int total, double degrees, int age) {
        // The first two ticks fly straight along the lock. The fan factor then falls to zero at
        // age 8, after which this just normalises current.
        if (age < 2) return lockedForward;
        double angle = 2.0 * Math.PI * index / Math.max(1, total);
        // Vertical spread is 0.35 to 0.55 of the horizontal spread, depending on index % 3.
        double factor = Math.tan(Math.toRadians(degrees)) * Math.max(0.0, 1.0 - (age - 2) / 6.0);
        return current
                .add(right.scale(Math.cos(angle) * factor))
                .add(up.scale(Math.sin(angle) * factor * (0.35 + 0.1 * (index % 3))))
                .unit();
    }

    /** Re-acquires only when the hit budget, reach leash, current speed, and turn rate can all connect. */
    public static boolean piercingRetargetAllowed(int retargets, int max, double distance, double reach,
                                                  int remainingTicks, double speedTicks,
                                                  double angle, double turnRadians) {
        // max is clamped to 0..4.
        if (retargets >= Math.max(0, Math.min(4, max)) || remainingTicks <= 0) return false;
        if (distance > reach) return false;                             // out of reach
        if (angle >= Math.PI / 2.0 || turnRadians <= 0) return false;   // no U-turns
        // These are the ticks spent turning. The remaining ticks times speed must still cover the
        // distance; angle 1.0 at 0.3 per tick needs 4 ticks, leaving 10 - 4 = 6 ticks, or 4.8
        // blocks at speed 0.8.
        double need = Math.ceil(angle / turnRadians);
        return distance <= Math.max(0, remainingTicks - need) * speedTicks;
    }

    /** Spiral turns along the stream, between one and five at full length. */
    public static double piercingTurns(double u, double baseStreams) {
        double v = Math.max(0, Math.min(1, u));
        // Base is clamped to 1..5, and the curve reaches it exactly at u = 1.
        return Math.max(1.0, Math.min(5.0, baseStreams)) * (0.65 * v + 0.35 * v * v);
    }

    /** Periodic 12% pulse with a four-tick period. */
    public static double piercingPulse(double groupAge) {
        // Ranges from 0.88 to 1.12.
        return 1.0 + 0.12 * Math.sin(groupAge * Math.PI / 2.0);
    }

    /** Pulsing band width scaled by intensity, capped so it never becomes a solid beam. */
    public static double piercingBandWidth(double distance, double groupAge) {
        // Distance is clamped to 0.5..2, so before the pulse the width is 0.0125..0.05; the cap of
        // 0.038 wins beyond about 1.52 blocks.
        double proximity = 0.025 * Math.max(0.5, Math.min(2.0, distance));
        return Math.min(0.038, proximity * piercingPulse(groupAge));
    }

    /** Visual-only speed pulse; thickness and alpha remain unchanged. */
    public static double needleSpeedPulse(double sampleAge, double scale, int stream) {
        if (!Double.isFinite(sampleAge) || !Double.isFinite(scale)) return 1.0;
        // Amplitude reaches 4.5% at scale 4 or more. stream * 0.61 staggers the phases.
        return 1.0 + Math.sin(sampleAge * 0.85 + stream * 0.61)
                * 0.045 * Math.max(0.0, Math.min(1.0, scale / 4.0));
    }

    /** Distance-based tip detail budget. */
    public static int needleTipQuadBudget(double distanceSquared) {
        // Within 32 blocks the tip gets 10 quads, up to 64 blocks 4, and beyond that none.
        return distanceSquared < 1024.0 ? 10 : distanceSquared < 4096.0 ? 4 : 0;
    }

    /**
     * Keys ascend and PIERCING_ARMS holds one row per key, 18 of each. Adding a key needs a
     * matching row. The last key, 38, is PIERCING_END.
     */
    public static final int[] PIERCING_KEYS = {0, 4, 10, 12, 15, 16, 17, 18, 19, 21, 23, 25, 27, 30, 33, 35, 37, 38};
    // Per key: right arm pitch, left arm pitch, yaw, depth offset, vertical offset.
    private static final double[][] PIERCING_ARMS = {{0.0, 0.0, 0.0, 0.0, 0.0}, {-65.0, -55.0, 35.0, 1.0, 0.0},
            {-96.0, -84.0, 30.0, -1.5, 0.0}, {-96.5, -84.5, 30.0, -1.5, 0.0}, {-96.0, -84.0, 30.0, -1.5, 0.0},
            {-96.0, -84.0, 30.0, -3.5, 0.0}, {-64.0, -52.0, 30.0, 2.5, 0.12}, {-69.0, -57.0, 30.0, 2.0, 0.09},
            {-99.0, -87.0, 30.0, -1.8, -0.015}, {-95.0, -83.0, 30.0, -1.4, 0.004}, {-96.0, -84.0, 30.0, -1.5, 0.0},
            {-96.0, -84.0, 30.0, -1.5, 0.0}, {-96.0, -84.0, 30.0, -1.5, 0.0}, {-96.0, -84.0, 30.0, -1.5, 0.0},
            {-96.0, -84.0, 30.0, -1.5, 0.0}, {-48.0, -38.0, 18.0, 0.0, 0.0}, {3.0, 2.0, 0.0, 0.0, 0.0},
            {0.0, 0.0, 0.0, 0.0, 0.0}};
    public static final int PIERCING_RING_TICKS = 4;
    public static final int PIERCING_RING_SEGMENTS = 24;

    /** Defensive target index for callers that may shrink the snapshot before a render frame. */
    public static int piercingTargetIndex(int group, int targetCount) {
        // floorMod keeps negative groups in range. -1 means no target and must be checked before
        // indexing.
        return targetCount <= 0 ? -1 : Math.floorMod(group, targetCount);
    }

    /** Zero means unlimited; otherwise allows at least one hit and at most eight. */
    public static boolean piercingCanHit(int alreadyHit, int maxStreamsPerTarget) {
        // A negative count is refused even when unlimited, and a negative limit acts as 1.
        return alreadyHit >= 0 && (maxStreamsPerTarget == 0
                || alreadyHit < Math.max(1, Math.min(8, maxStreamsPerTarget)));
    }

    /** Reserves a target-local slot; unrelated targets cannot consume one another's capacity. */
    public static boolean piercingReserveHit(Map<UUID, Integer> hits, UUID target,
                                             int maxTargets, int maxPerTarget) {
        // The per-target limit is checked before the target-count limit. A target already in the
        // map may keep taking hits even when the map is full; only a new target is refused. The
        // map changes only when the call returns true.
        int count = hits.getOrDefault(target, 0);
        if (!piercingCanHit(count, maxPerTarget)) return false;
        if (maxTargets > 0 && !hits.containsKey(target) && hits.size() >= maxTargets) return false;
        // The count saturates at Integer.MAX_VALUE instead of wrapping negative, which
        // piercingCanHit would reject.
        hits.put(target, count == Integer.MAX_VALUE ? count : count + 1);
        return true;
    }

    /** Mirror reflection r = d - 2(d·n)n / |n|²; degenerate normals leave the direction unchanged. */
    public static Point piercingReflect(Point direction, Point normal) {
        // The normal need not be unit length; dividing by its squared length accounts for that.
        double lengthSq = normal.x() * normal.x() + normal.y() * normal.y() + normal.z() * normal.z();
        if (lengthSq < 1.0E-12) return direction;
        double dot = direction.x() * normal.x() + direction.y() * normal.y() + direction.z() * normal.z();
        double scale = 2.0 * dot / lengthSq;
        return new Point(direction.x() - scale * normal.x(),
                direction.y() - scale * normal.y(),
                direction.z() - scale * normal.z());
    }

    /** Turn limit, raised by half within three blocks of the target. */
    public static double piercingTurnLimit(double baseRadians, double distanceSquared) {
        return baseRadians * (distanceSquared <= 9.0 ? 1.5 : 1.0);
    }

    /** Caps chord progress per homing tick so closing velocity cannot pass the final snap window. */
    public static double piercingApproachSpeed(double baseSpeed, double closingSpeed,
                                               double turnRadians, double maxChordFraction) {
        // 2*sin(angle/2) is the chord of a unit circle for that turn. Turn 0.2 rad at closing
        // speed 1 and fraction 0.5 gives about 0.0998. The result never exceeds baseSpeed, and is
        // otherwise at least 0.02.
        double angle = Math.max(0, Math.min(Math.PI, turnRadians));
        double chord = 2.0 * Math.sin(angle * 0.5);
        return Math.min(baseSpeed,
                Math.max(0.02, closingSpeed * chord * Math.max(0.25, Math.min(0.95, maxChordFraction))));
    }

    /** Approach speed, never below the requested fraction of the cruise speed. */
    public static double piercingHomingSpeed(double baseSpeed, double closingSpeed,
                                             double turnRadians, double maxChordFraction,
                                             double maxSpeed, double minimumFraction) {
        // The floor can lift the result above baseSpeed.
        return Math.max(maxSpeed * minimumFraction,
                piercingApproachSpeed(baseSpeed, closingSpeed, turnRadians, maxChordFraction));
    }

    /** Lead pursuit with a capped lead displacement. */
    public static Point piercingLeadTarget(Point streamPosition, Point targetPosition,
                                           Point targetVelocity, double streamSpeed,
                                           double leadCap) {
        // Lead time is distance over speed; the speed floor keeps a zero speed finite.
        double time = targetPosition.subtract(streamPosition).length() / Math.max(1.0E-9, streamSpeed);
        Point lead = targetVelocity.scale(time);
        double length = lead.length();
        if (length > leadCap)
            lead = lead.scale(leadCap / length);
        return targetPosition.add(lead);
    }

    /** Dissolve progress from 0 to 1 over the given number of ticks. */
    public static double piercingDissolveProgress(double age, int dissolve) {
        return Math.max(0, Math.min(1, age / Math.max(1, dissolve)));
    }

    public static double piercingDissolveScale(double age, int dissolve) {
        return 1.0 - 0.80 * piercingDissolveProgress(age, dissolve);
    }

    /** Density-scaled terminal drops, between 12 and 24 and at most two per dissolve tick (minimum 12). */
    public static int piercingDissolveDrops(double density, int dissolve) {
        // Density 1 asks for 20, but dissolve 8 caps it at 16. Any dissolve of 6 or less still
        // allows 12.
        return Math.min(Math.max(12, Math.min(24, (int) Math.round(20 * density))),
                Math.max(12, dissolve * 2));
    }

    public static int piercingDissolveDropsDue(int age, int dissolve, int total) {
        // age + 1 makes a tick's drops due by its end, so the last tick (dissolve - 1) releases
        // the whole total. With 16 drops over 8 ticks, 2 are due at age 0.
        return (int) Math.floor(total * piercingDissolveProgress(age + 1.0, dissolve));
    }

    /** Slab intersection in block space; returns an entry fraction or infinity for a miss. */
    public static double piercingSegmentEntry(Point start, Point end,
                                              Point minimum, Point maximum) {
        // Limiting t to [0, 1] keeps hits on the segment. The result is a fraction of the segment,
        // not a distance, and it is 0 when start is already inside the box.
        double low = 0, high = 1;
        double[] a = {start.x(), start.y(), start.z()};
        double[] b = {end.x(), end.y(), end.z()};
        double[] lower = {minimum.x(), minimum.y(), minimum.z()};
        double[] upper = {maximum.x(), maximum.y(), maximum.z()};
        for (int axis = 0; axis < 3; axis++) {
            double delta = b[axis] - a[axis];
            // A segment parallel to this axis misses unless its start already lies between the
            // slabs.
            if (delta == 0) {
                if (a[axis] < lower[axis] || a[axis] > upper[axis])
                    return Double.POSITIVE_INFINITY;
                continue;
            }
            double first = (lower[axis] - a[axis]) / delta;
            double second = (upper[axis] - a[axis]) / delta;
            low = Math.max(low, Math.min(first, second));
            high = Math.min(high, Math.max(first, second));
            if (low > high) return Double.POSITIVE_INFINITY;
        }
        return low;
    }

    /** Deterministic equal-boundary order: earlier distance wins, then entity UUID. */
    public static boolean piercingEarlierContact(double distance, UUID id,
                                                 double bestDistance, UUID bestId,
                                                 double blockDistance) {
        // A contact counts only if it is finite and strictly before the block hit by a 1e-9
        // margin. Equal distances go to the smaller UUID, and a null bestId means no earlier
        // contact. id must be non-null once compareTo is reached.
        return Double.isFinite(distance) && distance < blockDistance - 1.0E-9
                && (distance < bestDistance || (distance == bestDistance
                && (bestId == null || id.compareTo(bestId) < 0)));
    }

    /** Pure two-phase speed model: straight muzzle velocity, then capped approach speed. */
    public static double piercingFlightSpeed(int activeAge, int straightTicks,
                                             double muzzleSpeed, double approachSpeed) {
        return activeAge < straightTicks ? muzzleSpeed : approachSpeed;
    }

    /** Rotates the current direction toward the target by at most the given angle. */
    public static Point piercingTurn(Point current, Point target, double maxRadians) {
        // Both vectors are expected to be unit length. Within the limit the target is returned
        // unchanged.
        double dot = current.x() * target.x() + current.y() * target.y() + current.z() * target.z();
        double angle = Math.acos(Math.max(-1, Math.min(1, dot)));
        if (angle <= maxRadians) return target;
        Point axis = current.cross(target);
        double axisLen = axis.x() * axis.x() + axis.y() * axis.y() + axis.z() * axis.z();
        // Parallel or opposite vectors give no rotation axis, so world up, then world X, serves
        // instead.
        if (axisLen < 1.0E-8) {
            axis = current.cross(new Point(0, 1, 0));
            axisLen = axis.x() * axis.x() + axis.y() * axis.y() + axis.z() * axis.z();
            if (axisLen < 1.0E-8) axis = current.cross(new Point(1, 0, 0));
        }
        // axis × current is perpendicular to current and points toward the target, so this turns
        // exactly maxRadians in that plane.
        return current.scale(Math.cos(maxRadians))
                .add(axis.unit().cross(current).scale(Math.sin(maxRadians))).unit();
    }

    /** Damage counts only if it was accepted and removed health or absorption. */
    public static boolean piercingConfirmedDamage(boolean accepted, double healthLost,
                                                   double absorptionLost) {
        return accepted && (healthLost > 0.0 || absorptionLost > 0.0);
    }

    public static boolean piercingShouldRetarget(boolean targetValid,
                                                 boolean retargetEnabled) {
        return !targetValid && retargetEnabled;
    }

    /** Truncates the resolved damage to the remaining budget. */
    public static double piercingAllowedDamage(double resolvedDamage, double remainingBudget) {
        return Math.max(0, Math.min(resolvedDamage, remainingBudget));
    }

    public static int piercingSplitCount(int usableSides, double charge,
                                         int baseStreams, int extraStreams) {
        // Always at least 1, even when usableSides is 0 or negative.
        int stripped = piercingStreamCount(charge, baseStreams, extraStreams);
        return Math.max(1, Math.min(usableSides, stripped));
    }

    /**
     * The lance value is clamped to 1..8 and shared by the sides, never below 1x. Lance 6 over 4
     * sides gives 1.5x the single-stream damage.
     */
    public static double piercingSplitDamage(double singleStreamDamage,
                                             double unevolvedLanceDamage, int sideCount) {
        // The clamped single-stream multiplier is shared across streams, never below the base damage.
        return singleStreamDamage * Math.max(1.0, Math.max(1.0, Math.min(8.0, unevolvedLanceDamage))
                / Math.max(1, sideCount));
    }

    public static int piercingLockDuration(int chargeTicks) {
        return piercingLockDuration(chargeTicks, 16);
    }

    public static int piercingLockDuration(int chargeTicks, int afterFireTicks) {
        // The after-fire time is clamped to 0..80, plus a fixed 8 ticks. 16 + 16 + 8 = 40.
        return Math.max(1, chargeTicks) + Math.max(0, Math.min(80, afterFireTicks)) + 8;
    }

    public static boolean piercingRehitReady(long gameTime, long lastHit, int cooldown) {
        // Long.MIN_VALUE is the "never hit" marker and is tested first, because gameTime -
        // Long.MIN_VALUE would overflow. A cooldown below 1 counts as 1, so a target is never hit
        // twice in the same tick.
        return lastHit == Long.MIN_VALUE || gameTime - lastHit >= Math.max(1, cooldown);
    }

    /** Leash pull back toward the caster, otherwise a per-stream orbital scatter. */
    public static Point piercingHuntDirection(Point desired, Point streamPos, Point caster,
                                              Point lockAxis, int streamIndex,
                                              double leash, double turnRadians) {
        Point offset = streamPos.subtract(caster);
        // Beyond the leash the stream turns toward a point half the leash along the lock axis.
        if (offset.length() > leash) {
            Point center = caster.add(lockAxis.scale(leash * 0.5));
            return piercingTurn(desired, center.subtract(streamPos).unit(), turnRadians);
        }
        // Deterministic per-stream spiral.
        double seed = streamIndex * 2.399963; // golden angle: well-spread orbital phases
        // Tilting the tangent 45° upward keeps it off the horizontal plane.
        Point tangent = new Point(Math.cos(seed), 1.0, Math.sin(seed)).unit();
        Point ortho = tangent.cross(desired);
        // This fallback covers a desired direction parallel to the tilted tangent.
        if (ortho.length() < 1.0E-8) ortho = new Point(1, 0, 0).cross(desired);
        Point scattered = desired.scale(Math.cos(turnRadians))
                .add(ortho.unit().scale(Math.sin(turnRadians))).unit();
        return piercingTurn(desired, scattered, turnRadians);
    }


    public static int piercingDuration(int chargeTicks, int flightTicks) {
        // Charge 16 with flight 17 gives 16 + 17 + 8 = 41.
        return Math.max(1, chargeTicks) + Math.max(1, flightTicks) + 8;
    }

    /** Clip tick with a held ball phase that pauses the clip at tick 16. */
    public static double piercingClipTick(double age, int chargeTicks, int flightTicks, int holdTicks) {
        // The hold is clamped to 0..15 and taken out of the charge. The clip reaches 16 early,
        // freezes at 16 for the hold, then resumes shifted by the hold. With charge 20 and hold 5:
        // ages 0..15 map to 16*age/15, ages 15..20 stay at 16, and age 20 starts the flight at 16
        // with no jump.
        int hold = Math.max(0, Math.min(15, holdTicks));
        int firedCharge = Math.max(1, chargeTicks - hold);
        if (age < firedCharge) return piercingClipTick(age, firedCharge, flightTicks);
        if (age < chargeTicks) return 16.0;
        return piercingClipTick(age - hold, firedCharge, flightTicks);
    }


    /** Ball radius growing from 0.1 to 0.3 with a slight wobble. */
    public static double piercingBallRadius(double age, int holdTicks) {
        // The wobble is ±6% over two full cycles of the hold.
        double t = Math.max(0, Math.min(1, age / Math.max(1, holdTicks)));
        double base = 0.10 + 0.20 * t;
        return base * (1.0 + 0.06 * Math.sin(t * Math.PI * 4.0));
    }


    /** Per-strand backflow curve from behind the body to the fingertip. */
    public static void fillPiercingBackflow(double splitT, double maxPull, int index,
                                            double u, double age, double[] out) {
        // The strand ends at the fingertip computed with splitT as the clip tick, maxPull as the
        // aim pitch and no yaw.
        fillPiercingFingertip(splitT, maxPull, 0, out);
        double clampedPull = Math.max(0, Math.min(1, u));
        // Even indices curve to one side and odd indices to the other.
        double side = (index % 2 == 0) ? -1.0 : 1.0;
        // bend is zero at both ends, so u = 0 lands exactly on the offset behind the body and u =
        // 1 exactly on the fingertip. The side swing and the time wiggle only show mid-curve.
        double bend = Math.sin(Math.PI * clampedPull);
        out[0] = side * (0.38 + (index % 3) * 0.12) * (1 - clampedPull)
                + out[0] * clampedPull + side * 0.65 * bend;
        out[1] = (1.2 + (index % 3) * 0.15) * (1 - clampedPull)
                + out[1] * clampedPull + 0.12 * bend + Math.sin(age * 0.25 - clampedPull * 8.0 + index) * 0.06 * bend;
        out[2] = (-1.0 - (index % 3) * 0.5) * (1 - clampedPull) + out[2] * clampedPull;
    }

    /** Maps an age to the animation clip tick through charge, recoil, flight and recovery. */
    public static double piercingClipTick(double age, int chargeTicks, int flightTicks) {
        // With no flight time, the clip runs 16..19 over three ticks, then 19..41 at 22/5 per
        // tick, reaching 41 five ticks later and staying there.
        if (flightTicks == 0 && age >= chargeTicks) {
            double repeatedCast = Math.max(0, age - chargeTicks);
            if (repeatedCast <= 3.0) return 16.0 + repeatedCast;
            return Math.min(41.0, 19.0 + (repeatedCast - 3.0) * 22.0 / 5.0);
        }
        double charge = Math.max(1, chargeTicks);
        double launch = Math.max(1, flightTicks);
        if (age < charge) {
            // A charge of 16 ticks or less scales clip 0..16 evenly. A longer charge plays the
            // first 10 ticks at real speed and stretches clip 10..16 over the rest; charge 22 at
            // age 16 gives 10 + 6*6/12 = 13.
            if (charge <= PIERCING_CHARGE) return 16.0 * Math.max(0, age) / charge;
            if (age < 10.0) return Math.max(0, age);
            double fireT = 10.0 + 6.0 * (age - 10.0) / (charge - 10.0);
            return fireT;
        }
        // The first three ticks after charge map to clip 16..19, the rest of the flight to 19..33,
        // then recovery runs tick for tick up to 41. When flightTicks is 3 or less, dash equals
        // launch and the flight branch is unreachable, so launch - dash is never zero as a
        // divisor.
        double dash = Math.min(3.0, launch);
        if (age < charge + dash) return 16.0 + 3.0 * (age - charge) / dash;
        if (age < charge + launch) return 19.0 + 14.0 * (age - charge - dash) / (launch - dash);
        return Math.min(PIERCING_STOP, 33.0 + age - charge - launch);
    }

    /** Keys 15-18 use quint-out easing; all others use cosine easing. */
    public static double piercingEase(int knot, double t) {
        if (knot >= 15 && knot <= 18)
            return 1.0 - Math.pow(1.0 - t, 5.0);
        return (1.0 - Math.cos(Math.PI * t)) / 2.0;
    }

    /** Interpolated arm channel value at the given clip tick. */
    public static double piercingArmValue(double tick, int channel) {
        // Ticks past the last key return 0, which is the rest pose the last row also holds. Ticks
        // below 0 clamp t to 0 and return the first row.
        for (int i = 0; i < PIERCING_KEYS.length - 1; i++) {
            if (tick <= PIERCING_KEYS[i + 1]) {
                double t = (tick - PIERCING_KEYS[i])
                        / (PIERCING_KEYS[i + 1] - PIERCING_KEYS[i]);
                t = Math.max(0, t);
                return PIERCING_ARMS[i][channel] + (PIERCING_ARMS[i + 1][channel]
                        - PIERCING_ARMS[i][channel]) * piercingEase(PIERCING_KEYS[i], t);
            }
        }
        return 0.0;
    }

    /** How strongly the camera pitch applies, following how far the left arm is raised. */
    public static double piercingAimWeight(double tick) {
        // 84 is the left-arm pitch magnitude at the raised keys, so a raised arm gives full weight
        // and a lowered arm gives none. Steeper keys such as -87 are capped at 1.
        return Math.min(1.0, Math.max(0, -piercingArmValue(tick, 1) / 84.0));
    }

    /** Point along an arm, pitched around the shoulder height by the weighted aim. */
    public static Point piercingArmPoint(double tick, boolean mainRight, double along, double aimPitch) {
        // Arm maths is in model pixels divided by 16: shoulders sit 5 px to either side at 22 px
        // height (1.375 blocks), and the arm is 10 px long. Aim pitch rotates around that shoulder
        // height. Channel 3 pushes along depth and channel 4 is subtracted from the final z.
        double pitch = Math.toRadians(piercingArmValue(tick, mainRight ? 0 : 1));
        double yaw = Math.toRadians(piercingArmValue(tick, 2) * (mainRight ? -1 : 1));
        double distance = 10.0 * Math.max(0, Math.min(1, along));
        double z = distance * Math.sin(pitch);
        Point local = new Point(((mainRight ? 5 : -5) - z * Math.sin(yaw)) / 16.0,
                (22.0 - distance * Math.cos(pitch)) / 16.0,
                -(z * Math.cos(yaw) + piercingArmValue(tick, 3)) / 16.0);
        double aim = Math.toRadians(aimPitch * piercingAimWeight(tick));
        double y = local.y() - 1.375;
        return new Point(local.x(), 1.375 + y * Math.cos(aim) - local.z() * Math.sin(aim),
                y * Math.sin(aim) + local.z() * Math.cos(aim) - piercingArmValue(tick, 4));
    }

    /** Arm Euler angles in radians, including the weighted aim pitch. */
    public static Point piercingArmRotation(double tick, boolean mainRight, double aimPitch) {
        double x = Math.toRadians(piercingArmValue(tick, mainRight ? 0 : 1));
        double y = Math.toRadians(piercingArmValue(tick, 2) * (mainRight ? -1 : 1));
        double z = Math.toRadians(aimPitch * piercingAimWeight(tick));
        double sx = Math.sin(x), cx = Math.cos(x), sy = Math.sin(y), cy = Math.cos(y);
        double sz = Math.sin(z), cz = Math.cos(z);
        return new Point(Math.atan2(sz * cx + cz * cy * sx, -sz * sx + cz * cy * cx),
                Math.asin(cz * sy), Math.atan2(sz * sy, cy));
    }

    public static Point piercingFingertip(double tick, double aimPitch) {
        return piercingArmPoint(tick, true, 1.0, aimPitch)
                .add(piercingArmPoint(tick, false, 1.0, aimPitch)).scale(0.5);
    }

    /** Allocation-free stream core used by the per-particle render loop. */
    public static void fillPiercingFingertip(double tick, double aimPitch, double aimYaw, double[] out) {
        // This inlines piercingArmPoint at along = 1 for both arms and must stay in step with it.
        // py is relative to the shoulder, so 1.375 is added back after the aim rotation.
        double x = 0, y = 0, z = 0;
        for (int side = 0; side < 2; side++) {
            boolean mainRight = side == 0;
            double pitch = Math.toRadians(piercingArmValue(tick, mainRight ? 0 : 1));
            double yaw = Math.toRadians(piercingArmValue(tick, 2) * (mainRight ? -1 : 1));
            double pz = 10.0 * Math.sin(pitch);
            double px = ((mainRight ? 5 : -5) - pz * Math.sin(yaw)) / 16.0;
            double py = -10.0 * Math.cos(pitch) / 16.0;
            pz = -(pz * Math.cos(yaw) + piercingArmValue(tick, 3)) / 16.0;
            double aim = Math.toRadians(aimPitch * piercingAimWeight(tick));
            x += px;
            y += 1.375 + py * Math.cos(aim) - pz * Math.sin(aim);
            z += py * Math.sin(aim) + pz * Math.cos(aim) - piercingArmValue(tick, 4);
        }
        // Average both fingertips, then rotate by yaw around the vertical axis.
        double yaw = Math.toRadians(aimYaw);
        // The 0.5 averages the two summed fingertips. out needs at least three slots.
        out[0] = 0.5 * (x * Math.cos(yaw) - z * Math.sin(yaw));
        out[1] = 0.5 * y;
        out[2] = 0.5 * (x * Math.sin(yaw) + z * Math.cos(yaw));
    }

    /** Allocation-free arm point written to out[offset..offset+2]. */
    public static void fillPiercingArmPoint(double tick, boolean mainRight, double along,
                                            double aimPitch, double[] out, int offset) {
        double pitch = Math.toRadians(piercingArmValue(tick, mainRight ? 0 : 1));
        double yaw = Math.toRadians(piercingArmValue(tick, 2) * (mainRight ? -1 : 1));
        double distance = 10.0 * Math.max(0, Math.min(1, along));
        double y = -distance * Math.cos(pitch) / 16.0, z = distance * Math.sin(pitch);
        double x = ((mainRight ? 5 : -5) - z * Math.sin(yaw)) / 16.0;
        z = -(z * Math.cos(yaw) + piercingArmValue(tick, 3)) / 16.0;
        double aim = Math.toRadians(aimPitch * piercingAimWeight(tick));
        out[offset] = x;
        out[offset + 1] = 1.375 + y * Math.cos(aim) - z * Math.sin(aim);
        out[offset + 2] = y * Math.sin(aim) + z * Math.cos(aim) - piercingArmValue(tick, 4);
    }

    /** Allocation-free spiral point around the forearm, merging into the fingertips; uses out[3..11] as scratch. */
    public static void fillPiercingSpiral(double tick, boolean mainRight, int index, double along,
                                          double charge, double age, double aimPitch, double[] out) {
        // out needs at least 12 slots. Slots 3..5 get the forearm point at 0.35, 6..8 the main
        // fingertip, and 9..11 the other fingertip. Any values there are overwritten.
        double u = Math.max(0, Math.min(1, along));
        fillPiercingArmPoint(tick, mainRight, 0.35, aimPitch, out, 3);
        fillPiercingArmPoint(tick, mainRight, 1.0, aimPitch, out, 6);
        fillPiercingArmPoint(tick, !mainRight, 1.0, aimPitch, out, 9);
        // merge stays 0 until u = 0.75 and reaches 1 at u = 1. The centre slides to the midpoint
        // of both fingertips and the radius shrinks to zero there.
        double merge = Math.max(0, (u - 0.75) / 0.25);
        double axisX = (out[3] * (1 - u) + out[6] * u) * (1 - merge) + (out[6] + out[9]) * 0.5 * merge;
        double axisY = (out[4] * (1 - u) + out[7] * u) * (1 - merge) + (out[7] + out[10]) * 0.5 * merge;
        double axisZ = (out[5] * (1 - u) + out[8] * u) * (1 - merge) + (out[8] + out[11]) * 0.5 * merge;
        double dx = out[6] - out[3], dy = out[7] - out[4], dz = out[8] - out[5];
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        dx /= len; dy /= len; dz /= len;
        // Side vector = axis x (1, 0, 0), normalised; the other vector = axis x side.
        double scale = Math.hypot(dz, dy);
        double sy = dz / scale;
        double sz = -dy / scale;
        double ox = dy * sz - dz * sy;
        double oy = -dx * sz;
        double oz = dx * sy;
        // The sign mirrors the spin per hand, -age*0.6 turns the helix over time, and index*PI
        // puts even and odd strands on opposite sides.
        double angle = (mainRight ? 1 : -1) * (2.0 * Math.PI * piercingTurns(u, charge)
                - age * 0.6) + index * Math.PI;
        double radius = 0.15 * piercingPulse(age) * (1 - merge);
        double cosine = Math.cos(angle) * radius;
        double sine = Math.sin(angle) * radius;
        out[0] = axisX + ox * sine;
        out[1] = axisY + sy * cosine + oy * sine;
        out[2] = axisZ + sz * cosine + oz * sine;
    }

    /** Double-helix spiral around the forearm that merges into the fingertip point. */
    public static Point piercingSpiral(double tick, boolean mainRight, int index,
                                       double along, double charge, double age, double aimPitch) {
        double u = Math.max(0, Math.min(1, along));
        Point right = piercingArmPoint(tick, mainRight, 0.35, aimPitch);
        Point tip = piercingFingertip(tick, aimPitch);
        Point main = piercingArmPoint(tick, mainRight, 1.0, aimPitch);
        Point base = right.scale(1.0 - u).add(main.scale(u));
        double merge = Math.max(0, (u - 0.75) / 0.25);
        Point center = base.scale(1.0 - merge).add(tip.scale(merge));
        Point segment = main.add(right.scale(-1.0)).unit();
        // If the forearm runs parallel to X the cross product is zero, and unit() turns it into +Y
        // instead of NaN.
        Point u1 = segment.cross(new Point(1, 0, 0)).unit();
        Point v1 = segment.cross(u1).unit();
        double angle = (mainRight ? 1 : -1) * (2.0 * Math.PI * piercingTurns(u, charge)
                - age * 0.6) + index * Math.PI;
        double radius = 0.15 * piercingPulse(age) * (1 - merge);
        return center.add(u1.scale(Math.cos(angle) * radius))
                .add(v1.scale(Math.sin(angle) * radius));
    }

    /** Rotates a local point by yaw; only the horizontal plane is rotated. */
    public static Point piercingWorld(Point local, double yawDegrees) {
        double yaw = Math.toRadians(yawDegrees);
        // Rotation about Y: 90° takes +X to +Z.
        return new Point(local.x() * Math.cos(yaw) - local.z() * Math.sin(yaw),
                local.y(),
                local.x() * Math.sin(yaw) + local.z() * Math.cos(yaw));
    }

    /** Mirrors X for a right main hand, then rotates by yaw. */
    public static Point piercingWorld(Point local, double yawDegrees, boolean rightHanded) {
        return piercingWorld(new Point(local.x() * (rightHanded ? -1 : 1), local.y(), local.z()),
                yawDegrees);
    }

    public record Point(double x, double y, double z) {
        public Point unit() {
            double length = Math.sqrt(x * x + y * y + z * z);
            // Near-zero vectors normalise to +Y rather than dividing by zero, so callers always
            // get a finite direction.
            return length < 1.0E-9 ? new Point(0, 1, 0) : scale(1.0 / length);
        }

        public double length() {
            return Math.sqrt(x * x + y * y + z * z);
        }

        public Point subtract(Point other) {
            return add(other.scale(-1));
        }

        public Point add(Point other) {
            return new Point(x + other.x, y + other.y, z + other.z);
        }

        public Point scale(double amount) {
            return new Point(x * amount, y * amount, z * amount);
        }

        public Point cross(Point other) {
            return new Point(y * other.z - z * other.y,
                    z * other.x - x * other.z,
                    x * other.y - y * other.x);
        }
    }
}
