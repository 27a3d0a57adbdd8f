package com.fensafen.jujutsucraftaddon.vfx;

import com.mojang.blaze3d.vertex.BufferBuilder;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client side of the reverse cursed technique effect: entities reported by {@link RctServer} get flames
 * drawn over their wounded body parts.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
public final class RctClient {
    /**
     * Only static members; never instantiated.
     */
    private RctClient() {
    }

    /**
     * Texture for the outline and surface; its v coordinate is picked by the rim value.
     */
    private static final ResourceLocation RIM = new ResourceLocation("jujutsucraftaddon",
            "textures/vfx/rct/rim.png");

    private static final int LAT = 28;         // mesh rings from pole to pole
    private static final int LON = 56;         // mesh segments around
    private static final int LOBES = 9;        // bumps on the flame surface
    private static final int KNOBS = 2;        // the first bumps, kept near the top
    private static final int LOOP = 40;        // period of the bump pulse and the rising drop

    private static final int FADE = 8;         // ticks without refresh before stopping, and fade-out length

    private static final int WISPS = 2;        // tendrils rising off each flame
    private static final int WISP_LIFE = 34;
    private static final int WISP_POINTS = 14;

    private static final int POP = 14;          // length of the initial size swell

    /** Base flame radius. */
    private static final double WOUND_FLAME = 0.13;
    /** Extra flame size at full health loss. */
    private static final double LOW_HEARTS = 0.9;
    /** Distance the flame is pushed from each body part toward the camera. */
    private static final double[] SURFACE = {0.27, 0.15, 0.14, 0.14, 0.14, 0.14};

    private static final double FIST = 0.25;

    /**
     * Keyed by entity id. Packets, client ticks and rendering all reach it on the client main
     * thread, so it needs no locking.
     */
    private static final Map<Integer, Visual> ON = new HashMap<>();

    private static final class Visual {
        int ticks;   // age in client ticks
        int lastSeen; // tick the state was refreshed last
        int stopped = -1;   // tick the state stopped; the Visual is dropped a few ticks after it
        Vec3[] parts; // the six joint offsets from the feet, set by the last model render
    }

    private record Mesh(Vec3[][] p, Vec3[][] n, float[][] ndv, float[][] rim,
                        float[][] base, float[][] al) {
    }

    /**
     * Called for each refresh packet. A visual that is already fading is replaced, so its age
     * restarts at 0 and the flame fades in again.
     */
    static void state(int id) {
        Visual v = ON.get(id);
        if (v == null || v.stopped >= 0) ON.put(id, v = new Visual()); // a stopped visual starts over
        v.lastSeen = v.ticks;
    }

    private static boolean on() {
        return VfxJjkuAddon.VFX_ENABLED.get() && VfxJjkuAddon.RCT_VFX.get();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Ages visuals once per tick, at the end phase only.
        if (event.phase != TickEvent.Phase.END) return;
        // Without a level no id can be resolved, so all visuals are dropped.
        if (Minecraft.m_91087_().f_91073_ == null) {
            ON.clear();
            return;
        }
        // FADE must stay above RctServer.REFRESH (8 > 5), or flames stop between refreshes.
        // Example: last refresh at tick 10 stops the visual at tick 19 and removes it at tick 28.
        ON.values().removeIf(v -> {
            v.ticks++;
            if (v.stopped < 0 && v.ticks - v.lastSeen > FADE) v.stopped = v.ticks;
            return v.stopped >= 0 && v.ticks - v.stopped > FADE;
        });
        // Aging runs even while the effect is switched off, so turning it back on shows no stale
        // flames.
        if (!on()) return;
        for (var en : ON.entrySet()) {
            Entity en0 = en.getValue().stopped < 0
                    ? Minecraft.m_91087_().f_91073_.m_6815_(en.getKey()) : null;
            // hide the base mod's particles around an entity that is still healing
            if (en0 != null) JjcHide.mark(en0.m_20182_().m_82520_(0, en0.m_20206_() / 2, 0), 2.5, 2, JJC);
        }
    }

