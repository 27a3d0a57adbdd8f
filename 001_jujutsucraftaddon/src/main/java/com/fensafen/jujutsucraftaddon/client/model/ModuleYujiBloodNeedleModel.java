/*
 * Poses a blood needle's Geckolib bones each frame and exposes the same math publicly, so the rear
 * of the needle can be located in block units. Geometry and texture switch to the guard pair when
 * the entity asks for it. setCustomAnimations bends three tail bones with a travelling sine wave,
 * wobbles the vanes, cycles the sheath frames and scales the root. rearOffset and fillRearOffset
 * replay those tail bends, body scale, roll and root scale on a point at the tail tip. Root scale
 * comes from keyframe tables chosen by phase, multiplied by visual intensity and a movement-based
 * z stretch.
 */
package com.fensafen.jujutsucraftaddon.client.model;

import com.fensafen.jujutsucraftaddon.entity.ModuleYujiBloodNeedleEntity;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiVisualMath;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

public final class ModuleYujiBloodNeedleModel extends GeoModel<ModuleYujiBloodNeedleEntity> {
    private static final ResourceLocation MODEL = resource("geo/blood_needle.geo.json");
    private static final ResourceLocation TEXTURE = resource("textures/entity/blood_needle.png");
    private static final ResourceLocation ANIMATION = resource("animations/blood_needle.animation.json");
    private static final ResourceLocation GUARD_MODEL = resource("geo/blood_guard_needle.geo.json");
    private static final ResourceLocation GUARD_TEXTURE = resource("textures/entity/blood_guard_needle.png");

    public record RootScale(float x, float y, float z) {
    }
    /**
     * Row by row with SPAWN_SCALE, only z grows, from .3 to full length by age 3. Time arrays must
     * stay ascending and match their tables in length, because sample and rootScaleAxis index them
     * together.
     */
    private static final float[] SPAWN_TIMES = {0f, 1f, 2f, 3f};
    private static final float[][] SPAWN_SCALE = {{1f,1f,.3f},{1f,1f,.55f},{1f,1f,.85f},{1f,1f,1f}};
    /**
     * On a hit the needle bulges to 1.2 wide and .6 long at .5, then shrinks to .01 by phase age
     * 2.
     */
    private static final float[] HIT_TIMES = {0f, .5f, 1f, 2f};
    private static final float[][] HIT_SCALE = {{1f,1f,1f},{1.2f,1.2f,.6f},{.8f,.8f,.25f},{.01f,.01f,.01f}};
    private static final String[] TAILS = {"tail_near", "tail_mid", "tail_tip"};
    private static final String[] VANES = {"vane_0", "vane_1", "vane_2"};
    private static final String[] SHEATHS = {"sheath_a", "sheath_b"};
    private static final String[][] FRAMES = {
            {"sheath_a_0","sheath_a_1","sheath_a_2","sheath_a_3"},
            {"sheath_b_0","sheath_b_1","sheath_b_2","sheath_b_3"}
    };

    private static ResourceLocation resource(String path) {
        return new ResourceLocation("jujutsucraftaddon", path);
    }

    @Override public ResourceLocation getModelResource(ModuleYujiBloodNeedleEntity object) { return object.usesGuardAppearance() ? GUARD_MODEL : MODEL; }
    @Override public ResourceLocation getTextureResource(ModuleYujiBloodNeedleEntity object) { return object.usesGuardAppearance() ? GUARD_TEXTURE : TEXTURE; }
    @Override public ResourceLocation getAnimationResource(ModuleYujiBloodNeedleEntity object) { return ANIMATION; }

    /**
     * Phase 3 gives a uniform dissolve scale, phase 1 samples HIT_SCALE by phase age, and any
     * other phase samples SPAWN_SCALE by visual age. The result is multiplied by intensity, and z
     * is also multiplied by flightStretch.
     */
    public static RootScale rootScale(ModuleYujiBloodNeedleEntity entity, float partialTick) {
        final RootScale base;
        if (entity.getPhase() == 3) {
            float value = entity.getDissolveScale(partialTick);
            base = new RootScale(value, value, value);
        } else if (entity.getPhase() == 1) {
            base = sample(HIT_TIMES, HIT_SCALE, entity.getPhaseAge(partialTick));
        } else {
            base = sample(SPAWN_TIMES, SPAWN_SCALE, entity.getVisualAge(partialTick));
        }
        float visual = entity.getVisualIntensity();
        return new RootScale(base.x() * visual, base.y() * visual,
                base.z() * visual * flightStretch(entity));
    }

