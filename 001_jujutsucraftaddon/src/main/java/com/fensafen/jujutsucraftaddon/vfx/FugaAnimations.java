/*
 * Builds two PlayerAnimator keyframe animations during class initialization and exposes them as
 * constants. The charge animation samples FugaApprovedBodyMotion once per tick for the head and
 * both arms, and it loops back to FULL_DRAW. The release animation samples FugaFx.FugaReleasePlan
 * for every tick through RELEASE_END. For each tick it passes each arm through
 * FugaChargeChoreography.continuous along with the previous tick's result, then keys rotation,
 * pivot, drop, bend and balance values. Both animations come from builder, so they share disabled
 * legs and an extra "fuga_balance" part.
 */
package com.fensafen.jujutsucraftaddon.vfx;

import dev.kosmx.playerAnim.core.data.AnimationFormat;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Ease;

/**
 * Two PlayerAnimator-core animations, built programmatically:
 * fuga_charge (looping) and fuga_release (one-shot).
 */
public final class FugaAnimations {
    private FugaAnimations() {}

    private static float rad(float deg) { return (float) Math.toRadians(deg); }

    /**
     * Writes one keyframe per rotation axis at tick t, converting the degree inputs to radians
     * before storing them.
     */
    private static void key(KeyframeAnimation.StateCollection part, int t,
                            float pitch, float yaw, float roll, Ease ease) {
        part.pitch.addKeyFrame(t, rad(pitch), ease);
        part.yaw.addKeyFrame(t, rad(yaw), ease);
        part.roll.addKeyFrame(t, rad(roll), ease);
    }

    /** Adds bend and bend-direction keys, only when the part has bend channels. */
    private static void bend(KeyframeAnimation.StateCollection part, int t, float bendDeg, float direction, Ease ease) {
        // Parts without both bend channels are skipped without error, so callers can pass any
        // part.
        if (part.bend != null && part.bendDirection != null) {
            part.bend.addKeyFrame(t, bendDeg, ease, 0, true);
            part.bendDirection.addKeyFrame(t, direction, ease, 0, true);
        }
    }

    /**
     * Keys one upper-body pose at tick t. Each arm gets pitch, yaw and roll. The body's rotation
     * is zeroed and only its bend is set, to bp. The torso carries the yaw by.
     */
    private static void pose(KeyframeAnimation.AnimationBuilder b, int t,
                             float rp, float ry, float rr,
                             float lp, float ly, float lr,
                             float hp, float hy,
                             float bp, float by, Ease ease) {
        key(b.rightArm, t, rp, ry, rr, ease);
        key(b.leftArm, t, lp, ly, lr, ease);
        // The head trails the arms by two ticks, clamped inside the animation.
        int headTick = t == b.endTick ? t : Math.min(t + 2, b.endTick - 1);
        // Example with endTick 28: t = 5 keys the head at 7, t = 26 and t = 27 both key it at 27,
        // and t = 28 keys it at 28, so the last head key still lands on the end tick.
        key(b.head, headTick, hp, hy, 0, ease);
        key(b.body, t, 0, 0, 0, ease);
        bend(b.body, t, bp, 0, ease);
        key(b.torso, t, 0, by, 0, ease);
    }

    /**
     * Divides by 16 to turn pixels into the body's vertical offset in blocks.
     */
    private static void height(KeyframeAnimation.AnimationBuilder b, int t, float px, Ease ease) {
        b.body.y.addKeyFrame(t, px / 16f, ease);
    }

    /**
     * Spans ticks 0 to end, with stopTick one past end. Looping animations return to FULL_DRAW and
     * one-shots return to 0. Both leg parts are disabled.
     */
    private static KeyframeAnimation.AnimationBuilder builder(String name, int end, boolean loop) {
        var b = new KeyframeAnimation.AnimationBuilder(AnimationFormat.JSON_EMOTECRAFT);
        b.name = name;
        b.beginTick = 0;
        b.endTick = end;
        b.stopTick = end + 1;
        b.isLooped = loop;
        // Looping animations restart from FULL_DRAW.
        b.returnTick = loop ? FULL_DRAW : 0;
        b.rightLeg.setEnabled(false);
        b.leftLeg.setEnabled(false);
        // balance() fetches this part by the same name, so it must be created here with zero
        // defaults before any balance key is added.
        b.getOrCreateNewPart("fuga_balance", 0f, 0f, 0f, 0f, 0f, 0f, false);
        return b;
    }

    public static final int IGNITION = 5, IGNITION_PUNCH = 10;
    public static final int WHIP_START = 24, WHIP_MIDDLE = 30, WHIP_END = 36;
    public static final int GATHER_START = 36, GATHER_END = 92, BURST = 104, BURST_END = 114;
    public static final int FORM_START = 114, FORM_END = 130;
    public static final int TIGHT_DRAW = (int) Math.round(FugaApprovedBodyMotion.totalTicks() - 20.0);
    /**
     * Both values are rounded to the nearest tick. If the motion lasts 140.0 ticks, FULL_DRAW is
     * 120 and LOOP_END is 160.
     */
    public static final int FULL_DRAW = (int) Math.round(FugaApprovedBodyMotion.totalTicks() - 20.0);
    public static final int LOOP_END = (int) Math.round(FugaApprovedBodyMotion.totalTicks()) + 20;
    public static final int RELEASE_SNAP = 2, RELEASE_HOLD = 14, RELEASE_END = 28;

