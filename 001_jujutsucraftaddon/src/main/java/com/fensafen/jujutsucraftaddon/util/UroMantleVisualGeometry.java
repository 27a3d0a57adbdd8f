/*
 * Shapes a mantle of patches around a box given by its half-extents. formation and release give
 * build and close progress, and boundary picks a per-segment edge factor from TEARS. sample places
 * a point of a patch just outside the box's side walls, opening the patch outward while
 * unreleased. flow moves a point against a velocity while keeping it outside the walls and within
 * the height limits. Invalid input makes sample return the origin and flow return the position
 * unchanged.
 */
package com.fensafen.jujutsucraftaddon.util;

public final class UroMantleVisualGeometry {
    /**
     * boundary also uses SEGMENTS to wrap patch indices.
     */
    public static final int SEGMENTS = 24;
    public static final int RINGS = 4;

    /**
     * Per-segment edge factors read by boundary; it has one entry per segment, 24 in all.
     */
    private static final double[] TEARS = {
        0.94, 0.77, 0.96, 0.61, 0.98, 0.84, 0.58, 0.92,
        0.72, 0.97, 0.81, 0.65, 0.95, 0.76, 0.99, 0.62,
        0.88, 0.71, 0.96, 0.57, 0.91, 0.79, 0.98, 0.68
    };

    private UroMantleVisualGeometry() {
    }

    public record Cube(double halfWidth, double halfHeight, double halfDepth) {
    }

    public record Point(double x, double y, double z) {
    }

    /**
     * angle is in radians around the vertical axis, and centerY and heightSpan are in box
     * half-heights. index parity picks the open direction, and indices 6 and above get a lower top
     * limit.
     */
    public record Patch(double angle, double centerY, double angleSpan, double heightSpan, int index) {
    }

    /**
     * Returns 0 until snap (grip clamped into [0, finish − 1]) and eases to 1 at finish = max(1,
     * duration). With grip 6 and duration 18, age 12 gives 0.5.
     */
    public static double formation(double age, double grip, double duration) {
        if (!finite(age) || !finite(grip) || !finite(duration)) return 0.0;
        double finish = Math.max(1.0, duration);
        double snap = Math.max(0.0, Math.min(grip, finish - 1.0));
        return smooth((age - snap) / (finish - snap));
    }

    /**
     * Returns 1 when closing starts and falls to 0 after 8 ticks.
     */
    public static double release(double closingAge) {
        if (!finite(closingAge)) return 0.0;
        return 1.0 - smooth(closingAge / 8.0);
    }

    /**
     * The ×7 shifts each patch's pattern, and floorMod keeps negative segments and indices in
     * range. Segment 3 of patch 2 reads entry 17.
     */
    public static double boundary(int segment, int patchIndex) {
        return TEARS[Math.floorMod(segment + Math.floorMod(patchIndex, SEGMENTS) * 7, TEARS.length)];
    }

    /**
     * u and v span the patch in angle and height, scaled by the boundary factor and by formation,
     * so a patch grows from a point. While unreleased, even patches swing −0.65 rad and odd ones
     * +0.65 rad.
     */
    public static Point sample(
            Cube cube,
            Patch patch,
            double u,
            double v,
            double rippleTime,
            double formation,
            double closing,
            double ripple,
            double boundary
    ) {
        if (cube == null
                || patch == null
                || !finite(cube.halfWidth()) || !finite(cube.halfHeight()) || !finite(cube.halfDepth())
                || cube.halfWidth() <= 0.0 || cube.halfHeight() <= 0.0 || cube.halfDepth() <= 0.0
                || !finite(patch.angle()) || !finite(patch.centerY()) || !finite(patch.angleSpan()) || !finite(patch.heightSpan())
                || !finite(u) || !finite(v) || !finite(rippleTime) || !finite(formation)
                || !finite(closing) || !finite(ripple) || !finite(boundary)) {
            return new Point(0.0, 0.0, 0.0);
        }
        double formed = clamp(formation, 0.0, 1.0);
        double release = clamp(closing, 0.0, 1.0);
        double boundaryMeasure = clamp(boundary, 0.0, 1.6) * formed;
        double openness = 1.0 - release;
        double side = patch.angle() + (u * patch.angleSpan() * boundaryMeasure)
                + openness * (patch.index() % 2 == 0 ? -0.65 : 0.65);
        double cosine = Math.cos(side);
        double sine = Math.sin(side);
        // Gives the distance along this direction to the x wall and to the z wall; the smaller one
        // is where the ray leaves the box. Near-zero components count as never hitting that wall.
        // Example: half-width 0.5 at side 0 hits at 0.5.
        double horizontalHitX = Math.abs(cosine) < 1.0e-8
                ? Double.POSITIVE_INFINITY
                : cube.halfWidth() / Math.abs(cosine);
        double horizontalHitZ = Math.abs(sine) < 1.0e-8
                ? Double.POSITIVE_INFINITY
                : cube.halfDepth() / Math.abs(sine);
        // The ripple amplitude is capped at 0.15, and the wave swings between 0 and that
        // amplitude.
        double wave = clamp(ripple, 0.0, 0.15)
                * (0.5 + 0.5 * Math.sin(rippleTime + u * 3.1 - v * 2.7
                + patch.index() * 1.9));
        // The surface sits 0.026 outside the wall, plus the wave, plus up to 0.10 more while fully
        // open.
        double shell = 0.026 + wave + openness * 0.10;
        double horizontal = Math.min(horizontalHitX, horizontalHitZ) + shell;
        double y = (patch.centerY() + v * patch.heightSpan() * boundaryMeasure) * cube.halfHeight();
        // The top is 0.30 half-heights for patches 6 and up and 1.08 otherwise; the bottom is
        // always −0.92.
        double top = patch.index() >= 6 ? 0.30 : 1.08;
        y += openness * 0.055 * Math.sin(patch.index() * 1.7);
        y = clamp(y, -0.92 * cube.halfHeight(), top * cube.halfHeight());
        return new Point(cosine * horizontal, y, sine * horizontal);
    }

