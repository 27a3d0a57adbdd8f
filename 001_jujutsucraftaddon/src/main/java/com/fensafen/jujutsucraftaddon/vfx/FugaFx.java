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
import java.util.ArrayDeque;
import java.util.ArrayList;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.Comparator;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import java.util.Objects;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.EffectInstance;
import net.minecraftforge.event.TickEvent;
import org.joml.Vector4f;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import net.minecraft.client.Screenshot;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import java.util.SplittableRandom;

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
            emitters.add(VfxEmitter.builder("spark_streak").timing(T_IGNITE, T_FALL).rate(0.9f).cap(18)
                    .shape(VfxEmitter.Shape.CYLINDER, 0.10f, 0.16f)
                    .directional(new Vec3(0, 1, 0), 0.055f, 45)
                    .physics(0.003f, 0.035f, 0.01f)
                    .lifetime(8, 12).size(0.025f, 0.065f, FADE)
                    .mode(VfxEmitter.Mode.STRETCHED, 3f)
                    .colors(ck(0.0f, FORM_YELLOW), ck(0.65f, FORM_ORANGE), ck(1.0f, FORM_RED))
                    .build());
            emitters.add(VfxEmitter.builder("ember").timing(T_IGNITE, T_BOW).rate(0.75f).cap(48)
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
                    .timing(T_BOW, 4).soft().blend(VfxBlend.SOFT_ADD).offset(0, 2.2, 0)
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

        /** Flame from base to tip as two ribbon segments, bent sideways by {@code hump}. */
        static void flowFlame(List<VfxLayer> layers, Vec3 base, Vec3 tip, double hump,
                float width, int[] colors, Curve scale, Curve alpha, float savedV) {
            Vec3 humpOff = new Vec3(hump, 0, 0);
            // Worked example: base (0,0,0), tip (0,2,0), hump 0.2 give mid (0.1,1,0), humpA
            // (0.25,0.5,0) and humpB (-0.15,1.5,0). The two halves bend in opposite directions,
            // which makes an S-shaped flame.
            Vec3 mid = base.m_82549_(tip).m_82490_(0.5).m_82549_(humpOff.m_82490_(0.5));
            Vec3 humpA = base.m_82549_(mid).m_82490_(0.5).m_82549_(humpOff);
            Vec3 humpB = mid.m_82549_(tip).m_82490_(0.5).m_82546_(humpOff);
            layers.add(layer(VfxLayer.MeshType.RIBBON, "fuga_flow_4x4", 0, 170).flipbook(4, 4, 16).anchor(VfxLayer.Anchor.RIGHT_HAND).yawForward()
                    .scale(scale)
                    .ribbon(mid, humpA, base).geometry(1F, 180, width, 0.7F).blend(VfxBlend.ALPHA).colors(colors[0], colors[1], colors[2], 0.96F).dark(colors[3])
                    .scroll(Curve.constant(savedV), Curve.constant(0)).alpha(alpha).hold().build());
            // The second segment is 0.7 as wide as the first and ends at 0.05, so the flame
            // narrows to a point at the tip.
            layers.add(layer(VfxLayer.MeshType.RIBBON, "fuga_flow_4x4", 0, 170).flipbook(4, 4, 16).anchor(VfxLayer.Anchor.RIGHT_HAND).yawForward()
                    .scale(scale)
                    .ribbon(tip, humpB, mid).geometry(1F, 180, width * 0.7F, 0.05F).blend(VfxBlend.ALPHA).colors(colors[0], colors[1], colors[2], 0.96F).dark(colors[3])
                    .scroll(Curve.constant(savedV), Curve.constant(0)).alpha(alpha).hold().build());
        }

        /** Flickering scale curve; {@code ph} shifts the middle keys. */
        static Curve flicker(int ph) {
            // The shifted ticks 9+ph to 15+ph stay between the fixed keys at 7 and 21 only when ph
            // is between -1 and 5.
            return Curve.of(
                    0, 0.25F, chargeAt(4), 0.25F, chargeAt(7), 1.06F,
                    chargeAt(9 + ph), 0.90F, chargeAt(11 + ph), 1.08F,
                    chargeAt(13 + ph), 0.93F, chargeAt(15 + ph), 1.04F,
                    chargeAt(21), 0.45F, 1F, 0.45F);
        }

        /** Flame bow raised at the right hand. */
        static void sukunaBow(List<VfxLayer> layers) {
            Curve alpha = Curve.of(0, 0, chargeAt(102), 0, chargeAt(105), 1, 1, 0.95F);
            Curve scale = Curve.of(0, 0.2F, chargeAt(102), 0.2F, chargeAt(106), 1.1F, chargeAt(109), 1F, 1, 1);
            // Three shells {width, color index}, outer to core, mirrored on both sides.
            float[][] shells = {{0.17F, 0}, {0.09F, 1}, {0.04F, 2}};
            // The colour index is stored as a float in shells and cast back to an int below. It
            // must be 0, 1 or 2.
            int[][] shellColors = {OUTER_FLAME, MID_FLAME, CORE_FLAME};
            for (float[] shell : shells) {
                // The sign mirrors the limb in y, which gives the upper and lower halves of the
                // bow.
                for (int sign : new int[]{-1, 1}) {
                    int[] c = shellColors[(int) shell[1]];
                    layers.add(layer(VfxLayer.MeshType.RIBBON, "fuga_band_4x4", 0, 170).flipbook(4, 4, 16).anchor(VfxLayer.Anchor.RIGHT_HAND).faceForward()
                            .scale(scale)
                            .ribbon(new Vec3(0, 0, 0.1), new Vec3(0, sign * 0.47, 0.13), new Vec3(0, sign * 0.86, -0.26))
                            .geometry(1F, 177, shell[0], 0.55F).blend(VfxBlend.ALPHA).colors(c[0], c[1], c[2], 0.97F).dark(c[3])
                            .scroll(Curve.constant(0.02F + shell[1] * 0.006F), Curve.constant(-0.06F - sign * 0.01F)).alpha(alpha).hold().build());
                }
            }
            // Prongs along each bow limb, in two passes (outer, then thinner core).
            double[] prongT = {0.25, 0.45, 0.65, 0.85};
            // These must be the same three points the shell ribbons use. Otherwise the prongs no
            // longer sit on the limbs.
            Vec3 mid = new Vec3(0, 0, 0.1), tip = new Vec3(0, 0.47, 0.13), knot = new Vec3(0, 0.86, -0.26);
            for (int p = 0; p < 2; p++) {
                for (int sign : new int[]{-1, 1}) {
                    for (int k = 0; k < prongT.length; k++) {
                        Vec3 s = bezier(new Vec3[]{mid, tip, knot}, prongT[k]);
                        // The bezier is sampled on the upper limb and then mirrored in y by sign.
                        s = new Vec3(0, sign * s.f_82480_, s.f_82481_);
                        // Example lengths: 0.20 for even k and 0.26 for odd k. The core pass
                        // scales them by 0.65, giving 0.13 and 0.169.
                        double len = (0.20 + 0.06 * (k % 2)) * (p == 0 ? 1 : 0.65);
                        layers.add(layer(VfxLayer.MeshType.RIBBON, "fuga_band_4x4", 0, 170).flipbook(4, 4, 16).anchor(VfxLayer.Anchor.RIGHT_HAND).faceForward()
                                .scale(scale)
                                .ribbon(s, s.m_82520_(0, sign * len * 0.45, -len * 0.35), s.m_82520_(0, sign * len * 0.75, -len))
                                .geometry(1F, 177, p == 0 ? 0.09F : 0.04F, 0.3F).blend(VfxBlend.ALPHA)
                                .colors(p == 0 ? 0xFFFF6B0D : 0xFFFFED9B, p == 0 ? 0xFFE62B07 : 0xFFFFD43A,
                                        p == 0 ? 0xFF7B1003 : 0xFFFF6B0D, 0.95F).dark(p == 0 ? 0xFF7B1003 : 0xFFE62B07)
                                .scroll(Curve.constant(0.022F + k * 0.004F), Curve.constant(-0.07F)).alpha(alpha).hold().build());
                    }
                }
            }
            // Flash at the grip.
            layers.add(layer(VfxLayer.MeshType.BILLBOARD, "star4", 0, 170).anchor(VfxLayer.Anchor.RIGHT_HAND).offset(0, 0, 0.1).blend(VfxBlend.ADDITIVE)
                    .scale(Curve.of(0, 0, chargeAt(103), 0, chargeAt(105), 1.5F, chargeAt(108), 0.9F, chargeAt(111), 1.15F, chargeAt(114), 0.85F, chargeAt(117), 1.1F, 1, 1))
                    .colors(0xFFFFF8DD, 0xFFFFED9B, 0xFFFFD43A, 1.2F).alpha(alpha).hold().build());
        }

        // ── Swing trail: ribbons built from the recent right-hand positions ──────────────
        static final Map<UUID, ArrayDeque<Vec3>> HAND_HISTORY = new HashMap<>();
        /**
         * Zero until tick 16, fully on from 21 to 46, and zero again by 52. This matches the 16 to
         * 52 window checked in swingTrail.
         */
        static final Curve WHIP = Curve.of(
                0, 0, chargeAt(16), 0, chargeAt(21), 1, chargeAt(46), 1, chargeAt(52), 0, 1, 0);

        /** Per-frame flame trail behind the right hand during the swing. */
        static void swingTrail(LivingEntity player) {
            int t = FugaClient.useTicks(player);
            // Hand history is kept only during the swing.
            ArrayDeque<Vec3> pts = HAND_HISTORY.computeIfAbsent(player.m_20148_(), k -> new ArrayDeque<>());
            // Outside the swing the history is emptied, so the next swing does not start from
            // stale hand positions. The map entry itself is kept.
            if (t < 16 || t > 52) {
                pts.clear();
                return;
            }
            // Newest position first. At most 13 points are kept.
            pts.addFirst(FugaPose.handPosition(player, HumanoidArm.RIGHT, 1.0F));
            while (pts.size() > 13) pts.removeLast();
            float up = WHIP.at(t / 170.0F);
            // At least three points are needed to make one a, b, c segment.
            if (up < 0.02F || pts.size() < 3) return;

            Vec3[] h = pts.toArray(new Vec3[0]);
            int n = h.length;
            List<VfxLayer> layers = new ArrayList<>();
            // Two strands, each {scale, phase, width}; points are relative to the newest hand position.
            double[][] strands = {{ 1.6, 0.0, 1.0 }, { 1.2, 2.1, 0.6 }};
            for (double[] st : strands) {
                Vec3[] head = new Vec3[n];
                for (int i = 0; i < n; i++) {
                    // The wobble and the lift both grow with i, so older points drift upward. For
                    // i = 12 the lift is 0.42 + 0.288 = 0.708.
                    Vec3 s = h[i].m_82546_(h[0]).m_82490_(st[0]).m_82520_(
                            Math.sin(i * 0.8 + t * 0.45 + st[1]) * 0.02 * i,
                            0.035 * i + 0.002 * i * i,
                            Math.cos(i * 0.7 + t * 0.4 + st[1]) * 0.02 * i);
                    // Offsets are clamped to length 0.7, so a fast swing cannot stretch the trail
                    // without limit.
                    head[i] = s.m_82553_() > 0.7 ? s.m_82541_().m_82490_(0.7) : s;
                }
                // Segments step by two and share their end points. With 13 points this gives 6
                // segments. With an even count the last point goes unused.
                for (int i = 0; i + 2 < n; i += 2) {
                    Vec3 a = head[i], b = head[i + 1], c = head[i + 2];
                    // Control point that makes the curve pass through the middle point.
                    Vec3 knot = b.m_82490_(2).m_82546_(a.m_82549_(c).m_82490_(0.5));
                    // Width tapers linearly along the trail. For n = 13 and i = 0, w0 = st[2] and
                    // w1 = st[2]·11/13.
                    float w0 = (float) (st[2] * (1 - (double) i / n));
                    float w1 = (float) (st[2] * (1 - (double) (i + 2) / n));
                    // Older segments fade by a square-root falloff. The newest segment gets the
                    // full WHIP value up.
                    float fade = up * (float) Math.sqrt(1 - (float) i / n);
                    Curve alpha = Curve.of(0, fade, 0.5F, fade, 0.55F, 0, 1, 0);
                    // The end width is passed as a ratio to the start width. Max(w0, 0.01) keeps
                    // the division finite when w0 is zero.
                    layers.add(layer(VfxLayer.MeshType.RIBBON, "fuga_flow_4x4", 0, 2).flipbook(4, 4, 16).ribbon(c, knot, a).geometry(1F, 180, 0.32F * w0, w1 / Math.max(w0, 0.01F))
                            .blend(VfxBlend.ALPHA).colors(0xFFFF6B0D, 0xFFE62B07, 0xFF7B1003, 0.95F).dark(0xFF7B1003)
                            .scroll(Curve.constant(0.03F), Curve.constant(0)).alpha(alpha).build());
                    layers.add(layer(VfxLayer.MeshType.RIBBON, "fuga_flow_4x4", 0, 2).flipbook(4, 4, 16).ribbon(c, knot, a).geometry(1F, 180, 0.11F * w0, w1 / Math.max(w0, 0.01F))
                            .blend(VfxBlend.ALPHA).colors(0xFFFFF8DD, 0xFFFFD43A, 0xFFFF6B0D, 1F).dark(0xFFFF6B0D)
                            .scroll(Curve.constant(0.04F), Curve.constant(0)).alpha(alpha).build());
                }
            }
            // A fresh 2-tick effect is spawned on every call. Ribbon points are relative to h[0],
            // which is why it is the spawn origin.
            VfxManager.spawn(new VfxInstance(new VfxEffect(2, layers, List.of()), h[0], new Vec3(0, 0, 1), player.f_19797_).seek(0));
        }

        // ── Arrow shaft: flame ribbons from the left hand to just past the right hand ────
        static void arrowShaft(LivingEntity player) {
            int t = (int) chargeClock(player, 0);
            if (t < 98 || t > 170) return;
            Vec3 grip = FugaPose.handPosition(player, HumanoidArm.LEFT, 1.0F);
            Vec3 nock = FugaPose.handPosition(player, HumanoidArm.RIGHT, 1.0F);
            Vec3 axis = nock.m_82546_(grip);
            // Hands closer than 0.1 apart skip the frame, so a near-zero axis is never normalised.
            if (axis.m_82553_() < 0.1) return;
            // Form ramps from 0.25 at tick 98 to 1 at tick 101.
            float form = Math.min(1, (t - 98 + 1) / 4F);
            Vec3 dir = axis.m_82541_();
            // Points are relative to the grip, which is where the instance spawns. The shaft
            // starts 0.06 behind the grip and ends 0.12 past the nock.
            Vec3 start = dir.m_82490_(-0.06);
            Vec3 tip = dir.m_82490_(axis.m_82553_() + 0.12);
            Vec3 knot = start.m_82549_(tip).m_82490_(0.5);
            List<VfxLayer> layers = new ArrayList<>();
            // ── Three nested shaft ribbons, outer to core, widening as the shaft forms ──
            float[] shaftWidth = {0.24F, 0.13F, 0.055F};
            int[][] shaftColors = {OUTER_FLAME, MID_FLAME, CORE_FLAME};
            Curve shaftAlpha = Curve.of(0, 0.97F, 0.5F, 0.97F, 0.55F, 0, 1, 0);
            for (int s = 0; s < 3; s++) {
                layers.add(layer(VfxLayer.MeshType.RIBBON, "fuga_flow_4x4", 0, 2).flipbook(4, 4, 16).ribbon(start, knot, tip)
                        .geometry(1F, 180, shaftWidth[s] * (0.3F + 0.7F * form), 0.55F).blend(VfxBlend.ALPHA)
                        .colors(shaftColors[s][0], shaftColors[s][1], shaftColors[s][2], 0.97F).dark(shaftColors[s][3])
                        .scroll(Curve.constant(0.05F + s * 0.01F), Curve.constant(0)).alpha(shaftAlpha).build());
            }
            // ── Two strands winding around the shaft, each in two halves, drawn beneath it ──
            Vec3 side = new Vec3(0, 1, 0).m_82546_(dir.m_82490_(dir.f_82480_)).m_82541_();
            Vec3 perp2 = dir.m_82537_(side);
            for (int l = 0; l < 2; l++) {
                for (int half = 0; half < 2; half++) {
                    // Adding l·π puts the two strands on opposite sides of the shaft.
                    double ph = t * 0.9 + l * Math.PI + half * 1.7;   // phase offset per strand and half
                    double amp = 0.07 * form;
                    Vec3 a = half == 0 ? start : knot, b = half == 0 ? knot : tip;
                    // The control point is offset by twice arc. A quadratic bezier's midpoint
                    // carries half of that offset, so the strand bulges out by exactly arc. At
                    // full form, arc reaches 0.07 along side and 0.042 along perp2.
                    Vec3 arc = side.m_82490_(Math.sin(ph) * amp).m_82549_(perp2.m_82490_(Math.cos(ph) * amp * 0.6));
                    layers.add(0, layer(VfxLayer.MeshType.RIBBON, "fuga_flow_4x4", 0, 2).flipbook(4, 4, 16).ribbon(a, a.m_165921_(b, 0.5).m_82549_(arc.m_82490_(2)), b)
                            .geometry(1F, 180, l == 0 ? 0.10F : 0.07F, half == 0 ? 0.35F : 1F).blend(VfxBlend.ALPHA)
                            .colors(OUTER_FLAME[0], OUTER_FLAME[1], OUTER_FLAME[2], 0.95F).dark(OUTER_FLAME[3])
                            .scroll(Curve.constant(0.045F), Curve.constant(0)).alpha(shaftAlpha).build());
                }
            }
            // Soft glow once the shaft is fully formed.
            if (form >= 1F) {
                // The glow is added only from tick 101, once form reaches 1.
                layers.add(wispy(VfxLayer.MeshType.BILLBOARD, "glow_soft", 0, 2).scale(Curve.constant(0.32F)).colors(0xFFFFED9B, 0xFFFF6B0D, 0xFFE62B07, 0.9F)
                        .alpha(Curve.of(0, 0.9F, 0.5F, 0.9F, 0.55F, 0, 1, 0)).build());
            }
            VfxManager.spawn(new VfxInstance(new VfxEffect(2, layers, List.of()), grip, new Vec3(0, 0, 1), player.f_19797_).seek(0));
        }

        /** Quadratic bezier over the three control points. */
        static Vec3 bezier(Vec3[] p, double t) {
            // Expects exactly three points. t = 0 gives p[0] and t = 1 gives p[2].
            double u = 1 - t;
            return p[0].m_82490_(u * u).m_82549_(p[1].m_82490_(2 * u * t)).m_82549_(p[2].m_82490_(t * t));
        }

        /** Fuga ball at the gather point: glowing core, flame shell, smoke puffs, orbiting
         *  crescents and rising sparks. */
        static void fugaBall(List<VfxLayer> layers, List<VfxEmitter> emitters) {
            // Visible from tick 49 to tick 76, dimming from tick 68 onward.
            Curve alpha = Curve.of(0, 0, chargeAt(49), 0, chargeAt(52), 1, chargeAt(68), 1, chargeAt(73), 0.55F, chargeAt(76), 0, 1, 0);
            Curve ballGrow = Curve.of(0, 0.2F, chargeAt(49), 0.2F, chargeAt(52), 1.15F, chargeAt(54), 1F, chargeAt(57), 0.93F, chargeAt(60), 1.05F, chargeAt(64), 0.96F, chargeAt(68), 1.02F, 1, 1.02F);

            // Glowing core
            layers.add(layer(VfxLayer.MeshType.SPHERE, "glow_soft", 0, 170).anchor(VfxLayer.Anchor.GATHER).yawForward().geometry(0.095F, 180, 1F, 1F).scale(ballGrow)
                    .blend(VfxBlend.ADDITIVE).colors(0xFFFFF8DD, 0xFFFFED9B, 0xFFFFD43A, 1F).alpha(alpha).hold().build());
            // Spinning flame shell
            layers.add(layer(VfxLayer.MeshType.SPHERE, "fire_rooms", 0, 170).anchor(VfxLayer.Anchor.GATHER).yawForward().geometry(0.135F, 360, 1F, 1F).scale(ballGrow)
                    .rotation(0, 0, 0, 9).blend(VfxBlend.ALPHA).colors(0xFFFFED9B, 0xFFFFD43A, 0xFFFF6B0D, 0.95F).dark(0xFFE62B07)
                    .scroll(Curve.constant(0.03F), Curve.constant(-0.05F)).alpha(alpha).hold().build());
            // Smoke puffs {x, y, z, size}, pulsing on staggered keys
            Curve smoke = Curve.of(0, 0, chargeAt(50), 0, chargeAt(54), 0.42F, chargeAt(68), 0.40F, chargeAt(74), 0, 1, 0);
            double[][] puffs = {{0.13, 0.05, 0.02, 0.42}, {-0.10, 0.11, -0.03, 0.36}, {-0.07, -0.12, 0.04, 0.40},
                    {0.06, -0.14, -0.02, 0.30}, {0.15, -0.04, 0.05, 0.28}, {-0.15, 0, 0, 0.33}, {0, 0.16, 0.03, 0.26}};
            for (int i = 0; i < puffs.length; i++) {
                // Example: the first puff has size 0.42, so ps is 0.462.
                float ps = (float) puffs[i][3] * 1.1F;
                layers.add(wispy(VfxLayer.MeshType.BILLBOARD, "glow_soft", 0, 170).anchor(VfxLayer.Anchor.GATHER)
                        .offset(puffs[i][0], puffs[i][1], puffs[i][2])
                        .scale(Curve.of(0, 0.1F * ps, chargeAt(49), 0.1F * ps, chargeAt(52), 1.2F * ps,
                                chargeAt(55), ps, chargeAt(56 + i), 0.85F * ps, chargeAt(61 + i), 1.1F * ps, chargeAt(68), ps, 1, ps))
                        .colors(0xFFE62B07, 0xFFE62B07, 0xFFE62B07, 1.5F).alpha(smoke).hold().build());
            }
            layers.add(wispy(VfxLayer.MeshType.BILLBOARD, "glow_soft", 0, 170).anchor(VfxLayer.Anchor.GATHER)
                    .scale(Curve.of(0, 0.15F, chargeAt(49), 0.15F, chargeAt(52), 1F, chargeAt(55), 0.85F, 1, 0.85F))
                    .colors(0xFFFF6B0D, 0xFFE62B07, 0xFF7B1003, 0.95F).alpha(smoke).hold().build());

            // Crescents orbiting the ball {rotation x4, radius}
            Curve orbit = Curve.of(0, 0, chargeAt(51), 0, chargeAt(54), 0.92F, chargeAt(68), 0.90F, chargeAt(74), 0, 1, 0);
            // The radius is scaled by 1.1 below.
            float[][] arcs = {{70, 0, 10, 28, 0.20F}, {35, 60, -25, -22, 0.24F}, {110, 130, 40, 33, 0.18F}, {55, 250, 0, -26, 0.27F}};
            for (int i = 0; i < arcs.length; i++) {
                layers.add(layer(VfxLayer.MeshType.CRESCENT, "crescent_slash", 0, 170).anchor(VfxLayer.Anchor.GATHER).yawForward().soft()
                        .blend(VfxBlend.ALPHA).geometry(arcs[i][4] * 1.1F, 95 + i * 20, 0.042F, 0.7F).scale(ballGrow)
                        .rotation(arcs[i][0], arcs[i][1], arcs[i][2], arcs[i][3])
                        .colors(0xFFFFED9B, 0xFFFFD43A, 0xFFFF6B0D, 1.25F).dark(0xFFE62B07).alpha(orbit).hold().build());
            }
            // Rising sparks while the ball is held
            emitters.add(VfxEmitter.builder("spark_streak").timing(51, 74).rate(1.3F).cap(30)
                    .shape(VfxEmitter.Shape.CYLINDER, 0.22F, 0.30F).directional(new Vec3(0, 1, 0), 0.045F, 80)
                    .physics(0.002F, 0.040F, 0.012F).lifetime(6, 11).size(0.022F, 0.055F, FADE)
                    .mode(VfxEmitter.Mode.STRETCHED, 3F).colors(ck(0, 0xFFFFD43A), ck(0.6F, 0xFFFF6B0D), ck(1, 0xFFE62B07)).build());

        }

        static void sukunaColumn(List<VfxLayer> layers) {
            // All three column layers share this alpha and the growth curve below. They differ
            // only in width (0.85, 0.62, 0.30), cross scale, colours and scroll speed, so the core
            // sits inside the outer flame.
            Curve alpha = Curve.of(0f, 0f, chargeAt(70), 0f, chargeAt(73), 0.94f,
                    chargeAt(86), 0.94f, chargeAt(91), 0f, 1f, 0f);
            // The column height starts at 0.25, reaches full size with cubic easing, then drops
            // back to 0.4 rather than to zero.
            Curve growth = Curve.of(0f, 0.25f, chargeAt(70), 0.25f, chargeAt(74), 1f,
                    chargeAt(86), 1f, chargeAt(91), 0.4f, 1f, 0.4f)
                    .ease(1, Curve.Easing.EASE_OUT_CUBIC);
            layers.add(layer(VfxLayer.MeshType.FIRE_HAND_COLUMN, "fuga_column_4x4", 0, 170)
                    .anchor(VfxLayer.Anchor.GATHER).rotation(19f, 0f, 31f, 0f).yawForward()
                    .flipbook(4, 4, 16f).geometry(1f, 180f, 0.85f, 1f)
                    .scale(Curve.constant(1.55f), growth, Curve.constant(1.55f))
                    .blend(VfxBlend.ALPHA).colors(0xFFFF6B0D, 0xFFE62B07, 0xFF7B1003, 0.96f).dark(0xFF7B1003)
                    .scroll(Curve.constant(0f), Curve.constant(-0.045f)).alpha(alpha).hold().build());
            layers.add(layer(VfxLayer.MeshType.FIRE_HAND_COLUMN, "fuga_column_4x4", 0, 170)
                    .anchor(VfxLayer.Anchor.GATHER).rotation(19f, 0f, 31f, 0f).yawForward()
                    .flipbook(4, 4, 16f).geometry(1f, 180f, 0.62f, 1f)
                    .scale(Curve.constant(1.2f), growth, Curve.constant(1.2f))
                    .blend(VfxBlend.ALPHA).colors(0xFFFFD43A, 0xFFFF6B0D, 0xFFE62B07, 0.96f).dark(0xFFE62B07)
                    .scroll(Curve.constant(0f), Curve.constant(-0.055f)).alpha(alpha).hold().build());
            layers.add(layer(VfxLayer.MeshType.FIRE_HAND_COLUMN, "fuga_column_4x4", 0, 170)
                    .anchor(VfxLayer.Anchor.GATHER).rotation(19f, 0f, 31f, 0f).yawForward()
                    .flipbook(4, 4, 16f).geometry(1f, 180f, 0.30f, 1f)
                    .scale(Curve.constant(1.15f), growth, Curve.constant(1.15f))
                    .blend(VfxBlend.ALPHA).colors(0xFFFFF8DD, 0xFFFFED9B, 0xFFFF6B0D, 0.86f).dark(0xFFE62B07)
                    .scroll(Curve.constant(0f), Curve.constant(-0.078f)).alpha(alpha).hold().build());
        }

        static void sukunaKnot(List<VfxLayer> layers) {
            Curve alpha = Curve.of(0f, 0f, chargeAt(88), 0f, chargeAt(91), 0.94f,
                    chargeAt(96), 0.86f, chargeAt(99), 0.70f, chargeAt(102), 0f, 1f, 0f);
            // Widths are 0.041, 0.033 and 0.025. More than six tongues would make the width
            // negative (i = 6 gives -0.007). The (i - 1) offset centres the three tongues on x =
            // 0.
            for (int i = 0; i < 3; i++) {
                layers.add(layer(VfxLayer.MeshType.FLAME_TONGUE, "fire_rooms", 0, 170)
                        .anchor(VfxLayer.Anchor.RIGHT_HAND).yawForward().denseSurface()
                        .ribbon(
                                new Vec3((i - 1) * 0.045, -0.045, 0.035),
                                new Vec3((i - 1) * 0.070, 0.065 + i * 0.025, 0.10),
                                new Vec3((i - 1) * 0.020, 0.140 + i * 0.035, 0.13))
                        .geometry(0.041f - i * 0.008f, 180f, 0.73f, 1f)
                        .blend(VfxBlend.ALPHA).colors(0xFFFFD43A, 0xFFFFD43A, 0xFFFF6B0D, 0.91f)
                        .dark(0xFFE62B07).scroll(Curve.constant(0.023f + i * 0.010f), Curve.constant(-0.065f))
                        .alpha(alpha).hold().build());
            }
        }

        static void sukunaArrowStroke(List<VfxLayer> layers) {
            Curve alpha = Curve.of(0f, 0f, chargeAt(97), 0f, chargeAt(99), 0.78f,
                    chargeAt(106), 0.86f, chargeAt(112), 0f, 1f, 0f);
            // The (i - 4) offset centres the nine strokes on the middle one. i % 3 staggers tip
            // depth and width in groups of three.
            for (int i = 0; i < 9; i++) {
                layers.add(layer(VfxLayer.MeshType.FLAME_TONGUE, "fuga_tongues_4x4", 0, 170)
                        .flipbook(4, 4, 16f).anchor(VfxLayer.Anchor.RIGHT_HAND).faceForward().denseSurface()
                        .ribbon(
                                new Vec3((i - 4) * 0.018, -0.130 + i * 0.033, 0.010),
                                new Vec3((i - 4) * 0.029, -0.180 + i * 0.052, 0.310),
                                new Vec3((i - 4) * 0.020, -0.220 + i * 0.055, 0.720 + (i % 3) * 0.060))
                        .geometry(0.100f + (i % 3) * 0.016f, 180f, 0.85f, 1f)
                        .blend(VfxBlend.ALPHA).colors(0xFFFFED9B, 0xFFFFD43A, 0xFFFF6B0D, 0.92f)
                        .dark(0xFFE62B07).scroll(Curve.constant(0.016f + i * 0.006f), Curve.constant(-0.061f))
                        .alpha(alpha).hold().build());
            }
        }

        static void formSurfaces(List<VfxLayer> layers, int life, Curve outer, Curve inner, Curve core) {
            layers.add(layer(VfxLayer.MeshType.FIRE_FORM, "fire_rooms", 0, life)
                    .anchor(VfxLayer.Anchor.FORMATION).faceForward().soft().blend(VfxBlend.ALPHA)
                    .geometry(1f, 360f, 0.20f, 1f).colors(0xFFFF6B0D, 0xFFE62B07, 0xFF7B1003, 1.04f)
                    .dark(0xFF7B1003).scroll(Curve.constant(0.016f), Curve.constant(-0.045f)).alpha(outer).hold().build());
            layers.add(layer(VfxLayer.MeshType.FIRE_FORM, "fire_rooms", 0, life)
                    .anchor(VfxLayer.Anchor.FORMATION).faceForward().soft().blend(VfxBlend.ALPHA)
                    .geometry(0.72f, 360f, 0.20f, 1f).colors(0xFFFFE94B, 0xFFFFCB20, 0xFFFF740A, 1f)
                    .dark(0xFFE62B07).scroll(Curve.constant(-0.017f), Curve.constant(-0.062f)).alpha(inner).hold().build());
            layers.add(layer(VfxLayer.MeshType.FIRE_FORM, "arrow_core", 0, life)
                    .anchor(VfxLayer.Anchor.FORMATION).faceForward().soft().blend(VfxBlend.ALPHA)
                    .geometry(0.16f, 360f, 0.20f, 1f).colors(0xFFFF8D14, 0xFFFF6B0D, 0xFFE62B07, 0.94f)
                    .dark(0xFFFFED9B).scroll(Curve.constant(0f), Curve.constant(0f)).alpha(core).hold().build());
        }

        static void formStrands(List<VfxLayer> layers, int life, Curve alpha) {
            double[] x = {-0.045, -0.018, 0.027, 0.055};
            double[] y = {0.032, -0.026, 0.012, -0.040};
            float[] width = {0.014f, 0.021f, 0.027f, 0.017f};
            // The loop runs over width.length, so x and y need at least as many entries as width.
            // Each strand bows through (x[i], y[i]) between z = -0.31 and z = 0.31.
            for (int i = 0; i < width.length; i++) {
                layers.add(layer(VfxLayer.MeshType.RIBBON, "flame_ribbon", 0, life)
                        .anchor(VfxLayer.Anchor.FORMATION).faceForward().soft().blend(VfxBlend.ALPHA)
                        .ribbon(new Vec3(0, 0, -0.310), new Vec3(x[i], y[i], 0), new Vec3(0, 0, 0.310))
                        .geometry(1f, 180f, width[i], 0.68f).colors(0xFFFF6B0D, 0xFFE62B07, 0xFFE62B07, 0.92f).dark(0xFFFF6B0D)
                        .scroll(Curve.constant(0.026f + i * 0.004f), Curve.constant(0f)).alpha(alpha).hold().build());
            }
        }

        /**
         * Scale curve that grows the head details in around charge ticks 103 to 110, with a
         * slight overshoot before settling at full size.
         */
        static Curve formingDetailGrowth() {
            // Growth peaks at 1.12 before settling at 1. It starts at 0.05, not zero, so the head
            // is small but present before the growth.
            return Curve.of(0f, 0.05f, chargeAt(103), 0.05f, chargeAt(107), 1.12f,
                    chargeAt(110), 1f, 1f, 1f);
        }

        /**
         * Arrowhead layers at the given hand anchor: three head surfaces, barb ribbons on both
         * sides, a soft throat glow, tip ribbons and a core ribbon. A {@code life} of 170 uses
         * the forming growth curve, any other life a constant scale.
         */
        static void arrowHeadDetails(List<VfxLayer> layers, int life, VfxLayer.Anchor hand, Curve alpha) {
            // The forming growth curve is chosen only when life is exactly 170, the length every
            // sukuna layer uses. arrow() passes 100, so its head details keep a constant scale of
            // 1. Changing either number changes which branch runs.
            Curve growth = life == 170 ? formingDetailGrowth() : Curve.constant(1f);
            layers.add(layer(VfxLayer.MeshType.FIRE_ARROWHEAD, "fuga_arrow_4x4", 0, life)
                    .anchor(hand).faceForward().flipbook(4, 4, 16f).scale(growth).denseSurface()
                    .blend(VfxBlend.ALPHA).geometry(0.78f, 360f, 0.30f, 1f)
                    .colors(0xFFFF6B0D, 0xFFE62B07, 0xFF7B1003, 0.95f).dark(0xFF7B1003)
                    .scroll(Curve.constant(0.014f), Curve.constant(-0.025f)).alpha(alpha).hold().build());
            layers.add(layer(VfxLayer.MeshType.FIRE_ARROWHEAD, "fuga_arrow_4x4", 0, life)
                    .anchor(hand).faceForward().flipbook(4, 4, 16f).scale(growth).denseSurface()
                    .blend(VfxBlend.ALPHA).geometry(0.60f, 360f, 0.23f, 1f)
                    .colors(0xFFFFF8DD, 0xFFFFED9B, 0xFFFFD43A, 0.78f).dark(0xFFFF6B0D)
                    .scroll(Curve.constant(-0.012f), Curve.constant(-0.041f)).alpha(alpha).hold().build());
            layers.add(layer(VfxLayer.MeshType.FIRE_ARROWHEAD, "fuga_arrow_4x4", 0, life)
                    .anchor(hand).faceForward().flipbook(4, 4, 16f).rotation(0f, 0f, 90f, 0f)
                    .scale(Curve.constant(0.75f), Curve.constant(0.75f), Curve.constant(1f)).denseSurface()
                    .blend(VfxBlend.ALPHA).geometry(0.78f, 360f, 0.25f, 1f)
                    .colors(0xFFFFED9B, 0xFFFFD43A, 0xFFFF6B0D, 0.72f).dark(0xFFE62B07).alpha(alpha).hold().build());

            // Barb ribbons along both edges of the head.
            double R = 0.78;
            // Each row holds three values: a position t along the edge, the sideways component of
            // the barb direction, and a length factor. The two rows at t = 1.00 share a root and
            // fan out at different spreads.
            double[][] edge = {
                    {0.15, 0.25, 0.30}, {0.35, 0.25, 0.34}, {0.55, 0.30, 0.30},
                    {0.75, 0.35, 0.36}, {1.00, 0.15, 0.55}, {1.00, 0.55, 0.40}
            };
            for (int pass = 0; pass < 2; pass++) { // 0 = body, 1 = hot heart
                for (int side : new int[]{-1, 1}) {
                    for (int i = 0; i < edge.length; i++) {
                        double t = edge[i][0];
                        // Roots move sideways and toward -z as t grows. At t = 0.15 the root z is
                        // 0.5075 * 0.78 ≈ 0.396. At t = 1 the root is at y = ±0.296, z = -0.234.
                        Vec3 root = new Vec3(0.0, side * 0.38 * t * R, (0.65 + -0.95 * t) * R);
                        Vec3 dir = new Vec3(0, side * edge[i][1], -1.0).m_82541_();
                        // The mirrored barbs get different lengths because side enters the modulo
                        // term. The +2 keeps the operand at least 1, so % yields 0..2. Example: i
                        // = 0 gives 1.12 for side -1 and 1.0 for side 1. i = 2 with side 1 in pass
                        // 0 gives 0.8 * 0.30 * 1.0 * 1.12 = 0.2688.
                        double len = 0.80 * edge[i][2] * (pass == 0 ? 1.0 : 0.7)
                                * (1.0 + 0.12 * ((i + side + 2) % 3));
                        Vec3 bend = new Vec3(0.0, side * 0.05, 0.0);
                        layers.add(layer(VfxLayer.MeshType.RIBBON, "fuga_band_4x4", 0, life)
                                .flipbook(4, 4, 16f).anchor(hand).faceForward()
                                .scale(growth)
                                .ribbon(root, root.m_82549_(dir.m_82490_(len * 0.5)).m_82549_(bend),
                                        root.m_82549_(dir.m_82490_(len)))
                                .geometry(1f, 177f, pass == 0 ? 0.13f - (i % 2) * 0.020f : 0.060f - (i % 2) * 0.010f, 0.35f)
                                .blend(VfxBlend.ALPHA)
                                .colors(pass == 0 ? 0xFFFF6B0D : 0xFFFFF8DD, pass == 0 ? 0xFFE62B07 : 0xFFFFD43A, pass == 0 ? 0xFF7B1003 : 0xFFFF6B0D, 0.95f)
                                .dark(pass == 0 ? 0xFF7B1003 : 0xFFE62B07)
                                .scroll(Curve.constant(0.018f + i * 0.004f), Curve.constant(-0.070f))
                                .alpha(alpha).hold().build());
                    }
                }
            }
            // Soft glow at the throat of the head.
            layers.add(wispy(VfxLayer.MeshType.BILLBOARD, "glow_soft", 0, life).anchor(hand).faceForward()
                    .offset(0, 0, 0.12)
                    .scale(growth)
                    .geometry(0.85f, 360f, 1f, 1f).colors(0xFFFFED9B, 0xFFFF6B0D, 0xFFE62B07, 0.90f)
                    .alpha(alpha).hold().build());
            // Tip ribbons: a body pass, then a thinner hot pass.
            for (int pass = 0; pass < 2; pass++) {
                for (int i = 0; i < 3; i++) {
                    // The three tips start side by side at y = -0.06, 0 and 0.06, at z = -0.70 * R
                    // = -0.546. Their ends spread twice as far apart.
                    Vec3 root = new Vec3(0, (i - 1) * 0.060, -0.70 * R);
                    layers.add(layer(VfxLayer.MeshType.RIBBON, "fuga_band_4x4", 0, life)
                            .flipbook(4, 4, 16f).anchor(hand).faceForward().scale(growth)
                            .ribbon(root, root.m_82520_(0, (i - 1) * 0.050, -0.22),
                                    root.m_82520_(0, (i - 1) * 0.100, -0.45 + (i % 2) * 0.080))
                            .geometry(1f, 177f, pass == 0 ? 0.11f : 0.050f, 0.35f).blend(VfxBlend.ALPHA)
                            .colors(pass == 0 ? 0xFFFF6B0D : 0xFFFFED9B, pass == 0 ? 0xFFE62B07 : 0xFFFFD43A, pass == 0 ? 0xFF7B1003 : 0xFFFF6B0D, 0.92f)
                            .dark(pass == 0 ? 0xFF7B1003 : 0xFFE62B07)
                            .scroll(Curve.constant(0.020f + i * 0.005f), Curve.constant(-0.070f))
                            .alpha(alpha).hold().build());
                }
            }
            // The core ribbon points pass through heldDetailPoint, which compresses forward z by
            // 13/24 and stretches backward z by 1.2.
            layers.add(layer(VfxLayer.MeshType.RIBBON, "arrow_core", 0, life)
                    .anchor(hand).faceForward().scale(growth).soft().blend(VfxBlend.ALPHA)
                    .ribbon(
                            heldDetailPoint(0, 0, -0.60),
                            heldDetailPoint(0.003, 0.006, 0.60),
                            heldDetailPoint(0, 0, 1.55))
                    .geometry(1f, 177f, 0.018f, 0.52f).colors(0xFFFFD43A, 0xFFFF6B0D, 0xFFE62B07, 0.82f).dark(0xFFFF6B0D)
                    .alpha(alpha).hold().build());
        }

        /**
         * Each axis is scaled by sign: x by 0.5, y by 0.7 when non-negative and 0.2 otherwise, z
         * by 13/24 when non-negative and 1.2 otherwise. For example, (0, 0, -0.60) becomes z =
         * -0.72, and (0, 0, 1.55) becomes z ≈ 0.840.
         */
        static Vec3 heldDetailPoint(double x, double y, double z) {
            return new Vec3(x * 0.5, y * (y >= 0 ? 0.7 : 0.2), z * (z >= 0 ? 13.0 / 24.0 : 1.2));
        }

        static VfxEffect arrow() {
            int life = 100;
            List<VfxLayer> layers = new ArrayList<>();
            // The formation surfaces hold their alpha until 3/life, then reach zero at 6/life.
            // With life 100 that is 0.03 and 0.06.
            formSurfaces(layers, life,
                    Curve.of(0f, 0.88f, 3 / (float) life, 0.88f, 6 / (float) life, 0f, 1f, 0f),
                    Curve.of(0f, 0.72f, 3 / (float) life, 0.72f, 6 / (float) life, 0f, 1f, 0f),
                    Curve.of(0f, 0.92f, 3 / (float) life, 0.92f, 6 / (float) life, 0f, 1f, 0f));
            formStrands(layers, life, Curve.of(0f, 0.52f, 3 / (float) life, 0.52f, 6 / (float) life, 0f, 1f, 0f));
            // Head details at the aimed hand, shown from frame 0.
            arrowHeadDetails(layers, life, VfxLayer.Anchor.AIMED_HAND,
                    Curve.constant(0.95f));
            flightTail(layers, life);
            // This layer fades in, reaching 0.08 at 2/life and 0.95 at 6/life. The formation
            // layers hold until 3/life and reach zero at 6/life, so the two overlap between those
            // knots. For life 100 those knots are 0.02, 0.03 and 0.06.
            layers.add(layer(VfxLayer.MeshType.FIRE_PROJECTILE, "arrow/fire_rooms", 0, life)
                    .anchor(VfxLayer.Anchor.AIMED_HAND).faceForward().geometry(0.20f, 360f, 0.30f, 1f).denseSurface()
                    .blend(VfxBlend.ALPHA)
                    .colors(0xFFFFD83A, 0xFFFFBE20, 0xFFF4670D, 0.88f).dark(0xFFBE3208)
                    .scroll(Curve.constant(0.014f), Curve.constant(-0.025f))
                    .alpha(Curve.of(0f, 0f, 2 / (float) life, 0.08f, 6 / (float) life, 0.95f, 1f, 0.95f)).hold().build());
            projectileTongues(layers, life);

            // The emitter timing spans the whole effect life, so sparks are spawned for all 100
            // ticks, capped at 46.
            List<VfxEmitter> emitters = List.of(VfxEmitter.builder("spark_streak")
                    .timing(0, life).shape(VfxEmitter.Shape.SHELL, 0.27f, 0f).rate(1.1f).cap(46)
                    .directional(new Vec3(0, 1, 0), 0.075f, 80f).radial(0.085f)
                    .physics(0.004f, 0.035f, 0.004f).lifetime(7, 13).size(0.025f, 0.060f, FADE)
                    .mode(VfxEmitter.Mode.STRETCHED, 4f).intensity(0.94f)
                    .colors(ck(0f, 0xFFFFED9B), ck(0.3f, 0xFFFFD43A), ck(1f, 0xFFE62B07)).build());
            return new VfxEffect(life, layers, emitters);
        }

        /**
         * Flame tail behind the aimed hand: three stacked ribbons (outer, mid, core) that
         * stretch in over the first ticks, plus a crossed pair of side ribbons.
         */
        static void flightTail(List<VfxLayer> layers, int life) {
            // Only the z axis grows, from 0.25 to 1 by 3/life; for life 100 that is 0.03. Ribbon
            // widths stay fixed meanwhile.
            Curve grow = Curve.of(0f, 0.25f, 3 / (float) life, 1f, 1f, 1f);
            float[] width = {0.42f, 0.24f, 0.09f};
            // Each colour array is read as three gradient colours at [0..2] and a dark colour at
            // [3]. All three arrays need four entries.
            int[][] col = {OUTER_FLAME, MID_FLAME, CORE_FLAME};
            // The loop bound of 3 must match width and col. Tails start at z = -4.5, -3.9 and
            // -3.3, so the outer layer is the longest and the core the shortest.
            for (int s = 0; s < 3; s++) {
                layers.add(layer(VfxLayer.MeshType.RIBBON, "fuga_flow_4x4", 0, life)
                        .flipbook(4, 4, 16f).anchor(VfxLayer.Anchor.AIMED_HAND).faceForward()
                        .scale(Curve.constant(1f), Curve.constant(1f), grow)
                        .ribbon(new Vec3(0, 0, -4.5 + s * 0.6),
                                new Vec3(0, 0.03, -2.2), new Vec3(0, 0, -0.20))
                        .geometry(1f, 180f, width[s], 0.04f)
                        .blend(VfxBlend.ALPHA)
                        .colors(col[s][0], col[s][1], col[s][2], 0.97f).dark(col[s][3])
                        .scroll(Curve.constant(0.060f + s * 0.010f), Curve.constant(0f))
                        .alpha(Curve.constant(0.96f)).hold().build());
            }
            // Crossed pair of side ribbons.
            for (int side : new int[]{-1, 1}) {
                layers.add(layer(VfxLayer.MeshType.RIBBON, "fuga_flow_4x4", 0, life)
                        .flipbook(4, 4, 16f).anchor(VfxLayer.Anchor.AIMED_HAND).faceForward()
                        .scale(Curve.constant(1f), Curve.constant(1f), grow)
                        .ribbon(new Vec3(side * 0.10, 0.18, -3.4),
                                new Vec3(side * 0.22, -0.12, -1.6),
                                new Vec3(side * 0.05, 0.02, -0.30))
                        .geometry(1f, 180f, 0.16f, 0.05f)
                        .blend(VfxBlend.ALPHA)
                        .colors(OUTER_FLAME[0], OUTER_FLAME[1], OUTER_FLAME[2], 0.95f).dark(OUTER_FLAME[3])
                        .scroll(Curve.constant(0.070f), Curve.constant(0f))
                        .alpha(Curve.constant(0.90f)).hold().build());
            }
        }

        /**
         * Five flame tongues spread by angle around the projectile head, each running from a
         * root near the head back along the shot.
         */
        static void projectileTongues(List<VfxLayer> layers, int life) {
            // For life 100 the knots sit at 0.02, 0.04 and 0.06, matching the projectile layer's
            // fade-in.
            Curve alpha = Curve.of(0f, 0f, 2 / (float) life, 0.18f,
                    4 / (float) life, 0.82f, 6 / (float) life, 0.88f,
                    1f, 0.88f);
            // Angles are in radians for Math.cos and Math.sin, and are spaced unevenly so the
            // tongues do not form a regular star.
            double[] angle = {0.10, 1.25, 2.55, 3.72, 5.08};
            for (int i = 0; i < angle.length; i++) {
                double side = Math.cos(angle[i]);
                double up = Math.sin(angle[i]);
                // Root radius alternates between 0.105 and 0.125. Reach cycles through 0.155,
                // 0.173 and 0.191.
                double root = 0.105 + (i % 2) * 0.020;
                double reach = 0.155 + (i % 3) * 0.018;
                layers.add(layer(VfxLayer.MeshType.FLAME_TONGUE, "fire_rooms", 0, life)
                        .anchor(VfxLayer.Anchor.AIMED_HAND).faceForward().denseSurface()
                        .ribbon(new Vec3(side * root, up * root, 0.040 + (i % 2) * 0.055),
                                new Vec3(side * (0.160 + (i % 2) * 0.025), up * (0.150 + (i % 3) * 0.015), -0.160 - (i % 3) * 0.035),
                                new Vec3(side * reach, up * reach, -0.360 - (i % 3) * 0.030))
                        .geometry(0.075f + (i % 3) * 0.009f, 180f, 0.72f + (i % 2) * 0.080f, 1f)
                        .blend(VfxBlend.ALPHA).colors(0xFFFFD43A, 0xFFFF6B0D, 0xFFE62B07, 0.82f)
                        .dark(0xFFE62B07)
                        .scroll(Curve.constant(0.016f + i * 0.006f), Curve.constant(-0.047f - i * 0.005f))
                        .alpha(alpha).hold().build());
            }
        }

        static VfxEffect release() {
            var layers = new ArrayList<VfxLayer>();
            // Pressure body in two shells.
            layers.add(layer(VfxLayer.MeshType.FIRE_PRESSURE, "arrow/fire_rooms", 0, 6)
                .anchor(VfxLayer.Anchor.RIGHT_HAND).faceForward()
                .geometry(1.65f, 360f, 0.35f, 1f).denseSurface().blend(VfxBlend.ALPHA)
                .scale(Curve.of(0f, 0.74f, 0.3f, 1f, 1f, 1.02f))
                .colors(-9414, -18399, -895221, 0.94f).dark(-1692921)
                .scroll(Curve.constant(0.020f), Curve.constant(-0.052f))
                .alpha(Curve.of(0f, 0.72f, 0.16f, 0.94f, 0.6f, 0.88f, 1f, 0f)).build());
            layers.add(layer(VfxLayer.MeshType.FIRE_PRESSURE, "arrow/fire_rooms", 0, 5)
                .anchor(VfxLayer.Anchor.RIGHT_HAND).faceForward()
                .geometry(1.45f, 360f, 0.35f, 1f).denseSurface().blend(VfxBlend.ALPHA).offset(0, 0, -0.015)
                .scale(Curve.of(0f, 0.78f, 0.35f, 1f, 1f, 1.10f))
                .colors(-4747, -11454, -31732, 0.90f).dark(-38131)
                .alpha(Curve.of(0f, 0.80f, 0.25f, 0.90f, 0.6f, 0.68f, 1f, 0f)).build());
            // Orbital ribbons: seven pressure sheets fanned around the hand.
            for (int i = 0; i < 7; i++) {
                // The seven angles are evenly spaced. The i % 2 and i % 3 terms vary reach and
                // width so that neighbouring ribbons differ.
                double angle = i * Math.PI * 2.0 / 7.0, side = Math.cos(angle), up = Math.sin(angle);
                layers.add(layer(VfxLayer.MeshType.RIBBON, "arrow/fire_rooms", 0, 6)
                    .anchor(VfxLayer.Anchor.RIGHT_HAND).faceForward()
                    .ribbon(new Vec3(side * 0.12, up * 0.10, -0.18),
                        new Vec3(side * (0.9 + i % 2 * 0.25), up * 0.85, 0.68),
                        new Vec3(side * (1.45 + i % 3 * 0.18), up * (1.15 + i % 2 * 0.28), 2.3 + i % 3 * 0.32))
                    .geometry(1f, 177f, 0.20f + i % 3 * 0.035f, 0.30f)
                    .blend(VfxBlend.ALPHA).colors(-38131, -1692921, -8712189, 0.91f).dark(-8712189)
                    .alpha(Curve.of(0f, 0.82f, 0.24f, 0.91f, 0.7f, 0.60f, 1f, 0f)).build());
            }
            // A short white-hot head burst.
            layers.add(wispy(VfxLayer.MeshType.BILLBOARD, "glow_soft", 0, 2)
                .anchor(VfxLayer.Anchor.RIGHT_HAND)
                .scale(Curve.of(0f, 1.1f, 1f, 2.2f))
                .colors(-1827, -4709, -11206, 1.12f)
                .alpha(Curve.of(0f, 0.56f, 1f, 0f)).build());

            var emitters = List.of(VfxEmitter.builder("spark_streak")
                .timing(0, 4).burst(0, 28).shape(VfxEmitter.Shape.SPHERE, 0.34f, 0f)
                .rate(1.3f).cap(40).directional(new Vec3(0, 1, 0), .12f, 85f).radial(.22f)
                .physics(.006f, .055f, .004f).lifetime(5, 10).size(.035f, .07f, FADE).mode(VfxEmitter.Mode.STRETCHED, 4.5f)
                .colors(ck(0f, -4709), ck(0.3f, -11206), ck(1f, -1692921)).build());
            return new VfxEffect(28, layers, emitters);
        }

        // Short flame trail; angle rotates both layers.
        static VfxEffect trail(int angle) {
            // Both layers span the full 8 ticks of the effect, and angle is fed into the same
            // rotation slot of each.
            return VfxEffect.of(8,
                layer(VfxLayer.MeshType.CRESCENT, "flame_ribbon", 0, 8)
                    .faceForward().soft().blend(VfxBlend.ALPHA).rotation(82f,15f,angle,0f).geometry(.25f,195f,.048f,.90f)
                    .scale(Curve.of(0f,1.0f,1.0f,.65f)).colors(-3225411,-7110538,-6935793,.63f)
                    .alpha(Curve.of(0f,.5f,.4f,.32f,1f,0f)).erosion(ERODE).build(),
                layer(VfxLayer.MeshType.RIBBON, "flame_ribbon", 0, 8)
                    .faceForward().soft().blend(VfxBlend.ALPHA).rotation(0f,0f,angle,0f)
                    .ribbon(new Vec3(.04,0,.15), new Vec3(.13,.04,-.30), new Vec3(0,0,-.75))
                    .geometry(1f,180f,.055f,.35f).colors(-474782,-943316,-3518437,.80f)
                    .alpha(Curve.of(0f,.6f,1f,0f)).build());
        }

        // Deterministic pseudo-random value in [0, 1) from phase and salt.
        static float trailVariation(int phase, int salt) {
            // Each salt gives a different value for the same phase, so height, width, drift and
            // the rest do not move together.
            double value = Math.sin(phase * 12.9898 + salt * 78.233) * 43758.5453;
            // Subtracting the floor keeps the result in [0, 1) even when the sine is negative:
            // -2.3 becomes 0.7.
            return (float)(value - Math.floor(value));
        }

        // Ground fire for one trail sample: a flat base, a main torch and,
        // for some phases, a smaller side torch.
        static VfxEffect groundTrail(int phase) {
            int life = 64; var layers = new ArrayList<VfxLayer>();
            // Height ranges from 0.6 to 0.9 and width from 0.12 to 0.165.
            float height = 0.6f + 0.3f * trailVariation(phase,1);
            float width = 0.12f + 0.045f * trailVariation(phase,2);
            // Drift lies in [-0.14, 0.14). The side torch is offset by -drift - 0.14, so it shifts
            // the opposite way from the main torch.
            float drift = (trailVariation(phase,3) - 0.5f) * 0.28f;
            Curve alpha = Curve.of(0f,.94f,.10f,.94f,.7f,.78f,1f,0f);
            layers.add(layer(VfxLayer.MeshType.FIRE_TORCH, "fire_rooms", 0, life)
                .anchor(VfxLayer.Anchor.GROUND).yawForward().denseSurface()
                .blend(VfxBlend.ALPHA).geometry(.19f,360f,.20f,1f).offset(drift * .3,0,0)
                .scale(Curve.constant(1.25f + .40f * trailVariation(phase,4)),
                    Curve.constant(.12f), Curve.constant(4.7f + .65f * trailVariation(phase,5)))
                .colors(-11206,-38131,-1692921,.92f).dark(-1692921)
                .scroll(Curve.constant(.027f),Curve.constant(-.073f)).alpha(alpha).build());
            layers.add(layer(VfxLayer.MeshType.FIRE_TORCH, "fire_rooms", 0, life)
                .anchor(VfxLayer.Anchor.GROUND).yawForward().denseSurface()
                .blend(VfxBlend.ALPHA).geometry(width,360f,.20f,1f).offset(drift,0,(trailVariation(phase,6)-0.5f)*.30f)
                .scale(Curve.constant(1f),Curve.constant(height),Curve.constant(1f))
                .rotation(0f,0f,(trailVariation(phase,7)-0.5f)*18f,0f)
                .colors(-11206,-38131,-1692921,.94f).dark(-1692921)
                .scroll(Curve.constant(.018f + .022f * trailVariation(phase,8)),Curve.constant(-.055f)).alpha(alpha).build());
            // The side torch is added only when this value is above 0.46, so roughly half of the
            // phases get one.
            if (trailVariation(phase,12) > .46f) layers.add(layer(VfxLayer.MeshType.FIRE_TORCH,"fire_rooms",0,life)
                .anchor(VfxLayer.Anchor.GROUND).yawForward().denseSurface().blend(VfxBlend.ALPHA)
                .geometry(.075f + width*.35f,360f,.20f,1f).offset(-drift-.14,0,.20)
                .scale(Curve.constant(1f),Curve.constant(.60f + .27f * trailVariation(phase,9)),Curve.constant(1f))
                .colors(-11206,-38131,-1692921,.90f).dark(-1692921)
                .scroll(Curve.constant(-.025f),Curve.constant(-.068f)).alpha(alpha).build());
            return new VfxEffect(life,layers,List.of());
        }

        static Vec3 loadedGround(Vec3 flight) {
            // Returns null when either client field is null or when the check on the flight block
            // position fails.
            var mc=Minecraft.m_91087_(); if (mc.f_91073_==null || mc.f_91074_==null || !mc.f_91073_.m_46805_(BlockPos.m_274446_(flight))) return null;
            // The ray starts 0.35 above the sample, so ground slightly above it is still found,
            // and ends 12 below it. Fluids are ignored, so the fire lands on the solid block
            // beneath them.
            BlockHitResult hit=mc.f_91073_.m_45547_(new ClipContext(flight.m_82520_(0,.35,0),flight.m_82520_(0,-12,0),ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,mc.f_91074_));
            // The hit point is lifted 0.025 so the ground layers sit just above the block face. A
            // miss returns null and nothing spawns.
            return hit.m_6662_()==HitResult.Type.BLOCK?hit.m_82450_().m_82520_(0,.025,0):null;
        }
        /**
         * Jitter lies in [-0.25, 0.25) blocks along the flat direction.
         */
        static double groundTrailJitter(int phase) { return (trailVariation(phase,11)-.5)*.50; }

        // Places one ground-fire instance below a flight sample, shifted along
        // the flat direction by a per-phase jitter; nothing spawns where no
        // loaded ground is found.
        static void spawnGroundTrail(Vec3 samplePosition, Vec3 direction, long seed, int decalPhase, float initialTicker, boolean previewPaused) {
            Vec3 horizontal=new Vec3(direction.f_82479_,0,direction.f_82481_);
            // A near-zero horizontal part, as for a straight vertical direction, falls back to +Z,
            // so normalising never divides by zero.
            horizontal=horizontal.m_82556_()<1.0E-10?new Vec3(0,0,1):horizontal.m_82541_();
            Vec3 visualPosition=samplePosition.m_82549_(horizontal.m_82490_(groundTrailJitter(decalPhase)));
            Vec3 position=loadedGround(visualPosition); if (position==null) return;
            var trail=new VfxInstance(groundTrail(decalPhase),position,horizontal,seed)
                .visualPhase(17.0f + 41.0f*trailVariation(decalPhase,10));
            // A paused preview freezes at the ticker; otherwise the instance seeks there and keeps
            // running.
            if (previewPaused) trail.freeze(initialTicker); else trail.seek(initialTicker);
            VfxManager.spawn(trail);
        }

        public static void previewGroundTrail(float flightTick, Vec3 anchor, Vec3 forward) {
            Vec3 unit=forward.m_82556_()<1.0E-10 ? new Vec3(0,0,1) : forward.m_82541_();
            // Ages stop at 63 to match the 64-tick life in groundTrail. A negative flightTick
            // gives a negative bound, so nothing spawns.
            int oldest=Math.min(63,(int)Math.floor(flightTick));
            for (int age=0;age<=oldest;age++) for (int sample=0;sample<3;sample++) {
                // Samples are one block apart behind the anchor: age 2, sample 1 sits (2 + 1/3) *
                // 3 = 7 blocks back.
                double distance=(age+sample/3.0)*3.0;
                // The phase depends on the tick a sample was emitted, not on its age, so a sample
                // keeps its phase, seed and shape as flightTick advances. For flightTick 5.4, age
                // 2 and sample 1, the phase is (5 - 2) * 3 + 1 = 10.
                int phase=((int)Math.floor(flightTick)-age)*3+sample;
                // The ticker is the age plus the fractional tick, so flightTick 5.4 at age 2
                // freezes that instance at 2.4.
                spawnGroundTrail(anchor.m_82546_(unit.m_82490_(distance)),unit,4033499136L+phase,phase,
                    age + flightTick - (float)Math.floor(flightTick),true);
            }
        }

        // ================================================================ IMPACT
        static void impact(List<VfxLayer> layers, List<VfxEmitter> emitters) {
            // Core sphere with a wispy cage shell over it.
            int s=4, l=31-s;
            // A length of 31 - s ends both sphere layers at tick 31, the same end as the ground
            // dome (28 + 3).
            layers.add(layer(VfxLayer.MeshType.SPHERE,"fire_rooms",s,l).softEdge(.28f).blend(VfxBlend.ALPHA)
                .geometry(1,360,.20f,1).offset(0,1.5,0).scale(grow(.55f,3.8f))
                .colors(-5024,-31718,-1297136,1.02f).dark(-6481915)
                .scroll(Curve.constant(.009f),Curve.constant(-.012f))
                .alpha(Curve.of(0f,0f,.08f,.90f,.84f,.90f,1f,0f)).build());
            layers.add(wispy(VfxLayer.MeshType.SPHERE,"fire_cage",s,l).geometry(.62f,360,.20f,1)
                .offset(0,1.5,0).scale(grow(.55f,3.8f)).colors(-4759,-9158,-31718,1.02f)
                .scroll(Curve.constant(.012f),Curve.constant(-.016f))
                .alpha(Curve.of(0f,0f,.08f,.84f,.84f,.88f,1f,0f)).build());
            // The second crescent starts 3 ticks later and runs 3 ticks shorter, so both end at
            // tick 26.
            for(int i=0;i<2;i++) layers.add(layer(VfxLayer.MeshType.CRESCENT,"crescent_slash",8+i*3,18-i*3).faceForward().soft().blend(VfxBlend.ALPHA).offset(0,2,0)
                .geometry(1,225,.05f,.80f).scale(grow(1.1f,3.8f)).rotation(55+i*32,i*67,20,1+i*.35f).colors(-474782,-943316,-3518437,.88f)
                .alpha(Curve.of(0f,0f,.15f,.72f,.88f,.72f,1f,0f)).build());
            // Ground dome that collapses in height at the end and erodes away.
            int di=28, dl=31-di;
            layers.add(layer(VfxLayer.MeshType.HEMISPHERE,"fire_rooms",di,dl)
                .anchor(VfxLayer.Anchor.GROUND).denseSurface().soft().blend(VfxBlend.ALPHA)
                .offset(.7,.06,-.40).geometry(1,220,.20f,1).rotation(0,17,0,.23f)
                .scale(Curve.of(0f,9.8f,.82f,10.4f,1f,10.8f), Curve.of(0f,7.0f,.75f,7.3f,.88f,8.1f,1f,1f),
                    Curve.of(0f,8.2f,.82f,8.5f,1f,8.8f))
                .colors(-9158,-31718,-1297136,1.02f).dark(-9300474)
                .scroll(Curve.constant(.012f),Curve.constant(-.036f))
                .alpha(Curve.of(0f,.78f,.16f,.78f,.84f,.82f,1f,0f))
                .erosion(Curve.of(0f,.08f,.78f,.20f,1f,.68f)).build());

            impactGlints(layers,6,23,6,0);
            impactGlints(layers,28,49,6,1);
            // Two ground crescents with separate start times and yaws.
            for(int i=0;i<2;i++) layers.add(layer(VfxLayer.MeshType.CRESCENT,"crescent_slash",4+i*4,24).anchor(VfxLayer.Anchor.GROUND).soft().blend(VfxBlend.ALPHA).offset(0,.08+i*.02,0)
                .geometry(1,205,.05f,.80f).scale(grow(1.4f,10+i*3)).rotation(0,40+i*131,0,.25f)
                .colors(-943316,-3518437,-6935793,.87f).alpha(FADE).build());
            // Long-lived ground glow that widens and then fades.
            layers.add(layer(VfxLayer.MeshType.GROUND_DECAL,"ground_glow",4,146).anchor(VfxLayer.Anchor.GROUND).soft().blend(VfxBlend.ALPHA)
                .scale(Curve.of(0f,.5f,.15068494f,6.5f,.8630137f,7.5f,1f,7.5f))
                .colors(-9158,-31718,-1297136,.90f)
                .alpha(Curve.of(0f,.12f,.4f,.40f,.68f,.62f,.88f,.52f,1f,0f)).build());
            emitters.add(sparks(4,26,48,.65f,1.8f).burst(5,12).build());
        }

        // Adds star and needle glints from first up to end, spaced alternately
        // by spacing and spacing + 1 ticks.
        static void impactGlints(List<VfxLayer> layers,int first,int end,int spacing,int stage) {
            // Starts alternate between spacing and spacing + 1 ticks apart, because i++ % 2 reads
            // i before it is incremented. With first 6, end 23 and spacing 6 the starts are 6, 12
            // and 19; with first 28 and end 49 they are 28, 34, 41 and 47.
            for(int i=0,s=first;s<end;s+=spacing+(i++%2)){
                // Only the third glint of stage 2 is the centre one. It ignores its slot, starts
                // at tick 27 and lasts 4 ticks.
                int l=3+i%3; boolean centre=stage==2&&i==2; int start=centre?27:s; if(centre){l=4;}
                // Each glint turns 137.5 degrees from the one before, so consecutive glints land
                // far apart around the anchor. Each stage adds 59 degrees so the stages do not
                // line up.
                double a=(i*137.5+stage*59)*Math.PI/180; double radius=stage==0?5.5+i%2:stage==1?9.0+i%3:8.0+i%3*2;
                double h=centre?46:stage==0?4.8+i%3*1.1:stage==1?7.0+i%3*2.6:12.0+i%4*8;
                float size=stage==0?4.3f+i%3*.35f:stage==1?5.2f+i%3*.8f:7.0f+i%3*2.3f;
                float peak=.06f+i%3*.035f;
                Curve stageAlpha=centre?Curve.of(0f,0f,.18f,.98f,.40f,.75f,.59f,.02f,1f,0f):Curve.of(0f,0f,peak,.98f,.27f,.31f,.59f,.02f,1f,0f);
                Curve stageSize=Curve.of(0f,.12f,peak,size,.33f,size*.58f,1f,.035f);
                // The centre glint gets a wide horizontal flare.
                Curve scaleA=centre?Curve.of(0f,.12f,.18f,128f,.40f,112f,.59f,20f,1f,.035f):stageSize;
                Curve scaleB=centre?Curve.of(0f,.12f,.18f,24f,.40f,20f,.59f,2f,1f,.035f):stageSize;
                Vec3 p=centre?new Vec3(0,h,0):new Vec3(Math.cos(a)*radius,h,Math.sin(a)*radius);
                layers.add(layer(VfxLayer.MeshType.BILLBOARD,"star4",start,l).anchor(VfxLayer.Anchor.GROUND).soft().blend(VfxBlend.SOFT_ADD)
                    .repeat(centre?1:1+i%2,centre?0:.35f,centre?0:22f,centre?0:.65f)
                    .offset(p.f_82479_,p.f_82480_,p.f_82481_).rotation(0,0,centre?0:-19+i*23,0).scale(scaleA,scaleB,Curve.constant(1f))
                    .colors(centre?-6334:-2336,-9158,-31718,1.0f).alpha(stageAlpha).build());
                layers.add(layer(centre?VfxLayer.MeshType.BILLBOARD:VfxLayer.MeshType.BILLBOARD_AXIS_Y,centre?"climax/needle":"needle",start,l).anchor(VfxLayer.Anchor.GROUND).soft().blend(VfxBlend.ALPHA).offset(p.f_82479_,p.f_82480_,p.f_82481_)
                    .rotation(0,0,centre?90:-11+i*17,0)
                    .scale(centre?Curve.of(0f,.08f,.18f,2.4f,.40f,2.0f,.59f,.20f,1f,.035f):Curve.constant(.10f+i%3*.025f),
                        centre?scaleA:Curve.of(0f,.10f,peak,size*.94f,.33f,size*.40f,1f,.035f),Curve.constant(1f))
                    .colors(centre?-5844:-2336,centre?-21745:-9158,centre?-46587:-31718,centre?1.1f:1.0f).alpha(stageAlpha).build());
                if(centre) layers.add(layer(VfxLayer.MeshType.BILLBOARD,"glow_soft",start,l).anchor(VfxLayer.Anchor.GROUND).soft().blend(VfxBlend.SOFT_ADD)
                    .offset(p.f_82479_,p.f_82480_,p.f_82481_).scale(Curve.of(0f,.05f,.18f,12f,.40f,9f,.59f,.50f,1f,.02f),Curve.of(0f,.05f,.18f,8f,.40f,6f,.59f,.35f,1f,.02f),Curve.constant(1f))
                    .colors(-9158,-31718,-1297136,.85f).alpha(Curve.of(0f,0f,.18f,.58f,.40f,.40f,.59f,0f,1f,0f)).build());
            }
        }

        static void pillar(List<VfxLayer> layers, List<VfxEmitter> emitters) {
            // rel and rise are one and four ticks as curve fractions: 1/104 ≈ .0096 and 4/104 ≈
            // .038. Keys using them must stay in ascending order with the fixed keys.
            int life = 104; float rise = 4f / life, rel = 1f / life;
            Curve radius = Curve.of(0f,9.8f,rel,10.4f,rise,10.8f,.46f,11.6f,.63f,10.1f,.80f,11.3f,.92f,10.4f,1f,11.7f).ease(1, Curve.Easing.EASE_OUT_CUBIC);
            Curve height = Curve.of(0f,54f,rel,58f,rise,62f,.46f,62f,.63f,56f,.80f,60f,.92f,56f,.98f,2.2f,1f,.35f).ease(1, Curve.Easing.EASE_OUT_CUBIC).ease(7, Curve.Easing.EASE_IN_CUBIC);
            Curve middleHeight = Curve.of(0f,52f,rel,56f,rise,60f,.46f,61f,.64f,56f,.78f,60f,.92f,54f,.98f,2f,1f,.32f).ease(1, Curve.Easing.EASE_OUT_CUBIC).ease(7, Curve.Easing.EASE_IN_CUBIC);
            Curve fadeIn = Curve.of(0f,.9f,rel,.96f,.92f,.96f,1f,0f);
            layers.add(layer(VfxLayer.MeshType.FIRE_COLUMN,"fire_rooms",26,life).anchor(VfxLayer.Anchor.GROUND).soft().denseSurface()
                .blend(VfxBlend.ALPHA).geometry(.62f,360f,.2f,1f).scale(radius,middleHeight,radius).scroll(Curve.constant(.009f),Curve.constant(-.047f))
                .colors(-6102,-19958,-41980,.98f).dark(-2282235).alpha(Curve.of(0f,.82f,rel,.88f,.92f,.88f,1f,0f)).build());
            layers.add(layer(VfxLayer.MeshType.FIRE_COLUMN,"fire_rooms",26,life).anchor(VfxLayer.Anchor.GROUND).softEdge(.12f).blend(VfxBlend.ALPHA)
                .geometry(.83f,360f,.2f,1f).scale(radius,middleHeight,radius).scroll(Curve.constant(.017f),Curve.constant(-.043f))
                .colors(-8147,-26864,-47600,.94f).dark(-4380664).alpha(Curve.of(0f,.76f,rel,.78f,.92f,.76f,1f,0f))
                .erosion(Curve.of(0f,0f,.35f,.07f,.9f,.08f,1f,.7f)).build());
            layers.add(layer(VfxLayer.MeshType.FIRE_COLUMN,"fire_cc0_2x2",26,life).anchor(VfxLayer.Anchor.GROUND).softEdge(.12f).maskAlpha()
                .blend(VfxBlend.ALPHA).flipbook(2,2,9).geometry(1f,360f,.2f,1f).scale(radius,height,radius).scroll(Curve.constant(.011f),Curve.constant(-.051f))
                .colors(-20948,-44784,-1628152,.96f).dark(-6678267).alpha(fadeIn).erosion(Curve.of(0f,0f,.9f,.06f,1f,.74f)).build());

            // Eight smaller flame tongues scattered around the pillar's base.
            double[] fx = {-12.4,10.6,-5.4,12,-10.2,4,-1.8,10.6}, fz = {-3.8,-9.2,10.7,4,8,9,-13,-4};
            float[] fr = {5.4f,4.8f,6.2f,5.8f,5f,4.5f,4.9f,4.4f}, fh = {23,29,20,26,32,22,28,24};
            // The loop bound of 8 requires fx, fz, fr and fh to hold at least eight entries each.
            for (int index = 0; index < 8; index++) {
                // Key times shift a little per index so the eight tongues do not peak together.
                float spawn = rel+index*.002f, birth = .43f+index*.012f, adult=.61f+index*.01f, old=.78f+index*.009f;
                Curve wide = Curve.of(0f,.48f,spawn,1.05f,birth,1.1f,adult,.94f,old,1.1f,.93f,.91f,1f,1.08f).ease(1, Curve.Easing.EASE_OUT_CUBIC);
                Curve tall = Curve.of(0f,fh[index]*.84f,spawn,fh[index],birth,fh[index]*1.13f,adult,fh[index]*.88f,old,fh[index]*1.08f,.92f,fh[index]*.88f,.98f,1.4f,1f,.25f).ease(1, Curve.Easing.EASE_OUT_CUBIC).ease(6,Curve.Easing.EASE_IN_CUBIC);
                VfxLayer.Builder b = layer(VfxLayer.MeshType.FIRE_TORCH,"fire_cc0_2x2",26,life).anchor(VfxLayer.Anchor.GROUND).softEdge(.2f+(index%3)*.04f)
                    .blend(VfxBlend.ALPHA).maskAlpha().flipbook(2,2,7+(index%3));
                layers.add(b.offset(fx[index],.04,fz[index]).geometry(fr[index],360f,.2f,1f).scale(wide,tall,wide)
                    .rotation(0,index*37+13,0,index%2==0?.2f:-.14f).scroll(Curve.constant(.008f+index*.001f),Curve.constant(-.033f-index*.002f))
                    .colors(index%3==0?-23266:-28643,-45036,-2812407,.98f).dark(-6679289)
                    .alpha(Curve.of(0f,.86f,rel,.96f,.92f,.96f,1f,0f)).erosion(Curve.of(0f,.08f,rise,.05f,birth,.22f,adult,.09f,old,.19f,.92f,.31f,1f,.86f)).build());
            }

            impactGlints(layers,28,125,9,2);
            eruptionDisplacement(layers,emitters);
            // Ground-level shock rings: three waves of two staggered crescents.
            for(int wave=0;wave<3;wave++)for(int index=0;index<2;index++){int start=26+wave*18+index*3;int wl=Math.min(23,130-start);
                layers.add(layer(VfxLayer.MeshType.CRESCENT,"fire_rooms",start,wl).anchor(VfxLayer.Anchor.GROUND).softEdge(.28f).blend(VfxBlend.ALPHA).offset(0,.10+index*.035,0).geometry(1f,170+index*35,.82f+index*.22f,.80f).scale(grow(9f,16-index*2)).rotation(0,wave*43+index*151,0,index==0?.7f:-.6f).colors(-5278,-21724,-47859,1f).dark(-2675705).scroll(Curve.constant(.028f+index*.007f),Curve.constant(0f)).alpha(FADE).build());}
            // Both emitters span ticks 26 to 130, the same window as the 104-tick pillar layers.
            emitters.add(embers(26,130,96,2.5f,7).build()); emitters.add(sparks(26,130,84,1.6f,7).burst(26,24).build());
        }

        static void eruptionDisplacement(List<VfxLayer> layers, List<VfxEmitter> emitters) {
            // Curved spark ribbons thrown outward from the base.
            Vec3[] start={new Vec3(.9,.16,.5),new Vec3(-.6,.22,1.1),new Vec3(.3,.12,-.8)};
            Vec3[] control={new Vec3(8.8,9.4,-3.8),new Vec3(-7.5,14.1,8.5),new Vec3(-5.4,7.9,-9.8)};
            Vec3[] end={new Vec3(20.5,3.4,-.8),new Vec3(-12.8,5.8,14.4),new Vec3(-8.8,3.28,-18.2)};
            // start, control and end must have the same length; ribbon i starts at tick 26+3i and
            // lasts 9+2i ticks.
            for(int index=0;index<start.length;index++)
                layers.add(layer(VfxLayer.MeshType.RIBBON,"spark_streak",26+index*3,9+index*2).anchor(VfxLayer.Anchor.GROUND).soft().blend(VfxBlend.ALPHA).repeat(index==1?2:1,.30f,12f,.70f).ribbon(start[index],control[index],end[index]).geometry(1f,180f,.80f+index*.25f,.18f).scale(Curve.of(0f,.20f,.25f,.82f,1f,1f)).colors(-857639,-3556700,-8818845,.95f).alpha(Curve.of(0f,0f,.12f,.52f,.40f,.36f,1f,0f)).build());
            // Dust puffs and streaks kicked up at the base of the eruption.
            emitters.add(VfxEmitter.builder("smoke_soft_4x4").timing(26,36).cap(36).rate(1.1f).burst(26,18).shape(VfxEmitter.Shape.DISC,1.5f,0).growingRadius(7f).offset(new Vec3(0,.12,0)).directional(new Vec3(0,1,0),.09f,75f).radial(.65f).swirl(.03f).physics(-.001f,.14f,.020f).lifetime(10,16).size(.28f,.75f,Curve.of(0f,.45f,.38f,.85f,1f,1.15f)).rotation(-180,180,-2.2f,2.2f).colors(ck(0,-8031394),ck(.5f,-6450298),ck(1,-9081502)).alpha(Curve.of(0f,0f,.08f,.23f,.45f,.18f,1f,0f)).flipOverLife(4,4).blend(VfxBlend.ALPHA).build());
            emitters.add(VfxEmitter.builder("spark_streak").timing(26,32).cap(48).rate(.4f).burst(26,20).shape(VfxEmitter.Shape.DISC,1.8f,0).offset(new Vec3(0,.2,0)).directional(new Vec3(0,1,0),.28f,70f).radial(.75f).physics(.027f,.04f,.006f).lifetime(7,15).size(.035f,.11f,Curve.of(0f,.65f,.1f,1f,.75f,.9f,1f,.4f)).rotation(-180,180,-11,11).mode(VfxEmitter.Mode.STRETCHED,1.6f).intensity(.72f).colors(ck(0,-9610938),ck(.35f,-6978444),ck(1,-11449792)).alpha(Curve.of(0f,.55f,.12f,.75f,.72f,.45f,1f,0f)).blend(VfxBlend.ALPHA).build());
            emitters.add(VfxEmitter.builder("smoke_soft_4x4").timing(30,54).cap(28).rate(.9f).burst(30,8).shape(VfxEmitter.Shape.DISC,2f,0).growingRadius(4f).offset(new Vec3(0,.1,0)).directional(new Vec3(0,1,0),.20f,25f).radial(.08f).swirl(.07f).physics(-.006f,.07f,.008f).lifetime(18,25).size(.18f,.50f,Curve.of(0f,.35f,.4f,.80f,1f,1.15f)).rotation(-180,180,-1.4f,1.4f).colors(ck(0,-6649483),ck(.5f,-5397353),ck(1,-8817298)).alpha(Curve.of(0f,0f,.15f,.20f,.55f,.17f,1f,0f)).flipOverLife(4,4).blend(VfxBlend.ALPHA).build());
        }

        static void aftermath(List<VfxLayer> layers, List<VfxEmitter> emitters) {
            // Starts at tick 130, where the pillar layers end, and runs 20 ticks; the embers run
            // over ticks 130 to 149.
            int life = 20;
            layers.add(layer(VfxLayer.MeshType.GROUND_DECAL,"fire_cc0_2x2",130,life).anchor(VfxLayer.Anchor.GROUND).soft().maskAlpha().blend(VfxBlend.ALPHA).flipbook(2,2,6).geometry(1f,360f,.2f,1f).offset(.35,.065,-.4).rotation(0,27,0,.12f).scale(Curve.of(0f,15f,.35f,14.4f,1f,10.7f), Curve.constant(1f),Curve.of(0f,12.7f,.35f,12.1f,1f,9f)).colors(-6319,-26347,-1296119,1.01f).dark(-4905721).alpha(Curve.of(0f,.98f,.35f,.90f,.65f,.62f,.86f,.30f,1f,0f)).erosion(Curve.of(0f,.02f,.4f,.10f,.68f,.27f,.84f,.55f,1f,.94f)).build());
            double[] bx={-8,3.3,-2.2,8.4,-6.2,2.4,-1,6.6}, bz={-1.2,-6.3,7,2.4,5.3,5,-7,-2};
            for (int index=0;index<8;index++) layers.add(layer(VfxLayer.MeshType.BILLBOARD_AXIS_Y,"fire_cc0_2x2",130,life).anchor(VfxLayer.Anchor.GROUND).soft().maskAlpha().blend(VfxBlend.ALPHA).flipbook(2,2,7+index%3).offset(bx[index],1,bz[index]).scale(Curve.of(0f,7.8f+index%2*.9f,.45f,6.4f+index%2*.8f,1f,2.2f), Curve.of(0f,3.3f+index%3*.4f,.45f,2.2f+index%3*.2f,1f,.8f),Curve.constant(1f)).colors(-19172,-40692,-4774392,.96f).alpha(Curve.of(0f,.86f,.4f,.64f,.74f,.32f,1f,0f)).erosion(Curve.of(0f,.05f,.5f,.14f,1f,.84f)).build());
            emitters.add(embers(130,149,24,.6f,5).build());
        }

        /**
         * The 170-tick length is the same charge length that fireLitPlayer divides by.
         */
        static VfxEffect chargeEffect(){ List<VfxLayer>layers=new ArrayList<>();List<VfxEmitter>emitters=new ArrayList<>();charge(layers,emitters);return new VfxEffect(170,layers,emitters);}

        static VfxEffect impactEffect(){ return FugaExplosionRecipe.build(); }

        /**
         * Static fields initialise in textual order, so any curve these builders read has to be
         * declared above this line.
         */
        public static final VfxEffect CHARGE = chargeEffect();
        public static final VfxEffect RELEASE = release();
        public static final VfxEffect ARROW = arrow();
        public static final VfxEffect TRAIL = trail(0);
        public static final VfxEffect IMPACT = impactEffect();
        public static final VfxEffect DOMAIN_FIRE = FugaExplosionRecipe.domainFire();

        static boolean using(LivingEntity entity){ return FugaClient.charging(entity); }

        // --- Player relight --------------------------------------------------
        // Fire-light strength on a charging player over the 170-tick charge.
        static final Curve PLAYER_FIRE_LIGHT = Curve.of(
            0f,0f, chargeAt(4),0f, chargeAt(6),1f, chargeAt(16),1f,
            chargeAt(21),.72f, chargeAt(27),.66f, chargeAt(46),.66f,
            chargeAt(52),1f, chargeAt(86),1f, chargeAt(96),.80f,
            chargeAt(104),.86f, 1f,.86f);
        /**
         * Shared by all players and true only while the nested draw runs.
         */
        static boolean relighting;

        @SubscribeEvent
        public static void fireLitPlayer(RenderPlayerEvent.Pre event){
            if(relighting || !(event.getEntity() instanceof AbstractClientPlayer player) || !using(player))return;
            float partial=event.getPartialTick();
            // Dividing by 170 turns the use time into a fraction of the 170-tick charge, matching
            // the length given to CHARGE and the chargeAt keys of PLAYER_FIRE_LIGHT; all three
            // must change together.
            float intensity=Mth.m_14036_(PLAYER_FIRE_LIGHT.at(FugaClient.useTime(player,partial)/170.0F),0,1);
            // Below this the raised light would round to the same block value, so the extra draw
            // is skipped.
            if(intensity<.02f)return;
            // Raise the block-light term to the fire intensity, keeping sky light.
            int light=event.getPackedLight();
            // Light is only ever raised, never lowered. At intensity .5, 15*.5 = 7.5 rounds to 8;
            // an existing value of 12 stays 12.
            int block=Math.max(LightTexture.m_109883_(light),Math.round(intensity*15f));
            int lit=LightTexture.m_109885_(block,LightTexture.m_109894_(light));
            // Cancel the vanilla draw and re-render the player with the raised
            // light and a warmed vertex stream; the flag stops the recursion.
            float green=1f-.40f*intensity, blue=1f-.65f*intensity;
            MultiBufferSource real=event.getMultiBufferSource();
            // Each buffer the renderer asks for is wrapped on demand, so every render type gets
            // the tint.
            MultiBufferSource warm=type->new WarmTint(real.m_6299_(type),green,blue);
            event.setCanceled(true);
            // Set before the nested draw, which fires this event again and must return at the
            // first check.
            relighting=true;
            try{
                event.getRenderer().m_7392_(player,
                    Mth.m_14179_(partial,player.f_19859_,player.m_146908_()),
                    partial,event.getPoseStack(),warm,lit);
            }finally{relighting=false;}
        }

        /** Scales the green/blue vertex channels, alpha untouched. */
        record WarmTint(VertexConsumer delegate,float greenScale,float blueScale) implements VertexConsumer{
            /**
             * Returning this rather than the delegate keeps chained calls going through the
             * wrapper, so the colour call still gets tinted.
             */
            public VertexConsumer m_5483_(double x,double y,double z){delegate.m_5483_(x,y,z);return this;}
            /**
             * Only this colour call is scaled; Math.round keeps the channels as ints, and scales
             * at or below 1 keep them from growing.
             */
            public VertexConsumer m_6122_(int red,int green,int blue,int alpha){delegate.m_6122_(red,Math.round(green*greenScale),Math.round(blue*blueScale),alpha);return this;}
            public VertexConsumer m_7421_(float u,float v){delegate.m_7421_(u,v);return this;}
            public VertexConsumer m_7122_(int u,int v){delegate.m_7122_(u,v);return this;}
            public VertexConsumer m_7120_(int u,int v){delegate.m_7120_(u,v);return this;}
            public VertexConsumer m_5601_(float x,float y,float z){delegate.m_5601_(x,y,z);return this;}
            public void m_5752_(){delegate.m_5752_();}
            public void m_7404_(int red,int green,int blue,int alpha){delegate.m_7404_(red,green,blue,alpha);}
            public void m_141991_(){delegate.m_141991_();}
        }

        static void syncLevel() {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            // Compared by identity, so a new level object clears everything even if it looks the
            // same. A null level counts as a change once.
            if (level == lastLevel) return;
            // Instances are removed before the maps are cleared so that none is left alive without
            // a reference.
            CHARGES.values().forEach(h -> h.forEach(VfxInstance::remove));
            ARROWS.values().forEach(h -> h.forEach(VfxInstance::remove));
            BLASTS.values().forEach(h -> h.forEach(VfxInstance::remove));
            CHARGES.clear(); LAST_CHARGE_TICK.clear(); ARROWS.clear(); BLASTS.clear(); lastLevel = level;
        }

		/** The span the arrow's formation layers follow in flight; falls back to the resting hold span. */
		public static VfxInstance.Span flightSpan(Vec3 left, Vec3 heldSpan, Vec3 direction) {
			// A zero-length direction has no normal form, so it falls back to +Z.
			Vec3 forward = direction.m_82556_() < 1e-10 ? new Vec3(0.0, 0.0, 1.0) : direction.m_82541_();
			// A zero held span means none was captured. It is rebuilt from the direction, so the
			// formation still has a length.
			if (heldSpan.m_82556_() < 1e-10) {
				// Yaw and pitch are taken from the flight direction. The clamp keeps asin defined
				// when rounding pushes y just past ±1.
				float yaw = (float) Math.toDegrees(Math.atan2(-forward.f_82479_, forward.f_82481_));
				float pitch = (float) Math.toDegrees(-Math.asin(Mth.m_14008_(forward.f_82480_, -1.0, 1.0)));
				FugaChargeChoreography.Hand local = FugaReleasePlan.worldHoldSpan(yaw, yaw, pitch);
				heldSpan = new Vec3(local.x(), local.y(), local.z());
			}
			// The span runs from left minus the held span up to left.
			return new VfxInstance.Span(left.m_82546_(heldSpan), left, forward);
		}

		static List<VfxInstance> arrowInstances(Vec3 heldSpan, Function<Float, Vec3> position,
				Function<Float, Vec3> direction, long seed, float time, int releaseChargeTick, boolean frozen,
				BooleanSupplier alive) {
			List<VfxInstance> instances = new ArrayList<>();
			int index = 0;
			for (VfxLayer material : ARROW.layers()) {
				// The multiplier is odd, so long multiplication, even when it wraps, gives a
				// distinct seed offset for each layer index.
				VfxInstance instance = new VfxInstance(VfxEffect.of(ARROW.lengthTicks(), material),
						position.apply(0.0F), direction.apply(0.0F), seed + index++ * 0x9E3779B97F4A7C15L)
						.persistent().whileAlive(alive).visualPhase(releaseChargeTick - formationPhaseDelay(material));
				if (material.anchor == VfxLayer.Anchor.FORMATION) {
					instance.followSpan(pt -> flightSpan(position.apply(pt), heldSpan, direction.apply(pt)), direction);
				} else {
					instance.follow(position, direction);
				}
				if (frozen) {
					instance.freeze(time);
				} else {
					instance.seek(time);
				}
				instances.add(VfxManager.spawn(instance));
			}
			// Emitters run in their own instance. XOR with a nonzero constant always moves its
			// seed off the base seed used by layer 0.
			VfxInstance sparks = new VfxInstance(new VfxEffect(ARROW.lengthTicks(), List.of(), ARROW.emitters()),
					position.apply(0.0F), direction.apply(0.0F), seed ^ 0xa220fL).persistent().whileAlive(alive)
					.follow(position, direction);
			if (frozen) {
				sparks.freeze(time);
			} else {
				sparks.seek(time);
			}
			instances.add(VfxManager.spawn(sparks));
			return instances;
		}

		static List<VfxInstance> impactInstances(Vec3 hit, Vec3 ground, long seed, float time, boolean frozen) {
			List<VfxInstance> instances = new ArrayList<>();
			int index = 0;
			// This reads the client camera, so it only works on the client.
			Vec3 eye = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
			Vec3 toEye = eye.m_82546_(hit);
			double dist = toEye.m_82553_();
			// Non-ground layers are pulled from the hit point toward the camera
			Vec3 front = dist > 16.0 ? hit.m_82549_(toEye.m_82490_((dist - 12.0) / dist))
					: dist > 1.0 ? hit.m_82549_(toEye.m_82490_(Math.min(4.0, dist * 0.3) / dist)) : hit;
			// Layers face the camera horizontally. When the camera is almost straight above or
			// below, they face +Z instead.
			Vec3 facing = toEye.f_82479_ * toEye.f_82479_ + toEye.f_82481_ * toEye.f_82481_ > 1e-06
					? new Vec3(toEye.f_82479_, 0.0, toEye.f_82481_).m_82541_() : new Vec3(0.0, 0.0, 1.0);
			for (VfxLayer material : IMPACT.layers()) {
				VfxInstance instance = new VfxInstance(VfxEffect.of(IMPACT.lengthTicks(), material),
						material.anchor == VfxLayer.Anchor.GROUND ? ground : front, facing,
						seed + index++ * 0x9E3779B97F4A7C15L);
				if (frozen) {
					instance.freeze(time);
				} else {
					instance.seek(time);
				}
				instances.add(VfxManager.spawn(instance));
			}
			VfxInstance particles = new VfxInstance(new VfxEffect(IMPACT.lengthTicks(), List.of(), IMPACT.emitters()),
					ground, new Vec3(0.0, 0.0, 1.0), seed);
			if (frozen) {
				particles.freeze(time);
			} else {
				particles.seek(time);
			}
			instances.add(VfxManager.spawn(particles));
			return instances;
		}

		public static void preview(String phase, float u, Vec3 anchor, Vec3 axis) {
			// The clear runs before the phase check, so an unknown phase throws and leaves nothing
			// spawned.
			VfxManager.clear();
			VfxEffect e = switch (phase) {
				case "charge" -> CHARGE;
				case "arrow" -> ARROW;
				case "release" -> RELEASE;
				case "impact" -> IMPACT;
				default -> throw new IllegalArgumentException("Unknown capture phase: " + phase);
			};
			if (phase.equals("arrow")) {
				// A zero held span makes flightSpan derive one from the axis. Release tick 130
				// matches the live path.
				arrowInstances(Vec3.f_82478_, t -> anchor, t -> axis, 61546L, u, 130, true,
						() -> true);
			} else if (phase.equals("impact")) {
				impactInstances(anchor, anchor, 61546L, u, true);
			} else {
				VfxInstance inst = VfxManager.spawn(new VfxInstance(e, anchor, axis, 61546L));
				inst.freeze(u);
			}
			if (phase.equals("arrow")) previewGroundTrail(u, anchor, axis);
			if (phase.equals("arrow"))
				for (int i = 0; i <= Math.min(7, (int) u); i++) {
					VfxInstance ghost = VfxManager.spawn(new VfxInstance(
							trail(((int) u - i) * 43),
							anchor.m_82546_(axis.m_82541_().m_82490_(i * 3.0)), axis, 61546L + i));
					ghost.freeze(i);
				}
		}

		static List<VfxInstance> chargeInstances(LivingEntity p, long s, float u, boolean frozen) {
			List<VfxInstance> out = new ArrayList<>();
			for (int i = 0; i < CHARGE.layers().size(); i++) {
				VfxLayer template = CHARGE.layers().get(i);
				// Each layer gets its own single-layer effect and instance
				VfxEffect own = VfxEffect.of(CHARGE.lengthTicks(), template);
				VfxInstance inst = new VfxInstance(own, p.m_20182_(), p.m_20154_(), s + (long) i * 0x9E3779B97F4A7C15L)
						.persistent()
						.visualPhase(-formationPhaseDelay(template));
				if (template.anchor == VfxLayer.Anchor.FORMATION)
					inst.followSpan(t -> formationSpan(p, frozen ? u : FugaClient.useTime(p, t.floatValue()),
							frozen ? 0.0F : t.floatValue()), p::m_20252_);
				else {
					inst.follow(t -> layerAnchor(p, template.anchor, frozen ? 0.0F : t.floatValue(),
							frozen ? u : FugaClient.useTime(p, t.floatValue())), p::m_20252_);
				}
				if (frozen)
					inst.freeze(u);
				else inst.followTime(t -> chargeClock(p, t));
				out.add(VfxManager.spawn(inst));
			}
			VfxInstance emit = new VfxInstance(
					new VfxEffect(CHARGE.lengthTicks(), List.of(), CHARGE.emitters()), p.m_20182_(),
					p.m_20154_(), s).followSpan(t -> formationSpan(p,
					frozen ? u : FugaClient.useTime(p, t.floatValue()), frozen ? 0.0F : t.floatValue()), p::m_20252_)
					.persistent();
			if (frozen)
				emit.freeze(u);
			else emit.followTime(t -> FugaClient.useTime(p, t));
			out.add(VfxManager.spawn(emit));
			return out;
		}

		/** The charge clock: runs straight up to tick 130, then loops over a 40-tick cycle. */
		private static float chargeClock(LivingEntity p, float t) {
			float use = FugaClient.useTime(p, t);
			int commit = 130;
			// Example: a use time of 175 maps to 130 + 45 % 40 = 135. Anything under 130 passes
			// through unchanged.
			return use < commit ? use : commit + (use - commit) % 40f;
		}

		/** Full-radius fire-form layers start one tick later than the rest. */
		static int formationPhaseDelay(VfxLayer l) {
			return l.meshType == VfxLayer.MeshType.FIRE_FORM && l.radius > 0.99f ? 1 : 0;
		}

		public static VfxInstance.Span formationSpan(LivingEntity player, float tick, float pt) {
			Vec3 right = FugaPose.handPosition(player, HumanoidArm.RIGHT, pt);
			Vec3 left = FugaPose.handPosition(player, HumanoidArm.LEFT, pt);
			FugaFlameSpace.HandSpan span = FugaFlameSpace.formingSpan(right, left,
					FugaPose.palmDirection(player, HumanoidArm.RIGHT, pt), player.m_20252_(pt), tick);
			return new VfxInstance.Span(span.from(), span.to(), span.facing());
		}

		static double smooth(double u) {
			// The input is clamped to [0,1] first. Example: 0.25 gives 0.15625, and 0.5 stays 0.5.
			u = Math.max(0.0, Math.min(1.0, u));
			return u * u * (3.0 - 2.0 * u);
		}

		/** Midpoint between the two hands. */
		static Vec3 gatherPosition(LivingEntity player, float pt) {
			Vec3 right = FugaPose.handPosition(player, HumanoidArm.RIGHT, pt);
			Vec3 left = FugaPose.handPosition(player, HumanoidArm.LEFT, pt);
			return right.m_82549_(left).m_82490_(0.5);
		}

		static Vec3 layerAnchor(LivingEntity player, VfxLayer.Anchor anchor, float pt, float tick) {
			return switch (anchor) {
				case RIGHT_HAND -> FugaPose.handPosition(player, HumanoidArm.RIGHT, pt);
				case LEFT_HAND -> FugaPose.handPosition(player, HumanoidArm.LEFT, pt);
				case GATHER -> gatherPosition(player, pt);
				case COLUMN -> {
					Vec3 mid = gatherPosition(player, pt);
					// The column sits horizontally between the hands, 1.175 above the player's
					// interpolated position.
					yield new Vec3(mid.f_82479_, player.m_20318_(pt).f_82480_ + 1.175, mid.f_82481_);
				}
				case AIMED_HAND -> FugaAim.launchPosition(player, pt);
				case FORMATION -> formationSpan(player, tick, pt).center();
				// World and ground layers stay at the player's interpolated position.
				case WORLD, GROUND -> player.m_20318_(pt);
			};
		}

		static List<VfxInstance> releaseInstances(LivingEntity player, long seed, float time, boolean frozen) {
			List<VfxInstance> instances = new ArrayList<>();
			for (int index = 0; index < RELEASE.layers().size(); index++) {
				VfxLayer material = RELEASE.layers().get(index);
				VfxInstance instance = new VfxInstance(VfxEffect.of(RELEASE.lengthTicks(), material), player.m_20182_(),
						player.m_20154_(), seed + index * 0x9E3779B97F4A7C15L)
						.follow(pt -> layerAnchor(player, material.anchor, frozen ? 0.0F : pt.floatValue(), 130.0F),
						player::m_20252_);
				if (frozen) {
					instance.freeze(time);
				} else {
					instance.seek(time);
				}
				instances.add(VfxManager.spawn(instance));
			}
			VfxInstance sparks = new VfxInstance(new VfxEffect(RELEASE.lengthTicks(), List.of(), RELEASE.emitters()),
					player.m_20182_(), player.m_20154_(), seed ^ 0x5e1ea5eL)
					.follow(pt -> layerAnchor(player, VfxLayer.Anchor.RIGHT_HAND, frozen ? 0.0F : pt.floatValue(),
					130.0F), player::m_20252_);
			if (frozen) {
				sparks.freeze(time);
			} else {
				sparks.seek(time);
			}
			instances.add(VfxManager.spawn(sparks));
			return instances;
		}

		public static void previewRelease(LivingEntity player, float time) {
			VfxManager.clear();
			releaseInstances(player, 61546L, time, true);
			Vec3 forward = player.m_20252_(0.0F).m_82541_();
			Vec3 launch = FugaAim.launchPosition(player, 0.0F);
			// The preview arrow travels 3 blocks per tick, so time 4 puts it 12 blocks ahead.
			// Trail ghosts use the same spacing.
			Vec3 flight = launch.m_82549_(forward.m_82490_(time * 3.0));
			Vec3 heldSpan = FugaAim.heldSpan(player, 0.0F);
			arrowInstances(heldSpan, pt -> flight, pt -> forward, 984746L, time, 130, true, () -> true);
			previewGroundTrail(time, flight, forward);
			for (int age = 0; age <= Math.min(7, (int) time); age++) {
				VfxInstance trail = new VfxInstance(trail(((int) time - age) * 43),
						flight.m_82546_(forward.m_82490_(age * 3.0)), forward, 984746L + age);
				trail.freeze(age);
				VfxManager.spawn(trail);
			}
		}

		public static void previewAimLine(LivingEntity p) {
			VfxLayer strip = layer(VfxLayer.MeshType.BEAM, "arrow_core", 0, 1)
					.beam(Vec3.f_82478_, new Vec3(0, 0, 6.0))
					.geometry(1f, 180, 0.035f, 1f).colors(-2336, -336519, -943316, 1f).build();
			VfxInstance segs = new VfxInstance(VfxEffect.of(1, strip), p.m_146892_(), p.m_20154_(), 41242L);
			segs.freeze(0f);
			VfxManager.spawn(segs);
		}

    }

    /**
     * An effect definition: its length plus the layers and particle emitters it plays.
     *
     * @param lengthTicks effect length in ticks, must be positive
     * @param layers      layers of the effect
     * @param emitters    particle emitters this effect drives
     */
    record VfxEffect(
            int lengthTicks,
            List<VfxLayer> layers,
            List<VfxEmitter> emitters) {
        public VfxEffect {
            if (lengthTicks <= 0) {
                throw new IllegalArgumentException("positive effect length required");
            }
            layers   = List.copyOf(layers);
            emitters = List.copyOf(emitters);
        }

        public VfxEffect(int lengthTicks, List<VfxLayer> layers) {
            this(lengthTicks, layers, List.of());
        }

        public static VfxEffect of(int lengthTicks, VfxLayer... layers) {
            return new VfxEffect(lengthTicks, List.of(layers), List.of());
        }

        /** Copy with one more emitter. */
        public VfxEffect withEmitter(VfxEmitter emitter) {
            ArrayList<VfxEmitter> grown = new ArrayList<>(emitters);
            grown.add(emitter);
            return new VfxEffect(lengthTicks, layers, grown);
        }
    }

	static final class FugaExplosionRecipe {
		/**
		 * Colors are packed ARGB ints. A full alpha byte makes every value except white's -1 more
		 * negative than -1.
		 */
		static final int WHITE = -1;
		static final int GOLD = -8128;
		static final int YELLOW = -15846;
		static final int ORANGE = -34288;
		static final int RED = -1566202;
		static final int DARK_RED = -7467772;
		static final int BLACK = -16777216;
		public static final int DOME = 3;
		public static final int ERUPT = 26;
		public static final int PEAK = 30;
		public static final int COLLAPSE = 96;
		/**
		 * END is the length of the built effect.
		 */
		public static final int END = 150;

		/**
		 * This sets ground anchoring, the gold-orange-red palette and posterize 4. Later builder
		 * calls can override each of them.
		 */
		static VfxLayer.Builder layer(VfxLayer.MeshType mesh, String tex, int a, int b) {
			return VfxLayer.builder(mesh, tex).anchor(VfxLayer.Anchor.GROUND)
					.timing(a, b).colors(GOLD, ORANGE, RED, 1f).dark(DARK_RED).posterize(4f);
		}

		static VfxLayer.Builder glowLayer(VfxLayer.MeshType mesh, String tex, int a, int b) {
			return VfxLayer.builder(mesh, tex).anchor(VfxLayer.Anchor.GROUND)
					.timing(a, b).soft().blend(VfxBlend.SOFT_ADD);
		}

		static VfxEmitter.ColorKey ck(float t, int c) {
			return new VfxEmitter.ColorKey(t, c);
		}

		/**
		 * Layers and emitters are appended in call order, and that is their order in the effect.
		 */
		public static VfxEffect build() {
			List<VfxLayer> l = new ArrayList<>();
			List<VfxEmitter> e = new ArrayList<>();
			strike(l);
			dome(l, e);
			erupt(l, e);
			collapse(l, e);
			screenStars(l);
			starStorm(e);
			flungFlames(l, e);
			return new VfxEffect(END, l, e);
		}

		/** A single tapered light needle that grows along its length and fades out at the end. */
		static VfxLayer needle(int start, int life, double x, double y, double z,
				float roll, float len, float w, int core, int mid, float hdr) {
			// Length starts at 40%, reaches full at 30% of life, and ends 5% over. Alpha stays
			// full until 70% of life, then fades to zero.
			return glowLayer(VfxLayer.MeshType.BILLBOARD, "needle", start, life)
					.offset(x, y, z).rotation(0, 0, roll, 0)
					.scale(Curve.constant(w),
							Curve.of(0f, len * 0.4f, 0.30f, len, 1f, len * 1.05f),
							Curve.constant(1f))
					.colors(WHITE, core, mid, hdr)
					.alpha(Curve.of(0f, 1f, 0.70f, 1f, 1f, 0f)).build();
		}

		static VfxLayer star(int start, int life, double x, double y, double z,
				float size, boolean black) {
			// Black stars are opaque black with ALPHA blending. Bright stars use SOFT_ADD at an
			// HDR of 1.7. Size goes 30% to full by 35% of life, then shrinks to 20%.
			return VfxLayer.builder(VfxLayer.MeshType.BILLBOARD, "star_fat")
					.anchor(VfxLayer.Anchor.GROUND).timing(start, life).soft()
					.blend(black ? VfxBlend.ALPHA : VfxBlend.SOFT_ADD).offset(x, y, z)
					.scale(Curve.of(0f, size * 0.3f, 0.35f, size, 1f, size * 0.2f))
					.colors(black ? BLACK : WHITE, black ? BLACK : -2360,
							black ? BLACK : GOLD, black ? 1f : 1.7f)
					.dark(black ? BLACK : WHITE)
					.alpha(Curve.of(0f, 1f, 0.70f, 1f, 1f, 0f)).build();
		}

		static void strike(List<VfxLayer> l) {
			// Opening flash plus an expanding fire cage
			l.add(glowLayer(VfxLayer.MeshType.BILLBOARD, "glow_soft", 0, 6)
					.offset(0, 3.0, 0).scale(Curve.of(0f, 5f, 1f, 10f))
					.colors(WHITE, GOLD, ORANGE, 1.3f)
					.alpha(Curve.of(0f, 1f, 0.70f, 1f, 1f, 0f)).build());
			// The cage lasts 23 ticks. Alpha dips to 0.8 by mid-life, then fades out.
			l.add(layer(VfxLayer.MeshType.BILLBOARD, "fire_cage", 0, 23)
					.soft().blend(VfxBlend.SOFT_ADD).offset(0, 2.5, 0)
					.rotation(0, 0, 0, 9)
					.scale(Curve.of(0f, 6f, 0.20f, 8f, 1f, 9f))
					.colors(-3936, ORANGE, RED, 1.4f)
					.alpha(Curve.of(0f, 1f, 0.50f, 0.80f, 1f, 0f)).build());
		}


        // === VFX RECIPE: dome burst ===============================================================
        //  Starts at tick 3. Fire columns on a golden-angle spread, a soft core glow,
        //  a fan of upright needles, scattered needles and stars, and rising sparks.
        static void dome(List<VfxLayer> layers, List<VfxEmitter> emitters) {
            final int d = 24;

            // -- 1. FIRE DOME — torch columns spread on the golden angle
            for (int i = 0; i < 12; i++) {
                double ang = i * 2.399963;                 // golden angle, not a wheel
                // i = 0, 4 and 8 get r = 0 and stack at the centre. The others sit at 2.4, 4.8 or
                // 7.2.
                double r = (i % 4) * 2.4;
                float base = 5f + (i % 3) * 1.0f;         // column footprint 5–7
                // i % 4 == 0 gives the tallest column (18.8), and those sit at r = 0. The
                // outermost ring (r = 7.2) gets the shortest, 12.2.
                float h = 10f + (4 - i % 4) * 2.2f;       // heights 10–16.6
                // Start and life both shift by the same i % 3, so every column ends at tick 27 (3
                // + 24) however late it starts.
                layers.add(layer(VfxLayer.MeshType.FIRE_TORCH, "fire_cc0_2x2", 3 + (i % 3), d - (i % 3)).softEdge(0.20f).maskAlpha()
                    .flipbook(2, 2, 10 + (i % 4)).blend(VfxBlend.ALPHA)
                    .offset(Math.cos(ang) * r, 0, Math.sin(ang) * r)
                    .geometry(1f, 360f, 0.2f, 1f)
                    .rotation(0, (i * 53), 0, i % 2 == 0 ? 0.5f : -0.4f)
                    .scale(Curve.of(0, 1f, 0.35f, base, 1f, base * 1.15f),
                           Curve.of(0, 1.5f, 0.35f, h, 1f, h * 1.1f), Curve.of(0, 1f, 0.35f, base, 1f, base * 1.15f))
                    .colors(-20432, -34288, -1566202, 1.1f).dark(-7467772)
                    .alpha(Curve.of(0, 1f, 0.55f, 0.8f, 1f, 0f))
                    .erosion(Curve.of(0, 0.05f, 1f, 0.15f)).build());
            }
            // soft core glow over the dome
            layers.add(glowLayer(VfxLayer.MeshType.BILLBOARD, "glow_soft", 3, d)
                .offset(0, 3.0, 0)
                .scale(Curve.of(0, 10f, 0.4f, 22f, 1f, 25f).ease(1, Curve.Easing.EASE_OUT_CUBIC))
                .colors(-20416, -34288, -1566202, 1.2f)
                .alpha(Curve.of(0, 0.9f, 0.85f, 0.9f, 1f, 0f)).build());

            // -- 2. GROUND FAN — upright needles swept from -78° to +78°
            int NP = 13;
            for (int i = 0; i < NP; i++) {
                // With the step of 13° and NP = 13, the last needle lands exactly on +78°. Change
                // NP and the step together, or the fan stops being symmetric.
                float ang = -78f + i * 13f;
                double ra = Math.toRadians(ang);
                // (i * 5 % 4) equals i % 4 because 5 leaves 1 mod 4, so the lengths cycle through
                // 7, 9.2, 11.4 and 13.6.
                float plen = 7f + (i * 5 % 4) * 2.2f;
                // Offsetting along the canted up axis (-sin, cos) keeps each needle's foot near
                // the origin. At 0° this is (0, 0.55 * plen); at ±78° cos is about 0.21, so the
                // needle sits low and nearly flat.
                double gx = -Math.sin(ra) * plen * 0.55;  // centroid of the canted needle
                double gy = Math.cos(ra) * plen * 0.55;
                layers.add(VfxLayer.builder(VfxLayer.MeshType.BILLBOARD, "needle").anchor(VfxLayer.Anchor.GROUND)
                    .timing(3 + i % 4, d - (i % 4)).soft().blend(VfxBlend.SOFT_ADD)
                    .offset(gx, gy, 0)
                    .rotation(0, 0, ang, 0)
                    .scale(Curve.constant(0.9f + (i % 3) * 0.3f),
                           Curve.of(0, plen * 0.3f, 0.4f, plen, 1f, plen * 1.2f), Curve.constant(1f))
                    .colors(-8128, -34288, -1566202, 1.3f)
                    .alpha(Curve.of(0, 1f, 0.85f, 0.9f, 1f, 0f)).build());
            }

            // -- 3. SCATTERED NEEDLES
            double[] sx = { -3.5, 2.8, -1.2, 4.6, 0.6, -5.0 };
            for (int i = 0; i < sx.length; i++) {
                layers.add(needle(5 + i * 3, 4, sx[i], 6 + i % 3, 0.0, 0f, 12 + (i % 3) * 3, 0.35f, -8128, -34288, 1.5f));
            }

            // -- 4. STARS alternating left and right of the centre
            for (int i = 0; i < 16; i++) {
                // % binds like * and runs left to right, so this is (i * 3) % 20. Starts fall
                // between ticks 4 and 23, and x grows from ±1.5 to ±13.5 with alternating sign.
                layers.add(star(4 + i * 3 % 20, 3, (i % 2 == 0 ? 1 : -1) * (1.5 + i * 0.8), 3 + i * 5 % 7, 0.0,
                    2.0f + (i % 3) * 1.2f, false));
            }

            // -- 5. SPARKS — stretched streaks
            emitters.add(VfxEmitter.builder("spark_streak").timing(3, 26)
                .rate(8.0f).cap(160)
                .shape(VfxEmitter.Shape.SPHERE, 3.0f, 0).offset(new Vec3(0, 1.5, 0))
                .directional(new Vec3(0, 1, 0), 0.5f, 80.0f).radial(0.6f)
                .physics(0.02f, 0.04f, 0.03f)
                .lifetime(8, 16).size(0.10f, 0.24f, Curve.of(0, 1f, 0.7f, 0.8f, 1f, 0f))
                .mode(VfxEmitter.Mode.STRETCHED, 5f).colors(ck(0, -1), ck(0.4f, -8128), ck(1, -34288)).blend(VfxBlend.SOFT_ADD).build());
        }

        // === VFX RECIPE: upright eruption column ==================================================
        //  Starts at tick 26, life 70. A tall fire column with surrounding torches,
        //  glows, arcs, needles, stars, shock rings, sparks, embers and smoke.
        static void erupt(List<VfxLayer> layers, List<VfxEmitter> emitters) {
            final int d = 70;
            final Curve fade = Curve.of(0, 1f, 0.50f, 0.80f, 1f, 0f);
            // The keyframe at 4 / d = 4/70 means the column reaches height 104 four ticks after
            // tick 26, then eases for the rest of its life.
            Curve colH = Curve.of(0, 10f, 4f / d, 104f, 0.5f, 110f, 1f, 100f).ease(1, Curve.Easing.EASE_OUT_CUBIC);
            // The width starts at 9 and narrows to 6.5 within three ticks. colW and colH are
            // shared by both torches and the inner surface so the three stay the same shape.
            Curve colW = Curve.of(0, 9f, 3f / d, 6.5f, 1f, 6f);

            // -- main column: two offset torches plus a dense inner surface
            for (int k = 0; k < 2; k++) {
                // The end is 26 + k + (70 - k) = 96 for both torches, the tick the collapse
                // starts.
                layers.add(layer(VfxLayer.MeshType.FIRE_TORCH, "fire_cc0_2x2", 26 + k, d - k).softEdge(0.18f).maskAlpha()
                    .flipbook(2, 2, 12 + k).blend(VfxBlend.ALPHA).offset(k * 0.5, 0, -k * 0.4)
                    .geometry(1f - k * 0.1f, 360f, 0.2f, 1f)
                    .rotation(0, k * 140, 0, k == 0 ? 0.5f : -0.4f).scale(colW, colH, colW)
                    .scroll(Curve.constant(0.014f), Curve.constant(-0.09f - k * 0.02f))
                    .colors(-15846, -34288, -1566202, 1.05f).dark(-7467772).alpha(fade)
                    .erosion(Curve.of(0, 0.04f, 0.85f, 0.1f, 1f, 0.55f)).build());
            }
            layers.add(layer(VfxLayer.MeshType.FIRE_TORCH, "fire_rooms", 26, d).soft().denseSurface()
                .blend(VfxBlend.ALPHA).geometry(0.7f, 360f, 0.2f, 1f).scale(colW, colH, colW)
                .scroll(Curve.constant(0.018f), Curve.constant(-0.1f)).colors(-3984, -8128, -34288, 1.1f)
                .dark(-46584).alpha(fade).build());

            // -- surrounding torches on the golden angle
            for (int i = 0; i < 13; i++) {
                double ang = i * 2.399963;
                // The torches form three rings at radii 3, 6.5 and 10.
                double r = 3.0 + (i % 3) * 3.5;
                float w = 6f + (i % 3) * 1.4f;
                // (i * 3 % 5) runs 0–4, so heights range from 12 to 24.8.
                float h = 12f + (i * 3 % 5) * 3.2f;
                // Same start/life pairing as the main column, so every surrounding torch also ends
                // at tick 96.
                layers.add(layer(VfxLayer.MeshType.FIRE_TORCH, "fire_cc0_2x2", 26 + (i % 3), d - (i % 3)).softEdge(0.20f)
                    .maskAlpha().flipbook(2, 2, 10 + (i % 4)).blend(VfxBlend.ALPHA)
                    .offset(Math.cos(ang) * r, 0, Math.sin(ang) * r).geometry(0.95f, 360f, 0.2f, 1f)
                    .rotation(0, i * 47, 0, i % 2 == 0 ? 0.4f : -0.35f)
                    .scale(Curve.constant(w), Curve.of(0, 1f, 0.05f, h, 0.6f, h * 0.9f, 1f, h * 0.7f),
                           Curve.constant(w)).colors(-3462, -15846, -34288, 1.15f).dark(-1566202).alpha(fade)
                    .erosion(Curve.of(0, 0.05f, 0.85f, 0.15f, 1f, 0.55f)).build());
            }

            // -- glows and ground decals
            layers.add(glowLayer(VfxLayer.MeshType.BILLBOARD, "glow_soft", 26, d).offset(0, 2.0, 0)
                .scale(Curve.of(0, 30f, 0.1f, 20f, 1f, 16f)).colors(-3936, -8128, -34288, 1.1f)
                .alpha(Curve.of(0, 1f, 0.1f, 0.7f, 0.9f, 0.6f, 1f, 0f)).build());
            // Ground decals sit at slightly different heights (0.05, 0.07, 0.08) so stacked flat
            // quads never share a plane and flicker.
            layers.add(glowLayer(VfxLayer.MeshType.GROUND_DECAL, "swirl_spiral", 26, d).offset(0, 0.08, 0)
                .rotation(0, 0, 0, -14f).scale(Curve.of(0, 8f, 0.1f, 30f, 1f, 34f))
                .colors(-12192, -34288, -1566202, 1.3f).alpha(fade).build());
            // A life of 124 from tick 26 carries the ground glow to tick 150, where the collapse
            // ends.
            layers.add(glowLayer(VfxLayer.MeshType.GROUND_DECAL, "ground_glow", 26, 124).offset(0, 0.05, 0)
                .scale(Curve.of(0, 8f, 0.05f, 28f, 0.5f, 24f, 1f, 12f))
                .colors(-38368, -1566202, -7467772, 1.2f).alpha(Curve.of(0, 1f, 0.6f, 0.85f, 1f, 0f))
                .build());

            // -- alternating ring arcs and crescent slashes every 8 ticks
            for (int i = 0; i < 8; i++) {
                // A new arc starts every 8 ticks, from 26 to 82, each lasting 14 ticks. The last
                // one ends at 96.
                layers.add(glowLayer(VfxLayer.MeshType.BILLBOARD, i % 2 == 0 ? "ring_arc" : "crescent_slash", 26 + i * 8, 14)
                    .offset(0, 5 + (i % 3) * 2, 0).rotation(0, 0, i * 67, i % 2 == 0 ? 22f : -18f)
                    .scale(Curve.of(0, 20f, 0.5f, 50 + (i % 3) * 10, 1f, 64 + (i % 3) * 10)
                        .ease(1, Curve.Easing.EASE_OUT_CUBIC)).colors(-28592, -1566202, -7467772, 1.3f)
                    .alpha(Curve.of(0, 0f, 0.15f, 1f, 0.7f, 0.8f, 1f, 0f)).build());
            }

            // -- tilted needles flanking the column
            for (int i = 0; i < 26; i++) {
                // (i * 7 % 9) spreads the distances between 3.5 and 11.5. The sign alternates so
                // the needles flank both sides.
                double x = (i % 2 == 0 ? 1 : -1) * (3.5 + i * 7 % 9);
                // (i * 11 % 22) is 0 for even i and 11 for odd i, so the roll takes only two
                // values: -4° for even needles and +15° for odd ones.
                float roll = (i % 2 == 0 ? -1 : 1) * (4 + i * 11 % 22);
                // Multiplying by 11 modulo 68 scatters the 26 starts across the column's life
                // instead of stepping them in order. (i * 5 % 4) is i % 4, giving lengths 26, 32,
                // 38 and 44.
                layers.add(needle(26 + i * 11 % 68, 5, x, 12 + (i % 5) * 8, 0.0, roll, 26 + (i * 5 % 4) * 6,
                    0.8f + (i % 3) * 0.35f, -8128, -34288, 1.5f));
            }
            // -- horizontal needles across the column
            for (int i = 0; i < 8; i++) {
                // Starts run from 29 to 92 with a 3-tick life, so every horizontal needle finishes
                // inside the column's life.
                layers.add(needle(29 + i * 9, 3, 0.0, 4 + i * 5 % 9, 0.0, 90f, 90f, 0.45f + (i % 2) * 0.35f, -3904, -34288,
                    1.5f));
            }
            // -- stars around the column, every fourth one black
            for (int i = 0; i < 64; i++) {
                double ang = i * 2.399963;
                double r = 2.0 + (i % 5) * 2.0;
                // y spans 3–36 before the 1.4 stretch, which reaches about 50 at the top of the
                // column.
                double y = 3 + i * 7 % 34;
                // One new star per tick from 26 to 89. The horizontal spread is 1.6 times the
                // radius of 2–10.
                layers.add(star(26 + i, 3 + i % 2, Math.cos(ang) * r * 1.6, y * 1.4, Math.sin(ang) * r * 1.6,
                    5f + (i % 5) * 2.2f, i % 4 == 3));
            }

            // -- sparks and embers up the column
            emitters.add(VfxEmitter.builder("spark_streak").timing(26, 96).burst(26, 420).rate(20.0f).cap(800)
                .shape(VfxEmitter.Shape.CYLINDER, 4.0f, 30.0f).directional(new Vec3(0, 1, 0), 0.8f, 60.0f)
                .radial(0.9f).physics(0.025f, 0.035f, 0.03f).lifetime(10, 24)
                .size(0.12f, 0.3f, Curve.of(0, 1f, 0.7f, 0.8f, 1f, 0f))
                .mode(VfxEmitter.Mode.STRETCHED, 6f)
                .colors(ck(0, -1), ck(0.3f, -8128), ck(0.7f, -34288), ck(1, -1566202))
                .blend(VfxBlend.SOFT_ADD).build());
            emitters.add(VfxEmitter.builder("ember")
                .timing(26, 126).rate(4.0f).cap(260)
                .shape(VfxEmitter.Shape.CYLINDER, 5.0f, 45).directional(new Vec3(0, 1, 0), 0.2f, 40.0f).swirl(0.06f)
                .physics(-0.004f, 0.02f, 0.03f)
                .lifetime(20, 40).size(0.12f, 0.26f, Curve.of(0, 0.3f, 0.2f, 1f, 1f, 0f))
                .colors(ck(0, -8128), ck(0.3f, -34288), ck(0.7f, -53168), ck(1, -5238726))
                .alpha(Curve.of(0, 0f, 0.1f, 1f, 0.8f, 0.8f, 1f, 0f)).blend(VfxBlend.SOFT_ADD).build());

            // -- ground shock rings
            for (int i = 0; i < 3; i++) {
                // X and Z share one curve while Y stays at 1, keeping each ring flat. The rings
                // start at ticks 26, 29 and 32 and end at radii 50, 58 and 66.
                layers.add(glowLayer(VfxLayer.MeshType.RING, "shock_ring", 26 + i * 3, 16).offset(0, 0.15 + i * 0.1, 0)
                    .geometry(1f, 360f, 0.22f, 1f)
                    .scale(Curve.of(0, 5f, 0.4f, 32 + i * 8, 1f, 50 + i * 8).ease(1, Curve.Easing.EASE_OUT_CUBIC),
                           Curve.constant(1f),
                           Curve.of(0, 5f, 0.4f, 32 + i * 8, 1f, 50 + i * 8).ease(1, Curve.Easing.EASE_OUT_CUBIC))
                    .colors(-1, -722689, -3615520, 1.3f).alpha(Curve.of(0, 1f, 0.5f, 0.7f, 1f, 0f)).build());
            }

            // -- smoke spreading outward from the base
            emitters.add(VfxEmitter.builder("smoke_soft_4x4")
                .timing(26, 42).burst(26, 70).rate(6.0f).cap(160)
                .shape(VfxEmitter.Shape.DISC, 3.0f, 0).growingRadius(24.0f).offset(new Vec3(0, 0.6, 0))
                .directional(new Vec3(0, 1, 0), 0.08f, 60.0f).radial(1f).swirl(0.04f)
                .physics(-0.002f, 0.06f, 0.03f)
                .lifetime(20, 36).size(2.6f, 5.2f, Curve.of(0, 0.4f, 0.4f, 1f, 1f, 1.5f))
                .rotation(-180, 180, -2, 2)
                .colors(ck(0, -724758), ck(0.5f, -2566964), ck(1, -5264734))
                .alpha(Curve.of(0, 0f, 0.08f, 0.8f, 0.6f, 0.5f, 1f, 0f)).flipOverLife(4, 4).blend(VfxBlend.ALPHA).build());
        }

        // === VFX RECIPE: collapse =================================================================
        //  Starts at tick 96, life 54. A vertical needle, a shrinking fire decal,
        //  small residual flames and a slow ember drift.
        static void collapse(List<VfxLayer> layers, List<VfxEmitter> emitters) {
            layers.add(needle(96, 6, 0.0, 30.0, 0.0, 0f, 60f, 0.9f, -8128, -34288, 1.5f));
            final int d = 54;

            // -- fire decal on the ground, shrinking as it fades
            layers.add(layer(VfxLayer.MeshType.GROUND_DECAL, "fire_cc0_2x2", 96, d).soft().maskAlpha()
                .flipbook(2, 2, 6f).blend(VfxBlend.ALPHA)
                .offset(0, 0.07, 0)
                .geometry(1.0f, 360f, 0.2f, 1.0f)
                .scale(Curve.of(0, 12f, 0.30f, 10f, 1f, 7f), Curve.constant(1f),
                       Curve.of(0, 12f, 0.30f, 10f, 1f, 7f))
                .colors(-20438, -902646, -7729147, 1.1f).dark(-10876412)
                .alpha(Curve.of(0, 1f, 0.6f, 0.8f, 1f, 0f))
                .erosion(Curve.of(0, 0.05f, 0.6f, 0.2f, 1f, 0.55f)).build());
            // residual small flames at fixed spots
            double[] fx = { -2.6, 1.8, 3.1, -1.2, 0.6, -3.4, 4.2, -4.4 };
            double[] fz = { 1.4, 2.7, -1.6, -3.0, 0.2, -0.8, 1.0, 2.0 };
            // fx and fz are read by the same index, so they must stay the same length.
            for (int i = 0; i < fx.length; i++) {
                // Start 96 + i and life 54 - i put every flame's end at tick 150.
                layers.add(layer(VfxLayer.MeshType.FIRE_TORCH, "fire_cc0_2x2", 96 + i, d - i).softEdge(0.20f).maskAlpha()
                    .flipbook(2, 2, 8 + (i % 3)).blend(VfxBlend.ALPHA)
                    .offset(fx[i], 0, fz[i]).geometry(0.5f, 360f, 0.2f, 1f)
                    .scale(Curve.constant(1.2f),
                           Curve.of(0, 0.3f, 0.12f, 1.8f + (i % 3) * 0.6f, 0.7f, 1.3f, 1f, 0.2f), Curve.constant(1.2f))
                    .colors(-8128, -34288, -1566202, 1.0f).dark(-7467772)
                    .alpha(Curve.of(0, 0f, 0.10f, 0.95f, 0.45f, 0.75f, 1f, 0f))
                    .erosion(Curve.of(0, 0.1f, 0.7f, 0.25f, 1f, 0.55f)).build());
            }
            // ember drift over the remains
            emitters.add(VfxEmitter.builder("ember")
                .timing(96, 146).rate(2.0f).cap(80)
                .shape(VfxEmitter.Shape.DISC, 7.0f, 0).offset(new Vec3(0, 0.2, 0))
                .directional(new Vec3(0, 1, 0), 0.05f, 40.0f).swirl(0.05f)
                .physics(-0.002f, 0.03f, 0.03f)
                .lifetime(18, 32).size(0.08f, 0.16f, Curve.of(0, 0.3f, 0.2f, 1f, 1f, 0f))
                .colors(ck(0, -8128), ck(0.5f, -34288), ck(1, -1566202))
                .alpha(Curve.of(0, 0f, 0.15f, 1f, 1f, 0f)).blend(VfxBlend.SOFT_ADD).build());
        }

        // === SCREEN-STAR helpers ==================================================================

        /** A world-anchored star stamp; {@code black} draws it as a dark alpha-blended silhouette
         *  instead of a bright soft-additive one. */
        static VfxLayer screenStar(int start, int life, double x, double y, float size,
                                   boolean black) {
            // A black star must use ALPHA: adding black to the frame changes nothing, so an
            // additive black stamp would be invisible.
            return VfxLayer.builder(VfxLayer.MeshType.BILLBOARD, "star_fat").anchor(VfxLayer.Anchor.WORLD)
                .timing(start, life).soft().blend(black ? VfxBlend.ALPHA : VfxBlend.SOFT_ADD)
                .offset(x, y, 0).scale(Curve.of(0, size * 0.5f, 0.3f, size, 1f, size * 0.6f))
                .colors(black ? 0xFF000000 : -1, black ? 0xFF000000 : -2360,
                        black ? 0xFF000000 : -8128, black ? 1f : 1.8f)
                .dark(black ? 0xFF000000 : -1)
                .alpha(Curve.of(0, 1f, 0.75f, 1f, 1f, 0f)).build();
        }

        /** A thin bright world-anchored line, rotated by {@code roll} degrees. */
        static VfxLayer screenLine(int start, int life, double x, double y, float roll,
                                   float len, float w) {
            return VfxLayer.builder(VfxLayer.MeshType.BILLBOARD, "needle").anchor(VfxLayer.Anchor.WORLD)
                .timing(start, life).soft().blend(VfxBlend.SOFT_ADD)
                .offset(x, y, 0).rotation(0, 0, roll, 0)
                .scale(Curve.constant(w),
                       Curve.of(0, len * 0.5f, 0.4f, len, 1f, len),
                       Curve.constant(1f))
                .colors(-1, -1, -3904, 1.7f)
                .alpha(Curve.of(0, 1f, 0.7f, 1f, 1f, 0f)).build();
        }

        /** The sequence's screen stars and lines, timed to the dome, eruption and collapse. */
        static void screenStars(List<VfxLayer> layers) {
            // -- opening flare
            layers.add(screenStar(0, 5, -1.2, 0.4, 10f, false));
            // hit flares: x, y, size
            double[][] hit = { {  4.5, 3.2, 3.4 },
                               { -6.0, -2.8, 2.6 },
                               {  2.2, -4.6, 2.8 },
                               { -4.4,  4.6, 2.2 },
                               {  7.8, -1.0, 1.8 },
                               { -8.6,  1.4, 2.0 } };
            for (double[] h : hit) layers.add(screenStar(0, 4, h[0], h[1], (float) h[2], false));
            for (int i = 0; i < 5; i++) {                       // thin horizontal streaks
                layers.add(screenLine(0, 4, 1.4 + i * 0.9, (i % 2 == 0 ? 0.6 : -0.9),
                    0f, 26f, 0.3f + (i % 2) * 0.25f));
            }
            // stars on the golden angle just before the eruption
            for (int i = 0; i < 9; i++) {
                double ang = i * 2.399963;
                double rr = 3.0 + (i % 3) * 2.6;
                layers.add(screenStar(23, 4, Math.cos(ang) * rr * 1.5,
                    Math.sin(ang) * rr * 0.8, 2.5f + (i % 3) * 1.4f, false));
            }
            // -- eruption flare with a radial burst of lines
            layers.add(screenStar(26, 5, 0, 1.0, 13f, false));
            // Ten steps of 18° cover 0–162°, staying short of a full half turn.
            for (int i = 0; i < 10; i++) {                      // 0*18° … 9*18°
                layers.add(screenLine(26, 5, 0, 1.0, i * 18f, 34 + (i % 3) * 8,
                    0.35f + (i % 2) * 0.2f));
            }
            // -- star field, alternating bright and black
            for (int i = 0; i < 44; i++) {
                // Multiples of 0.618034 modulo 1 never repeat closely, so 44 stars cover the frame
                // evenly. u maps to x in ±14 and v to y in ±6.5.
                double u = (i * 0.618034) % 1.0;                 // low-discrepancy scatter,
                double v = (i * 0.381966 + 0.17) % 1.0;          // no visible raster
                // Integer division makes (i * 2) / 3 start about two stars per 3 ticks, from tick
                // 28 to 56. Odd i gives 22 black stars.
                layers.add(screenStar(28 + (i * 2) / 3, 3 + (i % 2), (u - 0.5) * 28.0, (v - 0.5) * 13.0,
                    1.6f + (i * 7 % 5) * 1.1f, i % 2 == 1));
            }
            layers.add(screenStar(30, 4, 2.5, -1.0, 8f, false));
            // -- collapse stars in a row, every third one black
            for (int i = 0; i < 6; i++) {
                // (i - 2.5) * 4.2 centres the row, from -10.5 to +10.5. Stars 2 and 5 are black.
                layers.add(screenStar(96 + (i % 3), 4, (i - 2.5) * 4.2,
                    (i % 2 == 0 ? 2.5 : -2.0), 2.2f + (i % 3), i % 3 == 2));
            }
        }

        /** Star sprite bursts followed by a steady star4 drizzle. */
        static void starStorm(List<VfxEmitter> e) {
            // (a) early star_fat burst
            e.add(VfxEmitter.builder("star_fat")
                    .timing(3, 26).burst(3, 24).rate(1.2f).cap(60)
                    .shape(VfxEmitter.Shape.SPHERE, 4, 0)
                    .offset(new Vec3(0, 4, 0))
                    .radial(0.5f)
                    .physics(0, 0.12f, 0.02f).lifetime(4, 8)
                    .size(1.0f, 2.6f, Curve.of(0, 0.2f, 0.3f, 1, 1, 0.0f))
                    .rotation(-30, 30, -8, 8)
                    .colors(ck(0, 0xFFFFFFFF), ck(0.5f, 0xFFFFF6C8), ck(1, 0xFFFFE040))
                    .blend(VfxBlend.SOFT_ADD)
                    .build());
            // (b) larger star_fat bursts from tick 26
            e.add(VfxEmitter.builder("star_fat")
                    .timing(26, 96).burst(26, 90).burst(30, 50).rate(3.0f).cap(240)
                    .shape(VfxEmitter.Shape.CYLINDER, 6, 40)
                    .directional(new Vec3(0, 1, 0), 0.5f, 70f)
                    .radial(1.3f)
                    .physics(-0.01f, 0.09f, 0.04f).lifetime(5, 11)
                    .size(1.4f, 4.2f, Curve.of(0, 0.2f, 0.25f, 1, 1, 0.0f))
                    .rotation(-45, 45, -10, 10)
                    .colors(ck(0, 0xFFFFFFFF), ck(0.4f, 0xFFFFF6C8), ck(1, 0xFFFFE040))
                    .blend(VfxBlend.SOFT_ADD)
                    .build());
            // (c) steady star4 drizzle over a wide cylinder
            e.add(VfxEmitter.builder("star4")
                    .timing(3, 116).rate(9.0f).cap(200)
                    .shape(VfxEmitter.Shape.CYLINDER, 18, 55)
                    .physics(0, 0.2f, 0.0f).lifetime(3, 6)
                    .size(1.2f, 3.6f, Curve.of(0, 0.0f, 0.4f, 1, 1, 0.0f))
                    .rotation(0, 90, -4, 4)
                    .colors(ck(0, 0xFFFFFFFF), ck(0.5f, 0xFFFFF6C8), ck(1, 0xFFFFE8A0))
                    .blend(VfxBlend.SOFT_ADD)
                    .build());
        }

        /** Two rings of tilted flame torches around the centre plus rising flame sprites. */
        static void flungFlames(List<VfxLayer> l, List<VfxEmitter> e) {
            // Only the inner ring uses this value. Its start offset of i % 3 is subtracted from
            // it, so every inner torch's two tick arguments sum to 60.
            int life = 34;
            // (a) inner ring of strongly tilted flame torches
            for (int i = 0; i < 16; i++) {
                // 16 steps of 22.5° close the circle. Odd torches are pushed a further 9°; for
                // example, i = 1 sits at 31.5°.
                float ang = i * 22.5f + (i % 2) * 9;
                // The tilt cycles through 64, 71 and 78 degrees.
                float tilt = 64 + (i % 3) * 7;
                // Even torches stand at radius 2.5 and odd ones at 4.0.
                double rr = 2.5 + (i % 2) * 1.5;
                double ar = Math.toRadians(ang);
                float w = 2.4f + (i % 3) * 0.6f;
                // Since 5 ≡ 1 mod 4, i * 5 % 4 equals i % 4. The height therefore cycles through
                // 8, 10.2, 12.4 and 14.6.
                float h = 8.0f + (i * 5 % 4) * 2.2f;
                l.add(layer(VfxLayer.MeshType.FIRE_TORCH, "fire_cc0_2x2", 26 + (i % 3), life - (i % 3))
                        .softEdge(0.2f).maskAlpha().flipbook(2, 2, 12 + (i % 3)).blend(VfxBlend.ALPHA)
                        .yawForward().offset(-Math.cos(ar) * rr, 0, Math.sin(ar) * rr)
                        .geometry(0.9f, 360f, 0.2f, 1f)
                        .rotation(0, ang, tilt, 0)
                        .scale(Curve.constant(w),
                               Curve.of(0.00f, 1.0f, 0.12f, h, 0.60f, h * 1.1f, 1.00f, h * 0.6f),
                               Curve.constant(w))
                        .colors(0xFFFFE070, 0xFFFFC21A, 0xFFFF7A10, 1.15f)
                        .dark(0xFFE81A06)
                        .alpha(Curve.of(0, 1, 0.50f, 0.8f, 1, 0.0f))
                        .erosion(Curve.of(0, 0.05f, 0.7f, 0.15f, 1, 0.55f)).build());
            }
            // (b) outer ring of taller, slightly tilted flame torches
            for (int i = 0; i < 10; i++) {
                // Ten steps of 36° close the circle. The 17° offset keeps the outer torches off
                // the inner ring's 0° spoke.
                float ang = i * 36f + 17;
                // The radius cycles through 8, 10.5 and 13.
                double rr = 8 + (i % 3) * 2.5;
                double ar = Math.toRadians(ang);
                // i * 3 % 4 runs 0, 3, 2, 1, giving heights of 20, 32, 28 and 24.
                float h = 20 + (i * 3 % 4) * 4;
                float w = 3.2f + (i % 2) * 0.6f;
                // The start cycles 34 to 37 while the second argument stays fixed at 40, so the
                // outer torches end at staggered times.
                l.add(layer(VfxLayer.MeshType.FIRE_TORCH, "fire_cc0_2x2", 34 + (i % 4), 40)
                        .softEdge(0.2f).maskAlpha().flipbook(2, 2, 11 + (i % 3)).blend(VfxBlend.ALPHA)
                        .yawForward().offset(-Math.cos(ar) * rr, 0, Math.sin(ar) * rr)
                        .geometry(0.95f, 360f, 0.2f, 1f)
                        .rotation(0, ang, 18 + (i % 3) * 6, 0)
                        .scale(Curve.constant(w),
                               Curve.of(0, 1, 0.1f, h, 0.65f, h, 1, h * 0.5f),
                               Curve.constant(w))
                        .colors(0xFFFFF27A, 0xFFFFC21A, 0xFFFF7A10, 1.1f)
                        .dark(0xFFE81A06)
                        .alpha(Curve.of(0, 1, 0.5f, 0.8f, 1, 0.0f))
                        .erosion(Curve.of(0, 0.05f, 0.8f, 0.2f, 1, 0.55f)).build());
            }
            // (c) rising, colour-shifting 8x8 flame sprites
            e.add(VfxEmitter.builder("flame_sprite_8x8")
                    .timing(26, 86).burst(26, 45).rate(2.0f).cap(120)
                    .shape(VfxEmitter.Shape.CYLINDER, 5, 24)
                    .directional(new Vec3(0, 1, 0), 0.7f, 55f)
                    .radial(0.6f).swirl(0.05f)
                    .physics(0.012f, 0.05f, 0.05f).lifetime(10, 20)
                    .size(1.6f, 3.6f, Curve.of(0, 0.4f, 0.3f, 1, 1, 0.3f))
                    .rotation(-20, 20, -3, 3)
                    .flipOverLife(8, 8)
                    .colors(ck(0, 0xFFFFF4B0), ck(0.3f, 0xFFFFC21A), ck(0.65f, 0xFFFF7A10), ck(1, 0xFFE81A06))
                    .alpha(Curve.of(0, 0, 0.1f, 1, 0.7f, 0.9f, 1, 0.0f))
                    .blend(VfxBlend.SOFT_ADD)
                    .build());
        }

        public static VfxEffect domainFire() {
            List<VfxLayer> l = new ArrayList<>();
            List<VfxEmitter> e = new ArrayList<>();
            // (0) ring of animated 8x8 flame sprites with a growing radius
            e.add(VfxEmitter.builder("flame_sprite_8x8")
                    .timing(26, 120).rate(70).cap(1400)
                    .shape(VfxEmitter.Shape.RING, 6, 0)
                    .growingRadius(60f)
                    .directional(new Vec3(0, 1, 0), 0.35f, 25f)
                    .radial(0.08f)
                    .physics(0.008f, 0.04f, 0.04f).lifetime(12, 22)
                    .size(2.5f, 5.5f, Curve.of(0, 0.4f, 0.3f, 1, 1, 0.3f))
                    .rotation(-15, 15, -2, 2)
                    .flipOverLife(8, 8)
                    .colors(ck(0, 0xFFFFF4B0), ck(0.3f, 0xFFFFC21A), ck(0.65f, 0xFFFF7A10), ck(1, 0xFFE81A06))
                    .alpha(Curve.of(0, 0, 0.1f, 1, 0.7f, 0.9f, 1, 0.0f))
                    .blend(VfxBlend.SOFT_ADD)
                    .build());
            // (1) embers
            e.add(VfxEmitter.builder("ember")
                    .timing(26, 150).rate(12).cap(500)
                    .shape(VfxEmitter.Shape.DISC, 10, 0)
                    .growingRadius(58f)
                    .directional(new Vec3(0, 1, 0), 0.12f, 40f)
                    .swirl(0.05f)
                    .physics(-0.004f, 0.02f, 0.03f).lifetime(20, 40)
                    .size(0.14f, 0.3f, Curve.of(0, 0.3f, 0.2f, 1, 1, 0.0f))
                    .colors(ck(0, 0xFFFFE040), ck(0.4f, 0xFFFF7A10), ck(1, 0xFFE81A06))
                    .alpha(Curve.of(0, 0, 0.1f, 1, 0.8f, 0.8f, 1, 0.0f))
                    .blend(VfxBlend.SOFT_ADD)
                    .build());
            // (2) smoke billows (own soft texture, alpha blend)
            e.add(VfxEmitter.builder("smoke_soft_4x4")
                    .timing(36, 150).rate(5).cap(220)
                    .shape(VfxEmitter.Shape.RING, 10, 0)
                    .growingRadius(56f)
                    .directional(new Vec3(0, 1, 0), 0.06f, 40f)
                    .physics(-0.002f, 0.05f, 0.03f).lifetime(30, 50)
                    .size(4.0f, 8.0f, Curve.of(0, 0.4f, 0.4f, 1, 1, 1.4f))
                    .rotation(-180, 180, -2, 2)
                    .colors(ck(0, 0xFF5A4A40), ck(0.5f, 0xFF3A302C), ck(1, 0xFF22201E))
                    .alpha(Curve.of(0, 0, 0.15f, 0.55f, 1, 0.0f))
                    .flipOverLife(4, 4)
                    .blend(VfxBlend.ALPHA)
                    .build());
            // (3) expanding ground glow
            l.add(glowLayer(VfxLayer.MeshType.GROUND_DECAL, "ground_glow", 26, 124)
                    .offset(0, 0.06, 0)
                    .scale(Curve.of(0, 12, 0.6f, 120, 1, 126))
                    .colors(0xFFFF6A20, 0xFFE81A06, 0xFF8E0D04, 1.2f)
                    .alpha(Curve.of(0, 1, 0.7f, 0.8f, 1, 0.0f)).build());
            // (4) floor shock rings
            for (int k = 0; k < 2; k++) {
                // The second ring starts 6 ticks later and expands to 130 instead of 110. Both
                // rings ease out cubically on x and z, while y stays at 1.
                l.add(glowLayer(VfxLayer.MeshType.RING, "shock_ring", 26 + k * 6, 40)
                        .offset(0, 0.2, 0)
                        .geometry(1.0f, 360f, 0.22f, 1f)
                        .scale(Curve.of(0, 10, 1, 110 + k * 20).ease(1, Curve.Easing.EASE_OUT_CUBIC),
                               Curve.constant(1f),
                               Curve.of(0, 10, 1, 110 + k * 20).ease(1, Curve.Easing.EASE_OUT_CUBIC))
                        .colors(0xFFFFE0A0, 0xFFFF7A10, 0xFFE81A06, 1.3f)
                        .alpha(Curve.of(0, 1, 0.6f, 0.7f, 1, 0.0f)).build());
            }
            // (5) upward flame bursts and stretched spark streaks above the centre
            e.add(VfxEmitter.builder("flame_sprite_8x8")
                    .timing(26, 90).burst(26, 70).burst(34, 40).rate(2.5f).cap(260)
                    .shape(VfxEmitter.Shape.SPHERE, 5, 0)
                    .offset(new Vec3(0, 8, 0))
                    .directional(new Vec3(0, 1, 0), 0.95f, 65f)
                    .radial(1.5f)
                    .physics(0.05f, 0.006f, 0.02f).lifetime(30, 48)
                    .size(2.4f, 4.2f, Curve.of(0, 0.6f, 0.2f, 1, 1, 0.5f))
                    .mode(VfxEmitter.Mode.STRETCHED, 2.2f)
                    .flipOverLife(8, 8)
                    .colors(ck(0, 0xFFFFF4B0), ck(0.3f, 0xFFFFC21A), ck(0.7f, 0xFFFF7A10), ck(1, 0xFFE81A06))
                    .alpha(Curve.of(0, 0, 0.05f, 1, 0.85f, 1, 1, 0.0f))
                    .blend(VfxBlend.SOFT_ADD)
                    .build());
            e.add(VfxEmitter.builder("spark_streak")
                    .timing(26, 80).burst(26, 90).rate(3).cap(260)
                    .shape(VfxEmitter.Shape.SPHERE, 4, 0)
                    .offset(new Vec3(0, 8, 0))
                    .directional(new Vec3(0, 1, 0), 1.2f, 70f)
                    .radial(1.8f)
                    .physics(0.05f, 0.004f, 0.01f).lifetime(25, 40)
                    .size(0.25f, 0.5f, Curve.of(0, 1, 0.8f, 0.9f, 1, 0.0f))
                    .mode(VfxEmitter.Mode.STRETCHED, 7.0f)
                    .colors(ck(0, 0xFFFFFFFF), ck(0.4f, 0xFFFFE040), ck(1, 0xFFFF7A10))
                    .blend(VfxBlend.SOFT_ADD).build());
            // 150 matches the latest tick used above: the embers' and smoke's timing ends and the
            // ground glow's 26 + 124.
            return new VfxEffect(150, l, e);
        }

        /** Fuga RIVERS: rows of flame torches marching outward along each given angle
         *  (radians), with smaller side branches further out. */
        public static VfxEffect domainRivers(double[] sections) {
            List<VfxLayer> l = new ArrayList<>();
            // Each section adds 10 torches plus 3 branches. An empty array yields an effect with
            // no layers but a valid length of 150.
            for (int s = 0; s < sections.length; s++) {
                // Angles are read as radians and fed straight to cos/sin. x comes from cos and z
                // from sin.
                double ang = sections[s];
                for (int j = 0; j < 10; j++) {
                    // The radius steps 6.2 per row, from 6 at j = 0 to 61.8 at j = 9.
                    double r = 6 + j * 6.2;
                    // The sway is at most ±0.12 rad. Adding s to the phase keeps the sections from
                    // swaying in step.
                    double a = ang + Math.sin(r * 0.15 + s) * 0.12; // slight fire ribbon sway
                    // quadratic delay: the sweep slows as it moves outward
                    int st = 26 + (int) Math.round(Math.pow(j / 9.0, 2) * 94.0);
                    // The (9 - j) term shrinks outward. For example, j = 0 gives 6.65, while j = 9
                    // gives 3.5 because 9 % 3 is 0.
                    float h = 3.5f + (j % 3) * 1.4f + (9 - j) * 0.35f; // flames taller inward
                    float w = 2.2f + (j % 2) * 0.8f;
                    // The two tick arguments always sum to 150, which is the effect length. A
                    // later start therefore only shortens the second argument; at j = 9 it is 30.
                    l.add(layer(VfxLayer.MeshType.FIRE_TORCH, "fire_cc0_2x2", st, 150 - st)
                            .softEdge(0.2f).maskAlpha().flipbook(2, 2, 10 + ((j + s) % 4)).blend(VfxBlend.ALPHA)
                            .offset(Math.cos(a) * r, 0, Math.sin(a) * r)
                            .geometry(0.9f, 360f, 0.2f, 1f)
                            .rotation(0, (s * 41 + j * 67) % 360, 0, 0)
                            .scale(Curve.constant(w),
                                   Curve.of(0.00f, 0.5f, 0.12f, h, 0.70f, h * 0.85f, 1.00f, h * 0.4f),
                                   Curve.constant(w))
                            .colors(0xFFFFE070, 0xFFFFC21A, 0xFFFF7A10, 1.1f)
                            .dark(0xFFE81A06)
                            .alpha(Curve.of(0, 0, 0.06f, 1, 0.45f, 0.8f, 1, 0.0f))
                            .erosion(Curve.of(0, 0.08f, 0.8f, 0.2f, 1, 0.55f)).build());
                    // side branches: from the fifth step on, every other step adds a smaller, offset flame
                    if (j >= 4 && j % 2 == 0) {
                        // Even sections branch 0.35 rad to one side and odd sections branch to the
                        // other, so branches from neighbouring sections alternate sides.
                        double b = a + (s % 2 == 0 ? 0.35 : -0.35);
                        // Branches sit 3 further out than their row. They occur only at j = 4, 6
                        // and 8, so the outermost is 58.6.
                        double rb = r + 3;
                        // Shifting the start by 3 and shortening the second argument by 3 keeps
                        // their sum at 150, the same as the main torch's.
                        l.add(layer(VfxLayer.MeshType.FIRE_TORCH, "fire_cc0_2x2", st + 3, 150 - st - 3)
                                .softEdge(0.2f).maskAlpha().flipbook(2, 2, 11).blend(VfxBlend.ALPHA)
                                .offset(Math.cos(b) * rb, 0, Math.sin(b) * rb)
                                .geometry(0.9f, 360f, 0.2f, 1f)
                                .scale(Curve.constant(w * 0.8f),
                                       Curve.of(0.00f, 0.5f, 0.12f, h * 0.7f, 0.70f, h * 0.6f, 1.00f, h * 0.3f),
                                       Curve.constant(w * 0.8f))
                                .colors(0xFFFFE070, 0xFFFFC21A, 0xFFFF7A10, 1.1f)
                                .dark(0xFFE81A06)
                                .alpha(Curve.of(0, 0, 0.06f, 1, 0.45f, 0.8f, 1, 0.0f))
                                .erosion(Curve.of(0, 0.08f, 0.8f, 0.2f, 1, 0.55f)).build());
                    }
                }
            }
            // Rivers carry no emitters.
            return new VfxEffect(150, l, List.of());
        }
	}

    
    static final class VfxManager {
        static final ResourceLocation NOISE =
            new ResourceLocation("jujutsucraftaddon", "textures/vfx/noise_erosion.png");
        static final List<VfxInstance> INSTANCES = new ArrayList<>();
        static ClientLevel lastLevel;
        /** Draw statistics for debugging. */
        public static int debugDraws;
        public static int debugSkipped;
        static void syncLevel() {
            // The level is null when none is loaded, and switching to null also clears every
            // effect.
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            if (level != lastLevel) {
                // Effects belong to the level they were spawned in; drop them when the level changes.
                clear();
                lastLevel = level;
            }
        }

        public static VfxInstance spawn(VfxInstance instance) {
            syncLevel(); INSTANCES.add(instance); return instance;
        }
        public static void clear()           {  INSTANCES.clear(); }
        public static boolean active(float partialTick) {
            syncLevel(); return INSTANCES.stream().anyMatch(i -> !i.finished(partialTick));
        }
        /** Number of registered instances. */
        public static int instanceCount()    { return INSTANCES.size(); }

        /** Drops finished effects and advances every particle emitter in every live effect. */
        public static void tick() {
            syncLevel();
            // Cleanup tests with a partial tick of 0, so an instance is only dropped once it is
            // finished at the start of the tick.
            INSTANCES.removeIf(i -> i.finished(0));
            // Instances earlier in the list take their particles first. Later ones get what is
            // left, and never a negative limit, even after an earlier system overshoots the
            // remainder.
            int budget = 4000;
            for (VfxInstance instance : INSTANCES) {
                if (instance.effect.emitters().isEmpty()) continue;
                ParticleSystem system = instance.particles();
                // All instances share a budget of 4000 particles.
                system.seek(instance.time(0), Math.max(0, budget));
                budget -= system.count();
            }
        }

        public static void render(float partialTick, Vec3 camera, Matrix4f view) {
            renderPass(partialTick, camera, view, null);
        }

        record Job(VfxInstance instance, VfxLayer layer, int index, int copy, float time,
            Vec3 anchor, Vec3 forward, Vec3 span, Quaternionf facing,
            double distance) {
        }

        record ParticleJob(VfxInstance instance, ParticleSystem system, int index, float partial, VfxBlend blend) {
        }

        /**
         * Exactly one of layer or particle is set; drawPriority and the render loop branch on
         * which one is null.
         */
        record DrawOrder(double distance, Job layer, ParticleJob particle) { }

        /** Impact flash stars and needles get priority 1 so they are drawn after everything else. */
        static int drawPriority(DrawOrder item) {
            if (item.layer == null) {
                return 0;
            }
            Job job = item.layer;
            VfxLayer layer = job.layer;
            // Only layers that start at tick 79 or 89 qualify, and only inside the impact effect.
            boolean flashTime = layer.startTick == 79 || layer.startTick == 89;
            String texture = layer.texture.m_135815_();
            return FugaEffects.IMPACT.layers().contains(layer) && flashTime
                    && layer.meshType == VfxLayer.MeshType.BILLBOARD
                    && (texture.endsWith("/star4.png") || texture.endsWith("/climax/needle.png")) ? 1 : 0;
        }

        /** Renders only the layers and emitters of one blend mode; a null pass renders all but distortion. */
        public static void render(float partialTick, Vec3 camera, Matrix4f view, VfxBlend pass) {
            renderPass(partialTick, camera, view, pass);
        }
        static boolean included(VfxBlend material, VfxBlend pass) {
            // For example, pass null draws ALPHA, ADDITIVE and SOFT_ADD, while pass DISTORTION
            // draws nothing else.
            return pass == null ? material != VfxBlend.DISTORTION : material == pass;
        }
        static void blend(VfxBlend blend) {
            switch (blend) {
                // The source factor is ONE, so colors must arrive premultiplied by alpha; the
                // Premultiply uniform in draw is set to 1 for this mode and SOFT_ADD.
                case ALPHA: RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ONE,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                    GlStateManager.SourceFactor.ONE,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA); break;
                // Color ends up as src + dst * (1 - src), which brightens without clipping; the
                // destination alpha is left unchanged.
                case SOFT_ADD: RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ONE,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_COLOR,
                    GlStateManager.SourceFactor.ZERO,
                    GlStateManager.DestFactor.ONE); break;
                case DISTORTION: RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                    GlStateManager.SourceFactor.ONE,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA); break;
                // Color is added weighted by source alpha; the destination alpha is left
                // unchanged.
                case ADDITIVE: RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE,
                    GlStateManager.SourceFactor.ZERO,
                    GlStateManager.DestFactor.ONE); break;
                default: break;
            }
        }
        static void renderPass(float partialTick, Vec3 camera,
                                       Matrix4f view, VfxBlend pass) {
            if (pass == VfxBlend.DISTORTION) {
            }
            // Vertices are built with the full view matrix, so reset the model-view stack to identity.
            PoseStack mv = RenderSystem.getModelViewStack();
            // The push here is popped in the finally block, so the stack stays balanced even if a
            // draw throws.
            mv.m_85836_();
            mv.m_166856_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.enableBlend();
            // Effects are depth-tested against the world but write no depth, so overlapping
            // transparent layers never hide one another.
            RenderSystem.depthMask(false);
            RenderSystem.enableDepthTest();
            // Draw both faces so shells stay visible from inside.
            RenderSystem.disableCull();
            try {
                // Rendering re-seeks particles with its own budget of 4000, independent of the
                // budget used in tick.
                List<DrawOrder> draws = new ArrayList<>(); int particles = 4000;
                for (VfxInstance instance : INSTANCES) {
                    if (instance.finished(partialTick)) continue;
                    VfxInstance.Frame frame = instance.frame(partialTick); Vec3 anchor=frame.anchor(), forward=frame.forward(), span=frame.span();
                    if (anchor == null) continue;
                    // A missing or near-zero forward falls back to +Z before normalizing, because
                    // a zero vector has no direction.
                    if (forward == null || forward.m_82556_() < 1.0E-6) forward = new Vec3(0, 0, 1);
                    forward = forward.m_82541_();
                    // Meshes are authored along +Z; facing turns +Z onto the instance's forward.
                    Quaternionf facing = new Quaternionf().rotationTo(new Vector3f(0, 0, 1),
                        new Vector3f((float) forward.f_82479_, (float) forward.f_82480_, (float) forward.f_82481_));
                    float time = instance.time(partialTick);
                    int index = 0;
                    for (VfxLayer layer : instance.effect.layers()) {
                        if (included(layer.blend, pass)) {
                            for (int copy = 0; copy < layer.repeat; copy++) {
                                double distance = camera.m_82557_(center(instance, layer,
                                    index, copy, anchor, forward, facing));
                                draws.add(new DrawOrder(distance, new Job(instance, layer, index, copy,
                                    time, anchor, forward, span, facing, distance), null));
                            }
                        }
                        // The index counts every layer, including excluded ones, so a layer keeps
                        // the same seed in every pass.
                        index++;
                    }
                    if (!instance.effect.emitters().isEmpty()) {
                        ParticleSystem system = instance.particles();
                        system.seek(time, particles); particles = Math.max(0, particles - system.count());
                        // Frozen instances sample particles at the fractional part of their own clock.
                        float emitterPartial = partialTick;
                        if (instance.frozen()) {
                            // For example, time 12.25 gives 0.25. A whole time such as 12.0 maps
                            // to 1, so it shows the end of the step rather than its start.
                            emitterPartial = time - (float) Math.floor(time);
                            if (emitterPartial == 0) emitterPartial = 1;
                        }
                        for (int e = 0; e < system.emitterCount(); e++) {
                            if (included(system.blend(e), pass)) {
                                double d2 = system.distance2(e, camera);
                                // A negative squared distance means the emitter is not drawn.
                                if (d2 >= 0) draws.add(new DrawOrder(d2, null, new ParticleJob(instance, system, e, emitterPartial, system.blend(e))));
                            }
                        }
                    }
                }
                // Priority 0 is drawn before priority 1, and within a priority the farthest item
                // comes first, for back-to-front blending.
                draws.sort(Comparator.comparingInt(VfxManager::drawPriority)
                    .thenComparingDouble(j -> -j.distance));
                for (DrawOrder order : draws) {
                    VfxBlend blend = order.layer != null ? order.layer.layer.blend : order.particle.blend;
                    VfxBlend uploaded = blend;
                    ShaderInstance shader = vfxShader(uploaded);
                    // With no shader for the blend mode, the item is skipped before any state is
                    // changed.
                    if (shader == null) continue;
                    blend(uploaded);
                    shader.m_173356_("ShapeMask").m_5985_(0f);
                    shader.m_173356_("DenseSurface").m_5985_(order.layer != null && order.layer.layer.denseSurface ? 1f : 0f);
                    shader.m_173356_("ArrowFire").m_5985_(order.layer == null ? 0f : order.layer.layer.meshType == VfxLayer.MeshType.FIRE_PROJECTILE ? 2f
                            : order.layer.layer.meshType == VfxLayer.MeshType.FIRE_ARROWHEAD || order.layer.layer.meshType == VfxLayer.MeshType.FIRE_PRESSURE ? 1f : 0f);
                    shader.m_173356_("MaskAlpha").m_5985_(order.layer != null && order.layer.layer.maskAlpha ? 1f : 0f);
                    if (order.layer != null) {
                        Job job = order.layer;
                        draw(shader, job.instance, job.layer, job.index, job.copy,
                            job.time, job.anchor, job.forward, job.span, job.facing, camera, view);
                    } else {
                        // Particles need the noise texture in unit 1; layers bind both units
                        // themselves in draw.
                        RenderSystem.setShaderTexture(1, NOISE);
                        ParticleJob job = order.particle;
                        job.system.renderEmitter(job.index, shader, camera, view, job.partial);
                    }
                }
            } finally {
                mv.m_85849_(); RenderSystem.applyModelViewMatrix(); RenderSystem.enableCull(); RenderSystem.depthMask(true);
                RenderSystem.defaultBlendFunc(); RenderSystem.disableBlend();
            }
        }

        static Vec3 center(VfxInstance instance, VfxLayer layer, int index,
                                   int copy, Vec3 anchor, Vec3 forward, Quaternionf facing) {
            // This seed must match the one in draw, so the sorting distance is taken at the same
            // point the layer is drawn.
            long seed = mix(instance.seed + index * 0x9E3779B97F4A7C15L
                + copy * 0xBF58476D1CE4E5B9L);
            // The square root spreads copies evenly over the disc's area. For example, unit 0.25
            // puts a copy at half the spreadRadius.
            float angle = unit(seed) * ((float) Math.PI * 2F);
            float distance = (float) Math.sqrt(unit(seed >>> 12)) * layer.spreadRadius;
            Quaternionf group = layer.faceForward ? facing : horizontalFacing(forward);
            // WORLD-anchored layers ignore the instance scale for both offset and spread.
            float paramScale = layer.anchor == VfxLayer.Anchor.WORLD ? 1F : instance.scale;
            distance *= paramScale;
            Vector3f rotated = new Vector3f((float) layer.offset.f_82479_, (float) layer.offset.f_82480_, (float) layer.offset.f_82481_)
                .rotate(group).mul(paramScale);
            Vec3 center = anchor.m_82520_(rotated.x, rotated.y, rotated.z)
                .m_82520_(Math.cos(angle) * distance, 0, Math.sin(angle) * distance);
            if (layer.meshType == VfxLayer.MeshType.GROUND_DECAL) {
                // Decals sit 0.02 above either the anchor height or the floor of the anchor's
                // block, so they do not coincide with the surface.
                center = new Vec3(center.f_82479_, layer.anchor == VfxLayer.Anchor.GROUND ? anchor.f_82480_ + 0.02
                    : Math.floor(anchor.f_82480_) + 0.02, center.f_82481_);
            }
            return center;
        }

        static Quaternionf horizontalFacing(Vec3 forward) {
            // atan2(x, z) gives the yaw that turns +Z toward forward's horizontal direction,
            // ignoring pitch.
            return new Quaternionf().rotationY((float) Math.atan2(forward.f_82479_, forward.f_82481_));
        }

        static void draw(ShaderInstance shader, VfxInstance instance, VfxLayer layer,
                                 int layerIndex, int copy, float time, Vec3 anchor, Vec3 forward,
                                 Vec3 span, Quaternionf facing,
                                 Vec3 camera, Matrix4f view) {
            long identity = mix(instance.seed + layerIndex * 0x9E3779B97F4A7C15L
                + copy * 0xBF58476D1CE4E5B9L);
            // Each copy's start is delayed by up to startJitter ticks, taken from a different
            // slice of the same hash.
            float spawn = time - layer.startTick - unit(identity >>> 24) * layer.startJitter;
            // A layer is skipped before its start, and after its life unless it loops or holds;
            // holding keeps progress clamped at 1.
            if (spawn < 0 || !layer.loopLife && !layer.hold && spawn >= layer.lifeTicks) {
                debugSkipped++;
                return;
            }
            // For example, lifeTicks 20 and spawn 45 wrap to 5, which gives progress 0.25.
            float wrapped = layer.loopLife ? spawn % layer.lifeTicks : spawn;
            float progress = Mth.m_14036_(wrapped / layer.lifeTicks, 0f, 1f);
            int alpha = Mth.m_14045_(Math.round(layer.alpha.at(progress) * 255f), 0, 255);
            float sx = layer.scaleX.at(progress), sy = layer.scaleY.at(progress), sz = layer.scaleZ.at(progress);
            // A zero alpha or a near-zero scale is skipped; this also keeps the local matrix
            // invertible at worldToLocal.
            if (alpha == 0 || Math.min(Math.min(Math.abs(sx), Math.abs(sy)), Math.abs(sz)) < 1.0E-5) return;
            Vec3 pos = center(instance, layer, layerIndex, copy, anchor, forward, facing);
            PoseStack local = new PoseStack();
            if (layer.meshType == VfxLayer.MeshType.BILLBOARD) {
                local.m_252781_(Minecraft.m_91087_().f_91063_.m_109153_().m_253121_());
            } else if (layer.meshType == VfxLayer.MeshType.BILLBOARD_AXIS_Y) {
                Vec3 toCamera = camera.m_82546_(pos);
                local.m_252781_(new Quaternionf().rotationY((float) Math.atan2(toCamera.f_82479_, toCamera.f_82481_)));
            } else if (layer.faceForward || layer.meshType == VfxLayer.MeshType.BEAM) {
                local.m_252781_(facing);
            } else if (layer.yawForward) {
                local.m_252781_(horizontalFacing(forward));
            }
            float animationSpin = layer.spin * spawn + layer.rotation.at(progress)
                + (unit(identity >>> 32) * 2F - 1F) * layer.rotationJitter;
            // Billboards and forward-facing layers spin around their roll axis, all others around yaw.
            boolean billboard = layer.meshType == VfxLayer.MeshType.BILLBOARD
                || layer.meshType == VfxLayer.MeshType.BILLBOARD_AXIS_Y;
            boolean selfAlignedSpin = billboard || layer.faceForward;
            // Authored pitch, yaw and roll, applied in XYZ order.
            local.m_252781_(new Quaternionf().rotationXYZ(
                (float) Math.toRadians(layer.pitch),
                (float) Math.toRadians(layer.yaw + (selfAlignedSpin ? 0 : animationSpin)),
                (float) Math.toRadians(layer.roll + (selfAlignedSpin ? animationSpin : 0))));
            float paramScale = layer.anchor == VfxLayer.Anchor.WORLD ? 1F : instance.scale;
            local.m_85841_(sx * paramScale, sy * paramScale, sz * paramScale);
            // Camera position expressed in the layer's local frame.
            Vec3 cameraDelta = camera.m_82546_(pos);
            Vector3f localCamera = new Vector3f((float) cameraDelta.f_82479_,
                (float) cameraDelta.f_82480_, (float) cameraDelta.f_82481_);
            // The inverse maps the camera offset and the span into mesh space, so meshes can
            // orient against the viewer.
            Matrix4f worldToLocal = new Matrix4f(local.m_85850_().m_252922_()).invert();
            worldToLocal.transformPosition(localCamera);
            Vector3f localSpan = new Vector3f((float) span.f_82479_, (float) span.f_82480_, (float) span.f_82481_);
            // The span is re-expressed in the same local frame as the vertices.
            worldToLocal.transformDirection(localSpan);
            PoseStack pose = new PoseStack();
            // The order is view, then camera-relative translation, then the layer's own rotation
            // and scale.
            pose.m_252931_(view);
            pose.m_85837_(pos.f_82479_ - camera.f_82479_, pos.f_82480_ - camera.f_82480_, pos.f_82481_ - camera.f_82481_);
            pose.m_252931_(local.m_85850_().m_252922_());
            // Per-layer uniforms are written on every draw.
            shader.m_173356_("Erosion").m_5985_(Mth.m_14036_(layer.erosion.at(progress), 0f, 1f));
            shader.m_173356_("EdgeWidth").m_5985_(0.02f);
            shader.m_173356_("SoftMask").m_5985_(layer.soft ? 1f : 0f);
            shader.m_173356_("SoftEdge").m_5985_(layer.softEdge);
            shader.m_173356_("Saturation").m_5985_(layer.saturation);
            shader.m_173356_("Premultiply").m_5985_(layer.blend == VfxBlend.ALPHA || layer.blend == VfxBlend.SOFT_ADD ? 1f : 0f);
            shader.m_173356_("ParticleData").m_5985_(0f);
            shader.m_173356_("Distortion").m_5985_(layer.blend == VfxBlend.DISTORTION ? 1f : 0f);
            // UV scrolling, flipbook frames and effect time follow the instance's paint clock.
            float paintTime = instance.paintTime(time);
            // Animation age follows the paint clock rather than time and never goes below zero.
            float animationAge = Math.max(0F, paintTime - layer.startTick
                - unit(identity >>> 24) * layer.startJitter);
            shader.m_173356_("UVScroll").m_7971_(layer.uvScrollU.at(progress) * animationAge,
                layer.uvScrollV.at(progress) * animationAge);
            int frames = layer.cols * layer.rows;
            float frameAge = layer.loopLife ? animationAge % layer.lifeTicks : animationAge;
            // The game runs 20 ticks per second, so age 10 at 24 fps gives frame 12. That frame
            // wraps when the flipbook loops and otherwise holds on the last one.
            int frame = (int) (frameAge * layer.fps / 20F);
            frame = layer.loopFlipbook ? frame % frames : Math.min(frame, frames - 1);
            shader.m_173356_("Flip").m_5805_(layer.cols, layer.rows, frame, 0f);
            color(shader, "ColorCore", layer.core);
            color(shader, "ColorMid", layer.mid); color(shader, "ColorEdge", layer.edge);
            color(shader, "ColorDark", layer.dark);
            shader.m_173356_("Intensity").m_5985_(layer.intensity);
            // EffectTime is in seconds.
            shader.m_173356_("Posterize").m_5985_(layer.posterize); shader.m_173356_("EffectTime").m_5985_(paintTime / 20f);
            RenderSystem.setShader(() -> shader);
            RenderSystem.setShaderTexture(0, layer.texture);
            RenderSystem.setShaderTexture(1, NOISE);
            BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
            // Fire meshes are emitted as triangles, every other mesh as quads.
            buffer.m_166779_(layer.meshType == VfxLayer.MeshType.FIRE_FORM
                || layer.meshType == VfxLayer.MeshType.FIRE_COLUMN
                || layer.meshType == VfxLayer.MeshType.FIRE_TORCH
                || layer.meshType == VfxLayer.MeshType.FIRE_ARROWHEAD
                || layer.meshType == VfxLayer.MeshType.FIRE_COIL
                || layer.meshType == VfxLayer.MeshType.FIRE_PRESSURE
                || layer.meshType == VfxLayer.MeshType.FIRE_PROJECTILE
                ? VertexFormat.Mode.TRIANGLES : VertexFormat.Mode.QUADS,
                DefaultVertexFormat.f_85818_);
            VfxMeshes.emit(buffer, pose, layer, alpha, new Vec3(localCamera.x, localCamera.y, localCamera.z),
                instance.geometryTime(time), new Vec3(localSpan.x, localSpan.y, localSpan.z));
            BufferUploader.m_231202_(buffer.m_231175_());
            debugDraws++;
        }

        static void color(ShaderInstance shader, String name, int argb) {
            // The colour is packed as ARGB; the unsigned shift keeps alpha from sign-extending.
            // For example, 0x80FF0000 gives (1, 0, 0, 0.502).
            shader.m_173356_(name).m_5805_(((argb >> 16) & 255) / 255f, ((argb >> 8) & 255) / 255f,
                (argb & 255) / 255f, (argb >>> 24) / 255f);
        }
        /** SplitMix64 finalizer used to derive stable per-copy random values. */
        static long mix(long z) {
            z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
            z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
            return z ^ (z >>> 31);
        }
        /**
         * This takes the low 24 bits as a fraction in [0, 1); 24 bits fit a float exactly.
         */
        static float unit(long z) { return (z & 0xFFFFFFL) / 16777216f; }

    }

    static final class VfxMeshes {
        static final double FORM_REAR_EXTENSION = 0.03, FORM_TIP_EXTENSION = 0.65, FORM_HEAD_START = -0.25;
        static void vertex(BufferBuilder buffer, Matrix4f pose, Vec3 p, float u, float v, int alpha) {
            buffer.m_252986_(pose, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_6122_(255, 255, 255, alpha).m_7421_(u, v).m_5752_();
        }
        static void fireBow(BufferBuilder buffer, Matrix4f pose, VfxLayer layer, int alpha,
                                    float time, Vec3 span) {
            // The span is centred on the origin, with front at +half and rear at -half.
            Vec3 front = span.m_82490_(0.5), rear = span.m_82490_(-0.5);
            if (layer.meshType == VfxLayer.MeshType.FIRE_STRING) {
                for (int side : new int[]{-1, 1}) {
                    // Each string runs from the front to a tip at plus or minus radius on Y,
                    // pulled 0.2 back on Z.
                    Vec3 tip = rear.m_82520_(0, side * layer.radius, -0.2);
                    for (int i = 0; i < 20; i++) {
                        double u = i / 20.0, v = (i + 1) / 20.0;
                        bowStrip(buffer, pose, front.m_165921_(tip, u), front.m_165921_(tip, v),
                            layer.width * 0.5, u, v, alpha);
                    }
                }
                return;
            }
            for (int i = 0; i < 80; i++) {
                double u = i / 80.0, v = (i + 1) / 80.0;
                Vec3 a = bowLimbPoint(front, layer.radius, u, time);
                Vec3 c = bowLimbPoint(front, layer.radius, v, time);
                // The width tapers from 0.18 at both limb ends to 1.0 at the middle, where (u + v)
                // / 2 = 0.5.
                double tip = 0.18 + 0.82 * Math.pow(Math.sin(Math.PI * (u + v) * 0.5), 0.45);
                bowStrip(buffer, pose, a, c, layer.width * 0.5 * tip, u, v, alpha);
            }
        }
        static Vec3 bowLimbPoint(Vec3 front, double radius, double u, float time) {
            // h runs from -1 to 1 along the limb; the limb bends back quadratically toward the
            // ends while the flame term ripples over time.
            double h = 2 * u - 1;
            double shape = 0.13 * Math.sin(Math.PI * u) - 0.36 * Math.pow(Math.abs(h), 1.55);
            double flame = 0.022 * Math.sin(u * 19 - time * 0.21) * Math.sin(Math.PI * u);
            return front.m_82520_(0, h * radius, shape + flame);
        }
        static void bowStrip(BufferBuilder buffer, Matrix4f pose, Vec3 a, Vec3 c,
                                     double half, double u, double v, int alpha) {
            // Each segment emits two crossed quads, one widened along X and a narrower one along
            // Z, so the ribbon stays visible edge-on.
            vertex(buffer, pose, a.m_82520_(-half, 0, 0), (float) u, 0.9F, alpha);
            vertex(buffer, pose, a.m_82520_(half, 0, 0), (float) u, 0.1F, alpha);
            vertex(buffer, pose, c.m_82520_(half, 0, 0), (float) v, 0.1F, alpha);
            vertex(buffer, pose, c.m_82520_(-half, 0, 0), (float) v, 0.9F, alpha);
            vertex(buffer, pose, a.m_82520_(0, 0, -half * 0.55), (float) u, 0.9F, alpha);
            vertex(buffer, pose, a.m_82520_(0, 0, half * 0.55), (float) u, 0.1F, alpha);
            vertex(buffer, pose, c.m_82520_(0, 0, half * 0.55), (float) v, 0.1F, alpha);
            vertex(buffer, pose, c.m_82520_(0, 0, -half * 0.55), (float) v, 0.9F, alpha);
        }


        record VolumeVertex(Vec3 point, Vec3 normal, float u, float v, int shade) {}

        record VolumeQuad(VolumeVertex a, VolumeVertex b, VolumeVertex c, VolumeVertex d, Vec3 center, Vec3 normal) {}

        // Three crossed, fluttering planes forming a column around the hand.
        static void handColumn(BufferBuilder buffer, Matrix4f matrix, VfxLayer layer, int alpha, float tick) {
            int segments = 24;
            for (int plane = 0; plane < 3; plane++) {
                // The planes sit at 0, 60 and 120 degrees. Each plane passes through the axis, so
                // three of them cover the full circle.
                double angle = plane * Math.PI / 3.0;
                double dx = Math.cos(angle);
                double dz = Math.sin(angle);
                for (int segment = 0; segment < segments; segment++) {
                    double t0 = (double) segment / segments;
                    double t1 = (double) (segment + 1) / segments;
                    for (int edge = 0; edge < 4; edge++) {
                        double t = edge < 2 ? t0 : t1;
                        // Edges 0 and 3 lie on side -1 and edges 1 and 2 on side +1, giving the
                        // quad order (t0,-), (t0,+), (t1,+), (t1,-).
                        double side = edge != 0 && edge != 3 ? 1.0 : -1.0;
                        // sin^0.1 stays near 1 except at the very ends, where the width goes to 0.
                        // The second factor pinches the waist: at t 0.5 it is 0.55, and at t 0.05
                        // it is about 0.78.
                        double envelope = Math.pow(Math.max(0.0, Math.sin(Math.PI * t)), 0.1)
                                * (0.55 + 0.45 * Math.pow(Math.abs(2.0 * t - 1.0), 1.3));
                        double flutter = 1.0 + 0.09 * Math.sin(t * 19.0 - tick * 0.18 + plane * 1.8);
                        double width = layer.width * 0.5 * envelope * flutter;
                        double sway = 0.055 * Math.sin(Math.PI * t)
                                * Math.sin(t * Math.PI * 2.0 + tick * 0.085);
                        // The column spans y -0.325 to 0.325, centred on the origin.
                        double y = -0.325 + 0.65 * t;
                        vertex(buffer, matrix, new Vec3(sway + side * dx * width, y, side * dz * width),
                                side < 0.0 ? 0.0F : 1.0F, (float) (1.0 - t), alpha);
                    }
                }
            }
        }

        static Vec3 lavaPoint(double angle, double radius, float tick) {
            // The height always stays between 0.02 and 0.044, keeping the pool just above the
            // ground. The angle term gives seven ripple lobes around the pool.
            double y = 0.02 + 0.012 * (1.0 + Math.sin(angle * 7.0 + radius * 5.0 - tick * 0.16));
            return radial(angle, radius, y);
        }

        static Vec3 radial(double angle, double radius, double y) {
            return new Vec3(Math.cos(angle) * radius, y, Math.sin(angle) * radius);
        }

        // Planar UV mapping of the XZ plane onto the texture.
        static void planar(BufferBuilder buffer, Matrix4f matrix, Vec3 p, float radius, int alpha) {
            // A point at distance radius from the centre lands on a texture edge; for example,
            // radius 2 and a coordinate of 1 give 0.75.
            vertex(buffer, matrix, p, (float) (0.5 + p.f_82479_ / (2.0F * radius)),
                    (float) (0.5 + p.f_82481_ / (2.0F * radius)), alpha);
        }

        /**
         * This overload passes an age of 0 and Vec3.f_82478_ as the hand span.
         */
        public static void emit(BufferBuilder buffer, PoseStack pose, VfxLayer layer, int alpha, Vec3 cameraPosition) {
            emit(buffer, pose, layer, alpha, cameraPosition, 0f, Vec3.f_82478_);
        }

        public static void emit(BufferBuilder buffer, PoseStack pose,
                VfxLayer layer, int alpha, Vec3 cameraPosition, float age, Vec3 handSpan) {
            // The matrix is read once, so the pose must already be set up before the call.
            Matrix4f matrix = pose.m_85850_().m_252922_();
            // The inline cases emit vertices in groups of four, one quad each. Mesh types that are
            // not listed fall to default and emit nothing.
            switch (layer.meshType) {
                case FIRE_BOW, FIRE_STRING -> fireBow(buffer, matrix, layer, alpha, age, handSpan);
                case FIRE_HAND_COLUMN -> handColumn(buffer, matrix, layer, alpha, age);
                case LAVA_POOL -> {
                    int rings = 14;
                    int sectors = 80;
                    double inner = 0.62;
                    // This is an annulus from 0.62 out to layer.radius, with 14 x 80 = 1120 quads.
                    for (int ring = 0; ring < rings; ring++) {
                        for (int sector = 0; sector < sectors; sector++) {
                            double a0 = Math.PI * 2 * sector / sectors;
                            double a1 = Math.PI * 2 * (sector + 1) / sectors;
                            // For example, a radius of 2 gives ring steps of (2 - 0.62) / 14,
                            // about 0.099.
                            double r0 = inner + (layer.radius - inner) * ring / rings;
                            double r1 = inner + (layer.radius - inner) * (ring + 1) / rings;
                            // The UV scale uses the full radius, so the hole in the middle skips
                            // the texture centre rather than stretching the texture.
                            planar(buffer, matrix, lavaPoint(a0, r0, age), layer.radius, alpha);
                            planar(buffer, matrix, lavaPoint(a0, r1, age), layer.radius, alpha);
                            planar(buffer, matrix, lavaPoint(a1, r1, age), layer.radius, alpha);
                            planar(buffer, matrix, lavaPoint(a1, r0, age), layer.radius, alpha);
                        }
                    }
                }
                case BILLBOARD, BILLBOARD_AXIS_Y -> {
                    vertex(buffer, matrix, new Vec3(-.5, -.5, 0), 0, 1, alpha);
                    vertex(buffer, matrix, new Vec3(.5, -.5, 0), 1, 1, alpha);
                    vertex(buffer, matrix, new Vec3(.5, .5, 0), 1, 0, alpha);
                    vertex(buffer, matrix, new Vec3(-.5, .5, 0), 0, 0, alpha);
                }
                case DISC, RING, GROUND_DECAL -> {
                    int sectors = 64;
                    // For RING, the inner radius is radius minus width, floored at 0. DISC and
                    // GROUND_DECAL use 0, so each sector quad collapses to a triangle meeting at
                    // the centre.
                    double inner = layer.meshType == VfxLayer.MeshType.RING ? Math.max(0f, layer.radius - layer.width) : 0;
                    for (int sector = 0; sector < sectors; sector++) {
                        double a0 = Math.PI * 2 * sector / sectors, a1 = Math.PI * 2 * (sector + 1) / sectors;
                        planar(buffer, matrix, radial(a0, inner, 0), layer.radius, alpha);
                        planar(buffer, matrix, radial(a0, layer.radius, 0), layer.radius, alpha);
                        planar(buffer, matrix, radial(a1, layer.radius, 0), layer.radius, alpha);
                        planar(buffer, matrix, radial(a1, inner, 0), layer.radius, alpha);
                    }
                }
                case CRESCENT -> {
                    boolean sweep = isEruptionSweep(layer);
                    // Ground-anchored aura textures use the wavy charge ground shape.
                    boolean chargeGround = layer.anchor == VfxLayer.Anchor.GROUND
                            && layer.texture.m_135815_().contains("/aura/");
                    int segments = 48;
                    for (int segment = 0; segment < segments; segment++) {
                        float u0 = segment / (float) segments, u1 = (segment + 1) / (float) segments;
                        if (chargeGround) {
                            vertex(buffer, matrix, chargeGroundPoint(layer, u0, -1, age), u0, 0.9f, alpha);
                            vertex(buffer, matrix, chargeGroundPoint(layer, u0, 1, age), u0, 0.1f, alpha);
                            vertex(buffer, matrix, chargeGroundPoint(layer, u1, 1, age), u1, 0.1f, alpha);
                            vertex(buffer, matrix, chargeGroundPoint(layer, u1, -1, age), u1, 0.9f, alpha);
                        } else if (sweep) {
                            vertex(buffer, matrix, eruptionSweepPoint(layer, u0, false, age), u0, 0.9f, alpha);
                            vertex(buffer, matrix, eruptionSweepPoint(layer, u0, true, age), u0, 0.1f, alpha);
                            vertex(buffer, matrix, eruptionSweepPoint(layer, u1, true, age), u1, 0.1f, alpha);
                            vertex(buffer, matrix, eruptionSweepPoint(layer, u1, false, age), u1, 0.9f, alpha);
                        } else {
                            // The arc is centred on angle 0. For example, 180 degrees spans -90 to
                            // +90.
                            double a0 = (u0 - .5) * Math.toRadians(layer.arcDegrees);
                            double a1 = (u1 - .5) * Math.toRadians(layer.arcDegrees);
                            // Math.pow(0, 0) is 1, so a taper of 0 keeps the full width even at
                            // the tips. Any taper above 0 pinches both ends to zero width.
                            double w0 = layer.width * Math.pow(Math.sin(Math.PI * u0), layer.taper) * .5;
                            double w1 = layer.width * Math.pow(Math.sin(Math.PI * u1), layer.taper) * .5;
                            vertex(buffer, matrix, radial(a0, layer.radius - w0, 0), u0, 1, alpha);
                            vertex(buffer, matrix, radial(a0, layer.radius + w0, 0), u0, 0, alpha);
                            vertex(buffer, matrix, radial(a1, layer.radius + w1, 0), u1, 0, alpha);
                            vertex(buffer, matrix, radial(a1, layer.radius - w1, 0), u1, 1, alpha);
                        }
                    }
                }
                case CYLINDER, CONE -> {
                    int segments = 48;
                    // CONE collapses the top edge to a point at y 1. The height is always 1.
                    double top = layer.meshType == VfxLayer.MeshType.CONE ? 0 : layer.radius;
                    for (int segment = 0; segment < segments; segment++) {
                        float u0 = segment / (float) segments, u1 = (segment + 1) / (float) segments;
                        vertex(buffer, matrix, radial(Math.PI * 2 * u0, layer.radius, 0), u0, 1, alpha);
                        vertex(buffer, matrix, radial(Math.PI * 2 * u1, layer.radius, 0), u1, 1, alpha);
                        vertex(buffer, matrix, radial(Math.PI * 2 * u1, top, 1), u1, 0, alpha);
                        vertex(buffer, matrix, radial(Math.PI * 2 * u0, top, 1), u0, 0, alpha);
                    }
                }
                case SPHERE, HEMISPHERE -> {
                    // A SPHERE with arcDegrees of at least 300 gets a denser 20 x 48 grid instead
                    // of 16 x 32.
                    boolean fog = layer.meshType == VfxLayer.MeshType.SPHERE && layer.arcDegrees >= 300f;
                    int rings = fog ? 20 : 16;
                    int sectors = fog ? 48 : 32;
                    for (int ring = 0; ring < rings; ring++) {
                        for (int sector = 0; sector < sectors; sector++) {
                            float u0 = sector / (float) sectors;
                            float u1 = (sector + 1) / (float) sectors;
                            float v0 = ring / (float) rings;
                            float v1 = (ring + 1) / (float) rings;
                            // HEMISPHERE uses only v 0 to 0.5 of the sphere parameter range.
                            if (layer.meshType == VfxLayer.MeshType.HEMISPHERE) {
                                v0 *= .5f;
                                v1 *= .5f;
                            }
                            // With the camera outside an opaque sphere, skip the faces
                            // turned away from it.
                            if (layer.meshType == VfxLayer.MeshType.SPHERE
                                    && layer.blend == VfxBlend.ALPHA
                                    && cameraPosition.m_82556_() > layer.radius * layer.radius * 1.01) {
                                // This treats the patch midpoint as its outward normal, and
                                // cameraPosition as being in the mesh's local frame. A dot product
                                // of 0 or less means the patch faces away from the camera, so its
                                // whole quad is skipped.
                                Vec3 segmentCenter = sphere(layer, (u0 + u1) * 0.5f, (v0 + v1) * 0.5f);
                                // The 1.01 factor on the squared radius means culling only starts
                                // once the camera is about 0.5% outside the surface.
                                if (segmentCenter.m_82526_(cameraPosition.m_82546_(segmentCenter)) <= 0) continue;
                            }
                            // Alpha is computed per ring row, so the hemisphere fades along v
                            // only.
                            int a0 = layer.meshType == VfxLayer.MeshType.HEMISPHERE
                                    ? hemisphereAlpha(layer, alpha, v0) : alpha;
                            int a1 = layer.meshType == VfxLayer.MeshType.HEMISPHERE
                                    ? hemisphereAlpha(layer, alpha, v1) : alpha;
                            sphereVertex(buffer, matrix, sphere(layer, u0, v0), u0, v0, a0, layer);
                            sphereVertex(buffer, matrix, sphere(layer, u1, v0), u1, v0, a0, layer);
                            sphereVertex(buffer, matrix, sphere(layer, u1, v1), u1, v1, a1, layer);
                            sphereVertex(buffer, matrix, sphere(layer, u0, v1), u0, v1, a1, layer);
                        }
                    }
                }
                case ARROW_HEAD -> arrowHead(buffer, matrix, layer, alpha);
                case FIRE_PLUME -> firePlume(buffer, matrix, layer, alpha, cameraPosition);
                case FIRE_COLUMN, FIRE_TORCH -> fireColumn(buffer, matrix, layer, alpha, cameraPosition, age);
                case FLAME_TONGUE -> flameTongue(buffer, matrix, layer, alpha, cameraPosition);
                case FIRE_FORM -> fireForm(buffer, matrix, layer, alpha, cameraPosition, age, handSpan);
                case FIRE_ARROWHEAD, FIRE_COIL -> fireDetail(buffer, matrix, layer, alpha, cameraPosition, age);
                case FIRE_PRESSURE, FIRE_PROJECTILE -> releaseFire(buffer, matrix, layer, alpha, cameraPosition, age);
                case BEAM, RIBBON -> {
                    // Hand bands and formation fire ribbons have their own meshes.
                    if (isSukunaHandBand(layer)) {
                        sukunaHandBand(buffer, matrix, layer, alpha, cameraPosition, age, handSpan);
                        return;
                    }
                    if (isFormationFireRibbon(layer)) {
                        formationFireRibbon(buffer, matrix, layer, alpha, cameraPosition, age);
                        return;
                    }
                    // A tapered BEAM (taper below 1) uses 8 segments, a plain BEAM uses 1, and a
                    // RIBBON uses 24.
                    int segments = layer.meshType == VfxLayer.MeshType.BEAM && layer.taper < 1f ? 8
                            : layer.meshType == VfxLayer.MeshType.BEAM ? 1 : 24;
                    for (int segment = 0; segment < segments; segment++) {
                        float u0 = segment / (float) segments, u1 = (segment + 1) / (float) segments;
                        Vec3 start = formationRibbonPoint(beam(layer, u0), layer, handSpan);
                        Vec3 end = formationRibbonPoint(beam(layer, u1), layer, handSpan);
                        start = start.m_82549_(formationRibbonWave(layer, u0, age));
                        end = end.m_82549_(formationRibbonWave(layer, u1, age));
                        // Each end is scaled by its own width, so neighbouring segments share edge
                        // widths and stay joined.
                        Vec3 side0 = side(formationRibbonPoint(tangent(layer, u0), layer, handSpan),
                                cameraPosition.m_82546_(start))
                                .m_82490_(layer.width * .5 * formationRibbonWidth(layer, u0, age));
                        Vec3 side1 = side(formationRibbonPoint(tangent(layer, u1), layer, handSpan),
                                cameraPosition.m_82546_(end))
                                .m_82490_(layer.width * .5 * formationRibbonWidth(layer, u1, age));
                        // With maskAlpha, u runs across the width and v along the length,
                        // reversed.
                        if (layer.maskAlpha) {
                            vertex(buffer, matrix, start.m_82546_(side0), 0, 1 - u0, alpha);
                            vertex(buffer, matrix, end.m_82546_(side1), 0, 1 - u1, alpha);
                            vertex(buffer, matrix, end.m_82549_(side1), 1, 1 - u1, alpha);
                            vertex(buffer, matrix, start.m_82549_(side0), 1, 1 - u0, alpha);
                        } else if (layer.arcDegrees == 177f && layer.texture.m_135815_().endsWith("arrow_core.png")) {
                            // Only a thin horizontal strip of the arrow core texture is sampled.
                            final float arrowSpriteTopV = 0.516f;
                            // Only a 0.032-high strip centred on v 0.5 is sampled, with u running
                            // from 0.24 to 0.94.
                            final float arrowSpriteBottomV = 0.484f;
                            float startU = 0.24f + 0.7f * u0;
                            float endU = 0.24f + 0.7f * u1;
                            vertex(buffer, matrix, start.m_82546_(side0), startU, arrowSpriteTopV, alpha);
                            vertex(buffer, matrix, end.m_82546_(side1), endU, arrowSpriteTopV, alpha);
                            vertex(buffer, matrix, end.m_82549_(side1), endU, arrowSpriteBottomV, alpha);
                            vertex(buffer, matrix, start.m_82549_(side0), startU, arrowSpriteBottomV, alpha);
                        } else {
                            vertex(buffer, matrix, start.m_82546_(side0), u0, 1, alpha);
                            vertex(buffer, matrix, end.m_82546_(side1), u1, 1, alpha);
                            vertex(buffer, matrix, end.m_82549_(side1), u1, 0, alpha);
                            vertex(buffer, matrix, start.m_82549_(side0), u0, 0, alpha);
                        }
                    }
                }
                default -> {
                }
            }
        }

        // Point on the pulsing, torn ground crescent of a charge aura; edge is -1 (inner) or 1 (outer).
        static Vec3 chargeGroundPoint(VfxLayer layer, float along, int edge, float tick) {
            double angle = (along - 0.5) * Math.toRadians(layer.arcDegrees);
            // The phase depends on the radius, so auras of different sizes pulse out of step.
            double phase = layer.radius * 2.7;
            // The pulse scales the radius between 0.93 and 1.0.
            double pulse = 0.965 + 0.035 * Math.sin(tick * 0.38 + phase);
            // The base radius grows along the arc from 0.77 to 1.12 times layer.radius, giving a
            // spiral rather than a circle.
            double radius = layer.radius * (0.77 + 0.35 * along
                    + 0.026 * Math.sin(along * 13.0F - tick * 0.13 + phase)) * pulse;
            double taper = Math.pow(Math.sin(Math.PI * along), layer.taper);
            // There are two Gaussian dips. The first cuts the width by up to 48% near along 0.3,
            // shifting by ±0.05 with the phase. The second cuts it by 36% near along 0.74.
            double tear = 1.0 - 0.48 * Math.exp(-Math.pow((along - (0.3 + 0.05 * Math.sin(phase))) / 0.047, 2.0))
                    - 0.36 * Math.exp(-Math.pow((along - 0.74) / 0.061, 2.0));
            double width = layer.width * 0.5 * taper * tear
                    * (1.0 + 0.14 * Math.sin(along * 21.0F - tick * 0.24 + phase));
            double y = 0.035 * taper * (1.0 + Math.sin(along * 17.0F - tick * 0.24 + phase));
            // wave_rooms textures add a lift of up to 0.55, scaled by the taper.
            if (layer.texture.m_135815_().contains("wave_rooms")) {
                y += 0.55 * taper * Math.pow(0.5 + 0.5 * Math.sin(along * 9.0F - tick * 0.18 + phase), 2.0);
            }
            // The radius is floored at a fixed 0.68 that is not scaled by layer.radius, so the
            // inner edge never comes closer to the centre than that.
            return radial(angle, Math.max(0.68, radius + edge * width), y);
        }

        /**
         * arcDegrees is compared exactly, with 177 and 178 acting as mode markers. Any other value
         * uses the generic beam path.
         */
        static boolean isFormationFireRibbon(VfxLayer layer) {
            return layer.meshType == VfxLayer.MeshType.RIBBON
                    && (layer.arcDegrees == 177.0F || layer.arcDegrees == 178.0F)
                    && layer.texture.m_135815_().endsWith("fire_rooms.png");
        }

        // Centre line of the formation ribbon: the beam curve with a slow bend and a moving wobble.
        static Vec3 formationFireRibbonCenter(VfxLayer layer, double along, float tick) {
            // The envelope is zero at both ends, so the ribbon ends stay on the beam curve. Beams
            // shorter than 2.35 bend less; for example, a length of 1.175 halves the bend.
            double envelope = Math.pow(Math.sin(Math.PI * along), 2.0)
                    * Math.min(1.0, layer.beamEnd.m_82554_(layer.beamStart) / 2.35);
            double phase = layer.beamControl.f_82479_ * 9.0 + layer.beamControl.f_82480_ * 7.0;
            // The sign of beamControl's second component chooses which way the slow bend goes.
            double direction = layer.beamControl.f_82480_ < 0.0 ? -1.0 : 1.0;
            return beam(layer, (float) along)
                    .m_82520_(0.12 * envelope * Math.sin(along * Math.PI * 2.0 + phase)
                            + 0.016 * envelope * Math.sin(along * 10.0 - tick * 0.18 + phase),
                            direction * 0.11 * envelope * Math.sin(along * Math.PI * 3.0)
                            + 0.018 * envelope * Math.sin(along * 13.0 - tick * 0.22 - phase),
                            0.008 * envelope * Math.sin(along * 9.0 - tick * 0.16 + phase));
        }

        // Point on the curled, notched cross-section of the formation ribbon.
        static Vec3 formationFireRibbonPoint(VfxLayer layer, double along, double cross, float tick) {
            Vec3 center = formationFireRibbonCenter(layer, along, tick);
            // A central difference over ±0.001 gives the tangent. It is clamped to [0, 1], so it
            // becomes one-sided at the ribbon ends.
            Vec3 tangent = formationFireRibbonCenter(layer, Math.min(1.0, along + 0.001), tick)
                    .m_82546_(formationFireRibbonCenter(layer, Math.max(0.0, along - 0.001), tick)).m_82541_();
            // This is the up vector with its component along the tangent removed, so across is
            // perpendicular to the tangent.
            Vec3 across = new Vec3(0.0, 1.0, 0.0).m_82546_(tangent.m_82490_(tangent.f_82480_)).m_82541_();
            Vec3 depth = tangent.m_82537_(across).m_82541_();
            double envelope = Math.pow(Math.sin(Math.PI * along), 2.0);
            double twist = layer.beamControl.f_82479_ * 5.0 + layer.beamControl.f_82480_ * 3.0 + 0.75 * along
                    + 0.18 * Math.sin(along * 6.0 + layer.beamEnd.f_82479_ * 4.0)
                    + 0.025 * envelope * Math.sin(along * 10.0 - tick * 0.15);
            // This rotates the across and depth axes about the tangent by the twist angle, keeping
            // them unit length and perpendicular.
            Vec3 curledAcross = across.m_82490_(Math.cos(twist)).m_82549_(depth.m_82490_(Math.sin(twist)));
            Vec3 curledDepth = depth.m_82490_(Math.cos(twist)).m_82546_(across.m_82490_(Math.sin(twist)));
            double phase = layer.beamControl.f_82480_ * 17.0 + layer.beamStart.f_82481_ * 3.0;
            // Edges with cross below 0.5 get a different phase and their own notch set, so the two
            // sides of the ribbon never mirror each other.
            double sidePhase = phase + (cross < 0.5 ? 1.7 : 0.0);
            double edgeNotch = cross < 0.5
                    ? 0.34 * Math.exp(-Math.pow((along - 0.27) / 0.05, 2.0))
                    + 0.42 * Math.exp(-Math.pow((along - 0.66) / 0.042, 2.0))
                    + 0.26 * Math.exp(-Math.pow((along - 0.85) / 0.035, 2.0))
                    : 0.29 * Math.exp(-Math.pow((along - 0.38) / 0.05, 2.0))
                    + 0.48 * Math.exp(-Math.pow((along - 0.75) / 0.052, 2.0));
            // (2*cross - 1)^2 is 0 on the centre line and 1 at both edges. Wobble and notches
            // therefore change only the edges, and the middle keeps the full radius.
            double edge = 1.0 + Math.pow(2.0 * cross - 1.0, 2.0) * (0.1
                    * Math.sin(along * 13.0 - tick * 0.16 + sidePhase)
                    + 0.035 * Math.sin(along * 29.0 + tick * 0.11 - sidePhase) - edgeNotch);
            double radius = layer.width * 0.5 * formationRibbonWidth(layer, (float) along, tick) * edge;
            // The angle spans ±1.2 rad, which curls the cross-section into an arc. At cross 0, sin
            // gives -0.932 across, and 1 - cos gives 0.638 of the 0.85 depth.
            double angle = (cross - 0.5) * 2.4;
            return center.m_82549_(curledAcross.m_82490_(radius * Math.sin(angle)))
                    .m_82549_(curledDepth.m_82490_(radius * 0.85 * (1.0 - Math.cos(angle))));
        }

        // Surface normal from finite differences, falling back to +X for a degenerate patch.
        static Vec3 formationFireRibbonNormal(VfxLayer layer, double along, double cross, float tick) {
            Vec3 tangent = formationFireRibbonPoint(layer, Math.min(0.9999, along + 0.0001), cross, tick)
                    .m_82546_(formationFireRibbonPoint(layer, Math.max(0.0001, along - 0.0001), cross, tick));
            Vec3 across = formationFireRibbonPoint(layer, along, Math.min(1.0, cross + 0.0001), tick)
                    .m_82546_(formationFireRibbonPoint(layer, along, Math.max(0.0, cross - 0.0001), tick));
            Vec3 normal = tangent.m_82537_(across);
            double length2 = normal.m_82556_();
            // The squared length is compared with 1e-24 because points only 0.0001 apart give a
            // cross product of roughly 1e-8, so its square is near 1e-16; a larger cutoff would
            // reject valid normals.
            return length2 < 1e-24 ? new Vec3(1.0, 0.0, 0.0) : normal.m_82490_(1.0 / Math.sqrt(length2));
        }

        static List<VolumeQuad> buildFormationRibbon(VfxLayer layer, float tick) {
            int bands = 24;
            int crossBands = 6;
            // The capacity is two triangles per cell: 24 * 6 * 2 = 288.
            List<VolumeQuad> mesh = new ArrayList<>(bands * crossBands * 2);
            // The (bands+1) x (crossBands+1) grid, 25 x 7 here, is shared so neighbouring
            // triangles reuse the same vertices.
            VolumeVertex[][] grid = new VolumeVertex[bands + 1][crossBands + 1];
            for (int j = 0; j <= bands; j++) {
                for (int i = 0; i <= crossBands; i++) {
                    double along = (double) j / bands;
                    double cross = (double) i / crossBands;
                    Vec3 point = formationFireRibbonPoint(layer, along, cross, tick);
                    // along is kept inside [0.0001, 0.9999] so the finite differences have room on
                    // both sides at the ends.
                    Vec3 normal = formationFireRibbonNormal(layer, Math.max(0.0001, Math.min(0.9999, along)), cross, tick);
                    // Heat is 255 on the centre line and falls toward the edges. At cross 0 or 1,
                    // 0.78 + 0.22 * cos(1.2) = 0.86, which gives 219.
                    int heat = (int) (255.0 * (0.78 + 0.22 * Math.cos((cross - 0.5) * 2.4)));
                    Vec3 paint = formationFireRibbonUV(layer, along, cross);
                    grid[j][i] = new VolumeVertex(point, normal, (float) paint.f_82479_, (float) paint.f_82480_, heat);
                }
            }
            for (int j = 0; j < bands; j++) {
                for (int i = 0; i < crossBands; i++) {
                    // Each cell is split along its (j,i) to (j+1,i+1) diagonal. Both triangles
                    // list their corners in the same rotational order.
                    addFormTriangle(mesh, grid[j][i], grid[j + 1][i], grid[j + 1][i + 1]);
                    addFormTriangle(mesh, grid[j][i], grid[j + 1][i + 1], grid[j][i + 1]);
                }
            }
            return mesh;
        }

        // Texture coordinates in x/y; arcDegrees 178 samples a narrower strip across.
        static Vec3 formationFireRibbonUV(VfxLayer layer, double along, double cross) {
            // With arcDegrees 178, cross 0..1 maps to 0.25..0.75, so only the middle half of the
            // texture is sampled across.
            double paintCross = layer.arcDegrees == 178.0F ? 0.5 + (cross - 0.5) * 0.5 : cross;
            // u runs from 0.1 up to at most 0.805 and v from 0.05 to 0.91; z is unused.
            return new Vec3(0.1 + paintCross * 0.66 + along * 0.045, 0.05 + along * 0.86, 0.0);
        }


        /**
         * Ground-anchored layers that start in ticks [26, 130) and whose texture path ends in
         * fire_rooms.png. All three conditions must hold.
         */
        static boolean isEruptionSweep(VfxLayer l) {
            return l.anchor == VfxLayer.Anchor.GROUND && l.startTick >= 26 && l.startTick < 130
                    && l.texture.m_135815_().endsWith("fire_rooms.png");
        }

        /**
         * Maps along in [0, 1] onto an arc centred on angle 0. For example, arcDegrees 90 puts
         * along 0 at -45° and along 0.5 at 0°. The outside edge gets width plus spikes; the inside
         * edge only loses width, so spikes point outward only.
         */
        static Vec3 eruptionSweepPoint(VfxLayer l, double along, boolean outside, float tick) {
            double angle = (along - 0.5) * Math.toRadians(l.arcDegrees);
            double phase = l.yaw * 0.07 + tick * 0.11;
            // The base radius wobbles between 0.83 and 0.91 of l.radius.
            double base = l.radius * (0.87 + 0.04 * Math.sin(along * 17.0 + phase));
            // Two narrow gaps that drift along the sweep; zero width inside each gap.
            double gap = smooth((Math.abs(along - (0.28 + 0.035 * Math.sin(phase))) - 0.024) / 0.016)
                    * smooth((Math.abs(along - (0.71 + 0.03 * Math.cos(phase * 1.17))) - 0.022) / 0.016);
            // Max(0, …) keeps pow's base non-negative. Width is zero at both ends and, at along
            // 0.5, equals l.width / 2 times gap.
            double width = l.width * Math.pow(Math.max(0.0, Math.sin(Math.PI * along)), l.taper) * 0.5 * gap;
            // Fourteen sine periods along the sweep, raised to the 6th power so only narrow peaks
            // remain, each up to 0.18 × radius tall.
            double spike = 0.18 * l.radius
                    * Math.pow(Math.max(0.0, Math.sin(Math.PI * along * 14.0 + phase)), 6.0) * gap;
            return radial(angle, outside ? base + width + spike : base - width, 0.0);
        }

        /** Draws the formation ribbon mesh sorted back to front. */
        static void formationFireRibbon(BufferBuilder b, Matrix4f m, VfxLayer l, int alpha,
                Vec3 camera, float tick) {
            List<VolumeQuad> mesh = buildFormationRibbon(l, tick);
            // Farthest quads are emitted first (descending squared distance), so nearer
            // translucent faces blend over them.
            mesh.sort(Comparator.comparingDouble(quad -> -quad.center.m_82557_(camera)));
            for (VolumeQuad q : mesh) {
                emitFormVertex(b, m, q.a, alpha);
                emitFormVertex(b, m, q.b, alpha);
                emitFormVertex(b, m, q.c, alpha);
                // Vertex c is sent twice, so each triangle fills a four-vertex quad slot as a
                // degenerate quad.
                emitFormVertex(b, m, q.c, alpha);
            }
        }

        /** Recognises the hand band: a RIBBON at the formation anchor with a 176 degree arc. */
        static boolean isSukunaHandBand(VfxLayer l) {
            // The exact float comparison makes arcDegrees 176 act as a tag. Widths for arcs 177
            // and 178 are also keyed this way, so changing a layer's arc changes how it is shaped.
            return l.meshType == VfxLayer.MeshType.RIBBON && l.anchor == VfxLayer.Anchor.FORMATION
                    && l.arcDegrees == 176.0f;
        }

        static Vec3 sukunaBandCenter(double along, VfxLayer l, float tick, Vec3 span) {
            return formationRibbonPoint(beam(l, (float) along), l, span)
                    .m_82549_(formationRibbonWave(l, (float) along, tick));
        }

        /**
         * Point on a tube around {@link #sukunaBandCenter}, offset in the plane
         * normal to the centre line's numeric tangent.
         */
        static Vec3 sukunaBandPoint(double along, double theta, VfxLayer l, float tick, Vec3 span) {
            Vec3 center = sukunaBandCenter(along, l, tick, span);
            // Central difference with step 0.001, clamped to [0, 1], so the tangent is one-sided
            // at the ends.
            Vec3 tangent = sukunaBandCenter(Math.min(1.0, along + 0.001), l, tick, span)
                    .m_82546_(sukunaBandCenter(Math.max(0.0, along - 0.001), l, tick, span));
            double length2 = tangent.m_82556_();
            Vec3 axis = length2 < 1e-20 ? new Vec3(0.0, 0.0, 1.0) : tangent.m_82490_(1.0 / Math.sqrt(length2));
            // Switching the reference to +Y when the axis is within |z| ≥ 0.95 of Z keeps the
            // cross product at least about 0.31 long before it is normalised.
            Vec3 reference = Math.abs(axis.f_82481_) < 0.95 ? new Vec3(0.0, 0.0, 1.0) : new Vec3(0.0, 1.0, 0.0);
            Vec3 side = axis.m_82537_(reference);
            side = side.m_82490_(1.0 / Math.sqrt(side.m_82556_()));
            // Side and axis are orthogonal unit vectors, so depth is unit length too.
            Vec3 depth = side.m_82537_(axis);
            // About 1.2 turns of twist over the band, spinning with time. beamControl x and y give
            // each layer its own phase.
            double twist = along * Math.PI * 2.4 + tick * 0.085
                    + l.beamControl.f_82479_ * 17.0 + l.beamControl.f_82480_ * 23.0;
            double angle = theta + twist;
            double radius = l.width * 0.5 * formationRibbonWidth(l, (float) along, tick)
                    * (1.0 + 0.08 * Math.sin(theta * 3.0 + along * 9.0 - tick * 0.12));
            // Scaling depth by 0.82 flattens the tube's cross-section into an ellipse.
            return center.m_82549_(side.m_82490_(Math.cos(angle) * radius))
                    .m_82549_(depth.m_82490_(Math.sin(angle) * radius * 0.82));
        }

        /**
         * A 24 × 12 tube grid capped at both ends: 576 side triangles plus 24 cap triangles, which
         * matches the list capacity of 600.
         */
        static void sukunaHandBand(BufferBuilder b, Matrix4f m, VfxLayer l, int alpha,
                Vec3 camera, float tick, Vec3 span) {
            final int bands = 24;
            final int sectors = 12;
            VolumeVertex[][] grid = new VolumeVertex[bands + 1][sectors + 1];
            List<VolumeQuad> mesh = new ArrayList<>(bands * sectors * 2 + sectors * 2);
            for (int j = 0; j <= bands; j++) {
                for (int i = 0; i <= sectors; i++) {
                    double along = j / (double) bands;
                    // Column i = sectors repeats theta 2π, so texture u runs 0 to 1 without
                    // wrapping at the seam.
                    double theta = i * Math.PI * 2.0 / sectors;
                    Vec3 p = sukunaBandPoint(along, theta, l, tick, span);
                    Vec3 around = sukunaBandPoint(along, theta + 0.001, l, tick, span)
                            .m_82546_(sukunaBandPoint(along, theta - 0.001, l, tick, span));
                    Vec3 up = sukunaBandPoint(Math.min(1.0, along + 0.001), theta, l, tick, span)
                            .m_82546_(sukunaBandPoint(Math.max(0.0, along - 0.001), theta, l, tick, span));
                    // Normals come from finite differences of the surface itself, with +Y as the
                    // fallback when they degenerate.
                    Vec3 area = up.m_82537_(around);
                    double length2 = area.m_82556_();
                    Vec3 normal = length2 < 1e-24 ? new Vec3(0.0, 1.0, 0.0)
                            : area.m_82490_(1.0 / Math.sqrt(length2));
                    // Heat is 214 at the middle of the band (0.84 × 255) and rises to 255 at both
                    // ends.
                    int heat = (int) Math.round(255 * (0.84 + 0.16 * Math.abs(2.0 * along - 1.0)));
                    // Adding along × 0.13 to u skews the texture into a spiral.
                    grid[j][i] = new VolumeVertex(p, normal, (float) (i / (double) sectors + along * 0.13),
                            (float) (1.0 - along), heat);
                }
            }
            for (int j = 0; j < bands; j++) {
                for (int i = 0; i < sectors; i++) {
                    addFormTriangle(mesh, grid[j][i], grid[j + 1][i], grid[j + 1][i + 1]);
                    addFormTriangle(mesh, grid[j][i], grid[j + 1][i + 1], grid[j][i + 1]);
                }
            }
            VolumeVertex start = new VolumeVertex(sukunaBandCenter(0.0, l, tick, span),
                    new Vec3(0.0, 0.0, -1.0), 0.5f, 1.0f, 255);
            VolumeVertex end = new VolumeVertex(sukunaBandCenter(1.0, l, tick, span),
                    new Vec3(0.0, 0.0, 1.0), 0.5f, 0.0f, 255);
            // Fan caps on the centre-line endpoints. The end cap swaps i and i + 1 so both caps
            // wind outward.
            for (int i = 0; i < sectors; i++) {
                addFormTriangle(mesh, start, grid[0][i], grid[0][i + 1]);
                addFormTriangle(mesh, end, grid[bands][i + 1], grid[bands][i]);
            }
            mesh.sort(Comparator.comparingDouble(entry -> -entry.center.m_82557_(camera)));
            for (VolumeQuad face : mesh) {
                // Back-face culling: only faces turned toward the camera are emitted.
                if (face.normal.m_82526_(camera.m_82546_(face.center)) > 0.0) {
                    emitFormVertex(b, m, face.a, alpha);
                    emitFormVertex(b, m, face.b, alpha);
                    emitFormVertex(b, m, face.c, alpha);
                    emitFormVertex(b, m, face.c, alpha);
                }
            }
        }

        /** Maps a formation ribbon point's z onto the span direction. */
        static Vec3 formationRibbonPoint(Vec3 point, VfxLayer layer, Vec3 span) {
            // Only formation ribbons with a non-null span are remapped; everything else passes
            // through unchanged.
            if (layer.meshType != VfxLayer.MeshType.RIBBON || layer.anchor != VfxLayer.Anchor.FORMATION || span == null) {
                return point;
            }
            // Local z is measured in units of 0.62: z 0.62 moves one full span, z 0.31 half of it.
            return new Vec3(point.f_82479_, point.f_82480_, 0.0)
                    .m_82549_(span.m_82490_(point.f_82481_ / 0.62));
        }

        static Vec3 formationRibbonWave(VfxLayer layer, float along, float tick) {
            if (layer.anchor != VfxLayer.Anchor.FORMATION || layer.meshType != VfxLayer.MeshType.RIBBON) {
                return Vec3.f_82478_;
            }
            double phase = layer.beamControl.f_82479_ * 19.0 + layer.beamControl.f_82480_ * 31.0
                    + layer.width * 13.0f;
            // The sin² envelope pins both ends of the ribbon, so the wave moves only the interior.
            double envelope = Math.pow(Math.sin(Math.PI * along), 2.0);
            double wave = envelope * Math.sin(along * Math.PI * 3.0 - tick * 0.24 + phase);
            double cross = envelope * Math.sin(along * Math.PI * 4.0 - tick * 0.19 + phase + 1.4);
            double draw = FugaChargeChoreography.sample(tick).formProgress();
            // Extra wave strength that rises during STRETCH and falls during COMPRESS.
            FugaChargeChoreography.Sample stretchPhase = FugaChargeChoreography.sample(tick);
            double band = stretchPhase.stage() == FugaChargeChoreography.Stage.STRETCH
                    ? smooth(stretchPhase.progress())
                    : stretchPhase.stage() == FugaChargeChoreography.Stage.COMPRESS
                            ? 1.0 - smooth(stretchPhase.progress()) : 0.0;
            // Ramps from tick 114 to 122 up to 0.16 and fades out as form progress reaches 1.
            double palmExposure = 0.16 * smooth(Math.max(0.0, Math.min(1.0, (tick - 114.0f) / 8.0)))
                    * (1.0 - draw);
            return new Vec3((mix(0.037, 0.018, draw) + 0.026 * band) * wave
                    - 0.025 * band * Math.sin(Math.PI * along)
                    - palmExposure * envelope,
                    (mix(0.026, 0.014, draw) + 0.025 * band) * cross, 0.0);
        }

        static double formationRibbonWidth(VfxLayer layer, float along, float tick) {
            // The authored width runs linearly from taper at along 0 to 1 at along 1.
            double authored = layer.taper + (1.0f - layer.taper) * along;
            // The order of checks matters: non-ribbons, then the hand band, then arcs other than
            // 177/178, then the fire ribbon, then the folded ribbon.
            if (layer.meshType != VfxLayer.MeshType.RIBBON) {
                return authored;
            }
            if (isSukunaHandBand(layer)) {
                // A fixed width of 3.5 at the ends that dips to 2.52 at the middle.
                return 3.5 * (1.0 - 0.28 * Math.sin(Math.PI * along));
            }
            if (layer.arcDegrees != 177.0f && layer.arcDegrees != 178.0f) {
                if (layer.anchor != VfxLayer.Anchor.FORMATION) {
                    return authored;
                }
                double draw = FugaChargeChoreography.sample(tick).formProgress();
                // The scale shrinks from 3.5 to 1.8 as form progress rises, with an 18% bulge at
                // the middle.
                return authored * mix(3.5, 1.8, draw) * (1.0 + 0.18 * Math.sin(Math.PI * along));
            }
            if (isFormationFireRibbon(layer)) {
                // Width is exactly zero at and beyond the ends.
                if (along <= 0.0f || along >= 1.0f) return 0.0;
                // Closed at both ends, with two drifting notches narrowing the middle.
                double envelope = Math.pow(Math.max(0.0, Math.sin(Math.PI * along)), 0.44);
                double phase = layer.beamControl.f_82480_ * 17.0 + layer.beamStart.f_82481_ * 3.0;
                double first = 0.36 + 0.08 * Math.sin(phase) + 0.010 * Math.sin(tick * 0.16 + phase);
                double second = 0.70 + 0.04 * Math.cos(phase) + 0.008 * Math.sin(tick * 0.19 - phase);
                // Gaussian notches near 0.36 and 0.70, with peak depths up to 0.44 and 0.54.
                double notchA = (0.32 + 0.12 * Math.sin(phase))
                        * Math.exp(-Math.pow((along - first) / 0.055, 2.0));
                double notchB = (0.45 + 0.09 * Math.cos(phase))
                        * Math.exp(-Math.pow((along - second) / 0.070, 2.0));
                double staticCurl = (1.0 + 0.14 * Math.sin(along * 11.0f + phase)
                        + 0.08 * Math.sin(along * 23.0f - phase)) * (1.0 - notchA - notchB);
                // An extra taper from 1.85 at the start to 1.0 at the end.
                return envelope * (1.85 - 0.85 * along)
                        * (staticCurl + 0.045 * Math.sin(along * 9.0f - tick * 0.22 + phase));
            }
            double envelope = Math.pow(Math.max(0.0, Math.sin(Math.PI * along)), 0.72);
            double phase = layer.beamControl.f_82480_ * 17.0 + layer.beamStart.f_82481_ * 3.0;
            double fold = 1.0 + 0.17 * Math.sin(along * 17.0f - tick * 0.22 + phase)
                    + 0.09 * Math.sin(along * 31.0f + tick * 0.17 - phase);
            return envelope * (1.45 - 0.7 * along) * fold;
        }

        /**
         * A morph of 0 is the ball shape and 1 is the arrow shape. bandWeight drives the braid and
         * the arch.
         */
        record FormShape(double endRadius, double waistRadius, double morph, double bandWeight) {}

        /**
         * Clamped smoothstep: 0.25 gives 0.15625, 0.5 gives 0.5, and inputs outside [0, 1] clamp.
         */
        static double smooth(double u) {
            u = Math.max(0.0, Math.min(1.0, u));
            return u * u * (3.0 - 2.0 * u);
        }

        static double mix(double a, double b, double u) {
            return a + (b - a) * u;
        }

        /** Radii, arrow morph and band weight of the charged form for the current phase. */
        static FormShape formShape(float tick, Vec3 span) {
            FugaChargeChoreography.Sample sample = FugaChargeChoreography.sample(tick);
            smooth(sample.progress());
            // The switch expression must cover every phase. Ramps run over ticks 24–34 (ball),
            // 42–47 (stretch) and 60–66 (compress).
            FormShape shape = switch (FugaChargeChoreography.phase(tick)) {
                case IGNITE, WINDUP, SWEEP -> new FormShape(0.065, 0.065, 0.0, 0.0);
                case BALL_FORM -> {
                    double ball = smooth((tick - 24.0f) / 10.0);
                    yield new FormShape(mix(0.05, 0.15, ball), mix(0.05, 0.15, ball), 0.0, 0.0);
                }
                case BALL_HOLD -> new FormShape(0.15, 0.15, 0.0, 0.0);
                case STRETCH -> {
                    double pull = smooth((tick - 42.0f) / 5.0);
                    yield new FormShape(mix(0.15, 0.135, pull), mix(0.15, 0.105, pull), 0.0, pull);
                }
                case SPLIT -> new FormShape(0.1, 0.1, 0.0, 1.0);
                case COMPRESS -> {
                    double close = smooth((tick - 60.0f) / 6.0);
                    yield new FormShape(mix(0.1, 0.15, close), mix(0.1, 0.15, close), 0.0, 1.0 - close);
                }
                case DRAW, GROW -> {
                    // Pull ramps as span length goes from 0.54 to 1.04 and fades as form progress
                    // reaches 1.
                    double pull = smooth((span.m_82553_() - 0.54) / 0.5) * (1.0f - sample.formProgress());
                    yield new FormShape(mix(0.15, 0.16, pull), mix(0.15, 0.11, pull), sample.formProgress(), pull);
                }
                case HOLD -> new FormShape(0.25, 0.26, sample.formProgress(), 0.0);
            };
            return shape;
        }

        /** Centre line of the form, blending the ball's axis with the arrow's as the form morphs. */
        static Vec3 formCenter(double s, float tick, Vec3 span) {
            FormShape shape = formShape(tick, span);
            double length = span.m_82553_();
            // Falls back to +Z for a zero-length span; +X replaces side when the axis is vertical.
            Vec3 axis = length > 1e-07 ? span.m_82490_(1.0 / length) : new Vec3(0.0, 0.0, 1.0);
            Vec3 side = new Vec3(0.0, 1.0, 0.0).m_82537_(axis);
            if (side.m_82556_() < 1e-08) {
                side = new Vec3(1.0, 0.0, 0.0);
            } else {
                side = side.m_82490_(1.0 / Math.sqrt(side.m_82556_()));
            }
            // Bend peaks at 0.02 and saturates with length: a length of 0.25 gives 0.01.
            double bend = 0.02 * length / (length + 0.25) * Math.sin(Math.PI * s)
                    * Math.sin(tick * 0.06 + 1.2);
            double palmExposure = 0.16 * smooth(Math.max(0.0, Math.min(1.0, (tick - 114.0f) / 8.0)));
            double arch = -0.025 * shape.bandWeight * Math.sin(Math.PI * s)
                    - palmExposure * palmArchWeight(s, shape.morph, length);
            Vec3 ball = axis.m_82490_((s - 0.5) * length).m_82549_(side.m_82490_(bend + arch))
                    .m_82520_(0.0, -0.02 * shape.bandWeight * Math.sin(Math.PI * s), 0.0);
            // S runs from 0.03 behind the rear end to 0.65 past the front end, the same mapping
            // used by formRadius and formHandParameter.
            double z = mix(-length * 0.5 - 0.03, length * 0.5 + 0.65, s);
            Vec3 front = span.m_82490_(0.5);
            Vec3 rearCorrection = new Vec3(0.0, 0.0, length).m_82546_(span);
            double connection = length < 1e-07 ? 1.0 : Math.max(0.0, Math.min(1.0, (z + length * 0.5) / length));
            double forwardFraction = length < 1e-07 ? 1.0 : Math.max(0.0, Math.min(1.0, span.f_82481_ / length));
            // The exponent lies in [1, 2]. ForwardFraction 0.5 gives 1.5; 2/3 or more gives 2.
            double exponent = 1.0 + Math.min(1.0, 0.5 * forwardFraction / Math.max(1e-06, 1.0 - forwardFraction));
            double rearWeight = length < 1e-07 ? 0.0 : Math.pow(1.0 - connection, exponent);
            // At the rear end (z = -length/2) the arrow point equals -span/2, and at the front end
            // it equals span/2. Forward of the rear, the curve bends toward a straight +Z line.
            Vec3 arrow = front.m_82520_(0.0, 0.0, z - length * 0.5).m_82549_(rearCorrection.m_82490_(rearWeight));
            return ball.m_82490_(1.0 - shape.morph).m_82549_(arrow.m_82490_(shape.morph));
        }

        static double palmArchWeight(double s, double morph, double length) {
            // Extent matches the s mapping's total length (length + 0.68) when morph is 1, so rear
            // and front land on the span's ends.
            double extent = length + morph * 0.68;
            if (extent < 1e-07) {
                return 0.0;
            }
            double rear = morph * 0.03 / extent;
            double front = (length + morph * 0.03) / extent;
            double u = Math.max(0.0, Math.min(1.0, (s - rear) / Math.max(1e-07, front - rear)));
            double wave = Math.sin(Math.PI * u);
            return wave * wave;
        }

        static double formHandParameter(boolean front, Vec3 span) {
            // S value of the rear or front span end. For length 1 these are 0.03/1.68 ≈ 0.018 and
            // 1.03/1.68 ≈ 0.613.
            return (0.03 + (front ? span.m_82553_() : 0.0)) / (span.m_82553_() + 0.03 + 0.65);
        }

        static double formRadius(double s, float tick, boolean broadAxis, Vec3 span) {
            FormShape shape = formShape(tick, span);
            // 0 at both ends and 1 at s 0.5.
            double shell = Math.sqrt(Math.max(0.0, 4.0 * s * (1.0 - s)));
            // Lobes near s 0.11 and 0.88 pull the radius toward endRadius; the radius elsewhere
            // stays near waistRadius.
            double lobes = Math.max(Math.exp(-Math.pow((s - 0.11) / 0.13, 2.0)),
                    0.83 * Math.exp(-Math.pow((s - 0.88) / 0.15, 2.0)));
            double body = shell * (shape.waistRadius + (shape.endRadius - shape.waistRadius) * lobes);
            double length = span.m_82553_();
            double front = length * 0.5;
            double tip = front + 0.65;
            double z = mix(-front - 0.03, tip, s);
            double arrow = 0.06 + 0.01 * Math.pow(Math.sin(Math.PI
                    * Math.max(0.0, Math.min(1.0, (z + front) / Math.max(0.01, length)))), 2.0);
            if (z < -front) {
                double tail = Math.max(0.0, Math.min(1.0, (z + front + 0.03) / 0.03));
                arrow = 0.06 * smooth(tail);
            }
            // This runs after the tail check, so it wins where both apply. The head tapers to 0
            // over the 0.90 from 0.25 before the front to 0.65 past it.
            if (z >= front + -0.25) {
                double u = Math.max(0.0, Math.min(1.0, (z - front - -0.25) / 0.90));
                arrow = 0.06 * (1.0 - smooth(u));
            }
            if (!broadAxis) arrow *= 0.72;
            // The radius is forced to zero at s ≤ 0 and s ≥ 1 so the mesh closes regardless of
            // morph.
            if (s <= 0.0 || s >= 1.0) return 0.0;
            return mix(body, arrow, shape.morph);
        }

        static Vec3 formPoint(double s, double theta, VfxLayer l, float tick, Vec3 span) {
            Vec3 centre = formCenter(s, tick, span);
            FormShape shape = formShape(tick, span);
            double morph = shape.morph;
            double braid = shape.bandWeight * Math.pow(Math.sin(Math.PI * s), 0.8);
            double ballFolds = (0.115 + 0.105 * braid) * Math.sin(theta * 3.0 + s * 14.0 - tick * 0.19)
                    + (0.05 + 0.04 * braid) * Math.sin(theta * 5.0 - s * 9.0 + tick * 0.13)
                    + 0.035 * braid * Math.pow(Math.max(0.0, Math.sin(theta * 7.0 + s * 25.0 - tick * 0.23)), 5.0);

            // Arrow-shape folds, stronger near the head and the tail.
            double length = span.m_82553_();
            double z = mix(-length * 0.5 - 0.03, length * 0.5 + 0.65, s);
            double headWeight = smooth((z - length * 0.5 - -0.25) / 0.30);
            double tailWeight = smooth((-length * 0.5 - z) / 0.25);
            double flameFolds = 0.13 * Math.sin(theta * 3.0 + s * 18.0 - tick * 0.25)
                    + 0.075 * Math.sin(theta * 7.0 - s * 27.0 + tick * 0.18)
                    + (headWeight + tailWeight) * 0.070 * Math.sin(theta * 5.0 + s * 19.0 - tick * 0.29);
            double asymmetry = 0.120 * Math.sin(theta)
                    + tailWeight * 0.130 * Math.sin(theta * 3.0 + 0.8);
            // Thin cores narrow further as they morph into the arrow.
            double coreNarrow = l.radius <= 0.2f ? mix(1.0, 0.42, morph) : 1.0;
            double baseRx = formRadius(s, tick, false, span) * l.radius * coreNarrow;
            double baseRy = formRadius(s, tick, true, span) * l.radius * coreNarrow;
            double radial = Math.hypot(Math.cos(theta) * baseRx, Math.sin(theta) * baseRy);
            // The sum of flameFolds' amplitudes (0.13 + 0.075, plus the head/tail term).
            double foldAmplitude = 0.20500000000000002 + (headWeight + tailWeight) * 0.070;
            // Caps the fold displacement at about 0.065. For example, radial 0.5 × 0.205 = 0.1025
            // gives a scale of 0.634.
            double foldScale = 0.065 / Math.max(0.065, radial * foldAmplitude);
            double wrinkle = 1.0 + mix(ballFolds, flameFolds * foldScale + asymmetry, morph);
            double rx = baseRx * wrinkle;
            double ry = baseRy * wrinkle;

            // The cross-section is offset in world X and Y only, not perpendicular to the centre
            // line.
            return centre.m_82520_(Math.cos(theta) * rx, Math.sin(theta) * ry, 0.0);
        }

        static Vec3 formNormal(double s, double theta, VfxLayer l, float tick, Vec3 span) {
            Vec3 along = formPoint(Math.min(1.0, s + 0.001), theta, l, tick, span)
                    .m_82546_(formPoint(Math.max(0.0, s - 0.001), theta, l, tick, span));
            Vec3 around = formPoint(s, theta + 0.001, l, tick, span)
                    .m_82546_(formPoint(s, theta - 0.001, l, tick, span));
            // Around × along; swapping the operands flips every normal inward.
            Vec3 normal = around.m_82537_(along);
            double length2 = normal.m_82556_();
            // A degenerate normal falls back to -Z on the rear half and +Z on the front half.
            return length2 < 1e-30 ? new Vec3(0.0, 0.0, s < 0.5 ? -1.0 : 1.0)
                    : normal.m_82490_(1.0 / Math.sqrt(length2));
        }

        static VolumeVertex formVertex(double s, double theta, VfxLayer layer, float tick, Vec3 center) {
            Vec3 point = formPoint(s, theta, layer, tick, center);
            Vec3 normal = formNormal(
                    Math.max(0.0001, Math.min(0.9999, s)), theta, layer, tick, center);
            // Gaussian bands centred at s = 0.2 and s = 0.8 with width 0.14 stay bright while the
            // body between them darkens during compression.
            double upper = Math.exp(-Math.pow((s - 0.2) / 0.14, 2.0));
            double lower = Math.exp(-Math.pow((s - 0.8) / 0.14, 2.0));
            double nozzle = Math.max(upper, lower);
            FugaChargeChoreography.Sample phase = FugaChargeChoreography.sample(tick);
            double progress = smooth(phase.progress());
            double compression = switch (phase.stage()) {
                case STRETCH -> progress;
                case COMPRESS -> 1.0 - progress;
                default -> 0.0;
            };
            // shape ranges from 0.8 to 1, so shade ranges from 204 to 255. When fully compressed
            // at s = 0.5, nozzle is about 0.01, shape is about 0.80 and shade is 204. At s = 0.2
            // shade stays 255.
            double shape = 1.0 - 0.20 * compression * (1.0 - nozzle);
            int shade = (int) (255.0 * shape);
            return new VolumeVertex(
                    point, normal, (float) (theta / (Math.PI * 2.0) * 2.0), (float) ((1.0 - s) * 1.35), shade);
        }

        static List<VolumeQuad> buildForm(VfxLayer layer, float tick, Vec3 center) {
            int latitude = 64;
            int longitude = 32;
            List<VolumeQuad> faces = new ArrayList<>(latitude * longitude);
            // The extra row and column let the seam column repeat theta 2π with u = 2 instead of
            // wrapping to u = 0, which keeps texture coordinates continuous.
            VolumeVertex[][] lattice = new VolumeVertex[latitude + 1][longitude + 1];
            for (int v = 0; v <= latitude; v++) {
                for (int u = 0; u <= longitude; u++) {
                    lattice[v][u] =
                            formVertex((double) v / latitude, Math.PI * 2.0 * u / longitude, layer, tick, center);
                }
            }
            for (int v = 0; v < latitude; v++) {
                for (int u = 0; u < longitude; u++) {
                    addFormTriangle(faces, lattice[v][u], lattice[v][u + 1], lattice[v + 1][u + 1]);
                    addFormTriangle(faces, lattice[v][u], lattice[v + 1][u + 1], lattice[v + 1][u]);
                }
            }
            return faces;
        }

        static void addFormTriangle(List<VolumeQuad> faces,
                                    VolumeVertex first,
                                    VolumeVertex second,
                                    VolumeVertex third) {
            Vec3 cross = second.point.m_82546_(first.point).m_82537_(third.point.m_82546_(first.point));
            double area = cross.m_82556_();
            // The cross product's squared length is four times the squared triangle area. Below
            // 1e-24 the triangle has collapsed, as at the closed ends of the lattice, and would
            // give no usable normal.
            if (area < 1.0e-24) {
                return;
            }
            Vec3 center = first.point.m_82549_(second.point).m_82549_(third.point)
                    .m_82490_(1.0 / 3.0);
            // Triangles are stored as quads with the third vertex repeated. The stored normal is
            // the unit cross product.
            faces.add(new VolumeQuad(first, second, third, third, center,
                    cross.m_82490_(1.0 / Math.sqrt(area))));
        }

        static Vec3 fireArrowPoint(VfxLayer layer, double along, double theta, float tick) {
            // root is 0 at along 0 and about 0.99 by along 0.05, which closes the blunt end. taper
            // reaches 0 at along 1, which closes the tip.
            double root = 1.0 - Math.exp(-along * 95.0);
            double taper = Math.pow(1.0 - along, 0.94);
            double side = Math.pow(Math.abs(Math.sin(theta)), 3.0);
            double shellA = 0.09 * Math.sin(theta * 3.0 + along * 18.0 - tick * 0.21);
            double shellB = 0.045 * Math.sin(theta * 7.0 - along * 29.0 + tick * 0.17);
            double barb = side * Math.pow(Math.sin(Math.PI * along), 0.45) * (
                    0.10 * Math.pow(Math.max(0.0, Math.sin(along * 43.0 + theta * 0.7 - tick * 0.15)), 6.0)
                            - 0.085 * Math.pow(Math.max(0.0, Math.sin(along * 31.0 - theta * 1.3 + tick * 0.11)), 4.0));
            double halfHeight = layer.radius * root * taper * (1.0 + (shellA + shellB) + barb);
            double halfWidth = layer.width * root * Math.pow(1.0 - along, 0.55)
                    * (1.0 + 0.075 * Math.sin(theta * 3.0 + along * 15.0 - tick * 0.12) * Math.sin(Math.PI * along));
            double upperBias = 1.0 + 0.05 * Math.max(0.0, Math.sin(theta))
                    * Math.sin(along * 7.0 + tick * 0.13);
            double y = Math.sin(theta) * halfHeight * upperBias;
            double keelHollow = 0.21 * root * Math.exp(-Math.pow(along / 0.12, 2.0))
                    * Math.pow(Math.abs(Math.sin(theta)), 2.4);
            double z = -0.055 + 1.255 * along - keelHollow
                    + 0.027 * Math.sin(theta * 2.0 + along * 11.0 - tick * 0.18)
                    * Math.sin(Math.PI * along);
            Vec3 sculpted = new Vec3(Math.cos(theta) * halfWidth, y, z);
            return heldFireScale(sculpted);
        }

        /**
         * Scales the arrow unevenly: x by 0.5, the upper half by 0.9 and the lower half by 0.2,
         * the front (z ≥ 0) by about 0.54 and the back by 1.2.
         */
        static Vec3 heldFireScale(Vec3 point) {
            double lateralMultiplier = 0.50;
            double crownMultiplier = point.f_82480_ >= 0.0 ? 0.90 : 0.20;
            double backMultiplier = point.f_82481_ >= 0.0 ? 0.5416666666666667 : 1.20;
            return new Vec3(
                    point.f_82479_ * lateralMultiplier,
                    point.f_82480_ * crownMultiplier,
                    point.f_82481_ * backMultiplier);
        }

        static Vec3 fireCoilCenter(VfxLayer layer, double along, float tick) {
            double direction = layer.beamControl.f_82479_ < 0.0 ? -1.0 : 1.0;
            double carrier = Math.abs(layer.beamControl.f_82479_) * 1.31;
            double waist = Math.sin(Math.PI * along);
            // A nonzero beamControl y sets the end height directly. Zero falls back to 1.15 for a
            // positive direction and -0.75 otherwise.
            double splitApex = layer.beamControl.f_82480_ != 0.0
                    ? layer.beamControl.f_82480_
                    : direction > 0.0 ? 1.15 : -0.75;
            double radialWave = direction > 0.0 ? 0.12 : 0.16;
            // At along 0 the centreline sits at the origin. At along 1, x is 0, y equals splitApex
            // and z is about 0.55.
            double x = layer.radius * (
                    -0.94 * Math.sin(Math.PI * 2.0 * along)
                            + radialWave * Math.sin(along * Math.PI * 4.0 + carrier) * waist
                            + 0.025 * Math.sin(along * 15.0 - tick * 0.18 + carrier) * waist);
            double y = splitApex * along
                    + (direction > 0.0 ? 0.10 : 0.075) * Math.sin(Math.PI * 2.0 * along) * waist
                    + 0.024 * Math.sin(along * 13.0 - tick * 0.20 - carrier) * waist;
            double spiral = 0.10 * (1.0 - Math.exp(-along * 30.0)) + 0.85 * waist + 0.45 * along
                    + 0.020 * Math.sin(along * 11.0 - tick * 0.16 + carrier) * waist * waist;
            return new Vec3(x, y, spiral);
        }

        static Vec3 fireCoilPoint(VfxLayer layer, double along, double theta, float tick) {
            Vec3 center = fireCoilCenter(layer, along, tick);
            // The tangent comes from a central difference, which becomes one-sided at the two ends
            // where along is clamped to 0 or 1.
            Vec3 after = fireCoilCenter(layer, Math.min(1.0, along + 0.0001), tick);
            Vec3 before = fireCoilCenter(layer, Math.max(0.0, along - 0.0001), tick);
            Vec3 tangent = after.m_82546_(before).m_82541_();
            // Lateral is perpendicular to both the tangent and the z axis. When the tangent runs
            // along z the cross product vanishes, so the y axis is used instead.
            Vec3 lateral = tangent.m_82537_(new Vec3(0, 0, 1));
            if (lateral.m_82556_() < 1.0e-12) {
                lateral = tangent.m_82537_(new Vec3(0, 1, 0));
            }
            lateral = lateral.m_82541_();
            // Tangent, lateral and depth form an orthonormal frame for the cross-section.
            Vec3 depth = tangent.m_82537_(lateral).m_82541_();
            double carrier = Math.abs(layer.beamControl.f_82479_) * 1.31;
            double waist = Math.pow(Math.max(0.0, Math.sin(Math.PI * along)), 0.55);
            double barbs = 1.0
                    + 0.20 * Math.sin(along * 23.0 - tick * 0.22 + carrier)
                    - 0.28 * Math.pow(Math.max(0.0, Math.sin(along * 47.0 + carrier)), 6.0)
                    + 0.14 * Math.pow(Math.max(0.0, Math.sin(along * 35.0 - tick * 0.14 - carrier)), 5.0);
            // Forcing zero width at the ends closes the tube at both tips.
            double halfWidth = along <= 0.0 || along >= 1.0
                    ? 0.0
                    : layer.width * waist * (1.28 - 0.52 * along) * barbs;
            double twist = 0.38 * Math.sin(along * 8.0 + carrier)
                    + 0.10 * Math.sin(along * 14.0 - tick * 0.17 + carrier) * waist;
            // Rotating the frame by twist keeps crossWide and crossNarrow perpendicular unit
            // vectors.
            Vec3 crossWide = lateral.m_82490_(Math.cos(twist)).m_82549_(depth.m_82490_(Math.sin(twist)));
            Vec3 crossNarrow = depth.m_82490_(Math.cos(twist)).m_82546_(lateral.m_82490_(Math.sin(twist)));
            double cosine = Math.cos(theta);
            double sine = Math.sin(theta);
            // The cross-section is an ellipse whose narrow axis is 0.34 of the wide one. The final
            // 0.50 scales the centreline as well as the cross-section.
            return center.m_82549_(crossWide.m_82490_(cosine * halfWidth))
                    .m_82549_(crossNarrow.m_82490_(sine * halfWidth * 0.34)).m_82490_(0.50);
        }

        static Vec3 detailPoint(VfxLayer layer, double along, double theta, float tick, boolean coil) {
            return coil ? fireCoilPoint(layer, along, theta, tick) : fireArrowPoint(layer, along, theta, tick);
        }

        static Vec3 detailNormal(VfxLayer layer, double along, double theta, float tick, boolean coil) {
            // Uses finite differences with a 1e-5 step, and along is clamped inside (0, 1) so
            // every sample stays on the surface.
            Vec3 meridian = detailPoint(layer, Math.min(0.99999, along + 0.00001), theta, tick, coil)
                    .m_82546_(detailPoint(layer, Math.max(0.00001, along - 0.00001), theta, tick, coil));
            Vec3 parallel = detailPoint(layer, along, theta + 0.00001, tick, coil)
                    .m_82546_(detailPoint(layer, along, theta - 0.00001, tick, coil));
            Vec3 normal = parallel.m_82537_(meridian);
            double length2 = normal.m_82556_();
            // When the surface degenerates, the normal falls back to the axis, pointing toward
            // negative z in the first half and positive z in the second.
            return length2 < 1.0e-30
                    ? new Vec3(0.0, 0.0, along < 0.5 ? -1.0 : 1.0)
                    : normal.m_82490_(1.0 / Math.sqrt(length2));
        }

        static List<VolumeQuad> buildFireDetail(VfxLayer layer, float tick, boolean coil) {
            int latitude = coil ? 72 : 48;
            int longitude = coil ? 12 : 32;
            VolumeVertex[][] lattice = new VolumeVertex[latitude + 1][longitude + 1];
            List<VolumeQuad> faces = new ArrayList<>(latitude * longitude * 2);
            for (int v = 0; v <= latitude; v++) {
                for (int u = 0; u <= longitude; u++) {
                    double along = (double) v / latitude;
                    double theta = Math.PI * 2.0 * u / longitude;
                    Vec3 point = detailPoint(layer, along, theta, tick, coil);
                    Vec3 normal = detailNormal(
                            layer, Math.max(0.0001, Math.min(0.9999, along)), theta, tick, coil);
                    // u runs from 0.08 to 0.86 along the length and v from 0.17 to 0.83 around it,
                    // so both stay clear of the texture edges.
                    lattice[v][u] = new VolumeVertex(point, normal, (float) (0.08 + along * 0.78),
                            (float) (0.17 + 0.66 * u / longitude), 255);
                }
            }
            for (int v = 0; v < latitude; v++) {
                for (int u = 0; u < longitude; u++) {
                    addDetailTriangle(faces, lattice[v][u], lattice[v][u + 1], lattice[v + 1][u + 1], coil);
                    addDetailTriangle(faces, lattice[v][u], lattice[v + 1][u + 1], lattice[v + 1][u], coil);
                }
            }
            // The list is returned unmodifiable because it is shared through the cache.
            return List.copyOf(faces);
        }

        static void addDetailTriangle(List<VolumeQuad> faces,
                                      VolumeVertex a,
                                      VolumeVertex b,
                                      VolumeVertex c,
                                      boolean coil) {
            Vec3 cross = b.point.m_82546_(a.point).m_82537_(c.point.m_82546_(a.point));
            double area = cross.m_82556_();
            if (area < 1.0e-24) {
                return;
            }
            Vec3 center = a.point.m_82549_(b.point).m_82549_(c.point).m_82490_(1.0 / 3.0);
            Vec3 radial = coil
                    ? a.normal.m_82549_(b.normal).m_82549_(c.normal)
                    : new Vec3(center.f_82479_, center.f_82480_, 0.0);
            // Flips the winding so the face normal points outward. The arrow is built around the z
            // axis, so outward is the offset of the centre from that axis. The coil's axis bends,
            // so it uses the sum of the smooth vertex normals instead.
            if (cross.m_82526_(radial) < 0.0) {
                VolumeVertex swap = b;
                b = c;
                c = swap;
                cross = cross.m_82490_(-1.0);
            }
            Vec3 normal = cross.m_82490_(1.0 / Math.sqrt(area));
            // Every vertex takes the flat face normal, so the smooth normals from detailNormal
            // only steer the coil's winding above.
            a = new VolumeVertex(a.point, normal, a.u, a.v, a.shade);
            b = new VolumeVertex(b.point, normal, b.u, b.v, b.shade);
            c = new VolumeVertex(c.point, normal, c.u, c.v, c.shade);
            faces.add(new VolumeQuad(a, b, c, c, center, cross.m_82490_(1.0 / Math.sqrt(area))));
        }

        static List<VolumeQuad> buildFireArrow(VfxLayer layer, float tick) {
            return buildFireDetail(layer, tick, false);
        }

        static List<VolumeQuad> buildFireCoil(VfxLayer layer, float tick) {
            return buildFireDetail(layer, tick, true);
        }

        static Vec3 pressureFirePoint(VfxLayer layer, double along, double theta, float tick) {
            double molten = 1.0 + 0.065 * Math.sin(theta * 3.0 - tick * 0.15)
                    + 0.10 * Math.pow(Math.max(0.0, Math.sin(theta * 7.0 + tick * 0.31)), 5.0)
                    + 0.065 * Math.pow(Math.max(0.0, Math.sin(theta * 13.0 - tick * 0.22)), 7.0);
            // The molten ripple grows with along cubed, so the centre stays smooth and the rim
            // carries the full distortion.
            double wall = 1.0 + (molten - 1.0) * Math.pow(along, 3.0);
            double r = layer.radius * along * wall;
            double x = Math.cos(theta) * r;
            double y = Math.sin(theta) * r * 0.86;
            // This is a cup profile with the centre at z = -0.42 and the rim at z = 0.73.
            double cupsNose = -0.42 + 1.15 * along * along;
            double fold = 0.16 * Math.sin(theta * 5.0 + along * 9.0 - tick * 0.43)
                    * Math.sin(Math.PI * along);
            return new Vec3(x, y, cupsNose + fold);
        }

        static Vec3 projectileFirePoint(VfxLayer layer, double along, double theta, float tick) {
            double drag = Math.pow(Math.max(0.0, Math.sin(Math.PI * along)), 0.48);
            double torn = 1.0 + 0.105 * Math.sin(theta * 3.0 + along * 16.0 - tick * 0.24)
                    + 0.065 * Math.sin(theta * 7.0 - along * 29.0 + tick * 0.19);
            double spike = 0.085 * Math.pow(Math.max(0.0, Math.sin(theta * 5.0 + along * 37.0 - tick * 0.27)), 5.0)
                    * Math.sin(Math.PI * along);
            double r = along <= 0.0 || along >= 1.0
                    ? 0.0
                    : layer.radius * drag * (torn + spike);
            // r is zero at both ends, which closes the body between z = -0.32 and z = 0.68.
            double z = -0.32 + 1.00 * along;
            return new Vec3(Math.cos(theta) * r, Math.sin(theta) * r, z);
        }

        static List<VolumeQuad> buildReleaseFire(VfxLayer layer, float tick) {
            boolean pressure = layer.meshType == VfxLayer.MeshType.FIRE_PRESSURE;
            int latitude = pressure ? 24 : 48;
            int longitude = pressure ? 64 : 32;
            VolumeVertex[][] lattice = new VolumeVertex[latitude + 1][longitude + 1];
            List<VolumeQuad> faces = new ArrayList<>(latitude * longitude * 2);
            for (int v = 0; v <= latitude; v++) {
                for (int u = 0; u <= longitude; u++) {
                    double along = (double) v / latitude;
                    double theta = Math.PI * 2.0 * u / longitude;
                    Vec3 point = pressure
                            ? pressureFirePoint(layer, along, theta, tick)
                            : projectileFirePoint(layer, along, theta, tick);
                    // The zero normal is a placeholder, because addReleaseFireTriangle gives each
                    // vertex its face normal.
                    lattice[v][u] = new VolumeVertex(point, Vec3.f_82478_,
                            (float) (0.08 + 0.78 * along), (float) (0.17 + 0.66 * u / longitude), 255);
                }
            }
            for (int v = 0; v < latitude; v++) {
                for (int u = 0; u < longitude; u++) {
                    addReleaseFireTriangle(
                            faces, lattice[v][u], lattice[v][u + 1], lattice[v + 1][u + 1], pressure);
                    addReleaseFireTriangle(
                            faces, lattice[v][u], lattice[v + 1][u + 1], lattice[v + 1][u], pressure);
                }
            }
            return List.copyOf(faces);
        }

        static void addReleaseFireTriangle(List<VolumeQuad> faces,
                                           VolumeVertex a,
                                           VolumeVertex b,
                                           VolumeVertex c,
                                           boolean pressure) {
            Vec3 cross = b.point.m_82546_(a.point).m_82537_(c.point.m_82546_(a.point));
            double area = cross.m_82556_();
            if (area < 1.0e-24) {
                return;
            }
            Vec3 center = a.point.m_82549_(b.point).m_82549_(c.point).m_82490_(1.0 / 3.0);
            Vec3 outward = pressure
                    ? new Vec3(0, 0, -1)
                    : new Vec3(center.f_82479_, center.f_82480_, 0.0);
            if (cross.m_82526_(outward) < 0.0) {
                VolumeVertex swap = b;
                b = c;
                c = swap;
                cross = cross.m_82490_(-1.0);
            }
            Vec3 normal = cross.m_82490_(1.0 / Math.sqrt(area));
            a = new VolumeVertex(a.point, normal, a.u, a.v, a.shade);
            b = new VolumeVertex(b.point, normal, b.u, b.v, b.shade);
            c = new VolumeVertex(c.point, normal, c.u, c.v, c.shade);
            faces.add(new VolumeQuad(a, b, c, c, center, normal));
        }

        record ReleaseFireKey(VfxLayer.MeshType type, float radius, float tick) {}

        static final Map<ReleaseFireKey, List<VolumeQuad>> RELEASE_FIRE_GEOMETRY =
                new HashMap<>();

        static void releaseFire(BufferBuilder buffer,
                                Matrix4f pose,
                                VfxLayer layer,
                                int alpha,
                                Vec3 camera,
                                float tick) {
            // Rounding to eighths lets nearby frames share one cached mesh. For example, tick
            // 10.06 becomes 10.0 and 10.07 becomes 10.125, so the fire animates in steps of 0.125
            // ticks.
            float quantized = Math.round(tick * 8.0F) / 8.0F;
            // The release meshes read only the mesh type, radius and tick of the layer, so these
            // three fields fully determine the cached geometry.
            ReleaseFireKey key = new ReleaseFireKey(layer.meshType, layer.radius, quantized);
            // The cache is dropped whole rather than evicting single entries. It holds at most 13
            // meshes after the insert below.
            if (RELEASE_FIRE_GEOMETRY.size() > 12) {
                RELEASE_FIRE_GEOMETRY.clear();
            }
            List<VolumeQuad> faces = RELEASE_FIRE_GEOMETRY.computeIfAbsent(
                    key,
                    ignored -> buildReleaseFire(layer, key.tick));
            List<VolumeQuad> visible = new ArrayList<>();
            for (VolumeQuad face : faces) {
                boolean cullProjectileBackfaces = layer.meshType != VfxLayer.MeshType.FIRE_PRESSURE;
                // Pressure fire is drawn from both sides. Projectile faces are kept only when
                // their outward normal points toward the camera, and the negated test also drops
                // faces whose dot product is NaN. The camera must be in the same local space as
                // the mesh points.
                if (cullProjectileBackfaces && !(face.normal.m_82526_(camera.m_82546_(face.center)) > 0.0)) {
                    continue;
                }
                visible.add(face);
            }
            // Faces are ordered back to front by squared distance from the camera, so translucent
            // faces blend over the ones behind them.
            visible.sort(Comparator.comparingDouble(a -> -a.center.m_82557_(camera)));
            for (VolumeQuad face : visible) {
                // Only three vertices are emitted, because the fourth quad corner repeats the
                // third.
                emitFormVertex(buffer, pose, face.a, alpha);
                emitFormVertex(buffer, pose, face.b, alpha);
                emitFormVertex(buffer, pose, face.c, alpha);
            }
        }

        record DetailKey(VfxLayer.MeshType type, float radius, float width, float phase,
                         float endHeight, float tick) {}

        static final Map<DetailKey, List<VolumeQuad>> DETAIL_GEOMETRY = new HashMap<>();

        static void fireDetail(BufferBuilder buffer,
                               Matrix4f pose,
                               VfxLayer layer,
                               int alpha,
                               Vec3 camera,
                               float tick) {
            // The tick is not quantized here, so each distinct tick builds and caches a new mesh.
            // Both beamControl components are part of the key because the coil reads them.
            DetailKey key = new DetailKey(layer.meshType, layer.radius, layer.width,
                    (float) layer.beamControl.f_82479_, (float) layer.beamControl.f_82480_, tick);
            if (DETAIL_GEOMETRY.size() > 20) {
                DETAIL_GEOMETRY.clear();
            }
            List<VolumeQuad> faces = DETAIL_GEOMETRY.computeIfAbsent(
                    key,
                    ignored -> key.type == VfxLayer.MeshType.FIRE_COIL
                            ? buildFireCoil(layer, tick)
                            : buildFireArrow(layer, tick));
            List<VolumeQuad> visible = new ArrayList<>();
            for (VolumeQuad face : faces) {
                if (face.normal.m_82526_(camera.m_82546_(face.center)) > 0.0) {
                    visible.add(face);
                }
            }
            visible.sort(Comparator.comparingDouble(a -> -a.center.m_82557_(camera)));
            for (VolumeQuad face : visible) {
                emitFormVertex(buffer, pose, face.a, alpha);
                emitFormVertex(buffer, pose, face.b, alpha);
                emitFormVertex(buffer, pose, face.c, alpha);
            }
        }

        record FormKey(float radius, float tick, Vec3 span) {}

        static final Map<FormKey, List<VolumeQuad>> FORM_GEOMETRY = new HashMap<>();

        static void fireForm(BufferBuilder buffer,
                             Matrix4f pose,
                             VfxLayer layer,
                             int alpha,
                             Vec3 camera,
                             float tick,
                             Vec3 center) {
            // Vec3 compares by components, so the same centre at the same tick reuses the mesh.
            FormKey key = new FormKey(layer.radius, tick, center);
            if (FORM_GEOMETRY.size() > 16) {
                FORM_GEOMETRY.clear();
            }
            List<VolumeQuad> faces = FORM_GEOMETRY.computeIfAbsent(
                    key,
                    ignored -> buildForm(layer, key.tick, key.span));
            List<VolumeQuad> visible = new ArrayList<>();
            for (VolumeQuad face : faces) {
                if (face.normal.m_82526_(camera.m_82546_(face.center)) > 0.0) {
                    visible.add(face);
                }
            }
            visible.sort(Comparator.comparingDouble(a -> -a.center.m_82557_(camera)));
            for (VolumeQuad face : visible) {
                // Thin layers sample the hot core band of the atlas, wider ones the mantle band.
                if (layer.radius <= 0.2F) {
                    emitFormCoreVertex(buffer, pose, face.a, alpha);
                    emitFormCoreVertex(buffer, pose, face.b, alpha);
                    emitFormCoreVertex(buffer, pose, face.c, alpha);
                } else {
                    emitFormMantleVertex(buffer, pose, face.a, alpha);
                    emitFormMantleVertex(buffer, pose, face.b, alpha);
                    emitFormMantleVertex(buffer, pose, face.c, alpha);
                }
            }
        }

        static void emitFormCoreVertex(BufferBuilder buffer,
                                       Matrix4f forward,
                                       VolumeVertex vertex,
                                       int globalAlpha) {
            // Recovers s from v, since v = (1 - s) * 1.35, and maps it to u between 0.3 and 0.7. v
            // stays within the narrow strip from 0.488 to 0.512.
            float along = 1.0F - vertex.v / 1.35F;
            float u = 0.300F + 0.400F * along;
            float v = 0.488F + 0.012F * vertex.u;
            buffer.m_252986_(forward,
                            (float) vertex.point.f_82479_,
                            (float) vertex.point.f_82480_,
                            (float) vertex.point.f_82481_)
                    .m_6122_(vertex.shade, vertex.shade, vertex.shade, globalAlpha)
                    .m_7421_(u, v)
                    .m_5752_();
        }

        static void emitFormMantleVertex(BufferBuilder buffer,
                                         Matrix4f forward,
                                         VolumeVertex vertex,
                                         int globalAlpha) {
            // Divides out the form's scales of 2 and 1.35, so u spans 0.2 to 0.55 and v spans 0 to
            // 0.64.
            buffer.m_252986_(forward,
                            (float) vertex.point.f_82479_,
                            (float) vertex.point.f_82480_,
                            (float) vertex.point.f_82481_)
                    .m_6122_(vertex.shade, vertex.shade, vertex.shade, globalAlpha)
                    .m_7421_(0.200F + 0.350F * vertex.u / 2.0F, 0.640F * vertex.v / 1.35F)
                    .m_5752_();
        }


        /**
         * The shade value goes to all three colour channels, giving a grey vertex.
         */
        static void emitFormVertex(BufferBuilder b, Matrix4f m, VolumeVertex v, int alpha) {
            b.m_252986_(m, (float) v.point.f_82479_, (float) v.point.f_82480_, (float) v.point.f_82481_)
                    .m_6122_(v.shade, v.shade, v.shade, alpha)
                    .m_7421_(v.u, v.v)
                    .m_5752_();
        }

        // Wide base that narrows quickly, with the radius pinned to zero at both ends.
        static double columnRadius(double y) {
            // Example: y = 0.05 gives pedestal 0.896, flare 0.9995 and 0.95^0.48 = 0.976, for a
            // radius of about 0.874. y = 0.5 gives pedestal 0.180 and a radius of about 0.129.
            if (y <= 0.0 || y >= 1.0) return 0.0;
            double pedestal = 0.130000 + 0.870000 * Math.exp(-Math.pow(y / 0.230000, 1.350000));
            // This is 0 at y = 0 and already about 0.78 at y = 0.01, so it closes the base without
            // shrinking the rest.
            double rootFlare = 1.0 - Math.exp(-y * 150.0);
            return Math.pow(1.0 - y, 0.48) * pedestal * rootFlare;
        }

        static Vec3 columnCenter(double y, VfxLayer l) { return columnCenter(y, l, 0F); }

        static double columnMotion(float tick) {
            // This envelope and every phase term count from tick 26, so the wave pattern and the
            // attack share an origin. The release is keyed to tick 123 over 7 ticks.
            double attack = smooth((tick - 26.0F) / 5.0);
            double release = 1.0 - smooth((tick - 123.0F) / 7.0F);
            return attack * release;
        }

        static Vec3 columnCenter(double y, VfxLayer l, float tick) {
            double motion = columnMotion(tick);
            double phase = (tick - 26.0F) * 0.23;
            // The lean is proportional to columnMotion. sin(pi*y)*y is zero at y = 0 and y = 1, so
            // the base and tip always stay on the axis.
            double lean = motion * Math.sin(Math.PI * y) * y * l.radius;
            return new Vec3(0.035 * lean * Math.sin(y * 8.0 - phase),
                    y,
                    0.025 * lean * Math.sin(y * 11.0 - phase * 1.17));
        }

        static Vec3 columnPoint(double u, double y, VfxLayer l) { return columnPoint(u, y, l, 0F); }

        static Vec3 columnPoint(double u, double y, VfxLayer l, float tick) {
            double a = u * Math.PI * 2.0;
            double body = 1.0 + 0.065 * Math.sin(a * 3.0 - y * 6.0)
                    + 0.045 * Math.sin(a * 5.0 + y * 11.0);
            double phase = (tick - 26.0F) * 0.23;
            double shoulderShape = Math.max(0.0, Math.sin(a * 11.0 + y * 24.0 - phase * columnMotion(tick)));
            double shoulders = 0.220000 * Math.pow(shoulderShape, 5.0);
            double arc = columnMotion(tick) * 0.065 * Math.sin(a * 7.0 - y * 19.0 + phase * 1.31);
            double r = l.radius * columnRadius(y) * (body + shoulders + arc);
            Vec3 c = columnCenter(y, l, tick);
            return c.m_82520_(Math.cos(a) * r, 0.0, Math.sin(a) * r);
        }

        static Vec3 columnNormal(double u, double y, VfxLayer l) { return columnNormal(u, y, l, 0F); }

        static Vec3 columnNormal(double u, double y, VfxLayer l, float tick) {
            double du = 0.001;
            double dy = 0.001;
            // u + du may pass 1; the angle is periodic, so this is still a central difference
            // across the seam. y is clamped to [0, 1], which makes the difference one-sided at the
            // ends.
            Vec3 pu = columnPoint(u + du, y, l, tick).m_82546_(columnPoint(u - du, y, l, tick));
            Vec3 pv = columnPoint(u, Math.min(1.0, y + dy), l, tick)
                    .m_82546_(columnPoint(u, Math.max(0.0, y - dy), l, tick));
            // Normal from the cross product of the finite-difference tangents.
            Vec3 n = pv.m_82537_(pu);
            double len2 = n.m_82556_();
            // The tangents degenerate where the radius is zero. The fallback points straight down
            // in the lower half and straight up in the upper half.
            if (len2 < 1.0e-20) return new Vec3(0.0, y < 0.5 ? -1.0 : 1.0, 0.0);
            return n.m_82490_(1.0 / Math.sqrt(len2));
        }

        static double torchRadius(double y) {
            if (y <= 0.0 || y >= 1.0) return 0.0;
            double root = 1.0 - Math.exp(-y * 80.0);
            double lowerBody = Math.pow(1.0 - y, 0.32);
            double bodyToCap = 1.0 - 0.620000 * smooth((y - 0.560000) / 0.440000);
            return 1.040000 * root * lowerBody * bodyToCap;
        }

        static Vec3 torchCenter(double y, VfxLayer l, float tick) {
            // Adding radius * 0.41 shifts the phase per layer, so torch layers of different radius
            // do not move in step.
            double phase = (tick - 26.0F) * 0.23 + l.radius * 0.41;
            double motion = columnMotion(tick);
            double unitLift = Math.sin(Math.PI * y) * y * l.radius;
            // The 0.70 and 0.55 terms bend the torch even when the motion factor is zero; only the
            // smaller terms animate.
            double sway = unitLift * (0.70 * Math.sin(y * 4.6) + motion * 0.23 * Math.sin(y * 8.0 - phase));
            return new Vec3(sway,
                    y,
                    unitLift * (0.55 * Math.sin(y * 6.2) + motion * 0.19 * Math.sin(y * 11.0 - phase * 1.31)));
        }

        static Vec3 torchPoint(double u, double y, VfxLayer l, float tick) {
            double a = u * Math.PI * 2.0;
            double phase = (tick - 26.0F) * 0.23 + l.radius * 0.41;
            double body = 1.0 + 0.200000 * Math.sin(a * 3.0 - y * 4.0)
                    + 0.100000 * Math.sin(a * 7.0 + y * 8.0)
                    + columnMotion(tick) * (0.140000 * Math.sin(a * 3.0 - y * 11.0 + phase)
                    + 0.070000 * Math.sin(a * 5.0 - y * 18.0 + phase * 1.37));
            double r = l.radius * torchRadius(y) * body;
            Vec3 c = torchCenter(y, l, tick);
            return c.m_82520_(Math.cos(a) * r, 0.0, Math.sin(a) * r);
        }

        static Vec3 torchNormal(double u, double y, VfxLayer l, float tick) {
            double du = 0.001;
            double dy = 0.001;
            Vec3 pu = torchPoint(u + du, y, l, tick).m_82546_(torchPoint(u - du, y, l, tick));
            Vec3 pv = torchPoint(u, Math.min(1.0, y + dy), l, tick)
                    .m_82546_(torchPoint(u, Math.max(0.0, y - dy), l, tick));
            Vec3 n = pv.m_82537_(pu);
            double len2 = n.m_82556_();
            // The same fallback as the column: degenerate tangents at the zero-radius tips point
            // down below y = 0.5 and up above it.
            if (len2 < 1.0e-20) return new Vec3(0.0, y < 0.5 ? -1.0 : 1.0, 0.0);
            return n.m_82490_(1.0 / Math.sqrt(len2));
        }

        record ColumnKey(VfxLayer.MeshType profile, float radius, float tick) {}

        static final Map<ColumnKey, List<VolumeQuad>> COLUMN_GEOMETRY = new HashMap<>();

        static List<VolumeQuad> buildColumn(VfxLayer l) {
            return buildColumn(l, 0F);
        }

        static List<VolumeQuad> buildColumn(VfxLayer l, float tick) {
            List<VolumeQuad> out = new ArrayList<>(buildFireVolume(l, tick, false));
            // Pyramid flames are added only for layers wider than 0.88.
            if (l.radius > 0.880000F) {
                for (int seed = 0; seed < 20; seed++) {
                    addPyramidFlame(out, l, tick, seed);
                }
            }
            // Cached lists are shared across frames; copyOf makes them unmodifiable.
            return List.copyOf(out);
        }

        static Vec3 pyramidFlamePoint(double u, double v, VfxLayer l, float tick, int seed) {
            double phase = (tick - 26.0F) * 0.23;
            double release = columnMotion(tick);
            // The root height cycles 0.012, 0.020, 0.028 with seed % 3. The tip is 0.38 plus 0.036
            // per step of (seed * 7) % 17; for example, seed 3 gives 21 % 17 = 4 and a tip at
            // 0.524.
            double base = 0.012000 + (seed % 3) * 0.008000;
            double height = 0.380000 + ((seed * 7) % 17) * 0.036000;
            double y = mix(base, height, u);
            // This is zero at u = 0 and u = 1, so each sheet narrows to a point at root and tip. v
            // in [-1, 1] spans its width.
            double taper = Math.pow(Math.max(0.0, Math.sin(Math.PI * u)), 0.550000);
            double planeOffset = v * (0.100000 + (seed % 4) * 0.028000) * taper;
            // Consecutive seeds are rotated 2.39996 rad (about 137.5 degrees) apart, so the 20
            // flames spread around the column without lining up.
            double angle = seed * 2.3999632297 + 0.100000 * Math.sin(u * 9.0 + seed * 0.63
                    - phase * release * 0.6) + planeOffset;
            double dip = (0.120000 + (seed % 5) * 0.065000) * Math.sin(u * Math.PI * 0.86);
            // The flame follows the column's own radius profile and centre line, pushed out by
            // 0.98 + dip, so it stays on the column surface as that bends.
            double radius = l.radius * columnRadius(y)
                    * (0.980000 + dip + release * 0.040000 * Math.sin(u * 15.0
                    - phase + seed));
            return columnCenter(y, l, tick).m_82520_(
                    Math.cos(angle) * radius,
                    v * 0.008000 * taper,
                    Math.sin(angle) * radius);
        }

        static void addPyramidFlame(List<VolumeQuad> output, VfxLayer l, float tick, int seed) {
            final int slices = 16;
            final int facetSegments = 4;
            VolumeVertex[][] grid = new VolumeVertex[slices + 1][facetSegments + 1];
            for (int slice = 0; slice <= slices; slice++) {
                for (int facet = 0; facet <= facetSegments; facet++) {
                    double u = (double) slice / slices;
                    double v = facet * 2.0 / facetSegments - 1.0;
                    Vec3 point = pyramidFlamePoint(u, v, l, tick, seed);
                    Vec3 du = pyramidFlamePoint(Math.min(1.0, u + 0.001), v, l, tick, seed)
                            .m_82546_(pyramidFlamePoint(Math.max(0.0, u - 0.001), v, l, tick, seed));
                    Vec3 dv = pyramidFlamePoint(u, Math.min(1.0, v + 0.001), l, tick, seed)
                            .m_82546_(pyramidFlamePoint(u, Math.max(-1.0, v - 0.001), l, tick, seed));
                    Vec3 normal = du.m_82537_(dv);
                    double len2 = normal.m_82556_();
                    Vec3 facetNormal = len2 < 1.0e-24
                            ? new Vec3(0.0, 1.0, 0.0)
                            : normal.m_82490_(1.0 / Math.sqrt(len2));
                    // Texture u runs across the sheet and is offset per seed. Texture v falls from
                    // 0.96 at the root to 0.04 at the tip. Shade is always 255 here.
                    grid[slice][facet] = new VolumeVertex(
                            point, facetNormal,
                            (float) (0.080000 + (v + 1.0) * 0.370000 + seed * 0.043000),
                            (float) (0.960000 - u * 0.920000), 255);
                }
            }
            for (int slice = 0; slice < slices; slice++) {
                for (int facet = 0; facet < facetSegments; facet++) {
                    VolumeVertex p0 = grid[slice][facet];
                    VolumeVertex p1 = grid[slice + 1][facet];
                    VolumeVertex p2 = grid[slice + 1][facet + 1];
                    VolumeVertex p3 = grid[slice][facet + 1];
                    // Both windings, so the flat sheet is visible from either side.
                    addFormTriangle(output, p0, p1, p2);
                    addFormTriangle(output, p0, p2, p3);
                    addFormTriangle(output, p2, p1, p0);
                    addFormTriangle(output, p3, p2, p0);
                }
            }
        }

        static List<VolumeQuad> buildTorch(VfxLayer l, float tick) {
            return buildFireVolume(l, tick, true);
        }

        static List<VolumeQuad> buildFireVolume(VfxLayer l, float tick, boolean torch) {
            int uSteps = torch ? 24 : 48;
            int vSteps = torch ? 20 : 32;
            double phase = (tick - 26.0F) * 0.23;
            double release = columnMotion(tick);
            VolumeVertex[][] grid = new VolumeVertex[uSteps + 1][vSteps + 1];
            List<VolumeQuad> out = new ArrayList<>(uSteps * vSteps * 2);
            for (int i = 0; i <= uSteps; ++i) {
                for (int j = 0; j <= vSteps; ++j) {
                    // The first index runs up the height (v = i / uSteps) and the second runs
                    // around (u = j / vSteps). The column gets 49 rings of 33 samples and the
                    // torch 25 rings of 21. Samples j = 0 and j = vSteps land on the same position
                    // but carry different texture u.
                    float u = (float) j / vSteps;
                    float v = (float) i / uSteps;
                    // The normal is sampled at v clamped to [0.0001, 0.9999] because at v = 0 and
                    // v = 1 the radius is exactly zero and the around-the-ring tangent vanishes.
                    // The position below uses the raw v, so the tips still close to a point.
                    Vec3 n = torch
                            ? torchNormal(u, Math.max(0.0001, Math.min(0.9999, v)), l, tick)
                            : columnNormal(u, Math.max(0.0001, Math.min(0.9999, v)), l, tick);
                    float detail = (float) ((0.060000 * Math.sin(u * Math.PI * 6.0 + v * 9F)
                            + release * 0.120000 * Math.sin(u * Math.PI * 6.0
                            - v * 11F + phase))
                            * Math.sin(Math.PI * v));
                    Vec3 c = torch ? torchPoint(u, v, l, tick) : columnPoint(u, v, l, tick);
                    grid[i][j] = new VolumeVertex(c, n,
                            u * (torch ? 1.100000F : 1.350000F) + detail,
                            (1.0F - v) * (torch ? 0.920000F : 1.050000F), 0xFF);
                }
            }
            for (int i = 0; i < uSteps; ++i) {
                for (int j = 0; j < vSteps; ++j) {
                    addFormTriangle(out, grid[i][j], grid[i + 1][j], grid[i + 1][j + 1]);
                    addFormTriangle(out, grid[i][j], grid[i + 1][j + 1], grid[i][j + 1]);
                }
            }
            return List.copyOf(out);
        }

        static void fireColumn(BufferBuilder b, Matrix4f m, VfxLayer l, int curveAlpha, Vec3 camera, float tick) {
            // Ticks are bucketed to 1/8 so cached geometry can be reused between frames.
            ColumnKey key = new ColumnKey(l.meshType, l.radius,
                    Math.round(tick * 8F) / 8F);
            // The map is cleared only when the key is new and 12 entries already exist, so it
            // never holds more than 12 meshes. A hit never clears it.
            if (!COLUMN_GEOMETRY.containsKey(key) && COLUMN_GEOMETRY.size() >= 12) {
                // Bound the cache size.
                COLUMN_GEOMETRY.clear();
            }
            List<VolumeQuad> quads = COLUMN_GEOMETRY.computeIfAbsent(key,
                    ignored -> key.profile() == VfxLayer.MeshType.FIRE_TORCH
                            ? buildTorch(l, key.tick())
                            : buildColumn(l, key.tick()));
            List<VolumeQuad> visible = new ArrayList<>();
            // camera is compared directly with quad centres, so it must be in the mesh's own local
            // coordinates for this facing test to hold.
            for (VolumeQuad q : quads) if (q.normal.m_82526_(camera.m_82546_(q.center)) > 0.0) visible.add(q);
            // These are the squared lengths of the matrix's first three columns, that is, how far
            // it stretches each local axis. Weighting by them keeps the sort order right under
            // non-uniform scale.
            double sx2 = m.m00()*m.m00() + m.m01()*m.m01() + m.m02()*m.m02();
            double sy2 = m.m10()*m.m10() + m.m11()*m.m11() + m.m12()*m.m12();
            double sz2 = m.m20()*m.m20() + m.m21()*m.m21() + m.m22()*m.m22();
            visible.sort(Comparator.comparingDouble(q -> {
                // Back to front by distance scaled with the matrix's axis lengths.
                Vec3 d = q.center.m_82546_(camera);
                return -(d.f_82479_ * d.f_82479_ * sx2
                        + d.f_82480_ * d.f_82480_ * sy2
                        + d.f_82481_ * d.f_82481_ * sz2);
            }));
            for (VolumeQuad q : visible) {
                // Only FIRE_COLUMN layers get the height-based colouring; torch layers are drawn
                // grey from shade alone.
                if (l.meshType == VfxLayer.MeshType.FIRE_COLUMN) {
                    emitPyramidVertex(b, m, q.a, curveAlpha);
                    emitPyramidVertex(b, m, q.b, curveAlpha);
                    emitPyramidVertex(b, m, q.c, curveAlpha);
                } else {
                    emitFormVertex(b, m, q.a, curveAlpha);
                    emitFormVertex(b, m, q.b, curveAlpha);
                    emitFormVertex(b, m, q.c, curveAlpha);
                }
            }
        }

        static void emitPyramidVertex(BufferBuilder b, Matrix4f m, VolumeVertex v, int alpha) {
            // Colour shifts from white toward red with height.
            double ember = smooth((v.point.f_82480_ - 0.140000) / 0.450000);
            int g = (int) Math.round(v.shade * mix(1.0, 0.220000, ember));
            int blue = (int) Math.round(v.shade * mix(1.0, 0.080000, ember));
            b.m_252986_(m, (float) v.point.f_82479_, (float) v.point.f_82480_, (float) v.point.f_82481_)
                    .m_6122_(v.shade, g, blue, alpha)
                    .m_7421_(v.u, v.v)
                    .m_5752_();
        }

        // Radius profile of the plume: heights and relative radii, smoothly interpolated.
        static final double[] PLUME_Y = {0.000000, 0.025000, 0.085000, 0.180000, 0.300000, 0.430000, 0.540000, 0.630000, 0.720000, 0.800000, 0.880000, 0.940000, 0.980000, 1.000000};
        /**
         * Both arrays must have the same length, and PLUME_Y must be strictly increasing, because
         * each segment divides by its height difference. The profile pinches to a waist near y =
         * 0.3 and reaches full radius at y = 0.8.
         */
        static final double[] PLUME_R = {0.000000, 0.220000, 0.550000, 0.480000, 0.360000, 0.400000, 0.570000, 0.780000, 0.960000, 1.000000, 0.900000, 0.700000, 0.380000, 0.000000};
        static double plumeRadius(double y) {
            if (y <= 0.0 || y >= 1.0) return 0.0;
            for (int i = 1; i < PLUME_Y.length; i++) {
                if (y <= PLUME_Y[i]) {
                    double u = (y - PLUME_Y[i - 1]) / (PLUME_Y[i] - PLUME_Y[i - 1]);
                    // Smoothstep within the segment. Example: y = 0.5 lies in [0.43, 0.54], so u =
                    // 0.636 eases to 0.700 and the radius is 0.40 + 0.17 * 0.700 = 0.519.
                    u = u * u * (3.0 - 2.0 * u);
                    return PLUME_R[i - 1] + (PLUME_R[i] - PLUME_R[i - 1]) * u;
                }
            }
            // This is reached only for NaN input, since the last height is 1.0 and y >= 1 already
            // returned.
            return 0.0;
        }
        static Vec3 plumePoint(double u, double y, VfxLayer l) {
            double a = u * Math.PI * 2.0;
            double r = l.radius * plumeRadius(y);
            double riff = 0.090000 * Math.sin(a * 5.0 + y * 18.0) + 0.055000 * Math.cos(a * 9.0 - y * 27.0)
                    + 0.040000 * Math.sin(a * 13.0 + y * 11.0);
            r *= 1.0 + riff;
            double sway = l.radius * 0.065000 * Math.sin(y * 3.4) * y;
            double swayZ = l.radius * 0.045000 * Math.sin(y * 5.1) * y;
            return new Vec3(Math.cos(a) * r + sway, y, Math.sin(a) * r + swayZ);
        }
        static Vec3 plumeNormal(double u, double y, VfxLayer l) {
            Vec3 du = plumePoint(u + 0.001, y, l).m_82546_(plumePoint(u - 0.001, y, l));
            Vec3 dv = plumePoint(u, Math.min(1.0, y + 0.001), l).m_82546_(plumePoint(u, Math.max(0.0, y - 0.001), l));
            Vec3 n = dv.m_82537_(du);
            double len2 = n.m_82556_();
            if (len2 < 1.0e-14) return new Vec3(0.0, y < 0.5 ? -1.0 : 1.0, 0.0);
            return n.m_82490_(1.0 / Math.sqrt(len2));
        }

        // Plume meshes cached per layer radius.
        static final Map<Float, List<VolumeQuad>> PLUME_GEOMETRY = new HashMap<>();

        static VolumeVertex volumeVertex(Vec3 p, Vec3 n, float u, float v) {
            // Directional shading with a floor so unlit sides stay visible.
            float dot = (float) Math.max(0.0, n.m_82526_(new Vec3(0.220000, 0.880000, -0.150000).m_82541_()));
            // Shade runs from 158 (facing away from the light) to 255 (facing it).
            return new VolumeVertex(p, n, u, v, (int) (255.0 * (0.62 + 0.38 * dot)));
        }

        static void addQuad(List<VolumeQuad> output, VolumeVertex a, VolumeVertex b,
                                    VolumeVertex c, VolumeVertex d) {
            Vec3 center = a.point.m_82549_(b.point).m_82549_(c.point).m_82549_(d.point).m_82490_(0.25);
            // The centre is the corner average and the normal is the normalised sum of the vertex
            // normals. Both drive culling and the depth sort.
            Vec3 normal = a.normal.m_82549_(b.normal).m_82549_(c.normal).m_82549_(d.normal).m_82541_();
            output.add(new VolumeQuad(a, b, c, d, center, normal));
        }

        static List<VolumeQuad> buildPlume(VfxLayer l) {
            List<VolumeQuad> output = new ArrayList<>();
            final int vSteps = 56;
            final int uSteps = 64;
            VolumeVertex[][] grid = new VolumeVertex[vSteps + 1][uSteps + 1];
            for (int vi = 0; vi <= vSteps; ++vi) {
                for (int ui = 0; ui <= uSteps; ++ui) {
                    float u = (float) ui / uSteps;
                    float v = (float) vi / vSteps;
                    grid[vi][ui] = volumeVertex(plumePoint(u, v, l),
                            plumeNormal(u, Math.max(0.001, Math.min(0.999, v)), l), u, v);
                }
            }
            for (int vi = 0; vi < vSteps; ++vi) {
                for (int ui = 0; ui < uSteps; ++ui) {
                    addQuad(output, grid[vi][ui], grid[vi + 1][ui],
                            grid[vi + 1][ui + 1], grid[vi][ui + 1]);
                }
            }
            // Ellipsoidal puffs ringed around the upper part of the plume.
            for (int puff = 0; puff < 13; ++puff) {
                // Thirteen evenly spaced puffs, the first offset by 0.27 of a step. Heights cycle
                // 0.72 to 0.855 and reach cycles 0.76 to 0.83 of the radius.
                double angle = (puff + 0.270000) * Math.PI * 2.0 / 13.0;
                double height = 0.720000 + (puff % 4) * 0.045000;
                double reach = 0.760000 + (puff % 3) * 0.035000;
                Vec3 center = new Vec3(Math.cos(angle) * l.radius * reach, height,
                        Math.sin(angle) * l.radius * reach);
                // The horizontal radii scale with the layer radius but ry does not, because height
                // is a fixed 0..1 range in every layer.
                double rx = l.radius * (0.230000 + (puff % 3) * 0.025000);
                double ry = 0.110000 + (puff % 2) * 0.020000;
                double rz = l.radius * (0.240000 + (puff % 4) * 0.018000);
                final int puffV = 10;
                final int puffU = 20;
                VolumeVertex[][] puffGrid = new VolumeVertex[puffV + 1][puffU + 1];
                for (int vi = 0; vi <= puffV; ++vi) {
                    for (int ui = 0; ui <= puffU; ++ui) {
                        float u = (float) ui / puffU;
                        float v = (float) vi / puffV;
                        Vec3 d = puffUnit(u, v, puff);
                        Vec3 pp = center.m_82520_(d.f_82479_ * rx, d.f_82480_ * ry, d.f_82481_ * rz);
                        // This is the ellipsoid normal: a unit direction d stretched to (d.x*rx,
                        // d.y*ry, d.z*rz) has its normal along (d.x/rx, d.y/ry, d.z/rz).
                        Vec3 inverseNormal = new Vec3(d.f_82479_ / rx, d.f_82480_ / ry,
                                d.f_82481_ / rz).m_82541_();
                        puffGrid[vi][ui] = volumeVertex(pp, inverseNormal, u * 0.260000F + puff * 0.173F,
                                v * 0.350000F + puff * 0.217F);
                    }
                }
                for (int vi = 0; vi < puffV; ++vi) {
                    for (int ui = 0; ui < puffU; ++ui) {
                        // Corners here go along u first, the reverse of the body grid above.
                        addQuad(output, puffGrid[vi][ui], puffGrid[vi][ui + 1],
                                puffGrid[vi + 1][ui + 1], puffGrid[vi + 1][ui]);
                    }
                }
            }
            return List.copyOf(output);
        }

        static void firePlume(BufferBuilder b, Matrix4f m, VfxLayer l, int alpha, Vec3 camera) {
            // Keyed only by radius, since the plume does not depend on tick. Entries are never
            // removed.
            List<VolumeQuad> quads = PLUME_GEOMETRY.computeIfAbsent(l.radius,
                    radius -> buildPlume(l));
            List<VolumeQuad> visible = new ArrayList<>(quads.size() / 2);
            for (VolumeQuad q : quads) if (q.normal.m_82526_(camera.m_82546_(q.center)) > 0.0) visible.add(q);
            double sx2 = m.m00()*m.m00() + m.m01()*m.m01() + m.m02()*m.m02();
            double sy2 = m.m10()*m.m10() + m.m11()*m.m11() + m.m12()*m.m12();
            double sz2 = m.m20()*m.m20() + m.m21()*m.m21() + m.m22()*m.m22();
            visible.sort(Comparator.comparingDouble(q -> {
                Vec3 d = q.center.m_82546_(camera);
                return -(d.f_82479_ * d.f_82479_ * sx2
                        + d.f_82480_ * d.f_82480_ * sy2
                        + d.f_82481_ * d.f_82481_ * sz2);
            }));
            for (VolumeQuad q : visible) {
                emitVolumeVertex(b, m, q.a, alpha, l);
                emitVolumeVertex(b, m, q.b, alpha, l);
                emitVolumeVertex(b, m, q.c, alpha, l);
                emitVolumeVertex(b, m, q.d, alpha, l);
            }
        }

        static void emitVolumeVertex(BufferBuilder buffer, Matrix4f pose, VolumeVertex vertex, int alpha, VfxLayer layer) {
            // Mask layers tile the texture 6 times around and 3 times along, with v flipped, e.g.
            // v = 0.25 becomes 2.25.
            float u = layer.maskAlpha ? vertex.u * 6.0F : vertex.u;
            float v = layer.maskAlpha ? (1.0F - vertex.v) * 3.0F : vertex.v;
            buffer.m_252986_(pose, (float) vertex.point.f_82479_, (float) vertex.point.f_82480_, (float) vertex.point.f_82481_)
                    .m_6122_(vertex.shade, vertex.shade, vertex.shade, alpha).m_7421_(u, v).m_5752_();
        }

        static Vec3 puffUnit(float u, float v, int seed) {
            // Poles have sin(phi) = 0, so the radial factor is exactly 1 there; elsewhere it stays
            // between 0.845 and 1.155, and the seed shifts the lobes so copies differ.
            double phi = v * Math.PI;
            double theta = u * Math.PI * 2.0;
            double radial = 1.0 + Math.sin(phi) * (0.10 * Math.sin(theta * 5.0 + seed * 1.73) + 0.055 * Math.cos(theta * 9.0 - phi * 3.0 + seed));
            return new Vec3(Math.sin(phi) * Math.cos(theta) * radial, Math.cos(phi) * radial, Math.sin(phi) * Math.sin(theta) * radial);
        }

        static void flameTongue(BufferBuilder buffer, Matrix4f pose, VfxLayer layer, int alpha, Vec3 viewCenter) {
            // 24 by 12 quads gives 288 quads, or 1152 vertices; a1 reaches 1.0 on the last ring,
            // so the seam closes at the same angle as a0 = 0.
            int lengthSteps = 24;
            int radialSteps = 12;
            for (int li = 0; li < lengthSteps; li++) {
                for (int ri = 0; ri < radialSteps; ri++) {
                    float t0 = (float) li / lengthSteps;
                    float t1 = (float) (li + 1) / lengthSteps;
                    float a0 = (float) ri / radialSteps;
                    float a1 = (float) (ri + 1) / radialSteps;
                    tongueVertex(buffer, pose, layer, t0, a0, alpha);
                    tongueVertex(buffer, pose, layer, t1, a0, alpha);
                    tongueVertex(buffer, pose, layer, t1, a1, alpha);
                    tongueVertex(buffer, pose, layer, t0, a1, alpha);
                }
            }
        }

        static void tongueVertex(BufferBuilder buffer, Matrix4f pose, VfxLayer layer, float t, float radialT, int alpha) {
            Vec3 b0 = layer.beamControl.m_82546_(layer.beamStart).m_82490_(1.0F - t)
                    .m_82549_(layer.beamEnd.m_82546_(layer.beamControl).m_82490_(t)).m_82541_();
            Vec3 side = b0.m_82537_(new Vec3(0.0, 1.0, 0.0));
            // Falls back to the X axis when the direction lies along world up and the first side
            // vector would be near zero.
            if (side.m_82556_() < 1.0E-6) side = b0.m_82537_(new Vec3(1.0, 0.0, 0.0));
            side = side.m_82541_();
            Vec3 up = b0.m_82537_(side).m_82541_();
            // The weights (1-t)², 2t(1-t) and t² sum to 1, so the curve starts at beamStart, ends
            // at beamEnd and is only pulled toward beamControl.
            Vec3 point = layer.beamStart.m_82490_((1.0F - t) * (1.0F - t))
                    .m_82549_(layer.beamControl.m_82490_(2.0F * t * (1.0F - t)))
                    .m_82549_(layer.beamEnd.m_82490_(t * t));
            // The radius is zero at t = 0 and t = 1, so the tongue pinches to a point at both beam
            // ends; at t = 0.5 it is radius times 0.71, and the last factor thins the tail end.
            double bulge = layer.radius * Math.pow(Math.sin(Math.PI * t), 0.7) * (1.0 - 0.58 * t);
            double angle = radialT * Math.PI * 2.0;
            Vec3 position = point.m_82549_(side.m_82490_(Math.cos(angle) * bulge))
                    .m_82549_(up.m_82490_(Math.sin(angle) * bulge * layer.width));
            // Brightness runs from 0.73 on the lower half to full on top; at angle π/2 the shade
            // is 255, and below the middle it is 186.
            int shade = (int) (255.0 * (0.73 + 0.27 * Math.max(0.0, Math.sin(angle))));
            buffer.m_252986_(pose, (float) position.f_82479_, (float) position.f_82480_, (float) position.f_82481_)
                    .m_6122_(shade, shade, shade, alpha).m_7421_(t, radialT).m_5752_();
        }

        static void arrowHead(BufferBuilder buffer, Matrix4f pose, VfxLayer layer, int alpha) {
            double[][] outline = {{0.0, 0.65}, {0.38, -0.3}, {0.095, -0.08}, {0.065, -0.75}, {-0.065, -0.75}, {-0.095, -0.08}, {-0.38, -0.3}};
            double depth = layer.width * 0.5;
            // Side 1 swaps p0 and p1 so its faces wind the other way from side 0; both caps are
            // triangle fans around a centre pushed back to z = -0.08.
            for (int side = 0; side < 2; side++) {
                double x = side == 0 ? depth : -depth;
                Vec3 center = new Vec3(x, 0.0, -0.08).m_82490_(layer.radius);
                for (int i = 0; i < outline.length; i++) {
                    int next = (i + 1) % outline.length;
                    Vec3 p0 = new Vec3(x, outline[i][0], outline[i][1]).m_82490_(layer.radius);
                    Vec3 p1 = new Vec3(x, outline[next][0], outline[next][1]).m_82490_(layer.radius);
                    // The centre is sent twice, so each fan triangle fills a four-vertex slot as a
                    // degenerate quad.
                    arrowVertex(buffer, pose, center, alpha, side == 0 ? 1.0F : 0.80F);
                    arrowVertex(buffer, pose, side == 0 ? p0 : p1, alpha, side == 0 ? 1.0F : 0.80F);
                    arrowVertex(buffer, pose, side == 0 ? p1 : p0, alpha, side == 0 ? 1.0F : 0.80F);
                    arrowVertex(buffer, pose, center, alpha, side == 0 ? 1.0F : 0.80F);
                }
            }
            // Joins the two caps with one quad per outline edge; the index wraps, so the last edge
            // closes back to the tip.
            for (int i = 0; i < outline.length; i++) {
                int next = (i + 1) % outline.length;
                arrowVertex(buffer, pose, new Vec3(depth, outline[i][0], outline[i][1]).m_82490_(layer.radius), alpha, 0.70F);
                arrowVertex(buffer, pose, new Vec3(-depth, outline[i][0], outline[i][1]).m_82490_(layer.radius), alpha, 0.70F);
                arrowVertex(buffer, pose, new Vec3(-depth, outline[next][0], outline[next][1]).m_82490_(layer.radius), alpha, 0.70F);
                arrowVertex(buffer, pose, new Vec3(depth, outline[next][0], outline[next][1]).m_82490_(layer.radius), alpha, 0.70F);
            }
        }

        static void arrowVertex(BufferBuilder buffer, Matrix4f pose, Vec3 point, int alpha, float shade) {
            // Shade 1.0 gives 255, 0.80 gives 204 and 0.70 gives 178.
            int value = (int) (255.0F * shade);
            buffer.m_252986_(pose, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                    .m_6122_(value, value, value, alpha)
                    .m_7421_((float) (0.42 + ((point.f_82481_ + 0.75) / 1.4) * 0.12), (float) (0.5 - point.f_82480_ * 0.12)).m_5752_();
        }

        static void sphereVertex(BufferBuilder buffer, Matrix4f pose, Vec3 point, float u, float v, int alpha, VfxLayer layer) {
            // Near-complete spheres, 300° or more, get a brighter floor so their underside is less
            // dark.
            float floor = layer.arcDegrees >= 300.0F ? 0.67F : 0.38F;
            // Only alpha-blended spheres are lit from above: shade runs linearly from the floor at
            // y = -radius to 1.0 at the top, e.g. floor 0.38 at y = 0 gives 0.69, or 175.
            float shade = layer.meshType == VfxLayer.MeshType.SPHERE && layer.blend == VfxBlend.ALPHA
                    ? floor + (1.0F - floor) * (float) ((point.f_82480_ / layer.radius + 1.0) * 0.5) : 1.0F;
            int rgb = (int) (shade * 255.0F);
            buffer.m_252986_(pose, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                    .m_6122_(rgb, rgb, rgb, alpha).m_7421_(u, v).m_5752_();
        }

        static Vec3 sphere(VfxLayer layer, float u, float v) {
            double phi = v * Math.PI;
            double theta = u * Math.PI * 2.0;
            double radial = layer.radius;
            // The wobble applies only to near-complete spheres; the sin² weight is zero at the
            // poles, so they stay at exactly the radius, and elsewhere the radius stays within
            // ±16.5%.
            if (layer.meshType == VfxLayer.MeshType.SPHERE && layer.arcDegrees >= 300.0F) {
                double equator = Math.sin(phi) * Math.sin(phi);
                radial *= 1.0 + equator * (0.085 * Math.sin(theta * 5.0 + 0.70 * Math.sin(phi * 3.0))
                        + 0.055 * Math.sin(theta * 9.0 - phi * 4.0)
                        + 0.025 * Math.cos(theta * 13.0 + phi * 3.0));
            }
            return new Vec3(Math.sin(phi) * Math.cos(theta) * radial, Math.cos(phi) * radial, Math.sin(phi) * Math.sin(theta) * radial);
        }

        static int hemisphereAlpha(VfxLayer layer, int alpha, float latitudeT) {
            // Ground-anchored dense layers with this texture keep at least 55% alpha at both
            // edges, so the dome stays solid rather than fading at the rim.
            if (layer.anchor == VfxLayer.Anchor.GROUND && layer.texture.m_135815_().endsWith("/fire_rooms.png") && layer.denseSurface) {
                return (int) (alpha * (0.55 + 0.45 * Math.pow(Math.sin(latitudeT * Math.PI), 2.0)));
            }
            return rimAlpha(alpha, latitudeT);
        }

        static int rimAlpha(int alpha, float latitudeT) {
            // The eighth power makes the peak narrow: at latitude 0.5 alpha is full, at 0.25 it
            // falls to 10%, and at the edges to 4%.
            return (int) (alpha * (0.04 + 0.96 * Math.pow(Math.sin(latitudeT * Math.PI), 8.0)));
        }

        static Vec3 beam(VfxLayer layer, float t) {
            // A plain beam is straight, so beamControl has no effect here.
            if (layer.meshType == VfxLayer.MeshType.BEAM) return layer.beamStart.m_165921_(layer.beamEnd, t);
            return layer.beamStart.m_82490_((1.0F - t) * (1.0F - t))
                    .m_82549_(layer.beamControl.m_82490_(2.0F * t * (1.0F - t)))
                    .m_82549_(layer.beamEnd.m_82490_(t * t));
        }

        static Vec3 tangent(VfxLayer layer, float t) {
            // The tangent is not normalised, and for a curve it is a blend of two control-leg
            // directions weighted by (1-t) and t.
            return layer.meshType == VfxLayer.MeshType.BEAM
                    ? layer.beamEnd.m_82546_(layer.beamStart)
                    : layer.beamControl.m_82546_(layer.beamStart).m_82490_(1.0F - t)
                            .m_82549_(layer.beamEnd.m_82546_(layer.beamControl).m_82490_(t));
        }

        static Vec3 side(Vec3 tangent, Vec3 viewDirection) {
            Vec3 side = tangent.m_82537_(viewDirection);
            // Two fallbacks: world up when the tangent is parallel to the view direction, then a
            // fixed X axis when the tangent itself is near zero; the result always has unit
            // length.
            if (side.m_82556_() < 1.0E-8) side = tangent.m_82537_(new Vec3(0.0, 1.0, 0.0));
            if (side.m_82556_() < 1.0E-8) side = new Vec3(1.0, 0.0, 0.0);
            return side.m_82541_();
        }
    }

    static final class VfxLayer {
        public final MeshType meshType;
        public final ResourceLocation texture;
        public final int cols;
        public final int rows;
        public final int startTick;
        public final int lifeTicks;
        public final int repeat;
        public final int core;
        public final int mid;
        public final int edge;
        public final float fps;
        public final float pitch;
        public final float yaw;
        public final float roll;
        public final float spin;
        public final float radius;
        public final float arcDegrees;
        public final float width;
        public final float taper;
        public final float intensity;
        public final float posterize;
        public final float spreadRadius;
        public final float rotationJitter;
        public final float startJitter;
        public final Vec3 offset;
        public final Vec3 beamStart;
        public final Vec3 beamEnd;
        public final Curve scaleX, scaleY, scaleZ, alpha, erosion, uvScrollU, uvScrollV, rotation;
        public final Vec3 beamControl;
        public final boolean loopFlipbook;
        public final boolean loopLife;
        public final boolean hold;
        public final boolean soft;
        public final boolean faceForward;
        public final boolean yawForward;
        public final boolean denseSurface;
        public final boolean maskAlpha;
        public final VfxBlend blend;
        public final float softEdge;
        public final float saturation;
        public final int dark;
        public final Anchor anchor;

        public enum MeshType {
            BILLBOARD, BILLBOARD_AXIS_Y, CRESCENT, DISC, GROUND_DECAL, RING, CONE, CYLINDER, SPHERE, HEMISPHERE, BEAM, RIBBON, ARROW_HEAD,
            FIRE_PLUME, FIRE_COLUMN, FIRE_TORCH, FLAME_TONGUE, FIRE_FORM, FIRE_ARROWHEAD, FIRE_COIL,
            FIRE_PRESSURE, FIRE_PROJECTILE, FIRE_BOW, FIRE_STRING, FIRE_HAND_COLUMN, LAVA_POOL
        }
        public enum Anchor { WORLD, GROUND, RIGHT_HAND, LEFT_HAND, GATHER, AIMED_HAND, FORMATION, COLUMN }

        /**
         * Copies every builder field once, so a built layer does not change when the builder is
         * reused.
         */
        VfxLayer(Builder b) {
            this.meshType = b.meshType; this.texture = b.texture;
            this.cols = b.cols; this.rows = b.rows; this.fps = b.fps;
            this.startTick = b.startTick; this.lifeTicks = b.lifeTicks; this.offset = b.offset;
            this.pitch = b.pitch; this.yaw = b.yaw; this.roll = b.roll; this.spin = b.spin;
            this.radius = b.radius; this.arcDegrees = b.arcDegrees; this.width = b.width; this.taper = b.taper;
            this.scaleX = b.scaleX; this.scaleY = b.scaleY; this.scaleZ = b.scaleZ; this.alpha = b.alpha;
            this.erosion = b.erosion; this.uvScrollU = b.uvScrollU; this.uvScrollV = b.uvScrollV;
            this.core = b.core; this.mid = b.mid; this.edge = b.edge; this.intensity = b.intensity;
            this.posterize = b.posterize; this.repeat = b.repeat; this.spreadRadius = b.spreadRadius;
            this.rotationJitter = b.rotationJitter; this.startJitter = b.startJitter;
            this.beamStart = b.beamStart; this.beamEnd = b.beamEnd; this.rotation = b.rotation; this.beamControl = b.beamControl;
            this.loopFlipbook = b.loopFlipbook; this.loopLife = b.loopLife; this.hold = b.hold;
            this.soft = b.soft;
            this.faceForward = b.faceForward; this.yawForward = b.yawForward; this.denseSurface = b.denseSurface;
            this.maskAlpha = b.maskAlpha; this.blend = b.blend; this.softEdge = b.softEdge;
            this.saturation = b.saturation; this.dark = b.dark; this.anchor = b.anchor;
        }

        public static Builder builder(MeshType meshType, String texturePath) {
            // A path such as "fire_rooms" resolves to textures/vfx/fire_rooms.png in this
            // namespace, which is the suffix hemisphereAlpha checks for.
            return new Builder(meshType, new ResourceLocation("jujutsucraftaddon", "textures/vfx/" + texturePath + ".png"));
        }

        public static final class Builder {
            final MeshType meshType;
            final ResourceLocation texture;
            int cols = 1; int rows = 1; int startTick; int lifeTicks = 20; int repeat = 1;
            float fps; float pitch; float yaw; float roll; float spin;
            float radius = 1.0F; float arcDegrees = 180.0F; float width = 0.4F; float taper = 1.0F;
            int core = 0xFFFFF6D0; int mid = 0xFFFFD23A; int edge = 0xFFE8401A;
            float intensity = 1.0F; float posterize; float spreadRadius; float rotationJitter; float startJitter;
            Vec3 offset = Vec3.f_82478_;
            Vec3 beamStart = Vec3.f_82478_; Vec3 beamEnd = new Vec3(0.0, 1.0, 0.0);
            Curve scaleX = Curve.constant(1.0F), scaleY = Curve.constant(1.0F), scaleZ = Curve.constant(1.0F);
            Curve alpha = Curve.constant(1.0F), erosion = Curve.constant(0.0F);
            Curve uvScrollU = Curve.constant(0.0F), uvScrollV = Curve.constant(0.0F);
            VfxBlend blend = VfxBlend.ADDITIVE;
            float softEdge;
            float saturation = 1.0F;
            int dark = 0xFF8A0A00;
            boolean darkExplicit;
            Vec3 beamControl = new Vec3(0.0, 1.0, 1.0);
            boolean loopFlipbook = true; boolean loopLife; boolean hold; boolean soft;
            boolean faceForward; boolean yawForward; boolean denseSurface; boolean maskAlpha;
            Anchor anchor = Anchor.WORLD;
            Curve rotation = Curve.constant(0.0F);

            Builder(MeshType meshType, ResourceLocation texture) {
                this.meshType = meshType; this.texture = texture;
            }

            public Builder flipbook(int cols, int rows, float fps) {
                this.cols = cols; this.rows = rows; this.fps = fps; return this;
            }

            public Builder oneShot() { this.loopFlipbook = false; return this; }

            public Builder loop() { this.loopLife = true; return this; }

            public Builder hold() { this.hold = true; return this; }

            /**
             * Resets posterize to zero, so posterize() must come after soft() to take effect; a
             * later softEdge() also overrides the 1.0 set here.
             */
            public Builder soft() { this.soft = true; this.softEdge = 1.0F; this.posterize = 0.0F; return this; }

            public Builder softEdge(float edge) {
                this.softEdge = edge; return this;
            }

            public Builder saturation(float value) {
                this.saturation = value; return this;
            }

            public Builder blend(VfxBlend blend) { this.blend = blend; return this; }

            public Builder dark(int colour) {
                // Marks the tone as explicit so a later colors() call will not derive a new one
                // from the edge colour.
                this.dark = colour; this.darkExplicit = true; return this;
            }

            public Builder faceForward() { this.faceForward = true; return this; }

            public Builder yawForward() { this.yawForward = true; return this; }

            public Builder anchor(Anchor anchor) { this.anchor = anchor; return this; }

            public Builder denseSurface() { this.denseSurface = true; return this; }

            public Builder maskAlpha() { this.maskAlpha = true; return this; }

            public Builder rotation(Curve degrees) { this.rotation = degrees; return this; }

            public Builder ribbon(Vec3 start, Vec3 control, Vec3 end) {
                this.beamStart = start; this.beamControl = control; this.beamEnd = end; return this;
            }

            public Builder timing(int start, int life) { this.startTick = start; this.lifeTicks = life; return this; }

            public Builder offset(double x, double y, double z) { this.offset = new Vec3(x, y, z); return this; }

            public Builder rotation(float pitch, float yaw, float roll, float spin) {
                this.pitch = pitch; this.yaw = yaw; this.roll = roll; this.spin = spin; return this;
            }

            public Builder geometry(float radius, float arcDegrees, float width, float taper) {
                this.radius = radius; this.arcDegrees = arcDegrees; this.width = width; this.taper = taper; return this;
            }

            public Builder beam(Vec3 start, Vec3 end) { this.beamStart = start; this.beamEnd = end; return this; }

            public Builder scale(Curve uniform) {
                this.scaleX = uniform; this.scaleY = uniform; this.scaleZ = uniform; return this;
            }

            public Builder scale(Curve x, Curve y, Curve z) {
                this.scaleX = x; this.scaleY = y; this.scaleZ = z; return this;
            }

            public Builder alpha(Curve alpha) { this.alpha = alpha; return this; }

            public Builder erosion(Curve erosion) { this.erosion = erosion; return this; }

            public Builder scroll(Curve u, Curve v) { this.uvScrollU = u; this.uvScrollV = v; return this; }

            public Builder colors(int core, int mid, int edge, float intensity) {
                this.core = core; this.mid = mid; this.edge = edge; this.intensity = intensity;
                // Unless dark() was called first, this overwrites the dark tone, so dark() sticks
                // only when set explicitly; the alpha byte of the edge is kept and each channel is
                // cut by integer math, e.g. 200 becomes 120.
                if (!darkExplicit) {
                    // Unless set explicitly, the dark tone is the edge colour at 60% brightness
                    int r = (edge >> 16) & 255, g = (edge >> 8) & 255, bl = edge & 255;
                    this.dark = (edge & 0xFF000000) | ((r * 3 / 5) << 16) | ((g * 3 / 5) << 8) | (bl * 3 / 5);
                }
                return this;
            }

            public Builder posterize(float levels) { this.posterize = levels; return this; }

            public Builder repeat(int count, float radius, float rotationJitter, float startJitter) {
                this.repeat = count; this.spreadRadius = radius;
                this.rotationJitter = rotationJitter; this.startJitter = startJitter;
                return this;
            }

            public VfxLayer build() {
                // A layer needs at least one flipbook cell, one tick of life and one copy;
                // softEdge must lie in 0 to 1, and the two facing modes cannot both be set;
                // rotationJitter is left unchecked.
                if (cols < 1 || rows < 1 || lifeTicks < 1 || repeat < 1 || startTick < 0
                        || fps < 0.0F || width <= 0.0F || radius <= 0.0F || taper < 0.0F
                        || intensity < 0.0F || spreadRadius < 0.0F || startJitter < 0.0F
                        || posterize < 0.0F || softEdge < 0.0F || softEdge > 1.0F
                        || saturation < 0.0F || blend == null || anchor == null
                        || (faceForward && yawForward)) {
                    throw new IllegalArgumentException("invalid VFX layer");
                }
                return new VfxLayer(this);
            }
        }
    }

    /**
     * Одна анимационная кривая: ключи времени 0…1, значения, easing на каждый сегмент.
     */
    static final class Curve {
        public enum Easing { LINEAR, EASE_OUT_QUAD, EASE_OUT_CUBIC, EASE_IN_CUBIC, EASE_OUT_EXPO,
            EASE_OUT_BACK, EASE_IN_OUT_SINE, STEP }

        final float[] times;
        final float[] values;
        final Easing[] easings;

        Curve(float[] times, float[] values, Easing[] easings) {
            // The arrays are cloned so the varargs source and other curves cannot change this one.
            // ease() returns a new curve and leaves this one as it was.
            this.times = times.clone();
            this.values = values.clone();
            this.easings = easings.clone();
        }

        /** {@code of(0, 0, 0.5, 1, 1, 0)} — пары (время, значение) через varargs. */
        public static Curve of(float... tv) {
            // Times must be finite, within 0…1 and strictly increasing. That keeps the segment
            // width in at() nonzero.
            if (tv.length < 2 || (tv.length & 1) != 0) {
                throw new IllegalArgumentException("time/value pairs required");
            }
            float[] t = new float[tv.length / 2];
            float[] v = new float[t.length];
            Easing[] e = new Easing[t.length];
            for (int i = 0; i < t.length; i++) {
                t[i] = tv[i * 2];
                v[i] = tv[i * 2 + 1];
                e[i] = Easing.LINEAR;
                if (!Float.isFinite(t[i]) || !Float.isFinite(v[i]) || t[i] < 0.0F || t[i] > 1.0F
                        || i > 0 && t[i] <= t[i - 1]) {
                    throw new IllegalArgumentException("finite values and ordered times 0..1 required");
                }
            }
            return new Curve(t, v, e);
        }

        public static Curve constant(float value) {
            return of(0.0F, value);
        }

        /** Easing сегмента, заканчивающегося ключом {@code destinationKey}. */
        public Curve ease(int destinationKey, Easing easing) {
            Easing[] copy = easings.clone();
            copy[destinationKey] = easing;
            return new Curve(times, values, copy);
        }

        public float at(float time) {
            // Before the first key the first value holds, and past the last key the last value
            // holds. So a single-key curve from constant() returns its value at every time.
            if (time <= times[0]) return values[0];
            for (int i = 1; i < times.length; i++) {
                if (time <= times[i]) {
                    float u = Mth.m_14036_((time - times[i - 1]) / (times[i] - times[i - 1]), 0.0F, 1.0F);
                    u = switch (easings[i]) {
                        case LINEAR -> u;
                        case EASE_OUT_QUAD -> 1.0F - (1.0F - u) * (1.0F - u);
                        case EASE_OUT_CUBIC -> 1.0F - (float) Math.pow(1.0F - u, 3.0D);
                        case EASE_IN_CUBIC -> u * u * u;
                        case EASE_OUT_EXPO -> u >= 1.0F ? 1.0F : 1.0F - (float) Math.pow(2.0D, -10.0F * u);
                        case EASE_OUT_BACK -> {
                            float c1 = 1.70158F;
                            float c3 = 2.70158F;
                            // This easing overshoots the target. At u = 0.5 it gives about 1.088,
                            // so the value briefly passes values[i].
                            yield 1.0F + c3 * (float) Math.pow(u - 1.0F, 3.0D)
                                    + c1 * (u - 1.0F) * (u - 1.0F);
                        }
                        case EASE_IN_OUT_SINE -> (1.0F - (float) Math.cos(Math.PI * u)) * 0.5F;
                        case STEP -> u >= 1.0F ? 1.0F : 0.0F;
                    };
                    return Mth.m_14179_(u, values[i - 1], values[i]);
                }
            }
            return values[values.length - 1];
        }
    }

    /**
     * Экранные эффекты. Эффекты пишут только значения этих полей, {@link #apply} передаёт их в
     * uniform'ы шейдера. Intensity-поля смешиваются через max (несколько одновременных источников
     * не перетирают друг друга); {@code *Ticks>0} держит эффект столько тиков; распад — по тикам
     * в {@link #tick}.
     */
    static final class ScreenFx {
        static float flashAlpha;
        static float tintAlpha;
        static float darken;
        static float vignette;
        static float blur;
        static float lines;
        static float invertStrength;
        static float impactFrame;
        static float chromatic;
        static int flashColor = 0xFFFFFF;
        static int vignetteColor = 0x8A0A00;
        static int tintTicks;
        static int invertTicks;
        static int impactTicks;
        /** Мировая точка, относительно которой считаются radial blur и chromatic aberration. */
        static Vec3 focus;
        static boolean preview;
        /** Импульс выставлен в этом тике; следующий тик пропускает затухание. */
        static boolean freshImpact;
        static float impactFocusStrength;
        static float impactFocusNear;

        public static void reset() {
            chromatic = impactFrame = invertStrength = lines = blur = vignette = darken = tintAlpha = flashAlpha = 0.0F;
            impactTicks = invertTicks = tintTicks = 0;
            focus = null;
            preview = freshImpact = false;
            impactFocusNear = impactFocusStrength = 0.0F;
        }

        public static boolean failed() { return false; }

        /** Есть ли активные визуальные импульсы. */
        public static boolean active() {
            // Inversion and the impact frame count as active through their tick counters, not
            // their strength.
            return flashAlpha > 0.001F || tintAlpha > 0.001F || darken > 0.001F || vignette > 0.001F
                    || blur > 0.001F || lines > 0.001F || invertTicks > 0 || impactTicks > 0
                    || chromatic > 0.001F;
        }

        public static void preview(float impactTick) {
            reset();
            preview = true;
            applyImpact(sampleImpact(impactTick), null, 1.0F, 1.0F);
        }

        public record ImpactAccent(float inversion, float flash, float darkness, float edge,
                                   float aberration, float radial) {}

        public static ImpactAccent sampleImpact(float tick) {
            if (!Float.isFinite(tick)) {
                return new ImpactAccent(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
            }
            // The schedule is in ticks. Inversion is on for ticks 1–2 and 23–25. Radial blur
            // starts at 0.85 on tick 26 and falls linearly to 0 by tick 46, so tick 36 gives
            // 0.425. Aberration falls from 0.02 to 0 over ticks 26–36.
            float inversion = tick >= 1.0F && tick < 3.0F || tick >= 23.0F && tick < 26.0F ? 1.0F : 0.0F;
            float flash = 0.0F;
            // erupt rises smoothly from 0 at tick 26 to 1 at tick 29. It stays at 1 until tick 95,
            // then falls back to 0 by tick 105. Darkness peaks at 0.18 and the edge at 0.28 (0.1 +
            // 0.18).
            float erupt = smooth((tick - 26.0F) / 3.0F) * (1.0F - smooth((tick - 95.0F) / 10.0F));
            float darkness = Math.max(flash, tick >= 4.0F && tick < 100.0F ? 0.18F * erupt : 0.0F);
            float radial = tick - 26.0F >= 0.0F && tick - 26.0F < 20.0F
                    ? 0.85F * (1.0F - (tick - 26.0F) / 20.0F) : 0.0F;
            float aberration = tick - 26.0F >= 0.0F && tick - 26.0F < 10.0F
                    ? 0.02F * (1.0F - (tick - 26.0F) / 10.0F) : 0.0F;
            return new ImpactAccent(inversion, flash, darkness,
                    tick >= 4.0F && tick < 105.0F ? 0.1F + 0.18F * erupt : 0.0F,
                    aberration, radial);
        }

        static void applyImpact(ImpactAccent accent, Vec3 focusPoint, float nearness, float visibility) {
            flashColor = 0xFFF0C8;
            flashAlpha = accent.flash * visibility;
            invertStrength = accent.inversion * visibility;
            // A single tick of inversion keeps apply() emitting Invert until the next decay tick.
            invertTicks = invertStrength > 0.0F ? 1 : 0;
            darken = accent.darkness * visibility;
            vignette = accent.edge * visibility;
            vignetteColor = 0x721606;
            chromatic = accent.aberration * nearness;
            blur = accent.radial * nearness;
            focus = focusPoint;
            impactFrame = 0.0F;
            impactTicks = 0;
        }

        public static void impactAccent(float tick, Vec3 point, float distance, float visibility) {
            // While a preview is shown, live accents are ignored until reset() clears the preview
            // flag.
            if (preview) return;
            // The distance argument is clamped to 0…1 and scales only the aberration and radial
            // blur, not the flash, darkness or edge.
            float nearness = clamp(distance);
            ImpactAccent accent = sampleImpact(tick);
            float distortion = Math.max(accent.aberration, accent.radial) * nearness;
            // The first accent after a client tick replaces the whole state through applyImpact.
            // Later accents in the same tick only raise each field by max, so the strongest source
            // wins per field.
            if (!freshImpact) {
                applyImpact(accent, point, nearness, visibility);
                impactFocusStrength = distortion;
                impactFocusNear = nearness;
            } else {
                flashAlpha = Math.max(flashAlpha, accent.flash * visibility);
                invertStrength = Math.max(invertStrength, accent.inversion * visibility);
                invertTicks = invertStrength > 0.0F ? 1 : 0;
                darken = Math.max(darken, accent.darkness * visibility);
                vignette = Math.max(vignette, accent.edge * visibility);
                chromatic = Math.max(chromatic, accent.aberration * nearness);
                blur = Math.max(blur, accent.radial * nearness);
                // The focus moves to the accent with the strongest distortion. Ties go to the
                // greater nearness, then to the lower coordinates by before(), so several sources
                // in one tick give the same focus whatever order they are applied in.
                if (distortion > impactFocusStrength
                        || distortion == impactFocusStrength && (nearness > impactFocusNear
                        || nearness == impactFocusNear && before(point, focus))) {
                    focus = point;
                    impactFocusStrength = distortion;
                    impactFocusNear = nearness;
                }
            }
            freshImpact = true;
        }

        /**
         * Ties are broken by the first coordinate, then the second, then the third. A null
         * candidate never wins, and a null current always loses.
         */
        static boolean before(Vec3 candidate, Vec3 current) {
            if (candidate == null) return false;
            if (current == null) return true;
            int order = Double.compare(candidate.f_82479_, current.f_82479_);
            if (order == 0) order = Double.compare(candidate.f_82480_, current.f_82480_);
            if (order == 0) order = Double.compare(candidate.f_82481_, current.f_82481_);
            return order < 0;
        }

        static boolean takeFreshImpact() {
            boolean sampled = freshImpact;
            freshImpact = false;
            return sampled;
        }

        public static void previewCharge(float tick) { previewCharge(tick, null); }

        public static void previewCharge(float tick, Vec3 handPoint) {
            reset();
            preview = true;
            // Darken and vignette ramp linearly and reach their 0.28 cap when tick equals
            // chargeTick(30). At half that tick they are 0.14.
            darken = Math.min(0.28F, tick / FugaTimeline.chargeTick(30) * 0.28F);
            vignette = Math.min(0.28F, tick / FugaTimeline.chargeTick(30) * 0.28F);
            vignetteColor = 0x721606;
            if (tick >= 130.0F && tick <= 130.0F) {
                lines = 0.12F;
                blur = 0.08F;
                focus = handPoint;
            }
        }

        public static void flash(int rgb, float alpha) {
            flashColor = rgb;
            flashAlpha = Math.max(flashAlpha, clamp(alpha));
        }

        public static void impactFrame(float alpha, int ticks) {
            impactFrame = Math.max(impactFrame, clamp(alpha));
            impactTicks = Math.max(impactTicks, ticks);
        }

        public static void chromatic(Vec3 point, float amount) {
            focus = point;
            chromatic = Math.max(chromatic, Math.max(0.0F, amount));
        }

        public static void tint(float alpha, int ticks) {
            tintAlpha = Math.max(tintAlpha, clamp(alpha));
            tintTicks = Math.max(tintTicks, ticks);
        }

        public static void invert(int ticks) { invert(1.0F, ticks); }

        public static void invert(float strength, int ticks) {
            if (strength <= 0.0F || ticks <= 0) {
                return;
            }
            invertStrength = Math.max(invertStrength, clamp(strength));
            invertTicks = Math.max(invertTicks, ticks);
        }

        public static void darken(float amount) { darken = Math.max(darken, clamp(amount)); }

        public static void vignette(int rgb, float amount) {
            vignetteColor = rgb;
            vignette = Math.max(vignette, clamp(amount));
        }

        public static void radialBlur(Vec3 center, float amount) {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
            if (mc.f_91074_ == null || center == null) {
                return;
            }
            // Proximity falls linearly to zero at 120 blocks, using the m_82554_ result as
            // distance. At 60 the blur is half the requested amount.
            float proximity = (float) Math.max(0.0D,
                    1.0D - mc.f_91074_.m_20182_().m_82554_(center) / 120.0D);
            focus = center;
            blur = Math.max(blur, clamp(amount) * proximity);
        }

        public static void speedLines(float amount) { lines = Math.max(lines, clamp(amount)); }

        static float clamp(float value) { return Math.max(0.0F, Math.min(1.0F, value)); }
        static float smooth(float value) {
            float t = clamp(value);
            return t * t * (3.0F - 2.0F * t);
        }

        /** Затухание импульсов раз в клиентский тик; в превью и на паузе значения держатся. */
        @SubscribeEvent
        public static void tick(TickEvent.ClientTickEvent event) {
            if (event.phase != TickEvent.Phase.END) {
                return;
            }
            Minecraft mc = Minecraft.m_91087_();
            // With f_91073_ null, all state is cleared so nothing carries into the next world.
            if (mc.f_91073_ == null) {
                reset();
                return;
            }
            if (preview || mc.m_91104_()) {
                return;
            }
            // An accent set since the last tick is shown for one full tick before it decays. The
            // flag is cleared here, so the next accent starts a new overwrite.
            if (takeFreshImpact()) {
                return;
            }
            // These factors are per tick. Darken 0.28 becomes about 0.20 after one tick and about
            // 0.105 after three. Flash keeps only a tenth each tick.
            flashAlpha *= 0.1F;
            darken *= 0.72F;
            vignette *= 0.72F;
            blur *= 0.86F;
            lines *= 0.65F;
            chromatic *= 0.86F;
            // A counter of n keeps its alpha for n ticks. The alpha is zeroed on the tick after
            // the counter reaches 0.
            if (tintTicks > 0) {
                tintTicks--;
            } else {
                tintAlpha = 0.0F;
            }
            if (invertTicks > 0) {
                invertTicks--;
            } else {
                invertStrength = 0.0F;
            }
            if (impactTicks > 0) {
                impactTicks--;
            } else {
                impactFrame = 0.0F;
            }
        }

        public static void drawOverlay(GuiGraphics graphics) {}

        /** Передаёт состояние в uniform'ы; фокус проецируется в экранные координаты 0..1. */
        public static void apply(EffectInstance shader, Matrix4f view, Vec3 camera) {
            float[] flash = color(flashColor, flashAlpha);
            float[] tint = color(0xE02A00, tintAlpha);
            float[] vig = color(vignetteColor, vignette);
            shader.m_108960_("ScreenFlash").m_5805_(flash[0], flash[1], flash[2], flash[3]);
            shader.m_108960_("ScreenTint").m_5805_(tint[0], tint[1], tint[2], tint[3]);
            shader.m_108960_("VignetteColor").m_5805_(vig[0], vig[1], vig[2], vig[3]);
            shader.m_108960_("Darken").m_5985_(darken);
            shader.m_108960_("Invert").m_5985_(invertTicks > 0 ? invertStrength : 0.0F);
            shader.m_108960_("RadialBlur").m_5985_(blur);
            shader.m_108960_("SpeedLines").m_5985_(lines);
            shader.m_108960_("ImpactFrame").m_5985_(impactTicks > 0 ? impactFrame : 0.0F);
            shader.m_108960_("Chromatic").m_5985_(chromatic);
            float sx = 0.5F;
            float sy = 0.5F;
            if (focus != null && view != null && camera != null) {
                Vector4f p = new Vector4f((float) (focus.f_82479_ - camera.f_82479_),
                        (float) (focus.f_82480_ - camera.f_82480_), (float) (focus.f_82481_ - camera.f_82481_), 1.0F);
                // The copy keeps the shared projection matrix unchanged. The point is
                // camera-relative, so only the view rotation and projection apply.
                new Matrix4f(RenderSystem.getProjectionMatrix()).mul(view).transform(p);
                // A w near zero or negative means the point is at or behind the camera plane, so
                // the focus stays at screen centre. Otherwise clip space −1…1 maps to 0…1: x = −1
                // gives 0, x = 0 gives 0.5.
                if (p.w > 0.0001) {
                    sx = clamp(p.x / p.w * 0.5F + 0.5F);
                    sy = clamp(p.y / p.w * 0.5F + 0.5F);
                }
            }
            shader.m_108960_("ScreenFocus").m_7971_(sx, sy);
        }

        /**
         * Each channel is scaled to 0…1. For example, 0xFFF0C8 gives about (1.0, 0.941, 0.784).
         */
        static float[] color(int rgb, float alpha) {
            return new float[]{(rgb >> 16 & 0xff) / 255.0F, (rgb >> 8 & 0xff) / 255.0F, (rgb & 0xff) / 255.0F, alpha};
        }
    }

    static final class VfxInstance {
        public final VfxEffect effect;
        public final long seed;
        final Vec3 anchor;
        final Vec3 forward;
        Function<Float, Vec3> anchorSupplier, forwardSupplier;
        Function<Float, Span> spanSupplier;
        /** Опциональный внешний источник времени. */
        Function<Float, Float> timeSupplier;
        BooleanSupplier alive = () -> true;
        double startTime;
        Float frozenTime;
        Float fixedGeometryTime;
        float visualPhase;
        boolean removed;
        boolean persistent;
        public float scale = 1.0F;
        ParticleSystem particles;

        /** Статически размещённая геометрия. */
        public VfxInstance(VfxEffect effect, Vec3 anchor, Vec3 forward, long seed) {
            this.effect = Objects.requireNonNull(effect);
            this.anchor = anchor;
            this.forward = forward;
            this.seed = seed;
            this.startTime = worldTime();
        }

        static double worldTime() {
            // Время эффекта — тики мира; без мира 0.
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
            return mc == null || mc.f_91073_ == null ? 0.0D : mc.f_91073_.m_46467_();
        }

        /** Следовать за координатами источника. Функция получает частичный тик кадра. */
        public VfxInstance follow(Function<Float, Vec3> anchorOf, Function<Float, Vec3> forwardOf) {
            this.anchorSupplier = anchorOf;
            this.forwardSupplier = forwardOf;
            this.spanSupplier = null;
            return this;
        }

        /**
         * Отрезок от {@code from} до {@code to}: центр служит якорем кадра, разность — его размахом.
         */
        public record Span(Vec3 from, Vec3 to, Vec3 facing) {
            public Span(Vec3 from, Vec3 to) { this(from, to, null); }
            /**
             * For example, from (0,0,0) to (4,0,2) gives the centre (2,0,1) and the delta (4,0,2).
             */
            public Vec3 center() { return from.m_82549_(to).m_82490_(0.5D); }
            public Vec3 delta() { return to.m_82546_(from); }
        }
        public record Frame(Vec3 anchor, Vec3 forward, Vec3 span) {}

        public VfxInstance followSpan(Function<Float, Span> span, Function<Float, Vec3> forwardOf) {
            this.spanSupplier = Objects.requireNonNull(span);
            this.forwardSupplier = forwardOf;
            return this;
        }

        public Frame frame(float rot) {
            Vec3 baseForward = forwardSupplier == null ? forward : forwardSupplier.apply(rot);
            // A span supplier overrides the anchor supplier, and a non-null facing overrides the
            // forward. follow() clears the span, but followSpan() leaves the anchor supplier in
            // place.
            if (spanSupplier != null) {
                Span source = spanSupplier.apply(rot);
                return new Frame(source.center(), source.facing() == null ? baseForward : source.facing(),
                        source.delta());
            }
            return new Frame(anchorSupplier == null ? anchor : anchorSupplier.apply(rot),
                    baseForward, Vec3.f_82478_);
        }

        /** Показывать эффект, пока {@code condition} истинно. */
        public VfxInstance whileAlive(BooleanSupplier condition) { this.alive = condition; return this; }

        /** Эффект без таймаута до явного {@link #remove}. */
        public VfxInstance persistent() { this.persistent = true; return this; }

        /** Uniform geometric scale. */
        public VfxInstance scaled(float value) { this.scale = value; return this; }

        /** Положение текущего кадра. */
        public Vec3 anchor(float rot) { return frame(rot).anchor(); }

        /** Ориентация текущего кадра. */
        public Vec3 forward(float rot) { return frame(rot).forward(); }

        /** Перенастроить прошедшее время экземпляра в тиках. */
        public VfxInstance seek(float time) { this.startTime = worldTime() - time; return this; }

        /** Внешний источник времени экземпляра. */
        public VfxInstance followTime(Function<Float, Float> clock) {
            this.timeSupplier = Objects.requireNonNull(clock);
            return this;
        }

        /** Fix the time used for geometry. */
        public VfxInstance geometryAt(float time) {
            if (!Float.isFinite(time) || time < 0.0F) {
                throw new IllegalArgumentException("finite nonnegative geometry time required");
            }
            fixedGeometryTime = time;
            return this;
        }

        /** Shift material timing by an offset. */
        public VfxInstance visualPhase(float offset) {
            if (!Float.isFinite(offset)) {
                throw new IllegalArgumentException("finite visual phase required");
            }
            visualPhase = offset;
            return this;
        }

        public float paintTime(float baseTime) {
            // Visual phase shifts material time, floored at 0. A base of 3 with a phase of −5
            // gives 0.
            return Math.max(0.0F, baseTime + visualPhase);
        }

        public float geometryTime(float baseTime) {
            // A fixed geometry time ignores both the base time and the visual phase.
            return fixedGeometryTime == null ? paintTime(baseTime) : fixedGeometryTime;
        }

        /** Задержать эффект в заданной фазе. */
        public void freeze(float time) {
            if (!Float.isFinite(time) || time < 0.0F) {
                throw new IllegalArgumentException("finite nonnegative time required");
            }
            this.frozenTime = time;
        }

        /** Возобновить с замороженной фазы. */
        public void unfreeze() {
            // The start time is rebased so time() continues from the frozen phase instead of
            // jumping to the world clock.
            if (frozenTime != null) { startTime = worldTime() - frozenTime; frozenTime = null; }
        }

        /** Прошедшее время экземпляра в тиках. */
        public float time(float rot) {
            // Time sources take precedence in this order: frozen phase, then the external clock,
            // then world ticks plus the partial tick. seek() only has an effect when neither of
            // the first two is set.
            if (frozenTime != null) return frozenTime;
            if (timeSupplier != null) return timeSupplier.apply(rot);
            return (float) (worldTime() - startTime) + rot;
        }

        public boolean frozen() { return frozenTime != null; }

        /** Эффект может быть удалён: закончил lifetime или условие {@code alive} стало ложным. */
        public boolean finished(float rot) {
            // remove() and a false alive() always end the effect. Persistent or frozen instances
            // never time out on lengthTicks.
            return removed || !alive.getAsBoolean()
                    || !persistent && frozenTime == null && time(rot) >= effect.lengthTicks();
        }

        /** Снять с очереди со следующим кадром рендера. */
        public void remove() { this.removed = true; }

        public ParticleSystem particles() {
            // The particle system is created on first use and then reused for this instance.
            if (particles == null) particles = new ParticleSystem(this);
            return particles;
        }
    }

    static final class VfxBloom {
        static PostChain chain;
        static PostPass composite;
        static PostPass thresholdPass;
        static RenderTarget source;
        static ClientLevel lastLevel;
        static Matrix4f view;
        static int width;
        static int height;
        static boolean failed;
        static boolean stencil;

        /** Disabled by default. Enable with -Dvfxjjkuaddon.postdiagnostics=true to dump
         * before/vfx/distort/scene/after PNGs into fuga-post-diagnostics/&lt;timestamp&gt;/
         * for the first three frames. */
        static final boolean POST_DIAGNOSTICS = Boolean.getBoolean("vfxjjkuaddon.postdiagnostics");
        static int diagnosticFrame;
        static Path diagnosticRoot;

        public static float bloomStrength = 1.2F;
        public static float bloomThreshold = 0.6F;
        public static float exposure = 1.0F;
        public static float saturation = 1.0F;

        public static boolean available() {
            return chain != null && !failed;
        }

        @SubscribeEvent
        public static void tick(TickEvent.ClientTickEvent event) {
            if (event.phase != TickEvent.Phase.END) {
                return;
            }
            VfxManager.tick();
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            // A new or absent level drops the chain, the failure flag and the old view matrix, so
            // none of them carry into another world.
            if (level != lastLevel) {
                close();
                failed = false;
                view = null;
                lastLevel = level;
            }
        }

        @SubscribeEvent
        public static void render(RenderLevelStageEvent event) {
            // The view matrix is copied at AFTER_PARTICLES and reused at AFTER_LEVEL. Until a copy
            // exists, AFTER_LEVEL draws nothing.
            if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
                view = new Matrix4f(event.getPoseStack().m_85850_().m_252922_());
                return;
            }
            if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || view == null || (!VfxManager.active(event.getPartialTick()) && !ScreenFx.active())) {
                return;
            }
            Minecraft mc = Minecraft.m_91087_();
            RenderTarget main = mc.m_91385_();
            if (mc.f_91073_ == null || main.f_83915_ < 1 || main.f_83916_ < 1) {
                return;
            }
            if (failed) {
                main.m_83947_(true);
                VfxManager.render(event.getPartialTick(), event.getCamera().m_90583_(), view);
                return;
            }
            try {
                // The chain is tied to one main target, so it is rebuilt whenever that target
                // object or its stencil setting changes, not just its size.
                if (chain == null || source != main || stencil != main.isStencilEnabled()) {
                    initialize(mc, main);
                }
                if (width != main.f_83915_ || height != main.f_83916_) {
                    resize(main.f_83915_, main.f_83916_);
                }
                // Only the first three frames are dumped. The counter advances once per frame,
                // after all five images are written.
                boolean diagnose = POST_DIAGNOSTICS && diagnosticFrame < 3;
                if (diagnose) {
                    dumpTarget(main, "before");
                }
                RenderTarget vfx = chain.m_110036_("vfx");
                // Cleared to transparent black so only this frame's effects reach the composite.
                vfx.m_83931_(0.0F, 0.0F, 0.0F, 0.0F);
                vfx.m_83954_(Minecraft.f_91002_);
                vfx.m_83945_(main);
                vfx.m_83947_(true);
                VfxManager.render(event.getPartialTick(), event.getCamera().m_90583_(), view);
                RenderTarget distort = chain.m_110036_("distort");
                distort.m_83931_(0.5F, 0.5F, 0.0F, 0.0F);
                distort.m_83954_(Minecraft.f_91002_);
                distort.m_83945_(main);
                distort.m_83947_(true);
                VfxManager.render(event.getPartialTick(), event.getCamera().m_90583_(), view, VfxBlend.DISTORTION);
                if (diagnose) {
                    dumpTarget(vfx, "vfx");
                    dumpTarget(distort, "distort");
                }
                // Negative tunables are clamped to zero before they reach the shader.
                composite.m_110074_().m_108960_("BloomStrength").m_5985_(Math.max(0.0F, bloomStrength));
                composite.m_110074_().m_108960_("Exposure").m_5985_(Math.max(0.0F, exposure));
                composite.m_110074_().m_108960_("Saturation").m_5985_(Math.max(0.0F, saturation));
                // The threshold is pushed every frame because bloomThreshold is public and may
                // change after initialize.
                thresholdPass.m_110074_().m_108960_("Threshold").m_5985_(Math.max(0.0F, bloomThreshold));
                ScreenFx.apply(composite.m_110074_(), view, event.getCamera().m_90583_());
                // Blend and depth test are turned off so each pass overwrites its output instead
                // of mixing with it.
                RenderSystem.disableBlend();
                RenderSystem.disableDepthTest();
                chain.m_110023_(event.getPartialTick());
                if (diagnose) {
                    dumpTarget(chain.m_110036_("scene"), "scene");
                    dumpTarget(main, "after");
                    diagnosticFrame++;
                }
                main.m_83945_(vfx);
            } catch (IOException | RuntimeException error) {
                LOGGER.error("[FugaBloom] Bloom failed; using direct VFX until reload", error);
                close();
                failed = true;
                main.m_83947_(true);
                VfxManager.render(event.getPartialTick(), event.getCamera().m_90583_(), view);
            } finally {
                main.m_83947_(true);
                RenderSystem.depthFunc(515);
                RenderSystem.depthMask(true);
                RenderSystem.enableDepthTest();
                RenderSystem.enableCull();
                RenderSystem.defaultBlendFunc();
                RenderSystem.disableBlend();
            }
        }

        /** Writes the given target to fuga-post-diagnostics/&lt;timestamp of the first dump&gt;/. */
        static void dumpTarget(RenderTarget target, String name) throws IOException {
            if (diagnosticRoot == null) {
                // One directory per run, made on the first dump. Files are named like
                // "00_before.png".
                diagnosticRoot = Path.of("fuga-post-diagnostics", Long.toString(System.currentTimeMillis()));
                Files.createDirectories(diagnosticRoot);
            }
            // Reading the target changes the active texture unit and 2D binding, so both are saved
            // here and restored below.
            int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
            int binding = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            try (NativeImage pixels = Screenshot.m_92279_(target)) {
                pixels.m_85066_(diagnosticRoot.resolve(String.format(Locale.ROOT, "%02d_%s.png", diagnosticFrame, name)));
            } finally {
                RenderSystem.activeTexture(active);
                RenderSystem.bindTexture(binding);
            }
        }

        static void clearScreenFx(PostPass pass) {
            // Zeroes every screen effect. The focus point goes back to the centre of the screen,
            // 0.5, 0.5.
            for (String name : new String[]{"Darken", "Invert", "RadialBlur", "SpeedLines", "ImpactFrame", "Chromatic"}) {
                pass.m_110074_().m_108960_(name).m_5985_(0.0F);
            }
            for (String name : new String[]{"ScreenFlash", "ScreenTint", "VignetteColor"}) {
                pass.m_110074_().m_108960_(name).m_5805_(0.0F, 0.0F, 0.0F, 0.0F);
            }
            pass.m_110074_().m_108960_("ScreenFocus").m_7971_(0.5F, 0.5F);
        }

        static void initialize(Minecraft mc, RenderTarget main) throws IOException {
            close();
            source = main;
            stencil = main.isStencilEnabled();
            chain = new PostChain(mc.m_91097_(), mc.m_91098_(), main,
                    new ResourceLocation("jujutsucraftaddon", "shaders/post/vfx_bloom.json"));
            String input = "vfx";
            // Each level thresholds its input into level_a, blurs horizontally into level_b, then
            // vertically back into level_a. The next level reads the previous level_a.
            for (String level : new String[]{"half", "quarter", "eighth"}) {
                PostPass threshold = pass("vfx_threshold", input, level + "_a");
                // Only the half level applies the real threshold. The smaller levels take
                // already-thresholded input, so they use 0.
                threshold.m_110074_().m_108960_("Threshold").m_5985_(level.equals("half") ? bloomThreshold : 0.0F);
                if (level.equals("half")) {
                    thresholdPass = threshold;
                }
                PostPass horizontal = pass("vfx_blur", level + "_a", level + "_b");
                horizontal.m_110074_().m_108960_("Direction").m_7971_(1.0F, 0.0F);
                PostPass vertical = pass("vfx_blur", level + "_b", level + "_a");
                vertical.m_110074_().m_108960_("Direction").m_7971_(0.0F, 1.0F);
                input = level + "_a";
            }
            // The scene copy must be added before the composite, which reads "scene" and writes
            // back into main.
            chain.m_110042_("jujutsucraftaddon:vfx_scene_copy", main, chain.m_110036_("scene"));
            composite = chain.m_110042_("jujutsucraftaddon:vfx_composite", chain.m_110036_("scene"), main);
            aux("VfxSampler", "vfx");
            aux("DistortSampler", "distort");
            aux("BloomSmall", "half_a");
            aux("BloomLarge", "quarter_a");
            aux("BloomWide", "eighth_a");
            resize(main.f_83915_, main.f_83916_);
        }

        static PostPass pass(String program, String input, String output) throws IOException {
            return chain.m_110042_("jujutsucraftaddon:" + program, chain.m_110036_(input), chain.m_110036_(output));
        }

        static void aux(String sampler, String name) {
            RenderTarget target = chain.m_110036_(name);
            composite.m_110069_(sampler, target::m_83975_, target.f_83915_, target.f_83916_);
        }

        /**
         * Each level halves the size again. 1920x1080 gives 960x540, 480x270 and 240x135. The
         * floor of 1 keeps a 5-pixel-wide window at 1 instead of 0 for eighth.
         */
        static void resize(int w, int h) {
            chain.m_110025_(w, h);
            int divisor = 2;
            for (String level : new String[]{"half", "quarter", "eighth"}) {
                for (String suffix : new String[]{"_a", "_b"}) {
                    RenderTarget target = chain.m_110036_(level + suffix);
                    target.m_83941_(Math.max(1, w / divisor), Math.max(1, h / divisor), Minecraft.f_91002_);
                    // Linear filtering smooths the low-resolution bloom when it is sampled at full
                    // size.
                    target.m_83936_(GL11.GL_LINEAR);
                }
                divisor *= 2;
            }
            width = w;
            height = h;
        }

        /**
         * Leaves failed and view untouched; callers reset those themselves.
         */
        public static void close() {
            if (chain != null) {
                chain.close();
            }
            chain = null;
            composite = null;
            thresholdPass = null;
            source = null;
            width = height = 0;
        }

        public static final class Reload {
            @SubscribeEvent
            public static void register(RegisterClientReloadListenersEvent event) {
                event.registerReloadListener(new SimplePreparableReloadListener<Void>() {
                    @Override
                    protected Void m_5944_(ResourceManager manager, ProfilerFiller profiler) {
                        return null;
                    }

                    @Override
                    protected void m_5787_(Void ignored, ResourceManager manager, ProfilerFiller profiler) {
                        // A resource reload drops the chain so it is rebuilt from the new shaders,
                        // and clears the failure to allow a retry.
                        VfxBloom.close();
                        VfxBloom.failed = false;
                        ScreenFx.reset();
                    }
                });
            }
        }
    }

    /** ============================== Particle system ============================== */
    static final class ParticleSystem {
        /** Golden-ratio constant used to derive a distinct random seed per emitter. */
        static final long GOLD = 0x9E3779B97F4A7C15L;
        final VfxInstance owner;
        final State[] states;
        /**
         * A value of -1 means no tick has run yet; seek(0) then simulates tick 0.
         */
        int simulated = -1;

        public ParticleSystem(VfxInstance owner) {
            this.owner = owner;
            states = new State[owner.effect.emitters().size()];
            reset();
        }

        void reset() {
            // Each emitter's seed is the owner seed plus its index times GOLD, so a reset replays
            // identical particles and no two emitters share a stream.
            for (int i = 0; i < states.length; i++) states[i] = new State(owner.effect.emitters().get(i), new SplittableRandom(owner.seed + i * GOLD));
            simulated = -1;
        }

        public int count() { int total = 0; for (State state : states) total += state.count; return total; }
        /**
         * Seeking is deterministic replay: a time earlier than the last simulated tick resets and
         * re-simulates from the start, so rewinding costs a full re-run. The time is floored, so
         * 2.9 simulates through tick 2.
         */
        public void seek(float time, int budget) {
            int target = Math.max(-1, (int)Math.floor(time));
            if (target < simulated) reset();
            for (int tick = simulated + 1; tick <= target; tick++) {
                int used = 0; for (State s : states) used += s.count; Vec3 anchor = owner.anchor(0); if (anchor == null) anchor = Vec3.f_82478_;
                // The budget is shared by all emitters, and each emitter may spawn only what the
                // others leave free. With a budget of 100 and 70 particles held elsewhere, this
                // emitter spawns at most 30.
                for (State s : states) { used -= s.count; s.step(tick, anchor, Math.max(0, budget - used)); used += s.count; }
            }
            simulated = target;
        }

        public void render(ShaderInstance shader, Vec3 camera, org.joml.Matrix4f view, float partial, VfxBlend pass) {
            for (State s : states) if (s.e.blend == pass && s.count > 0) s.render(shader, camera, view, partial);
        }

        public int emitterCount() { return states.length; }
        public VfxBlend blend(int index) { return states[index].e.blend; }
        public double distance2(int index, Vec3 camera) {
            // Returns the mean squared distance, or -1 for an empty emitter.
            State s = states[index]; if (s.count == 0) return -1.0; double total = 0.0;
            for (int i = 0; i < s.count; i++) total += s.distance2(i, camera); return total / s.count;
        }
        public void renderEmitter(int index, ShaderInstance shader, Vec3 camera, org.joml.Matrix4f view, float partial) {
            if (states[index].count > 0) states[index].render(shader, camera, view, partial);
        }

        static final class State {
            final VfxEmitter e; final SplittableRandom rng; final int cap; int count; float carry;
            final float[] x, y, z, px, py, pz, vx, vy, vz, age, life, baseSize, rotation, spin;
            State(VfxEmitter emitter, SplittableRandom rng) {
                this.e = emitter; this.rng = rng; cap = emitter.maxParticles;
                x = new float[cap]; y = new float[cap]; z = new float[cap]; px=new float[cap]; py=new float[cap]; pz=new float[cap];
                vx = new float[cap]; vy = new float[cap]; vz = new float[cap]; age = new float[cap]; life = new float[cap];
                baseSize = new float[cap]; rotation = new float[cap]; spin = new float[cap];
            }
            float range(float a, float b) { return a + (b - a) * (float) rng.nextDouble(); }
            void step(int tick, Vec3 origin, int budget) {
                // The loop runs backwards because remove() moves the last particle into slot i,
                // and that particle has already been stepped this tick.
                for (int i = count - 1; i >= 0; i--) {
                    age[i]++;
                    if (age[i] >= life[i]) { remove(i); continue; }
                    // The previous position is saved before moving so quad() can interpolate by
                    // the partial tick.
                    px[i] = x[i]; py[i] = y[i]; pz[i] = z[i];
                    float ax = 0.0f, ay = -e.gravity, az = 0.0f;
                    if (e.attraction != 0) {
                        float dx = (float)(origin.f_82479_ + e.attractor.f_82479_) - x[i];
                        float dy = (float)(origin.f_82480_ + e.attractor.f_82480_) - y[i];
                        float dz = (float)(origin.f_82481_ + e.attractor.f_82481_) - z[i];
                        float inv = (float)Mth.m_14193_(dx * dx + dy * dy + dz * dz + 1e-5f);
                        ax += dx * inv * e.attraction; ay += dy * inv * e.attraction; az += dz * inv * e.attraction;
                    }
                    ax += range(-e.turbulence, e.turbulence); ay += range(-e.turbulence, e.turbulence); az += range(-e.turbulence, e.turbulence);
                    // Acceleration is applied before drag: a drag of 0 keeps the velocity, and a
                    // drag of 1 stops the particle each tick.
                    vx[i] = (vx[i] + ax) * (1 - e.drag); vy[i] = (vy[i] + ay) * (1 - e.drag); vz[i] = (vz[i] + az) * (1 - e.drag);
                    x[i] += vx[i]; y[i] += vy[i]; z[i] += vz[i]; rotation[i] += spin[i];
                }
                // Existing particles age on every tick, but spawning happens only within the
                // inclusive tick range from startTick to endTick.
                if (tick < e.startTick || tick > e.endTick || origin == null) return;
                // Fractional rates accumulate in carry, so a rate of 0.25 spawns one particle
                // every fourth tick.
                carry += e.rate; int spawn = (int) carry; carry -= spawn;
                for (VfxEmitter.Burst burst : e.bursts) if (burst.tick() == tick) spawn += burst.count();
                // Spawns beyond free capacity or the budget are dropped, not deferred.
                spawn = Math.min(spawn, Math.min(cap - count, budget));
                for (int i = 0; i < spawn; i++) add(origin, tick);
            }
            /**
             * This is a swap-remove, so particle order is not preserved.
             */
            void remove(int i) { int j = --count; if (i == j) return; x[i]=x[j]; y[i]=y[j]; z[i]=z[j]; px[i]=px[j]; py[i]=py[j]; pz[i]=pz[j]; vx[i]=vx[j]; vy[i]=vy[j]; vz[i]=vz[j]; age[i]=age[j]; life[i]=life[j]; baseSize[i]=baseSize[j]; rotation[i]=rotation[j]; spin[i]=spin[j]; }
            void add(Vec3 origin, int tick) {
                // The max(1, ...) keeps an emitter whose startTick equals endTick from dividing by
                // zero. A negative endRadius means the radius stays constant.
                int i = count++; double lifeProgress = Mth.m_14008_((tick - e.startTick) / (double)Math.max(1, e.endTick - e.startTick), 0, 1);
                double theta = rng.nextDouble() * Math.PI * 2.0, radius = e.endRadius < 0 ? e.radius : Mth.m_14139_(lifeProgress, e.radius, e.endRadius); double r = rng.nextDouble();
                double sx = 0, sy = 0, sz = 0;
                switch (e.shape) {
                    // The cube root spreads points evenly through the volume, while SHELL keeps
                    // them on the surface.
                    case SPHERE, SHELL -> { double u=range(-1,1), radial = e.shape==VfxEmitter.Shape.SHELL ? radius : radius*Math.cbrt(r); double rr=Math.sqrt(1-u*u)*radial; sx=Math.cos(theta)*rr; sy=u*radial; sz=Math.sin(theta)*rr; }
                    // The square root spreads points evenly over the disc, while RING keeps them
                    // on its edge.
                    case DISC, RING -> { r = e.shape==VfxEmitter.Shape.RING ? radius : radius*Math.sqrt(r); sx=Math.cos(theta)*r; sz=Math.sin(theta)*r; }
                    case CYLINDER -> { r = radius*Math.sqrt(r); sx=Math.cos(theta)*r; sy=range(0,e.height); sz=Math.sin(theta)*r; }
                    case LINE -> { Vec3 point = e.lineA.m_165921_(e.lineB, r); sx=point.f_82479_; sy=point.f_82480_; sz=point.f_82481_; }
                    default -> {}
                }
                x[i] = (float)(origin.f_82479_ + e.offset.f_82479_ + sx); y[i] = (float)(origin.f_82480_ + e.offset.f_82480_ + sy); z[i] = (float)(origin.f_82481_ + e.offset.f_82481_ + sz);
                px[i]=x[i]; py[i]=y[i]; pz[i]=z[i];
                // A zero direction falls back to straight up.
                Vec3 direction = e.direction.m_82556_() > 1e-8 ? e.direction.m_82541_() : new Vec3(0, 1, 0);
                // The helper axis changes when the direction is near vertical, so the cross
                // product never collapses.
                Vec3 side = direction.m_82537_(Math.abs(direction.f_82480_) < .9 ? new Vec3(0,1,0) : new Vec3(1,0,0)).m_82541_();
                // The spread is in degrees and gives the cone's half-angle.
                Vec3 up = direction.m_82537_(side).m_82541_(); double cone = Math.toRadians(e.spread) * Math.sqrt(rng.nextDouble());
                Vec3 velocity = direction.m_82490_(Math.cos(cone)).m_82549_(side.m_82490_(Math.sin(cone)*Math.cos(theta))).m_82549_(up.m_82490_(Math.sin(cone)*Math.sin(theta))).m_82490_(e.speed);
                // Radial speed pushes outward from the spawn offset. A particle exactly at the
                // centre gets a random direction instead.
                double len = Math.sqrt(sx*sx+sy*sy+sz*sz); if (len > 1e-5) velocity = velocity.m_82520_(sx/len*e.radial, sy/len*e.radial, sz/len*e.radial); else if(e.radial != 0){double a=range(-1,1), s=Math.sqrt(1-a*a); velocity = velocity.m_82520_(Math.cos(theta)*s*e.radial, a*e.radial, Math.sin(theta)*s*e.radial);}
                // Swirl adds speed tangent to a circle around the vertical axis, which falls back
                // to theta on the axis itself.
                double horizontal=Math.sqrt(sx*sx+sz*sz); if(horizontal>1e-5) velocity=velocity.m_82520_(-sz/horizontal*e.swirl,0,sx/horizontal*e.swirl); else if(e.swirl!=0)velocity=velocity.m_82520_(-Math.sin(theta)*e.swirl,0,Math.cos(theta)*e.swirl);
                vx[i] = (float)velocity.f_82479_; vy[i] = (float)velocity.f_82480_; vz[i] = (float)velocity.f_82481_; age[i]=0; life[i]=range(e.lifeMin, e.lifeMax+1); baseSize[i]=range(e.sizeMin, e.sizeMax); rotation[i]=range(e.rotationMin, e.rotationMax); spin[i]=range(e.spinMin, e.spinMax);
            }
            void render(ShaderInstance shader, Vec3 camera, org.joml.Matrix4f view, float partial) {
                List<Integer> order = new ArrayList<>(count); for(int i=0;i<count;i++)order.add(i);
                // alpha-blended particles are drawn back to front
                if(e.blend == VfxBlend.ALPHA) order.sort(Comparator.comparingDouble(i -> -distance2(i, camera)));
                shader.m_173356_("ParticleData").m_5985_(1); shader.m_173356_("Premultiply").m_5985_(e.blend == VfxBlend.ALPHA || e.blend == VfxBlend.SOFT_ADD ? 1 : 0); shader.m_173356_("Distortion").m_5985_(e.blend == VfxBlend.DISTORTION ? 1 : 0); shader.m_173356_("Flip").m_5805_(e.cols, e.rows, 0, 0); shader.m_173356_("UVScroll").m_7971_(0,0); shader.m_173356_("SoftMask").m_5985_(1); shader.m_173356_("SoftEdge").m_5985_(1); shader.m_173356_("Intensity").m_5985_(e.intensity); shader.m_173356_("EffectTime").m_5985_(0); RenderSystem.setShader(()->shader); RenderSystem.setShaderTexture(0, e.texture); BufferBuilder buffer = Tesselator.m_85913_().m_85915_(); buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
                for (int i : order) quad(buffer, i, camera, view, partial);
                // Resetting ParticleData keeps the flag from leaking into other draws that use
                // this shader.
                BufferUploader.m_231202_(buffer.m_231175_()); shader.m_173356_("ParticleData").m_5985_(0);
            }
            double distance2(int i, Vec3 camera) { double dx=x[i]-camera.f_82479_, dy=y[i]-camera.f_82480_, dz=z[i]-camera.f_82481_; return dx*dx+dy*dy+dz*dz; }
            void quad(BufferBuilder buffer, int i, Vec3 camera, org.joml.Matrix4f view, float partial) {
                // Particles with no size or alpha are skipped. The key's own alpha is scaled by
                // the alpha curve.
                float t = Mth.m_14036_((age[i] + partial) / life[i], 0, 1); float size = baseSize[i] * e.size.at(t); float alpha = Mth.m_14036_(e.alpha.at(t), 0, 1); if(size<=0||alpha<=0)return; int color=color(t), a=Mth.m_14045_(Math.round((color>>>24&255)*alpha),0,255); float fx=Mth.m_14179_(partial,px[i],x[i]), fy=Mth.m_14179_(partial,py[i],y[i]), fz=Mth.m_14179_(partial,pz[i],z[i]); org.joml.Vector3f world=new org.joml.Vector3f((float)(fx-camera.f_82479_),(float)(fy-camera.f_82480_),(float)(fz-camera.f_82481_)); view.transformPosition(world);
                org.joml.Vector3f right=new org.joml.Vector3f(1,0,0), upward=new org.joml.Vector3f(0,1,0); float lenScale=1;
                // In view space the default quad faces the screen. HORIZONTAL lays it in the world
                // X/Z plane, AXIS_Y aligns its up edge with world Y, and STRETCHED points it along
                // the velocity and ignores rotation.
                if(e.mode==VfxEmitter.Mode.HORIZONTAL){ right.set(view.m00(),view.m01(),view.m02()); upward.set(view.m20(),view.m21(),view.m22()); }
                else if(e.mode==VfxEmitter.Mode.AXIS_Y){ upward.set(view.m10(),view.m11(),view.m12()); }
                else if(e.mode==VfxEmitter.Mode.STRETCHED){ org.joml.Vector3f v=new org.joml.Vector3f(vx[i],vy[i],vz[i]); view.transformDirection(v); if(v.lengthSquared()>1e-7f){ upward.set(v).normalize(); right.set(upward.y,-upward.x,0); if(right.lengthSquared()<1e-7f) right.set(1,0,0); right.normalize(); lenScale=1+e.lengthFactor*v.length()*10.0f; } }
                float theta = e.mode==VfxEmitter.Mode.STRETCHED ? 0 : (float)Math.toRadians(rotation[i]); float cos=(float)Math.cos(theta), sin=(float)Math.sin(theta);
                org.joml.Vector3f rA=new org.joml.Vector3f(right).mul(cos).add(new org.joml.Vector3f(upward).mul(sin)).mul(size*.5f); org.joml.Vector3f uA=new org.joml.Vector3f(upward).mul(cos).sub(new org.joml.Vector3f(right).mul(sin)).mul(size*.5f*lenScale);
                // Frames either span the whole life, clamped to the last frame, or loop at fps
                // over 20 ticks per second. For example, fps 10 at age 30 gives frame 15 modulo
                // the frame count.
                int frame=e.flipOverLife ? Math.min(e.cols*e.rows-1,(int)(t*e.cols*e.rows)) : (e.fps<=0?0:(int)((age[i]+partial)*e.fps/20f)%(e.cols*e.rows));
                // UVs carry erosion level and flipbook frame as integer parts, the corner as fraction
                float u=2+2*Mth.m_14045_((int)(e.erosion.at(t)*255),0,255), v=2+2*frame;
                vertex(buffer,world,rA,uA,-1,-1,u,v+.999f,color,a); vertex(buffer,world,rA,uA,1,-1,u+.999f,v+.999f,color,a); vertex(buffer,world,rA,uA,1,1,u+.999f,v,color,a); vertex(buffer,world,rA,uA,-1,1,u,v,color,a);
            }
            void vertex(BufferBuilder buffer, org.joml.Vector3f center, org.joml.Vector3f right, org.joml.Vector3f up, int sx, int sy, float u, float v, int color, int alpha) {
                buffer.m_5483_(center.x+right.x*sx+up.x*sy, center.y+right.y*sx+up.y*sy, center.z+right.z*sx+up.z*sy).m_6122_((color>>16)&255,(color>>8)&255,color&255,alpha).m_7421_(u,v).m_5752_(); }
            int color(float t) {
                // Colour keys must be non-empty and sorted by time. Each ARGB channel is
                // interpolated separately.
                List<VfxEmitter.ColorKey> keys=e.colors; if(t<=keys.get(0).time()) return keys.get(0).argb();
                for(int i=1;i<keys.size();i++) if(t<=keys.get(i).time()) { VfxEmitter.ColorKey a=keys.get(i-1), b=keys.get(i); float frac=(t-a.time())/(b.time()-a.time()); int out=0; for(int shift:new int[]{0,8,16,24}) out |= Mth.m_14045_(Math.round(Mth.m_14179_(frac,(a.argb()>>>shift)&255,(b.argb()>>>shift)&255)),0,255)<<shift; return out; }
                return keys.get(keys.size()-1).argb(); }
        }
    }

    static final class VfxEmitter {
        public enum Shape {
            POINT,
            SPHERE,
            SHELL,
            DISC,
            RING,
            LINE,
            CYLINDER
        }

        public enum Mode {
            BILLBOARD,
            STRETCHED,
            HORIZONTAL,
            AXIS_Y
        }

        public record ColorKey(float time, int argb) {}

        public record Burst(int tick, int count) {}

        public final int startTick, endTick, maxParticles, lifeMin, lifeMax, cols, rows;
        public final float rate, radius, endRadius, height, speed, spread, radial, swirl, attraction, gravity, drag,
                turbulence;
        public final float sizeMin, sizeMax, rotationMin, rotationMax, spinMin, spinMax, lengthFactor, fps, intensity;
        public final boolean flipOverLife;
        public final Shape shape;
        public final Mode mode;
        public final VfxBlend blend;
        public final Vec3 lineA, lineB, direction, attractor, offset;
        public final Curve size, alpha, erosion;
        public final List<Burst> bursts;
        public final List<ColorKey> colors;
        public final ResourceLocation texture;

        VfxEmitter(Builder b) {
            startTick = b.startTick;
            endTick = b.endTick;
            maxParticles = b.maxParticles;
            lifeMin = b.lifeMin;
            lifeMax = b.lifeMax;
            cols = b.cols;
            rows = b.rows;
            rate = b.rate;
            radius = b.radius;
            endRadius = b.endRadius;
            height = b.height;
            speed = b.speed;
            spread = b.spread;
            radial = b.radial;
            swirl = b.swirl;
            attraction = b.attraction;
            gravity = b.gravity;
            drag = b.drag;
            turbulence = b.turbulence;
            sizeMin = b.sizeMin;
            sizeMax = b.sizeMax;
            rotationMin = b.rotationMin;
            rotationMax = b.rotationMax;
            spinMin = b.spinMin;
            spinMax = b.spinMax;
            lengthFactor = b.lengthFactor;
            fps = b.fps;
            intensity = b.intensity;
            flipOverLife = b.flipOverLife;
            shape = b.shape;
            mode = b.mode;
            blend = b.blend;
            lineA = b.lineA;
            lineB = b.lineB;
            direction = b.direction;
            attractor = b.attractor;
            offset = b.offset;
            size = b.size;
            alpha = b.alpha;
            erosion = b.erosion;
            // Both lists are copied into unmodifiable lists, so later builder calls cannot change
            // an emitter that was already built.
            bursts = List.copyOf(b.bursts);
            colors = List.copyOf(b.colors);
            texture = b.texture;
        }

        public static Builder builder(final String name) {
            return new Builder(name);
        }

        public static final class Builder {
            int startTick;
            int endTick = 20;
            int maxParticles = 200;
            int lifeMin = 10;
            int lifeMax = 20;
            int cols = 1;
            int rows = 1;
            float rate;
            float radius = 1.0F;
            /**
             * This stays negative unless growingRadius is called. build() does not check it.
             */
            float endRadius = -1.0F;
            float height = 1.0F;
            float speed;
            float spread;
            float radial;
            float swirl;
            float attraction;
            float gravity;
            float drag = 0.02F;
            float turbulence;
            float sizeMin = 1.0F;
            float sizeMax = 1.0F;
            float rotationMin;
            float rotationMax;
            float spinMin;
            float spinMax;
            float lengthFactor = 2.0F;
            float fps;
            float intensity = 1.0F;
            boolean flipOverLife;
            Shape shape = Shape.POINT;
            Mode mode = Mode.BILLBOARD;
            VfxBlend blend = VfxBlend.ADDITIVE;
            Vec3 lineA = Vec3.f_82478_;
            Vec3 lineB = new Vec3(0.0, 1.0, 0.0);
            Vec3 direction = new Vec3(0.0, 1.0, 0.0);
            Vec3 attractor = Vec3.f_82478_;
            Vec3 offset = Vec3.f_82478_;
            Curve size = Curve.constant(1.0F);
            Curve alpha = Curve.of(0.0F, 0.0F, 0.15F, 1.0F, 0.75F, 1.0F, 1.0F, 0.0F);
            Curve erosion = Curve.constant(0.0F);
            final List<Burst> bursts = new ArrayList<>();
            /**
             * There are four default keys whose first and last colors match. Keys passed to
             * colors() must still number three or four.
             */
            final List<ColorKey> colors = new ArrayList<>(
                    List.of(
                            new ColorKey(0.0F, 0xffe02a00),
                            new ColorKey(0.4F, 0xffff7a00),
                            new ColorKey(0.75F, 0xffffe24a),
                            new ColorKey(1.0F, 0xffe02a00)));
            final ResourceLocation texture;

            Builder(final String name) {
                // The name becomes part of the resource path, so characters that ResourceLocation
                // rejects fail here, before build().
                texture = new ResourceLocation("jujutsucraftaddon", "textures/vfx/" + name + ".png");
            }

            public Builder timing(final int start, final int end) {
                startTick = start;
                endTick = end;
                return this;
            }

            public Builder rate(final float value) {
                rate = value;
                return this;
            }

            public Builder burst(final int tick, final int count) {
                bursts.add(new Burst(tick, count));
                return this;
            }

            public Builder cap(final int value) {
                maxParticles = value;
                return this;
            }

            public Builder shape(final Shape value, final float shapeRadius, final float shapeHeight) {
                shape = value;
                radius = shapeRadius;
                height = shapeHeight;
                return this;
            }

            public Builder growingRadius(final float value) {
                endRadius = value;
                return this;
            }

            /**
             * This forces the LINE shape. A later shape() call replaces it but keeps lineA and
             * lineB.
             */
            public Builder line(final Vec3 a, final Vec3 b) {
                shape = Shape.LINE;
                lineA = a;
                lineB = b;
                return this;
            }

            public Builder offset(final Vec3 value) {
                offset = value;
                return this;
            }

            public Builder directional(final Vec3 dir, final float s, final float coneDegrees) {
                direction = dir;
                speed = s;
                spread = coneDegrees;
                return this;
            }

            public Builder radial(final float value) {
                radial = value;
                return this;
            }

            public Builder swirl(final float value) {
                swirl = value;
                return this;
            }

            public Builder attract(final Vec3 point, final float strength) {
                attractor = point;
                attraction = strength;
                return this;
            }

            public Builder physics(final float g, final float d, final float t) {
                gravity = g;
                drag = d;
                turbulence = t;
                return this;
            }

            public Builder lifetime(final int a, final int b) {
                lifeMin = a;
                lifeMax = b;
                return this;
            }

            public Builder size(final float a, final float b, final Curve curve) {
                sizeMin = a;
                sizeMax = b;
                size = curve;
                return this;
            }

            public Builder rotation(final float r0, final float r1, final float s0, final float s1) {
                rotationMin = r0;
                rotationMax = r1;
                spinMin = s0;
                spinMax = s1;
                return this;
            }

            /**
             * The defaults are discarded rather than merged. A null key makes List.of throw.
             */
            public Builder colors(final ColorKey... values) {
                colors.clear();
                colors.addAll(List.of(values));
                return this;
            }

            public Builder alpha(final Curve curve) {
                alpha = curve;
                return this;
            }

            public Builder erosion(final Curve curve) {
                erosion = curve;
                return this;
            }

            public Builder intensity(final float value) {
                intensity = value;
                return this;
            }

            /**
             * This switches off flipOverLife, so whichever of textureGrid or flipOverLife is
             * called last wins. flipOverLife leaves fps at its previous value.
             */
            public Builder textureGrid(final int c, final int r, final float frames) {
                cols = c;
                rows = r;
                fps = frames;
                flipOverLife = false;
                return this;
            }

            public Builder flipOverLife(final int c, final int r) {
                cols = c;
                rows = r;
                flipOverLife = true;
                return this;
            }

            public Builder mode(final Mode value, final float factor) {
                mode = value;
                lengthFactor = factor;
                return this;
            }

            public Builder blend(final VfxBlend value) {
                blend = value;
                return this;
            }

            /**
             * Validation happens only here, so setters accept anything and a bad combination
             * surfaces at build time as an IllegalArgumentException. Ranges enforced: timing
             * within 0 ≤ start ≤ end, at least one particle, lifetime 1 ≤ min ≤ max, a texture
             * grid of at least 1×1, drag within 0..1, spread within 0..180 degrees, and three or
             * four color keys.
             */
            public VfxEmitter build() {
                if (startTick < 0
                        || endTick < startTick
                        || maxParticles < 1
                        || rate < 0.0F
                        || lifeMin < 1
                        || lifeMax < lifeMin
                        || cols < 1
                        || rows < 1
                        || radius < 0.0F
                        || height < 0.0F
                        || sizeMin < 0.0F
                        || sizeMax < sizeMin
                        || drag < 0.0F
                        || drag > 1.0F
                        || spread < 0.0F
                        || spread > 180.0F
                        || intensity < 0.0F
                        || lengthFactor < 0.0F
                        || colors.size() < 3
                        || colors.size() > 4) {
                    throw new IllegalArgumentException("invalid emitter");
                }
                // Starting below zero lets a first key at time 0 pass while still forcing strictly
                // increasing times. Equal times are rejected, so 0.4 followed by 0.4 throws.
                float previous = -1.0F;
                for (ColorKey key : colors) {
                    if (key.time() < 0.0F || key.time() > 1.0F || key.time() <= previous) {
                        throw new IllegalArgumentException("ordered color keys required");
                    }
                    previous = key.time();
                }
                // Bursts must fall inside the start..end window, inclusive at both ends. A count
                // of zero is allowed.
                for (Burst burst : bursts) {
                    if (burst.tick() < startTick || burst.tick() > endTick || burst.count() < 0) {
                        throw new IllegalArgumentException("invalid burst");
                    }
                }
                return new VfxEmitter(this);
            }
        }
    }

    static final class FugaFlameSpace {
        public record HandSpan(Vec3 from, Vec3 to, Vec3 facing) {}

        /**
         * This is a clamped smoothstep with a flat start and end. For example, 0.5 gives 0.5 and
         * 0.25 gives about 0.156.
         */
        static double smooth(final double value) {
            double clamped = Math.max(0.0, Math.min(1.0, value));
            return clamped * clamped * (3.0 - 2.0 * clamped);
        }

        /**
         * The result is 0.12 at tick 0, 0.29 at tick 5, and 0.46 from tick 10 onward.
         */
        public static double ignitionDiameter(final float tick) {
            return 0.12 + 0.34 * smooth(tick / 10.0F);
        }

        public static HandSpan formingSpan(
                final Vec3 rightHand,
                final Vec3 leftHand,
                final Vec3 palmFacing,
                final Vec3 look,
                final float chargeTicks) {
            FugaChargeChoreography.Sample state = FugaChargeChoreography.sample(chargeTicks);
            // A near-zero palm vector cannot be normalized, so the look direction is used instead.
            Vec3 palm = palmFacing.m_82556_() < 1.0E-10 ? look.m_82541_() : palmFacing.m_82541_();
            Vec3 from = leftHand;
            Vec3 to = rightHand;
            // Early in the charge the flame grows outward from the right palm only.
            if (chargeTicks < 36.0F) {
                from = rightHand;
                to = rightHand.m_82549_(palm.m_82490_(ignitionDiameter(chargeTicks)));
            }
            Vec3 between = to.m_82546_(from);
            // The hands can coincide, giving a zero-length axis. The look direction is used in
            // that case.
            Vec3 axis = between.m_82556_() < 1.0E-12 ? look.m_82541_() : between.m_82541_();
            // The facing blends from the hand axis toward the look direction by aimWeight. At
            // weight 0.5 with the axis exactly opposite look, the two terms cancel, which is why
            // the zero check below falls back to look.
            Vec3 facing = axis.m_82490_(1.0F - state.aimWeight())
                    .m_82549_(look.m_82541_().m_82490_(state.aimWeight()));
            if (facing.m_82556_() < 1.0E-10)
                facing = look.m_82541_();
            return new HandSpan(from, to, facing);
        }
    }

    static final class FugaAim {
        public static Vec3 launchPosition(final LivingEntity user, final float partial) {
            float headYaw = user.m_5675_(partial);
            // When the level flag is set, body yaw is interpolated from f_20884_ and f_20883_ by
            // partial. Otherwise head yaw stands in for it.
            float bodyYaw = user.m_9236_().f_46443_ ? Mth.m_14189_(partial, user.f_20884_, user.f_20883_)
                    : headYaw;
            FugaChargeChoreography.Hand hand = FugaReleasePlan.worldLaunchOffset(
                    bodyYaw, headYaw, user.m_5686_(partial));
            return user.m_20318_(partial).m_82520_(hand.x(), hand.y(), hand.z());
        }

        public static Vec3 heldSpan(final LivingEntity user, final float partial) {
            // Without an explicit tick, the span is sampled at tick 130.
            return heldSpan(user, partial, 130.0F);
        }

        public static Vec3 heldSpan(final LivingEntity user, final float partial, final float tick) {
            float headYaw = user.m_5675_(partial);
            float bodyYaw = user.m_9236_().f_46443_ ? Mth.m_14189_(partial, user.f_20884_, user.f_20883_)
                    : headYaw;
            FugaChargeChoreography.Hand local = FugaReleasePlan.worldHoldSpan(
                    bodyYaw, headYaw, user.m_5686_(partial), tick);
            // Unlike launchPosition, this returns the offset alone and does not add the entity
            // position.
            return new Vec3(local.x(), local.y(), local.z());
        }
    }


    static final class FugaChargeChoreography {

        record V(double x, double y, double z) {
            V plus(V o) { return new V(x + o.x, y + o.y, z + o.z); }
            V minus(V o) { return new V(x - o.x, y - o.y, z - o.z); }
            V times(double s) { return new V(x * s, y * s, z * s); }
            double dot(V o) { return x * o.x + y * o.y + z * o.z; }
            V cross(V o) { return new V(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x); }
            double length() { return Math.sqrt(dot(this)); }
            /**
             * Length is floored at 1e-12 so a zero vector stays zero instead of dividing by zero.
             */
            V unit() { return times(1D / Math.max(1.0e-12D, length())); }
        }

        public static final boolean FORMING_ONLY = false;
        public static final int IGNITE_END = 10;
        public static final int WINDUP_END = 24;
        public static final int SWEEP_END = 36;
        public static final int GATHER_END = 92;
        public static final int BALL_HOLD_END = 92;
        public static final int STRETCH_END = 104;
        public static final int SPLIT_END = 106;
        public static final int COMPRESS_END = 114;
        public static final int DRAW_START = 120;
        public static final int DRAW_END = 130;
        public static final int FORM_END = 130;
        /**
         * DRAW_END, FORM_END and READY_TICK all equal 130, and HOLD_LOOP_END − READY_TICK equals
         * HOLD_LOOP_TICKS.
         */
        public static final int READY_TICK = 130;
        public static final int HOLD_LOOP_END = 170;
        public static final int HOLD_LOOP_TICKS = 40;
        /**
         * Model units per pixel, 0.9375 / 16.
         */
        static final float PIXEL = 0.05859375F;
        static final float HEAD_PIVOT_Y = 1.4071876F;

        public enum Stage { IGNITE, GATHER, STRETCH, COMPRESS, FORM, HOLD }

        public enum Phase { IGNITE, WINDUP, SWEEP, BALL_FORM, BALL_HOLD, STRETCH, SPLIT, COMPRESS, DRAW, GROW, HOLD }

        public record Sample(Stage stage, float progress, float aimWeight, float formProgress, float holdTick) {}

        public record Arm(float pitch, float yaw, float roll, float bend,
                          float pivotX, float pivotY, float pivotZ) {
            /**
             * Four-value arms get the pivot (NaN, 2, 0).
             */
            public Arm(float pitch, float yaw, float roll, float bend) {
                this(pitch, yaw, roll, bend,
                    Float.NaN, 2.0F, 0F);
            }
        }

        public record Pose(Arm rightArm, Arm leftArm, float headPitch, float headYaw,
                           float stanceWeight, float torsoYaw, float modelDropPixels,
                           float stanceYaw) {}

        public record Leg(float pitch, float yaw, float roll, float bend,
                          float bendDirection, float pivotX, float pivotY, float pivotZ) {}

        public record Stance(float modelDropPixels, Leg rightLeg, Leg leftLeg) {}
        public record Hand(float x, float y, float z) {}

        static final Arm IDLE = new Arm(0F, 0F, 0F, 0F);

        static final float SHOULDER_Y = 1.2900001F;

        static final float BOW_TORSO_YAW = -85F;

        static final Hand DRAW_LEFT = new Hand(0.30F, 1.60F, -0.12F);
        static final Hand DRAW_POLE = new Hand(0.16F, 1.78F, -0.90F);

        /** Outward unit direction of each hand and the torso yaw at a charge tick. */
        record DirectionKey(float tick, V right, V left,
                            float torso) {}

        static V d(double x, double y, double z) { return new V(x, y, z).unit(); }
        /**
         * Yaw turns from +z toward +x and altitude rises from the horizontal. h(0, 0) is (0, 0, 1)
         * and h(90, 0) is (1, 0, 0).
         */
        static V h(double yawDegrees, double altitudeDegrees) {
            double yaw = Math.toRadians(yawDegrees), altitude = Math.toRadians(altitudeDegrees);
            return d(Math.sin(yaw) * Math.cos(altitude), Math.sin(altitude), Math.cos(yaw) * Math.cos(altitude));
        }

        static final DirectionKey[] DIRECTIONS = {
            new DirectionKey(0F, d(0.05D, -0.95D, 0.30D), d(0.35D, -0.70D, 0.60D), 0F),
            new DirectionKey(2F, d(-0.12D, -0.40D, 0.92D), d(0.00D, -1.00D, 0.10D), 0F),
            new DirectionKey(4F, d(-0.50D, 0.55D, 0.65D), d(0.00D, -1.00D, 0.10D), 0F),
            new DirectionKey(6F, d(-0.50D, 0.55D, 0.65D), d(0.00D, -1.00D, 0.10D), 0F),
            new DirectionKey(8F, d(-0.60D, -0.70D, 0.40D), d(0.00D, -1.00D, 0.10D), 0F),
            new DirectionKey(10F, d(-0.20D, -0.90D, 0.40D), d(0.00D, -1.00D, 0.10D), 0F),
            new DirectionKey(12F, d(0.00D, -1.00D, 0.05D), d(-0.35D, -0.85D, 0.40D), 13F),
            new DirectionKey(22F, d(0.00D, -1.00D, 0.05D), d(-0.35D, -0.85D, 0.40D), 13F),
            new DirectionKey(24F, d(0.60D, -0.75D, 0.20D), d(-0.20D, -0.60D, 0.75D), 0F),
            new DirectionKey(26F, d(0.80D, -0.55D, 0.10D), d(-0.45D, -0.45D, 0.75D), 0F),
            new DirectionKey(28F, d(0.80D, -0.55D, 0.10D), d(-0.45D, -0.45D, 0.75D), 0F),
            new DirectionKey(30F, d(1.00D, 0.00D, 0.05D), d(-0.45D, -0.45D, 0.75D), 0F),
            new DirectionKey(32F, d(1.00D, 0.00D, 0.05D), d(-0.45D, -0.45D, 0.75D), 0F),
            new DirectionKey(34F, d(0.70D, 0.70D, 0.10D), d(-0.45D, -0.45D, 0.75D), 0F),
            new DirectionKey(36F, h(-30.5D, -22.5D), h(30.5D, -22.5D), 0F),
            new DirectionKey(38F, h(-30.5D, -22.5D), h(30.5D, -22.5D), 0F),
            new DirectionKey(50F, h(-30.5D, -22.5D), h(30.5D, -22.5D), 0F),
            new DirectionKey(52F, h(-30.5D, -22.5D), h(30.5D, -22.5D), 0F),
            new DirectionKey(58F, h(-30.5D, -22.5D), h(30.5D, -22.5D), 0F),
            new DirectionKey(60F, h(-30.5D, -22.5D), h(30.5D, -22.5D), 0F),
            new DirectionKey(74F, h(-30.5D, -22.5D), h(30.5D, -22.5D), 0F),
            new DirectionKey(76F, h(20D, -29.5D), h(60D, -25.5D), 40F),
            new DirectionKey(84F, h(20D, -29.5D), h(60D, -25.5D), 40F),
            new DirectionKey(86F, h(20D, -31.5D), h(60D, -23.5D), 40F),
            new DirectionKey(90F, h(20D, -31.5D), h(60D, -23.5D), 40F),
            new DirectionKey(92F, h(20D, -31.5D), h(60D, -23.5D), 40F),
            new DirectionKey(94F, h(20D, -31.5D), h(60D, -23.5D), 40F),
            new DirectionKey(96F, d(0.20D, 0.02D, 1.15D), d(-0.20D, 0.02D, 1.15D), 0F),
            new DirectionKey(100F, d(0.24D, 0.10D, 1.15D), d(-0.24D, 0.10D, 1.15D), 0F),
            new DirectionKey(102F, d(0.24D, 0.10D, 1.15D), d(-0.24D, 0.10D, 1.15D), 0F),
            new DirectionKey(104F, d(0.02D, 0.08D, 1.15D), d(-0.24D, 0.10D, 1.15D), 6F),
            new DirectionKey(106F, h(-50D, -15D), h(80D, 0D), 18F),
            new DirectionKey(112F, h(-50D, -15D), h(80D, 0D), 18F),
            new DirectionKey(114F, d(0.82D, 0D, 0.57D), d(0.40D, -0.55D, 0.70D), 16F),
            new DirectionKey(116F, d(0.75D, -0.60D, 0.25D), d(0.40D, -0.55D, 0.70D), 12F),
            new DirectionKey(120F, d(0.75D, -0.60D, 0.25D), d(0.40D, -0.55D, 0.70D), 10F),
        };

        public static Sample sample(float tick) {
            tick = safeTick(tick);
            Stage stage; float local;
            // Each stage's progress runs from 0 to 1 between its boundaries. HOLD has no end and
            // stays at 1.
            if (tick < SWEEP_END) { stage = Stage.IGNITE; local = between(tick, 0, SWEEP_END); }
            else if (tick < GATHER_END) { stage = Stage.GATHER; local = between(tick, SWEEP_END, GATHER_END); }
            else if (tick < STRETCH_END) { stage = Stage.STRETCH; local = between(tick, GATHER_END, STRETCH_END); }
            else if (tick < COMPRESS_END) { stage = Stage.COMPRESS; local = between(tick, STRETCH_END, COMPRESS_END); }
            else if (tick < READY_TICK) { stage = Stage.FORM; local = between(tick, COMPRESS_END, READY_TICK); }
            else { stage = Stage.HOLD; local = 1F; }
            // Aim weight is 0 before DRAW_START and reaches 1 at READY_TICK.
            float aim = smooth(between(tick, DRAW_START, READY_TICK));
            // The hold tick restarts every HOLD_LOOP_TICKS after READY_TICK; tick 175 gives 5.
            return new Sample(stage, local, aim,
                smooth(between(tick, COMPRESS_END, READY_TICK)),
                tick < READY_TICK ? 0F : (tick - READY_TICK) % HOLD_LOOP_TICKS);
        }

    public static Phase phase(float tick) {
      tick = safeTick(tick);
      if (tick < IGNITE_END) return Phase.IGNITE;
      if (tick < WINDUP_END) return Phase.WINDUP;
      if (tick < SWEEP_END) return Phase.SWEEP;
      if (tick < GATHER_END) return Phase.BALL_FORM;
      if (tick < BALL_HOLD_END) return Phase.BALL_HOLD;
      if (tick < STRETCH_END) return Phase.STRETCH;
      if (tick < SPLIT_END) return Phase.SPLIT;
      if (tick < COMPRESS_END) return Phase.COMPRESS;
      if (tick < DRAW_END) return Phase.DRAW;
      if (tick < FORM_END) return Phase.GROW;
      return Phase.HOLD;
    }

    public static boolean frontHandIsRight() {
      // Always true.
      return true;
    }

    /** 120 tick 前沿用成形姿态；120→130 tick 过渡到持弓姿态，130 tick 后左手随 holdTick 轻微起伏。 */
    public static Pose pose(float tick) {
      tick = safeTick(tick);
      if (tick <= DRAW_START) return formingPose(tick);
      // Smoothstep over 120..130: u is 0 at 120 and 1 at 130.
      float u = smooth(between(tick, DRAW_START, DRAW_END));
      float hold =
          tick < READY_TICK
              ? 0f
              : 0.0015f * (1f - (float) Math.cos(Math.PI * 2.0 * sample(tick).holdTick() / HOLD_LOOP_TICKS));
      Arm right = solveBow(drawRight(), bowRightPole(), true);
      Arm left = solveBow(new Hand(DRAW_LEFT.x(), DRAW_LEFT.y() + hold, DRAW_LEFT.z()), DRAW_POLE, false);
      Pose from = formingPose(DRAW_START);
      Arm aR = transition(from.rightArm(), right, u, true);
      Arm aL = transition(from.leftArm(), left, u, false);
      float torsoYaw = mix(from.torsoYaw(), BOW_TORSO_YAW, u);
      return new Pose(
          aR,
          aL,
          mix(from.headPitch(), 6f, u),
          from.headYaw() * (1f - u),
          0f,
          torsoYaw,
          0f,
          torsoYaw);
    }

    static Pose formingPose(float tick) {
      Pose legacy = legacyFormingPose(tick);
      Pose measured = FugaMeasuredBodyPose.forming(tick, false, legacy);
      // The legacy keyframes are used whenever the measured pose is null.
      return measured == null ? legacy : measured;
    }

    /** 在相邻关键帧之间插值手臂方向与躯干 yaw。 */
    static Pose legacyFormingPose(float tick) {
      int i = 0;
      while (i < DIRECTIONS.length - 2 && tick > DIRECTIONS[i + 1].tick()) i++;
      DirectionKey a = DIRECTIONS[i];
      DirectionKey b = DIRECTIONS[i + 1];
      /** 60→74 段整段线性插值，其余段只在末尾几 tick 内做 ease-out cubic。 */
      boolean contract = a.tick() == 60.0f && b.tick() == 74.0f;
      float width =
          contract
              ? 14f
              : (a.tick() == 96.0f && b.tick() == 100.0f ? 4f : Math.min(3f, b.tick() - a.tick()));
      // Motion happens only in the last `width` ticks before key b. For a 3-tick width ending at
      // 60, t runs 0→1 over 57..60. Past the last key, t clamps to 1 and the final key is held.
      float t = (float) clamp((tick - (b.tick() - width)) / width, 0.0D, 1.0D);
      if (!contract) t = 1.0f - (1.0f - t) * (1.0f - t) * (1.0f - t);
      V right = a.right().times(1.0f - t).plus(b.right().times(t)).unit();
      V left = a.left().times(1.0f - t).plus(b.left().times(t)).unit();
      right = pitchAccent(right, tick, true);
      left = pitchAccent(left, tick, false);
      float drop = 0f;
      float torso = mix(a.torso(), b.torso(), t);
      float headYaw = tick >= STRETCH_END ? torso * 0.65f : 0f;
      float headPitch = tick >= STRETCH_END ? torso * 0.20f : 0f;
      return new Pose(
          straightArm(right, true, torso),
          straightArm(left, false, torso),
          headPitch,
          headYaw,
          0f,
          torso,
          drop,
          torso);
    }

    /** 在 38-54 与 60-76 tick 内给手臂方向叠加 ±8° 的正弦俯仰摆动，左右手方向相反；区间两端 2 tick 淡入淡出。 */
    static V pitchAccent(V base, float tick, boolean right) {
      float start;
      float end;
      if (tick >= 38.0F && tick <= 54.0F) {
        start = 38.0F;
        end = 54.0F;
      } else if (tick >= 60.0F && tick <= 76.0F) {
        start = 60.0F;
        end = 76.0F;
      } else {
        return base;
      }

      float envelope =
          Math.min(
              smooth((float) clamp((tick - start) / 2.0F, 0.0D, 1.0D)),
              smooth((float) clamp((end - tick) / 2.0F, 0.0D, 1.0D)));
      // Over a 16-tick window one full sine cycle: at tick 42 (start 38) the right arm is raised
      // 8° and the left lowered 8°.
      double delta =
          Math.toRadians(8.0D)
              * Math.sin(Math.PI * 2.0D * (tick - start) / (end - start))
              * envelope
              * (right ? 1 : -1);
      double horizontal = Math.hypot(base.x(), base.z());
      // Only the elevation changes; the horizontal heading of base is kept.
      double pitch = Math.atan2(base.y(), horizontal) + delta;
      return new V(
              base.x() / horizontal * Math.cos(pitch),
              Math.sin(pitch),
              base.z() / horizontal * Math.cos(pitch))
          .unit();
    }

    /** 由手臂方向求直臂旋转，并把 pivot 放到使肩顶落在随躯干旋转后的肩点上。 */
    static Arm straightArm(V axis, boolean right, float torso) {
      // The model arm hangs along -Y, so local Y points opposite the arm direction. X is world X
      // with its Y component removed.
      V y = new V(-axis.x(), -axis.y(), -axis.z()).unit();
      V x = new V(1.0D, 0.0D, 0.0D).minus(y.times(y.x())).unit();
      V z = x.cross(y).unit();
      Arm angles = axes(x, y, z, 0.0f, 0.0f, 0.0f, 0.0f);
      double torsoYaw = Math.toRadians(torso);
      double horizontal = 2.0D * Math.sqrt(Math.max(0.0D, 1.0D - axis.x() * axis.x()));
      // horizontal lies in [0, 2], so this gives 3.95..5.35. A level arm, with axis.x = 0, reaches
      // 5.35 and is cut to 4.90 below.
      double visibleShoulder = right ? 3.95D + horizontal * 0.7D : 3.95D + horizontal * 0.7D;
      if (axis.y() > 0.5D && (right ? axis.x() : -axis.x()) > 0.30D) {
        visibleShoulder = 3.85D;
      }
      visibleShoulder = Math.min(4.90D, visibleShoulder);
      double localX = (right ? -1.0D : 1.0D) * visibleShoulder;
      V shoulder = new V(localX * Math.cos(torsoYaw), 0.45D, -localX * Math.sin(torsoYaw));
      // The shoulder top sits at local (∓1, -2, 0) from the pivot, the same point top() uses.
      // Subtracting it places the top on the rotated shoulder point.
      V localPivotToShoulder = x.times(right ? -1.0D : 1.0D).minus(y.times(2.0D));
      V pivot = shoulder.minus(localPivotToShoulder);
      return new Arm(
          angles.pitch(),
          angles.yaw(),
          angles.roll(),
          0f,
          (float) pivot.x(),
          (float) pivot.y(),
          (float) pivot.z());
    }

    /** 以躯干转到 -85° 时的肩点为根，求持弓姿态的手臂。 */
    static Arm solveBow(Hand hand, Hand pole, boolean right) {
      Arm stable = positionedArm(IDLE, right, -85f, 0f);
      return solveAt(hand, pole, stable.pivotX(), stable.pivotY(), stable.pivotZ(), right);
    }

    /** 旋转用 rotateBlend 混合，肩顶位置线性插值，再由混合后的旋转反推 pivot。 */
    static Arm transition(Arm prev, Arm next, float progress, boolean right) {
      // Returns an input unchanged at either end, pivots included.
      if (progress <= 0f) return prev;
      if (progress >= 1f) return next;
      // Rotation is blended, but the shoulder top is interpolated linearly and the pivot
      // recomputed, so the shoulder does not drift during the blend.
      Arm angles = FugaReleasePlan.rotateBlend(prev, next, progress);
      V prevTop = top(prev, right);
      V nextTop = top(next, right);
      V top = prevTop.times(1.0F - progress).plus(nextTop.times(progress));
      V localUp = rotated(angles, new V(0.0D, 1.0D, 0.0D));
      V localX = rotated(angles, new V(1.0D, 0.0D, 0.0D));
      V localPivotToShoulder = localX.times(right ? -1.0D : 1.0D).minus(localUp.times(2.0D));
      V pivot = top.minus(localPivotToShoulder);
      return new Arm(angles.pitch(), angles.yaw(), angles.roll(), angles.bend(), (float) pivot.x(), (float) pivot.y(), (float) pivot.z());
    }

    static V top(Arm arm, boolean right) {
      return rotated(arm, new V(right ? -1.0D : 1.0D, -2.0D, 0.0D)).plus(new V(arm.pivotX(), arm.pivotY(), arm.pivotZ()));
    }

    static V rotated(Arm arm, V local) {
      double x = Math.toRadians(arm.pitch());
      double y = Math.toRadians(arm.yaw());
      double z = Math.toRadians(arm.roll());
      // Rotates about X by pitch, then Y by yaw, then Z by roll; axes() and solveAt extract angles
      // in this same order.
      double y1 = local.y() * Math.cos(x) - local.z() * Math.sin(x);
      double z1 = local.y() * Math.sin(x) + local.z() * Math.cos(x);
      double x2 = local.x() * Math.cos(y) + z1 * Math.sin(y);
      z1 = -local.x() * Math.sin(y) + z1 * Math.cos(y);
      return new V(x2 * Math.cos(z) - y1 * Math.sin(z), x2 * Math.sin(z) + y1 * Math.cos(z), z1);
    }

    static Arm axes(V x, V y, V z, float bend, float pivotX, float pivotY, float pivotZ) {
      double yaw = Math.asin(clamp(-x.z(), -1.0D, 1.0D));
      double pitch;
      double roll;
      // Gimbal lock when yaw is ±90°: roll is fixed at 0 and the whole rotation goes into pitch.
      if (Math.abs(Math.cos(yaw)) < 0.000001D) {
        pitch = Math.atan2(Math.copySign(1.0D, yaw) * y.x(), y.y());
        roll = 0.0D;
      } else {
        pitch = Math.atan2(y.z(), z.z());
        roll = Math.atan2(x.y(), x.x());
      }
      return new Arm(deg(pitch), deg(yaw), deg(roll), bend, pivotX, pivotY, pivotZ);
    }

    public static Stance stance(float weight) {
      return stance(weight, 0f);
    }

    public static Stance stance(float weight, float torsoYaw) {
      double yaw = Math.toRadians(torsoYaw);
      double sideDistance = 1.90D;
      // Each leg sits 1.90 px off centre, rotated by the torso yaw; at yaw 0 the right leg is at x
      // -1.90, z 0.
      float right = (float) (sideDistance * Math.cos(yaw));
      float left = (float) (sideDistance * Math.sin(yaw));
      return new Stance(
          0f,
          new Leg(
              0f, torsoYaw, 0f, 0f, 0f,
              -right, 12f, left),
          new Leg(
              0f, torsoYaw, 0f, 0f, 0f,
              right, 12f, -left));
    }

    static Hand drawRight() {
      Hand shoulder = shoulder(true, -85f);
      // 0.05859375 is one model pixel in world units (0.9375/16). The hand is 1 px inward and 10
      // px, the full 4+6 arm length, along z from the shoulder.
      return new Hand(shoulder.x() - 0.05859375f, shoulder.y(), shoulder.z() + 0.5859375f);
    }

    static Hand bowRightPole() {
      Hand shoulder = shoulder(true, -85f);
      // World units, not pixels: 0.25 below and 0.30 along z from the shoulder.
      return new Hand(shoulder.x(), shoulder.y() - 0.25f, shoulder.z() + 0.30f);
    }

    public static Hand hand(Arm arm, boolean current) {
      return point(arm, current, true);
    }

    public static Hand elbow(Arm arm, boolean current) {
      return point(arm, current, false);
    }

    /** 上臂 4 px、前臂 6 px；结果从模型像素换算到世界坐标(0.9375 倍缩放)。 */
    static Hand point(Arm arm, boolean current, boolean wrist) {
      double bend = wrist ? Math.toRadians(arm.bend()) : 0.0D;
      double pitch = Math.toRadians(arm.pitch());
      double yaw = Math.toRadians(arm.yaw());
      double x = current ? -1.0D : 1.0D;
      // Model pixels: the elbow is 4 px from the pivot, and the wrist a further 6 px bent by
      // arm.bend().
      double y = wrist ? 4.0D + 6.0D * Math.cos(bend) : 4.0D;
      double z = wrist ? -6.0D * Math.sin(bend) : 0.0D;
      double yRoll = y * Math.cos(pitch) - z * Math.sin(pitch);
      double zRoll = y * Math.sin(pitch) + z * Math.cos(pitch);
      double xYaw = x * Math.cos(yaw) + zRoll * Math.sin(yaw);
      zRoll = -x * Math.sin(yaw) + zRoll * Math.cos(yaw);
      double roll = Math.toRadians(arm.roll());
      double xTwist = xYaw * Math.cos(roll) - yRoll * Math.sin(roll);
      double yTwist = xYaw * Math.sin(roll) + yRoll * Math.cos(roll);
      float pivot = pivotX(arm, current);
      return new Hand(
          (float) ((pivot + xTwist) * 0.05859375D),
          (float) ((1.501D - (arm.pivotY() + yTwist) / 16.0D) * 0.9375D),
          (float) (-(arm.pivotZ() + zRoll) * 0.05859375D));
    }

    public static float pivotX(Arm arm, boolean current) {
      // A NaN pivotX, as left by the four-argument Arm constructor, means the default shoulder at
      // -5 for the current side and 5 otherwise.
      return Float.isNaN(arm.pivotX()) ? (current ? -5 : 5) : arm.pivotX();
    }

    public static Arm aimedArm(Arm base, boolean current, float yawDegrees, float pitchDegrees, float weight) {
      return aimedArm(base, current, yawDegrees, pitchDegrees, weight, current);
    }

    /** 把手与肘绕视线转动 yaw/pitch，再以转动后的肩点重新求 IK。 */
    public static Arm aimedArm(
        Arm base, boolean current, float yawDegrees, float pitchDegrees, float weight, boolean frontKey) {
      if (weight <= 0f || Math.abs(yawDegrees) + Math.abs(pitchDegrees) < 0.00001f) return base;
      Hand target = hand(base, current);
      Hand hint = elbow(base, current);
      Hand shoulder = pivotWorld(base, current);
      if (current || Math.abs(base.bend()) < 1.0f) {
        Hand plane = armPlane(base);
        /** 沿手臂平面法线推开肘提示点；左手随弯曲程度减弱。 */
        float stabilise = current ? 1.0f : 1.0f - smooth((float) clamp(Math.abs(base.bend()), 0.0D, 1.0D));
        hint = new Hand(hint.x() + 0.10f * stabilise * plane.x(),
            hint.y() + 0.10f * stabilise * plane.y(),
            hint.z() + 0.10f * stabilise * plane.z());
      }
      /* 头部转动中心 (0, 1.4071876, 0)。 */
      float eyePivotY = HEAD_PIVOT_Y;
      Hand bodyCenter = new Hand(0f, eyePivotY, 0f);
      // The shoulder turns only by yaw, so its height is unchanged and base.pivotY() can be reused
      // in solveAt.
      Hand aimedShoulder = rotateView(shoulder, bodyCenter, yawDegrees * weight, 0f);
      Hand ray = current ? shoulder : bodyCenter;
      target = rotateView(target, ray, yawDegrees * weight, pitchDegrees * weight);
      // For the non-current arm the hint pitch is zero at weight 0 and at weight 1, and peaks at
      // weight 0.5. Pitch 40 at weight 0.5 gives -5°.
      float hintPitch = current ? pitchDegrees * weight : -pitchDegrees * weight * 0.5f * (1f - weight);
      hint = rotateView(hint, shoulder, yawDegrees * weight, hintPitch);
      // Only the current arm's target follows the shoulder's move. The other hand stays where it
      // was rotated about the head pivot.
      if (current) target = shift(target, shoulder, aimedShoulder);
      hint = shift(hint, shoulder, aimedShoulder);
      return solveAt(
          target,
          hint,
          aimedShoulder.x() / 0.05859375f,
          base.pivotY(),
          -aimedShoulder.z() / 0.05859375f,
          current);
    }

    static Hand armPlane(Arm arm) {
      double pitch = Math.toRadians(arm.pitch());
      double yaw = Math.toRadians(arm.yaw());
      double roll = Math.toRadians(arm.roll());
      double sh_x = Math.cos(pitch) * Math.sin(yaw);
      double sh_y = -Math.sin(pitch);
      double sh_z = Math.cos(pitch) * Math.cos(yaw);
      return new Hand(
          (float) (sh_x * Math.cos(roll) - sh_y * Math.sin(roll)),
          (float) (-sh_x * Math.sin(roll) - sh_y * Math.cos(roll)),
          (float) (-sh_z));
    }

    static Hand shift(Hand value, Hand from, Hand to) {
      return new Hand(
          value.x() + to.x() - from.x(), value.y() + to.y() - from.y(), value.z() + to.z() - from.z());
    }

    static Hand rotateView(Hand value, Hand center, float yaw, float pitch) {
      double dx = value.x() - center.x();
      double dy = value.y() - center.y();
      double dz = value.z() - center.z();
      double pitchRadians = Math.toRadians(pitch);
      double cos = Math.toRadians(-yaw);
      double y = dy * Math.cos(pitchRadians) - dz * Math.sin(pitchRadians);
      double z = dy * Math.sin(pitchRadians) + dz * Math.cos(pitchRadians);
      return new Hand(
          (float) (center.x() + dx * Math.cos(cos) + z * Math.sin(cos)),
          (float) (center.y() + y),
          (float) (center.z() - dx * Math.sin(cos) + z * Math.cos(cos)));
    }

    static Hand shoulder(boolean current, float bodyYaw) {
      return pivotWorld(positionedArm(IDLE, current, bodyYaw, 0f), current);
    }

    static Hand pivotWorld(Arm arm, boolean current) {
      return new Hand(
          pivotX(arm, current) * 0.05859375f,
          (1.501f - arm.pivotY() / 16f) * 0.9375f,
          -arm.pivotZ() * 0.05859375f);
    }

    static float mix(float a, float b, float t) {
      return a + (b - a) * t;
    }

    /** 躯干越接近 -85°，肩点越向后、向上收。 */
    public static Arm positionedArm(Arm base, boolean current, float torsoYaw, float yOffset) {
      // Alignment reaches 1 at |torsoYaw| ≥ 85. There the right pivot sits at local z -1.40, y
      // 0.15, and the left at z -1.80, y -0.55.
      float alignment = smooth((float) clamp(Math.abs(torsoYaw) / Math.abs(BOW_TORSO_YAW), 0.0, 1.0));
      double torsoRadians = Math.toRadians(torsoYaw);
      double local_x = current ? -3.85D : 3.85D;
      double local_z = -(current ? 1.40D : 1.80D) * alignment;
      return new Arm(
          base.pitch(),
          base.yaw(),
          base.roll(),
          base.bend(),
          (float) (local_x * Math.cos(torsoRadians) + local_z * Math.sin(torsoRadians)),
          2f + yOffset - (current ? 1.85f : 2.55f) * alignment,
          (float) (-local_x * Math.sin(torsoRadians) + local_z * Math.cos(torsoRadians)));
    }

    /** 两段 IK：上臂 4 px、前臂 6 px，肘位置朝 elbowHint 一侧。 */
    static Arm solveAt(Hand target, Hand elbowHint, float pivotX, float pivotY, float pivotZ, boolean current) {
      if (Float.isNaN(pivotX)) pivotX = current ? -5f : 5f;
      Hand shoulder =
          new Hand(pivotX * 0.05859375f, (1.501f - pivotY / 16f) * 0.9375f, -pivotZ * 0.05859375f);
      V targetDir = modelDelta(target, shoulder);
      double reach = targetDir.length();
      // √5 and √101 are (6-4)² + 1 and (6+4)² + 1: the segment limits plus the 1 px lateral offset
      // removed below.
      double minimum = Math.sqrt(5.000001D);
      double maximum = Math.sqrt(101.0D);
      reach = clamp(reach, minimum, maximum);
      V xAxis = targetDir.unit();
      targetDir = xAxis.times(reach);
      V sideHint = modelDelta(elbowHint, shoulder);
      V yAxis = sideHint.minus(xAxis.times(sideHint.dot(xAxis)));
      if (yAxis.length() < 0.0000001D) yAxis = new V(0.0D, 1.0D, 0.0D).minus(xAxis.times(xAxis.y()));
      if (yAxis.length() < 0.0000001D) yAxis = new V(1.0D, 0.0D, 0.0D);
      yAxis = yAxis.unit();

      /** 手臂中心线距 pivot 横向 1 px：先求手臂的侧向法线，再把目标沿法线移回中心线。 */
      double side = current ? -1.0D : 1.0D;
      // The clamp above keeps |sideCos| at most 1/√5, so the square root below never sees a
      // negative value.
      double sideCos = side / reach;
      double sideSin = Math.sqrt(1.0D - sideCos * sideCos);
      V fallbackSide = xAxis.cross(yAxis).times(sideSin).plus(xAxis.times(sideCos)).unit();
      // The fallback side has component side/reach along the target, so removing one pixel of it
      // leaves reach² - 1. The clamp of reach² to [5, 101] therefore yields a reach in [2, 10],
      // exactly the range the two segments can span.
      targetDir = targetDir.minus(fallbackSide.times(side));
      reach = targetDir.length();
      xAxis = targetDir.unit();
      yAxis = fallbackSide.cross(xAxis).unit();
      // Law of cosines for a 4 px upper arm and 6 px forearm: b is the elbow's distance along the
      // target axis. Reach 10 gives b = 4 and h = 0, a straight arm; reach 2 gives b = -4 and h =
      // 0, fully folded.
      double b = (reach * reach - 20D) / (2D * reach);
      double h = Math.sqrt(Math.max(0D, 16D - b * b));
      V toward = xAxis.times(b).plus(yAxis.times(h));
      V upper = toward.times(0.25D).unit();
      V lower = targetDir.minus(toward).times(1D / 6D).unit();
      double cos = clamp(upper.dot(lower), -1D, 1D);
      double bend = Math.acos(cos);
      V x = fallbackSide;
      V y = upper;
      V z = x.cross(y).unit();
      double pitch;
      double yaw = Math.asin(clamp(-x.z(), -1.0D, 1.0D));
      double roll;
      if (Math.abs(Math.cos(yaw)) < 0.000001D) {
        pitch = Math.atan2(Math.copySign(1.0D, yaw) * y.x(), y.y());
        roll = 0.0D;
      } else {
        pitch = Math.atan2(y.z(), z.z());
        roll = Math.atan2(x.y(), x.x());
      }
      return new Arm(deg(pitch), deg(yaw), deg(roll), deg(bend), pivotX, pivotY, pivotZ);
    }

    static V modelDelta(Hand world, Hand shoulder) {
      return new V(
          (world.x() - shoulder.x()) / 0.05859375f,
          (shoulder.y() - world.y()) / 0.05859375f,
          -(world.z() - shoulder.z()) / 0.05859375f);
    }

    static float deg(double radians) {
      return (float) Math.toDegrees(radians);
    }

    /** 在两组等价欧拉角中取与上一帧最接近的一组，避免角度跳变。 */
    public static Arm continuous(Arm previous, Arm current) {
      if (previous == null) return current;
      Arm direct = nearest(previous, current, current.pitch(), current.yaw(), current.roll());
      // The Euler triple (p, y, r) gives the same rotation as (p+180, 180-y, r+180). Keeping
      // whichever is closer to the previous frame stops visible flips.
      Arm flipped = nearest(previous, current, current.pitch() + 180f, 180f - current.yaw(), current.roll() + 180f);
      return difference(previous, direct) <= difference(previous, flipped) ? direct : flipped;
    }

    static Arm nearest(Arm previous, Arm current, float pitch, float yaw, float roll) {
      return new Arm(
          angle(previous.pitch(), pitch, 1f),
          angle(previous.yaw(), yaw, 1f),
          angle(previous.roll(), roll, 1f),
          current.bend(),
          current.pivotX(),
          current.pivotY(),
          current.pivotZ());
    }

    static float difference(Arm a, Arm b) {
      float pitch = a.pitch() - b.pitch();
      float yaw = a.yaw() - b.yaw();
      float roll = a.roll() - b.roll();
      return pitch * pitch + yaw * yaw + roll * roll;
    }

    static float angle(float from, float to, float t) {
      // Wraps the step into [-180, 180). From 170 to -170 gives delta 20, so the result is 190,
      // not -170.
      float delta = ((to - from + 540f) % 360f) - 180f;
      return from + delta * t;
    }

    static float between(float tick, int start, int end) {
      return (float) clamp((tick - start) / (float) (end - start), 0.0D, 1.0D);
    }

    static float smooth(float value) {
      return value * value * (3.0f - 2.0f * value);
    }

    static double clamp(double value, double minimum, double maximum) {
      return Math.max(minimum, Math.min(maximum, value));
    }

    static float safeTick(float value) {
      // NaN or infinite ticks become 0, and negative ticks clamp to 0.
      return Float.isFinite(value) ? Math.max(0.0f, value) : 0.0f;
    }

    }

    static final class FugaReleasePlan {
        public static final int RELEASE_SNAP = 2;
        public static final int RELEASE_HOLD = 14;
        public static final int RELEASE_END = 28;
        public static final int ARROW_LIFE = 100;
        public static final int COOLDOWN = 40;
        public static final int FIRE_AFTER = 85;
        public static final float EXPLOSION_POWER = 6F;
        public static final int FIRE_COUNT = 160;
        public static final int FIRE_RADIUS = 16;
        public static final double MAX_FLIGHT_DISTANCE = 300.0D;

        public static boolean ready(int ticksUsing) {
            return ticksUsing >= FugaChargeChoreography.READY_TICK;
        }

        public static boolean flightExpired(int age, double traveled) {
            // A non-finite distance also ends the flight.
            return age >= ARROW_LIFE || !Double.isFinite(traveled) || traveled >= MAX_FLIGHT_DISTANCE;
        }

        public static boolean shouldDetonate(int age, boolean alreadyDetonated) {
            // Detonates once, and only at ages 26 to 149.
            return !alreadyDetonated && age >= 26 && age < 150;
        }

        public static boolean shouldPlaceFire(int age, boolean alreadyPlaced, boolean griefingAllowed) {
            // Fire is placed once, only when griefing is allowed and the age is 85 to 149.
            return griefingAllowed && !alreadyPlaced && age >= FIRE_AFTER && age < 150;
        }

        /** Right hand position at full charge, shifted by the balance root offset. */
        public static FugaChargeChoreography.Hand launchHand(float relativeYaw, float pitch) {
            FugaChargeChoreography.Pose pose = FugaChargeChoreography.pose(FugaChargeChoreography.READY_TICK);
            FugaChargeChoreography.Arm arm = FugaChargeChoreography.aimedArm(pose.rightArm(), true, relativeYaw,
                pitch, 1F);
            FugaChargeChoreography.Hand local = FugaChargeChoreography.hand(arm, true);
            // Balance is sampled at the ready tick. Its offset is rotated by the torso yaw plus
            // the head's yaw relative to the body.
            FugaBalance.Sample balance = FugaBalance.charge(FugaChargeChoreography.READY_TICK);
            FugaBalance.Offset offset = FugaBalance.rootOffset(balance,
                (float) Math.toRadians(pose.torsoYaw() + relativeYaw));
            return new FugaChargeChoreography.Hand(local.x() + offset.x(), local.y() + offset.y(),
                local.z() + offset.z());
        }

        public static FugaChargeChoreography.Hand worldLaunchOffset(float bodyYaw, float headYaw, float pitch) {
            FugaChargeChoreography.Hand local = launchHand(wrap(headYaw - bodyYaw), pitch);
            return world(local, bodyYaw);
        }

        public static FugaChargeChoreography.Hand worldHoldSpan(float bodyYaw, float headYaw, float pitch) {
            return worldHoldSpan(bodyYaw, headYaw, pitch,
                FugaChargeChoreography.READY_TICK);
        }

        public static FugaChargeChoreography.Hand worldHoldSpan(float bodyYaw, float headYaw, float pitch,
                                                                float chargeTick) {
            // Ticks before READY_TICK are raised to it and non-finite ticks are replaced by it, so
            // the span always comes from a hold pose.
            float finiteUseTick = Float.isFinite(chargeTick)
                ? Math.max(FugaChargeChoreography.READY_TICK, chargeTick)
                : FugaChargeChoreography.READY_TICK;
            var sample = FugaChargeChoreography
                .pose(finiteUseTick);
            float relativeYaw = wrap(headYaw - bodyYaw);
            FugaChargeChoreography.Hand left = FugaChargeChoreography.hand(
                FugaChargeChoreography.aimedArm(sample.leftArm(), false, relativeYaw, pitch, 1F), false);
            FugaChargeChoreography.Hand right = FugaChargeChoreography.hand(
                FugaChargeChoreography.aimedArm(sample.rightArm(), true, relativeYaw, pitch, 1F), true);
            // The span runs from the left hand to the right hand, rotated into world axes.
            return world(new FugaChargeChoreography.Hand(right.x() - left.x(), right.y() - left.y(),
                right.z() - left.z()), bodyYaw);
        }

        static FugaChargeChoreography.Hand world(FugaChargeChoreography.Hand local, float bodyYaw) {
            double radians = Math.toRadians(bodyYaw), cosine = Math.cos(radians), sine = Math.sin(radians);
            // Rotates about the vertical axis by body yaw. At 90° a local (1, 0, 0) maps to (0, 0,
            // 1).
            return new FugaChargeChoreography.Hand((float) (local.x() * cosine - local.z() * sine), local.y(),
                (float) (local.x() * sine + local.z() * cosine));
        }
        static float wrap(float angle) {
            // Java's % keeps the dividend's sign, so 540 is added to make the value positive
            // before wrapping into [−180, 180). For example, 190 becomes −170 and −190 becomes
            // 170.
            return (angle % 360F + 540F) % 360F - 180F;
        }

        static final float RECOVER_START = 14F;
        public static float releaseAimWeight(float releaseTick) {
            // Aim weight stays 1 through tick 14 and reaches 0 at tick 28. At tick 21 it is 0.5.
            float motion = between(releaseTick, RECOVER_START, RELEASE_END);
            return 1F - smooth(motion);
        }

        public static FugaChargeChoreography.Arm aimedReleaseArm(FugaChargeChoreography.Arm authored,
                                                                 boolean rightHand, float releaseTick,
                                                                 float aimWorldYaw, float pitchDegrees) {
            float rootAim = releaseAimWeight(releaseTick);
            if (rightHand) {
                return FugaChargeChoreography.aimedArm(authored, true, aimWorldYaw, pitchDegrees, rootAim);
            }
            // The left arm's rotation starts from the ready-pose left arm, not the passed arm;
            // only the pivot comes from the passed arm.
            FugaChargeChoreography.Arm heldLeft = FugaChargeChoreography
                .pose(FugaChargeChoreography.READY_TICK).leftArm();
            FugaChargeChoreography.Arm aimedLeft = FugaChargeChoreography.aimedArm(heldLeft, false, aimWorldYaw,
                pitchDegrees, rootAim);
            float recoil = smooth(between(releaseTick, 1F, 6F));
            FugaChargeChoreography.Arm thrown = new FugaChargeChoreography.Arm(
                aimedLeft.pitch(), aimedLeft.yaw(), aimedLeft.roll(),
                aimedLeft.bend() + (60F - aimedLeft.bend()) * recoil);
            FugaChargeChoreography.Arm idle = new FugaChargeChoreography.Arm(
                0F, 0F, 0F, 0F,
                authored.pivotX(), authored.pivotY(), authored.pivotZ());
            FugaChargeChoreography.Arm idleAimed = FugaChargeChoreography.aimedArm(idle, true, aimWorldYaw, 0F,
                rootAim, false);
            // As the aim weight falls, the left arm turns from its recoiled pose toward an aimed
            // idle one.
            FugaChargeChoreography.Arm rotation = rotateBlend(thrown, idleAimed, 1F - rootAim);
            FugaChargeChoreography.Arm world = FugaChargeChoreography.aimedArm(authored, false, aimWorldYaw,
                pitchDegrees, rootAim);
            return new FugaChargeChoreography.Arm(rotation.pitch(), rotation.yaw(), rotation.roll(), rotation.bend(),
                world.pivotX(), world.pivotY(), world.pivotZ());
        }

        public static FugaChargeChoreography.Pose releasePose(float rawReleaseTick) {
            // Non-finite ticks count as 0, and the rest are clamped to [0, RELEASE_END].
            float releaseTick = Float.isFinite(rawReleaseTick)
                ? Math.max(0F, Math.min(RELEASE_END, rawReleaseTick)) : 0F;
            FugaChargeChoreography.Pose held = FugaChargeChoreography
                .pose(FugaChargeChoreography.READY_TICK);
            // Through tick 1 the ready pose is returned unchanged.
            if (releaseTick <= 1F) {
                return held;
            }
            // Rises from 0 at tick 14 to 1 at tick 28; torso and head ease back to zero with it.
            float next = 1F - releaseAimWeight(releaseTick);
            float torso = held.torsoYaw() * (1F - next);
            FugaChargeChoreography.Arm idle = new FugaChargeChoreography.Arm(
                0F, 0F, 0F, 0F);
            // Left-arm bend eases to 60° between ticks 1 and 6.
            float recoil = smooth(between(releaseTick, 1F, 6F));
            FugaChargeChoreography.Arm thrown = new FugaChargeChoreography.Arm(
                held.leftArm().pitch(), held.leftArm().yaw(), held.leftArm().roll(),
                held.leftArm().bend() + (60F - held.leftArm().bend()) * recoil);
            FugaChargeChoreography.Arm left = rotateBlend(thrown, idle, next);
            // The right arm returns to idle over ticks 5–28 on the smoother curve.
            FugaChargeChoreography.Arm right = rotateBlend(held.rightArm(), idle,
                smoother(between(releaseTick, 5F, 28F)));
            return new FugaChargeChoreography.Pose(
                pivot(right, true, torso, 0F, releaseTick), pivot(left, false, torso, 0F, releaseTick),
                held.headPitch() * (1F - next), held.headYaw() * (1F - next),
                0F, torso, 0F, torso);
        }

        static FugaChargeChoreography.Hand shoulder(FugaChargeChoreography.Arm arm, boolean rightHand) {
            float pixel = FugaChargeChoreography.PIXEL;
            // Pixels to model units at 0.9375/16 each. The default pivot y of 2 gives (1.501 −
            // 0.125) × 0.9375 = 1.29, the SHOULDER_Y height.
            return new FugaChargeChoreography.Hand(FugaChargeChoreography.pivotX(arm, rightHand) * pixel,
                (1.501F - arm.pivotY() / 16F) * 0.9375F,
                -arm.pivotZ() * pixel);
        }

        static FugaChargeChoreography.Hand blend(FugaChargeChoreography.Hand left, FugaChargeChoreography.Hand right,
                                                 float amount) {
            return new FugaChargeChoreography.Hand(left.x() + (right.x() - left.x()) * amount,
                left.y() + (right.y() - left.y()) * amount,
                left.z() + (right.z() - left.z()) * amount);
        }

        record V(double x, double y, double z) {
            V plus(V o) { return new V(x + o.x, y + o.y, z + o.z); }
            V minus(V o) { return new V(x - o.x, y - o.y, z - o.z); }
            V times(double s) { return new V(x * s, y * s, z * s); }
            double dot(V o) { return x * o.x + y * o.y + z * o.z; }
            V cross(V o) { return new V(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x); }
            double length() { return Math.sqrt(dot(this)); }
            V unit() { return times(1D / Math.max(1.0e-12D, length())); }
        }

        /**
         * Closed-form two-bone inverse solution for a 4px upper arm and a 6px forearm,
         * with the elbow bent toward the pole point.
         */
        static FugaChargeChoreography.Arm solve(FugaChargeChoreography.Hand target, FugaChargeChoreography.Hand pole,
                                                FugaChargeChoreography.Arm pivot) {
            // Solver vectors are in model pixels relative to the right shoulder.
            FugaChargeChoreography.Hand s = shoulder(pivot, true);
            float pixel = FugaChargeChoreography.PIXEL;
            // Target in shoulder-relative pixels, with y and z negated into the limb frame.
            // shoulder() must use the same pixel scale.
            V t = new V((target.x()-s.x())/pixel, (s.y()-target.y())/pixel, -(target.z()-s.z())/pixel);
            // Reach is clamped between |6 − 4| and 4 + 6 pixels so the triangle always exists. A
            // target beyond 10px leaves the arm straight toward it.
            double d = Math.max(2.000001D, Math.min(10D, t.length()));
            V p = t.unit();
            V q = new V((pole.x()-s.x())/pixel, (s.y()-pole.y())/pixel, -(pole.z()-s.z())/pixel);
            // Project the pole direction off the shoulder-to-target axis.
            V u = q.minus(p.times(q.dot(p)));
            // When the pole lies on the target axis there is no bend plane. World up projected off
            // the axis is used instead, and the x axis if the target is vertical too.
            if (u.length() < 1e-7D) u = new V(0D, 1D, 0D).minus(p.times(p.y));
            if (u.length() < 1e-7D) u = new V(1D, 0D, 0D);
            u = u.unit();
            // Law of cosines for a 4px upper arm and a 6px forearm: the elbow's distance along the
            // shoulder-to-target axis is (d² + 16 − 36) / (2d). At d = 10 this gives x = 4 and
            // zero offset, a straight arm. At d = 5 it gives x = 0.5 and an offset of about 3.97.
            double x = (d*d - 20D) / (2D*d);
            double yrad = Math.sqrt(Math.max(0D, 16D - x*x));
            // The elbow point has length 4, so scaling by 0.25 gives a unit bone direction. unit()
            // absorbs rounding.
            V elbow = p.times(x).plus(u.times(yrad)).times(0.25D).unit();
            // Forearm direction from the elbow point to the target, over the 6px bone length.
            V wrist = t.minus(elbow.times(4D)).times(1D / 6D).unit();
            // Rounding can push the dot product past ±1, where acos returns NaN.
            double dot = Math.max(-1D, Math.min(1D, elbow.dot(wrist)));
            double bend = Math.acos(dot), sin = Math.sin(bend);
            // Two selected vectors determine a rotation uniquely.
            V forward = u.times(p.dot(elbow)).minus(p.times(u.dot(elbow))).unit();
            V lateral = elbow.cross(forward).unit();
            forward = lateral.cross(elbow).unit();
            double yaw = Math.asin(Math.max(-1D, Math.min(1D, -lateral.z)));
            double pitch, roll;
            // At yaw ±90° pitch and roll turn about the same axis, so the whole turn goes into
            // pitch and roll is zero.
            if (Math.abs(Math.cos(yaw)) < 1e-6D) {
                pitch = Math.atan2(Math.copySign(1D, yaw) * elbow.x, elbow.y);
                roll = 0D;
            } else {
                pitch = Math.atan2(elbow.z, forward.z);
                roll = Math.atan2(lateral.y, lateral.x);
            }
            return new FugaChargeChoreography.Arm(deg(pitch), deg(yaw), deg(roll), deg(bend),
                pivot.pivotX(), pivot.pivotY(), pivot.pivotZ());
        }

        static FugaChargeChoreography.Arm pivot(FugaChargeChoreography.Arm arm, boolean rightHand,
                                                float torsoYaw, float drop, float releaseTick) {
            FugaChargeChoreography.Arm pivoted = FugaChargeChoreography.positionedArm(arm, rightHand,
                torsoYaw, drop);
            // The right shoulder pulls in up to 1.5px over ticks 5–14, and the left up to 0.75px
            // over ticks 14–21. Both then fade with the aim weight, so at tick 21 the left pull is
            // 0.75 × 0.5 = 0.375, and both are zero by tick 28.
            float pull = rightHand ? 1.5F * smooth(between(releaseTick, 5F, 14F))
                : 0.75F * smooth(between(releaseTick, 14F, 21F));
            // Inward shoulder pull, rotated with the torso yaw.
            pull *= releaseAimWeight(releaseTick);
            double radians = Math.toRadians(torsoYaw);
            // Mirrored for the left arm so both shoulders move inward.
            float sign = rightHand ? 1F : -1F;
            return new FugaChargeChoreography.Arm(pivoted.pitch(), pivoted.yaw(), pivoted.roll(), pivoted.bend(),
                    pivoted.pivotX() + sign * (float) (pull * Math.cos(radians)), pivoted.pivotY(),
                    pivoted.pivotZ() - sign * (float) (pull * Math.sin(radians)));
        }

        public static FugaChargeChoreography.Arm rotateBlend(FugaChargeChoreography.Arm from,
                                                             FugaChargeChoreography.Arm to, float amount) {
            // End amounts return an input arm as is, pivots included. Any amount in between builds
            // a four-value Arm, whose pivot becomes (NaN, 2, 0).
            if (amount <= 0F) return from;
            if (amount >= 1F) return to;
            // Slerp takes the shorter arc between the orientations; normalize removes float drift
            // before angles are read.
            Quaternionf q = rotation(from).slerp(rotation(to), amount).normalize();
            // Reads angles back from the Z·Y·X product built in rotation(): pitch is the X angle,
            // yaw the Y angle and roll the Z angle.
            float pitch = deg(Math.atan2(2F * (q.w() * q.x() + q.y() * q.z()),
                1F - 2F * (q.x() * q.x() + q.y() * q.y())));
            // Clamped against rounding so asin never returns NaN.
            float yaw = deg(Math.asin(Math.max(-1F, Math.min(1F, 2F * (q.w() * q.y() - q.z() * q.x())))));
            float roll = deg(Math.atan2(2F * (q.w() * q.z() + q.x() * q.y()),
                1F - 2F * (q.y() * q.y() + q.z() * q.z())));
            return new FugaChargeChoreography.Arm(pitch, yaw, roll, from.bend() + (to.bend() - from.bend()) * amount);
        }

        static Quaternionf rotation(FugaChargeChoreography.Arm arm) {
            // JOML multiplies each rotation on the right, giving roll·yaw·pitch. rotateBlend's
            // angle extraction depends on this order.
            return new Quaternionf().rotateZ(rad(arm.roll()))
                .rotateY(rad(arm.yaw()))
                .rotateX(rad(arm.pitch()));
        }

        static float rad(float degrees) { return (float) Math.toRadians(degrees); }
        static float deg(double radians) { return (float) Math.toDegrees(radians); }
        /**
         * Result is clamped to [0, 1]; start and end must differ.
         */
        static float between(float value, float start, float end) {
            return Math.max(0F, Math.min(1F, (value - start) / (end - start)));
        }
        /**
         * 3t² − 2t³. An input of 0.5 stays 0.5, and 0.25 gives 0.15625.
         */
        static float smooth(float value) { return value * value * (3F - 2F * value); }
        /**
         * 6t⁵ − 15t⁴ + 10t³, with zero slope and curvature at both ends.
         */
        static float smoother(float value) { return value * value * value * (value * (value * 6F - 15F) + 10F); }
    }


    static final class FugaBalance {
        public static final String CONTROL_PART = "fuga_balance";
        public static final float PIXEL = 0.05859375F;

        public record Sample(float knee, float roll, float step) {
            public Sample(float knee, float roll) {
                this(knee, roll, 0f);
            }
        }

        public record Offset(float x, float y, float z) {
        }

        /**
         * Charge keyframes are in degrees, one value per time in CHARGE_T. CHARGE_T must ascend,
         * and all three arrays must keep the same length. After tick 130 every curve holds its
         * last key.
         */
        static final float[] CHARGE_T = {0, 12, 22, 24, 90, 92, 94, 96, 104, 106, 112, 116, 120, 130};
        static final float[] CHARGE_K = {10, 15, 15, 10, 10, 20, 20, 10, 10, 10, 10, 10, 10, 10};
        static final float[] CHARGE_S = {0, 0, 0, 0, 0, 0, 0, 0, -1, -4, -4, -3, -3, -7};

        /**
         * The first release keys (knee 10, step -7) equal the last charge keys. A release started
         * after tick 130 therefore continues the pose without a jump, so keep the two sets paired.
         */
        static final float[] RELEASE_T = {0, 2, 6, 14, 20, 28};
        static final float[] RELEASE_K = {10, 15, 10, 10, 8, 0};
        static final float[] RELEASE_S = {-7, -7, -7, -7, -3, 0};

        public static Sample charge(float tick) {
            // NaN, both infinities and ticks from 120 upward skip this branch and use the keyframe
            // curves below.
            if (Float.isFinite(tick) && tick < 120f) {
                return FugaPosturePlan.balance(tick);
            }
            // The roll bump only covers ticks 104 to 130. NaN fails both comparisons and reaches
            // curve, which returns the first key, 0.
            float shift = tick < 104f || tick > 130f ? 0f : curve(
                    new float[]{104, 106, 112, 120, 130},
                    new float[]{0, 2, 2, 1, 0},
                    tick);
            return new Sample(rad(curve(CHARGE_T, CHARGE_K, tick)), rad(shift), rad(curve(CHARGE_T, CHARGE_S, tick)));
        }

        public static Sample release(float tick) {
            // Release never rolls, so roll stays 0.
            return new Sample(rad(curve(RELEASE_T, RELEASE_K, tick)), 0f, rad(curve(RELEASE_T, RELEASE_S, tick)));
        }

        public static float hipHeight(Sample pose, boolean right) {
            double right_ = centerHeight(pose, true);
            double left_ = centerHeight(pose, false);
            // This is the average of both sides minus one side, so the right and left results are
            // always negatives of each other. With step 0 both sides match and the result is 0.
            return (float) ((right_ + left_) * 0.5 - (right ? right_ : left_));
        }

        public static float upperPitch(Sample pose, boolean right) {
            // Step tilts the two sides in opposite directions.
            return -pose.knee() + (right ? pose.step() : -pose.step());
        }

        static double centerHeight(Sample pose, boolean right) {
            return (6 * Math.cos(upperPitch(pose, right)) + 6 * Math.cos(pose.step())) * Math.cos(pose.roll());
        }

        public static Offset rootOffset(float knee, float roll, float hipYaw) {
            return rootOffset(new Sample(knee, roll), hipYaw);
        }

        public static Offset rootOffset(Sample pose, float hipYaw) {
            double k = pose.knee();
            double r = pose.roll();
            double s = pose.step();
            // With a zero pose, cy is 12 and locY is 12, so all three offsets are 0.
            double cy = 6 * Math.cos(k) * Math.cos(s) + 6 * Math.cos(s);
            double cz = -6 * Math.sin(k) * Math.cos(s);
            double cx = -cy * Math.sin(r);
            // The absolute-value terms are never negative, so roll and step can only add height
            // here.
            double locY = cy * Math.cos(r) + 2 * Math.abs(Math.sin(r)) + 2 * Math.abs(Math.sin(s) * Math.cos(r));
            // Rotates the x and z components about the vertical axis by hipYaw, in radians.
            double c = Math.cos(hipYaw), sy = Math.sin(hipYaw);
            return new Offset(
                    (float) (-(cx * c + cz * sy) * PIXEL),
                    (float) ((locY - 12) * PIXEL),
                    (float) ((-cx * sy + cz * c) * PIXEL));
        }

        public static Offset modelRoot(Sample pose, float hipYaw) {
            Offset p = rootOffset(pose, hipYaw);
            // Same as rootOffset with x and z negated; height is unchanged.
            return new Offset(-p.x(), p.y(), -p.z());
        }

        static float rad(float degrees) {
            // All Sample angles are radians, while the keyframe tables are degrees.
            return (float) Math.toRadians(degrees);
        }

        // Cubic Hermite interpolation through the keyframes, clamped at both ends.
        static float curve(float[] times, float[] values, float tick) {
            // NaN and ticks at or before the first key return the first value. Ticks at or after
            // the last key return the last value. times must ascend and hold at least one entry,
            // and values must be at least as long as times.
            if (!Float.isFinite(tick) || tick <= times[0]) {
                return values[0];
            }
            int last = times.length - 1;
            if (tick >= times[last]) {
                return values[last];
            }
            // The loop stops at the first segment with times[i] < tick <= times[i+1], so h is
            // never 0 below. Example: CHARGE_K at tick 91 lies between 10 at tick 90 and 20 at
            // tick 92. Both tangents there are 0 and u is 0.5, so the result is 15.
            int i = 0;
            while (tick > times[i + 1]) {
                i++;
            }
            double h = times[i + 1] - times[i];
            double u = (tick - times[i]) / h;
            double u2 = u * u, u3 = u2 * u;
            return (float) ((2 * u3 - 3 * u2 + 1) * values[i]
                    + (u3 - 2 * u2 + u) * h * tangent(times, values, i)
                    + (-2 * u3 + 3 * u2) * values[i + 1]
                    + (u3 - u2) * h * tangent(times, values, i + 1));
        }

        // Monotone slope at key i: zero at the ends and where the curve turns.
        static double tangent(float[] t, float[] v, int i) {
            if (i == 0 || i == t.length - 1) {
                return 0;
            }
            double h0 = t[i] - t[i - 1], h1 = t[i + 1] - t[i];
            double d0 = (v[i] - v[i - 1]) / h0, d1 = (v[i + 1] - v[i]) / h1;
            // A flat side or a change of direction gives a zero slope, which keeps the curve from
            // overshooting the key.
            if (d0 * d1 <= 0) {
                return 0;
            }
            // Weighted harmonic mean of the two slopes. Example: CHARGE_S at i = 8 has h0 8, h1 2,
            // d0 -0.125 and d1 -1.5. That makes w0 12 and w1 18, so the tangent is 30 / (-96 -
            // 12), about -0.278.
            double w0 = 2 * h1 + h0, w1 = h1 + 2 * h0;
            return (w0 + w1) / (w0 / d0 + w1 / d1);
        }
    }

    static final class FugaMeasuredBodyPose {

        /**
         * Each row holds 11 values. The first value is the time, rising by 4/3 per row from 0 to
         * 356/3, so row n sits at n * 4/3. The last six columns are the same in every row.
         */
        static final float[][] STEVE = {
                {0f, -30f, 63f, -11f, 41f, -5f, 2f, 0f, 5f, 2f, 0f},
                {4f / 3f, -25f, 63f, 43f, -120f, -5f, 2f, 0f, 5f, 2f, 0f},
                {8f / 3f, -4f, 14f, 63f, -116f, -5f, 2f, 0f, 5f, 2f, 0f},
                {4f, -4f, 1f, 86f, -122f, -5f, 2f, 0f, 5f, 2f, 0f},
                {16f / 3f, 35f, -5f, 50f, -131f, -5f, 2f, 0f, 5f, 2f, 0f},
                {20f / 3f, 40f, -2f, 50f, -131f, -5f, 2f, 0f, 5f, 2f, 0f},
                {8f, 93f, -3f, 50f, -131f, -5f, 2f, 0f, 5f, 2f, 0f},
                {28f / 3f, 60f, -3f, 34f, -125f, -5f, 2f, 0f, 5f, 2f, 0f},
                {32f / 3f, 60f, -3f, 20f, -125f, -5f, 2f, 0f, 5f, 2f, 0f},
                {12f, 60f, -3f, 15f, -131f, -5f, 2f, 0f, 5f, 2f, 0f},

                {40f / 3f, 60f, -3f, -5f, -131f, -5f, 2f, 0f, 5f, 2f, 0f},
                {44f / 3f, 60f, -3f, -4f, -50f, -5f, 2f, 0f, 5f, 2f, 0f},
                {16f, 60f, -3f, -15f, -50f, -5f, 2f, 0f, 5f, 2f, 0f},
                {52f / 3f, 60f, -3f, -15f, -50f, -5f, 2f, 0f, 5f, 2f, 0f},
                {56f / 3f, 60f, -3f, -15f, -50f, -5f, 2f, 0f, 5f, 2f, 0f},
                {20f, 60f, -3f, -15f, -50f, -5f, 2f, 0f, 5f, 2f, 0f},
                {64f / 3f, 60f, -3f, -15f, -50f, -5f, 2f, 0f, 5f, 2f, 0f},
                {68f / 3f, -16f, 81f, -13f, -49f, -5f, 2f, 0f, 5f, 2f, 0f},
                {24f, -16f, 81f, -34f, 7f, -5f, 2f, 0f, 5f, 2f, 0f},
                {76f / 3f, -18f, 81f, -43f, -4f, -5f, 2f, 0f, 5f, 2f, 0f},

                {80f / 3f, -29f, 66f, -43f, -21f, -5f, 2f, 0f, 5f, 2f, 0f},
                {28f, 39f, -109f, -43f, -46f, -5f, 2f, 0f, 5f, 2f, 0f},
                {88f / 3f, 55f, -119f, -40f, -53f, -5f, 2f, 0f, 5f, 2f, 0f},
                {92f / 3f, 71f, -126f, -40f, -54f, -5f, 2f, 0f, 5f, 2f, 0f},
                {32f, 72f, -127f, -40f, -54f, -5f, 2f, 0f, 5f, 2f, 0f},
                {100f / 3f, -102f, 24f, -39f, -54f, -5f, 2f, 0f, 5f, 2f, 0f},
                {104f / 3f, -98f, 13f, -36f, -20f, -5f, 2f, 0f, 5f, 2f, 0f},
                {36f, 73f, 167f, 40f, -154f, -5f, 2f, 0f, 5f, 2f, 0f},
                {112f / 3f, 68f, 165f, 40f, -154f, -5f, 2f, 0f, 5f, 2f, 0f},
                {116f / 3f, -59f, -28f, 40f, -154f, -5f, 2f, 0f, 5f, 2f, 0f},

                {40f, -58f, -26f, 37f, -154f, -5f, 2f, 0f, 5f, 2f, 0f},
                {124f / 3f, -53f, -24f, 36f, -157f, -5f, 2f, 0f, 5f, 2f, 0f},
                {128f / 3f, -51f, -23f, 35f, -161f, -5f, 2f, 0f, 5f, 2f, 0f},
                {44f, -49f, -20f, -33f, 32f, -5f, 2f, 0f, 5f, 2f, 0f},
                {136f / 3f, -49f, -20f, -39f, 24f, -5f, 2f, 0f, 5f, 2f, 0f},
                {140f / 3f, 45f, 173f, -44f, 20f, -5f, 2f, 0f, 5f, 2f, 0f},
                {48f, 46f, 170f, -44f, 20f, -5f, 2f, 0f, 5f, 2f, 0f},
                {148f / 3f, 40f, 164f, -45f, 20f, -5f, 2f, 0f, 5f, 2f, 0f},
                {152f / 3f, 36f, 160f, -46f, 20f, -5f, 2f, 0f, 5f, 2f, 0f},
                {52f, 34f, 158f, -46f, 20f, -5f, 2f, 0f, 5f, 2f, 0f},

                {160f / 3f, 32f, 152f, -46f, 19f, -5f, 2f, 0f, 5f, 2f, 0f},
                {164f / 3f, 30f, 140f, -47f, 19f, -5f, 2f, 0f, 5f, 2f, 0f},
                {56f, 30f, 135f, -47f, 17f, -5f, 2f, 0f, 5f, 2f, 0f},
                {172f / 3f, 30f, 135f, -48f, 13f, -5f, 2f, 0f, 5f, 2f, 0f},
                {176f / 3f, 34f, 137f, -49f, 11f, -5f, 2f, 0f, 5f, 2f, 0f},
                {60f, 41f, 147f, -53f, 10f, -5f, 2f, 0f, 5f, 2f, 0f},
                {184f / 3f, 49f, 156f, 41f, 160f, -5f, 2f, 0f, 5f, 2f, 0f},
                {188f / 3f, 60f, 160f, -55f, 10f, -5f, 2f, 0f, 5f, 2f, 0f},
                {64f, -63f, -31f, -55f, 10f, -5f, 2f, 0f, 5f, 2f, 0f},
                {196f / 3f, -63f, -31f, -47f, 13f, -5f, 2f, 0f, 5f, 2f, 0f},

                {200f / 3f, -63f, -31f, -44f, 16f, -5f, 2f, 0f, 5f, 2f, 0f},
                {68f, -56f, -30f, -42f, 22f, -5f, 2f, 0f, 5f, 2f, 0f},
                {208f / 3f, -54f, -27f, -41f, 25f, -5f, 2f, 0f, 5f, 2f, 0f},
                {212f / 3f, -53f, -23f, -39f, 34f, -5f, 2f, 0f, 5f, 2f, 0f},
                {72f, -52f, -17f, 37f, -153f, -5f, 2f, 0f, 5f, 2f, 0f},
                {220f / 3f, 48f, -159f, 20f, -45f, -5f, 2f, 0f, 5f, 2f, 0f},
                {224f / 3f, 47f, -156f, 35f, -40f, -5f, 2f, 0f, 5f, 2f, 0f},
                {76f, -41f, 5f, -45f, 29f, -5f, 2f, 0f, 5f, 2f, 0f},
                {232f / 3f, -39f, 7f, -49f, 50f, -5f, 2f, 0f, 5f, 2f, 0f},
                {236f / 3f, -23f, 80f, 53f, -125f, -5f, 2f, 0f, 5f, 2f, 0f},

                {80f, -23f, 80f, 53f, -125f, -5f, 2f, 0f, 5f, 2f, 0f},
                {244f / 3f, -23f, 80f, 53f, -125f, -5f, 2f, 0f, 5f, 2f, 0f},
                {248f / 3f, -23f, 80f, 53f, -125f, -5f, 2f, 0f, 5f, 2f, 0f},
                {84f, -23f, 80f, 53f, -125f, -5f, 2f, 0f, 5f, 2f, 0f},
                {256f / 3f, -23f, 80f, 53f, -125f, -5f, 2f, 0f, 5f, 2f, 0f},
                {260f / 3f, -23f, 70f, 52f, -121f, -5f, 2f, 0f, 5f, 2f, 0f},
                {88f, -39f, 23f, 53f, -120f, -5f, 2f, 0f, 5f, 2f, 0f},
                {268f / 3f, -24f, 70f, 50f, -119f, -5f, 2f, 0f, 5f, 2f, 0f},
                {272f / 3f, -24f, 70f, 44f, -116f, -5f, 2f, 0f, 5f, 2f, 0f},
                {92f, -45f, 16f, 44f, -115f, -5f, 2f, 0f, 5f, 2f, 0f},

                {280f / 3f, -50f, 9f, 44f, -125f, -5f, 2f, 0f, 5f, 2f, 0f},
                {284f / 3f, -55f, 1f, -46f, 25f, -5f, 2f, 0f, 5f, 2f, 0f},
                {96f, -60f, 0f, -52f, 11f, -5f, 2f, 0f, 5f, 2f, 0f},
                {292f / 3f, -67f, 2f, -63f, -9f, -5f, 2f, 0f, 5f, 2f, 0f},
                {296f / 3f, -71f, 3f, -64f, -12f, -5f, 2f, 0f, 5f, 2f, 0f},
                {100f, -72f, 4f, -65f, -12f, -5f, 2f, 0f, 5f, 2f, 0f},
                {304f / 3f, -73f, 4f, -65f, -11f, -5f, 2f, 0f, 5f, 2f, 0f},
                {308f / 3f, -74f, 6f, -67f, -9f, -5f, 2f, 0f, 5f, 2f, 0f},
                {104f, -75f, 7f, -67f, -6f, -5f, 2f, 0f, 5f, 2f, 0f},
                {316f / 3f, -66f, -19f, 68f, -169f, -5f, 2f, 0f, 5f, 2f, 0f},

                {320f / 3f, -58.21347f, -43.076805f, -90.00001f, 80.00002f, -5f, 2f, 0f, 5f, 2f, 0f},
                {108f, 66f, 125f, 72f, -113f, -5f, 2f, 0f, 5f, 2f, 0f},
                {328f / 3f, 66f, 130f, 73f, -112f, -5f, 2f, 0f, 5f, 2f, 0f},
                {332f / 3f, -58f, -107f, 68f, -112f, -5f, 2f, 0f, 5f, 2f, 0f},
                {112f, -50f, -112f, 63f, -112f, -5f, 2f, 0f, 5f, 2f, 0f},
                {340f / 3f, 40f, 140f, 58f, -112f, -5f, 2f, 0f, 5f, 2f, 0f},
                {344f / 3f, 170f / 3f, -484f / 3f, 53f, -112f, -5f, 2f, 0f, 5f, 2f, 0f},
                {116f, 163f / 3f, -865f / 6f, 48f, -112f, -5f, 2f, 0f, 5f, 2f, 0f},
                {352f / 3f, 52f, -127f, 43f, -112f, -5f, 2f, 0f, 5f, 2f, 0f},
                {356f / 3f, -49f, 46f, 20f, -123f, -5f, 2f, 0f, 5f, 2f, 0f},
        };

        // [time, rightPitch,rightYaw,leftPitch,leftYaw, rightX,rightY,rightZ, leftX,leftY,leftZ].
        static final float[][] ALEX = {{0.0F,-32.0F,61.0F,-17.0F,32.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{1.3333334F,-26.0F,62.0F,48.0F,-125.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{2.6666667F,-19.0F,58.0F,66.0F,-115.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{4.0F,-13.0F,46.0F,89.0F,-121.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{5.3333335F,41.0F,-10.0F,54.0F,-123.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{6.6666665F,48.0F,-3.0F,54.0F,-123.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{8.0F,93.0F,-3.0F,54.0F,-123.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{9.333333F,63.0F,-3.0F,30.0F,-121.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{10.666667F,63.0F,-3.0F,30.0F,-121.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{12.0F,63.0F,-3.0F,25.0F,-123.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{13.333333F,63.0F,-3.0F,10.0F,-123.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{14.666667F,63.0F,-3.0F,-10.0F,-60.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{16.0F,63.0F,-3.0F,-16.0F,-60.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{17.333334F,63.0F,-3.0F,-17.0F,-60.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{18.666666F,63.0F,-3.0F,-17.0F,-60.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{20.0F,63.0F,-3.0F,-17.0F,-60.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{21.333334F,63.0F,-3.0F,-17.0F,-55.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{22.666666F,-18.0F,67.0F,-16.0F,-45.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{24.0F,-18.0F,67.0F,-38.0F,10.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{25.333334F,-21.0F,67.0F,-47.0F,-10.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{26.666666F,-30.0F,59.0F,-46.0F,-21.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{28.0F,43.0F,-124.0F,-44.0F,-42.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{29.333334F,59.0F,-125.0F,-44.0F,-61.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{30.666666F,74.0F,-131.0F,-43.0F,-61.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{32.0F,75.0F,-132.0F,-43.0F,-61.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{33.333332F,-110.0F,30.0F,-43.0F,-49.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{34.666668F,100.0F,-160.0F,-40.0F,-22.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{36.0F,-79.0F,-18.0F,-45.0F,27.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{37.333332F,-73.0F,-22.0F,-44.0F,33.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{38.666668F,-67.0F,-22.0F,-43.0F,33.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{40.0F,-61.0F,-22.0F,-42.0F,34.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{41.333332F,-55.0F,-21.0F,-42.0F,32.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{42.666668F,-42.0F,-27.0F,-40.0F,30.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{44.0F,-49.0F,-10.0F,-40.0F,26.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{45.333332F,-49.0F,-10.0F,-40.0F,20.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{46.666668F,-49.0F,-13.0F,-41.0F,20.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{48.0F,39.0F,152.0F,-46.0F,17.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{49.333332F,39.0F,152.0F,-48.0F,15.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{50.666668F,39.0F,152.0F,-49.0F,15.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{52.0F,36.0F,150.0F,-49.0F,15.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{53.333332F,35.0F,149.0F,-49.0F,15.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{54.666668F,34.0F,141.0F,-49.0F,15.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{56.0F,34.0F,133.0F,-50.0F,15.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{57.333332F,34.0F,133.0F,-50.0F,11.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{58.666668F,38.0F,138.0F,-53.0F,9.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{60.0F,44.0F,143.0F,-59.0F,9.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{61.333332F,51.0F,156.0F,54.0F,147.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{62.666668F,-61.0F,-31.0F,56.0F,170.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{64.0F,-65.0F,-31.0F,56.0F,172.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{65.333336F,-65.0F,-31.0F,-50.0F,16.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{66.666664F,-65.0F,-31.0F,-49.0F,16.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{68.0F,-63.0F,-29.0F,-47.0F,18.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{69.333336F,-59.0F,-27.0F,-45.0F,21.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{70.666664F,-56.0F,-23.0F,-44.0F,26.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{72.0F,-55.0F,-13.0F,-44.0F,34.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{73.333336F,55.0F,-159.0F,-18.0F,55.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{74.666664F,52.0F,-158.0F,-40.0F,55.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{76.0F,-45.0F,14.0F,-41.0F,50.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{77.333336F,-44.0F,16.0F,-51.0F,52.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{78.666664F,-40.0F,18.0F,59.0F,-120.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{80.0F,-24.0F,79.0F,67.0F,-83.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{81.333336F,-24.0F,80.0F,67.0F,-83.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{82.666664F,-24.0F,80.0F,68.0F,-83.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{84.0F,-24.0F,80.0F,68.0F,-83.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{85.333336F,-24.0F,80.0F,-57.0F,120.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{86.666664F,-24.0F,65.0F,62.0F,-90.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{88.0F,-43.0F,25.0F,59.0F,-100.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{89.333336F,-26.0F,65.0F,59.0F,-100.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{90.666664F,-26.0F,65.0F,55.0F,-101.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{92.0F,-46.0F,23.0F,54.0F,-105.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{93.333336F,-52.0F,12.0F,41.0F,-124.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{94.666664F,-56.0F,4.0F,-47.0F,18.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{96.0F,-64.0F,5.0F,-55.0F,-2.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{97.333336F,-69.0F,7.0F,-62.0F,-17.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{98.666664F,-73.0F,8.0F,-65.0F,-18.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{100.0F,-74.0F,8.0F,-66.0F,-17.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{101.333336F,-76.0F,8.0F,-67.0F,-16.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{102.666664F,-77.0F,9.0F,-68.0F,-14.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{104.0F,-77.0F,10.0F,-69.0F,-12.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{105.333336F,-67.0F,-21.0F,71.0F,-167.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{106.666664F,-58.21347F,-43.076805F,-90.00001F,80.00002F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{108.0F,69.0F,124.0F,77.0F,-111.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{109.333336F,69.0F,129.0F,77.0F,-110.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{110.666664F,-69.0F,-105.0F,71.333336F,-110.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{112.0F,-55.0F,-105.0F,65.666664F,-110.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{113.333336F,44.0F,135.0F,60.0F,-110.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{114.666664F,59.666668F,-167.0F,54.333332F,-110.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{116.0F,57.333332F,-151.0F,48.666668F,-110.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{117.333336F,55.0F,-135.0F,43.0F,-110.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{118.666664F,-52.0F,47.0F,20.0F,-110.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F}};

        // Interpolates along the shortest arc between two angles in degrees.
        static float angle(float start, float end, float weight) {
            // Adding 540 keeps the left side of % positive, since Java's % takes the sign of its
            // left operand. For a difference above -540 the delta lands in [-180, 180). For
            // example, start 170 and end -170 gives (200 % 360) - 180 = 20, so the blend runs 170
            // to 190 instead of the long way back.
            float delta = (end - start + 540.0F) % 360.0F - 180.0F;
            return start + delta * weight;
        }

        static float mix(float start, float end, float weight) {
            return start + (end - start) * weight;
        }

        /**
         * Right arm reads columns 1, 2 and pivot 5..7; left arm reads 3, 4 and pivot 8..10. The
         * table holds no roll or bend, so both come out as 0.
         */
        static FugaChargeChoreography.Arm arm(float[] row, boolean right) {
            int pivot = right ? 5 : 8;
            return new FugaChargeChoreography.Arm(row[right ? 1 : 3], row[right ? 2 : 4], 0.0F, 0.0F,
                    row[pivot], row[pivot + 1], row[pivot + 2]);
        }

        static FugaChargeChoreography.Arm interpolate(FugaChargeChoreography.Arm start,
                                                      FugaChargeChoreography.Arm end,
                                                      float weight) {
            // Only the rotations wrap at 360; bend and pivot are plain distances and blend
            // linearly.
            return new FugaChargeChoreography.Arm(
                    angle(start.pitch(), end.pitch(), weight),
                    angle(start.yaw(), end.yaw(), weight),
                    angle(start.roll(), end.roll(), weight),
                    mix(start.bend(), end.bend(), weight),
                    mix(start.pivotX(), end.pivotX(), weight),
                    mix(start.pivotY(), end.pivotY(), weight),
                    mix(start.pivotZ(), end.pivotZ(), weight));
        }

        // Shifts the pivot half a pixel along the arm's rotated sideways axis for the slim model.
        static FugaChargeChoreography.Arm legacySlim(FugaChargeChoreography.Arm arm,
                                                     boolean right) {
            // At yaw 0 and roll 0 this moves the right pivot 0.5 along -X and the left 0.5 along
            // +X. At yaw 90 the shift goes entirely into Z instead.
            float side = right ? -0.5F : 0.5F;
            double yaw = Math.toRadians(arm.yaw());
            double roll = Math.toRadians(arm.roll());
            return new FugaChargeChoreography.Arm(
                    arm.pitch(),
                    arm.yaw(),
                    arm.roll(),
                    arm.bend(),
                    arm.pivotX() + side * (float) (Math.cos(roll) * Math.cos(yaw)),
                    arm.pivotY() + side * (float) (Math.sin(roll) * Math.cos(yaw)),
                    arm.pivotZ() - side * (float) Math.sin(yaw));
        }

        public static FugaChargeChoreography.Pose forming(float t, boolean slim,
                                                          FugaChargeChoreography.Pose characterSpace) {
            // NaN or infinite time falls back to the first key, and negative time clamps to 0, so
            // the scan below always starts in range.
            if (!Float.isFinite(t)) {
                t = 0.0F;
            }
            t = Math.max(0.0F, t);
            // Callers must handle null from here on; characterSpace is only read below this point.
            if (t >= 120.0F) {
                return null;
            }

            // Whichever table is chosen needs at least two rows with ascending times in column 0,
            // since the scan and both blends rely on that order.
            float[][] keys = slim ? ALEX : STEVE;
            int last = keys.length - 1;
            int index = 0;
            // Stopping at last - 1 keeps index + 1 valid. The loop ends on the first segment whose
            // end time is at or past t, or on the final segment.
            while (index < last - 1 && t > keys[index + 1][0]) {
                index++;
            }

            FugaChargeChoreography.Arm right;
            FugaChargeChoreography.Arm left;
            if (t > keys[last][0]) {
                // Past the last measured key: blend towards the charge pose at tick 120.
                FugaChargeChoreography.Pose ready = FugaChargeChoreography.pose(120.0F);
                FugaChargeChoreography.Arm rightTarget = ready.rightArm();
                FugaChargeChoreography.Arm leftTarget = ready.leftArm();
                if (slim) {
                    rightTarget = legacySlim(rightTarget, true);
                    leftTarget = legacySlim(leftTarget, false);
                }
                // The gap after the last key is 120 - 118.666664, about 1.333 ticks. So t =
                // 119.333 gives fade of about 0.5, and t just under 120 approaches the charge
                // pose.
                float fade = (t - keys[last][0]) / (120.0F - keys[last][0]);
                right = interpolate(arm(keys[last], true), rightTarget, fade);
                left = interpolate(arm(keys[last], false), leftTarget, fade);
            } else {
                float span = keys[index + 1][0] - keys[index][0];
                // The clamp keeps the weight in [0, 1] even if t sits at a key boundary; keys with
                // equal times would make span zero.
                float weight = Math.max(0.0F, Math.min(1.0F, (t - keys[index][0]) / span));
                right = interpolate(arm(keys[index], true), arm(keys[index + 1], true), weight);
                left = interpolate(arm(keys[index], false), arm(keys[index + 1], false), weight);
            }
            // Retargeting applies only while measured keys drive the arms; the final blend uses
            // the charge pose as given, with only the slim pivot shift.
            if (t <= 118.666664F) {
                right = FugaPosturePlan.retarget(right, true, slim, t);
                left = FugaPosturePlan.retarget(left, false, slim, t);
            }
            // The divisor matches the gap after the last key, so fade stays 1 up to about tick
            // 118.67 and reaches 0 at 120. Head pitch, head yaw and torso yaw then cross-fade to
            // characterSpace; stance weight, model drop and stance yaw come straight from it
            // throughout.
            float fade = Math.max(0.0F, Math.min(1.0F, (120.0F - t) / 1.3333359F));
            return new FugaChargeChoreography.Pose(
                    right,
                    left,
                    FugaPosturePlan.value(t, 4) * fade + characterSpace.headPitch() * (1.0F - fade),
                    FugaPosturePlan.value(t, 5) * fade + characterSpace.headYaw() * (1.0F - fade),
                    characterSpace.stanceWeight(),
                    FugaPosturePlan.value(t, 1) * fade + characterSpace.torsoYaw() * (1.0F - fade),
                    characterSpace.modelDropPixels(),
                    characterSpace.stanceYaw());
        }
    }


    static final class FugaPosturePlan {
        public static final String HIP_CONTROL = "fuga_hip_yaw";

        // Each row: tick, then eight posture channels. Channel 1 is the body yaw sweep
        // applied in retarget; channels 6, 7 and 8 feed the balance sample.
        static final float[][] KEYS = {
                {0F, 0F, 0F, 2F, 8F, 0F, 4F, 0F, 0F},
                {8F, 4F, 1F, 2F, 6F, -4F, 4F, -1F, 0F},

                {12F, 18F, 6F, 3F, 8F, 8F, 5F, -2F, 0F},
                {22F, 18F, 6F, 3F, 8F, 8F, 5F, -2F, 0F},
                {24F, 10F, 4F, 2F, 6F, 4F, 4F, -1F, 0F},
                {30F, 0F, 0F, 1F, 4F, 0F, 4F, 0F, 0F},

                {34F, -5F, -2F, 2F, 7F, -3F, 5F, 0F, 0F},
                {38F, 0F, 0F, 2F, 8F, 0F, 5F, 0F, 0F},
                {50F, 3F, 1F, 3F, 10F, 0F, 5F, 0F, 0F},
                {64F, -3F, -1F, 3F, 10F, 0F, 5F, 0F, 0F},
                {74F, 4F, 2F, 3F, 10F, -3F, 5F, 0F, 0F},

                {80F, 20F, 8F, 3F, 9F, 12F, 5F, -1F, 0F},
                {86F, 22F, 8F, 4F, 12F, 12F, 7F, -1F, 0F},
                {90F, 16F, 6F, 5F, 14F, 8F, 14F, -2F, -2F},
                {92F, 10F, 4F, 6F, 16F, 4F, 32F, -2F, -3F},
                {94F, 4F, 1F, 4F, 12F, 0F, 18F, -1F, -1F},
                {96F, 0F, 0F, 2F, 6F, 0F, 6F, 0F, 0F},

                {104F, 0F, 0F, 2F, 6F, 0F, 5F, 0F, -1F},
                {106F, 12F, 5F, 3F, 8F, 4F, 6F, -1F, -3F},
                {110F, 16F, 6F, 3F, 8F, 6F, 7F, -1F, -4F},
                {114F, 10F, 4F, 2F, 6F, 3F, 7F, 0F, -3F},
                {118.666664F, 0F, 0F, 0F, 0F, 0F, 10F, 0F, -3F},
                {120F, 0F, 0F, 0F, 0F, 0F, 10F, 0F, -3F}
        };

        /** Smoothstep interpolation of one KEYS channel at the given tick. */
        public static float value(float progress, int channel) {
            // NaN, infinite or negative progress all map to tick 0.
            float p = Float.isFinite(progress) ? Math.max(0.0F, progress) : 0.0F;
            int index = 0;
            while (index < KEYS.length - 2 && p > KEYS[index + 1][0]) index++;
            // Ticks must rise strictly, or span is zero.
            float span = KEYS[index + 1][0] - KEYS[index][0];
            float local = Math.max(0.0F, Math.min(1.0F, (p - KEYS[index][0]) / span));
            local = local * local * (3.0F - 2.0F * local);
            // For example, progress 10 on channel 1 lies between 4 at tick 8 and 18 at tick 12;
            // local 0.5 stays 0.5, giving 11.
            return KEYS[index][channel] + (KEYS[index + 1][channel] - KEYS[index][channel]) * local;
        }

        public static float rad(float degrees) { return (float) Math.toRadians(degrees); }

        public static FugaBalance.Sample balance(float progress) {
            return new FugaBalance.Sample(
                    rad(value(progress, 6)), rad(value(progress, 7)), rad(value(progress, 8)));
        }

        /** Smoothstep of progress between begin and end, clamped to [0, 1]. */
        static float ramp(float progress, float begin, float end) {
            // Begin and end must differ.
            float local = Math.max(0.0F, Math.min(1.0F, (progress - begin) / (end - begin)));
            return local * local * (3.0F - 2.0F * local);
        }

        /** Blends the arm's direction toward the target pitch/yaw on the unit sphere. */
        static FugaChargeChoreography.Arm mix(FugaChargeChoreography.Arm base, float targetPitch, float targetYaw,
                float amount) {
            // Pitch is measured from +Y, so pitch 0 points straight up.
            double bx = Math.sin(Math.toRadians(base.yaw())) * Math.sin(Math.toRadians(base.pitch()));
            double by = Math.cos(Math.toRadians(base.pitch()));
            double bz = Math.cos(Math.toRadians(base.yaw())) * Math.sin(Math.toRadians(base.pitch()));
            double tx = Math.sin(Math.toRadians(targetYaw)) * Math.sin(Math.toRadians(targetPitch));
            double ty = Math.cos(Math.toRadians(targetPitch));
            double tz = Math.cos(Math.toRadians(targetYaw)) * Math.sin(Math.toRadians(targetPitch));
            double x = bx * (1.0F - amount) + tx * amount;
            double y = by * (1.0F - amount) + ty * amount;
            double z = bz * (1.0F - amount) + tz * amount;
            double length = Math.sqrt(x * x + y * y + z * z);
            // With no blend, base comes back unchanged, keeping its third and fourth fields, which
            // are otherwise zeroed.
            if (amount <= 0.0F) return base;
            float pitch = (float) -Math.toDegrees(Math.acos(Math.max(-1.0D, Math.min(1.0D, y / length))));
            // The negated components undo the negative pitch, so blending fully toward a pitch in
            // (-180, 0) returns that same pitch and yaw.
            float yaw = (float) Math.toDegrees(Math.atan2(-x, -z));
            return new FugaChargeChoreography.Arm(pitch, yaw, 0.0F, 0.0F, base.pivotX(), base.pivotY(), base.pivotZ());
        }

        /** Poses an arm for the given tick, then rotates it and its pivot by the yaw sweep. */
        public static FugaChargeChoreography.Arm retarget(FugaChargeChoreography.Arm base, boolean right, boolean slim,
                float progress) {
            float windup = ramp(progress, 34.0F, 38.0F) * (1.0F - ramp(progress, 73.0F, 78.0F));
            // This gives a ±2 degree wobble with a 36-tick period, zero at tick 38.
            float pocket = 2.0F * (float) Math.sin((progress - 38.0F) * Math.PI / 18.0D);
            FugaChargeChoreography.Arm arm = mix(base, right ? -69 + pocket : -56 + pocket, right ? -25 : 26, windup);

            float capture = ramp(progress, 73.0F, 76.666664F) * (1.0F - ramp(progress, 92.0F, 96.0F));
            float shaping = ramp(progress, 76.666664F, 82.0F);
            float shoulder = ramp(progress, 82.0F, 86.666664F);
            float settle = ramp(progress, 86.666664F, 92.0F);
            float p0 = right ? -64 + 3.0F * shaping + shoulder + 4.0F * settle
                    : -66 + 2.0F * shaping + shoulder + 3.0F * settle;
            float s0 = right ? slim ? -17 + 3.0F * shaping + 3.0F * shoulder - 5.0F * settle : -17 + shaping + 2.0F * shoulder - 2.0F * settle
                    : slim ? 32 + 3.0F * shaping + 3.0F * shoulder - 2.0F * settle : 35 + 3.0F * shaping + 3.0F * shoulder - 2.0F * settle;
            // Capture fades in from tick 73 while windup is still fading out, so it blends from
            // the windup pose, not from base.
            arm = mix(arm, p0, s0, capture);
            float sweep = value(progress, 1);
            // The pivot is rotated about Y by the same sweep added to yaw, e.g. 18 degrees between
            // ticks 12 and 22.
            float cos = (float) Math.cos(rad(sweep));
            float sin = (float) Math.sin(rad(sweep));
            return new FugaChargeChoreography.Arm(arm.pitch(), arm.yaw() + sweep, 0.0F, 0.0F,
                    arm.pivotX() * cos + arm.pivotZ() * sin, arm.pivotY(),
                    -arm.pivotX() * sin + arm.pivotZ() * cos);
        }
    }
}
