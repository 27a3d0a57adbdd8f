/*
 * Drives a mantle's pose. clipTick maps live ticks, or a closing countdown, onto a fixed clip
 * timeline: 0–6 snap, 6–18 approach, 18–20 flight and 20–28 close. flightWeight and
 * engagementWeight give eased blend factors. Motion smooths per-tick movement deltas and turns
 * them into tilt and sway angles in a Pose. Non-finite inputs are replaced by fallbacks instead of
 * propagating.
 */
package com.fensafen.jujutsucraftaddon.util;

public final class UroMantlePoseMotion {
    private UroMantlePoseMotion() {
    }

    private static double finite(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }

    private static double unit(double value) {
        return Math.max(0.0, Math.min(1.0, finite(value, 0.0)));
    }

    private static double smooth(double value) {
        double x = unit(value);
        return x * x * (3.0 - 2.0 * x);
    }

    /**
     * Closing overrides everything: closeTick 0..8 maps to clip 20..28. Otherwise snap is grip
     * clamped into [0, start − 1], and start is at least 1 (default 18). With grip 6 and start 18,
     * age 12 gives 6 + 6·12/12 = 12. A zero snap skips the first segment.
     */
    public static double clipTick(
            double animationTicks,
            boolean closeActive,
            double closeTick,
            double grip,
            double flightStart
    ) {
        if (closeActive) {
            double close = unit(finite(closeTick, 0.0) / 8.0);
            return 20.0 + 8.0 * close;
        }
        double age = Math.max(0.0, finite(animationTicks, 0.0));
        double start = Math.max(1.0, finite(flightStart, 18.0));
        double snap = Math.max(0.0, Math.min(start - 1.0, finite(grip, 6.0)));
        if (age <= snap && snap > 0.0) return 6.0 * age / snap;
        if (age <= start && start > snap) {
            return 6.0 + 12.0 * (age - snap) / (start - snap);
        }
        double flight = unit((age - start) / 2.0);
        return 18.0 + 2.0 * flight;
    }

    /**
     * Eases in over 4 ticks after the flight start. While closing, it also eases out over 8 close
     * ticks.
     */
    public static double flightWeight(
            double animationTicks,
            boolean closeActive,
            double closeTick,
            double flightStart
    ) {
        double start = Math.max(1.0, finite(flightStart, 18.0));
        double engage = smooth((finite(animationTicks, 0.0) - start) / 4.0);
        double close = closeActive ? 1.0 - smooth(finite(closeTick, 0.0) / 8.0) : 1.0;
        return engage * close;
    }

    /**
     * Reaches full engagement 4 ticks into playback.
     */
    public static double engagementWeight(double playbackAge) {
        return smooth(finite(playbackAge, 0.0) / 4.0);
    }

    /**
     * pitch, roll, handPull and verticalPull are angles in radians.
     */
    public record Pose(double pitch, double roll, double handPull, double verticalPull) {
    }

    /**
     * Call tick once per game tick before sample. The old fields keep the previous tick's smoothed
     * values so sample can interpolate by partial tick.
     */
    public static final class Motion {
        private double oldX;
        private double oldY;
        private double oldZ;
        private double x;
        private double y;
        private double z;

        public void tick(double dx, double dy, double dz) {
            oldX = x;
            oldY = y;
            oldZ = z;
            // Exponential smoothing keeps 75% of the old value each tick; a constant input of 1
            // reaches 1 − 0.75⁴ ≈ 0.68 after four ticks.
            x = x * 0.75 + finite(dx, 0.0) * 0.25;
            y = y * 0.75 + finite(dy, 0.0) * 0.25;
            z = z * 0.75 + finite(dz, 0.0) * 0.25;
        }

        public Pose sample(double partialTick, double yawDegrees, double maximumTilt, double maximumSway) {
            double blend = unit(partialTick);
            double sampledX = oldX * (1.0 - blend) + x * blend;
            double sampledY = oldY * (1.0 - blend) + y * blend;
            double sampledZ = oldZ * (1.0 - blend) + z * blend;
            // Together with the next division, this yields v / max(0.35, |v|). Motion at or above
            // 0.35 becomes a unit direction, and slower motion stays proportionally smaller: (0.1,
            // 0, 0) becomes about 0.286.
            double scale = Math.max(0.35,
                Math.max(Math.abs(sampledX), Math.max(Math.abs(sampledY), Math.abs(sampledZ))));
            sampledX /= scale;
            sampledY /= scale;
            sampledZ /= scale;
            double normalizedSpeed = Math.max(
                0.35 / scale,
                Math.hypot(Math.hypot(sampledX, sampledZ), sampledY)
            );
            sampledX /= normalizedSpeed;
            sampledY /= normalizedSpeed;
            sampledZ /= normalizedSpeed;
            // Wraps yaw to ±180 degrees, then projects the motion onto the facing's forward and
            // sideways axes.
            double yaw = Math.toRadians(Math.IEEEremainder(finite(yawDegrees, 0.0), 360.0));
            double forward = -sampledX * Math.sin(yaw) + sampledZ * Math.cos(yaw);
            double side = sampledX * Math.cos(yaw) + sampledZ * Math.sin(yaw);
            // Limits are clamped to 0..90 degrees before conversion to radians.
            double tilt = Math.toRadians(Math.max(0.0, Math.min(90.0, finite(maximumTilt, 0.0))));
            double sway = Math.toRadians(Math.max(0.0, Math.min(90.0, finite(maximumSway, 0.0))));
            return new Pose(-forward * tilt, side * tilt, side * sway, sampledY * sway);
        }
    }
}
