package com.fensafen.jujutsucraftaddon.vfx;

import com.mojang.logging.LogUtils;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import org.slf4j.Logger;

final class FugaFx {
    static final Logger LOGGER = LogUtils.getLogger();

    private FugaFx() {}

    enum VfxBlend { ALPHA, ADDITIVE, SOFT_ADD, DISTORTION }

    static ShaderInstance shader;

    static ShaderInstance alphaShader;
    static ShaderInstance softShader;
    static ShaderInstance distortShader;

    /**
     * Covers every VfxBlend. Returns whatever the field currently holds, which is null until
     * assigned.
     */
    static ShaderInstance vfxShader(VfxBlend mode) {
        return switch (mode) {
            case ALPHA -> alphaShader;
            case SOFT_ADD -> softShader;
            case DISTORTION -> distortShader;
            case ADDITIVE -> shader;
        };
    }

    /** Hand and elbow positions: client players use {@link FugaBodyPose}, other entities a fixed body offset. */
    static final class FugaPose {
        static Vec3 handPosition(LivingEntity p, HumanoidArm arm, float pt) {
            return p instanceof AbstractClientPlayer c
                    ? FugaBodyPose.handPosition(c, arm, pt).m_82549_(ego(p, pt))
                    : point(p, arm, pt, true);
        }

        static Vec3 elbowPosition(LivingEntity p, HumanoidArm arm, float pt) {
            return p instanceof AbstractClientPlayer c
                    ? FugaBodyPose.elbowPosition(c, arm, pt).m_82549_(ego(p, pt))
                    : point(p, arm, pt, false);
        }

        // Pushes the point forward when this entity is the first-person camera.
        private static Vec3 ego(LivingEntity p, float pt) {
            Minecraft mc = Minecraft.m_91087_();
            // Offset is 1.5 blocks along the interpolated view vector, and only for the camera
            // entity in first person. Every other case adds the zero vector.
            return p == mc.m_91288_() && mc.f_91066_.m_92176_().m_90612_()
                    ? p.m_20252_(pt).m_82490_(1.5) : Vec3.f_82478_;
        }

        /**
         * In the fallback pose the hand and elbow differ only by 0.2 along the view vector, so
         * this yields the view direction.
         */
        static Vec3 palmDirection(LivingEntity p, HumanoidArm arm, float pt) {
            return handPosition(p, arm, pt).m_82546_(elbowPosition(p, arm, pt)).m_82541_();
        }

        /**
         * Fallback for entities without a client-player pose. It starts 1.25 up from the
         * interpolated position, moves 0.55 to the arm's side of the body yaw, then goes along the
         * view vector: 0.35 for the hand, 0.15 for the elbow.
         */
        static Vec3 point(LivingEntity p, HumanoidArm arm, float pt, boolean distal) {
            Vec3 view = p.m_20252_(pt);
            double yaw = Math.toRadians(Mth.m_14189_(pt, p.f_20884_, p.f_20883_));
            // Perpendicular to the interpolated body yaw in the horizontal plane. The left arm
            // reuses it with a negated length.
            Vec3 right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
            return p.m_20318_(pt)
                    .m_82520_(0, 1.25, 0)
                    .m_82549_(right.m_82490_(arm == HumanoidArm.RIGHT ? 0.55 : -0.55))
                    .m_82549_(view.m_82490_(distal ? 0.35 : 0.15));
        }
    }

    static final class FugaTimeline {
        public static final int FULL_CHARGE = 130;
        public static final int CHARGE_LOOP_END = 170;

        public static final int IMPACT_FRONT = 4;
        public static final int IMPACT_COLUMN = 26;
        public static final int IMPACT_PEAK = 30;
        public static final int IMPACT_CAP = 30;
        /**
         * Equals FULL_CHARGE (130), which is earlier than IMPACT_END.
         */
        public static final int IMPACT_AFTER = FULL_CHARGE;
        public static final int IMPACT_END = 150;

        public static final double ARROW_SPEED = 3.0;

        /**
         * SOURCE and TARGET are paired by index and must stay the same length. TARGET ends at
         * FULL_CHARGE, so source tick 90 lands exactly on full charge.
         */
        static final int[] SOURCE = {0, 4, 6, 10, 16, 22, 24, 32, 35, 38, 40, 52, 70, 80, 90};
        static final int[] TARGET = {0, 8, 12, 20, 28, 34, 36, 50, 56, 62, 80, 100, 110, 120, FULL_CHARGE};

