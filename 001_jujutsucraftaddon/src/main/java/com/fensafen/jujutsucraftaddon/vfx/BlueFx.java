/*
 * Draws the blue-orb effects: a charge that forms beside a living entity's hand, and a standalone
 * orb that grows, holds and then collapses with a flash. It also holds the drawing helpers that
 * other effect classes call. charge and orb work out positions, radii and fades at once, then add
 * closures to QUEUE. flush later runs those closures together under one block of render state and
 * restores that state afterwards. The shaders are static fields filled in by shaders() during
 * shader registration, and positions are written relative to the frame's camera before the pose
 * matrix transforms them.
 */
package com.fensafen.jujutsucraftaddon.vfx;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RegisterShadersEvent;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

/**
 * Ao (blue) – the charge gathering at the hand and the condensing orb.
 *
 * Also holds the shared rendering foundation used by the Gojo techniques:
 * shader registration, the deferred draw queue, and the primitives
 * (shells, rings, tubes, colour grading, sprite quads).
 */
final class BlueFx {

    /**
     * Static holder only; it is never instantiated.
     */
    private BlueFx() {
    }

    private static final String DIR = "textures/vfx/blue/";

    /**
     * Builds a namespaced texture path, so tex("glow") gives
     * jujutsucraftaddon:textures/vfx/blue/glow.png.
     */
    private static ResourceLocation tex(String n) {
        return new ResourceLocation("jujutsucraftaddon", DIR + n + ".png");
    }

    // glow texture used by shells, rings and grading
    static final ResourceLocation GLOW = tex("glow");

    private static ShaderInstance core; // charge burn quad
    private static ShaderInstance core3d; // 3D gravity gathering around the hand
    private static ShaderInstance mul; // multiplicative colour grade
    private static ShaderInstance orbShader; // condensing Ao sphere
    /**
     * These three are package-visible so other effect classes can draw with the same shaders.
     */
    static ShaderInstance alpha;   // alpha-blended textures
    static ShaderInstance add;     // additive light
    static ShaderInstance graniteBeam;

    /**
     * Filled by charge and orb while a frame is built, and drained by flush; each closure draws
     * with the values it captured when it was queued.
     */
    static final List<Runnable> QUEUE = new ArrayList<>();
    static final boolean CHARGE_3D = true;

    /**
     * Each callback stores the loaded instance in its static field, and the fields stay null until
     * this runs. An IOException from reading a shader resource propagates to the caller.
     */
    static void shaders(RegisterShadersEvent e) throws IOException {
        e.registerShader(shader(e, "blue_core"), s -> core = s);
        e.registerShader(shader(e, "blue_core3d"), s -> core3d = s);
        e.registerShader(shader(e, "blue_orb"), s -> orbShader = s);
        e.registerShader(shader(e, "blue_tex_alpha"), s -> alpha = s);
        e.registerShader(shader(e, "blue_tex_add"), s -> add = s);
        e.registerShader(shader(e, "blue_tex_mul"), s -> mul = s);
        e.registerShader(shader(e, "granite_beam"), s -> graniteBeam = s);
        // cloud_volume uses its own vertex format
        e.registerShader(new ShaderInstance(e.getResourceProvider(),
                new ResourceLocation("jujutsucraftaddon", "cloud_volume"),
                DefaultVertexFormat.f_85814_), s -> GojoCosmos3D.cloudShader = s);
    }

    /**
     * Uses the vertex format that every buffer in this class begins with, so it must carry the
     * position, UV and colour that vert writes.
     */
    private static ShaderInstance shader(RegisterShadersEvent e, String n) throws IOException {
        return new ShaderInstance(e.getResourceProvider(),
                new ResourceLocation("jujutsucraftaddon", n), DefaultVertexFormat.f_85819_);
    }