    /**
     * The distance d between the m_2018x_ values and the f_1985x_ fields becomes 1 + .28 * min(1,
     * d/4). For example, d = 2 gives 1.14, and any d of 4 or more caps the stretch at 1.28. Phases
     * other than 0 and 5 always return 1.
     */
    public static float flightStretch(ModuleYujiBloodNeedleEntity entity) {
        if (entity.getPhase() != 0 && entity.getPhase() != 5) return 1.0f;
        double x = entity.m_20185_() - entity.f_19854_;
        double y = entity.m_20186_() - entity.f_19855_;
        double z = entity.m_20189_() - entity.f_19856_;
        double delta = Math.sqrt(x * x + y * y + z * z);
        return (float) (1.0 + .28 * Math.min(1.0, delta / 4.0));
    }

    /**
     * Per-axis copy of rootScale that builds no record, so it must be kept in step with sample.
     * Phase 3 skips the stretch, which matches rootScale because flightStretch is 1 there.
     */
    public static float rootScaleAxis(ModuleYujiBloodNeedleEntity entity, float partialTick, int axis) {
        if (entity.getPhase() == 3)
            return entity.getDissolveScale(partialTick) * entity.getVisualIntensity();
        boolean hit = entity.getPhase() == 1;
        float[] times = hit ? HIT_TIMES : SPAWN_TIMES;
        float[][] values = hit ? HIT_SCALE : SPAWN_SCALE;
        float age = hit ? entity.getPhaseAge(partialTick) : entity.getVisualAge(partialTick);
        for (int i = 0; i < times.length - 1; i++) {
            if (age <= times[i + 1]) {
                float p = Mth.m_14036_((age - times[i]) / (times[i + 1] - times[i]), 0f, 1f);
                return Mth.m_14179_(p, values[i][axis], values[i + 1][axis])
                        * entity.getVisualIntensity()
                        * (axis == 2 ? flightStretch(entity) : 1f);
            }
        }
        return values[values.length - 1][axis] * entity.getVisualIntensity()
                * (axis == 2 ? flightStretch(entity) : 1f);
    }

    /**
     * At LOD 0 the phase advances by π/7.5 per unit of m_46467_() plus partialTick, so one sine
     * cycle takes 15 units. At any higher LOD it freezes. The .61 per stream index keeps
     * neighbouring needles out of step.
     */
    private static double flowPhase(ModuleYujiBloodNeedleEntity entity, float partialTick) {
        if (entity.getVisualLod() > 0)
            return entity.getStreamIndex() * .61;
        double worldTime = (entity.m_9236_().m_46467_() + partialTick) * Math.PI / 7.5;
        return worldTime + entity.getStreamIndex() * .61;
    }

    /**
     * Only phase 0 at LOD 0 pulses. All other cases return 1.
     */
    private static double speedPulse(ModuleYujiBloodNeedleEntity entity, float partialTick) {
        if (entity.getVisualLod() > 0 || entity.getPhase() != 0) return 1.0;
        double x = entity.m_20185_() - entity.f_19854_;
        double y = entity.m_20186_() - entity.f_19855_;
        double z = entity.m_20189_() - entity.f_19856_;
        double speed = Math.sqrt(x * x + y * y + z * z);
        return ModuleYujiVisualMath.needleSpeedPulse(
                entity.getVisualAge(partialTick), speed, entity.getStreamIndex());
    }

    /**
     * Amplitude grows from 5° to 8° to 12° toward the tip, and each segment lags .65 rad, so the
     * wave travels down the tail. At peak sine, segment 2 bends about .209 rad.
     */
    private static float tailAngle(ModuleYujiBloodNeedleEntity entity, float partialTick, int segment) {
        double amplitude = segment == 0 ? 5 : segment == 1 ? 8 : 12;
        double phase = flowPhase(entity, partialTick) - segment * .65;
        return (float) Math.toRadians(Math.sin(phase) * amplitude);
    }