    /**
     * These constants are declared after the timing constants because builder and the sampling
     * loops read FULL_DRAW and LOOP_END, which are only set at class initialization.
     */
    public static final KeyframeAnimation FUGA_CHARGE = charge();
    public static final KeyframeAnimation FUGA_RELEASE = release();

    private static KeyframeAnimation charge() {
        return reviewedChargeClock();
    }

    private static KeyframeAnimation reviewedChargeClock() {
        // With LOOP_END 160, the end tick is 159 and the loop writes 160 frames. Playback then
        // jumps back to FULL_DRAW (120) and replays the last 40 ticks.
        var b = builder("fuga_body_review_r31", LOOP_END - 1, true);
        for (int t = 0; t < LOOP_END; t++) {
            var p = FugaApprovedBodyMotion.sample(t, false);
            // Only pitch and yaw come from the sampled pose; roll is fixed at 0, and the body,
            // torso and bend channels are left unkeyed.
            key(b.head, t, (float) p.head().pitchDeg(), (float) p.head().yawDeg(), 0f, Ease.LINEAR);
            key(b.rightArm, t, (float) p.rightArm().pitchDeg(), (float) p.rightArm().yawDeg(), 0f, Ease.LINEAR);
            key(b.leftArm, t, (float) p.leftArm().pitchDeg(), (float) p.leftArm().yawDeg(), 0f, Ease.LINEAR);
        }
        return b.build();
    }

    /**
     * The x pivot comes from pivotX, which depends on the side; y and z are read straight from the
     * arm pose.
     */
    private static void pivot(KeyframeAnimation.StateCollection part, int t,
                              FugaFx.FugaChargeChoreography.Arm pose, boolean right) {
        part.x.addKeyFrame(t, FugaFx.FugaChargeChoreography.pivotX(pose, right), Ease.LINEAR);
        part.y.addKeyFrame(t, pose.pivotY(), Ease.LINEAR);
        part.z.addKeyFrame(t, pose.pivotZ(), Ease.LINEAR);
    }

    private static KeyframeAnimation release() {
        var b = builder("fuga_release", RELEASE_END, false);
        var held = FugaFx.FugaReleasePlan.releasePose(0f);
        // pose() writes head keys two ticks late, so the head needs its own key at tick 0 taken
        // from the plan's tick-0 pose.
        key(b.head, 0, held.headPitch(), held.headYaw(), 0, Ease.LINEAR);
        // Starts as null, so continuous gets no predecessor on tick 0.
        var previousRight = (FugaFx.FugaChargeChoreography.Arm) null;
        var previousLeft = (FugaFx.FugaChargeChoreography.Arm) null;

        // The bound is inclusive: RELEASE_END 28 gives 29 frames, ticks 0 to 28, matching the
        // builder's endTick.
        for (int t = 0; t <= RELEASE_END; t++) {
            var p = FugaFx.FugaReleasePlan.releasePose(t);
            // Each tick's arm is resolved against the arm kept from the tick before, so these
            // previous values must be updated in order, tick by tick.
            var right = FugaFx.FugaChargeChoreography.continuous(previousRight, p.rightArm());
            var left = FugaFx.FugaChargeChoreography.continuous(previousLeft, p.leftArm());
            previousRight = right;
            previousLeft = left;
            pose(b, t, right.pitch(), right.yaw(), right.roll(), left.pitch(), left.yaw(), left.roll(),
                    p.headPitch(), p.headYaw(), 0, p.torsoYaw(), Ease.LINEAR);
            pivot(b.rightArm, t, right, true);
            pivot(b.leftArm, t, left, false);
            // The torso and head receive the same drop, so they move down together.
            b.torso.y.addKeyFrame(t, p.modelDropPixels(), Ease.LINEAR);
            b.head.y.addKeyFrame(t, p.modelDropPixels(), Ease.LINEAR);
            height(b, t, 0f, Ease.LINEAR);
            // Bend direction is fixed at 180 for both arms; only the bend amount follows the plan.
            bend(b.rightArm, t, right.bend(), 180f, Ease.LINEAR);
            bend(b.leftArm, t, left.bend(), 180f, Ease.LINEAR);
            balance(b, t, FugaFx.FugaBalance.release(t));
        }
        return b.build();
    }

    /**
     * Stores a balance sample in the position channels of the "fuga_balance" part: knee in x, roll
     * in y and step in z. Any code that reads that part must use this mapping.
     */
    private static void balance(KeyframeAnimation.AnimationBuilder b, int t,
                                FugaFx.FugaBalance.Sample sample) {
        var part = b.getOrCreatePart("fuga_balance");
        part.x.addKeyFrame(t, sample.knee(), Ease.LINEAR);
        part.y.addKeyFrame(t, sample.roll(), Ease.LINEAR);
        part.z.addKeyFrame(t, sample.step(), Ease.LINEAR);
    }
}
