/*
 * Draws the Infinite-Void domain scene in world space around a fixed pin: a flood of light
 * streaks, five banded planets, a black hole with a disc and rings, a baked star shell, floating
 * rocks and shader clouds. Every pass starts from the direction from the pin to the viewer (V) and
 * builds a right vector T and an up vector N from it, so the scene stays laid out around the line
 * of sight. flood and cosmos are the two entry points. Each pass sets its own depth and blend
 * state through depth() and ends with off() or the default blend function.
 */
package com.fensafen.jujutsucraftaddon.vfx;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Mesh-based 3D Infinite-Void rendering: geometry is laid out around the domain
 * pin with {@code V} the view axis, {@code T} right and {@code N} up, then drawn
 * through the PoseStack-based {@link GojoFx.Frame}.
 */
final class GojoCosmos3D {

    /** Sphere meshes for planets and the black hole, and the coarse rock mesh. */
    private static final GojoFx.Mesh BALL = GojoFx.ico(3);
    /**
     * Finer mesh than ROCK; it is not referenced anywhere in this class.
     */
    private static final GojoFx.Mesh LUMP = GojoFx.ico(2);
    private static final GojoFx.Mesh ROCK = GojoFx.COARSE;
    /** Accretion disc palette, from dark to hot. */
    private static final int[] GAS = {0xFF080E19, 0xFF15252F, 0xFF314157, 0xFF72839F, 0xFFB7C3D4, 0xFFDBE6E4};

    /**
     * Static helpers only, so the class is never instantiated.
     */
    private GojoCosmos3D() {}

    /** Overall size factor taken from the renderer's far depth, capped at 1. */
    private static double scale() {
        // The far depth sets the scene size, so it shrinks at short view distances. For example,
        // 256 × 0.85 / 330 gives about 0.659; any value of about 388.2 or more is capped at 1.
        return Math.min(1.0,
                Minecraft.m_91087_().f_91063_.m_172790_() * 0.85 / 330.0);
    }

    /** Domain pin, fixed to the domain centre on first use. */
    private static Vec3 pin(DomainClient.Dom d) { if (d.pin == null) d.pin = d.c; return d.pin; }
    /** Direction from the pin to the viewer eye, with the vertical part flattened. */
    private static Vec3 eye(DomainClient.Dom d) {
        // The pin is read on every call, so the first centre seen by pin() keeps anchoring the
        // scene even if d.c changes later.
        Vec3 v = d.eye.m_82546_(pin(d)).m_82541_();
        // The vertical part is scaled by 0.6 before renormalising, which tilts V toward the
        // horizon. For example, (0.6, 0.8, 0) becomes (0.6, 0.48, 0), which normalises to about
        // (0.781, 0.625, 0).
        return new Vec3(v.f_82479_, v.f_82480_ * 0.6, v.f_82481_).m_82541_();
    }

    // ── infinite flood ──────────────────────────────────────────────

    /** Streamers through the tunnel-of-light ball, additive, white-cored. */
    static void flood(GojoFx.Frame f, DomainClient.Dom d, double alpha, double t) {
        // Every length below is multiplied by k, so the whole tunnel scales with the far depth.
        double k = scale();
        Vec3 V = eye(d), T = V.m_82537_(new Vec3(0, 1, 0)).m_82541_(),
                N = T.m_82537_(V).m_82541_(), O = pin(d).m_82520_(0, 4, 0);
        // depth() resets the blend function, so additive() must be called after it or the additive
        // mode would be lost.
        depth(false); DomainClient.additive();
        BufferBuilder b = GojoFx.begin();
        // Each streak is driven only by its index through hash(i, 301..308), so the pattern stays
        // the same from frame to frame and only t moves it.
        int n = 1100;
        for (int i = 0; i < n; i++) {
            double an = 6.283185307179586 * DomainClient.hash(i, 301);
            // The radius from the tunnel axis is (14 + 120·h^0.7)·k, running from 14k when the
            // hash is 0 to 134k when it is 1.
            double rad = (14 + 120 * Math.pow(DomainClient.hash(i, 302), 0.7)) * k;
            double speed = (3 + 5 * DomainClient.hash(i, 303)) * k, span = 340 * k;
            // frac(h + t·speed/span) cycles once every span/speed time units, so z sweeps from
            // 260k down to −80k and then wraps. The hash offset staggers the streaks so they do
            // not restart together.
            double z = 260 * k - DomainClient.frac(DomainClient.hash(i, 304) + t * speed / span) * span;
            // a is the near end of the streak at depth z, and e is len farther along V.
            double len = (14 + 60 * DomainClient.hash(i, 305)) * k;
            Vec3 side = T.m_82490_(Math.cos(an)).m_82549_(N.m_82490_(Math.sin(an))).m_82490_(rad);
            Vec3 a = O.m_82549_(side).m_82549_(V.m_82490_(z)), e = O.m_82549_(side).m_82549_(V.m_82490_(z + len));
            int col = DomainClient.FLOOD_COLS[(int) (DomainClient.hash(i, 306) * DomainClient.FLOOD_COLS.length)];
            float al = (float) (alpha * (0.35 + 0.65 * DomainClient.hash(i, 307))
                    * DomainClient.smooth((260 * k - z) / (40 * k)));
            // The tube runs from e to a: it is wide with full alpha at the far end and narrows to
            // a point with 15% alpha at the near end. Every seventh index passes −1, which is
            // 0xFFFFFFFF (opaque white), as its wide-end colour.
            tube(b, f, e, a, (0.1 + 0.3 * DomainClient.hash(i, 308)) * k + 0.03, 0, 3,
                    i % 7 == 0 ? -1 : col, col, al, al * 0.15f);
        }
        // Restores normal blending before off() disables depth for whatever draws next.
        GojoFx.end(b); RenderSystem.defaultBlendFunc();
        off();
    }

