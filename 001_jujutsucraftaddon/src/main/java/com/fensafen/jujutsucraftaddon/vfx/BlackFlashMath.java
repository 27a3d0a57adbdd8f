/*
 * Static helpers and budget constants for Black Flash visuals: seeded point lists for world bolts,
 * branches and screen bolts, plus vector, falloff, sizing and knockback math. All randomness goes
 * through unit and signedUnit. These mix a seed that each caller builds by XOR-ing its own seed
 * with index, flicker tick and point number, so equal arguments give equal points. Every returned
 * list comes from List.copyOf and cannot be modified.
 */
package com.fensafen.jujutsucraftaddon.vfx;

import java.util.ArrayList;
import java.util.List;

/**
 * Deterministic geometry and limits for Black Flash screen effects.
 */
public final class BlackFlashMath {
    /**
     * In this class only MAX_SEGMENTS_PER_BOLT and MAX_BRANCH_SEGMENTS set output sizes;
     * BlackFlashChainTracker reads MAX_CHAIN_COUNT and CHAIN_WINDOW_TICKS.
     */
    public static final int MAX_SERVER_EFFECTS_PER_TICK = 32;
    public static final int MAX_ACTIVE_EFFECTS          =  16;
    public static final int MAX_RENDERED_EFFECTS        =   8;
    public static final int MAX_MAIN_BOLTS              =  12;
    public static final int MAX_SEGMENTS_PER_BOLT       =   7;
    public static final int MAX_BRANCHES                =  12;
    public static final int MAX_SECONDARY_BRANCHES      =   6;
    public static final int MAX_BRANCH_SEGMENTS         =   4;
    public static final int MAX_PARTICLES_PER_EFFECT        = 272;
    public static final int MAX_IMPACT_PARTICLES_PER_EFFECT = 128;
    public static final int MAX_ANTICIPATION_PARTICLES_PER_EFFECT = 24;
    public static final int MAX_ENDPOINT_PARTICLES_PER_EFFECT = 54;
    public static final int MAX_TARGET_TRAIL_PARTICLES_PER_EFFECT = 12;
    public static final int MAX_FLOATING_INK_PARTICLES_PER_EFFECT = 30;
    public static final int MAX_FLOATING_SHARDS_PER_EFFECT = 24;
    public static final int MAX_THORN_TUFT_PARTICLES_PER_EFFECT = 24;
    public static final int MAX_INK_PARTICLES_PER_EFFECT = 32;
    public static final int MAX_DEBRIS_PARTICLES_PER_EFFECT = 52;
    public static final int MAX_DUST_PARTICLES_PER_EFFECT =  20;
    public static final int MAX_PARTICLES_PER_CLIENT_TICK = 512;
    public static final int MAX_QUADS_PER_EFFECT          = 1408;
    public static final int MAX_WORLD_QUADS_PER_FRAME   = 4096;
    public static final int MAX_SCREEN_QUADS_PER_FRAME  =  512;
    /**
     * Equals the world cap plus the screen cap: 4096 + 512 = 4608.
     */
    public static final int MAX_QUADS_PER_FRAME         = 4608;
    public static final int MAX_PENDING_KNOCKBACKS      =  192;
    public static final int MAX_BURST_COUNT             =   32;
    public static final int MAX_ACTIVE_BURSTS           =   16;
    public static final int MAX_BURST_INTERVAL          =  200;
    public static final int MAX_CHAIN_COUNT             =    9;
    public static final int MAX_ACTIVE_CHAINS           =    8;
    public static final int CHAIN_WINDOW_TICKS          =  100;

    public static final double CORE_WIDTH      = 0.68;
    /**
     * GLOW_WIDTH is CORE_WIDTH times 3.15 (0.68 × 3.15 = 2.142).
     */
    public static final double GLOW_WIDTH      = 2.142;
    public static final double INNER_WIDTH     = 0.07;
    public static final double MIN_WORLD_CORE_WIDTH = 0.12;
    public static final double MIN_WORLD_CORE_PIXELS = 4.0;
    /** Particles closer to the camera than this are not drawn. */
    public static final double MIN_PARTICLE_CAMERA_DISTANCE = 0.85;
    /** Maximum particle height as a fraction of the narrower Minecraft FOV. */
    public static final double MAX_PARTICLE_SCREEN_HEIGHT_FRACTION = 0.08;

    public static final double MAX_BOLT_REACH   = 12.0;
    public static final double MAX_GROUND_RING_RADIUS = 8.0;