    /**
     * Moves the point opposite to localVelocity by a distance equal to deltaTicks capped at 0.15,
     * because dt is divided by the speed. A zero velocity leaves it in place.
     */
    public static Point flow(
            Cube cube,
            Patch patch,
            Point position,
            Point localVelocity,
            double deltaTicks
    ) {
        if (cube == null
                || patch == null
                || position == null
                || localVelocity == null
                || !finite(position.x()) || !finite(position.y()) || !finite(position.z())
                || !finite(localVelocity.x()) || !finite(localVelocity.y()) || !finite(localVelocity.z())
                || !finite(deltaTicks)
                || !finite(cube.halfWidth()) || !finite(cube.halfHeight()) || !finite(cube.halfDepth())
                || cube.halfWidth() <= 0.0 || cube.halfHeight() <= 0.0 || cube.halfDepth() <= 0.0) {
            return position == null ? new Point(0.0, 0.0, 0.0) : position;
        }
        double velocityMagnitude = Math.sqrt(
                localVelocity.x() * localVelocity.x()
                        + localVelocity.y() * localVelocity.y()
                        + localVelocity.z() * localVelocity.z()
        );
        if (!finite(velocityMagnitude) || velocityMagnitude <= 1.0e-12) return position;
        double dt = clamp(deltaTicks, 0.0, 0.15) / velocityMagnitude;
        double x = position.x() - localVelocity.x() * dt;
        double z = position.z() - localVelocity.z() * dt;
        double horizontal = Math.hypot(x, z);
        // If the step lands on the vertical axis, the original position is used; if that is on the
        // axis too, the point goes just past the +x wall.
        if (horizontal <= 1.0e-12) {
            x = position.x();
            z = position.z();
            horizontal = Math.hypot(x, z);
        }
        if (horizontal <= 1.0e-12) {
            x = cube.halfWidth() + 0.012;
            z = 0.0;
            horizontal = x;
        }
        double cosine = x / horizontal;
        double sine = z / horizontal;
        double hitX = Math.abs(cosine) < 1.0e-8
                ? Double.POSITIVE_INFINITY
                : cube.halfWidth() / Math.abs(cosine);
        double hitZ = Math.abs(sine) < 1.0e-8
                ? Double.POSITIVE_INFINITY
                : cube.halfDepth() / Math.abs(sine);
        // Points inside the box are pushed out to 0.012 beyond the wall, and points already
        // outside keep their distance.
        double safeHorizontal = Math.max(horizontal, Math.min(hitX, hitZ) + 0.012);
        double y = position.y() - localVelocity.y() * dt;
        double top = patch.index() >= 6 ? 0.30 : 1.08;
        y = clamp(y, -0.92 * cube.halfHeight(), top * cube.halfHeight());
        return new Point(cosine * safeHorizontal, y, sine * safeHorizontal);
    }

    /**
     * Clamps the boundary into 0..0.012, and a non-finite value gives 0.
     */
    public static double edgeWidth(double boundary) {
        if (!finite(boundary)) return 0.0;
        return clamp(boundary, 0.0, 0.012);
    }

    private static double smooth(double value) {
        double x = clamp(value, 0.0, 1.0);
        return x * x * (3.0 - 2.0 * x);
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static boolean finite(double value) {
        return Double.isFinite(value);
    }
}