    /** Particle types of the base mod hidden while the effect is drawn. */
    static final java.util.Set<String> JJC = java.util.Set.<String>of("ParticleCursePowerWhiteParticle");

    @SubscribeEvent
    public static void model(RenderLivingEvent.Post<?, ?> event) {
        // Only entities that have a visual record joint positions.
        Visual vs = ON.get(event.getEntity().m_19879_());
        if (vs == null) return;
        if (!(event.getRenderer().m_7200_() instanceof HumanoidModel<?> m)) return;
        LivingEntity en = event.getEntity();
        // Body yaw interpolated by the partial tick; the 180 flip matches the model's facing to
        // world axes.
        double yaw = Math.toRadians(180 - Mth.m_14189_(event.getPartialTick(), en.f_20884_, en.f_20883_));
        // Players are drawn at 15/16 of the model's size.
        float scale = (en instanceof Player ? 15.0f / 16.0f : 1.0f) * 1;
        // Index order is shared with SURFACE, open[] and WoundClient's part numbers; index 1 also
        // carries the lost-health flame.
        vs.parts = new Vec3[]{
                point(m.f_102808_, 0, -4, yaw, scale),
                point(m.f_102810_, 0, 6, yaw, scale),
                point(m.f_102811_, -1, 4, yaw, scale),
                point(m.f_102812_, 1, 4, yaw, scale),
                point(m.f_102813_, 0, 6, yaw, scale),
                point(m.f_102814_, 0, 6, yaw, scale)
        };
    }

