/*
 * Turns the elapsed ticks of a four-phase motion (grip, swing, hold, back) into blend weights,
 * angles and offsets. The weight helpers multiply an ease-in near the start by an ease-out over
 * the back phase, both built on a clamped smoothstep. cameraOffset and egoArmPixels scale their
 * inputs by such weights. Aim keeps an unwrapped angle between calls, so the aim follows the
 * target along the shortest turn and then eases back. surfaceTick and surfaceAge convert between a
 * fixed authoring timeline, whose phases end at 3, 6, 9 and 14, and the real phase lengths.
 */
package com.fensafen.jujutsucraftaddon.util;

public final class UroFoldPoseMotion {
    private UroFoldPoseMotion() {
    }

    /**
     * Clamps progress to 0..1 and applies 3p² − 2p³, so a value halfway between start and end
     * gives 0.5.
     */
    private static double smooth(double start, double end, double value) {
        double progress = Math.max(0.0, Math.min(1.0, (value - start) / (end - start)));
        return progress * progress * (3.0 - 2.0 * progress);
    }

    /**
     * Returns current shifted by whole turns so it lies within 180 degrees of previous. Example:
     * previous 170 and current −170 give delta −340 and floor(−160/360) = −1, so the result is 170
     * − 340 + 360 = 190. A non-finite input gives 0.
     */
    public static double continuousAngle(double previous, double current) {
        if (!Double.isFinite(previous) || !Double.isFinite(current)) {
            return 0.0;
        }
        double delta = current - previous;
        return previous + delta - 360.0 * Math.floor((delta + 180.0) / 360.0);
    }

    /**
     * Keeps state between frames, so each animation needs its own instance. release is NaN until
     * the back phase first runs, and turns is rewritten whenever release is latched.
     */
    public static final class Aim {
        private double continuous;
        private double release = Double.NaN;
        private double turns;

        public void reset(double initial) {
            this.continuous = initial;
            this.release = Double.NaN;
        }

        /**
         * Before the back phase, the angle tracks the target. At full weight it is re-wrapped
         * against 0, which brings it into [−180, 180). While easing in, it is unwrapped against
         * the previous value so it never jumps a full turn.
         */
        public double value(double animationTicks, int grip, int swing, int hold, int back, double target) {
            double weight = aimWeight(animationTicks, grip, swing, hold, back);
            if (animationTicks < grip + swing + hold) {
                this.release = Double.NaN;
                this.continuous = weight == 1.0
                        ? continuousAngle(0.0, target)
                        : continuousAngle(this.continuous, target);
                return this.continuous * weight;
            }
            // On the first call in the back phase, the unwrapped angle is split into whole turns
            // plus a remainder in [−180, 180), and only the remainder fades. For example, 530
            // gives turns 360 and release 170, and weight 0 returns 360, so the pose unwinds at
            // most half a turn.
            if (!Double.isFinite(this.release)) {
                this.continuous = continuousAngle(this.continuous, target);
                this.turns = 360.0 * Math.floor((this.continuous + 180.0) / 360.0);
                this.release = this.continuous - this.turns;
            }
            return this.turns + this.release * weight;
        }
    }

    /**
     * Eases in over the first half of grip and eases out over back, starting after grip + swing +
     * hold. With grip 4, swing 2, hold 3 and back 5, tick 1 gives 0.5, ticks 2 to 9 give 1, and
     * tick 14 gives 0. Negative or non-finite ticks give 0.
     */
    public static double aimWeight(double animationTicks, int grip, int swing, int hold, int back) {
        if (!Double.isFinite(animationTicks) || animationTicks < 0.0) {
            return 0.0;
        }
        double acquire = smooth(0.0, grip * 0.5, animationTicks);
        double releaseStart = grip + swing + hold;
        double release = 1.0 - smooth(releaseStart, releaseStart + back, animationTicks);
        return acquire * release;
    }

