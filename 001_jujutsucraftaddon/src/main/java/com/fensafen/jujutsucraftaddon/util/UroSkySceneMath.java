/*
 * Pure helpers for the sky scene: they clamp a dash step, test whether a charge tick has arrived,
 * and test whether a point lies in the vertical shatter cylinder, with any non-finite input giving
 * the neutral result.
 */
package com.fensafen.jujutsucraftaddon.util;

public final class UroSkySceneMath {
    private UroSkySceneMath() {}

    /** The next step may neither exceed the remaining cumulative range nor the obstacle distance. */
    public static double boundedDash(double travelled, double range, double desired, double obstacle) {
        if (!Double.isFinite(travelled) || !Double.isFinite(range)
                || !Double.isFinite(desired) || !Double.isFinite(obstacle)) return 0D;
        // Example: travelled 6, range 8, desired 3 and obstacle 2.5 give min(2, 3, 2.5) = 2; an
        // overshoot such as travelled 9 gives 0 rather than a negative step.
        return Math.max(0D, Math.min(Math.min(range - travelled, desired), obstacle));
    }

    public static boolean chargeDue(long now, long nextCharge) { return now >= nextCharge; }

    public static boolean inShatterCylinder(double dx, double dz, double y, double body, double radius) {
        if (!Double.isFinite(dx) || !Double.isFinite(dz) || !Double.isFinite(y)
                || !Double.isFinite(body) || !Double.isFinite(radius) || radius <= 0D) return false;
        // The cylinder has no lower bound, so any y at or below body counts, and a point exactly
        // on the radius is inside.
        return y <= body && dx * dx + dz * dz <= radius * radius;
    }
}