    static void flush() {
        // Until the core shader exists, queued effects are thrown away rather than kept, so they
        // cannot pile up across frames.
        if (QUEUE.isEmpty() || core == null) {
            QUEUE.clear();
            return;
        }
        // The push here is matched by the pop after the queue runs, so the model-view changes do
        // not leak into later rendering.
        PoseStack mv = RenderSystem.getModelViewStack();
        mv.m_85836_();
        mv.m_166856_();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.enableBlend();
        RenderSystem.disableCull();
        // depth writes off while the queued effects draw
        RenderSystem.depthMask(false);
        // Closures run in insertion order, and several of them switch the depth test off and on
        // themselves.
        QUEUE.forEach(Runnable::run);
        // Clearing after the run makes each queued effect draw for exactly one frame.
        QUEUE.clear();
        mv.m_85849_();
        RenderSystem.applyModelViewMatrix();
        // Puts back default shader, blending, depth writes, depth test and culling, whatever state
        // the closures left behind.
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    /**
     * Lumpy sphere: every vertex is pushed outward by a sum of sine waves over
     * its unit-sphere position whose phase advances with time and the seed.
     */
    private static void lumpy(GojoFx.Frame f, Vec3 c, double R, double time, long seed) {
        // Time drives the shader's own animation, and it must be set before the draw is uploaded.
        core3d.m_173356_("Time").m_5985_((float) time);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        RenderSystem.setShader(() -> core3d);
        b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85819_);
        Matrix4f m = f.ps().m_85850_().m_252922_();
        List<Vec3> vs = GojoFx.FINE.v();
        Vec3 cam = f.cam();
        Vec3 rel = c.m_82546_(cam);   // camera-relative, as every sprite here
        double t = time * 1.4;
        // Keeps the seed's phase offset small; for example, seed 200 gives 6, and a negative seed
        // gives a negative remainder.
        double s0 = seed % 97;
        for (int[] tri : GojoFx.FINE.t()) {
            for (int i : tri) {
                Vec3 n = vs.get(i);
                // Three products of sines with amplitudes 0.30, 0.22 and 0.10 sum to at most
                // ±0.62. The radius therefore stays between 0.38R and 1.62R and never turns inside
                // out.
                double lump = 0.30 * Math.sin(n.f_82479_ * 4 + n.f_82480_ * 2 + t + s0) * Math.sin(n.f_82481_ * 4 - n.f_82479_ * 2 - t * 0.7)
                        + 0.22 * Math.sin(n.f_82480_ * 8 + n.f_82481_ * 5 - t * 1.3 + s0) * Math.sin(n.f_82479_ * 7 + t)
                        + 0.10 * Math.sin(n.f_82479_ * 17 + t * 2) * Math.sin(n.f_82480_ * 15 - n.f_82481_ * 13);
                double rad = R * (1 + lump);
                // Clamped at zero so vertices turned away from the camera get no facing weight;
                // red holds the z axis mapped to 0–1, and UV holds the unit x and y.
                float d = Math.max(0, ndv(n, c, R, cam));
                // green carries the facing term
                vert(b, m, rel.f_82479_ + n.f_82479_ * rad, rel.f_82480_ + n.f_82480_ * rad,
                        rel.f_82481_ + n.f_82481_ * rad, (float) n.f_82479_, (float) n.f_82480_,
                        rgb((float) (n.f_82481_ * 0.5 + 0.5), d, 0), 1f);
            }
        }
        // Uploads and draws the whole triangle list in one call.
        BufferUploader.m_231202_(b.m_231175_());
    }

    /** Sight weight vs camera distance: full up close, zero from 60 blocks. */
    static float sight(double dist) {
        // Full weight at 20 blocks or closer; for example, 40 blocks gives 0.5 and 60 or more
        // gives 0.
        return Mth.m_14036_((float) ((60.0 - dist) / 40.0), 0, 1);
    }

    // ── charge: 3D gravity orb around the hand ─────────────────────