    /**
     * Rises across the last 35% of grip and falls across swing, so it peaks exactly at tick grip.
     * With grip 10 and swing 4, it rises from 6.5 to 10 and is 0 again at 14.
     */
    public static double armAimWeight(double animationTicks, int grip, int swing) {
        if (!Double.isFinite(animationTicks) || animationTicks < 0.0) {
            return 0.0;
        }
        double acquire = smooth(grip * 0.65, grip, animationTicks);
        double release = 1.0 - smooth(grip, grip + swing, animationTicks);
        return acquire * release;
    }

    /**
     * Linear, clamped to 0..1: 45 degrees gives 0.5, anything from 90 up gives 1, and negative
     * values give 0.
     */
    public static double egoRootWeight(double cameraOffsetDegrees) {
        return Double.isFinite(cameraOffsetDegrees)
                ? Math.max(0.0, Math.min(1.0, cameraOffsetDegrees / 90.0))
                : 0.0;
    }

    /**
     * Uses 16 pixels per block, so 2 blocks at full weight give 32.
     */
    public static double egoArmPixels(double animationTicks, int grip, int swing, int hold, int back, double distanceBlocks) {
        return 16.0 * distanceBlocks * aimWeight(animationTicks, grip, swing, hold, back);
    }

    /**
     * Unlike aimWeight, the entry eases over grip + swing instead of half of grip. The release
     * uses the same back window.
     */
    public static double cameraOffset(double animationTicks, int grip, int swing, int hold, int back, double targetOffsetDegrees) {
        if (!Double.isFinite(animationTicks) || !Double.isFinite(targetOffsetDegrees) || animationTicks < 0.0) {
            return 0.0;
        }
        double entry = smooth(0.0, grip + swing, animationTicks);
        double release = 1.0 - smooth(grip + swing + hold, grip + swing + hold + back, animationTicks);
        return targetOffsetDegrees * entry * release;
    }

    /**
     * Piecewise linear: authoring ticks 0–3, 3–6, 6–9 and 9–14 stretch onto grip, swing, hold and
     * back, and later ticks pass 1:1. With grip 6, authoring tick 1.5 maps to 3.
     */
    public static double surfaceTick(double authoringTick, int grip, int swing, int hold, int back) {
        if (authoringTick <= 3.0) {
            return authoringTick * grip / 3.0;
        }
        if (authoringTick <= 6.0) {
            return grip + (authoringTick - 3.0) * swing / 3.0;
        }
        if (authoringTick <= 9.0) {
            return grip + swing + (authoringTick - 6.0) * hold / 3.0;
        }
        if (authoringTick <= 14.0) {
            return grip + swing + hold + (authoringTick - 9.0) * back / 5.0;
        }
        return grip + swing + hold + back + authoringTick - 14.0;
    }

    /**
     * Inverse of surfaceTick. With grip 4 and swing 2, tick 5 gives 3 + 1·3/2 = 4.5, and
     * surfaceTick(4.5) returns 5.
     */
    public static double surfaceAge(double animationTicks, int grip, int swing, int hold, int back) {
        if (animationTicks <= grip) {
            return animationTicks * 3.0 / grip;
        }
        if (animationTicks <= grip + swing) {
            return 3.0 + (animationTicks - grip) * 3.0 / swing;
        }
        if (animationTicks <= grip + swing + hold) {
            return 6.0 + (animationTicks - grip - swing) * 3.0 / hold;
        }
        if (animationTicks <= grip + swing + hold + back) {
            return 9.0 + (animationTicks - grip - swing - hold) * 5.0 / back;
        }
        return 14.0 + animationTicks - grip - swing - hold - back;
    }

    /**
     * Maps the profile's fadeEnd from authoring ticks into animation ticks and rounds up, giving a
     * whole tick count.
     */
    public static int surfaceLifetime(double fadeStartTick, double fadeEndTick, int grip, int swing, int hold, int back) {
        UroFoldGripGeometry.Profile profile = new UroFoldGripGeometry.Profile(
                1.0, 1.0, 0.0, 0.8, fadeStartTick, fadeEndTick
        );
        return (int) Math.ceil(surfaceTick(profile.fadeEnd(), grip, swing, hold, back));
    }
}
