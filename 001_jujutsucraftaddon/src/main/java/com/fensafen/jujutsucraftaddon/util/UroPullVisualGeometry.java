/*
 * Stateless math for a timed sheet deformation. Profile rejects non-finite or out-of-range
 * settings. strength ramps up after gripTicks and fades out between tailStart and visualTicks.
 * travel moves the wave centre across the sheet from +0.55 radius to −0.55 radius. deform combines
 * a Gaussian ridge around that centre with an along-axis compression, and both are scaled by
 * strength and radialWeight. gripClock and nearFade are separate helpers that share only smooth.
 */
package com.fensafen.jujutsucraftaddon.util;

/** Pure visual geometry for the Pull space. */
public final class UroPullVisualGeometry {
    private UroPullVisualGeometry() {
    }

    public record Profile(
            double radius,
            double gripTicks,
            double pullTicks,
            double tailStart,
            double visualTicks,
            double waveHeight,
            double waveWidth,
            double compression
    ) {
        /**
         * The valid ordering is gripTicks < tailStart < visualTicks. NaN and infinite values fail
         * the isFinite checks, and compression is limited to 0..0.45.
         */
        public Profile {
            if (!Double.isFinite(radius) || radius <= 0.0 ||
                    !Double.isFinite(gripTicks) || gripTicks < 0.0 ||
                    !Double.isFinite(pullTicks) || pullTicks <= 0.0 ||
                    !Double.isFinite(tailStart) || !Double.isFinite(visualTicks) || visualTicks <= tailStart ||
                    tailStart <= gripTicks ||
                    !Double.isFinite(waveHeight) || waveHeight < 0.0 ||
                    !Double.isFinite(waveWidth) || waveWidth <= 0.0 ||
                    !Double.isFinite(compression) || compression < 0.0 || compression > 0.45) {
                throw new IllegalArgumentException("Invalid visual Pull profile");
            }
        }
    }

    public record Point(double x, double y, double z) {}

    public static double strength(double age, Profile profile) {
        if (!Double.isFinite(age) || age <= profile.gripTicks || age >= profile.visualTicks) return 0.0;
        // The ramp-in lasts min(pullTicks, max(1, 2·gripTicks)) ticks. For example, gripTicks 4
        // and pullTicks 20 give an 8-tick ramp, so age 8 yields smooth(0.5) = 0.5.
        double fist = smooth((age - profile.gripTicks)
                / Math.min(profile.pullTicks, Math.max(1.0, profile.gripTicks * 2.0)));
        // Before tailStart this ratio is negative, and smooth clamps it to 0, so release stays 1
        // until the tail begins.
        double release = 1.0 - smooth((age - profile.tailStart) / (profile.visualTicks - profile.tailStart));
        return fist * release;
    }

    public static double travel(double age, Profile profile) {
        return smooth((age - profile.gripTicks) / profile.pullTicks);
    }

    public static double waveCenter(double age, Profile profile) {
        // Travel 0 puts the centre at +0.55·radius, travel 0.5 puts it at 0, and travel 1 puts it
        // at −0.55·radius.
        return profile.radius * 0.55 * (1.0 - 2.0 * travel(age, profile));
    }

    public static double radialWeight(double side, double along, double radius) {
        // The weight falls to 0 at the radius and stays 0 beyond it; squaring makes the falloff
        // smooth. At half the radius, q = 0.75 and the weight is 0.5625.
        double q = Math.max(0.0, 1.0 - (side * side + along * along)
                / (radius * radius));
        return q * q;
    }

    public static double displacement(double side, double along, double age, Profile profile) {
        // The shift is proportional to the distance from the back edge at along = −radius, where
        // it is zero. The negative sign pushes points toward that edge.
        return -(along + profile.radius) * profile.compression * strength(age, profile)
                * radialWeight(side, along, profile.radius);
    }

    public static Point deform(double side, double along, double age, Profile profile) {
        double q = (along - waveCenter(age, profile)) / profile.waveWidth;
        double height = profile.waveHeight * strength(age, profile)
                * radialWeight(side, along, profile.radius) * Math.exp(-q * q);
        // side passes through unchanged and the ridge height becomes y. Only z is compressed.
        return new Point(side, height, along + displacement(side, along, age, profile));
    }

    public static double nearFade(double distance, double start, double end) {
        // The 1e-9 floor keeps the division finite when end ≤ start, which turns the fade into a
        // near-step at start.
        return smooth((distance - start) / Math.max(1.0e-9, end - start));
    }

    /** Maps the age onto a 0..15 hand clock: 0..3 while gripping, 3..12 until the tail, 12..15 after it. */
    public static double gripClock(double age, double grip, double tail, double visual) {
        // Example with grip 4, tail 20, visual 24: age 2 gives 1.5, age 12 gives 3 + 8·9/16 = 7.5,
        // and age 22 gives 13.5. The result is capped at 15.
        if (age <= 0.0) return 0.0;
        if (age <= grip) return age * 3.0 / grip;
        if (age <= tail) return 3.0 + (age - grip) * 9.0 / (tail - grip);
        return Math.min(15.0, 12.0 + (age - tail) * 3.0 / (visual - tail));
    }

    public static double smooth(double value) {
        // +Infinity maps to 1. −Infinity and NaN map to 0, because NaN > 0 is false.
        if (!Double.isFinite(value)) return value > 0.0 ? 1.0 : 0.0;
        value = Math.max(0.0, Math.min(1.0, value));
        // This is the smoothstep 3x² − 2x³: 0 at 0, 1 at 1, with zero slope at both ends.
        return value * value * (3.0 - 2.0 * value);
    }
}