        // Maps a source tick onto the stretched charge timeline by piecewise linear interpolation.
        public static int chargeTick(int sourceTick) {
            // Zero and negative ticks clamp to the start of the timeline.
            if (sourceTick <= 0) return 0;
            for (int i = 1; i < SOURCE.length; i++) {
                if (sourceTick <= SOURCE[i]) {
                    // SOURCE must be strictly increasing or this divides by zero. For example,
                    // source 5 lies between 4 and 6, so u is 0.5 and the result is 8 + round(0.5 *
                    // 4) = 10.
                    double u = (double) (sourceTick - SOURCE[i - 1]) / (SOURCE[i] - SOURCE[i - 1]);
                    return TARGET[i - 1] + (int) Math.round(u * (TARGET[i] - TARGET[i - 1]));
                }
            }
            // Past the last SOURCE entry the tick runs on one-to-one from CHARGE_LOOP_END, not
            // from FULL_CHARGE: source 90 maps to 130, source 91 to 171 and source 95 to 175.
            return CHARGE_LOOP_END + sourceTick - SOURCE[SOURCE.length - 1];
        }

    }

    static final class FugaEffects {
        static final int YELLOW = 0xFFFADD79;
        static final int GOLD = 0xFFF8C162;
        static final int ORANGE = 0xFFF19B2C;
        static final int RED = 0xFFCA501B;
        static final int DARK = 0xFF721606;
        static final int MAROON = 0xFF962B0F;

        static final int TINY_CORE = 0xFFFFF6E0;
        static final int IMPACT_YELLOW = 0xFFFFDC3A;
        static final int IMPACT_ORANGE = 0xFFFF841A;
        static final int IMPACT_RED = 0xFFEC3510;

        static final int FORM_WHITE = 0xFFFFF8DD;
        static final int FORM_CORE = 0xFFFFED9B;
        static final int FORM_YELLOW = 0xFFFFD43A;
        static final int FORM_ORANGE = 0xFFFF6B0D;
        static final int FORM_RED = 0xFFE62B07;
        static final int FORM_DARK = 0xFF7B1003;

        static final int CHARGE_END = FugaTimeline.CHARGE_LOOP_END;
        static final int IMPACT_END = FugaTimeline.IMPACT_END;

        static final int FRONT_START = FugaTimeline.IMPACT_FRONT;
        static final int PILLAR_START = FugaTimeline.IMPACT_COLUMN;
        static final int PEAK_START = FugaTimeline.IMPACT_PEAK;
        /**
         * PILLAR_END and AFTER_START share IMPACT_AFTER, so the pillar phase hands over to the
         * after phase on the same tick.
         */
        static final int PILLAR_END = FugaTimeline.IMPACT_AFTER;
        static final int AFTER_START = FugaTimeline.IMPACT_AFTER;

        static final float GROUND_WAVE_RADIUS = 22f;
        static final int GROUND_TRAIL_LIFE = 64;

        static Curve grow(float from, float to) {
            // Reaches the target value at 40% of the lifetime, eased, and holds it to the end.
            return Curve.of(0f, from, 0.4f, to, 1f, to).ease(1, Curve.Easing.EASE_OUT_CUBIC);
        }

        static VfxLayer.Builder layer(VfxLayer.MeshType mesh, String texture, int start, int life) {
            return VfxLayer.builder(mesh, texture).timing(start, life)
                    .colors(YELLOW, ORANGE, RED, 0.8f)
                    .dark(DARK).posterize(4f);
        }

        static VfxLayer.Builder wispy(VfxLayer.MeshType mesh, String texture, int start, int life) {
            // Same defaults as layer, with soft edges and SOFT_ADD blending.
            return layer(mesh, texture, start, life).soft().blend(VfxBlend.SOFT_ADD);
        }

        static final int TRAIL_LIFE = 8;

        static final int TRAIL_STEP_DEGREES = 43;

        static final int TRAIL_TICK_PERIOD = 1;

        /**
         * FADE rises by 12% of life, holds to 70%, and drops to zero at the end. ERODE stays near
         * zero until 60%, then climbs to 0.9.
         */
        static final Curve FADE = Curve.of(0f, 0f, 0.12f, 1f, 0.7f, 1f, 1f, 0f);
        static final Curve ERODE = Curve.of(0f, 0f, 0.6f, 0.05f, 1f, 0.9f);

