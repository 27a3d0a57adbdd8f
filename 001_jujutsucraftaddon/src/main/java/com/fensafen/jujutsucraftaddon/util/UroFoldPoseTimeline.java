/*
 * Maps the elapsed age of a grip, swing, hold, rest sequence onto a fixed 0–18 clip timeline and
 * names the current phase.
 */
package com.fensafen.jujutsucraftaddon.util;

public final class UroFoldPoseTimeline {
    private UroFoldPoseTimeline() {
    }

    /**
     * Grip spans clip 0–3, swing 3–6, hold 6–13 and rest 13–18, capped at 18. Math.max(1, …) keeps
     * a zero-length phase from dividing by zero. Because the boundary tests are strict, an age
     * exactly on a boundary counts toward the next phase, as in phase.
     */
    public static double clipTick(double age, int grip, int swing, int hold, int rest) {
        age = Math.max(0.0, age);
        if (age < grip) {
            return age * 3.0 / Math.max(1, grip);
        }
        age -= grip;
        if (age < swing) return 3.0 + age * 3.0 / Math.max(1, swing);
        age -= swing;
        if (age < hold) return 6.0 + age * 7.0 / Math.max(1, hold);
        age -= hold;
        return Math.min(18.0, 13.0 + age * 5.0 / Math.max(1, rest));
    }

    public static String phase(double age, int grip, int swing, int hold, int rest) {
        if (age < 0.0) return "READY";
        if (age < grip) return "GRIP";
        if (age < grip + swing) return "SWING";
        if (age < grip + swing + hold) return "HOLD";
        if (age < grip + swing + hold + rest) return "RETURN";
        return "REST";
    }
}
