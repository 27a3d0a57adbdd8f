/*
 * Fixed tick marks for the scene's step, lift, net, fade, quiet, collapse and recovery phases,
 * plus helpers that push the fade, quiet and collapse ticks later as the expansion grows.
 */
package com.fensafen.jujutsucraftaddon.util;

/**
 * Lifecycle tick coordinates for the Radial Domain scene.
 */
public final class ModuleYujiRadialTimeline {
    public static final int STEP_START_TICK = 14;
    public static final int STEP_END_TICK = 19;
    public static final int FOOT_PLANT_TICK = 20;
    public static final int LIFT_TICKS = 10;
    public static final int HOVER_HOLD_TICKS = 4;
    public static final int NET_START_TICK = 34;
    public static final int VISUAL_FADE_TICKS = 2;
    public static final int QUIET_TICKS = 8;
    public static final int RECOVERY_START_TICK = 54;

    public static final int ANIMATION_END_TICK = 64;
    public static final int MAX_COLLAPSE_TICKS = 40;
    public static final int DEFAULT_EXPANSION_TICKS = 10;
    public static final int MIN_EXPANSION_TICKS = 2;
    public static final int MAX_EXPANSION_TICKS = 20;
    public static final int ANIMATION_RETURN_TICKS = 3;
    /**
     * 64 + 3 = 67.
     */
    public static final int SCENE_END_TICK = ANIMATION_END_TICK + ANIMATION_RETURN_TICKS;

    private ModuleYujiRadialTimeline() {}

    public static int clampExpansionTicks(int expansionTicks) {
        // Keeps expansion within 2–20 ticks so the phases derived from it stay in a fixed range.
        return Math.max(MIN_EXPANSION_TICKS, Math.min(MAX_EXPANSION_TICKS, expansionTicks));
    }

    public static int fadeStartTick(int expansionTicks) {
        // With the default expansion of 10, fade starts at 44, quiet at 46 and collapse at 54, the
        // same tick as RECOVERY_START_TICK; the largest expansion, 20, moves collapse to 64.
        return NET_START_TICK + clampExpansionTicks(expansionTicks);
    }

    public static int quietStartTick(int expansionTicks) {
        return fadeStartTick(expansionTicks) + VISUAL_FADE_TICKS;
    }

    public static int collapseTick(int expansionTicks) {
        return quietStartTick(expansionTicks) + QUIET_TICKS;
    }
}