        static final Map<UUID, List<VfxInstance>> CHARGES = new HashMap<>();
        static final Map<UUID, Integer> LAST_CHARGE_TICK = new HashMap<>();
        static final Map<Integer, List<VfxInstance>> ARROWS = new HashMap<>();
        static final Map<Integer, List<VfxInstance>> BLASTS = new HashMap<>();
        static ClientLevel lastLevel;

        /**
         * Ticks on the charge timeline, in the same units that chargeAt normalizes.
         */
        static final int T_IGNITE = 4;
        static final int T_MOUTH = 7;
        static final int T_MOUTH_END = 16;
        static final int T_FALL = 21;
        static final int T_BAND = 23;
        static final int T_BAND_OUT = 35;
        static final int T_BAND_END = 46;
        static final int T_GATHER = 52;
        static final int T_ROLL_END = 68;
        static final int T_SPLIT = 74;
        static final int T_COLUMN_END = 86;
        static final int T_WINDUP = 96;
        static final int T_BOW = 104;

        static VfxEmitter.ColorKey ck(float at, int argb) {
            return new VfxEmitter.ColorKey(at, argb);
        }

        static VfxEmitter.Builder embers(int start, int end, int max, float rate, float spread) {
            return VfxEmitter.builder("ember").timing(start, end).rate(rate).cap(max)
                    .shape(VfxEmitter.Shape.CYLINDER, spread, 2.0f)
                    .directional(new Vec3(0, 1, 0), 0.06f, 60)
                    .swirl(0.1f).physics(-0.001f, 0.035f, 0.01f)
                    .lifetime(14, 26).size(0.07f, 0.18f, FADE)
                    .colors(ck(0.0f, RED), ck(0.4f, ORANGE), ck(0.75f, GOLD), ck(1.0f, RED));
        }

        static VfxEmitter.Builder sparks(int start, int end, int max, float rate, float spread) {
            return VfxEmitter.builder("spark_streak").timing(start, end).rate(rate).cap(max)
                    .shape(VfxEmitter.Shape.CYLINDER, spread, 2.0f)
                    .directional(new Vec3(0, 1, 0), 0.12f, 75)
                    .radial(0.12f).swirl(0.07f).physics(0.003f, 0.035f, 0.015f)
                    .lifetime(8, 18).size(0.07f, 0.16f, FADE)
                    .mode(VfxEmitter.Mode.STRETCHED, 5f)
                    .colors(ck(0.0f, GOLD), ck(0.5f, YELLOW), ck(1.0f, RED));
        }

        // Converts a charge tick into a normalized curve time.
        static float chargeAt(int tick) {
            // Divides by CHARGE_END (170), so tick 85 gives 0.5 and tick 170 gives 1. Ticks beyond
            // 170 give times above 1.
            return tick / (float) CHARGE_END;
        }

