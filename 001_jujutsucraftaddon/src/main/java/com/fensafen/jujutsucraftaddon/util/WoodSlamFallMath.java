/*
 * Slam-fall motion: path builds four points (ground, hover above ground, top above player,
 * player), and length and duration turn them into a timeline that point samples by elapsed ticks.
 * sweepCube finds when a yaw-rotated cube moving between two positions first touches a box, and
 * preferSurface picks the best of several such contact fractions.
 */
package com.fensafen.jujutsucraftaddon.util;

/**
 * Deterministic path, continuous motion, and moving-cube collision
 * intersection for the slam fall.
 */
public final class WoodSlamFallMath {
    private WoodSlamFallMath() {
    }

    public static double[][] path(double[] ground, double[] player,
                                  double hoverHeight, double highestPointAbovePlayer) {
        // The top is the higher of the hover point and the player plus the extra height; ground y
        // 64, hover 6, player y 70 and extra 4 give 74.
        double topPlayerY = Math.max(
                ground[1] + hoverHeight,
                player[1] + highestPointAbovePlayer);
        return new double[][] {
                ground.clone(),
                new double[] {ground[0], ground[1] + hoverHeight, ground[2]},
                new double[] {player[0], topPlayerY, player[2]},
                player.clone()
        };
    }

    public static double length(double[][] points) {
        // Sums straight-segment lengths; fewer than two points give 0.
        double total = 0.0;
        for (int i = 1; i < points.length; i++) {
            double sum = 0.0;
            for (int axis = 0; axis < 3; axis++) {
                sum += Math.pow(points[i][axis] - points[i - 1][axis], 2.0);
            }

            total += Math.sqrt(sum);
        }

        return total;
    }

    public static double duration(double[][] points, double speed, double minDuration) {
        return Math.max(minDuration, length(points) / speed);
    }

    private static double smooth(double value) {
        return value * value * (3.0 - 2.0 * value);
    }

    /**
     * Three timed segments: a smoothed windup to the hover point, a smoothed
     * transfer to the top point, then a drop accelerated by the given power.
     */
    public static double[] point(double[][] points, double elapsedTicks, double duration,
                                 double referenceFraction, double strikeFraction,
                                 double accelerationPower) {
        // The windup is clamped to 0.02–0.35 and the strike to 0.02 up to 0.85 minus windup, so
        // the drop keeps at least 15% of the timeline.
        double progress = Math.max(0.0, Math.min(1.0, elapsedTicks / duration));
        double windup = Math.max(0.02, Math.min(0.35, referenceFraction));
        double strike = Math.max(0.02, Math.min(0.85 - windup, strikeFraction));
        if (progress < windup) {
            return blend(points[0], points[1], smooth(progress / windup));
        }

        if (progress < windup + strike) {
            // With reference 0.2, strike 0.5 and progress 0.5, ascent is 0.6, which smooths to
            // 0.648.
            double ascent = (progress - windup) / strike;
            return blend(points[1], points[2], smooth(ascent));
        }

        double fall = (progress - windup - strike) / (1.0 - windup - strike);
        // A power above 1 starts the drop slowly and finishes it fast; continuing the example,
        // progress 0.85 with power 2 gives fall 0.5 and a blend of 0.25.
        return blend(points[2], points[3], Math.pow(fall, accelerationPower));
    }

    private static double[] blend(double[] first, double[] second, double amount) {
        return new double[] {
                first[0] + (second[0] - first[0]) * amount,
                first[1] + (second[1] - first[1]) * amount,
                first[2] + (second[2] - first[2]) * amount
        };
    }

    /**
     * Prefers the earlier contact fraction; near-equal fractions are decided
     * by the smaller distance.
     */
    public static boolean preferSurface(double candidate, double distance,
                                        double bestFraction, double nearestDistance) {
        if (!Double.isFinite(candidate)) {
            return false;
        }

        // Fractions within 1e-9 count as a tie, and the smaller distance then wins; non-finite
        // candidates such as a miss's infinity are never preferred.
        return candidate < bestFraction - 1.0e-9
                || Math.abs(candidate - bestFraction) <= 1.0e-9
                && distance < nearestDistance;
    }

    /**
     * Returns the first swept contact fraction between a yaw-rotated cube and a
     * box, tested on separating axes, or infinity when they never touch.
     */
    public static double sweepCube(double[] start, double[] end, double semiExtent,
                                   double yawRadians, double[] boxMin, double[] boxMax) {
        double cos = Math.cos(yawRadians);
        double sin = Math.sin(yawRadians);
        // Tests the three world axes plus the cube's two horizontal face directions turned by yaw.
        double[][] axes = {
                {1.0, 0.0, 0.0},
                {0.0, 1.0, 0.0},
                {0.0, 0.0, 1.0},
                {cos, 0.0, -sin},
                {sin, 0.0, cos}
        };
        double first = 0.0;
        double last = 1.0;
        for (double[] axis : axes) {
            double distanceAtZero = 0.0;
            double motion = 0.0;
            double movingRadius = 0.0;
            for (int component = 0; component < 3; component++) {
                double boxCenter = (boxMin[component] + boxMax[component]) * 0.5;
                double boxHalf = (boxMax[component] - boxMin[component]) * 0.5;
                // Projects the start offset from the box center, the motion and the box half-size
                // onto the axis.
                distanceAtZero += (start[component] - boxCenter) * axis[component];
                motion += (end[component] - start[component]) * axis[component];
                movingRadius += boxHalf * Math.abs(axis[component]);
            }

            // The cube's projected half-size is semiExtent times the summed absolute projections
            // of its three local axes; at 45° yaw, the world x axis gives about 1.414·semiExtent.
            double movingCubeRadius = semiExtent
                    * (Math.abs(axis[0] * cos - axis[2] * sin)
                    + Math.abs(axis[1])
                    + Math.abs(axis[0] * sin + axis[2] * cos));
            double radius = movingRadius + movingCubeRadius;
            // Without motion along this axis, separation never changes, so a gap means they never
            // touch.
            if (Math.abs(motion) < 1.0e-12) {
                if (Math.abs(distanceAtZero) > radius) {
                    return Double.POSITIVE_INFINITY;
                }

                continue;
            }

            // Fractions at which the projected distance reaches -radius and +radius; they narrow
            // [first, last] as in a slab test.
            double entry = (-radius - distanceAtZero) / motion;
            double exit = (radius - distanceAtZero) / motion;
            first = Math.max(first, Math.min(entry, exit));
            last = Math.min(last, Math.max(entry, exit));
            if (first > last) {
                return Double.POSITIVE_INFINITY;
            }
        }

        // Returns 0 when the shapes already overlap at the start.
        return first;
    }
}