    private BlackFlashMath() {}

    /**
     * Immutable vector; add and scale return new instances.
     */
    public record Point(double x, double y, double z) {
        public Point add(Point o) { return new Point(x + o.x, y + o.y, z + o.z); }
        public Point scale(double s) { return new Point(x * s, y * s, z * s); }
    }

    public record Point2(double x, double y) {}

    /**
     * Returns 8 points starting at the origin, with point i at length × i/7 along the bolt
     * direction. Each point is pushed sideways on two axes perpendicular to that direction by up
     * to (0.25 + 0.09 × boltIndex) × envelope, for example 0.25 for bolt 0 and 0.34 for bolt 1 at
     * the middle.
     */
    public static List<Point> createBolt(long seed, int boltIndex, int flickerTick,
                                         double length, Point strikeDirection) {
        int segments = MAX_SEGMENTS_PER_BOLT;
        Point forward = boltDirection(seed, boltIndex, flickerTick, strikeDirection);
        // A reference axis nearly parallel to forward would give a near-zero cross product, so up
        // is swapped for +X once |forward.y| reaches 0.85.
        Point side = Math.abs(forward.y) < 0.85 ? new Point(0.0, 1.0, 0.0) : new Point(1.0, 0.0, 0.0);
        Point sideA = normalize(cross(forward, side));
        // sideB is perpendicular to both forward and sideA, which gives two independent jitter
        // axes.
        Point sideB = normalize(cross(forward, sideA));
        List<Point> points = new ArrayList<>(segments + 1);
        points.add(new Point(0.0, 0.0, 0.0));
        for (int i = 1; i <= segments; i++) {
            double progress = i / (double) segments;
            // Zero displacement at both the origin and endpoint prevents gaps at source/impact.
            double envelope = Math.sin(Math.PI * progress);
            double amount = (0.25 + 0.09 * boltIndex) * envelope;
            // Bolt index, flicker tick and point number are shifted into different bits, so
            // changing any one of them changes the jitter; the y offset draws a second value from
            // the same seed moved by a fixed constant.
            long pointSeed = seed ^ ((long) boltIndex << 32) ^ ((long) flickerTick << 16) ^ i;
            double x = signedUnit(pointSeed) * amount;
            double y = signedUnit(pointSeed + 7146057691288625177L) * amount;
            points.add(forward.scale(length * progress).add(sideA.scale(x).add(sideB.scale(y))));
        }
        return List.copyOf(points);
    }

    public static List<Point> createBranch(long seed, Point origin, Point parentDirection,
                                           int branchIndex, int flickerTick) {
        // Using branchIndex + 3 keeps any non-negative branch index clear of the special cases for
        // indices 0 and 1 in boltDirection.
        Point radial = boltDirection(seed ^ 0xd1b54a32d192ed03L, branchIndex + 3, flickerTick, parentDirection);
        // The length falls between 2.4 and just under 4.4 units.
        double length = 2.4 + 2.0 * unit(seed + branchIndex * 31L);
        List<Point> points = new ArrayList<>(MAX_BRANCH_SEGMENTS + 1);
        points.add(origin);
        for (int i = 1; i <= MAX_BRANCH_SEGMENTS; i++) {
            double progress = i / (double) MAX_BRANCH_SEGMENTS;
            long pointSeed = seed ^ ((long) branchIndex << 24) ^ ((long) flickerTick << 8) ^ i;
            // The bend raises y and shifts z the opposite way by 0.55 of it. It is zero at both
            // ends and at most ±0.12 at the midpoint.
            double bend = signedUnit(pointSeed) * 0.12 * Math.sin(Math.PI * progress);
            points.add(origin.add(radial.scale(length * progress))
                .add(new Point(0.0, bend, -bend * 0.55)));
        }
        return List.copyOf(points);
    }

