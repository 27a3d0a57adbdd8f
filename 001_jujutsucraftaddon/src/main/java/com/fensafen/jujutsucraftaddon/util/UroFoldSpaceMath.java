/*
 * Computes how strongly points around an anchor are twisted and how to sample the smeared result.
 * radialWeight gives a horizontal ring mask and heightWeight gives a vertical band mask;
 * spatialWeight multiplies the two. envelope ramps the effect up and down over time, and angle
 * scales a maximum angle by both weights. inverseSample rotates a point back through the twist,
 * and the sample helpers spread up to MAX_SAMPLES samples along the smear, weighting earlier ones
 * more. Inputs that are non-finite or out of order give 0.
 */
package com.fensafen.jujutsucraftaddon.util;

public final class UroFoldSpaceMath {
    /**
     * Upper bound that boundedSampleCount enforces on every sample count.
     */
    public static final int MAX_SAMPLES = 12;

    private UroFoldSpaceMath() {
    }

    /**
     * The weight is 0 at innerRadius, rises to 1 at outerRadius and falls back to 0 at radius. It
     * requires 0 ≤ innerRadius < outerRadius < radius. Example: with inner 1, outer 3 and radius
     * 5, distance 2 gives 0.5 and distance 4 also gives 0.5.
     */
    public static double radialWeight(
            double distanceFromAnchor,
            double radius,
            double innerRadius,
            double outerRadius
    ) {
        if (
            !Double.isFinite(distanceFromAnchor)
                || !Double.isFinite(radius)
                || !Double.isFinite(innerRadius)
                || !Double.isFinite(outerRadius)
                || radius <= 0.0
                || innerRadius < 0.0
                || outerRadius <= innerRadius
                || radius <= outerRadius
                || distanceFromAnchor <= innerRadius
                || distanceFromAnchor >= radius
        ) {
            return 0.0;
        }
        return smoothstep(innerRadius, outerRadius, distanceFromAnchor)
                * (1.0 - smoothstep(outerRadius, radius, distanceFromAnchor));
    }

    public static double spatialWeight(
            double relativeX,
            double relativeY,
            double relativeZ,
            double radius,
            double innerRadius,
            double outerRadius,
            double heightMinimum,
            double heightMaximum,
            double verticalFade
    ) {
        // Only x and z set the radial distance; y is handled by the height band.
        return radialWeight(
            Math.hypot(relativeX, relativeZ), radius, innerRadius, outerRadius
        ) * heightWeight(relativeY, heightMinimum, heightMaximum, verticalFade);
    }

    /**
     * The weight is 1 between the minimum and maximum and fades to 0 over verticalFade outside
     * them. Example: with min 0, max 2 and fade 1, y = −0.5 gives 0.5.
     */
    public static double heightWeight(
            double relativeY,
            double heightMinimum,
            double heightMaximum,
            double verticalFade
    ) {
        if (
            !Double.isFinite(relativeY)
                || !Double.isFinite(heightMinimum)
                || !Double.isFinite(heightMaximum)
                || !Double.isFinite(verticalFade)
                || heightMaximum <= heightMinimum
                || verticalFade <= 0.0
        ) {
            return 0.0;
        }
        double below = smoothstep(heightMinimum - verticalFade, heightMinimum, relativeY);
        double above = 1.0 - smoothstep(heightMaximum, heightMaximum + verticalFade, relativeY);
        return below * above;
    }

    /**
     * Rises from start to buildEnd, holds 1 until strongEnd, and falls to 0 at fadeEnd. strongEnd
     * may equal buildEnd (no plateau), but the build and fade spans must be positive.
     */
    public static double envelope(
            double ownerAge,
            double start,
            double buildEnd,
            double strongEnd,
            double fadeEnd
    ) {
        if (
            !Double.isFinite(ownerAge)
                || !Double.isFinite(start)
                || !Double.isFinite(buildEnd)
                || !Double.isFinite(strongEnd)
                || !Double.isFinite(fadeEnd)
                || buildEnd <= start
                || strongEnd < buildEnd
                || fadeEnd <= strongEnd
        ) {
            return 0.0;
        }
        return smoothstep(start, buildEnd, ownerAge)
                * (1.0 - smoothstep(strongEnd, fadeEnd, ownerAge));
    }

    /**
     * Both weights are clamped to 0..1, and a NaN weight counts as 0.
     */
    public static double angle(double spatialWeight, double maximumAngle, double envelopeWeight) {
        if (!Double.isFinite(maximumAngle)) {
            return 0.0;
        }
        return maximumAngle * clamp01(spatialWeight) * clamp01(envelopeWeight);
    }

    /**
     * Rotates (x, z) by angle radians about the vertical axis and returns {x, z}.
     */
    public static double[] rotateForward(double x, double z, double angle) {
        double cosine = Math.cos(angle);
        double sine = Math.sin(angle);
        return new double[]{x * cosine - z * sine, x * sine + z * cosine};
    }

    /**
     * Fraction 0 undoes the full angle, and fraction 1 undoes angle − smear. y is left unchanged.
     */
    public static double[] inverseSample(
            double x,
            double y,
            double z,
            double angle,
            double smear,
            double sampleFraction
    ) {
        double[] rotated = rotateForward(x, z, -angle + smear * clamp01(sampleFraction));
        return new double[]{rotated[0], y, rotated[1]};
    }

    /**
     * Rounds half up, then clamps to 1..MAX_SAMPLES: 3.5 gives 4, 40 gives 12, and NaN or −2 gives
     * 1.
     */
    public static int boundedSampleCount(double requestedSamples) {
        if (!Double.isFinite(requestedSamples)) {
            return 1;
        }
        return Math.max(1, Math.min(MAX_SAMPLES, (int) Math.floor(requestedSamples + 0.5)));
    }

    /**
     * Spreads indices evenly over 0..1, clamping out-of-range indices. With 5 samples, index 2
     * gives 0.5; a single sample gives 0.
     */
    public static double sampleFraction(int sampleIndex, int sampleCount) {
        int bounded = boundedSampleCount(sampleCount);
        if (bounded == 1) {
            return 0.0;
        }
        return (double) Math.max(0, Math.min(bounded - 1, sampleIndex)) / (bounded - 1);
    }

    /**
     * Falls linearly from 1 at the first sample to 0.35 at the last.
     */
    public static double sampleWeight(int sampleIndex, int sampleCount) {
        return 1.0 - 0.65 * sampleFraction(sampleIndex, sampleCount);
    }

    /**
     * Divides by the sum over all samples so the weights add up to 1. With 3 samples the raw
     * weights are 1, 0.675 and 0.35, summing to 2.025, so index 0 gives about 0.494.
     */
    public static double normalizedSampleWeight(int sampleIndex, int sampleCount) {
        int bounded = boundedSampleCount(sampleCount);
        double total = 0.0;
        for (int index = 0; index < bounded; index++) {
            total += sampleWeight(index, bounded);
        }
        return sampleWeight(sampleIndex, bounded) / total;
    }

    /**
     * A non-finite progress, such as from start == end, clamps to 0.
     */
    private static double smoothstep(double start, double end, double value) {
        double progress = clamp01((value - start) / (end - start));
        return progress * progress * (3.0 - 2.0 * progress);
    }

    private static double clamp01(double value) {
        return Double.isFinite(value) ? Math.max(0.0, Math.min(1.0, value)) : 0.0;
    }
}
