package com.fensafen.jujutsucraftaddon.vfx;

import static java.lang.Math.PI;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Jacob's Ladder rendering: a magic circle that draws itself in above the target, then a beam
 * column that drops to the ground with rings, falling crosses, motes and impact effects.
 *
 * <p>Draw steps are collected per ladder and run in two batches per frame: an alpha-blended pass
 * and an additive pass, with a per-ladder fade-out once the ladder is gone.
 */
final class JacobFx {

    /** Pose and camera position of the current render stage. */
    record Frame(PoseStack ps, Vec3 cam) {
    }

    /** Vertices and triangle indices of a shared mesh. */
    record Mesh(List<Vec3> v, List<int[]> t) {
    }

    private JacobFx() {
    }

    // =========================================================================
    // Tunables
    // =========================================================================
    static final int C = 30;
    /** Ticks the column takes to drop to the ground. */
    static final int DROP = 4;
    static final int FADE = 30;
    /** Base radius for spirals and motes; rescaled per ladder in at(). */
    static double RAD = 3.5;
    /** Column height, set per ladder in at(). */
    static double H = 40.0;
    static private final int GOLD = 0xFFFFB400, PALE = 0xFFFFE070, WHITE_GOLD = 0xFFFFF4C0;
    private static final double SYM_Y = 18.0;
    /** Column radius and sigil radius, rescaled per ladder in at(). */
    private static double BEAM = 3.2, SIGIL = 22;

    static final int NAVY = 0xFF4A3A08, ROYAL = 0xFFE0A818, SKY = 0xFFFFD860, CYAN = 0xFFFFF2B0,
            MINT = 0xFFFFF8D8, TEAL = 0xFFF0C030, DEEP = 0xFF8A6A10, ATMO = 0xFFE8C040,
            DARKTRAIL = 0xFF3A2A04, FLASHC = 0xFFFFFBE6, SWEDGE = 0xFF8A6A10,
            BOLT = 0xFFFFFFFF, WHITE = 0xFFFFFFFF;

    /** Wraps a draw step so it first sets the per-ladder height and size globals. */
    private static Runnable at(double h, double s, Runnable r) {
        // Draw methods read H, RAD, BEAM and SIGIL instead of taking them as arguments, so every
        // step is wrapped here. A step queued without at() would draw with the sizes of whichever
        // ladder ran last.
        return () -> {
            JacobFx.H = h;
            // RAD and BEAM never shrink below 45% of their base, while SIGIL follows the scale
            // fully. At s = 0.2, BEAM is 1.44 but SIGIL is 4.4.
            JacobFx.RAD = 3.5 * Math.max(s, 0.45);
            JacobFx.BEAM = 3.2 * Math.max(s, 0.45);
            JacobFx.SIGIL = 22 * s;
            r.run();
        };
    }

