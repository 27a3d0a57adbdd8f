/*
 * Computes positions and fade factors for a particle visual. envelope builds and decays an effect
 * over its lifetime. spiral and crescent place a particle in 3D from its progress along a strand,
 * its segment, its age and per-particle noise. The remaining helpers interpolate values, cap
 * widths and fade by distance or age, all through the clamped smoothstep at the end.
 */
package com.fensafen.jujutsucraftaddon.util;

public final class UroFoldVisualGeometry {
    private UroFoldVisualGeometry() {
    }

    public record Point(double x, double y, double z) {
    }

    /**
     * Returns 0 outside [0, lifetime). Decay starts at the later of buildTicks and 55% of the
     * lifetime. Example: with build 4 and lifetime 20, decay runs from 11 to 20, and age 15.5
     * gives a decay factor of 0.5.
     */
    public static double envelope(double ageTicks, int buildTicks, int lifetimeTicks) {
        if (ageTicks < 0.0 || ageTicks >= lifetimeTicks) return 0.0;
        double build = smooth(ageTicks / Math.max(1, buildTicks));
        double decayStart = Math.max(buildTicks, lifetimeTicks * 0.55);
        double decay = 1.0 - smooth((ageTicks - decayStart) / Math.max(1.0, lifetimeTicks - decayStart));
        return build * decay;
    }

    /**
     * The low 10 bits of the noise set a phase, successive segments are offset by a third of a
     * turn, progress winds 2.2 turns, and age keeps it turning. The radius grows from 18% to 100%
     * with a 4.5% wobble, and z runs from −0.725 to +0.725 of the radius.
     */
    public static Point spiral(
            double progress,
            int segment,
            double ageTicks,
            double horizontalRadius,
            long particleNoise
    ) {
        double noise = (particleNoise & 1023L) / 1024.0;
        double base = noise * Math.PI * 2.0 + segment * Math.PI * 2.0 / 3.0;
        double winding = base + progress * Math.PI * 4.4 - ageTicks * 0.105;
        double radius = horizontalRadius * (0.18 + 0.82 * progress)
                * (1.0 + 0.045 * Math.sin(winding * 3.0));
        return new Point(
            -Math.cos(winding) * radius,
            Math.sin(winding) * radius,
            (progress - 0.5) * horizontalRadius * 1.45
                + 0.12 * horizontalRadius * Math.sin(winding)
        );
    }

    /**
     * The low 8 bits of the noise set the phase. The radius starts above horizontalRadius and
     * grows with segment and slowly with age. The z offset per segment is centred on segment 1.
     */
    public static Point crescent(
            double progress,
            int segment,
            double ageTicks,
            double horizontalRadius,
            long particleNoise
    ) {
        double noise = (particleNoise & 255L) / 256.0;
        double outwardSweep = noise * Math.PI * 2.0
                + segment * Math.PI * 0.65
                + progress * Math.PI * 1.15
                - ageTicks * 0.065;
        double radius = horizontalRadius * (1.08 + segment * 0.12 + ageTicks * 0.004);
        return new Point(
            -Math.cos(outwardSweep) * radius,
            Math.sin(outwardSweep) * radius,
            horizontalRadius * (0.30 * Math.sin(outwardSweep) + (segment - 1) * 0.18)
        );
    }

    /**
     * This cubic passes through p1 at fraction 0 and p2 at fraction 1, with p0 and p3 shaping the
     * tangents. The result is clamped between p1 and p2 so it never overshoots.
     */
    public static double interpolate(double p0, double p1, double p2, double p3, double fraction) {
        double fraction2 = fraction * fraction;
        double fraction3 = fraction2 * fraction;
        double raw = 0.5 * (
            2.0 * p1
                + (-p0 + p2) * fraction
                + (2.0 * p0 - 5.0 * p1 + 4.0 * p2 - p3) * fraction2
                + (-p0 + 3.0 * p1 - 3.0 * p2 + p3) * fraction3
        );
        double lower = Math.min(p1, p2);
        double upper = Math.max(p1, p2);
        return Math.max(lower, Math.min(upper, raw));
    }

    /**
     * The width grows with distance up to the worldWidth cap, and negative inputs count as 0.
     */
    public static double apparentWidth(double worldWidth, double distance, double widthPerDistance) {
        return Math.min(worldWidth, Math.max(0.0, distance) * Math.max(0.0, widthPerDistance));
    }

    /**
     * Returns 0 at distance 0.5 or less, rising to 1 at distance 4 or more.
     */
    public static double nearFade(double distance) {
        return smooth((distance - 0.5) / 3.5);
    }

    /**
     * Falls from 1 at age 0 to 0 at fadeTicks. Math.max(1, …) guards a zero fade.
     */
    public static double trailFade(double ageTicks, int fadeTicks) {
        return 1.0 - smooth(ageTicks / Math.max(1, fadeTicks));
    }

    private static double smooth(double value) {
        value = Math.max(0.0, Math.min(1.0, value));
        return value * value * (3.0 - 2.0 * value);
    }
}