    // ── cosmos + masses ─────────────────────────────────────────────

    /** Planets, the black hole, stars and fleck-gated masses. */
    static void cosmos(GojoFx.Frame f, DomainClient.Dom d, double a, double t, int fleckTick) {
        double k = scale();
        // The black hole sits on the view axis, 235k beyond the pin, and acts as the light source
        // H for planets, rocks and clouds.
        Vec3 V = eye(d), H = pin(d).m_82549_(V.m_82490_(235 * k));
        // grow scales every body's radius, so bodies expand from nothing as a rises.
        double grow = DomainClient.smooth(a);
        planets(f, d, V, H, k, grow, t);
        blackHole(f, V, H, 54 * k * grow, a, t);
        stars(f, d, k, a);
        // The masses fade in over the 10 time units after fleckTick; at t equal to fleckTick the
        // smooth argument is 0.
        double fl = DomainClient.smooth((t - fleckTick) / 10.0) * grow;
        if (fl > 0) masses(f, d, V, H, k, fl, t);
        off();
    }

    /** Five cel-shaded world bodies, lit by the black hole. */
    private static void planets(GojoFx.Frame f, DomainClient.Dom d, Vec3 V, Vec3 H,
                                double k, double grow, double t) {
        // Planet directions are offsets from the viewer's yaw, so they keep their place in the
        // view. drift slowly rotates them by 0.0009 radians per time unit.
        double yaw = Math.atan2(V.f_82481_, V.f_82479_), drift = t * 0.0009;
        // Only the first and fifth planets pass true for ring.
        planet(f, pin(d), H, DomainClient.sky(yaw + 0.62 + drift, 22), 205 * k, 40 * k * grow,
                new int[]{0xFF8A6A44, 0xFFD8B880, 0xFFF2E2B8, 0xFFC09060}, -0.35, 0.5, true, t, 1);
        planet(f, pin(d), H, DomainClient.sky(yaw - 0.72 - drift, 16), 250 * k, 30 * k * grow,
                new int[]{0xFF1A3A8A, 0xFF3C78D8, 0xFF8EC8FF, 0xFF5A9AE8}, 0.2, -0.3, false, t, 2);
        planet(f, pin(d), H, DomainClient.sky(yaw + 2.6 + drift * 1.5, 40), 165 * k, 13 * k * grow,
                new int[]{0xFF6A1A10, 0xFFC04428, 0xFFE8845A, 0xFFA03020}, 0.5, 0.2, false, t, 3);
        planet(f, pin(d), H, DomainClient.sky(yaw - 2.4 + drift, 52), 125 * k, 11 * k * grow,
                new int[]{0xFF8A8A96, 0xFFC8C8D2, 0xFFEDEDF2, 0xFFB0B0BC}, 0.0, 0.0, false, t, 4);
        planet(f, pin(d), H, DomainClient.sky(yaw + 1.75 - drift, 14), 290 * k, 16 * k * grow,
                new int[]{0xFF3A1A6A, 0xFF7A3AC8, 0xFFC08EFF, 0xFF8A50D8}, 0.8, -0.6, true, t, 5);
    }