        static void charge(List<VfxLayer> layers, List<VfxEmitter> emitters) {
            sukunaIgnition(layers);
            sukunaBow(layers);
            fugaBall(layers, emitters);
            sukunaColumn(layers);
            sukunaKnot(layers);
            sukunaArrowStroke(layers);
            chargeGround(layers);
            // The arrow head stays hidden until tick 102 and reaches 0.95 opacity by 106.
            arrowHeadDetails(layers, CHARGE_END, VfxLayer.Anchor.RIGHT_HAND,
                    Curve.of(0f, 0f, chargeAt(102), 0f, chargeAt(106), 0.95f, 1f, 0.95f));

            // Late embers run from tick 96 to CHARGE_END.
            emitters.add(VfxEmitter.builder("ember").timing(96, CHARGE_END).rate(1.6f).cap(90)
                    .shape(VfxEmitter.Shape.CYLINDER, 1.3f, 1.6f)
                    .directional(new Vec3(0, 1, 0), 0.012f, 80)
                    .swirl(0.03f).physics(-0.0004f, 0.03f, 0.004f)
                    .lifetime(18, 34).size(0.02f, 0.05f, FADE)
                    .colors(ck(0.0f, FORM_YELLOW), ck(0.35f, FORM_ORANGE), ck(1.0f, FORM_RED))
                    .build());
            // Sparks run from T_IGNITE to T_FALL, and the embers below stop at T_BOW.
            emitters.add(VfxEmitter.builder("spark_streak").timing(4, 21).rate(0.9f).cap(18)
                    .shape(VfxEmitter.Shape.CYLINDER, 0.10f, 0.16f)
                    .directional(new Vec3(0, 1, 0), 0.055f, 45)
                    .physics(0.003f, 0.035f, 0.01f)
                    .lifetime(8, 12).size(0.025f, 0.065f, FADE)
                    .mode(VfxEmitter.Mode.STRETCHED, 3f)
                    .colors(ck(0.0f, FORM_YELLOW), ck(0.65f, FORM_ORANGE), ck(1.0f, FORM_RED))
                    .build());
            emitters.add(VfxEmitter.builder("ember").timing(4, 104).rate(0.75f).cap(48)
                    .shape(VfxEmitter.Shape.CYLINDER, 0.2f, 0.25f)
                    .directional(new Vec3(0, 1, 0), 0.022f, 70)
                    .radial(0.018f).swirl(0.04f).physics(-0.0008f, 0.035f, 0.006f)
                    .lifetime(14, 26).size(0.02f, 0.042f, FADE)
                    .colors(ck(0.0f, FORM_ORANGE), ck(0.25f, 0xFFCF3C13), ck(1.0f, FORM_DARK))
                    .build());
        }