    static void charge(GojoFx.Frame f, LivingEntity p, float pt, float t, double k) {
        // g0 ramps from 0 to 1 over t = 0..20. At t = 10, g0 = 0.5, so the eased g = 0.75.
        float g0 = Mth.m_14036_(t / 20f, 0, 1);
        float g = 1 - (1 - g0) * (1 - g0);   // ease-out growth over the first second
        Vec3 look = p.m_20252_(pt);
        Vec3 side = look.m_82537_(new Vec3(0, 1, 0)).m_82541_();
        // The centre sits 1.3 along the look direction, 0.2 along the horizontal axis made by
        // crossing look with world up, and 0.16 lower.
        Vec3 c = p.m_20299_(pt).m_82549_(look.m_82490_(1.3)).m_82549_(side.m_82490_(0.2)).m_82520_(0, -0.16, 0);
        double time = t / 20.0;
        // The base radius runs from 0.12k at the start to 0.45k once g reaches 1.
        double Q = (0.12 + 0.33 * g) * k;
        // The entity id seeds the lumpy core, so different entities' charges wobble out of step.
        long id = p.m_19879_();
        QUEUE.add(() -> {
            grade(f, 0.95f * g * sight(f.cam().m_82554_(c)));
            // Depth test is off so the charge draws over the geometry around the hand.
            RenderSystem.disableDepthTest();
            shell(f, c, Q * 1.5, 797400, 0.75f * g, 1.3, GojoFx.FINE);
            shell(f, c, Q * 0.85, 820448, 0.7f * g, 1.2, GojoFx.FINE);
            // The core radius scales with g, so it starts as a small fraction of Q and widens as
            // the charge builds.
            lumpy(f, c, Q * Mth.m_14179_(g, 0.16f, 0.5f), time, id);
            RenderSystem.enableDepthTest();
        });
    }

    /** The orb: grows in, holds, then collapses between age 50 and 56 with a flash. */
    static void orb(GojoFx.Frame f, Vec3 c0, float age, double time, int id, double scale) {
        // The sphere is lifted 1.1 base radii so it rests above c0 instead of being centred on it.
        double R0 = 2.4 * scale;
        Vec3 c = c0.m_82520_(0, 1.1 * R0, 0);
        double cu = Mth.m_14008_((age - 50f) / 6.0, 0.0, 1.0);
        // Before age 50 it grows; smooth(0.35 + age/8) is 0.28 at age 0 and reaches 1 by about age
        // 5.2. From 50 to 56 it shrinks; at age 53, cu = 0.5 and R = 0.77 R0, ending at 0.08 R0.
        // From age 56 on, R is 0.
        double R = R0 * (age < 50f ? smooth(0.35f + age / 8f) : age < 56f ? 1 - 0.92 * cu * cu : 0);
        // Grading strength fades in over the first 6 ticks and follows the shrinking radius, so
        // the tint goes away as the orb collapses.
        float world = sight(f.cam().m_82554_(c)) * Mth.m_14036_(age / 6f, 0, 1) * (float) (R / R0);
        QUEUE.add(() -> {
            grade(f, 0.55f * world);
            // Below this radius the geometry is skipped, but the flash further down still draws.
            if (R > 0.01) {
                // The outer halo ignores depth so it glows over nearby blocks. The layers then
                // draw back ring halves, inner shell, sphere and front ring halves, so front arcs
                // cross over the sphere and back arcs sit behind it.
                RenderSystem.disableDepthTest();
                shell(f, c, R * 2.1, 670960, 0.7f, 1.5, GojoFx.FINE);
                RenderSystem.enableDepthTest();
                rings(f, c, R, time, id, true);
                shell(f, c, R * 1.3, 3978495, 0.75f, 1.1, GojoFx.FINE);
                sphere(f, c, R, time);
                rings(f, c, R, time, id, false);
                // The 12-tick limit matches birth, whose alpha reaches zero at age 12.
                if (age < 12f) {
                    birth(f, c, R0, age, id);
                }
            }
            if (age >= 55f && age < 60f) {
                // The flash alpha peaks at 1 at age 56 and is 0.75 at 55 and 57 and 0.25 at 59.
                // The radius swells up to 2.2 R0 at the peak.
                float u = 1 - Math.abs(age - 56f) / 4f;
                shell(f, c, R0 * (1 + 1.2 * u), 12118271, u, 1.2, GojoFx.FINE);
            }
        });
    }