    /** One cel-shaded rotating planet: a mesh sphere shaded by cel bands, additive corona, optional double ring. */
    private static void planet(GojoFx.Frame f, Vec3 O, Vec3 H, Vec3 dir, double dist,
                               double R, int[] tone, double tiltA, double tiltB, boolean ring,
                               double t, int seed) {
        // Bodies are skipped while grow keeps the radius under 0.01, which avoids emitting
        // degenerate triangles at the start of the fade-in.
        if (R < 0.01) return;
        Vec3 c = O.m_82549_(dir.m_82490_(dist));
        // tiltA leans the spin axis toward x and tiltB turns it in the y–z plane; tiltA = tiltB =
        // 0 gives (0, 1, 0), an upright axis.
        Vec3 axis = new Vec3(Math.sin(tiltA),
                Math.cos(tiltA) * Math.cos(tiltB),
                Math.cos(tiltA) * Math.sin(tiltB)).m_82541_();
        Vec3[] B = GojoFx.basis(axis);
        Vec3 L = H.m_82546_(c).m_82541_();
        // Higher seeds spin faster: seed 1 gives 0.0144 radians per time unit and seed 5 gives
        // 0.024.
        double spin = t * 0.012 * (1 + seed * 0.2);
        List<Vec3> vs = BALL.v();
        int[] col = new int[vs.size()];
        for (int i = 0; i < col.length; i++) {
            // Mesh vertices are scaled by R when emitted, so each vertex doubles as its own
            // surface normal for lighting.
            Vec3 n = vs.get(i);
            double lat = n.m_82526_(axis), x = n.m_82526_(B[0]), y = n.m_82526_(B[1]);
            double lon = Math.atan2(y, x) + spin;
            // Belts + bands along the axis, rotating in longitude — cel-shaded.
            double band = 0.5 + 0.5 * Math.sin(lat * 9.0
                    + Math.sin(lat * 23 + Math.sin(lon * 3 + seed) * 1.6) * 0.9);
            // The 0.12 floor keeps the night side faintly visible, and cel(…, 5) steps the light
            // into bands.
            double lit = GojoFx.cel(DomainClient.clamp(0.12 + 0.88 * Math.max(0, n.m_82526_(L))), 5);
            // Colour blends from near-black toward the banded tone with weight 0.1 + 0.9·lit, so
            // even unlit vertices keep 10% of their tone.
            col[i] = GojoFx.lerpColor(0xFF06040C, GojoFx.ramp(band, tone), 0.1 + 0.9 * lit);
        }
        // The body writes depth, so the ring and corona drawn afterwards without depth writes are
        // hidden where they pass behind it.
        depth(true);
        BufferBuilder b = GojoFx.begin();
        for (int[] tr : BALL.t())
            GojoFx.tri(b, f, c.m_82549_(vs.get(tr[0]).m_82490_(R)), col[tr[0]], 1, c.m_82549_(vs.get(tr[1]).m_82490_(R)), col[tr[1]], 1,
                    c.m_82549_(vs.get(tr[2]).m_82490_(R)), col[tr[2]], 1);
        GojoFx.end(b);
        // Corona: a thin additive shell that only lights the edge facing the hole.
        Vec3 toCam = f.cam().m_82546_(c).m_82541_();
        depth(false); DomainClient.additive();
        b = GojoFx.begin();
        // The shell is 5% larger than the body so it sits outside its depth.
        double Ra = R * 1.05; float[] al = new float[vs.size()];
        for (int i = 0; i < al.length; i++) {
            Vec3 n = vs.get(i);
            // rim is 0 where the surface faces the camera and 1 at the silhouette. For example, a
            // dot product of 0.5 gives rim 0.5, and 0.5³ × 0.55 ≈ 0.069 before the light factor.
            double rim = 1 - Math.abs(n.m_82526_(toCam));
            al[i] = (float) (Math.pow(rim, 3) * 0.55 * DomainClient.clamp(0.2 + n.m_82526_(L)));
        }
        for (int[] tr : BALL.t())
            GojoFx.tri(b, f, c.m_82549_(vs.get(tr[0]).m_82490_(Ra)), tone[2], al[tr[0]], c.m_82549_(vs.get(tr[1]).m_82490_(Ra)), tone[2], al[tr[1]],
                    c.m_82549_(vs.get(tr[2]).m_82490_(Ra)), tone[2], al[tr[2]]);
        // Blending is restored before the ring, which draws with normal blending.
        GojoFx.end(b); RenderSystem.defaultBlendFunc();
        if (ring) ring(f, c, B, R, tone, L);
    }