    /** Fixed-size deterministic jagged bolt from a 2D impact centre oriented to a screen edge. */
    public static List<Point2> createScreenBolt(long seed, int boltIndex, int flickerTick,
                                                double centreX, double centreY,
                                                double width, double height) {
        // Always 8 points: index 0 sits at the centre and index 7 at the full distance.
        int points = 8;
        long boltSeed = seed ^ (boltIndex * -7046029254386353131L);
        // Bolts are spread at 45° steps with up to ±0.24 rad of seeded jitter; for example,
        // boltIndex 2 aims near π/2.
        double angle = Math.PI * 2.0 * boltIndex / 8.0 + (unit(boltSeed) - 0.5) * 0.48;
        double dx = Math.cos(angle);
        double dy = Math.sin(angle);
        // Distance along the ray to the nearer vertical or horizontal edge; an axis with a
        // near-zero component never limits it. For example, centreX 100 in width 400 with dx = 1
        // gives 300.
        double distanceX = Math.abs(dx) < 1.0e-6 ? Double.POSITIVE_INFINITY
            : (dx > 0 ? width - centreX : centreX) / Math.abs(dx);
        double distanceY = Math.abs(dy) < 1.0e-6 ? Double.POSITIVE_INFINITY
            : (dy > 0 ? height - centreY : centreY) / Math.abs(dy);
        // Slight overshoot carries the bolt past the screen edge.
        double distance = Math.max(1.0, Math.min(distanceX, distanceY)) * 1.16;
        List<Point2> result = new ArrayList<>(points);
        for (int i = 0; i < points; i++) {
            double progress = i / 7.0;
            long pointSeed = boltSeed ^ (i * -3335678366873096957L);
            // Stable per-bolt displacement owns the shape; a smaller flicker varies it per tick.
            double stable = (unit(pointSeed) - 0.5) * Math.min(width, height) * 0.095 * Math.sin(Math.PI * progress);
            // Only this part changes with flickerTick, and its scale is about a quarter of the
            // stable one (0.026 against 0.095 of the shorter screen side).
            double flicker = (unit(pointSeed ^ (flickerTick * -7723592293110705685L)) - 0.5)
                * Math.min(width, height) * 0.026 * Math.sin(Math.PI * progress);
            double side = stable + flicker;
            // side is applied along (−dy, dx), perpendicular to the ray, so it bends the bolt
            // without changing how far along the ray each point sits.
            result.add(new Point2(centreX + dx * distance * progress - dy * side,
                centreY + dy * distance * progress + dx * side));
        }
        return List.copyOf(result);
    }

    /**
     * Ties count and alpha is ignored, so white 0xFFFFFF and black both return true.
     */
    public static boolean redDominant(int argb) {
        int red = (argb >> 16) & 255;
        int green = (argb >> 8) & 255;
        int blue = argb & 255;
        return red >= green && red >= blue;
    }

    /**
     * Index 0 points straight against the strike. Index 1 mixes 0.65 of that with 0.35 of a random
     * direction. Higher indices are fully random, with the vertical part limited to ±0.72 before
     * normalising.
     */
    private static Point boltDirection(long seed, int boltIndex, int flickerTick, Point strikeDirection) {
        Point strike = normalize(strikeDirection);
        if (boltIndex == 0) return strike.scale(-1.0);
        long itemSeed = seed ^ (boltIndex * -7046029254386353131L) ^ flickerTick;
        double azimuth = unit(itemSeed) * Math.PI * 2.0;
        double y = signedUnit(itemSeed + -7723592293110705685L) * 0.72;
        Point random = normalize(new Point(Math.cos(azimuth), y, Math.sin(azimuth)));
        if (boltIndex == 1) return normalize(random.scale(0.35).add(strike.scale(-0.65)));
        return random;
    }

    /**
     * A zero-length input returns +Z instead of dividing by zero, so a zero strike direction still
     * yields a usable axis.
     */
    public static Point normalize(Point point) {
        double length = Math.sqrt(point.x * point.x + point.y * point.y + point.z * point.z);
        return length < 1.0e-9 ? new Point(0.0, 0.0, 1.0) : point.scale(1.0 / length);
    }