        static void chargeGround(List<VfxLayer> l) {
            int disc = 12, vortex = 66;
            // Each layer below that starts N ticks later also gets N ticks less life, so every
            // ground layer ends together at CHARGE_END (12 + 158 = 170, 66 + 104 = 170).
            int life = CHARGE_END - disc, vlife = CHARGE_END - vortex;
            l.add(VfxLayer.builder(VfxLayer.MeshType.GROUND_DECAL, "ground_glow").anchor(VfxLayer.Anchor.GROUND)
                    .timing(disc, life).hold().soft().blend(VfxBlend.SOFT_ADD).offset(0, 0.04, 0)
                    .scale(Curve.of(0f, 1f, 0.18f, 7f, 0.4f, 9f, 1f, 10f))
                    .colors(0xFFFFD060, FORM_ORANGE, FORM_RED, 1.2f)
                    .alpha(Curve.of(0f, 0f, 0.08f, 0.9f, 1f, 0.9f)).build());
            l.add(VfxLayer.builder(VfxLayer.MeshType.GROUND_DECAL, "vortex_ripples").anchor(VfxLayer.Anchor.GROUND)
                    .timing(disc + 4, life - 4).hold().soft().blend(VfxBlend.SOFT_ADD).offset(0, 0.06, 0)
                    .rotation(0, 0, 0, -6f).scale(Curve.of(0f, 2f, 0.2f, 8f, 0.4f, 11f, 1f, 12f))
                    .colors(0xFFFFE080, FORM_ORANGE, FORM_RED, 1.3f)
                    .alpha(Curve.of(0f, 0f, 0.1f, 1f, 1f, 1f)).build());
            l.add(VfxLayer.builder(VfxLayer.MeshType.GROUND_DECAL, "swirl_spiral").anchor(VfxLayer.Anchor.GROUND)
                    .timing(disc + 8, life - 8).hold().soft().blend(VfxBlend.SOFT_ADD).offset(0, 0.08, 0)
                    .rotation(0, 0, 0, -11f).scale(Curve.of(0f, 2f, 0.3f, 6f, 1f, 8f))
                    .colors(0xFFFFF0A0, FORM_ORANGE, FORM_RED, 1.4f)
                    .alpha(Curve.of(0f, 0f, 0.1f, 1f, 1f, 1f)).build());
            l.add(VfxLayer.builder(VfxLayer.MeshType.GROUND_DECAL, "swirl_spiral").anchor(VfxLayer.Anchor.GROUND)
                    .timing(vortex, vlife).hold().soft().blend(VfxBlend.SOFT_ADD).offset(0, 0.10, 0)
                    .rotation(0, 0, 0, -16f).scale(Curve.of(0f, 5f, 0.25f, 15f, 1f, 16f))
                    .colors(0xFFFFD060, FORM_ORANGE, FORM_RED, 1.3f)
                    .alpha(Curve.of(0f, 0f, 0.12f, 1f, 1f, 1f)).build());
            // Rings enter three ticks apart, a quarter turn apart, alternating between two spin
            // rates, each 0.02 higher and 2.5 wider than the last.
            for (int r = 0; r < 4; r++) {
                l.add(VfxLayer.builder(VfxLayer.MeshType.GROUND_DECAL, "ring_arc").anchor(VfxLayer.Anchor.GROUND)
                        .timing(vortex + r * 3, vlife - r * 3).hold().soft().blend(VfxBlend.SOFT_ADD).offset(0, 0.12 + r * 0.02, 0)
                        .rotation(0, r * 90, 0, r % 2 == 0 ? -20f : -13f)
                        .scale(Curve.of(0f, 4f, 0.3f, 9f + r * 2.5f, 1f, 10f + r * 2.5f))
                        .colors(0xFFFFE080, FORM_ORANGE, FORM_RED, 1.4f)
                        .alpha(Curve.of(0f, 0f, 0.15f, 1f, 1f, 1f)).build());
            }
            // Flow ribbons: an inner ring of 12 and an outer ring of 10, curving in toward the center.
            for (int i = 0; i < 22; i++) {
                boolean outer = i >= 12;
                int n = outer ? 10 : 12;
                int k = outer ? i - 12 : i;
                // Outer ribbons are turned 0.3 rad so they sit between the inner ones. k % 3
                // staggers the far radius: inner 4.5, 5.7, 6.9 and outer 8, 9.5, 11.
                double a = k * Math.PI * 2 / n + (outer ? 0.3 : 0);
                double r0 = outer ? 2.5 : 1.0, r1 = outer ? 8.0 + (k % 3) * 1.5 : 4.5 + (k % 3) * 1.2;
                Vec3 dir = new Vec3(Math.cos(a), 0, Math.sin(a));
                Vec3 side = new Vec3(-dir.f_82481_, 0, dir.f_82479_);
                // Control points run from the far radius, through a midpoint shifted sideways, to
                // r0 near the center. The side shift and the spin have opposite signs for the two
                // rings.
                l.add(VfxLayer.builder(VfxLayer.MeshType.RIBBON, "fuga_flow_4x4").anchor(VfxLayer.Anchor.GROUND)
                        .timing(vortex + (i % 4), vlife - (i % 4)).hold().flipbook(4, 4, 16)
                        .ribbon(dir.m_82490_(r1).m_82549_(side.m_82490_(outer ? -3 : 3)).m_82520_(0, 0.9 + (i % 3) * 0.6, 0),
                                dir.m_82490_((r0 + r1) * 0.5).m_82549_(side.m_82490_(outer ? -1.6 : 1.6)).m_82520_(0, 0.6 + (i % 2) * 0.4, 0),
                                dir.m_82490_(r0).m_82520_(0, 0.3, 0))
                        .geometry(1f, 180f, 1f + (i % 3) * 0.45f, 0.05f)
                        .blend(VfxBlend.ALPHA)
                        .rotation(0, 0, 0, outer ? 7f : -11f).scale(Curve.of(0f, 0.2f, 0.2f, 1f, 1f, 1f))
                        .colors(FORM_CORE, FORM_YELLOW, FORM_ORANGE, 1.2f).dark(FORM_RED).posterize(4f)
                        .scroll(Curve.constant(0.06f), Curve.constant(0f))
                        .alpha(Curve.of(0f, 0f, 0.1f, 0.95f, 1f, 0.95f)).build());
            }
            // A four-tick flash at T_BOW, timed apart from the disc and vortex.
            l.add(VfxLayer.builder(VfxLayer.MeshType.BILLBOARD, "star_fat").anchor(VfxLayer.Anchor.GROUND)
                    .timing(104, 4).soft().blend(VfxBlend.SOFT_ADD).offset(0, 2.2, 0)
                    .scale(Curve.of(0f, 1f, 0.35f, 6f, 1f, 0.5f))
                    .colors(0xFFFFFFFF, 0xFFFFF4C0, FORM_YELLOW, 1.7f)
                    .alpha(Curve.of(0f, 1f, 0.7f, 1f, 1f, 0f)).build());
        }