    /** A cel-shaded annulus around a planet — two bands of hashed stripes. */
    private static void ring(GojoFx.Frame f, Vec3 c, Vec3[] B, double R, int[] tone, Vec3 L) {
        // Each entry is inner radius, outer radius (both in units of R) and alpha. The inner band
        // spans 1.4R to 1.82R at 0.9 alpha; the outer spans 1.9R to 2.4R at 0.72.
        double[][] bands = {{1.4, 1.82, 0.9}, {1.9, 2.4, 0.72}};
        int seg = 72, rad = 4;
        depth(false);
        BufferBuilder b = GojoFx.begin();
        // 2 bands × 4 radial steps × 72 segments, with two triangles each, gives 1152 triangles.
        for (double[] bd : bands) for (int ri = 0; ri < rad; ri++) for (int s = 0; s < seg; s++) {
            double r0 = (bd[0] + (bd[1] - bd[0]) * ri / rad) * R,
                   r1 = (bd[0] + (bd[1] - bd[0]) * (ri + 1) / rad) * R;
            double a0 = 6.283185307179586 * s / seg, a1 = 6.283185307179586 * (s + 1) / seg;
            Vec3 d0 = B[0].m_82490_(Math.cos(a0)).m_82549_(B[1].m_82490_(Math.sin(a0)));
            Vec3 d1 = B[0].m_82490_(Math.cos(a1)).m_82549_(B[1].m_82490_(Math.sin(a1)));
            // Adding 10 to the key for the outer band (bd[0] > 1.5) gives it its own stripe
            // pattern instead of repeating the inner band's.
            double stripe = 0.55 + 0.45 * DomainClient.hash(ri + (bd[0] > 1.5 ? 10 : 0), 311);
            // Planet shadow: segments behind the planet as seen from the light are darkened.
            Vec3 mid = d0.m_82549_(d1).m_82541_().m_82490_((r0 + r1) * 0.5);
            double along = mid.m_82526_(L);
            // along is the ring point's distance toward the light and off is its distance from the
            // light axis through the planet centre. A point with along < 0 and off < R lies in the
            // planet's cylindrical shadow.
            double off = mid.m_82546_(L.m_82490_(along)).m_82553_();
            double shade = (along < 0 && off < R) ? 0.16 : 1.0;
            int c0 = GojoFx.lerpColor(0xFF06040C, GojoFx.lerpColor(tone[2], tone[1], stripe), shade);
            float al = (float) (bd[2] * stripe);
            GojoFx.tri(b, f, c.m_82549_(d0.m_82490_(r0)), c0, al, c.m_82549_(d0.m_82490_(r1)), c0, al, c.m_82549_(d1.m_82490_(r1)), c0, al);
            GojoFx.tri(b, f, c.m_82549_(d0.m_82490_(r0)), c0, al, c.m_82549_(d1.m_82490_(r1)), c0, al, c.m_82549_(d1.m_82490_(r0)), c0, al);
        }
        GojoFx.end(b);
    }