    public static Point cross(Point a, Point b) {
        return new Point(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
    }

    /**
     * Quadratic falloff from 1 at distance 0 down to 0 at maxRadius; distance 24 of 48 gives 0.5²
     * = 0.25. A radius of zero or less returns 0.
     */
    public static double attenuation(double distance, double maxRadius) {
        if (maxRadius <= 0.0 || distance >= maxRadius) return 0.0;
        double t = 1.0 - distance / maxRadius;
        return t * t;
    }

    /**
     * If minimum exceeds maximum, the result is minimum.
     */
    public static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /** Proportional screen core on ordinary resolutions, capped at reference art size. */
    public static double screenCoreWidthPixels(int framebufferHeight) {
        // A framebuffer height of 1080 gives 64.8; 480 is raised to the 40 floor and 2160 is
        // capped at 120.
        return clamp(framebufferHeight * 0.06, 40.0, 120.0);
    }

    public static double pixelsToGuiUnits(double pixels, int framebufferWidth, int guiWidth) {
        // For example, 64 px on a 1920-wide framebuffer with a 960-wide GUI gives 32 units; widths
        // below 1 are raised to 1 so the division is defined.
        return pixels * Math.max(1, guiWidth) / Math.max(1, framebufferWidth);
    }

    /** Narrowest world width covering at least the given number of framebuffer pixels after projection. */
    public static double minimumWorldWidth(double cameraDistance, int framebufferHeight,
                                           double minimumPixels) {
        // Conservative half-FOV tangent of 1.2, doubled for the full view height.
        double framePixels = Math.max(MIN_WORLD_CORE_WIDTH,
            minimumPixels * Math.max(0.0, cameraDistance) * 2.0 * 1.2 / Math.max(1, framebufferHeight));
        // 4 px at distance 10 on a 1080-high framebuffer gives 4 × 10 × 2.4 / 1080 ≈ 0.089, which
        // is raised to the 0.12 floor; a negative distance counts as 0.
        return framePixels;
    }

    /**
     * Caps a particle's full rendered height below the vertical FOV.  Because
     * Minecraft projects width by the shorter, less zoomed dimension, this also
     * keeps the visible world width below the horizontal FOV at every aspect ratio.
     */
    public static double clampedParticleQuadSize(double requestedSize, double cameraDistance) {
        // Closer than 0.85, size 0 is returned so the particle is not drawn.
        if (cameraDistance < MIN_PARTICLE_CAMERA_DISTANCE) {
            return 0.0;
        }
        double narrowerHalfFovTangent = 0.47;
        // At distance 10 the cap is 10 × 0.47 × 0.08 = 0.376; a negative requested size comes back
        // as 0.
        double maximumSize = cameraDistance * narrowerHalfFovTangent
            * MAX_PARTICLE_SCREEN_HEIGHT_FRACTION;
        return Math.max(0.0, Math.min(requestedSize, maximumSize));
    }

    /** Horizontal-dominant, bounded knockback vector. */
    public static Point knockbackVector(Point strikeDirection, double strength) {
        double safeStrength = clamp(strength, 0.0, 4.0);
        Point flat = new Point(strikeDirection.x, 0.0, strikeDirection.z);
        double length = Math.sqrt(flat.x * flat.x + flat.z * flat.z);
        // A purely vertical strike or zero strength gives no knockback at all, not even lift.
        if (length < 1.0e-9 || safeStrength == 0.0) return new Point(0.0, 0.0, 0.0);
        Point horizontal = flat.scale(safeStrength / length);
        // The lift ignores strength. For example, strike (1, 0.5, 0) at strength 2 gives (2, 0.32
        // + 0.075 = 0.395, 0).
        double vertical = 0.32 + Math.max(0.0, strikeDirection.y) * 0.15;
        return new Point(horizontal.x, vertical, horizontal.z);
    }

    /** Growth factor of the screen bolts for the given impact age. */
    public static double screenBoltGrowth(double impactAge) {
        // Starts at 0.52 and reaches the 1.08 cap near age 1.65, then drops to 0.16 at 2 and
        // climbs to the 1.18 cap near 6.2. It holds 0.72 from 7 to 10, then rises from 0.52 by
        // 0.25 per unit up to 1.18. Negative ages give 0.
        if (impactAge < 0.0) return 0.0;
        if (impactAge < 2.0) return clamp(0.52 + impactAge * 0.34, 0.0, 1.08);
        if (impactAge < 7.0) return clamp(0.16 + (impactAge - 2.0) / 4.15, 0.0, 1.18);
        if (impactAge < 10.0) return 0.72;
        return clamp(0.52 + (impactAge - 10.0) * 0.25, 0.0, 1.18);
    }

    private static double unit(long value) {
        // The top 53 bits of the mixed value, scaled by 2^-53, give a double in [0, 1).
        value = mix64(value);
        return (value >>> 11) * 0x1.0p-53;
    }

    private static double signedUnit(long value) {
        // Maps unit onto [-1, 1).
        return unit(value) * 2.0 - 1.0;
    }

    private static long mix64(long value) {
        // Two xor-shift-multiply rounds and a final xor-shift spread low-bit differences, such as
        // consecutive point numbers, into the high bits that unit reads.
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return value ^ (value >>> 31);
    }
}