    /**
     * Starts at z -22 and rotates about x through pivots at -17, -11 and -5, tip joint first, so
     * each parent carries its already-bent child. The result then goes through m_82542_ with the
     * body's flow and pulse factors, then the roll, then root scale, then m_82492_ with 10 × root
     * z, then m_82490_ with getQScale()/16.
     */
    public static Vec3 rearOffset(ModuleYujiBloodNeedleEntity entity, float partialTick) {
        Vec3 value = new Vec3(0, 0, -22);
        double[] pivots = {-5, -11, -17};
        for (int i = 2; i >= 0; i--) {
            double angle = tailAngle(entity, partialTick, i);
            double localZ = value.f_82481_ - pivots[i];
            double y = value.f_82480_ * Math.cos(angle) - localZ * Math.sin(angle);
            localZ = value.f_82480_ * Math.sin(angle) + localZ * Math.cos(angle) + pivots[i];
            value = new Vec3(value.f_82479_, y, localZ);
        }
        double flow = Math.sin(flowPhase(entity, partialTick));
        value = value.m_82542_((1 + .07 * flow) * speedPulse(entity, partialTick),
                (1 - .05 * flow) * speedPulse(entity, partialTick), 1.0);
        // x is still 0 at this point, so any sideways offset comes only from the roll.
        double roll = Math.toRadians(entity.getRoll(partialTick));
        value = new Vec3(value.f_82479_ * Math.cos(roll) - value.f_82480_ * Math.sin(roll),
                value.f_82479_ * Math.sin(roll) + value.f_82480_ * Math.cos(roll), value.f_82481_);
        RootScale root = rootScale(entity, partialTick);
        value = value.m_82542_(root.x(), root.y(), root.z());
        return value.m_82492_(0, 0, 10 * root.z()).m_82490_(entity.getQScale() / 16.0);
    }

    /**
     * output needs at least three slots. x stays 0 through the bends, so only y is scaled, and the
     * roll reduces to x = -y·sin, y = y·cos. In every phase, root z follows the spawn keyframes
     * and x/y use intensity alone.
     */
    public static void fillRearOffset(ModuleYujiBloodNeedleEntity entity, float partialTick,
                                      double[] output) {
        // Allocation-free approximation of rearOffset(); writes x, y, z into output.
        double x = 0;
        double y = 0;
        double z = -22;
        for (int i = 2; i >= 0; i--) {
            double pivot = i == 0 ? -5 : i == 1 ? -11 : -17;
            double amplitude = i == 0 ? 5 : i == 1 ? 8 : 12;
            double angle = Math.toRadians(Math.sin(
                    flowPhase(entity, partialTick) - i * .65) * amplitude);
            double relativeZ = z - pivot;
            double nextY = y * Math.cos(angle) - relativeZ * Math.sin(angle);
            z = y * Math.sin(angle) + relativeZ * Math.cos(angle) + pivot;
            y = nextY;
        }
        double pulse = Math.sin(flowPhase(entity, partialTick));
        y *= (1 - .05 * pulse) * speedPulse(entity, partialTick);
        double roll = Math.toRadians(entity.getRoll(partialTick));
        x = -y * Math.sin(roll);
        y *= Math.cos(roll);
        double age = entity.getVisualAge(partialTick);
        // Age 1.5 gives .55 + .30 × .5 = .70. Ages of 3 or more give 1, and negative ages stay at
        // .3 because of the max.
        double rootZ = age <= 1 ? .3 + .25 * Math.max(0, age)
                : age <= 2 ? .55 + .30 * (age - 1)
                : age <= 3 ? .85 + .15 * (age - 2) : 1;
        double multiplier = entity.getVisualIntensity()
                * entity.getQScale() / 16.0F;
        output[0] = x * multiplier;
        output[1] = y * multiplier;
        output[2] = (z - 10) * rootZ * multiplier * flightStretch(entity);
    }