    /** The black hole: an opaque horizon sphere, a swirling accretion disc, glowing rings and orbiting sparks. */
    private static void blackHole(GojoFx.Frame f, Vec3 V, Vec3 H, double R, double a, double t) {
        if (R < 0.01) return;
        Vec3 T = V.m_82537_(new Vec3(0, 1, 0)).m_82541_(),
                N = T.m_82537_(V).m_82541_();
        // The disc normal mixes mostly V and N with a little T, so the disc is seen tilted rather
        // than edge-on or face-on.
        Vec3 nd = V.m_82490_(0.62).m_82549_(N.m_82490_(0.74)).m_82549_(T.m_82490_(0.26)).m_82541_();
        Vec3[] B = GojoFx.basis(nd);

        // Event horizon — opaque matte black, depth so the vortex wraps it.
        depth(true);
        BufferBuilder b = GojoFx.begin();
        List<Vec3> vs = BALL.v();
        for (int[] tr : BALL.t()) GojoFx.tri(b, f, H.m_82549_(vs.get(tr[0]).m_82490_(R)), 0xFF000000, 1,
                H.m_82549_(vs.get(tr[1]).m_82490_(R)), 0xFF000000, 1, H.m_82549_(vs.get(tr[2]).m_82490_(R)), 0xFF000000, 1);
        GojoFx.end(b);

        // Accretion disc: rings of quads coloured from the gas palette,
        // turning faster near the hole.
        depth(false); b = GojoFx.begin();
        // Seven rings from 1.28R to 3.2R, each about 0.274R wide, with 96 segments around.
        int rings = 7, seg = 96; double r0 = 1.28, r1 = 3.2;
        for (int ri = 0; ri < rings; ri++) for (int s = 0; s < seg; s++) {
            double[] rr = {r0 + (r1 - r0) * ri / rings, r0 + (r1 - r0) * (ri + 1) / rings};
            double[] an = {6.283185307179586 * s / seg, 6.283185307179586 * (s + 1) / seg};
            Vec3[] p = new Vec3[4]; int[] col = new int[4]; float[] al = new float[4];
            int[][] q = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
            for (int j = 0; j < 4; j++) {
                double r = rr[q[j][0]], w = an[q[j][1]];
                // rot only changes the colour pattern, not the position, so the gas swirls over
                // fixed geometry. The (1.28/r)^1.5 factor makes the inner edge turn at 0.06 per
                // time unit and the outer edge at about 0.0152.
                double rot = w - t * 0.06 * Math.pow(1.28 / r, 1.5);
                // wave lifts vertices off the disc plane along nd by up to 0.05R, giving a slight
                // ripple.
                double wave = 0.05 * Math.sin(w * 3.0 + r * 2.0 + t * 0.02);
                p[j] = H.m_82549_(B[0].m_82490_(Math.cos(w) * r * R)).m_82549_(B[1].m_82490_(Math.sin(w) * r * R))
                        .m_82549_(nd.m_82490_(wave * R));
                double n = 0.5 + 0.5 * Math.sin(rot * 5.0 + Math.sin(rot * 11 + r * 6) * 1.4 + r * 9);
                // hot is clamped from 1.15 at the inner edge, falling to 0.15 at the outer edge,
                // so inner gas picks brighter palette entries.
                double hot = DomainClient.clamp(1.15 - (r - r0) / (r1 - r0));
                int idx = (int) DomainClient.clamp(GojoFx.cel(n * hot * 1.1, 6) * (GAS.length - 1) + 0.5);
                // The stepped value is clamped, scaled to 0–5 and rounded; the min keeps the index
                // inside GAS.
                col[j] = GAS[Math.min((int) Math.round(DomainClient.clamp(GojoFx.cel(n * hot * 1.1, 6)) * (GAS.length - 1)), GAS.length - 1)];
                // Alpha ramps in from 0.2 at the inner edge to full within about 0.114 of it, and
                // falls to 0 at the outer edge, starting 0.833 inside it.
                al[j] = (float) (a * Math.min(1, (r - r0) * 7 + 0.2) * DomainClient.clamp((r1 - r) * 1.2) * (0.45 + 0.55 * hot));
            }
            GojoFx.tri(b, f, p[0], col[0], al[0], p[1], col[1], al[1], p[2], col[2], al[2]);
            GojoFx.tri(b, f, p[0], col[0], al[0], p[2], col[2], al[2], p[3], col[3], al[3]);
        }
        GojoFx.end(b);

        // Photon ring, then additive glow rings without depth writes.
        b = GojoFx.begin();
        // The photon ring lies around V, facing the viewer, and is drawn with normal blending
        // before the additive glow.
        torus(b, f, H, V, R * 1.12, R * 0.028, 0xFFFFFFFF, (float) a);
        GojoFx.end(b);
        DomainClient.additive(); b = GojoFx.begin();
        torus(b, f, H, V, R * 1.12, R * 0.07, 0xFFDBE6E4, (float) (a * 0.5));
        torus(b, f, H, V, R * 1.14, R * 0.16, 0xFF72839F, (float) (a * 0.22));
        // This ring follows the disc plane (nd) rather than the view.
        torus(b, f, H, nd, R * 1.3, R * 0.05, 0xFF8FD8EA, (float) (a * 0.3));
        // Thin streak sparks orbiting in the disc plane.
        int sparks = 90;
        for (int i = 0; i < sparks; i++) {
            double r = (1.4 + 1.8 * DomainClient.hash(i, 321)) * R;
            // Sparks use the same orbital-rate law as the disc gas, with radius measured in R, so
            // they turn in step with the colour pattern at their radius.
            double w = 6.283185307179586 * DomainClient.hash(i, 322) - t * 0.06 * Math.pow(1.28 * R / r, 1.5);
            Vec3 p = H.m_82549_(B[0].m_82490_(Math.cos(w) * r)).m_82549_(B[1].m_82490_(Math.sin(w) * r))
                    .m_82549_(nd.m_82490_((DomainClient.hash(i, 323) - 0.5) * R * 0.25));
            // tan points in the direction of increasing angle; w decreases with t, so the streak
            // trails behind each spark's motion.
            Vec3 tan = B[0].m_82490_(-Math.sin(w)).m_82549_(B[1].m_82490_(Math.cos(w)));
            double len = R * (0.08 + 0.25 * DomainClient.hash(i, 324));
            // Each spark twinkles with its own phase i, between 40% and 100% of a.
            float tw = (float) (a * (0.4 + 0.6 * Math.abs(Math.sin(t * 0.12 + i))));
            tube(b, f, p, p.m_82549_(tan.m_82490_(len)), R * 0.012, 0, 3, 0xFF8FD8EA, 0xFF8FD8EA, tw, 0);
        }
        GojoFx.end(b); RenderSystem.defaultBlendFunc();
    }

    /** Cloud masses: angle across and angle up (degrees) from the view axis, and radius. */
    private static final double[][] MASSES = {
            {-46, 8, 24}, {-31, 27, 16}, {12, 36, 14}, {-60, -3, 18}, {45, 11, 14},
            {60, 24, 11}, {-14, 44, 12}, {31, 46, 9}, {-74, 21, 15}, {76, 6, 13}};

    /** Cloud quad shader; while it is not loaded the clouds are skipped. */
    static ShaderInstance cloudShader;