    private static void sphere(GojoFx.Frame f, Vec3 c, double R, double time) { sphere(f, c, R, time, false); }

    /** Red mode passes 1 to the shader's Red uniform, otherwise 0. */
    static void sphere(GojoFx.Frame f, Vec3 c, double R, double time, boolean red) {
        // Maps the flag onto the shader's Red uniform as 1 or 0.
        sphere(f, c, R, time, red ? 1 : 0);
    }

    /** Sphere drawn with the orb shader; {@code mode} goes to its Red uniform. */
    static void sphere(GojoFx.Frame f, Vec3 c, double R, double time, int mode) {
        orbShader.m_173356_("Time").m_5985_((float) time);
        orbShader.m_173356_("Red").m_5985_(mode);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        RenderSystem.setShader(() -> orbShader);
        b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85819_);
        Matrix4f m = f.ps().m_85850_().m_252922_();
        List<Vec3> vs = GojoFx.FINE.v();
        Vec3 cam = f.cam();
        Vec3 rel = c.m_82546_(cam);
        // camera inside the sphere: draw every facet without depth test
        boolean inside = cam.m_82554_(c) < R;
        // The earlier depth-test state is recorded so it is re-enabled afterwards only if it had
        // been on.
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        if (inside) {
            RenderSystem.disableDepthTest();
        }
        // floor for the facing term as the camera nears the surface
        float close = Mth.m_14036_((float) (2.0 - cam.m_82554_(c) / R), 0, 1);
        for (int[] t : GojoFx.FINE.t()) {
            // outside: skip triangles facing fully away from the camera
            if (!inside && ndv(vs.get(t[0]), c, R, cam) <= 0 && ndv(vs.get(t[1]), c, R, cam) <= 0
                    && ndv(vs.get(t[2]), c, R, cam) <= 0) {
                continue;
            }
            for (int i : t) {
                Vec3 v = vs.get(i);
                // Inside, every facet faces away, so the absolute facing term capped at 0.42 keeps
                // the wall faint; outside, the close-range floor keeps the edges visible near the
                // surface.
                float d = inside ? Math.min(0.42f, Math.abs(ndv(v, c, R, cam)))
                        : Math.max(close * 0.45f, ndv(v, c, R, cam));
                vert(b, m, rel.f_82479_ + v.f_82479_ * R, rel.f_82480_ + v.f_82480_ * R,
                        rel.f_82481_ + v.f_82481_ * R, (float) v.f_82479_, (float) v.f_82480_,
                        rgb((float) (v.f_82481_ * 0.5 + 0.5), d, 0), inside ? 0.85f : 1f);
            }
        }
        BufferUploader.m_231202_(b.m_231175_());
        // Restores the depth test only when this method turned it off and it had been on before.
        if (inside && depth) {
            RenderSystem.enableDepthTest();
        }
    }

    /**
     * n is a unit direction and c + nR the surface point. The result is the cosine between n and
     * the direction from that point to the camera, positive when the surface faces the camera.
     */
    private static float ndv(Vec3 n, Vec3 c, double R, Vec3 cam) {
        return (float) n.m_82526_(cam.m_82546_(c.m_82549_(n.m_82490_(R))).m_82541_());
    }

    /**
     * Fresnel shell — additive halo whose alpha follows the facing term raised
     * to {@code pow} (negative pow uses the rim instead). With the camera inside,
     * a flat faint veil is drawn instead.
     */
    static void shell(GojoFx.Frame f, Vec3 c, double R, int col, float a, double pow,
                      GojoFx.Mesh mesh) {
        // Defaults to the additive shader.
        shell(add, f, c, R, col, a, pow, mesh);
    }

    static void shell(ShaderInstance sh, GojoFx.Frame f, Vec3 c, double R, int col, float a,
                      double pow, GojoFx.Mesh mesh) {
        // Near-zero alpha draws nothing and skips the buffer entirely.
        if (a <= 0.005f) {
            return;
        }
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        RenderSystem.setShader(() -> sh);
        RenderSystem.setShaderTexture(0, GLOW);
        b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85819_);
        Matrix4f m = f.ps().m_85850_().m_252922_();
        List<Vec3> vs = mesh.v();
        Vec3 cam = f.cam();
        Vec3 rel = c.m_82546_(cam);   // camera-relative, as every sprite here
        double dist = cam.m_82554_(c);
        if (dist < R) {
            // The veil strengthens the deeper the camera is; at half the radius it is 0.15a. No
            // facets are culled here, since from inside all of them face away.
            float veil = a * 0.30f * (float) (1 - dist / R);
            for (int[] t : mesh.t()) {
                for (int i : t) {
                    Vec3 v = vs.get(i);
                    vert(b, m, rel.f_82479_ + v.f_82479_ * R, rel.f_82480_ + v.f_82480_ * R,
                            rel.f_82481_ + v.f_82481_ * R, 0.5f, 0.5f, col, veil);
                }
            }
            BufferUploader.m_231202_(b.m_231175_());
            return;
        }
        for (int[] t : mesh.t()) {
            if (ndv(vs.get(t[0]), c, R, cam) <= 0 && ndv(vs.get(t[1]), c, R, cam) <= 0
                    && ndv(vs.get(t[2]), c, R, cam) <= 0) {
                continue;
            }
            for (int i : t) {
                Vec3 v = vs.get(i);
                vert(b, m, rel.f_82479_ + v.f_82479_ * R, rel.f_82480_ + v.f_82480_ * R,
                        rel.f_82481_ + v.f_82481_ * R, 0.5f, 0.5f, col,
                        a * (pow < 0 ? (float) Math.pow(1 - Math.max(0, ndv(v, c, R, cam)), -pow)
                                : (float) Math.pow(Math.max(0, ndv(v, c, R, cam)), pow)));
            }
        }
        BufferUploader.m_231202_(b.m_231175_());
    }

    private static void rings(GojoFx.Frame f, Vec3 c, double R, double t, long seed, boolean back) {
        // Overload with the default arc colour.
        rings(f, c, R, t, seed, back, 12577023);
    }

    /**
     * Four tumbling arcs around the orb. {@code back} draws only the halves
     * behind the centre (as seen from the camera), otherwise only the front halves.
     * Fades out as the camera comes close.
     */
    static void rings(GojoFx.Frame f, Vec3 c, double R, double t, long seed, boolean back, int color) {
        Vec3 toCam = f.cam().m_82546_(c).m_82541_();
        int n = 48;
        // Zero within 1.6R of the centre, which makes the method return early, and full from 3.2R;
        // for example, 2.4R gives 0.5.
        float near = Mth.m_14036_((float) ((f.cam().m_82554_(c) / R - 1.6) / 1.6), 0, 1);
        if (near <= 0) {
            return;
        }
        BufferBuilder b = begin(add, GLOW);
        for (int k = 0; k < 4; k++) {
            // Each arc's plane normal is a seeded direction spun about a seeded unit axis, at
            // 0.45–0.8 radians per time unit.
            Vec3 nrm = rot(dir(seed, k + 100), dir(seed, k + 120), t * (0.45 + 0.35 * hash(seed, k)));
            Vec3[] bs = GojoFx.basis(nrm);
            // The four arcs sit at radii 1.14R, 1.26R, 1.38R and 1.50R, so they do not overlap.
            double rad = R * (1.14 + 0.12 * k);
            // Arc length is 3.4–5.6 radians; even arcs travel forward at 1.2 and odd arcs backward
            // at 0.9, from a seeded start angle.
            double len = 3.4 + 2.2 * hash(seed, k + 10);
            double a0 = t * (k % 2 == 0 ? 1.2 : -0.9) + hash(seed, k + 20) * 6.28;
            Vec3[] p = new Vec3[n];
            double[] thin = new double[n];
            double[] wide = new double[n];
            float[] al = new float[n];
            float[] soft = new float[n];
            int[] col = new int[n];
            for (int i = 0; i < n; i++) {
                double u = i / (n - 1.0);
                double an = a0 + u * len;
                p[i] = c.m_82549_(bs[0].m_82490_(Math.cos(an) * rad)).m_82549_(bs[1].m_82490_(Math.sin(an) * rad));
                // side measures a point's offset along the camera direction in units of R/4. The
                // mask therefore blends from 0 to 1 within ±R/8 of the plane through the centre,
                // so back and front passes meet without a seam.
                double side = p[i].m_82546_(c).m_82526_(toCam) / R * 4;
                float mask = (float) Mth.m_14008_(back ? 0.5 - side : 0.5 + side, 0.0, 1.0);
                float fade = (float) Math.sin(Math.PI * u);   // taper at both ends of the arc
                thin[i] = R * 0.014;
                wide[i] = R * 0.07;
                al[i] = fade * mask * near;
                soft[i] = fade * mask * near * 0.28f;
                col[i] = color;
            }
            // A wide faint tube with edge-on fading draws first, then a thin unfaded core over it,
            // both into the same quad buffer.
            tube(b, f, p, wide, col, soft, 6, 1.5);
            tube(b, f, p, thin, col, al, 6, 0);
        }
        // A single upload draws all four arcs.
        end(b);
    }

    /** Expanding, fading flash over the first 12 ticks. */
    private static void birth(GojoFx.Frame f, Vec3 c, double R, float age, long id) {
        // At age 6, u = 0.5, so the shell has radius 2.0R and alpha 0.25.
        float u = age / 12f;
        float a = 1 - u;
        shell(f, c, R * (1.2 + 1.6 * u), 15269119, a * a, 1.1, GojoFx.FINE);
    }

    /**
     * Tube along a polyline, emitted as quads into {@code b}. The ring frame is
     * parallel-transported along the path; {@code soft > 0} fades sides seen edge-on.
     */
    static void tube(BufferBuilder b, GojoFx.Frame f, Vec3[] p, double[] r, int[] col, float[] al, int sides,
            double soft) {
        Vec3 cam = f.cam();
        Vec3 u = null;
        Vec3[] prev = null;
        float[] prevA = null;
        for (int i = 0; i < p.length; i++) {
            // The tangent is a central difference, clamped to one-sided at the two ends.
            Vec3 T = p[Math.min(i + 1, p.length - 1)].m_82546_(p[Math.max(i - 1, 0)]);
            if (T.m_82556_() < 1e-10) {
                // Repeated points are skipped without touching prev, so the next valid ring joins
                // straight onto the last one.
                continue;
            }
            T = T.m_82541_();
            // The previous frame vector loses its component along the new tangent, which keeps the
            // tube from twisting. It falls back to a fresh basis if the result vanishes.
            u = u == null ? GojoFx.basis(T)[0] : u.m_82546_(T.m_82490_(u.m_82526_(T)));
            if (u.m_82556_() < 1e-8) {
                u = GojoFx.basis(T)[0];
            }
            u = u.m_82541_();
            Vec3 v = T.m_82537_(u);
            // sides + 1 entries with the last angle equal to 2π close the seam.
            Vec3[] ring = new Vec3[sides + 1];
            float[] ra = new float[sides + 1];
            for (int j = 0; j <= sides; j++) {
                double an = j * Math.PI * 2 / sides;
                Vec3 n = u.m_82490_(Math.cos(an)).m_82549_(v.m_82490_(Math.sin(an)));
                ring[j] = p[i].m_82549_(n.m_82490_(r[i]));
                double d = Math.abs(n.m_82526_(cam.m_82546_(ring[j]).m_82541_()));
                // d is how directly a side faces the camera, and soft > 0 raises it to a power so
                // sides seen edge-on fade. The buffer must have been begun in QUADS mode, as begin
                // does.
                ra[j] = al[i] * (soft > 0 ? (float) Math.pow(d, soft) : 1f);
            }
            if (prev != null) {
                for (int j = 0; j < sides; j++) {
                    Matrix4f m = f.ps().m_85850_().m_252922_();
                    // Each quad joins the previous ring to this one, using the current point's
                    // colour at all four corners.
                    vr(b, m, prev[j], cam, col[i], prevA[j]);
                    vr(b, m, ring[j], cam, col[i], ra[j]);
                    vr(b, m, ring[j + 1], cam, col[i], ra[j + 1]);
                    vr(b, m, prev[j + 1], cam, col[i], prevA[j + 1]);
                }
            }
            prev = ring;
            prevA = ra;
        }
    }

    private static void vr(BufferBuilder b, Matrix4f m, Vec3 p, Vec3 c, int col, float a) {
        // Turns a world position into a camera-relative one.
        vert(b, m, p.f_82479_ - c.f_82479_, p.f_82480_ - c.f_82480_, p.f_82481_ - c.f_82481_, 0.5f, 0.5f, col, a);
    }

    private static void grade(GojoFx.Frame f, float k) {
        // Default tint, weighted toward blue.
        grade(f, k, 0.02f, 0.05f, 0.22f);
    }

    /** Multiplies the whole view toward the tint (tr, tg, tb) by strength k. */
    static void grade(GojoFx.Frame f, float k, float tr, float tg, float tb) {
        if (k <= 0.005f) {
            return;
        }
        RenderSystem.disableDepthTest();
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        RenderSystem.setShader(() -> mul);
        RenderSystem.setShaderTexture(0, GLOW);
        b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85819_);
        Matrix4f m = f.ps().m_85850_().m_252922_();
        // Each channel moves from 1 toward the tint as k grows, so k = 0 leaves the view unchanged
        // under multiplication. At k = 0.5 the blue channel is 0.61.
        int col = rgb(Mth.m_14179_(k, 1f, tr), Mth.m_14179_(k, 1f, tg), Mth.m_14179_(k, 1f, tb));
        List<Vec3> vs = GojoFx.COARSE.v();
        for (int[] t : GojoFx.COARSE.t()) {
            for (int i : t) {
                // small sphere around the camera
                Vec3 v = vs.get(i).m_82490_(3);
                vert(b, m, v.f_82479_, v.f_82480_, v.f_82481_, 0.5f, 0.5f, col, 1f);
            }
        }
        BufferUploader.m_231202_(b.m_231175_());
        RenderSystem.enableDepthTest();
    }

    // ── core glow quad (charge burn) ───────────────────────────────

    private static void coreQuad(GojoFx.Frame f, Vec3 c, double r, double time, float grow, float fade) {
        core.m_173356_("Time").m_5985_((float) time);
        // The basis is built on the centre-to-camera axis, so the quad always faces the viewer
        // with side length 2r.
        Vec3[] bs = GojoFx.basis(f.cam().m_82546_(c));
        Vec3 x = bs[0].m_82490_(r);
        Vec3 y = bs[1].m_82490_(r);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        RenderSystem.setShader(() -> core);
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        quad(b, f, c.m_82546_(x).m_82546_(y), c.m_82549_(x).m_82546_(y),
                c.m_82549_(x).m_82549_(y), c.m_82546_(x).m_82549_(y),
                0, 0, 1, 1, rgb(grow, 0, 0), fade);   // red encodes the grow amount
        BufferUploader.m_231202_(b.m_231175_());
    }

    // ── sprite primitives ──────────────────────────────────────────

    private static void sprite(ShaderInstance s, ResourceLocation tex, GojoFx.Frame f,
            Vec3 c, double r, int col, float a) {
        // Near-invisible sprites are skipped before any buffer is begun.
        if (a <= 0.005f) return;
        Vec3[] bs = GojoFx.basis(f.cam().m_82546_(c));
        Vec3 x = bs[0].m_82490_(r), y = bs[1].m_82490_(r);
        BufferBuilder b = begin(s, tex);
        quad(b, f, c.m_82546_(x).m_82546_(y), c.m_82549_(x).m_82546_(y),
                c.m_82549_(x).m_82549_(y), c.m_82546_(x).m_82549_(y),
                0, 0, 1, 1, col, a);
        end(b);
    }

    /**
     * Must be paired with end; shader and texture are set first because the upload draws with
     * whatever shader is current.
     */
    static BufferBuilder begin(ShaderInstance s, ResourceLocation tex) {
        RenderSystem.setShader(() -> s);
        RenderSystem.setShaderTexture(0, tex);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        return b;
    }

    static void end(BufferBuilder b) {
        BufferUploader.m_231202_(b.m_231175_());
    }

    private static void quad(BufferBuilder b, GojoFx.Frame f, Vec3 corner0, Vec3 corner1, Vec3 corner2, Vec3 corner3,
            float u0, float v0, float u1, float v1, int col, float a) {
        Matrix4f m = f.ps().m_85850_().m_252922_();
        Vec3 c = f.cam();
        // The bottom corners take v1 and the top corners take v0, so the texture appears upright
        // on the quad.
        vert(b, m, corner0.f_82479_ - c.f_82479_, corner0.f_82480_ - c.f_82480_, corner0.f_82481_ - c.f_82481_, u0, v1, col, a);
        vert(b, m, corner1.f_82479_ - c.f_82479_, corner1.f_82480_ - c.f_82480_, corner1.f_82481_ - c.f_82481_, u1, v1, col, a);
        vert(b, m, corner2.f_82479_ - c.f_82479_, corner2.f_82480_ - c.f_82480_, corner2.f_82481_ - c.f_82481_, u1, v0, col, a);
        vert(b, m, corner3.f_82479_ - c.f_82479_, corner3.f_82480_ - c.f_82480_, corner3.f_82481_ - c.f_82481_, u0, v0, col, a);
    }

    static void vert(BufferBuilder b, Matrix4f m, double x, double y, double z,
            float u, float v, int col, float a) {
        // col holds red in bits 16–23, green in bits 8–15 and blue in bits 0–7. Alpha given as 0–1
        // is scaled to 0–255 and clamped, so values above 1 saturate.
        b.m_252986_(m, (float) x, (float) y, (float) z).m_7421_(u, v)
                .m_6122_(col >> 16 & 255, col >> 8 & 255, col & 255,
                        Mth.m_14045_(Math.round(a * 255), 0, 255)).m_5752_();
    }

    private static double step(double seconds) {
        // Snaps time to twelfths of a second; for example, 0.2 becomes 2/12 ≈ 0.167.
        return Math.floor(seconds * 12) / 12;
    }

    static float smooth(float x) {
        // The input is clamped first, so the result is 0 below 0 and 1 above 1; smooth(0.5) = 0.5.
        x = Mth.m_14036_(x, 0, 1);
        return x * x * (3 - 2 * x);
    }

    private static int rgb(float r, float g, float b) {
        // Inputs are expected in 0–1; a value above 1 would spill into the next channel's bits.
        return Math.round(r * 255) << 16 | Math.round(g * 255) << 8 | Math.round(b * 255);
    }

    // ── Gojo foundation primitives (shared by every technique) ─────

    /** Rotate a vector about a unit axis. */
    static Vec3 rot(Vec3 v, Vec3 axis, double a) {
        double co = Math.cos(a), si = Math.sin(a);
        // This is Rodrigues' rotation, so the axis must be unit length, as values from dir are.
        return v.m_82490_(co).m_82549_(axis.m_82537_(v).m_82490_(si))
                .m_82549_(axis.m_82490_(axis.m_82526_(v) * (1 - co)));
    }

    /** Deterministic 0-1 hash of (seed, i). */
    static double hash(long s, int i) {
        // Fractional part of a large scaled sine, giving a value in [0, 1) that is the same for
        // the same inputs.
        double x = Math.sin(s * 12.9898 + i * 78.233) * 43758.5453;
        return x - Math.floor(x);
    }

    /** Deterministic unit direction from (seed, i). */
    static Vec3 dir(long s, int i) {
        // z uniform on [-1, 1] with a uniform azimuth spreads directions evenly over the sphere;
        // it uses hash indices i and i + 1.
        double z = hash(s, i) * 2 - 1;
        double a = hash(s, i + 1) * Math.PI * 2;
        double r = Math.sqrt(1 - z * z);
        return new Vec3(r * Math.cos(a), z, r * Math.sin(a));
    }
}
