package com.fensafen.jujutsucraftaddon.vfx;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.Vec3;

final class FugaFx {

    enum VfxBlend { ALPHA, ADDITIVE, SOFT_ADD, DISTORTION }

    record VfxEffect(int lengthTicks, List<VfxLayer> layers, List<VfxEmitter> emitters) {
        public VfxEffect {
            // Zero or negative lengths are rejected before any list is copied.
            if (lengthTicks <= 0) {
                throw new IllegalArgumentException("positive effect length required");
            }
            // List.copyOf rejects a null list or null elements and stores unmodifiable lists.
            // Later changes to the caller's list do not reach the effect.
            layers = List.copyOf(layers);
            emitters = List.copyOf(emitters);
        }

        public VfxEffect(int lengthTicks, List<VfxLayer> layers) {
            this(lengthTicks, layers, List.of());
        }

        public static VfxEffect of(int lengthTicks, VfxLayer... layers) {
            return new VfxEffect(lengthTicks, List.of(layers), List.of());
        }

        public VfxEffect withEmitter(VfxEmitter emitter) {
            // The result is built from a fresh copy, so the receiver keeps its emitters and a new
            // effect is returned. The constructor then copies the list once more.
            ArrayList<VfxEmitter> result = new ArrayList<>(emitters);
            result.add(emitter);
            return new VfxEffect(lengthTicks, layers, result);
        }
    }

    /** Layer and emitter recipes for the Fuga effects. */
    static final class FugaEffects {
        /**
         * The arguments read as time/value pairs: rise to 1 by 0.12, hold until 0.7, then fall to
         * 0 at 1.
         */
        static final Curve FADE = Curve.of(0f, 0f, 0.12f, 1f, 0.7f, 1f, 1f, 0f);

        // Outer fire colors: orange -> red -> dark red.
        static final int[] OUTER_FLAME = {0xFFFF6B0D, 0xFFE62B07, 0xFF7B1003, 0xFF7B1003};
        /**
         * Mid colours: yellow, then orange, then red, with red repeated as the dark entry.
         */
        static final int[] MID_FLAME = {0xFFFFD43A, 0xFFFF6B0D, 0xFFE62B07, 0xFFE62B07};
        // Hot core: pale yellow -> yellow -> orange.
        static final int[] CORE_FLAME = {0xFFFFF8DD, 0xFFFFED9B, 0xFFFFD43A, 0xFFFF6B0D};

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

    }
}