    /** Floating cel-shaded rocks, followed by the cloud masses. */
    private static void masses(GojoFx.Frame f, DomainClient.Dom d, Vec3 V, Vec3 H, double k,
                               double grow, double t) {
        // T and N are recomputed from V here, the same way flood and blackHole build them.
        Vec3 T = V.m_82537_(new Vec3(0, 1, 0)).m_82541_(), N = T.m_82537_(V).m_82541_();
        depth(true);
        BufferBuilder b = GojoFx.begin();
        // There are 44 rocks; hash(i, 342) places each one 16° to 60° off the view axis at a
        // hashed azimuth.
        for (int i = 0; i < 44; i++) {
            double ang = 6.283185307179586 * DomainClient.hash(i, 341);
            double off = Math.toRadians(16 + 44 * DomainClient.hash(i, 342));
            Vec3 dir = V.m_82549_(T.m_82490_(Math.cos(ang) * Math.tan(off)))
                    .m_82549_(N.m_82490_(Math.sin(ang) * Math.tan(off))).m_82541_();
            double dist = (70 + 110 * DomainClient.hash(i, 343)) * k;
            // Squaring the hash biases rocks toward the small end of 1.5k–8.5k.
            double r = (1.5 + 7.0 * Math.pow(DomainClient.hash(i, 344), 2)) * k * grow;
            // Each rock bobs vertically by up to k, and its seed i + 900 gives each one its own
            // dents.
            lump(b, f, ROCK, pin(d).m_82549_(dir.m_82490_(dist)).m_82520_(0, Math.sin(t * 0.03 + i) * k, 0),
                    r, i + 900, H, 0xFF010005, 0xFF0F1423);
        }
        GojoFx.end(b);
        clouds(f, pin(d), V, T, N, H, k, grow, t);
    }

    /** Shader-drawn cloud impostors at each mass, sorted back to front, in camera-relative coordinates. */
    private static void clouds(GojoFx.Frame f, Vec3 O, Vec3 V, Vec3 T, Vec3 N, Vec3 H,
                               double k, double grow, double t) {
        // Reads the static once, so the null check and the later use see the same instance.
        ShaderInstance sh = cloudShader;
        if (sh == null) return;
        int n = MASSES.length; Vec3[] centers = new Vec3[n]; Integer[] order = new Integer[n];
        for (int m = 0; m < n; m++) {
            double x = Math.toRadians(MASSES[m][0]), y = Math.toRadians(MASSES[m][1]);
            double dist = (120 + 70 * DomainClient.hash(m, 331)) * k;
            centers[m] = O.m_82549_(V.m_82549_(T.m_82490_(Math.tan(x))).m_82549_(N.m_82490_(Math.tan(y))).m_82541_().m_82490_(dist))
                    .m_82549_(T.m_82490_(t * 0.02 * k));
            order[m] = m;
        }
        // Sorting far-to-near matters because the clouds blend without writing depth; nearer
        // clouds must be drawn last to cover farther ones.
        Arrays.sort(order,
                (p, q) -> Double.compare(centers[q].m_82557_(f.cam()), centers[p].m_82557_(f.cam())));
        depth(false);
        RenderSystem.setShader(() -> sh);
        // The pose is copied before it is handed to the shader, so the PoseStack entry's matrix is
        // not passed in directly.
        Matrix4f pose = new Matrix4f(f.ps().m_85850_().m_252922_());
        sh.m_173356_("PoseMat").m_5679_(pose);
        sh.m_173356_("Time").m_5985_((float) t);
        sh.m_173356_("Alpha").m_5985_((float) grow);
        // Per-cloud uniforms are set and then the quad is uploaded at once, so each draw uses its
        // own centre, radius, light and seed.
        for (int idx : order) {
            Vec3 c = centers[idx];
            // For example, the first mass of radius 24 gives R = 42k and a quad half-size of 1.3·R
            // = 54.6k.
            double R = MASSES[idx][2] * k * 1.75;
            Vec3 rel = c.m_82546_(f.cam());
            Vec3 L = H.m_82546_(c).m_82541_();
            sh.m_173356_("CenterRel").m_5889_((float) rel.f_82479_, (float) rel.f_82480_, (float) rel.f_82481_);
            sh.m_173356_("Radius").m_5985_((float) R);
            sh.m_173356_("LightDir").m_5889_((float) L.f_82479_, (float) L.f_82480_, (float) L.f_82481_);
            sh.m_173356_("Seed").m_5985_((float) (idx * 13.7 + 3.1));
            // Camera-facing quad in camera-relative coords; the matrix maps it to clip space.
            Vec3[] B = GojoFx.basis(rel);
            double q = R * 1.3;
            BufferBuilder b = Tesselator.m_85913_().m_85915_();
            // This uses its own position-only vertex format, separate from GojoFx.begin.
            b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
            for (int[] e : new int[][]{{-1, -1}, {1, -1}, {1, 1}, {-1, 1}}) {
                Vec3 v = rel.m_82549_(B[0].m_82490_(e[0] * q)).m_82549_(B[1].m_82490_(e[1] * q));
                b.m_5483_(v.f_82479_, v.f_82480_, v.f_82481_).m_5752_();
            }
            BufferUploader.m_231202_(b.m_231175_());
        }
        // Puts back the shader from GameRenderer::m_172811_, which the star VBO also draws with.
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.defaultBlendFunc();
    }

