/*
 * Charge, power and segment-box intersection math on plain numbers and arrays, without Minecraft
 * state.
 */
package com.fensafen.jujutsucraftaddon.util;

/** Charge and intersection calculations kept free of Minecraft state. */
public final class WoodShootingMath {
    private WoodShootingMath() {
    }

    public static double charge(double previous, double maxTicks, double speedMultiplier,
            boolean highTechnique) {
        // A zero speed or zero tick count counts as instantly full rather than dividing by zero.
        if (speedMultiplier == 0 || maxTicks == 0) {
            return 5.0;
        }

        // Each call adds 5/(maxTicks·speed), doubled for high technique, up to 5; maxTicks 20 at
        // speed 1 fills in 20 calls, or 10 with highTechnique.
        return Math.min(5.0, previous
                + (5.0 / (maxTicks * speedMultiplier)) * (highTechnique ? 2 : 1));
    }

    public static double power(double charge) {
        // Maps charge 0–5 to a multiplier of 1.0–1.5, with out-of-range charge clamped.
        return 1.0 + Math.max(0.0, Math.min(5.0, charge)) * 0.1;
    }

    public static double blend(double empty, double full, double charge) {
        // Clamped linear mix: empty 4, full 10 and charge 2.5 give 7.
        double progress = Math.max(0.0, Math.min(1.0, charge / 5.0));
        return empty + (full - empty) * progress;
    }

    /** Returns entry fraction or infinity when the segment misses the box. */
    public static double intersection(double[] start, double[] end, double[] min, double[] max) {
        // Slab method over the segment parameter from 0 to 1: each axis narrows [near, far], and
        // an empty range means a miss.
        double near = 0.0;
        double far = 1.0;
        for (int axis = 0; axis < 3; axis++) {
            double delta = end[axis] - start[axis];
            // An axis the segment does not move along misses whenever the start lies outside that
            // slab.
            if (Math.abs(delta) < 1.0e-12) {
                if (start[axis] < min[axis] || start[axis] > max[axis]) {
                    return Double.POSITIVE_INFINITY;
                }

                continue;
            }

            double first = (min[axis] - start[axis]) / delta;
            double second = (max[axis] - start[axis]) / delta;
            near = Math.max(near, Math.min(first, second));
            far = Math.min(far, Math.max(first, second));
            if (near > far) {
                return Double.POSITIVE_INFINITY;
            }
        }

        // A start already inside the box returns 0; start (0,0,0), end (10,0,0) and box x 4..6, y
        // and z -1..1 return 0.4.
        return near;
    }
}