    /**
     * Builds each ladder's draw steps for this frame, then runs them in two batches. Time is ticks
     * plus the partial tick, so motion stays smooth between ticks.
     */
    static void render(RenderLevelStageEvent event, Collection<JacobClient.Ladder> ladders, int ticks) {
        final float pt = event.getPartialTick();
        final Frame f = new Frame(event.getPoseStack(), event.getCamera().m_90583_());
        final List<Runnable> alpha = new ArrayList<>();
        final List<Runnable> add = new ArrayList<>();
        for (JacobClient.Ladder l : ladders) {
            // Column height is at least 8 blocks, even when the ground lies above or just below
            // the top.
            final double h = Math.max(8, l.top.f_82480_ - l.ground);
            final double now = ticks + pt;
            // Per-ladder size scale.
            final double s = l.scale(now);
            // Follows the circle entity until the ladder is gone, then stays at the stored top.
            final Vec3 top = l.gone < 0 ? l.circle.m_20318_(pt) : l.top;
            // base is h straight below top, so the ground end moves with the circle while the
            // ladder lasts.
            final Vec3 base = new Vec3(top.f_82479_, top.f_82480_ - h, top.f_82481_);
            final long id = l.circle.m_19879_(); // decorrelates motes/stars per ladder
            // Beam phase: the column has started dropping.
            if (l.beam >= 0 && !(now < l.beam)) {
                // age counts ticks since the beam started, including the partial tick; time is the
                // same in seconds.
                final float age = (float) (now - l.beam);
                final double time = age / 20;
                // Column drops from the sigil to the ground over DROP ticks, then widens.
                final double drop = Mth.m_14036_(age / (float) DROP, 0f, 1f);
                // At age 2, drop is 0.5 and bottom is h/2 above base. From age 4 on, bottom is 0
                // and the column touches the ground.
                final double bottom = h * (1 - drop);
                // (age - 3) / 3 is clamped to [0.25, 1]. It stays 0.25 until age 3.75, is about
                // 0.33 at impact (age 4), and gives full width from age 6.
                final double widen = Mth.m_14008_((age - DROP + 1f) / 3, 0.25, 1);
                // After the ladder is gone the beam fades linearly over 30 ticks; 15 ticks later a
                // is 0.5.
                final float a = (float) (l.gone < 0 ? 1 : Math.max(0.0, 1 - (now - l.gone) / FADE));
                // The flicker stays between 0.6 and 1.0.
                final float pulse = (float) (0.8 + 0.12 * Math.sin(time * 23) + 0.08 * Math.sin(time * 57));
                // Spin starts at 9.3 rad and eases toward 23.3 with a 7-tick time constant, plus a
                // slow linear drift.
                final double spin = 9.3 + 14 * (1 - Math.exp(-age / 7.0)) + 0.02 * age;
                // The sigil is queued twice: a thin solid stroke in the alpha batch and a thick
                // faint copy in the additive batch.
                alpha.add(at(h, s, () -> sigil(f, top, 1, spin, a, false)));
                add.add(at(h, s, () -> sigil(f, top, 1, spin, a, true)));
                add.add(at(h, s, () -> beamRings(f, base, bottom, time, a)));
                // Ground waves get ticks since impact, so their clock starts at 0.
                if (age >= DROP) add.add(at(h, s, () -> groundWaves(f, base, age - DROP, a)));
                add.add(at(h, s, () -> column(f, base, bottom, time, a * pulse, widen)));
                // A glow ball rides the falling lower end of the column and is no longer queued
                // once drop reaches 1.
                if (drop < 1) add.add(at(h, s, () -> glowVolume(f, base.m_82520_(0, bottom, 0), 2.4 * s, 1f)));
                // Before impact, age - DROP is negative and fallingCrosses draws nothing.
                add.add(at(h, s, () -> fallingCrosses(f, base, age - DROP, a, id)));
                add.add(at(h, s, () -> motes(f, base, bottom, time, id, a * 0.6f)));
                // Impact effects once the column reaches the ground.
                if (age >= DROP && age < DROP + 14) {
                    // The star burst runs for 14 ticks after impact, with u going from 0 toward 1.
                    final double u = (age - DROP) / 14.0;
                    add.add(at(h, s, () -> starBurst(f, base.m_82520_(0, 1.2, 0), u, id)));
                }
                if (age >= DROP && age < DROP + 6) {
                    // The flash lasts 6 ticks. Its radius grows from 2s to 8s while its alpha
                    // falls from 0.6 to 0.
                    final double u = (age - DROP) / 6.0;
                    add.add(at(h, s, () -> flash(f, base.m_82520_(0, 1, 0), (2 + 6 * u) * s, (float) (1 - u) * 0.6f)));
                }
                if (age >= DROP && age < DROP + 10) {
                    // The shockwave lasts 10 ticks.
                    final double u = (age - DROP) / 10.0;
                    add.add(at(h, s, () -> shockwave(f, base.m_82520_(0, 0.3, 0), u, id)));
                }
            } else {
                // Sigil phase: the circle draws itself in over 30 ticks, with stars around it.
                final double t = now - l.seen;
                // The circle draws itself in over 30 ticks from l.seen. g is 0.5 at 15 ticks and
                // stays 1 after 30.
                final float g = (float) Mth.m_14008_(t / 30.0, 0, 1);
                final double time = t / 20.0;
                // Without a beam, a vanished ladder fades in 8 ticks instead of 30.
                final float a = l.gone < 0 ? 1f : (float) Math.max(0, 1 - (now - l.gone) / 8.0);
                // Cubic ease: spin gains up to 9 rad as the circle completes (1.125 at g = 0.5),
                // on top of 0.3 rad per second.
                final double spin = 0.3 * time + 9.0F * g * g * g;
                alpha.add(at(h, s, () -> sigil(f, top, g, spin, a, false)));
                add.add(at(h, s, () -> sigil(f, top, g, spin, a, true)));
                // At scale 1 the star shell has a radius of 18 blocks and holds 16 stars. It fades
                // with both the draw-in and the ladder's fade.
                add.add(at(h, s, () -> stars(f, top, 18 * s, time, 16, id, g * a)));
            }
        }
        // Skips every state change when no ladder has anything to draw, including when the
        // collection is empty.
        if (alpha.isEmpty() && add.isEmpty()) return;
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.enableBlend();
        // Culling is off because strips and ribbons are wound in no fixed direction and must show
        // from both sides.
        RenderSystem.disableCull();
        RenderSystem.enableDepthTest();
        // Depth is tested but not written, so world geometry still hides the effect while
        // overlapping translucent layers never cut each other out.
        RenderSystem.depthMask(false);
        RenderSystem.defaultBlendFunc();
        // The alpha batch runs first, so the glow is added onto the solid strokes instead of being
        // partly covered by them.
        alpha.forEach(Runnable::run);
        // Source-alpha/one blending adds colour scaled by alpha, so draw order inside this batch
        // does not change the result.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        add.forEach(Runnable::run);
        // Puts back every state this method changed.
        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    // =========================================================================
    // Geometry parts
    // =========================================================================

    private static void torus(BufferBuilder b, Frame f, Vec3 c, double rr, double tube, int col, float alpha, double spin) {
        // At least 32 segments, or 10 per block of radius beyond that: rr = 8 gives 80.
        final int seg = Math.max(32, (int) (rr * 10)), sides = 6;
        for (int i = 0; i < seg; i++) {
            for (int k = 0; k < sides; k++) {
                final double q0 = i * PI * 2 / seg + spin, q1 = (i + 1) * PI * 2 / seg + spin;
                final double s0 = k * PI * 2 / sides, s1 = (k + 1) * PI * 2 / sides;
                // Brightness runs from 0.55 to 1.0 with three bright lobes per turn; spin turns
                // the lobes with the ring.
                final float g0 = alpha * (float) (0.55 + 0.45 * Math.pow(0.5 + 0.5 * Math.cos(q0 * 3), 2));
                final float g1 = alpha * (float) (0.55 + 0.45 * Math.pow(0.5 + 0.5 * Math.cos(q1 * 3), 2));
                final Vec3 a00 = pt(c, q0, rr, tube, s0), a01 = pt(c, q0, rr, tube, s1);
                final Vec3 a10 = pt(c, q1, rr, tube, s0), a11 = pt(c, q1, rr, tube, s1);
                tri(b, f, a00, col, g0, a10, col, g1, a11, col, g1);
                tri(b, f, a00, col, g0, a11, col, g1, a01, col, g0);
            }
        }
    }

    /**
     * Point on a torus lying in the XZ plane: q runs around the ring and s around the tube.
     */
    private static Vec3 pt(Vec3 c, double q, double rr, double tube, double s) {
        final double r = rr + Math.cos(s) * tube;
        return c.m_82520_(Math.cos(q) * r, Math.sin(s) * tube, Math.sin(q) * r);
    }

    /** A flat halo: a gold ring plus a thinner white-gold band. */
    private static void halo(Frame f, Vec3 c, double rr, double t, float alpha) {
        final BufferBuilder b = begin();
        torus(b, f, c, rr * (0.6 + 0.4 * alpha), 0.035, GOLD, 0.95f * alpha, t * 2);
        torus(b, f, c, rr * (0.6 + 0.4 * alpha), 0.016, WHITE_GOLD, alpha, t * 2);
        end(b);
    }

    /**
     * Stacked horizontal rings above {@code top}, alternating gold / pale and turning in opposite
     * directions.
     */
    private static void skyRings(Frame f, Vec3 top, double grow, double t, float alpha) {
        if (alpha < 0.02f) return;
        final BufferBuilder b = begin();
        double[] radii = {3.0, 5.5, 8.0, 11.0, 14.0};
        for (int k = 0; k < radii.length; k++) {
            final double rr = radii[k] * (0.3 + 0.7 * grow);
            final Vec3 c = top.m_82520_(0, k * 0.25, 0);
            torus(b, f, c, rr, 0.12 + 0.04 * k, k % 2 == 0 ? GOLD : PALE,
                    alpha * (k < 2 ? 0.95f : 0.7f), t * (k % 2 == 0 ? 0.6 : -0.45) * (1 + 0.2 * k));
        }
        end(b);
    }

    /**
     * The beam column — three cylinder layers from {@code bottom} up to H, each vertex shaded by
     * the viewing angle, a scrolling streak and a fade near the top.
     */
    private static void column(Frame f, Vec3 base, double bottom, double t, float alpha, double widen) {
        // Nothing is drawn once the lower end is within half a block of H, or when the column is
        // almost transparent.
        if (alpha < 0.02f || bottom >= H - 0.5) return;
        final BufferBuilder b = begin();
        // Each layer is {radius, strength}: a full-strength core at half width, the main body, and
        // a faint outer shell.
        final double[][] layers = { {BEAM * 0.5, 1.0}, {BEAM, 0.8}, {BEAM * 1.15, 0.25} };
        // 64 × 40 quads per layer over three layers gives 15,360 triangles per column per frame.
        final int seg = 64, rows = 40;
        for (int L = 0; L < layers.length; L++) {
            // The core never drops below 35% width, while the other layers follow widen down to
            // 0.25.
            final double rr = layers[L][0] * (L == 0 ? Math.max(widen, 0.35) : widen);
            // The core is brighter while the column is still narrow.
            final float str = (float) layers[L][1] * alpha * (L == 0 ? 1.6f - 0.6f * (float) widen : 1f);
            for (int i = 0; i < seg; i++) {
                for (int j = 0; j < rows; j++) {
                    final double a0 = i * PI * 2 / seg, a1 = (i + 1) * PI * 2 / seg;
                    // The column is split from bottom to H into 40 equal bands, which stretch as
                    // bottom falls.
                    final double y0 = bottom + (H - bottom) * j / rows, y1 = bottom + (H - bottom) * (j + 1) / rows;
                    final Vec3 p00 = base.m_82520_(Math.cos(a0) * rr, y0, Math.sin(a0) * rr);
                    final Vec3 p10 = base.m_82520_(Math.cos(a1) * rr, y0, Math.sin(a1) * rr);
                    final Vec3 p01 = base.m_82520_(Math.cos(a0) * rr, y1, Math.sin(a0) * rr);
                    final Vec3 p11 = base.m_82520_(Math.cos(a1) * rr, y1, Math.sin(a1) * rr);
                    final float c00 = shade(f, p00, a0, y0, t, L, str);
                    final float c10 = shade(f, p10, a1, y0, t, L, str);
                    final float c01 = shade(f, p01, a0, y1, t, L, str);
                    final float c11 = shade(f, p11, a1, y1, t, L, str);
                    final int col = L == 0 ? WHITE : L == 1 ? WHITE_GOLD : L == 2 ? GOLD : PALE;
                    tri(b, f, p00, col, c00, p10, col, c10, p11, col, c11);
                    tri(b, f, p00, col, c00, p11, col, c11, p01, col, c01);
                }
            }
        }
        end(b);
    }

    /** Brightness of a column vertex: rim factor from the view angle, streak on inner layers, faded top. */
    private static float shade(Frame f, Vec3 p, double ang, double y, double t, int layer, float str) {
        // Outward normal of the cylinder at this angle.
        final Vec3 n = new Vec3(Math.cos(ang), 0, Math.sin(ang));
        final Vec3 v = f.cam().m_82546_(p).m_82541_();
        // rim is 0 where the surface faces the camera and 1 at the silhouette. Only the horizontal
        // part of the view direction counts.
        final double rim = 1 - Math.abs(n.m_82526_(new Vec3(v.f_82479_, 0, v.f_82481_).m_82541_()));
        // The outer layer is brightest at its silhouette; the inner layers stay nearly even.
        final double radial = layer >= 2 ? (0.3 + 0.7 * rim) : (0.85 + 0.15 * rim);
        // Streak scrolling up the inner layers.
        final double streak = layer >= 2 ? 1 : (0.88 + 0.12 * Math.sin(ang * 6 + y * 0.5 + t * 16));
        // Fades the top 4 blocks below H down to zero.
        final double fadeTop = Mth.m_14008_((H - y) / 4.0, 0, 1);
        return str * (float) (radial * streak * fadeTop);
    }

    /** Four helical ribbons around the column with a brightness wave travelling along them. */
    private static void spirals(Frame f, Vec3 base, double bottom, double t, float alpha) {
        if (alpha < 0.02f || bottom >= H - 0.5) return;
        final BufferBuilder b = begin();
        for (int k = 0; k < 4; k++) {
            final double rr = RAD * 1.5 + 0.4 * k;
            double w = 0.9;
            final int seg = 90;
            for (int i = 0; i < seg; i++) {
                final double s0 = (double) i / seg, s1 = (i + 1.0) / seg;
                final double y0 = bottom + (H - bottom) * s0, y1 = bottom + (H - bottom) * s1;
                final double a0 = k * PI / 2 + y0 * 0.32 + t * 2.2, a1 = k * PI / 2 + y1 * 0.32 + t * 2.2;
                final Vec3 p0 = base.m_82520_(Math.cos(a0) * rr, y0, Math.sin(a0) * rr);
                final Vec3 p1 = base.m_82520_(Math.cos(a1) * rr, y1, Math.sin(a1) * rr);
                final float g0 = alpha * (float) (0.4 * Math.pow(Math.max(0, Math.sin(s0 * 12 - t * 6 + k)), 0.8)
                        * Mth.m_14008_((H - y0) / 5.0, 0, 1));
                final float g1 = alpha * (float) (0.4 * Math.pow(Math.max(0, Math.sin(s1 * 12 - t * 6 + k)), 0.8)
                        * Mth.m_14008_((H - y1) / 5.0, 0, 1));
                // Vertical ribbon of half-height w.
                final Vec3 up = new Vec3(0, w, 0);
                tri(b, f, p0.m_82549_(up), PALE, g0,  p0.m_82546_(up), GOLD, g0, p1.m_82546_(up), GOLD, g1);
                tri(b, f, p0.m_82549_(up), PALE, g0, p1.m_82546_(up), GOLD, g1, p1.m_82549_(up), PALE, g1);
            }
        }
        end(b);
    }

    /** Horizontal unit direction from {@code from} to {@code to}; +Z when they are vertically aligned. */
    private static Vec3 facing(Vec3 from, Vec3 to) {
        final Vec3 d = to.m_82546_(from);
        final Vec3 h = new Vec3(d.f_82479_, 0, d.f_82481_);
        return h.m_82556_() < 1e-4 ? new Vec3(0, 0, 1) : h.m_82541_();
    }

    /**
     * A tapered slab from half-width {@code wa} at {@code a} to {@code wb} at {@code z}, spread along
     * {@code side} and ridged along {@code depth} with thickness {@code th}.
     */
    private static void prism(BufferBuilder b, Frame f, Vec3 a, Vec3 z, double wa, double wb, double th,
                              Vec3 side, Vec3 depth, int col, int core, float alpha) {
        // Edge points at each end, offset both ways along side.
        final Vec3 a1 = a.m_82549_(side.m_82490_(wa)), a2 = a.m_82546_(side.m_82490_(wa));
        final Vec3 z1 = z.m_82549_(side.m_82490_(wb)), z2 = z.m_82546_(side.m_82490_(wb));
        // Ridge height follows each end's width relative to the wider end, with a floor of 0.05,
        // so a pointed end keeps a small ridge. For wa = 0.5 and wb = 0, the ridge is th at a and
        // 0.1·th at z.
        final Vec3 ad = depth.m_82490_(th * Math.max(wa, 0.05) / Math.max(wa, wb));
        final Vec3 zd = depth.m_82490_(th * Math.max(wb, 0.05) / Math.max(wa, wb));
        // The ridge is drawn once on each side of the slab, so it has volume from both faces.
        for (int sgn = -1; sgn <= 1; sgn += 2) {
            final Vec3 da = ad.m_82490_(sgn), dz = zd.m_82490_(sgn);
            tri(b, f, a1, col, alpha, a.m_82549_(da), core, alpha, z.m_82549_(dz), core, alpha);
            tri(b, f, a1, col, alpha, z.m_82549_(dz), core, alpha, z1, col, alpha);
            tri(b, f, a2, col, alpha, a.m_82549_(da), core, alpha, z.m_82549_(dz), core, alpha);
            tri(b, f, a2, col, alpha, z.m_82549_(dz), core, alpha, z2, col, alpha);
        }
    }

    /**
     * A cross over a curved crescent inside a ring, in the plane facing {@code face}; {@code grow}
     * scales it up.
     */
    private static void symbol(Frame f, Vec3 c, Vec3 face, double grow, double t, float alpha) {
        if (alpha < 0.02f || grow < 0.02) return;
        final double k = (0.25 + 0.75 * grow) * (1 + 0.03 * Math.sin(t * 6)); // slight pulse
        final Vec3 up = new Vec3(0, 1, 0);
        final Vec3 side = up.m_82537_(face).m_82541_();
        final BufferBuilder b = begin();
        final float a = alpha * 0.95f;
        // Vertical bar, tapering to a point at the bottom.
        {
            final Vec3 c4 = c.m_82549_(up.m_82490_(7 * k));
            final Vec3 stub = c.m_82549_(up.m_82490_(-9 * k));
            final int rim = 0xFFE8A010, core = SKY;
            prism(b, f, c4, stub, 0.55 * k, 0.0, 0.50, side, face, rim, core, a);
        }
        // Cross arms, widening toward the bar.
        prism(b, f, c.m_82549_(up.m_82490_(4 * k)).m_82546_(side.m_82490_(3.8 * k)),
              c.m_82549_(up.m_82490_(4 * k)), 0.05 * k, 0.32 * k, 0.50, up, face, 0xFFE8A010, SKY, a);
        prism(b, f, c.m_82549_(up.m_82490_(4 * k)).m_82549_(side.m_82490_(3.8 * k)),
              c.m_82549_(up.m_82490_(4 * k)), 0.05 * k, 0.32 * k, 0.50, up, face, 0xFFE8A010, SKY, a);
        // Crescent below the centre, thickest in the middle.
        int seg = 28;
        Vec3 prev = null;
        for (int i = 0; i <= seg; i++) {
            double s = (double) i / seg;
            double ang = Math.toRadians(200 + 140 * s);
            Vec3 pnt = c.m_82549_(side.m_82490_(Math.cos(ang) * 5.0 * k))
                    .m_82549_(up.m_82490_(Math.sin(ang) * 3.2 * k - 1.5 * k));
            if (prev != null) {
                double w0 = 1.1 * k * Math.pow(Math.sin(PI * (s - 1.0 / seg)), 0.8);
                double w1 = 1.1 * k * Math.pow(Math.sin(PI * s), 0.8);
                final Vec3 dir = pnt.m_82546_(prev).m_82541_();
                final Vec3 nrm = face.m_82537_(dir).m_82541_();
                prism(b, f, prev, pnt, w0 * 0.5, w1 * 0.5, 0.4, nrm, face, 0xFFD08008, 0xFFFFC840, a);
            }
            prev = pnt;
        }
        end(b);

        // Ring around the symbol, with a travelling brightness band.
        final BufferBuilder r = begin();
        final int n = 96;
        final double rr = 8.5 * k, tube = 0.18 * k;
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < 6; j++) {
                final double q0 = i * PI * 2 / n + t * 0.5, q1 = (i + 1) * PI * 2 / n + t * 0.5;
                final double s0 = j * PI / 3, s1 = (j + 1) * PI / 3;
                final Vec3[] q = new Vec3[4];
                final double[][] qs = {{q0, s0}, {q1, s0}, {q1, s1}, {q0, s1}};
                for (int m = 0; m < 4; m++) {
                    final Vec3 rad = side.m_82490_(Math.cos(qs[m][0])).m_82549_(up.m_82490_(Math.sin(qs[m][0])));
                    q[m] = c.m_82549_(rad.m_82490_(rr + Math.cos(qs[m][1]) * tube))
                            .m_82549_(face.m_82490_(Math.sin(qs[m][1]) * tube));
                }
                final float g = alpha * (float) (0.5 + 0.5 * Math.pow(0.5 + 0.5 * Math.cos(q0 * 2 - t * 4), 2));
                tri(r, f, q[0], GOLD, g, q[1], GOLD, g, q[2], PALE, g);
                tri(r, f, q[0], GOLD, g, q[2], PALE, g, q[3], PALE, g);
            }
        }
        end(r);
    }

    /** A six-armed star: vertical arms longest, horizontal pairs shorter, white at the centre. */
    private static void star(BufferBuilder b, Frame f, Vec3 c, double size, float alpha, double spin) {
        // Arm directions: up, down, and two horizontal pairs turned by spin.
        final Vec3[] dirs = {new Vec3(0, 1, 0), new Vec3(0, -1, 0),
                new Vec3(Math.cos(spin), 0, Math.sin(spin)), new Vec3(-Math.cos(spin), 0, -Math.sin(spin)),
                new Vec3(-Math.sin(spin), 0, Math.cos(spin)), new Vec3(Math.sin(spin), 0, -Math.cos(spin))};
        final double[] len = {1.6, 1.6, 1.1, 1.1, 0.7, 0.7}; // relative arm lengths
        for (int i = 0; i < 6; i++) {
            final Vec3 d = dirs[i];
            final Vec3 tip = c.m_82549_(d.m_82490_(size * len[i]));
            final Vec3[] B = basis(d);
            final double w = size * 0.16; // arm base radius
            for (int q = 0; q < 4; q++) {
                final double a0 = q * PI / 2, a1 = (q + 1) * PI / 2;
                // The base of each arm is a square of four points around c, across the arm.
                final Vec3 p0 = c.m_82549_(B[0].m_82490_(Math.cos(a0) * w)).m_82549_(B[1].m_82490_(Math.sin(a0) * w));
                final Vec3 p1 = c.m_82549_(B[0].m_82490_(Math.cos(a1) * w)).m_82549_(B[1].m_82490_(Math.sin(a1) * w));
                tri(b, f, p0, 0xFFFFFFFF, alpha, p1, 0xFFFFFFFF, alpha, tip, GOLD, alpha * 0.6f); // fades to gold at tip
            }
        }
    }

    /** Twinkling stars scattered on a shell around {@code c}. */
    private static void stars(Frame f, Vec3 c, double radius, double t, int count, long seed, float alpha) {
        if (alpha < 0.02f) return;
        final BufferBuilder b = begin();
        for (int i = 0; i < count; i++) {
            // Each star twinkles once every 1/1.3 s; i and seed offset the phases.
            final double ph = (t * 1.3 + i * 0.37 + seed % 7L * 0.11) % 1.0;
            // tw is the squared sine of the phase, 0 at both cycle ends. Nearly invisible stars
            // are skipped.
            double tw = Math.max(0, Math.sin(PI * ph));
            tw *= tw; // twinkle
            if (tw < 0.03) continue;
            // Height stays within ±0.8 of the radius, and the sqrt keeps the direction at unit
            // length.
            final double y = Math.sin(i * 1.7 + seed) * 0.8;
            // Golden-angle steps spread the stars around the shell, and seed rotates the pattern
            // per ladder.
            final double ang = i * 2.399963 + seed;
            // Distance from c is 0.5 to 0.95 of radius, chosen by the last digit of i × 7919.
            final Vec3 p = c.m_82549_(new Vec3(Math.cos(ang) * Math.sqrt(1 - y * y), y,
                    Math.sin(ang) * Math.sqrt(1 - y * y)).m_82490_(radius * (0.5 + 0.5 * (i * 7919 % 10) / 10.0)));
            // Shells wider than 3 blocks get stars three times larger.
            star(b, f, p, (0.12 + 0.12 * (i * 13 % 4) / 4.0) * (radius > 3 ? 3 : 1) * tw, alpha * (float) tw,
                    t * 3 + i);
        }
        end(b);
    }

    /** Stars flying outward from the impact point and fading. */
    private static void starBurst(Frame f, Vec3 c, double u, long seed) {
        final BufferBuilder b = begin();
        for (int i = 0; i < 26; i++) {
            // Mostly upward directions, spread by the golden angle.
            final double y = -0.2 + 1.2 * (i * 37 % 26) / 26.0;
            final double ang = i * 2.399963 + seed;
            final Vec3 dir = new Vec3(Math.cos(ang), y, Math.sin(ang)).m_82541_();
            // Stars fly out 1 to at most 13 blocks; the sqrt makes them start fast and slow down.
            final Vec3 p = c.m_82549_(dir.m_82490_(1 + 12 * Math.sqrt(u) * (0.6 + 0.4 * (i * 13 % 5) / 5.0)));
            // Size shrinks from 0.9 to 0.3 of its variety factor while alpha falls to 0.
            star(b, f, p, (0.9 - 0.6 * u) * (0.6 + 0.4 * (i * 7 % 3) / 3.0), (float) (1 - u), u * 6 + i);
        }
        end(b);
    }

    /**
     * The magic circle: tilted rings, a seven-point star, three spokes, a band of rune ticks and cross
     * marks. {@code grow} draws it in part by part; {@code glow} draws a thick, faint pass for the
     * additive batch. Rings alternate spin direction.
     */
    private static void sigil(Frame f, Vec3 c, double grow, double spin, float alpha, boolean glow) {
        if (alpha < 0.02f || grow < 0.01) return;
        final double th = glow ? 3.2 : 0.7; // additive glow pass needs a thick stroke to read
        final float a = glow ? alpha * 0.14f : alpha; // low alpha keeps the glow pass a halo
        final int cA = glow ? GOLD : 0xFFFFF6C8;
        final int cB = glow ? GOLD : 0xFFFFB000;
        final BufferBuilder b = begin();
        // Ring radii are fractions of SIGIL, outermost first; tilts are in degrees, one per ring.
        final double[] rad = {1.0, 0.97, 0.91, 0.86, 0.74, 0.62, 0.47, 0.32};
        final double[] tilt = {0.0, 2.5, -2.0, 3.5, -3.0, 2.0, -3.5, 2.5};
        for (int k = 0; k < rad.length; k++) {
            // Ring k starts at grow k·0.08/1.7 and closes 1/1.7 later. Ring 0 is full at grow
            // 0.59; ring 7 starts at 0.33 and is full at 0.92.
            final double sweep = Mth.m_14008_(grow * 1.7 - k * 0.08, 0, 1);
            if (sweep <= 0) continue;
            // Each ring also sits 0.3 blocks above the previous one.
            ring(b, f, c.m_82520_(0, k * 0.3, 0), SIGIL * rad[k], (k < 2 ? 0.20 : 0.13) * th,
                    Math.toRadians(tilt[k]), k * 0.7, sweep, spin * (k % 2 == 0 ? 1 : -0.8) * (1 + 0.12 * k), a, cA, cB);
        }
        // Seven-point star, drawn chord by chord, plus spokes and a centre cross.
        final double star = Mth.m_14008_(grow * 2.0 - 0.6, 0, 1);
        // The star, spokes and centre cross grow in between grow 0.3 and 0.8.
        if (star > 0) {
            final Vec3 up = new Vec3(0, 1, 0);
            final Vec3[] pts = new Vec3[7];
            for (int i = 0; i < 7; i++) {
                final double q = i * PI * 2 / 7 + spin * 0.6;
                pts[i] = c.m_82520_(Math.cos(q) * SIGIL * 0.86, 0, Math.sin(q) * SIGIL * 0.86);
            }
            for (int i = 0; i < 7; i++) { // chords i → i+3 close the star
                // A step of 3 visits all seven points because 3 and 7 share no factor.
                final Vec3 p0 = pts[i], p1 = pts[(i + 3) % 7];
                final Vec3 end = p0.m_165921_(p1, star);
                prism(b, f, p0, end, 0.11 * th, 0.11 * th, 0.6, p1.m_82546_(p0).m_82537_(up).m_82541_(), up, cB, cA, a * 0.95f);
            }
            // Three spokes from the centre.
            for (int i = 0; i < 3; i++) {
                // Three spokes 120° apart, lengthening with the star.
                double q0 = i * PI * 2 / 3 + PI / 2 + spin * 0.6;
                Vec3 end = c.m_82520_(Math.cos(q0) * SIGIL * 0.97 * star, 0, Math.sin(q0) * SIGIL * 0.97 * star);
                Vec3 x = end.m_82546_(c).m_82537_(up).m_82541_();
                prism(b, f, c, end, 0.09 * th, 0.07 * th, 0.6, x, up, cB, cA, a);
            }
            budCross(b, f, c.m_82520_(0, 0.2, 0), spin * 0.6, 5.5 * star, a, th, cA, cB);
        }
        // Rune ticks around the rim, turning against the rings.
        final double runes = Mth.m_14008_(grow * 2.0 - 0.8, 0, 1);
        if (runes > 0) {
            // Ticks keep a spacing of 96 per turn whatever the count, so they appear one by one in
            // place. They run from grow 0.4 to 0.9.
            int count = (int) (96 * runes);
            final Vec3 up = new Vec3(0, 1, 0);
            for (int i = 0; i < count; i++) {
                final double q = i * PI * 2 / 96 - spin * 0.8;
                // Tick length: long every 8th, medium every 2nd, short otherwise.
                final double lenK = i % 8 == 0 ? 1.6 : i % 2 == 0 ? 1.0 : 0.6;
                final Vec3 d = new Vec3(Math.cos(q), 0, Math.sin(q));
                final Vec3 p0 = c.m_82549_(d.m_82490_(SIGIL * 0.915));
                final Vec3 p1 = c.m_82549_(d.m_82490_(SIGIL * (0.915 + 0.035 * lenK)));
                prism(b, f, p0, p1, 0.05 * th, 0.05 * th, 0.5, d.m_82537_(up).m_82541_(), up, cB, cA, a);
            }
        }
        // Cross marks at eight points on the rim.
        final double crosses = Mth.m_14008_(grow * 2.5 - 1.4, 0, 1);
        // Rim crosses appear between grow 0.56 and 0.96, so every part is complete at grow 1.
        if (crosses > 0) {
            for (int i = 0; i < 8; i++) {
                final double q = i * PI / 4 + spin;
                budCross(b, f, c.m_82520_(Math.cos(q) * SIGIL, 0, Math.sin(q) * SIGIL), q,
                        2.8 * crosses, a, th, cA, cB);
            }
        }
        end(b);
    }

    /** A tilted ring arc covering {@code sweep} of a full turn, drawn as two crossed ribbons. */
    private static void ring(BufferBuilder b, Frame f, Vec3 c, double rr, double tube, double tilt,
                             double dir, double sweep, double spin, float alpha, int cA, int cB) {
        // In-plane axes of the tilted ring.
        final Vec3 ax = new Vec3(Math.cos(dir), 0, Math.sin(dir));
        // ay is unit length and perpendicular to ax, so r0 and r1 stay on a unit circle in the
        // tilted plane.
        final Vec3 ay = new Vec3(-Math.sin(dir) * Math.cos(tilt), Math.sin(tilt), Math.cos(dir) * Math.cos(tilt));
        final Vec3 n = ax.m_82537_(ay).m_82541_(); // ring normal
        // At least 2 segments even for a tiny sweep; a full ring uses 202.
        final int seg = (int) (200 * sweep) + 2;
        for (int i = 0; i < seg; i++) {
            // spin offsets the arc start, so a partial arc turns while it grows.
            final double q0 = spin + i * PI * 2 * sweep / seg, q1 = spin + (i + 1) * PI * 2 * sweep / seg;
            final Vec3 r0 = ax.m_82490_(Math.cos(q0)).m_82549_(ay.m_82490_(Math.sin(q0)));
            final Vec3 r1 = ax.m_82490_(Math.cos(q1)).m_82549_(ay.m_82490_(Math.sin(q1)));
            final Vec3 p0 = c.m_82549_(r0.m_82490_(rr)), p1 = c.m_82549_(r1.m_82490_(rr));
            // Two crossed ribbons so the band shows from any angle.
            for (Vec3 sv : new Vec3[] {n, r0}) {
                tri(b, f, p0.m_82549_(sv.m_82490_(tube)), cB, alpha, p0, cA, alpha, p1, cA, alpha);
                tri(b, f, p0.m_82549_(sv.m_82490_(tube)), cB, alpha, p1, cA, alpha, p1.m_82549_(sv.m_82490_(tube)), cB, alpha);
                tri(b, f, p0.m_82546_(sv.m_82490_(tube)), cB, alpha, p0, cA, alpha, p1, cA, alpha);
                tri(b, f, p0.m_82546_(sv.m_82490_(tube)), cB, alpha, p1, cA, alpha, p1.m_82546_(sv.m_82490_(tube)), cB, alpha);
            }
        }
    }

    /** A flat cross with bars across its arm ends, lying horizontally at {@code c} and turned by {@code yaw}. */
    private static void budCross(BufferBuilder b, Frame f, Vec3 c, double yaw, double size, float alpha, double th,
                                 int cA, int cB) {
        // Skips crosses too small to see, including size 0 at the start of the draw-in.
        if (size < 0.05) return;
        final Vec3 up = new Vec3(0, 1, 0);
        final Vec3 u = new Vec3(Math.cos(yaw), 0, Math.sin(yaw)), v = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        // Stroke width scales with size and with the pass thickness th.
        final double w = size * 0.07 * th;
        for (Vec3 arm : new Vec3[] {u, v}) {
            prism(b, f, c.m_82546_(arm.m_82490_(size * 0.5)), c.m_82549_(arm.m_82490_(size * 0.5)), w, w, 0.5, arm.m_82537_(up).m_82541_(), up, cB, cA, alpha);
            for (int s = -1; s <= 1; s += 2) {
                // End bars sit 0.42 of the size from the centre on both sides, each 0.26 of the
                // size long.
                final Vec3 e = c.m_82549_(arm.m_82490_(s * size * 0.42)), perp = arm.m_82537_(up).m_82541_();
                prism(b, f, e.m_82546_(perp.m_82490_(size * 0.13)), e.m_82549_(perp.m_82490_(size * 0.13)), w * 0.8, w * 0.8, 0.5, arm, up, cB, cA, alpha);
            }
        }
    }

    /** Seven rings sliding along the column, fading near the ground. */
    private static void beamRings(Frame f, Vec3 base, double bottom, double t, float alpha) {
        if (alpha < 0.02f) return;
        final BufferBuilder b = begin();
        for (int k = 0; k < 7; k++) {
            // Rings are H/7 apart and move down 55 blocks per second. The modulo wraps each one
            // back to the top, keeping y in (0, H].
            final double y = H - (t * 55 + k * H / 7.0) % H; // moves from the top down, wrapping around
            // Rings below the column's lower end are skipped while it is still dropping.
            if (y < bottom) continue;
            // Rings fade over the lowest 4 blocks.
            torus(b, f, base.m_82520_(0, y, 0), BEAM * 1.35, 0.22, WHITE_GOLD,
                    alpha * 0.8f * (float) Mth.m_14008_(y / 4.0, 0, 1), t * 4);
        }
        end(b);
    }

    /** Three staggered rings expanding over the ground after impact. */
    private static void groundWaves(Frame f, Vec3 base, double age, float alpha) {
        final BufferBuilder b = begin();
        for (int k = 0; k < 3; k++) {
            // Waves start 3 ticks apart and each lasts 22 ticks. The radius grows from 2 to 30 by
            // sqrt, fast at first and then slower.
            final double u = (age - k * 3) / 22.0;
            if (u < 0 || u > 1) continue;
            torus(b, f, base.m_82520_(0, 0.25, 0), 2 + 28 * Math.sqrt(u), 0.7 * (1 - u) + 0.1, k == 0 ? WHITE_GOLD : GOLD, alpha * (float) (1 - u), 0);
            torus(b, f, base.m_82520_(0, 0.25, 0), 1.5 + 24 * Math.sqrt(u), 0.35 * (1 - u) + 0.05, PALE, alpha * (float) (1 - u) * 0.6f, 0);
        }
        end(b);
    }

    /** A small trumpet at {@code hand} pointing along {@code look}, with four fluttering fins and a glow. */
    private static void trumpet(Frame f, Vec3 hand, Vec3 look, double grow, double t) {
        if (grow < 0.02) return;
        final Vec3[] B = basis(look); // [2] is the look axis
        final double k = 0.55 * grow;
        final Vec3 back = hand.m_82546_(B[2].m_82490_(0.25 * k));   // mouthpiece behind the hand
        final Vec3 mouth = hand.m_82549_(B[2].m_82490_(0.45 * k));  // ahead of the hand
        final BufferBuilder b = begin();
        final float a = (float) (0.9 * grow);
        // Shaft.
        prism(b, f, back, mouth, 0.025 * k / 0.55, 0.025 * k / 0.55, 1.0, B[0], B[1], GOLD, WHITE_GOLD, a);
        // Bell: a cone flaring out past the mouth.
        final int seg = 16;
        for (int i = 0; i < seg; i++) {
            final double q0 = i * PI * 2 / seg, q1 = (i + 1) * PI * 2 / seg;
            final Vec3 r0 = B[0].m_82490_(Math.cos(q0)).m_82549_(B[1].m_82490_(Math.sin(q0)));
            final Vec3 r1 = B[0].m_82490_(Math.cos(q1)).m_82549_(B[1].m_82490_(Math.sin(q1)));
            final Vec3 bell = mouth.m_82549_(B[2].m_82490_(0.22 * k));
            tri(b, f, mouth.m_82549_(r0.m_82490_(0.03 * k / 0.55)), GOLD, a, bell.m_82549_(r0.m_82490_(0.16 * k)), PALE, a, bell.m_82549_(r1.m_82490_(0.16 * k)), PALE, a);
            tri(b, f, mouth.m_82549_(r0.m_82490_(0.03 * k / 0.55)), GOLD, a, bell.m_82549_(r1.m_82490_(0.16 * k)), PALE, a, mouth.m_82549_(r1.m_82490_(0.03 * k / 0.55)), GOLD, a);
        }
        // Four fins around the hand.
        for (int w = 0; w < 4; w++) {
            double ang = w * PI / 2 + PI / 4;
            double flap = 0.25 * Math.sin(t * 8 + w);
            final Vec3 out = B[0].m_82490_(Math.cos(ang)).m_82549_(B[1].m_82490_(Math.sin(ang)));
            final Vec3 root = hand.m_82549_(B[2].m_82490_(-0.05 * k));
            final Vec3 tip = root.m_82549_(out.m_82490_(0.38 * k)).m_82549_(B[2].m_82490_((-0.12 + flap * 0.2) * k));
            final Vec3 mid = root.m_82549_(out.m_82490_(0.22 * k)).m_82549_(B[2].m_82490_(-0.25 * k));
            tri(b, f, root, WHITE_GOLD, a, tip, PALE, a * 0.8f, mid, GOLD, a * 0.6f);
        }
        end(b);
        glowVolume(f, hand, 0.35 * grow, 0.5f);
    }

    /**
     * Sword-shaped crosses falling around the column, each fading in high up and out near the ground,
     * turning slowly as they fall.
     */
    private static void fallingCrosses(Frame f, Vec3 base, double t, float alpha, long seed) {
        // A negative t means the column has not landed yet.
        if (t < 0 || alpha < 0.02f) return;
        final BufferBuilder b = begin();
        // With H = 40, each of the 22 crosses falls from 29 blocks to 1 block above base every 14
        // ticks.
        for (int i = 0; i < 22; i++) {
            final double ph = (t / 14.0 + i / 22.0 + seed % 5 * 0.07) % 1.0; // one fall per particle, staggered
            final double y = H * 0.7 * (1 - ph * ph) + 1; // accelerating fall, ending ~1 block up
            final double ang = i * 2.399963;
            final double rr = BEAM * 1.35 + 4.5 * (i * 7919 % 10) / 10.0; // ring just outside the column
            final Vec3 c = base.m_82520_(Math.cos(ang) * rr, y, Math.sin(ang) * rr);
            final double yaw = ang + t * 0.15 * (i % 2 == 0 ? 1 : -1); // slow turn
            final Vec3 up = new Vec3(0, 1, 0);
            final Vec3 side = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw)); // flat-side axis
            final Vec3 out = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));   // edge axis
            final float a = alpha * (float) Math.pow(Math.sin(PI * ph), 0.6); // fades in high, out at the ground
            final double sz = 0.9 + 0.7 * (i * 13 % 4) / 4.0; // size variety
            final Vec3 hub = c.m_82549_(up.m_82490_(sz * 0.35));
            blade(b, f, hub, up, sz * 0.75, sz * 0.11, side, out, a);                  // upper blade
            blade(b, f, hub, up.m_82490_(-1), sz * 1.60, sz * 0.13, side, out, a);     // long lower blade
            blade(b, f, hub, side, sz * 0.60, sz * 0.10, up, out, a);           // crossguard
            blade(b, f, hub, side.m_82490_(-1), sz * 0.60, sz * 0.10, up, out, a);
            sparkle(b, f, hub, sz * 0.55, a, t * 3.0 + i);                      // sparkle at the hub
        }
        end(b);
    }

    /** One blade: a diamond cross-section near {@code root}, tapering to a tip along {@code dir}, with faint glow fins. */
    private static void blade(BufferBuilder b, Frame f, Vec3 root, Vec3 dir, double len, double w,
                              Vec3 wide, Vec3 deep, float a) {
        final Vec3 tip = root.m_82549_(dir.m_82490_(len));
        // The cross-section is widest 18% of the way along, giving a stretched diamond.
        final Vec3 mid = root.m_82549_(dir.m_82490_(len * 0.18));
        final Vec3[] ring = {mid.m_82549_(wide.m_82490_(w)), mid.m_82549_(deep.m_82490_(w * 0.55)),
                mid.m_82546_(wide.m_82490_(w)), mid.m_82546_(deep.m_82490_(w * 0.55))};
        for (int k = 0; k < 4; k++) { // root to ring, ring to tip
            final Vec3 p0 = ring[k], p1 = ring[(k + 1) % 4];
            tri(b, f, root, WHITE, a, p0, GOLD, a, p1, GOLD, a);
            tri(b, f, p0, GOLD, a, p1, GOLD, a, tip, WHITE, a * 0.9f);
        }
        // Faint glow fins along both cross axes.
        final Vec3 gw = wide.m_82490_(w * 3.2);
        tri(b, f, root.m_82549_(gw), GOLD, 0f, root, WHITE_GOLD, a * 0.35f, tip, WHITE_GOLD, 0f);
        tri(b, f, root.m_82546_(gw), GOLD, 0f, root, WHITE_GOLD, a * 0.35f, tip, WHITE_GOLD, 0f);
        final Vec3 gd = deep.m_82490_(w * 3.2);
        tri(b, f, root.m_82549_(gd), GOLD, 0f, root, WHITE_GOLD, a * 0.35f, tip, WHITE_GOLD, 0f);
        tri(b, f, root.m_82546_(gd), GOLD, 0f, root, WHITE_GOLD, a * 0.35f, tip, WHITE_GOLD, 0f);
    }

    private static void sparkle(BufferBuilder b, Frame f, Vec3 c, double size, float a, double spin) {
        // Streak length varies between 0.2 and 1.0 of size.
        final double tw = 0.6 + 0.4 * Math.sin(spin * 2.3); // twinkle
        // Two thin crossed streaks, one vertical and one horizontal, each fading to zero at its
        // ends.
        for (Vec3 dir : new Vec3[] {new Vec3(0, 1, 0), new Vec3(Math.cos(spin), 0, Math.sin(spin))}) {
            final Vec3 w = basis(dir)[0].m_82490_(size * 0.04);
            final Vec3 p = c.m_82549_(dir.m_82490_(size * tw));
            final Vec3 q = c.m_82546_(dir.m_82490_(size * tw));
            tri(b, f, c.m_82549_(w), WHITE, a, p, WHITE, 0f, c.m_82546_(w), WHITE, a);
            tri(b, f, c.m_82549_(w), WHITE, a, q, WHITE, 0f, c.m_82546_(w), WHITE, a);
        }
    }

    /** Small white and pale motes rising inside the column. */
    private static void motes(Frame f, Vec3 base, double bottom, double t, long seed, float alpha) {
        if (alpha < 0.02f) return;
        final BufferBuilder b = begin();
        for (int i = 0; i < 90; i++) {
            // Phases spaced by the golden ratio fraction stay spread out; a full rise takes about
            // 2.86 s.
            final double phase = (t * 0.35 + i * 0.6180339) % 1.0; // each mote rises from bottom to H over its cycle
            final double y = bottom + (H - bottom) * phase;
            final double ang = i * 2.399963 + t * 0.8;
            // The sqrt spreads motes evenly over the disc area out to 1.1·RAD.
            final double rr = RAD * 1.1 * Math.sqrt((i * 7919 % 100) / 100.0);
            final Vec3 p = base.m_82520_(Math.cos(ang) * rr, y, Math.sin(ang) * rr);
            final double s = 0.08 + 0.06 * (i * 13 % 5) / 5.0;
            final float a = alpha * (float) Math.sin(PI * phase); // fade in, out
            final int col = i % 3 == 0 ? WHITE : PALE;
            // Each mote is a small diamond of four triangles, taller than it is wide.
            final Vec3 x = new Vec3(s, 0, 0), yv = new Vec3(0, s * 1.6, 0), z = new Vec3(0, 0, s);
            tri(b, f, p.m_82549_(yv), col, a, p.m_82549_(x), col, a, p.m_82549_(z), col, a);
            tri(b, f, p.m_82549_(yv), col, a, p.m_82549_(z), col, a, p.m_82546_(x), col, a);
            tri(b, f, p.m_82546_(yv), col, a, p.m_82549_(x), col, a, p.m_82549_(z), col, a);
            tri(b, f, p.m_82546_(yv), col, a, p.m_82549_(z), col, a, p.m_82546_(x), col, a);
        }
        end(b);
    }

    // =========================================================================
    // Buffer helpers
    // =========================================================================

    static BufferBuilder begin() {
        // Uses the one builder of the shared Tesselator. Each begin() must be closed by end()
        // before the next, as every draw method here does.
        final BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        return b;
    }

    static void end(BufferBuilder b) {
        // Uploads and draws at once, with whatever shader and blend render() has set.
        BufferUploader.m_231202_(b.m_231175_());
    }

    /**
     * Positions are made camera-relative in double before the float cast, which keeps precision
     * far from the origin. RGB comes from argb; its alpha byte is ignored, and a (0..1) is scaled
     * and clamped to 0..255 instead.
     */
    static void v(BufferBuilder b, Frame f, Vec3 p, int argb, float a) {
        final Matrix4f m = f.ps.m_85850_().m_252922_();
        b.m_252986_(m, (float) (p.f_82479_ - f.cam.f_82479_), (float) (p.f_82480_ - f.cam.f_82480_), (float) (p.f_82481_ - f.cam.f_82481_))
                .m_6122_((argb >> 16) & 0xff, (argb >> 8) & 0xff, argb & 0xff, Mth.m_14045_(Math.round(a * 255), 0, 255)).m_5752_();
    }

    static void tri(BufferBuilder b, Frame f, Vec3 p0, int c0, float a0, Vec3 p1, int c1, float a1, Vec3 p2, int c2, float a2) {
        v(b, f, p0, c0, a0); v(b, f, p1, c1, a1); v(b, f, p2, c2, a2);
    }

    /**
     * Built once with 42 vertices and 80 triangles, and shared by glowVolume and flash. ico()
     * reads no other static field, so its place in the initialization order does not matter.
     */
    private static final Mesh COARSE = ico(1);

    /**
     * Returns an orthonormal triple {u, n × u, n}, with n along axis.
     */
    static Vec3[] basis(Vec3 axis) {
        final Vec3 n = axis.m_82541_();
        // The helper axis switches from Y to X when axis is nearly vertical, where a cross product
        // with Y would vanish.
        final Vec3 u = n.m_82537_(Math.abs(n.f_82480_) < 0.95 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0)).m_82541_();
        return new Vec3[] {u, n.m_82537_(u), n};
    }

    // =========================================================================
    // Impact effects
    // =========================================================================

    /** Two expanding rings at the impact, the second tilted; each tube is split cyan / sky. */
    static void shockwave(Frame f, Vec3 c, double u, long seed) {
        final BufferBuilder b = begin();
        for (int k = 0; k < 2; k++) {
            // The flat ring grows from 1 to 12 blocks, the tilted one from 1 to 9.25.
            final double rr = 1 + 11 * Math.sqrt(u) * (k == 0 ? 1 : 0.75); // primary outruns the secondary
            // The second ring is tilted 0.6 rad about the X axis. The tube thins from 0.4 to 0.05.
            final double tube = 0.35 * (1 - u) + 0.05, tilt = k == 0 ? 0 : 0.6;
            final Vec3 ax = new Vec3(1, 0, 0), ay = new Vec3(0, Math.sin(tilt), Math.cos(tilt));
            final Vec3 nrm = ax.m_82537_(ay).m_82541_();
            final float a = (float) (1 - u) * (k == 0 ? 0.75f : 0.5f);
            final int seg = 72, sides = 6;
            for (int i = 0; i < seg; i++) {
                for (int j = 0; j < sides; j++) {
                    final double q0 = i * PI * 2 / seg, q1 = (i + 1) * PI * 2 / seg;
                    final double s0 = j * PI * 2 / sides, s1 = (j + 1) * PI * 2 / sides;
                    final Vec3 r0 = ax.m_82490_(Math.cos(q0)).m_82549_(ay.m_82490_(Math.sin(q0)));
                    final Vec3 r1 = ax.m_82490_(Math.cos(q1)).m_82549_(ay.m_82490_(Math.sin(q1)));
                    final Vec3 a00 = c.m_82549_(r0.m_82490_(rr + Math.cos(s0) * tube)).m_82549_(nrm.m_82490_(Math.sin(s0) * tube));
                    final Vec3 a01 = c.m_82549_(r0.m_82490_(rr + Math.cos(s1) * tube)).m_82549_(nrm.m_82490_(Math.sin(s1) * tube));
                    final Vec3 a10 = c.m_82549_(r1.m_82490_(rr + Math.cos(s0) * tube)).m_82549_(nrm.m_82490_(Math.sin(s0) * tube));
                    final Vec3 a11 = c.m_82549_(r1.m_82490_(rr + Math.cos(s1) * tube)).m_82549_(nrm.m_82490_(Math.sin(s1) * tube));
                    // Half the tube's sides are CYAN and half are SKY.
                    final int col = j < sides / 2 ? CYAN : SKY;
                    tri(b, f, a00, col, a, a10, col, a, a11, col, a);
                    tri(b, f, a00, col, a, a11, col, a, a01, col, a);
                }
            }
        }
        end(b);
    }

    /** A glow sphere around {@code c}, brightest where its surface faces the camera. */
    static void glowVolume(Frame f, Vec3 c, double R, float strength) {
        final List<Vec3> vs = COARSE.v();
        final BufferBuilder b = begin();
        // Vertices are written per face, so shared vertices repeat, giving the three vertices per
        // triangle that the triangle mode needs.
        for (int[] tr : COARSE.t()) {
            for (int idx : tr) {
                final Vec3 d = vs.get(idx);
                final Vec3 p = c.m_82549_(d.m_82490_(R));
                // Facets seen side-on dim to nothing, giving the sphere a soft rim.
                final double facing = Math.abs(d.m_82526_(f.cam.m_82546_(p).m_82541_()));
                // The 2.5 power narrows the bright centre; peak alpha is 0.45 × strength.
                v(b, f, p, ROYAL, strength * (float) Math.pow(facing, 2.5) * 0.45f);
            }
        }
        end(b);
    }

    /** A flash sphere around {@code c}, dimmer toward its rim. */
    static void flash(Frame f, Vec3 c, double R, float a) {
        final List<Vec3> vs = COARSE.v();
        final BufferBuilder b = begin();
        for (int[] tr : COARSE.t()) {
            for (int idx : tr) {
                final Vec3 d = vs.get(idx);
                final Vec3 p = c.m_82549_(d.m_82490_(R));
                final double facing = Math.abs(d.m_82526_(f.cam.m_82546_(p).m_82541_()));
                // The rim keeps a quarter of full alpha.
                v(b, f, p, FLASHC, a * (float) (0.25 + 0.75 * facing));
            }
        }
        end(b);
    }

    // =========================================================================
    // Icosphere mesh
    // =========================================================================

    /** Unit icosphere, each face split into four {@code depth} times. */
    private static Mesh ico(int depth) {
        final List<Vec3> vs = new ArrayList<>();
        // Twelve icosahedron vertices from three golden-ratio rectangles, pushed onto the unit
        // sphere.
        final double g = (1 + Math.sqrt(5)) / 2;
        final double[][] v = {{-1, g, 0}, {1, g, 0}, {-1, -g, 0}, {1, -g, 0}, {0, -1, g}, {0, 1, g},
                {0, -1, -g}, {0, 1, -g}, {g, 0, -1}, {g, 0, 1}, {-g, 0, -1}, {-g, 0, 1}};
        for (double[] p : v) vs.add(new Vec3(p[0], p[1], p[2]).m_82541_());
        final int[][] f = {{0, 11, 5}, {0, 5, 1}, {0, 1, 7}, {0, 7, 10}, {0, 10, 11}, {1, 5, 9}, {5, 11, 4},
                {11, 10, 2}, {10, 7, 6}, {7, 1, 8}, {3, 9, 4}, {3, 4, 2}, {3, 2, 6}, {3, 6, 8}, {3, 8, 9},
                {4, 9, 5}, {2, 4, 11}, {6, 2, 10}, {8, 6, 7}, {9, 8, 1}};
        List<int[]> faces = new ArrayList<>(Arrays.asList(f));
        // Each level turns every face into four: depth 1 gives 80 faces and 12 + 30 = 42 vertices.
        for (int s = 0; s < depth; s++) {
            // A fresh cache per level gives each edge of that level exactly one shared midpoint.
            final Map<Long, Integer> mid = new HashMap<>();
            final List<int[]> next = new ArrayList<>();
            for (int[] tri : faces) {
                final int a = mid(vs, tri[0], tri[1], mid), b = mid(vs, tri[1], tri[2], mid), c = mid(vs, tri[2], tri[0], mid);
                // The three corner triangles keep the parent's winding, plus the middle one.
                next.add(new int[] {tri[0], a, c});
                next.add(new int[] {tri[1], b, a});
                next.add(new int[] {tri[2], c, b});
                next.add(new int[] {a, b, c});
            }
            faces = next;
        }
        return new Mesh(vs, faces);
    }

    /** Index of the normalized midpoint of edge a–b, shared between faces through {@code cache}. */
    private static int mid(List<Vec3> vs, int a, int b, Map<Long, Integer> cache) {
        // The key is the same for a–b and b–a, and stays unique while indices are below 1,000,000.
        final long key = Math.min(a, b) * 1_000_000L + Math.max(a, b);
        final Integer known = cache.get(key);
        if (known != null) return known;
        // The midpoint is normalized back onto the unit sphere.
        vs.add(vs.get(a).m_82549_(vs.get(b)).m_82541_());
        cache.put(key, vs.size() - 1);
        return vs.size() - 1;
    }
}