    // ── star shell: a band plus scattered stars, baked into a static VBO
    //    that is rebuilt when the scale changes and drawn around the pin ──
    private static VertexBuffer starVbo;
    /**
     * −1 forces a build on the first call, because k comes from a non-negative ratio capped at 1.
     */
    private static double starK = -1;
    private static void stars(GojoFx.Frame f, DomainClient.Dom d, double k, double a) {
        if (starVbo == null || starK != k) buildStars(k);
        depth(false);
        DomainClient.additive();
        // The shell is baked around the origin, so it is moved to the pin's offset from the camera
        // at draw time.
        Vec3 o = pin(d).m_82546_(f.cam());
        Matrix4f m = new Matrix4f(f.ps().m_85850_().m_252922_())
                .translate((float) o.f_82479_, (float) o.f_82480_, (float) o.f_82481_);
        // The fade is applied through the shader colour, and it is reset to 1 afterwards so later
        // draws are not dimmed.
        RenderSystem.setShaderColor(1, 1, 1, (float) a);
        starVbo.m_85921_();
        starVbo.m_253207_(m, RenderSystem.getProjectionMatrix(),
                GameRenderer.m_172811_());
        VertexBuffer.m_85931_();
        RenderSystem.setShaderColor(1, 1, 1, 1);
        RenderSystem.defaultBlendFunc();
    }

    /** Bakes the star shell: every star is a three-axis cross of tapered tubes, bright ones with long spikes. */
    private static void buildStars(double k) {
        // Frees the previous GPU buffer before replacing it.
        if (starVbo != null) starVbo.close();
        starVbo = new VertexBuffer(VertexBuffer.Usage.STATIC); starK = k;
        // A fresh PoseStack and the zero vector as camera bake the vertices relative to the pin,
        // not to any frame's camera.
        GojoFx.Frame f = new GojoFx.Frame(new PoseStack(), Vec3.f_82478_);
        double R = 310 * k;
        Vec3 band = new Vec3(0.35, 0.82, 0.45).m_82541_();
        Vec3[] B = GojoFx.basis(band);
        int[] tones = {0xFFFFFFFF, 0xFFFFFFFF, 0xFFCFE0FF, 0xFFA9C8FF, 0xFFFFE9C4, 0xFFFFC9A0};
        BufferBuilder b = GojoFx.begin();
        // Each star is 3 axes × 2 tubes × 3 sides × 2 triangles, which is 36 triangles, or 115,200
        // for all 3200 stars.
        int n = 3200;
        for (int i = 0; i < n; i++) {
            Vec3 dir;
            if (i % 3 == 0) {
                double w = 6.283185307179586 * DomainClient.hash(i, 351),
                        off = (DomainClient.hash(i, 352) + DomainClient.hash(i, 353) - 1) * 0.32;
                dir = B[0].m_82490_(Math.cos(w)).m_82549_(B[1].m_82490_(Math.sin(w)))
                        .m_82549_(band.m_82490_(off)).m_82541_();
            } else {
                // Picking z evenly in [−1, 1] and an angle around y spreads the remaining stars
                // over the whole sphere without clustering at the poles.
                double z = 2 * DomainClient.hash(i, 351) - 1,
                        w = 6.283185307179586 * DomainClient.hash(i, 352), s = Math.sqrt(1 - z * z);
                dir = new Vec3(s * Math.cos(w), z, s * Math.sin(w));
            }
            Vec3 p = dir.m_82490_(R * (0.92 + 0.08 * DomainClient.hash(i, 354)));
            // The fourth power makes bright stars rare: mag exceeds 0.55, which gives long spikes,
            // only when the hash is above about 0.861.
            double mag = Math.pow(DomainClient.hash(i, 355), 4);
            double r = (0.22 + 0.75 * mag) * k;
            float al = (float) (0.45 + 0.55 * mag);
            int col = tones[(int) (DomainClient.hash(i, 357) * tones.length)];
            for (int ax = 0; ax < 3; ax++) {
                Vec3 u = ax == 0 ? new Vec3(1, 0, 0) : ax == 1 ? new Vec3(0, 1, 0) : new Vec3(0, 0, 1);
                double len = r * (mag > 0.55 ? 6 : 1.4);
                // The two tubes meet at the star centre with radius r and taper to points at ±len,
                // forming a double cone along each axis.
                tube(b, f, p.m_82546_(u.m_82490_(len)), p, 0, r, 3, col, col, al, al);
                tube(b, f, p, p.m_82549_(u.m_82490_(len)), r, 0, 3, col, col, al, al);
            }
        }
        // Bind, upload, then unbind, so the buffer is not left bound for later draws.
        starVbo.m_85921_(); starVbo.m_231221_(b.m_231175_()); VertexBuffer.m_85931_();
    }

    // ── mesh emitters ───────────────────────────────────────────────

