package com.fensafen.jujutsucraftaddon.vfx;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

final class FugaFx {

    /** Blend mode — controls what the sprite does with the pixels behind it. */
    enum VfxBlend {
        ALPHA,
        ADDITIVE,
        SOFT_ADD,
        DISTORTION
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

    // ════════════════════════════════════════════════════════════════════════════════════
    //  FUGA EFFECTS — flame layers use the 4×4 "fuga_flow" / "fuga_band" flipbooks.
    // ════════════════════════════════════════════════════════════════════════════════════

    static final class FugaEffects {

        /**
         * Curve keys are read in pairs: 0 at the start, up to 1 by 0.12, held until 0.7, back to 0
         * at the end.
         */
        static final Curve FADE = Curve.of(0, 0, 0.12F, 1, 0.7F, 1, 1, 0);

        /**
         * Each palette holds four colours. Indexes 0 to 2 go to colors() and index 3 goes to
         * dark(), so every palette needs exactly four entries.
         */
        static final int[] OUTER_FLAME = {0xFFFF6B0D, 0xFFE62B07, 0xFF7B1003, 0xFF7B1003};
        static final int[] MID_FLAME   = {0xFFFFD43A, 0xFFFF6B0D, 0xFFE62B07, 0xFFE62B07};
        static final int[] CORE_FLAME  = {0xFFFFF8DD, 0xFFFFED9B, 0xFFFFD43A, 0xFFFF6B0D};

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
                            .scroll(Curve.constant(0.02F + (float) shell[1] * 0.006F), Curve.constant(-0.06F - sign * 0.01F)).alpha(alpha).hold().build());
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
                        .blend(VfxBlend.ALPHA).geometry((float) arcs[i][4] * 1.1F, 95 + i * 20, 0.042F, 0.7F).scale(ballGrow)
                        .rotation((float) arcs[i][0], (float) arcs[i][1], (float) arcs[i][2], (float) arcs[i][3])
                        .colors(0xFFFFED9B, 0xFFFFD43A, 0xFFFF6B0D, 1.25F).dark(0xFFE62B07).alpha(orbit).hold().build());
            }
            // Rising sparks while the ball is held
            emitters.add(VfxEmitter.builder("spark_streak").timing(51, 74).rate(1.3F).cap(30)
                    .shape(VfxEmitter.Shape.CYLINDER, 0.22F, 0.30F).directional(new Vec3(0, 1, 0), 0.045F, 80)
                    .physics(0.002F, 0.040F, 0.012F).lifetime(6, 11).size(0.022F, 0.055F, FADE)
                    .mode(VfxEmitter.Mode.STRETCHED, 3F).colors(ck(0, 0xFFFFD43A), ck(0.6F, 0xFFFF6B0D), ck(1, 0xFFE62B07)).build());

        }

    }
}
