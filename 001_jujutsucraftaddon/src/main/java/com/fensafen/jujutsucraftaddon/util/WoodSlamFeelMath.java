/*
 * Produces two easing curves for a slam effect: a camera-shake amount that fades with distance
 * from the source and over its lifetime, and a trail weight that falls off with step count. Both
 * are static functions with no shared state.
 */
package com.fensafen.jujutsucraftaddon.util;

public final class WoodSlamFeelMath {
    private WoodSlamFeelMath() { }

    public static double shake(double distance, double radius, double age, double lifetime, double intensity) {
        if (!Double.isFinite(distance) || !Double.isFinite(radius) || !Double.isFinite(age)
                || !Double.isFinite(lifetime) || !Double.isFinite(intensity))
            return 0.0;
        if (radius <= 0.0 || distance < 0.0 || distance >= radius || age < 0.0 || age >= lifetime || lifetime <= 0.0
                || intensity <= 0.0)
            return 0.0;
        double falloff = Math.pow(1.0 - distance / radius, 1.4);
        double attack = 1.0 - Math.exp(-age * 5.0);
        double radialDecay = 1.0 - age / lifetime;
        double decay = radialDecay * radialDecay;
        // Ranges from 0.3 down to -1, so the result changes sign as the shake rings out; attack
        // makes it exactly 0 at age 0.
        double oscillation = 0.65 * Math.cos(age * 2.6) - 0.35;
        return falloff * attack * decay * oscillation * intensity;
    }

    /**
     * Returns 1 minus a smoothstep of step/6: 1 at step 0, 0.5 at step 3, 0 from step 6 on.
     */
    public static double trailWeight(double step) {
        double normalized = Math.max(0.0, Math.min(1.0, step / 6.0));
        double inverse = 1.0 - normalized;
        return inverse * inverse * (1.0 + 2.0 * normalized);
    }
}