    /** A cel-shaded rock: a mesh lump whose surface is dented by sine bumps and banded by light. */
    private static void lump(BufferBuilder b, GojoFx.Frame f, GojoFx.Mesh mesh, Vec3 c, double r, int seed, Vec3 H,
                             int dark, int light) {
        // Tiny rocks, such as those just after the fleck gate opens, are skipped.
        if (r < 0.01) return;
        Vec3 L = H.m_82546_(c).m_82541_();
        List<Vec3> vs = mesh.v();
        Vec3[] p = new Vec3[vs.size()]; int[] col = new int[vs.size()];
        for (int i = 0; i < p.length; i++) {
            Vec3 n = vs.get(i);
            double dent = 1 + 0.28 * Math.sin(n.f_82479_ * 4.3 + seed) * Math.sin(n.f_82480_ * 3.7 + seed * 1.3)
                    + 0.16 * Math.sin(n.f_82481_ * 7.1 + seed * 0.7);
            p[i] = c.m_82549_(n.m_82490_(r * dent));
            col[i] = GojoFx.lerpColor(dark, light,
                    GojoFx.cel(DomainClient.clamp(0.5 + 0.6 * n.m_82526_(L)), 4));
        }
        for (int[] tr : mesh.t()) GojoFx.tri(b, f, p[tr[0]], col[tr[0]], 1, p[tr[1]], col[tr[1]], 1,
                p[tr[2]], col[tr[2]], 1);
    }

    /** A torus with tube radius r around ring radius R, lying in the plane normal to {@code axis}. */
    private static void torus(BufferBuilder b, GojoFx.Frame f, Vec3 c, Vec3 axis,
                              double R, double r, int col, float a) {
        Vec3[] B = GojoFx.basis(axis);
        // 72 segments with 5 sides give 720 triangles and a pentagonal cross-section.
        int seg = 72, sides = 5;
        for (int s = 0; s < seg; s++) for (int k = 0; k < sides; k++) {
            Vec3 p00 = torusPoint(c, B, R, r, s, k, seg, sides), p10 = torusPoint(c, B, R, r, s + 1, k, seg, sides),
                    p11 = torusPoint(c, B, R, r, s + 1, k + 1, seg, sides), p01 = torusPoint(c, B, R, r, s, k + 1, seg, sides);
            GojoFx.tri(b, f, p00, col, a, p10, col, a, p11, col, a);
            GojoFx.tri(b, f, p00, col, a, p11, col, a, p01, col, a);
        }
    }

    /**
     * The point at index seg lands on the same angle as 0, so the last segment closes the loop
     * without any wrap-around indexing.
     */
    private static Vec3 torusPoint(Vec3 c, Vec3[] B, double R, double r, int s, int k, int seg, int sides) {
        double u = 6.283185307179586 * s / seg, w = 6.283185307179586 * k / sides;
        Vec3 d = B[0].m_82490_(Math.cos(u)).m_82549_(B[1].m_82490_(Math.sin(u)));
        // The ring lies in the plane of B[0] and B[1], and the tube cross-section rises along
        // B[2].
        return c.m_82549_(d.m_82490_(R + r * Math.cos(w))).m_82549_(B[2].m_82490_(r * Math.sin(w)));
    }

    /** A prism-tube from {@code p} (radius rp, colour cp) to {@code e} (re, ce); degenerates to a pyramid when re=0. */
    private static void tube(BufferBuilder b, GojoFx.Frame f, Vec3 p, Vec3 e, double rp, double re,
                             int sides, int cp, int ce, float ap, float ae) {
        Vec3 dir = e.m_82546_(p);
        // A near-zero length is skipped so no basis is built from a zero direction.
        if (dir.m_82556_() < 1e-8) return;
        Vec3[] B = GojoFx.basis(dir);
        for (int i = 0; i < sides; i++) {
            double a0 = 6.283185307179586 * i / sides, a1 = 6.283185307179586 * (i + 1) / sides;
            Vec3 s0 = B[0].m_82490_(Math.cos(a0)).m_82549_(B[1].m_82490_(Math.sin(a0))),
                    s1 = B[0].m_82490_(Math.cos(a1)).m_82549_(B[1].m_82490_(Math.sin(a1)));
            // Each side is a quad between the start and end rings, split into two triangles; with
            // re = 0 the end ring collapses to e.
            GojoFx.tri(b, f, p.m_82549_(s0.m_82490_(rp)), cp, ap, p.m_82549_(s1.m_82490_(rp)), cp, ap, e.m_82549_(s1.m_82490_(re)), ce, ae);
            GojoFx.tri(b, f, p.m_82549_(s0.m_82490_(rp)), cp, ap, e.m_82549_(s1.m_82490_(re)), ce, ae, e.m_82549_(s0.m_82490_(re)), ce, ae);
        }
    }

    private static void depth(boolean write) {
        // This also resets blending, so any additive() call must come after it.
        RenderSystem.enableDepthTest(); RenderSystem.depthMask(write); RenderSystem.defaultBlendFunc();
    }
    /**
     * Closes a pass by turning off the depth test and writes, leaving normal blending.
     */
    private static void off() { RenderSystem.depthMask(false); RenderSystem.disableDepthTest(); RenderSystem.defaultBlendFunc(); }
}