    /**
     * Picks the first segment whose end time is at least age and blends its two rows by p, the
     * elapsed fraction passed through m_14036_ with bounds 0 and 1. Ages past the last time return
     * the final row. For example, HIT age .75 falls in segment .5–1 with p = .5.
     */
    private static RootScale sample(float[] times, float[][] values, float age) {
        for (int i = 0; i < times.length - 1; i++) {
            if (age <= times[i + 1]) {
                float p = Mth.m_14036_((age - times[i]) / (times[i+1] - times[i]), 0f, 1f);
                return new RootScale(Mth.m_14179_(p, values[i][0], values[i + 1][0]),
                        Mth.m_14179_(p, values[i][1], values[i + 1][1]), Mth.m_14179_(p, values[i][2], values[i + 1][2]));
            }
        }
        float[] last = values[values.length - 1];
        return new RootScale(last[0], last[1], last[2]);
    }

    @Override
    public void setCustomAnimations(ModuleYujiBloodNeedleEntity animatable, long instanceId, AnimationState<ModuleYujiBloodNeedleEntity> animationState) {
        float partial = animationState.getPartialTick();
        double flow = Math.sin(flowPhase(animatable, partial));

        // The x and y scales move in opposite directions with the flow sine, both times the speed
        // pulse. Bones that are not found are skipped.
        CoreGeoBone body = getAnimationProcessor().getBone("body");
        if (body != null) {
            body.setRotX(0);
            body.setRotY(0);
            body.setRotZ((float) Math.toRadians(animatable.getRoll(partial)));
            body.setScaleX((float) ((1 + .07 * flow) * speedPulse(animatable, partial)));
            body.setScaleY((float) ((1 - .05 * flow) * speedPulse(animatable, partial)));
            body.setScaleZ(1f);
        }

        for (int i = 0; i < TAILS.length; i++) {
            float bend = tailAngle(animatable, partial, i);
            CoreGeoBone tail = getAnimationProcessor().getBone(TAILS[i]);
            if (tail != null) {
                tail.setRotX(bend);
                tail.setRotY(0);
                tail.setRotZ(0);
            }
        }

        // The vanes sit 120° apart, a third of a cycle out of phase. Each tilts up to 8° and
        // wobbles its orbit angle by up to 4°.
        for (int i = 0; i < 3; i++) {
            double phase = Math.sin(flowPhase(animatable, partial) - i * Math.PI * 2 / 3);
            float tilt = (float) Math.toRadians(phase * 8);
            float orbit = (float) Math.toRadians(i * 120 + phase * 4);
            CoreGeoBone vane = getAnimationProcessor().getBone(VANES[i]);
            if (vane != null) {
                vane.setRotX(tilt);
                vane.setRotY(0);
                vane.setRotZ(orbit);
            }
        }

        // The cast binds before %, so the whole part of the visual age picks the frame, and
        // partialTick 0 keeps it from changing within a tick. For example, age 6.7 shows frame 2.
        int revolver = (int) animatable.getVisualAge(0) % 4;
        // A value below .5 hides every sheath frame.
        boolean versionEnabled = GameChangeManager.getValue(
                "module_yuji.multi_piercing_blood.sheath_enabled", 1.0) >= .5;
        // The scale is relative to getQScale() and is 30% larger while visual age is under 1.
        float sheathScale = animatable.getSheathScale() / animatable.getQScale()
                * (animatable.getVisualAge(partial) < 1 ? 1.3f : 1f);
        for (int plane = 0; plane < SHEATHS.length; plane++) {
            CoreGeoBone sheath = getAnimationProcessor().getBone(SHEATHS[plane]);
            if (sheath != null) {
                sheath.setScaleX(sheathScale);
                sheath.setScaleY(sheathScale);
                sheath.setScaleZ(sheathScale);
            }
            for (int frame = 0; frame < 4; frame++) {
                boolean hidden = !versionEnabled || frame != revolver;
                CoreGeoBone bone = getAnimationProcessor().getBone(FRAMES[plane][frame]);
                if (bone != null) bone.setHidden(hidden);
            }
        }

        // The root is scaled last, per axis, using the same keyframes as rootScale.
        CoreGeoBone root = getAnimationProcessor().getBone("root");
        if (root != null) {
            root.setScaleX(rootScaleAxis(animatable, partial, 0));
            root.setScaleY(rootScaleAxis(animatable, partial, 1));
            root.setScaleZ(rootScaleAxis(animatable, partial, 2));
        }
    }
}