        static void sukunaIgnition(List<VfxLayer> l) {

            // Curve keys are built with chargeAt so they line up with charge ticks: dark until
            // tick 4, near full by 6, gone by 28.
            Curve life = Curve.of(0f, 0f, chargeAt(4), 0f,  chargeAt(6), 0.95f, chargeAt(17), 0.92f,
                    chargeAt(21), 0.55f, chargeAt(25), 0.4f, chargeAt(28), 0f, 1f, 0f);
            Curve bodyScale = Curve.of(0f, 0.25f, chargeAt(4), 0.25f, chargeAt(7), 1.08f, chargeAt(9), 1.0f, chargeAt(16), 1.0f,
                    chargeAt(21), 0.45f, 1f, 0.45f);
            l.add(wispy(VfxLayer.MeshType.BILLBOARD, "glow_soft", 0, CHARGE_END).anchor(VfxLayer.Anchor.RIGHT_HAND)
                    .scale(bodyScale).offset(0, 0.14, 0)
                    .colors(0xFFFFED9B, 0xFFFF6B0D, 0xFFE62B07, 0.85f).alpha(life).hold().build());

            Curve flash = Curve.of(0f, 0f, chargeAt(4), 0f, chargeAt(5), 1f, chargeAt(8), 0.95f, chargeAt(12), 0f, 1f, 0f);
            Curve flashScale = Curve.of(0f, 0.25f, chargeAt(4), 0.25f, chargeAt(6), 1.12f, chargeAt(8), 1.0f, chargeAt(12), 0.55f, 1f, 0.55f);
            // Each row is base x, tip x and tip height, then two values passed on to flowFlame.
            // The second pass shortens the height to 78% and halves the last value. Base depth
            // alternates between 0.05 and 0.07 by row.
            double[][] BURST = {
                    {0.00, 0.02, 0.64, 0.05, 0.27}, {-0.06, -0.13, 0.50, -0.05, 0.21},
                    {0.06, 0.12, 0.50, 0.05, 0.21}, {-0.11, -0.22, 0.36, 0.04, 0.16}, {0.10, 0.20, 0.34, -0.04, 0.16},
            };
            // First pass draws the outer flames, second pass the shorter, thinner cores.
            for (int pass = 0; pass < 2; pass++) {
                for (int i = 0; i < BURST.length; i++) {
                    double[] b = BURST[i];
                    double k = pass == 0 ? 1.0 : 0.78;
                    flowFlame(l, new Vec3(b[0], -0.03, 0.05 + 0.02 * (i % 2)),
                            new Vec3(b[1], b[2] * k, 0.07), b[3], (float) (b[4] * (pass == 0 ? 1.0 : 0.5)),
                            pass == 0 ? OUTER_FLAME : CORE_FLAME, flashScale, flash, 0.03f + i * 0.004f);
                }
            }

            Curve flicker = Curve.of(0f, 0f, chargeAt(5), 0f, chargeAt(7), 0.95f,
                    chargeAt(17), 0.92f, chargeAt(21), 0.62f, chargeAt(46), 0.58f, chargeAt(52), 0f, 1f, 0f);

            double[][] ROOT_STACK = {
                    {-0.01, 0.50, 0.045, 0.13}, {0.03, 0.44, -0.04, 0.10},
                    {0.00, 0.42, 0.035, 0.075}, {0.012, 0.33, -0.025, 0.038},
            };
            // One color set per ROOT_STACK row, so the two arrays must stay the same length.
            int[][] RING = {OUTER_FLAME, OUTER_FLAME, MID_FLAME, CORE_FLAME};
            for (int i = 0; i < ROOT_STACK.length; i++) {
                double[] s = ROOT_STACK[i];
                // The tip leans away from the base by 40% of the third column.
                flowFlame(l, new Vec3(s[0], -0.04, 0.06),
                        new Vec3(s[0] - s[2] * 0.4, s[1], 0.07), s[2], (float) s[3], RING[i],
                        flicker(i % 2), flicker, 0.035f + i * 0.006f);
            }

        }

        /**
         * Four colors each, passed whole to flowFlame as one flame's palette.
         */
        static final int[] OUTER_FLAME = {FORM_ORANGE, FORM_RED, FORM_DARK, FORM_DARK};
        static final int[] MID_FLAME = {FORM_YELLOW, FORM_ORANGE, FORM_RED, FORM_RED};
        static final int[] CORE_FLAME = {FORM_WHITE, FORM_CORE, FORM_YELLOW, FORM_ORANGE};

    }
}
