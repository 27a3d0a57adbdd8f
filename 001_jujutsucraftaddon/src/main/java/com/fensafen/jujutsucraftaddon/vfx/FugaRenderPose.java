/*
 * Turns a playback time and the viewer's yaw and pitch into arm, torso, hip, lean and balance
 * values for a charge or release pose. transform then hands these out as per-part vectors that
 * either replace the animation's own values or pass them through. sample prefers a measured body
 * pose and otherwise falls back to an aimed legacy pose, and releaseSample builds the aimed
 * release pose. Both aimed paths pass their arms through continuous against a per-aim reference
 * table, built once from every integer key and held in a small LRU cache.
 */
package com.fensafen.jujutsucraftaddon.vfx;

import com.fensafen.jujutsucraftaddon.vfx.FugaFx.FugaBalance;
import com.fensafen.jujutsucraftaddon.vfx.FugaFx.FugaChargeChoreography;
import com.fensafen.jujutsucraftaddon.vfx.FugaFx.FugaMeasuredBodyPose;
import com.fensafen.jujutsucraftaddon.vfx.FugaFx.FugaPosturePlan;
import com.fensafen.jujutsucraftaddon.vfx.FugaFx.FugaReleasePlan;
import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.core.util.Vec3f;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Composes the charge and release body pose with a view-aimed head-look correction. */
public final class FugaRenderPose {
    private FugaRenderPose() {}
    /**
     * Record equality compares the exact float yaw and pitch, so any change in view angle builds a
     * new table instead of reusing a near one.
     */
    private record Aim(float yaw, float pitch) {}
    /**
     * Angles are in degrees and transform converts them to radians; balance values and arm pivots
     * pass through unconverted.
     */
    public record Sample(FugaChargeChoreography.Arm rightArm, FugaChargeChoreography.Arm leftArm,
            float torsoYaw, FugaBalance.Sample balance, boolean measured, float lean, float hipYaw) {
        /**
         * The shorter constructors fill defaults: not measured, zero lean, hip yaw equal to torso
         * yaw, and a zero balance sample.
         */
        public Sample(FugaChargeChoreography.Arm r, FugaChargeChoreography.Arm l, float torso, FugaBalance.Sample balance, boolean measured) { this(r, l, torso, balance, measured, 0.0F, torso); }
        public Sample(FugaChargeChoreography.Arm right, FugaChargeChoreography.Arm left, float torso, FugaBalance.Sample balance) { this(right, left, torso, balance, false); }
        public Sample(FugaChargeChoreography.Arm right, FugaChargeChoreography.Arm left, float torso) { this(right, left, torso, new FugaBalance.Sample(0.0F, 0.0F)); }
    }
    /**
     * Holds one authored charge pose for each integer time from 0 to 130, filled in the static
     * block below.
     */
    private static final FugaChargeChoreography.Pose[] CHARGE_KEYS =
            new FugaChargeChoreography.Pose[131];
    /**
     * Release keys cover integer times 0 to 28, the range that releaseSample and headRotation
     * clamp release time to.
     */
    private static final FugaChargeChoreography.Pose[] RELEASE_KEYS =
            new FugaChargeChoreography.Pose[29];
    /**
     * Charge and release use separate caches because the same aim yields different tables for
     * each.
     */
    private static final Map<Aim, FugaChargeChoreography.Arm[][]> CHARGE_REFERENCES = referencesCache();
    private static final Map<Aim, FugaChargeChoreography.Arm[][]> RELEASE_REFERENCES = referencesCache();
    static {
        for (int i = 0; i < CHARGE_KEYS.length; i++) CHARGE_KEYS[i] = FugaChargeChoreography.pose(i);
        for (int i = 0; i < RELEASE_KEYS.length; i++) RELEASE_KEYS[i] = FugaReleasePlan.releasePose(i);
    }
    // Access-ordered LRU cache holding the 16 most recently used aim directions.
    private static Map<Aim, FugaChargeChoreography.Arm[][]> referencesCache() {
        return Collections.synchronizedMap(new LinkedHashMap<Aim, FugaChargeChoreography.Arm[][]>(16, 0.75F, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<Aim, FugaChargeChoreography.Arm[][]> entry) { return size() > 16; }
        });
    }
    /**
     * Returns the cached aimed arm pair for the key at the integer part of time, building the
     * whole table for this aim on first use.
     */
    private static FugaChargeChoreography.Arm[] reference(float time, float yaw, float pitch, boolean release) {
        Map<Aim, FugaChargeChoreography.Arm[][]> cache = release ? RELEASE_REFERENCES : CHARGE_REFERENCES;
        FugaChargeChoreography.Arm[][] keys = cache.computeIfAbsent(new Aim(yaw, pitch), aim -> {
            FugaChargeChoreography.Pose[] authored = release ? RELEASE_KEYS : CHARGE_KEYS;
            FugaChargeChoreography.Arm[][] result = new FugaChargeChoreography.Arm[authored.length][2];
            FugaChargeChoreography.Arm previousRight = null, previousLeft = null;
            for (int i = 0; i < authored.length; i++) {
                float weight = release ? FugaReleasePlan.releaseAimWeight(i) : FugaChargeChoreography.sample(i).aimWeight();
                FugaChargeChoreography.Pose pose = authored[i];
                FugaChargeChoreography.Arm right = release ? FugaReleasePlan.aimedReleaseArm(pose.rightArm(), true, i, yaw, pitch)
                        : FugaChargeChoreography.aimedArm(pose.rightArm(), true, yaw, pitch, weight);
                FugaChargeChoreography.Arm left = release ? FugaReleasePlan.aimedReleaseArm(pose.leftArm(), false, i, yaw, pitch)
                        : FugaChargeChoreography.aimedArm(pose.leftArm(), false, yaw, pitch, weight);
                // Each key is passed through continuous against the key before it, so the table
                // forms one unbroken chain; the first key gets null as its predecessor.
                result[i][0] = previousRight = FugaChargeChoreography.continuous(previousRight, right);
                result[i][1] = previousLeft = FugaChargeChoreography.continuous(previousLeft, left);
            }
            return result;
        });
        // Floors time and clamps it to the last key, so charge time 5.7 reads key 5 and charge
        // time 200 reads key 130.
        return keys[Math.min(keys.length - 1, (int) Math.floor(time))];
    }
    /**
     * Order matters: the hip, body, balance and torso cases must run before the arm filter, or
     * they would fall through to the delegated value.
     */
    public static Vec3f transform(Sample frame, String part, TransformType type, Vec3f delegated) {
        // Hip yaw travels in the x slot of a position on a pseudo part, not as a real translation.
        if (part.equals("fuga_hip_yaw") && type == TransformType.POSITION) return new Vec3f(rad(frame.hipYaw()), 0.0F, 0.0F);
        if (frame.measured() && part.equals("body") && type == TransformType.BEND)
            return new Vec3f(0.0F, rad(frame.lean()), 0.0F);
        // Knee, roll and step are packed into x, y and z as they are, with no conversion.
        if (part.equals("fuga_balance") && type == TransformType.POSITION)
            return new Vec3f(frame.balance().knee(), frame.balance().roll(), frame.balance().step());
        // Only the torso's yaw is replaced; its keyed pitch and roll are kept from the delegated
        // value.
        if (type == TransformType.ROTATION && part.equals("torso")) return new Vec3f(delegated.getX(), rad(frame.torsoYaw()), delegated.getZ());
        // Any other part, and any transform type besides rotation, bend and position, returns the
        // animation's own value.
        if ((type != TransformType.ROTATION && type != TransformType.BEND && type != TransformType.POSITION)
                || (!part.equals("leftArm") && !part.equals("rightArm"))) return delegated;
        FugaChargeChoreography.Arm arm = part.equals("rightArm") ? frame.rightArm() : frame.leftArm();
        if (type == TransformType.POSITION) return new Vec3f(arm.pivotX(), arm.pivotY(), arm.pivotZ());
        // The bend axis is fixed at pi, and the bend amount goes in y.
        if (type == TransformType.BEND) return new Vec3f((float) Math.PI, rad(arm.bend()), 0.0F);
        return new Vec3f(rad(arm.pitch()), rad(arm.yaw()), rad(arm.roll()));
    }
    /** Slim-model variant that shifts the unmeasured arm pivot by half a pixel along the arm's orientation. */
    public static Vec3f transform(Sample frame, String part, TransformType type, Vec3f delegated,
            boolean slim) {
        Vec3f result = transform(frame, part, type, delegated);
        if (!frame.measured() && slim && type == TransformType.POSITION
                && (part.equals("rightArm") || part.equals("leftArm"))) {
            FugaChargeChoreography.Arm arm = part.equals("rightArm") ? frame.rightArm() : frame.leftArm();
            // Shifts the pivot half a unit along the arm's direction. At yaw 0 and roll 0 the
            // right arm moves by -0.5 in x and the left by +0.5.
            float delta = part.equals("rightArm") ? -0.5F : 0.5F;
            double yaw = Math.toRadians(arm.yaw()), roll = Math.toRadians(arm.roll());
            return new Vec3f(result.getX() + delta * (float) (Math.cos(roll) * Math.cos(yaw)),
                    result.getY() + delta * (float) (Math.sin(roll) * Math.cos(yaw)),
                    result.getZ() - delta * (float) Math.sin(yaw));
        }
        return result;
    }
    /**
     * Blends the view rotation in base with the keyed head rotation. Keyed yaw and roll are always
     * added in full, and keyed pitch is reduced while aiming at steep pitches.
     */
    public static Vec3f headRotation(float time, boolean release, Vec3f base, Vec3f keyed) {
        time = Float.isFinite(time) ? Math.max(0.0F, release ? Math.min(28.0F, time) : time) : 0.0F;
        float aim = release ? 1.0F : FugaChargeChoreography.sample(time).aimWeight();
        // Inverted smoothstep over the first six time units: 1 at time 0, 0.5 at time 3, and 0
        // from time 6 on. look therefore follows the view at the start, fades, then rises again
        // with the aim weight.
        float early = Math.max(0.0F, Math.min(1.0F, time / 6.0F));
        early = 1.0F - early * early * (3.0F - 2.0F * early);
        float look = release ? 1.0F : Math.max(early, aim);
        // The ratio is the view pitch compared with 30 degrees, clamped to 1. At 15 degrees and
        // aim 1, keyed pitch is halved; at 30 degrees or more, it is dropped.
        float pitchRatio = Math.max(0.0F, Math.min(1.0F, Math.abs(base.getX()) / rad(30.0F)));
        float authoredPitch = keyed.getX() * (1.0F - aim * pitchRatio);
        return new Vec3f(base.getX() * look + authoredPitch, base.getY() * look + keyed.getY(),
                base.getZ() * look + keyed.getZ());
    }
    private static float rad(float degrees) { return (float) Math.toRadians(degrees); }
    public static Sample sample(float time, float viewYaw, float viewPitch) {
        return sample(time, viewYaw, viewPitch, false);
    }
    /**
     * The slim flag reaches only the measured pose. A measured sample ignores view yaw and pitch
     * and takes its lean and hip yaw from the posture plan.
     */
    public static Sample sample(float time, float viewYaw, float viewPitch, boolean slim) {
        time = Float.isFinite(time) ? Math.max(0.0F, time) : 0.0F;
        FugaChargeChoreography.Pose measured =
                FugaMeasuredBodyPose.forming(time, slim, FugaChargeChoreography.pose(time));
        if (measured != null) {
            // A measured body pose takes precedence over the aimed legacy sample.
            return new Sample(measured.rightArm(), measured.leftArm(), measured.torsoYaw(),
                    FugaBalance.charge(time), true, FugaPosturePlan.value(time, 3),
                    FugaPosturePlan.value(time, 2));
        }
        return legacySample(time, viewYaw, viewPitch);
    }
    /**
     * Non-finite inputs become 0 so the cache key and the trigonometry in the aimed arms stay
     * finite.
     */
    private static Sample legacySample(float time, float viewYaw, float viewPitch) {
        time = Float.isFinite(time) ? Math.max(0.0F, time) : 0.0F;
        viewYaw = Float.isFinite(viewYaw) ? viewYaw : 0.0F;
        viewPitch = Float.isFinite(viewPitch) ? viewPitch : 0.0F;
        FugaChargeChoreography.Pose pose = FugaChargeChoreography.pose(time);
        float weight = FugaChargeChoreography.sample(time).aimWeight();
        FugaChargeChoreography.Arm right = FugaChargeChoreography.aimedArm(pose.rightArm(), true, viewYaw, viewPitch, weight);
        FugaChargeChoreography.Arm left = FugaChargeChoreography.aimedArm(pose.leftArm(), false, viewYaw, viewPitch, weight);
        // The arms aimed at the exact time are made continuous with the cached key at the floored
        // time, so they follow the same branch as the key chain.
        FugaChargeChoreography.Arm[] reference = reference(time, viewYaw, viewPitch, false);
        right = FugaChargeChoreography.continuous(reference[0], right);
        left = FugaChargeChoreography.continuous(reference[1], left);
        // View yaw is added in proportion to the aim weight; weight 0.5 with view yaw 40 adds 20
        // degrees to the authored torso yaw.
        return new Sample(right, left, pose.torsoYaw() + viewYaw * weight,
                FugaBalance.charge(time));
    }
    public static Sample releaseSample(float time, float viewYaw, float viewPitch) {
        // Clamped to 28, the last release key, so the reference lookup and the release plan agree
        // on range.
        time = Float.isFinite(time) ? Math.max(0.0F, Math.min(28.0F, time)) : 0.0F;
        FugaChargeChoreography.Pose pose = FugaReleasePlan.releasePose(time);
        FugaChargeChoreography.Arm right = FugaReleasePlan.aimedReleaseArm(pose.rightArm(), true, time, viewYaw, viewPitch);
        FugaChargeChoreography.Arm left = FugaReleasePlan.aimedReleaseArm(pose.leftArm(), false, time, viewYaw, viewPitch);
        FugaChargeChoreography.Arm[] reference = reference(time, viewYaw, viewPitch, true);
        right = FugaChargeChoreography.continuous(reference[0], right);
        left = FugaChargeChoreography.continuous(reference[1], left);
        // The torso turns toward the view by the release aim weight at this time, and the balance
        // comes from the release curve.
        return new Sample(right, left, pose.torsoYaw() + viewYaw * FugaReleasePlan.releaseAimWeight(time),
                FugaBalance.release(time));
    }
}