    /**
     * Turns a pixel offset inside a model part into a world offset from the feet. Offsets are in
     * 1/16 block units and rotate with the part.
     */
    private static Vec3 point(ModelPart part, float x, float y, double yaw, float scale) {
        Vector3f v = new Vector3f(x / 16.0f, y / 16.0f, 0);
        new Quaternionf().rotationZYX(part.f_104205_, part.f_104204_, part.f_104203_).transform(v);
        // Model space has x and y flipped, and its origin sits 1.501 blocks above the feet.
        // Example: y = 6 px with no rotation or pivot gives 1.501 - 0.375 = 1.126 blocks up.
        double px = -(v.x + part.f_104200_ / 16.0f) * scale;
        double py = -(v.y + part.f_104201_ / 16.0f - 1.501f) * scale;
        double pz = (v.z + part.f_104202_ / 16.0f) * scale;
        return new Vec3(px * Math.cos(yaw) + pz * Math.sin(yaw), py,
                -px * Math.sin(yaw) + pz * Math.cos(yaw));
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Drawn once per frame, after particles.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (!on() || ON.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        float pt = event.getPartialTick();
        GojoFx.Frame f = new GojoFx.Frame(event.getPoseStack(), event.getCamera().m_90583_());
        ON.forEach((id, v) -> {
            Entity e = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(id);
            if (e == null) return;
            Vec3 feet = new Vec3(Mth.m_14139_(pt, e.f_19854_, e.m_20185_()), Mth.m_14139_(pt, e.f_19855_, e.m_20186_()),
                    Mth.m_14139_(pt, e.f_19856_, e.m_20189_()));
            double t = v.ticks + pt;
            // Fades in from t/10; after a stop it also fades out over FADE ticks.
            float k = BlueFx.smooth((float) t / 10.0f)
                    * (v.stopped < 0 ? 1.0f : 1.0f - BlueFx.smooth((float) (t - v.stopped) / FADE));
            // If the model was not rendered this frame, drawn is null and WoundClient.partPos
            // gives the position.
            Vec3[] drawn = v.parts;    // used once; the next model render sets them again
            v.parts = null;
            // in first person the camera entity's own flames are not drawn
            if (e == mc.m_91288_() && mc.f_91066_.m_92176_().m_90612_()) return;
            // fraction of health lost
            float missing = e instanceof LivingEntity hp
                    ? 1.0f - Mth.m_14036_(hp.m_21223_() / Math.max(1.0f, hp.m_21233_()), 0.0f, 1.0f) : 0.0f;
            float[] open = new float[6];
            boolean wound = false;
            for (WoundClient.Shown w : WoundClient.wounds(id)) {
                if (w.shown > 0.02f) {
                    open[w.part] = Math.max(open[w.part], w.shown);
                    wound = true;
                }
            }
            // without visible wounds, lost health shows on the body
            if (!wound && missing > 0.02f) open[1] = Math.min(1.0f, missing * 3.0f);
            for (int part = 0; part < 6; part++) {
                if (open[part] <= 0.02f) continue;    // no flame on an unwounded part
                // Example: half health lost, k = 1, past the swell: 0.13 * 1.45 = 0.1885.
                double wr = WOUND_FLAME * (1.0 + LOW_HEARTS * missing) * size(t, k);
                double wh = wr * 1.5;
                Vec3 mid = drawn != null ? feet.m_82549_(drawn[part]) : WoundClient.partPos(e, part, pt);
                // pushed toward the camera so the flame sits in front of the body surface
                Vec3 at = mid.m_82549_(f.cam().m_82546_(mid).m_82541_().m_82490_(SURFACE[part]))
                        .m_82520_(0, -wh * 0.55, 0);
                // Opacity follows how open the wound is, reaching full at 1/3.
                float wk = k * Math.min(1.0f, open[part] * 3.0f);
                // Per entity and part, so neighbouring flames get different shapes.
                int seed = id * 11 + part * 3;
                // Deferred to the shared queue; the lambda captures this frame's values.
                BlueFx.QUEUE.add(() -> RctClient.draw(f, at, wr, wh, t, seed, wk));
            }
        });
    }

    /** Flame size factor: grows with the fade-in and swells once at the start. */
    private static double size(double t, float k) {
        // First factor runs 0.7..1 with k. Over the first POP ticks a single sine swell adds up to
        // 22%, peaking at t = 7.
        return (0.7 + 0.3 * k) * (1.0 + (t < POP ? 0.22 * Math.sin(Math.PI * t / POP) : 0.0));
    }

    private static void draw(GojoFx.Frame f, Vec3 c, double rx, double ry, double t, long seed, float k) {
        // the flame's center, above the given spot
        Vec3 body = c.m_82520_(0, ry * 0.55, 0);
        // Wisps first, then the flame, then the drop. Each pass has its own blend mode and
        // texture.
        BufferBuilder b = BlueFx.begin(BlueFx.alpha, BlueFx.GLOW);
        for (int w = 0; w < WISPS; w++) wisp(b, f, body, rx, t, seed * 31 + w * 7, w, k);
        BlueFx.end(b);

        flame(f, body, rx, ry, t, seed, k);

        // a small drop rising above the flame during the first part of each loop
        b = BlueFx.begin(BlueFx.alpha, RIM);
        // Phase runs 0..1 over each LOOP of 40 ticks. The drop shows for the first 30% (12 ticks),
        // rising from 1.9 to about 2.23 flame heights.
        double phase = t % LOOP / LOOP;
        if (phase < 0.3) {
            double drop = ry * (1.9 + 1.1 * phase);
            // Without lobes the drop is a plain sphere with full alpha and its rim capped at 0.3.
            Mesh m = mesh(f, body.m_82520_(0, drop, 0), rx * 0.2, ry * 0.2, t, seed, false);
            // Goes 0 to 1 and back to 0 over the visible part.
            float fade = k * (float) Math.sin(phase / 0.3 * Math.PI);
            outline(b, f, m, rx * 0.08, t, fade);
            surface(b, f, m, fade);
        }
        BlueFx.end(b);
    }

    /** The lobed flame: an additive halo, then its outline and surface. */
    private static void flame(GojoFx.Frame f, Vec3 c, double rx, double ry, double t, long seed, float a) {
        // Builds the mesh once and reuses it for all three passes.
        Mesh m = mesh(f, c, rx, ry, t, seed, true);
        // The additive halo goes first so the alpha-blended outline and surface lie over it.
        BufferBuilder b = BlueFx.begin(BlueFx.add, BlueFx.GLOW);
        halo(b, f, m, c, 1.4, a);
        BlueFx.end(b);
        b = BlueFx.begin(BlueFx.alpha, RIM);
        outline(b, f, m, rx * 0.13, t, a);
        surface(b, f, m, a);
        BlueFx.end(b);
    }

    /** Radial swelling in direction {@code d}: a sum of pulsing bumps, the first {@code KNOBS} near the top
     * and tighter. */
    private static double swell(Vec3 d, double t, long seed) {
        double s = 0.0;
        // Each lobe adds exp(sharpness * (dot - 1)): 1 at its centre, falling off with angle. At
        // dot 0.9 this is 0.11 for a knob (22) and 0.33 for other lobes (11).
        for (int i = 0; i < LOBES; i++) {
            boolean knob = i < KNOBS;
            // Lobe directions drift around the vertical at 0.012 rad per tick.
            double an = 2 * Math.PI * (i / (double) LOBES + 0.3 * BlueFx.hash(seed, i)) + t * 0.012;
            // With hash values in 0..1, knobs sit at y 0.72..0.96 and other lobes at -0.2..0.6.
            double y = knob ? 0.72 + 0.24 * BlueFx.hash(seed, i + 20)
                    : -0.2 + 0.8 * BlueFx.hash(seed, i + 20);
            // Keeps the lobe direction unit length.
            double r = Math.sqrt(1 - y * y);
            double dot = d.f_82479_ * Math.cos(an) * r + d.f_82480_ * y + d.f_82481_ * Math.sin(an) * r;
            // Each lobe pulses with period LOOP, its own phase set by the seed.
            double pulse = 0.5 + 0.5 * Math.sin(2 * Math.PI * t / LOOP + 6.28 * BlueFx.hash(seed, i + 40));
            s += (knob ? 0.45 + 0.2 * BlueFx.hash(seed, i + 60)
                    : 0.42 + 0.42 * BlueFx.hash(seed, i + 60)) * (0.3 + 0.7 * pulse)
                    * Math.exp((knob ? 22 : 11) * (dot - 1.0));
        }
        return s;
    }

    /** Builds the sphere mesh with positions, normals and per-vertex view terms; with {@code lobes} the
     * surface swells and its alpha fades out toward the bottom. */
    private static Mesh mesh(GojoFx.Frame f, Vec3 c, double rx, double ry, double t, long seed, boolean lobes) {
        Vec3 cam = f.cam();
        Vec3 toCam = cam.m_82546_(c).m_82541_();
        Vec3[][] p = new Vec3[LAT + 1][LON + 1], n = new Vec3[LAT + 1][LON + 1];
        float[][] al = new float[LAT + 1][LON + 1], ndv = new float[LAT + 1][LON + 1],
                rim = new float[LAT + 1][LON + 1], base = new float[LAT + 1][LON + 1];
        for (int i = 0; i <= LAT; i++) {
            for (int j = 0; j <= LON; j++) {
                // j % LON makes the last column repeat the first, so the seam closes.
                double th = Math.PI * i / LAT, ph = 2 * Math.PI * (j % LON) / LON;
                Vec3 d = new Vec3(Math.sin(th) * Math.cos(ph), Math.cos(th), Math.sin(th) * Math.sin(ph));
                double s = 1 + (lobes ? swell(d, t, seed) : 0.0);
                p[i][j] = c.m_82520_(d.f_82479_ * rx * s, d.f_82480_ * ry * s, d.f_82481_ * rx * s);
                // Alpha fades toward the bottom; the input reaches 0 at direction y = -0.72.
                al[i][j] = lobes ? BlueFx.smooth((float) ((d.f_82480_ + 0.72) / 0.5)) : 1;
            }
        }
        for (int i = 0; i <= LAT; i++) {
            for (int j = 0; j <= LON; j++) {
                Vec3 out = p[i][j].m_82546_(c);
                Vec3 nn = out;
                // Normals come from central differences over neighbouring vertices. i + 1 and i -
                // 1 stay in range only inside this bound.
                if (i > 0 && i < LAT) {                // poles keep the radial direction
                    Vec3 ddt = p[i + 1][j].m_82546_(p[i - 1][j]);
                    Vec3 ddp = p[i][(j + 1) % LON].m_82546_(p[i][(j + LON - 1) % LON]);
                    Vec3 m = ddt.m_82537_(ddp);
                    // A near-zero cross product keeps the radial direction. Otherwise the normal
                    // is flipped to point outward.
                    if (m.m_82556_() > 1.0E-10) nn = m.m_82526_(out) < 0 ? m.m_82548_() : m;
                }
                n[i][j] = nn.m_82541_();
                ndv[i][j] = (float) n[i][j].m_82526_(cam.m_82546_(p[i][j]).m_82541_());
                // How much the undeformed direction faces the camera, independent of lobe bumps.
                base[i][j] = (float) out.m_82541_().m_82526_(toCam);
                // Lobed: base = 1 gives 1.6, and base <= 0.27 leaves ndv alone. Otherwise rim is
                // capped at 0.3.
                rim[i][j] = lobes ? Math.max(ndv[i][j], 2.2f * base[i][j] - 0.6f)
                        : Math.min(ndv[i][j], 0.3f);
            }
        }
        return new Mesh(p, n, ndv, rim, base, al);
    }

    /** The mesh surface as quads, textured by the rim value. */
    private static void surface(BufferBuilder b, GojoFx.Frame f, Mesh g, float a) {
        Vec3 cam = f.cam();
        org.joml.Matrix4f m = f.ps().m_85850_().m_252922_();
        int[][] q = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
        for (int i = 0; i < LAT; i++) {
            for (int j = 0; j < LON; j++) {
                // Skipped only when all four corners face away.
                if (g.ndv[i][j] <= 0 && g.ndv[i + 1][j] <= 0
                        && g.ndv[i][j + 1] <= 0 && g.ndv[i + 1][j + 1] <= 0) continue;  // facing away
                for (int[] o : q) {
                    int y = i + o[0], x = j + o[1];
                    Vec3 v = g.p[y][x];
                    // u wraps the texture three times around. v stays in 0.01..0.99 so sampling
                    // never leaves the texture.
                    BlueFx.vert(b, m, v.f_82479_ - cam.f_82479_, v.f_82480_ - cam.f_82480_, v.f_82481_ - cam.f_82481_,
                            x / (float) LON * 3, Mth.m_14036_(g.rim[y][x], 0.01f, 0.99f),
                            0xFFFFFF, a * g.al[y][x]);
                }
            }
        }
    }

    /** Back-facing quads pushed out along the normal with a wavy width, forming an outline. */
    private static void outline(BufferBuilder b, GojoFx.Frame f, Mesh g, double thick, double t, float a) {
        Vec3 cam = f.cam();
        org.joml.Matrix4f m = f.ps().m_85850_().m_252922_();
        int[][] q = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
        for (int i = 0; i < LAT; i++) {
            for (int j = 0; j < LON; j++) {
                // The 0.03 margin takes quads that face away or lie almost edge-on.
                boolean back = g.ndv[i][j] <= 0.03 && g.ndv[i + 1][j] <= 0.03
                        && g.ndv[i][j + 1] <= 0.03 && g.ndv[i + 1][j + 1] <= 0.03;
                // The -0.4 limits drop quads deep on the far side, keeping the outline at the
                // silhouette.
                if (!back || g.base[i][j] < -0.4f || g.ndv[i][j] < -0.4f) continue; // only near the silhouette
                for (int[] o : q) {
                    int y = i + o[0], x = j + o[1];
                    // Five waves around the sphere, drifting with time. Width never falls below
                    // 20% of thick.
                    double wide = thick * (0.45 + 0.55 * Math.sin(10 * Math.PI * x / LON + y * 0.7 + t * 0.05));
                    Vec3 v = g.p[y][x].m_82549_(g.n[y][x].m_82490_(Math.max(thick * 0.2, wide)));
                    BlueFx.vert(b, m, v.f_82479_ - cam.f_82479_, v.f_82480_ - cam.f_82480_, v.f_82481_ - cam.f_82481_,
                            x / (float) LON * 3, 0.01f, 0xFFFFFF, a * g.al[y][x]);
                }
            }
        }
    }

    /** A scaled-up copy of the mesh, faint and strongest where it faces the camera. */
    private static void halo(BufferBuilder b, GojoFx.Frame f, Mesh g, Vec3 c, double scale, float a) {
        Vec3 cam = f.cam();
        org.joml.Matrix4f m = f.ps().m_85850_().m_252922_();
        int[][] q = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
        for (int i = 0; i < LAT; i++) {
            for (int j = 0; j < LON; j++) {
                // Needs one of the upper corners facing the camera.
                if (g.ndv[i][j] <= 0 && g.ndv[i + 1][j] <= 0) continue;
                for (int[] o : q) {
                    int y = i + o[0], x = j + o[1];
                    // Scaled about the flame centre, not the camera.
                    Vec3 v = c.m_82549_(g.p[y][x].m_82546_(c).m_82490_(scale));
                    float d = Mth.m_14036_(g.ndv[y][x], 0f, 1f);
                    BlueFx.vert(b, m, v.f_82479_ - cam.f_82479_, v.f_82480_ - cam.f_82480_, v.f_82481_ - cam.f_82481_,
                            0.5f, 0.5f, 0xDFE3CD, a * 0.2f * d * d * g.al[y][x]);
                }
            }
        }
    }

    /** A curling tendril rising off the flame; each one lives {@code WISP_LIFE} ticks and is replaced. */
    private static void wisp(BufferBuilder b, GojoFx.Frame f, Vec3 c, double w, double t, long seed, int n, float k) {
        // The hash offset keeps wisps from restarting together. life cycles 0..1 every WISP_LIFE
        // ticks.
        double raw = (t + WISP_LIFE * BlueFx.hash(seed, 1)) / WISP_LIFE;
        double life = raw - Math.floor(raw);
        // The seed changes each cycle, so every new wisp gets a new direction, height and curl.
        long s = seed + (long) Math.floor(raw) * 97;
        double an = 2 * Math.PI * (n + BlueFx.hash(s, 2)) / WISPS;
        // Sizes scale with the flame radius relative to 0.25.
        double rise = w * (0.7 + 0.5 * BlueFx.hash(s, 3)) / 0.25;
        double curl = w * (0.05 + 0.07 * BlueFx.hash(s, 4)) / 0.25;
        double ph = 6.28 * BlueFx.hash(s, 5);
        Vec3 start = c.m_82520_(Math.cos(an) * w * 0.6, w * (1.6 + life), Math.sin(an) * w * 0.6);
        Vec3[] p = new Vec3[WISP_POINTS];
        double[] r = new double[WISP_POINTS];
        int[] col = new int[WISP_POINTS];
        float[] al = new float[WISP_POINTS];
        for (int i = 0; i < WISP_POINTS; i++) {
            double u = i / (double) (WISP_POINTS - 1);
            p[i] = start.m_82520_(Math.sin(ph + u * 7 + t * 0.09) * curl * u * 1.6,
                    u * rise * (0.35 + 0.65 * life),
                    Math.cos(ph * 1.3 + u * 6 + t * 0.07) * curl * u * 1.6);
            // Radius tapers to 40% at the tip.
            r[i] = 0.012 * w / 0.25 * (1 - 0.6 * u);
            col[i] = 0xB8C0A5;
            // faded out close to the camera
            float d = (float) f.cam().m_82554_(p[i]);
            // Zero at both ends of the tube and at the start and end of its life. Points within
            // about 0.3 blocks of the camera fade.
            al[i] = k * 0.85f * (float) Math.sin(Math.PI * u) * (float) Math.sin(Math.PI * life)
                    * BlueFx.smooth((d - 0.3f) / 0.5f);
        }
        BlueFx.tube(b, f, p, r, col, al, 5, 0);
    }
}
