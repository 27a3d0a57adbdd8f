/*
 * Builds the 3-D triangle geometry for Gojo's blue, red and purple technique effects and draws it
 * through immediate vertex buffers. Shared icosphere meshes are built once at class load. A set of
 * static colour fields acts as the current palette: palette() overwrites it, and every pass reads
 * it as it emits vertices. Each drawing pass opens a buffer with begin(), writes triangles whose
 * world positions are made camera-relative through the Frame, and submits them with end().
 * Composite builders such as blueChargeAlt and blueOrbAlt queue palette-wrapped Runnables into an
 * alpha list and an additive list, and flush later runs both lists under the matching blend state
 * and then restores the blue palette.
 */
package com.fensafen.jujutsucraftaddon.vfx;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * 3-D geometry effects for Gojo's techniques: faceted icospheres, ribbons, rings and sparks,
 * drawn depth-tested with alpha or additive blending. Colours come from the palette selected
 * per draw via {@link #palette(int)}.
 */
final class GojoFx {
    /**
     * Private constructor; every member is static.
     */
    private GojoFx() {}

    /** Wraps a draw so it runs with the given palette selected. */
    static Runnable in(int pal, Runnable r) { return () -> { palette(pal); r.run(); }; }

    /** point in front of the eyes, offset toward the right hand and slightly down. */
    static Vec3 hand(LivingEntity p, float pt) {
        // The value from m_5675_ is in degrees and is converted to radians; with it, (-cos, 0,
        // -sin) is a horizontal vector of unit length.
        double yaw = Math.toRadians(p.m_5675_(pt));
        Vec3 right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
        // Offsets are fixed world distances, whatever the entity's size: 0.85 along the m_20252_
        // vector, 0.32 along right and 0.3 down. blueChargeAlt centres its charge ball on this
        // point.
        return p.m_20299_(pt).m_82549_(p.m_20252_(pt).m_82490_(0.85)).m_82549_(right.m_82490_(0.32)).m_82520_(0, -0.3, 0);
    }
    /** point straight in front of the eyes, slightly down. */
    static Vec3 center(LivingEntity p, float pt) {
        // Reaches farther forward (1.1) and drops less (0.25) than hand, with no sideways offset.
        return p.m_20299_(pt).m_82549_(p.m_20252_(pt).m_82490_(1.1)).m_82520_(0, -0.25, 0);
    }

    /**
     * ps supplies the matrix used in v, and cam is subtracted from every position there, so passes
     * work in world coordinates; they also use cam to measure how directly each vertex faces the
     * viewer.
     */
    record Frame(PoseStack ps, Vec3 cam) {}
    /**
     * v holds the vertex directions of a unit-radius mesh, which passes scale by a radius and add
     * to a centre; each int[] in t holds three indices into v that form one triangle.
     */
    record Mesh(List<Vec3> v, List<int[]> t) {}

    // ── Palette colours (set by palette()) ──
    static int NAVY, ROYAL, SKY, CYAN, MINT, TEAL, WHITE = 0xFFFFFFFF, DEEP, ATMO, DARKTRAIL, FLASHC, SWEDGE, BOLT;

    static { palette(0); }

    /**
     * Built once when the class loads, after the static block has set the blue palette. Depth 4
     * gives 20 × 4^4 = 5120 triangles over 2562 shared vertices; planet, innerSwirl and
     * blastSphere read it.
     */
    static final Mesh FINE = ico(4);          // ~5 k tris — glow sphere
    /**
     * Depth 5 gives 20480 triangles over 10242 vertices. vortexSphere shades every one of these
     * vertices on each call, which makes it the heaviest pass here.
     */
    static final Mesh ULTRA = ico(5);         // ~20 k tris — slow vortex sphere (ultra-smooth)
    /**
     * Depth 1 gives 80 triangles over 42 vertices, used for the small or faded shapes in
     * whiteCore, flash, dust and smoke.
     */
    static final Mesh COARSE = ico(1);        // 80 tris — bloom / flash
    /**
     * Both accessors hand out the shared mesh itself, whose lists are mutable ArrayLists, so
     * callers must only read them; every pass indexes into the same vertex list.
     */
    static Mesh fineMesh() { return FINE; }
    static Mesh coarseMesh() { return COARSE; }

    // ════════════════════════════════════════════════════════════════════════
    //  TIMING (ticks)
    // ════════════════════════════════════════════════════════════════════════
    static final int BLUE_C = 20, FLY = 50, IMP = 56, END = 74;
    static final int RED_C = 15, BOOM = 20, PURPLE_C = 40, MERGE = 35, LIFE = 70, FADE = 62;
    // Purple AOE sphere radius scale.
    static final double PURPLE_R = 2.5;
    // ── Anime-style variants (toggle per skill) ──
    static final boolean BLUE_ANIME = true;
    /**
     * Fixed colours for the anime-style passes (animeCore, windBands, shardBall, greyDust). Unlike
     * the palette fields, they are final and do not change when palette() runs.
     */
    static final int A_WHITE = 0xFFF4FFFF, A_CYAN = 0xFF30E8E8, A_SKY = 0xFF0C84E0, A_BLUE = 0xFF0C54E4, A_DEEP = 0xFF0C0C54, A_GREY = 0xFFB4B4CC;
    static final boolean RED_ANIME = true;
    static final int RED_END = 5;
    static final boolean PURPLE_ANIME   = true;

    // ════════════════════════════════════════════════════════════════════════
    //  PALETTE — 0 blue (default), 1 red, 2 and 3 alternate themes.
    // ════════════════════════════════════════════════════════════════════════
    static void palette(int which) {
        // Overwrites every palette field except WHITE, which keeps its initial value. Only 1, 2
        // and 3 are matched; 0 and any other number, such as -1 or 7, fall through to the blue
        // branch. The values hold for every later draw until the next call, which is why in() sets
        // them just before each queued draw runs.
        if (which == 3) {
            NAVY = 0xFF4A3A08; ROYAL = 0xFFE0A818; SKY = 0xFFFFD860; CYAN = 0xFFFFF2B0; MINT = 0xFFFFF8D8; TEAL = 0xFFF0C030;
            DEEP = 0xFF8A6A10; ATMO = 0xFFE8C040; DARKTRAIL = 0xFF3A2A04; FLASHC = 0xFFFFFBE6; SWEDGE = 0xFF8A6A10; BOLT = 0xFFFFFFFF;
            return;
        }
        if (which == 2) {
            NAVY = 0xFF1A0530;
            ROYAL = 0xFF6A16D8;
            SKY = 0xFFB05CFF;
            CYAN = 0xFFE6B8FF;
            MINT = 0xFFF2D8FF;
            TEAL = 0xFF9A2CF0;
            DEEP = 0xFF3A0A7A;
            ATMO = 0xFF4A0C9A;
            DARKTRAIL = 0xFF14031F;
            FLASHC = 0xFFC890FF;
            SWEDGE = 0xFF3A0A7A;
            BOLT = 0xFFF0D0FF;
            return;
        }
        // The red branch is reached only for which == 1, since 2 and 3 have already returned.
        boolean red = which == 1;
        if (!red) {                    // BLUE
            NAVY = 0xFF0A1A66;
            ROYAL = 0xFF1F4BFF;
            SKY = 0xFF4FA8FF;
            CYAN = 0xFF8AF4FF;
            MINT = 0xFF9BFFEA;
            TEAL = 0xFF16C2D6;
            DEEP = 0xFF0C2A9A;
            ATMO = 0xFF0B2CB8;
            DARKTRAIL = 0xFF070F38;
            FLASHC = 0xFFE8FBFF;
            SWEDGE = 0xFF0F2C9C;
            BOLT = 0xFFE4FF9C;
        } else {                    // RED
            NAVY = 0xFF3A0508; ROYAL = 0xFFC0121F; SKY = 0xFFD81C2A; CYAN = 0xFFFF5A5E;
            MINT = 0xFFFFC2B0; TEAL = 0xFFE0283A; DEEP = 0xFF7A0A12;
            ATMO = 0xFFB0101C; DARKTRAIL = 0xFF2A0306; FLASHC = 0xFFFFE6E0;
            SWEDGE = 0xFF8A0A14; BOLT = 0xFFFFD0A0;
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    //  MESHES — icosphere (subdivided icosahedron), unit radius.
    // ════════════════════════════════════════════════════════════════════════
    static Mesh ico(int depth) {
        // Grows as each subdivision appends edge midpoints; faces refer to it by index, and
        // entries are only appended, never moved.
        List<Vec3> vs = new ArrayList<>();
        double g = (1 + Math.sqrt(5)) / 2;
        // Twelve icosahedron corners built from the ratio g, in the order the face table below
        // indexes as 0 to 11.
        double[][] v = {{-1,g,0},{1,g,0},{-1,-g,0},{1,-g,0},{0,-1,g},{0,1,g},{0,-1,-g},{0,1,-g},{g,0,-1},{g,0,1},{-g,0,-1},{-g,0,1}};
        for (double[] p : v) vs.add(new Vec3(p[0],p[1],p[2]).m_82541_());
        // Twenty triangles over the twelve corners; subdivision keeps each corner first in its
        // child triangle.
        int[][] f = {{0,11,5},{0,5,1},{0,1,7},{0,7,10},{0,10,11},{1,5,9},{5,11,4},{11,10,2},{10,7,6},{7,1,8},{3,9,4},{3,4,2},{3,2,6},{3,6,8},{3,8,9},{4,9,5},{2,4,11},{6,2,10},{8,6,7},{9,8,1}};
        // Copied into an ArrayList because faces is replaced by a fresh list after every level.
        List<int[]> faces = new ArrayList<>(Arrays.asList(f));
        // Each level turns every triangle into four, so depth d yields 20 × 4^d triangles: 80 at
        // depth 1 and 5120 at depth 4. Depth 0 returns the bare icosahedron.
        for (int s = 0; s < depth; s++) {
            // The midpoint cache is new for each level because its keys name edges of that level's
            // triangles only.
            Map<Long,Integer> mid = new HashMap<>(); List<int[]> next = new ArrayList<>();
            for (int[] tri : faces) {
                // a, b and c are the midpoints of edges 0–1, 1–2 and 2–0. Neighbouring triangles
                // ask for a shared edge in opposite order, and the cache returns the same index
                // for both. Each level therefore leaves 10 × 4^d + 2 vertices in total, for
                // example 42 at depth 1.
                int a = mid(vs,tri[0],tri[1],mid), b = mid(vs,tri[1],tri[2],mid), c = mid(vs,tri[2],tri[0],mid);
                // Three corner triangles, each keeping its original corner first, plus the middle
                // triangle a-b-c.
                next.add(new int[]{tri[0],a,c}); next.add(new int[]{tri[1],b,a}); next.add(new int[]{tri[2],c,b}); next.add(new int[]{a,b,c});
            }
            faces = next;
        }
        return new Mesh(vs, faces);
    }
    static int mid(List<Vec3> vs, int a, int b, Map<Long,Integer> cache) {
        // The key orders the pair, so edges (9,5) and (5,9) both become 5·1000000 + 9 = 5000009.
        // Keys stay distinct while every index is below 1000000; depth 5 peaks at index 10241.
        long key = (long) Math.min(a,b) * 1000000 + Math.max(a,b); Integer k = cache.get(key);
        if (k != null) return k;
        // A new midpoint is appended, and its index, the list's last position, is both cached and
        // returned.
        vs.add(vs.get(a).m_82549_(vs.get(b)).m_82541_()); cache.put(key, vs.size()-1); return vs.size()-1;
    }

    // ════════════════════════════════════════════════════════════════════════
    //  NOISE & SHADING
    // ════════════════════════════════════════════════════════════════════════
    static double noise(Vec3 d, double t, double seed) {
        // Each axis is scaled by 2.3 and shifted by the seed with a different weight, so two seeds
        // give unrelated patterns over the same direction.
        double x = d.f_82479_*2.3+seed, y = d.f_82480_*2.3-seed*0.7, z = d.f_82481_*2.3+seed*0.3;
        // Three sine factors, each with another sine nested in its phase, give a product within
        // [-1, 1] that drifts with t at a different rate per axis.
        double n = Math.sin(x*1.7 + t*1.9 + Math.sin(y*1.3 - t))
                 * Math.sin(y*1.9 - t*1.4 + Math.sin(z*1.1 + t*0.8))
                 * Math.sin(z*1.5 + t*1.6 + Math.sin(x*1.2));
        // Finer detail at half amplitude, followed by a still finer layer at a quarter.
        n += 0.5*Math.sin(x*3.9 - t*3.1 + y*2.2) * Math.sin(z*3.4 + t*2.7 - x*1.3);
        n += 0.25*Math.sin(y*7.3 + t*4.4 + z*3.1) * Math.sin(x*6.1 - t*3.8);
        // Before the division |n| can reach 1 + 0.5 + 0.25 = 1.75, so the result is bounded by
        // about ±1.46, not ±1. Callers that form 0.5 + 0.5·noise can therefore step a little
        // outside [0, 1].
        return n / 1.2;
    }
    static double cel(double x, int steps) {
        // The input is held to [0, 0.9999] before scaling, so floor(x) stays below steps; with
        // steps = 4, an input of 0.6 becomes x = 2.4.
        x = Mth.m_14008_(x, 0.0, 0.9999) * steps;
        // Each step stays flat over the first 85% of its width and ramps to the next only over the
        // last 15%. With steps = 4, input 0.6 gives r = 0.4 and a result of 2/4 = 0.5. Input 0.73
        // gives x = 2.92 and a ramp of 0.07/0.15 ≈ 0.47, so about 0.62. The top of the range ends
        // just under 1.0.
        double f = Math.floor(x), r = x - f; return (f + Mth.m_14008_((r - 0.85) / 0.15, 0.0, 1.0)) / steps;
    }
    static int lerpColor(int a, int b, double t) {
        // t is held to [0, 1], so the result never goes past either colour.
        t = Mth.m_14008_(t, 0.0, 1.0);
        // Red, green and blue are interpolated separately from their bytes; the alpha bytes of a
        // and b are ignored.
        int r = (int) Mth.m_14139_(t, (a>>16)&0xFF, (b>>16)&0xFF), g = (int) Mth.m_14139_(t, (a>>8)&0xFF, (b>>8)&0xFF), bl = (int) Mth.m_14139_(t, a&0xFF, b&0xFF);
        // The result is fully opaque, because transparency is passed to v separately for each
        // vertex.
        return 0xFF000000 | (r<<16) | (g<<8) | bl;
    }
    static int ramp(double t, int... cols) {
        // t is spread across the gaps between colours. With five colours, t = 0.6 becomes 2.4 and
        // blends colours 2 and 3 at 0.4. At t = 1 the index is capped to gap 3 and blended fully,
        // giving the last colour. At least two colours are needed, since one colour makes i = -1.
        t = Mth.m_14008_(t, 0.0, 1.0) * (cols.length - 1); int i = Math.min(cols.length - 2, (int) t); return lerpColor(cols[i], cols[i+1], t - i);
    }

    // ════════════════════════════════════════════════════════════════════════
    //  BUFFER PLUMBING
    // ════════════════════════════════════════════════════════════════════════
    static BufferBuilder begin() { BufferBuilder b = Tesselator.m_85913_().m_85915_(); b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_); return b; }
    /**
     * Finishes the buffer started by begin() and passes it to BufferUploader. When run from a
     * queued draw, the triangles go out under the blend and depth state that flush has set.
     */
    static void end(BufferBuilder b) { BufferUploader.m_231202_(b.m_231175_()); }
    static void v(BufferBuilder b, Frame f, Vec3 p, int argb, float a) {
        // The matrix is fetched from f.ps for each vertex.
        Matrix4f m = f.ps.m_85850_().m_252922_();
        // Positions are written relative to cam. Alpha is a 0–1 fraction turned into a byte and
        // held to 0–255: 0.5 gives 128, 1.2 would give 306 and is capped at 255, and negative
        // values give 0.
        b.m_252986_(m, (float)(p.f_82479_-f.cam.f_82479_), (float)(p.f_82480_-f.cam.f_82480_), (float)(p.f_82481_-f.cam.f_82481_))
         .m_6122_((argb>>16)&0xFF, (argb>>8)&0xFF, argb&0xFF, Mth.m_14045_(Math.round(a * 255f), 0, 255)).m_5752_();
    }
    /** one triangle, per-vertex colour and alpha. */
    static void tri(BufferBuilder b, Frame f, Vec3 p0, int c0, float a0, Vec3 p1, int c1, float a1, Vec3 p2, int c2, float a2) {
        // The buffer is in TRIANGLES mode, so every three consecutive v calls form one triangle;
        // passes that call v directly (whiteCore, flash, dust, smoke, blastSphere) also emit
        // vertices in threes, straight from mesh triangles.
        v(b,f,p0,c0,a0); v(b,f,p1,c1,a1); v(b,f,p2,c2,a2);
    }
    static Vec3[] basis(Vec3 axis) {
        // n is the axis direction and becomes the third basis vector.
        Vec3 n = axis.m_82541_();
        // The reference is (0,1,0) unless |n.y| is at least 0.95, where n lies within about 18° of
        // vertical; then (1,0,0) is used instead, so the reference never lies nearly along n.
        Vec3 u = n.m_82537_(Math.abs(n.f_82480_) < 0.95 ? new Vec3(0,1,0) : new Vec3(1,0,0)).m_82541_();
        // The order is {u, second perpendicular, n}: passes use [0] and [1] to span the plane
        // across the axis and [2] for the axis itself.
        return new Vec3[]{u, n.m_82537_(u), n};
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Shared icosphere passes
    // ════════════════════════════════════════════════════════════════════════
    /** the Gojo ball — a faceted sphere with slowly SPINNING cel-shaded bands, a white
     *  face-on highlight and a cyan rim. */
    static void planet(Frame f, Vec3 c, double R, double t, long seed, float fade) {
        // Colour, alpha and position are computed once per mesh vertex and then indexed by the
        // triangles, so each of the 2562 shared vertices is shaded once rather than once per
        // triangle.
        List<Vec3> vs = FINE.v(); int n = vs.size();
        int[] col = new int[n]; float[] al = new float[n]; Vec3[] p = new Vec3[n];
        // seed % 13 gives each seed its own starting angle (0 to 12 radians for non-negative
        // seeds), so several balls drawn together do not spin in step.
        double spin = t * 1.6 + (seed % 13);            // the bright equator band rotates slowly
        double cs = Math.cos(spin), sn = Math.sin(spin);
        for (int i = 0; i < n; i++) {
            Vec3 d = vs.get(i);
            // SPIN the belt coordinate about the Y axis → the light stripe slowly rolls around.
            Vec3 q = new Vec3(d.f_82479_ * cs - d.f_82481_ * sn, d.f_82480_, d.f_82479_ * sn + d.f_82481_ * cs);
            // Noise is sampled on the rotated point, so the warp travels with the spinning
            // stripes.
            double warp = noise(q, t * 0.9, seed % 31) * 1.4;
            // Stripes come from sin(5.5·y), bent by the warp and by the longitude from atan2, so
            // each stripe winds once around the ball instead of forming flat rings.
            double band = 0.5 + 0.5 * Math.sin(q.f_82480_ * 5.5 + warp * 2.2 + Math.atan2(q.f_82481_, q.f_82479_) * 1.0);
            // A second noise at 1.8× the frequency, with its own seed offset, adds swirl detail.
            double swirl = 0.5 + 0.5 * noise(q.m_82490_(1.8), t * 1.3, seed % 17 + 5);
            // Mixing 60% band with 40% swirl and passing the result through cel with 4 steps
            // leaves four flat tones.
            double v = cel(band * 0.6 + swirl * 0.4, 4);                      // crisp anime bands
            // Position uses the unrotated d and its own noise, so the wobble (2.5% of R times
            // noise, up to about 3.6%) does not turn with the stripes.
            p[i] = c.m_82549_(d.m_82490_(R * (1.0 + 0.025 * noise(d, t * 2.0, 3))));   // slight surface wobble
            // The absolute value makes back-facing vertices shade like front ones, which matters
            // because flush turns culling off.
            double facing = Math.abs(d.m_82526_(f.cam.m_82546_(p[i]).m_82541_()));
            // rim is 0 face-on and 1 edge-on; the 2.2 power keeps it small until near the
            // silhouette, e.g. facing 0.5 gives about 0.22.
            double rim = Math.pow(1 - facing, 2.2);
            // cel-shaded ramp: navy → royal → sky → cyan → white.
            int base = ramp(v, NAVY, ROYAL, SKY, CYAN, WHITE);
            // Two blends sit on top of the ramp: toward WHITE by facing^6 × 0.55 (0.55 face-on,
            // about 0.29 at facing 0.9), then toward CYAN by rim × 0.9.
            col[i] = lerpColor(lerpColor(base, WHITE, Math.pow(facing, 6) * 0.55), CYAN, rim * 0.9);
            // Alpha runs from 0.92 face-on down to 0.67 at the silhouette, all scaled by fade.
            al[i] = fade * (float) (0.92 - 0.25 * rim);
        }
        // One buffer holds all 5120 triangles of FINE.
        BufferBuilder b = begin();
        for (int[] tr : FINE.t()) tri(b, f, p[tr[0]], col[tr[0]], al[tr[0]], p[tr[1]], col[tr[1]], al[tr[1]], p[tr[2]], col[tr[2]], al[tr[2]]);
        end(b);
    }

    /** sphere with cel-shaded spiral streaks winding around a per-seed spin axis; white rim. */
    static void vortexSphere(Frame f, Vec3 c, double R, double t, long seed) {
        // Uses ULTRA for a smooth outline; per-vertex arrays are filled first and triangles
        // emitted afterwards, as in planet.
        List<Vec3> vs = ULTRA.v(); int n = vs.size();
        // B[2] points along cam − c, so a dot product with it measures how far a direction turns
        // toward the viewer; the silhouette is where that product is near zero.
        Vec3[] B = basis(f.cam.m_82546_(c));                       // camera basis (silhouette)
        // The spin axis depends only on the seed, (sin seed, 0.35, cos seed) before normalising,
        // so a given id always swirls about the same tilted axis, whatever t is.
        Vec3[] W = basis(new Vec3(Math.sin(seed), 0.35, Math.cos(seed)));   // world spin axis
        int[] col = new int[n]; float[] al = new float[n]; Vec3[] p = new Vec3[n];
        for (int i = 0; i < n; i++) {
            Vec3 d = vs.get(i);
            // Signed here, unlike planet: positive on the half toward the camera and negative on
            // the far half.
            double facing = d.m_82526_(B[2]);
            // rho is the distance from the view axis on the projected disc: facing 1 gives 0, and
            // facing 0 gives 1.
            double rho = Math.sqrt(Math.max(0, 1 - facing * facing));      // 0 centre → 1 silhouette
            // vertical coordinate (along the spin axis) and swirl angle around it
            double h = d.m_82526_(W[2]);
            // The spiral streaks are weakened near W's poles, where ring drops toward 0.
            double ring = Math.sqrt(Math.max(0, 1 - h * h));               // 1 equator → 0 poles
            double phi = Math.atan2(d.m_82526_(W[1]), d.m_82526_(W[0]));   // longitude
            // spiral streaks sweeping with phi, warped by noise
            double spiral = 0.5 + 0.5 * Math.sin(5.0 * phi - 7.0 * h + t * 6.0 + noise(d, t, seed % 13) * 1.8);
            // Brightness rises toward the silhouette through rho^1.7 and adds streaks weighted by
            // ring; the sum can reach 1.1, which cel holds just under 1.
            double bright = Math.pow(rho, 1.7) * 0.7 + spiral * 0.4 * (0.35 + 0.65 * ring);
            // rho > 0.86 means facing is below about 0.51, so an outer band of the disc is forced
            // to the brightest tone.
            if (rho > 0.86) bright = 1.0;                          // rim ring pops to white
            p[i] = c.m_82549_(d.m_82490_(R));
            // cel with 5 steps picks one of five flat tones before ramp maps it onto the
            // DEEP-to-WHITE scale.
            col[i] = ramp(cel(bright, 5), DEEP, ROYAL, SKY, CYAN, WHITE);   // 5 crisp tones
            // Vertices with facing at or below −0.05 get alpha 0, hiding the far half; triangles
            // that cross the boundary fade across their width, since alpha is set per vertex.
            al[i] = facing > -0.05 ? 0.95f : 0f;                     // front hemisphere only
        }
        BufferBuilder b = begin();
        for (int[] tr : ULTRA.t()) tri(b, f, p[tr[0]], col[tr[0]], al[tr[0]], p[tr[1]], col[tr[1]], al[tr[1]], p[tr[2]], col[tr[2]], al[tr[2]]);
        end(b);
    }

    // ════════════════════════════════════════════════════════════════════════
    //  INFLOW — thin cyan/blue RIBBONS spiralling INWARD as they thin, leaving
    //  most of the radius empty. Thin swirling ribbon curves (NOT a cloud of
    //  dots) that stream toward the core.
    // ════════════════════════════════════════════════════════════════════════
    static void inflow(Frame f, Vec3 c, double R, double t, long seed, float alpha) {
        // A nearly invisible call returns before opening a buffer and skips the whole pass.
        if (alpha < 0.02f) return;
        BufferBuilder b = begin();
        // 26 ribbons, each sampled at up to seg + 1 = 15 points.
        int streams = 26, seg = 14;
        for (int k = 0; k < streams; k++) {
            // y steps evenly from about 0.96 to −0.96, and a0 advances 2.399963 radians per ribbon
            // plus the seed, which spreads the ribbon plane normals around the sphere.
            double y = 1 - 2.0 * (k + 0.5) / streams, rr0 = Math.sqrt(1 - y * y), a0 = k * 2.399963 + seed;
            // Each ribbon spirals in the plane spanned by B[0] and B[1] across its own normal.
            Vec3 nrm = new Vec3(Math.cos(a0) * rr0, y, Math.sin(a0) * rr0); Vec3[] B = basis(nrm);
            // ph is the ribbon head's progress in [0, 1). A speed factor of 0.55 to 0.75 and a
            // 0.13·k offset keep the ribbons out of step, and outer lies between 3.2R and 4.1R.
            // For k = 0, ph = (0.55·t) mod 1 and outer = 3.2R.
            double ph = (t * (0.55 + 0.25 * ((k * 7) % 5) / 5.0) + k * 0.13) % 1.0, outer = R * (3.2 + 1.2 * ((k * 13) % 4) / 4.0);
            // prev, pw and pa carry the previous sample's point, half-width and alpha so each step
            // can join onto it.
            Vec3 prev = null; double pw = 0; float pa = 0;
            for (int i = 0; i <= seg; i++) {
                // Samples trail behind the head in steps of 0.035, and a sample that would fall
                // before the cycle start ends the ribbon. Just after ph wraps to 0 the ribbon is
                // short and then regrows.
                double s = ph - i * 0.035; if (s < 0) break;
                // s = 0 sits at outer and s → 1 reaches 1.02R, just outside the sphere. For outer
                // = 3.2R and s = 0.5: 1.02R + 2.2R·0.5^1.8 ≈ 1.65R.
                double rad = R * 1.02 + (outer - R) * Math.pow(1 - s, 1.8);   // gentle LOG spiral IN
                // The angle grows with the log of outer/rad, so the ribbon winds more as it nears
                // the core; adding k staggers each ribbon's starting angle.
                double ang = Math.log(outer / rad + 1) * 3.2 + k;             // spiral factor → uncoils
                Vec3 p = c.m_82549_(B[0].m_82490_(Math.cos(ang) * rad)).m_82549_(B[1].m_82490_(Math.sin(ang) * rad));
                // Half-width shrinks toward the core and along the trail, reaching zero at the
                // last sample, i = seg.
                double w = R * 0.05 * (rad / outer + 0.25) * (1 - (double) i / seg);   // tapers thin near the core
                // Alpha fades along the trail and fades in over the first quarter of the cycle
                // through min(1, 4s); it is higher closer to the core.
                float a = alpha * (float) ((1 - (double) i / seg) * Math.min(1.0, s * 4.0) * (0.35 + 0.65 * (1 - rad / outer)));
                if (prev != null) {
                    // d is the step from the previous point, and sd is built from d and the
                    // direction to the camera, then normalised; the strip is widened along sd by
                    // ±pw and ±w.
                    Vec3 d = p.m_82546_(prev), sd = d.m_82537_(f.cam().m_82546_(p)).m_82541_();
                    int col = lerpColor(ROYAL, CYAN, 1 - rad / outer);
                    // Two triangles join the previous cross-section to this one, using the
                    // previous half-width and alpha at the old end so width and fade change
                    // smoothly.
                    tri(b, f, prev.m_82549_(sd.m_82490_(pw)), col, pa, prev.m_82546_(sd.m_82490_(pw)), col, pa, p.m_82546_(sd.m_82490_(w)), col, a);
                    tri(b, f, prev.m_82549_(sd.m_82490_(pw)), col, pa, p.m_82546_(sd.m_82490_(w)), col, a, p.m_82549_(sd.m_82490_(w)), col, a);
                }
                // prev is set only after the drawing check, so the first sample of each ribbon
                // just seeds it and draws nothing.
                prev = p; pw = w; pa = a;
            }
        }
        // One submit covers all 26 ribbons.
        end(b);
    }

    // ════════════════════════════════════════════════════════════════════════
    //  DISSOLVE — the sphere vanishes leaving a burst of cyan sparks flying
    //  outward + a shockwave.
    // ════════════════════════════════════════════════════════════════════════
    static void dissolve(Frame f, Vec3 c, double u, long seed) {
        // out = √u makes the burst move fastest at first: u = 0.25 already gives half the final
        // spread.
        BufferBuilder b = begin(); double out = Math.sqrt(u);
        for (int i = 0; i < 140; i++) {
            // 140 sparks use the same even height spread and angle step as inflow, so they leave
            // in all directions.
            double y = 1 - 2.0 * (i + 0.5) / 140, rr = Math.sqrt(1 - y * y), a0 = i * 2.399963 + seed;
            // Travel is (0.3 + 5.5·out) times a per-spark factor from 0.55 to 0.955. At u = 0.25
            // the base is 3.05, so the sparks sit between about 1.68 and 2.91 from c.
            double dist = (0.3 + 5.5 * out) * (0.55 + 0.45 * ((i * 7919) % 10) / 10.0);   // flies radially OUTWARD, steadily expanding
            double swirl = a0 + out * 2.2;    // gentle SPIRAL OUT (rotating as it expands)
            Vec3 d = new Vec3(Math.cos(swirl) * rr, y, Math.sin(swirl) * rr), p = c.m_82549_(d.m_82490_(dist));
            // Size falls to zero at u = 1, with a per-spark factor from 0.6 to 0.92.
            double sz = 0.09 * (1 - u) * (0.6 + 0.4 * ((i * 13) % 5) / 5.0);   // tiny points, shrinking as they go
            // Every spark shares the alpha (1 − u)^1.3, so all vanish together at u = 1.
            float a = (float) Math.pow(1 - u, 1.3);
            // Every fourth spark is CYAN, the other even ones SKY and the odd ones ROYAL.
            int col = i % 4 == 0 ? CYAN : (i % 2 == 0 ? SKY : ROYAL);
            // tiny spinning dart that tilts as it travels
            Vec3[] B = basis(d.m_82520_(Math.sin(u * 9 + i), 0, Math.cos(u * 7 + i)).m_82541_());
            // Two tips sit 2.2 × size out along the axis, around a square of four points at one
            // size from p.
            Vec3 tip1 = p.m_82549_(B[2].m_82490_(sz * 2.2)), tip2 = p.m_82546_(B[2].m_82490_(sz * 2.2));
            Vec3[] ring = {p.m_82549_(B[0].m_82490_(sz)), p.m_82549_(B[1].m_82490_(sz)), p.m_82546_(B[0].m_82490_(sz)), p.m_82546_(B[1].m_82490_(sz))};
            // Eight triangles per spark: four run to tip1, which is WHITE, and four to tip2 at 70%
            // alpha, 1120 triangles in total.
            for (int k = 0; k < 4; k++) { tri(b,f,ring[k],col,a,ring[(k+1)%4],col,a,tip1,WHITE,a); tri(b,f,ring[k],col,a,ring[(k+1)%4],col,a,tip2,col,a*0.7f); }
        }
        end(b);
        // Drawn after end, in its own buffer. u × 1.2 capped at 1 brings the ring to alpha 0 by u
        // ≈ 0.83, while the sparks are still visible.
        shockwave(f, c, Math.min(1, u * 1.2), seed);   // closing shockwave
    }

    // ════════════════════════════════════════════════════════════════════════
    //  RINGS — 3-D torus bands
    // ════════════════════════════════════════════════════════════════════════
    static void rings(Frame f, Vec3 c, double R, double t, long seed, float alpha) {
        BufferBuilder b = begin();
        // r, tiltDeg, yawDeg, spin   (k=4 = a thinner, fainter outer ring)
        double[][] cfg = {{1.18,25,0,3.1},{1.28,-40,70,-2.6},{1.36,70,140,2.2},{1.22,-75,210,-3.4},{1.90,10,30,0.9}};
        // Five rings, 64 segments each.
        for (int k = 0; k < cfg.length; k++) {
            // Rings sit just outside the sphere (1.18R to 1.36R), except ring 4 at 1.9R; tube is
            // the half-width of each strip.
            double rr = R * cfg[k][0], tube = R * (k == 4 ? 0.018 : 0.030);
            // The ring's plane turns at half its spin rate while points run around it at the full
            // rate; the sign of spin sets the direction.
            double tilt = Math.toRadians(cfg[k][1]), yaw = Math.toRadians(cfg[k][2]) + t * cfg[k][3] * 0.5;
            // ax and nrm are unit length and perpendicular for any yaw and tilt, so the plane
            // completed by ay makes r0 and r1 trace a true circle.
            Vec3 ax = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
            Vec3 nrm = new Vec3(-Math.sin(yaw)*Math.sin(tilt), Math.cos(tilt), Math.cos(yaw)*Math.sin(tilt)).m_82541_();
            Vec3 ay = nrm.m_82537_(ax).m_82541_();
            // Ring 4 gets 35% of alpha, the others 60%.
            int seg = 64; float a = alpha * (k == 4 ? 0.35f : 0.6f);
            for (int i = 0; i < seg; i++) {
                double q0 = i*Math.PI*2/seg + t*cfg[k][3], q1 = (i+1)*Math.PI*2/seg + t*cfg[k][3];
                Vec3 r0 = ax.m_82490_(Math.cos(q0)).m_82549_(ay.m_82490_(Math.sin(q0))), r1 = ax.m_82490_(Math.cos(q1)).m_82549_(ay.m_82490_(Math.sin(q1)));
                Vec3 p0 = c.m_82549_(r0.m_82490_(rr)), p1 = c.m_82549_(r1.m_82490_(rr));
                // A bright spot travels around each ring: brightness is 0.45 of a where cos(q −
                // 6t) = −1 and the full a where it is +1, and the cube keeps the spot narrow.
                float g0 = a * (float)(0.45 + 0.55 * Math.pow(0.5 + 0.5 * Math.cos(q0*1 - t*6), 3));
                float g1 = a * (float)(0.45 + 0.55 * Math.pow(0.5 + 0.5 * Math.cos(q1*1 - t*6), 3));
                // Each segment is drawn as two strips, one across nrm and one across the radial
                // direction r0, so the band keeps some width whether seen face-on or edge-on.
                for (Vec3 s : new Vec3[]{nrm, r0}) {
                    // Strip edges are CYAN on the + side and SKY on the − side.
                    tri(b,f, p0.m_82549_(s.m_82490_(tube)),CYAN,g0, p0.m_82546_(s.m_82490_(tube)),SKY,g0, p1.m_82546_(s.m_82490_(tube)),SKY,g1);
                    tri(b,f, p0.m_82549_(s.m_82490_(tube)),CYAN,g0, p1.m_82546_(s.m_82490_(tube)),SKY,g1, p1.m_82549_(s.m_82490_(tube)),CYAN,g1);
                }
            }
        }
        // All five rings go out in one submit: 5 × 64 × 2 strips × 2 triangles = 1280 triangles.
        end(b);
    }

    // ════════════════════════════════════════════════════════════════════════
    //  INNER SWIRL
    // ════════════════════════════════════════════════════════════════════════
    static void innerSwirl(Frame f, Vec3 c, double R, double t, long seed) {
        // W is a seed-fixed axis, (cos seed, 0.5, sin seed) before normalising, about which the
        // swirl turns.
        List<Vec3> vs = FINE.v(); int n = vs.size(); Vec3[] W = basis(new Vec3(Math.cos(seed), 0.5, Math.sin(seed)));
        Vec3[] p = new Vec3[n]; float[] al = new float[n]; int[] col = new int[n];
        for (int i = 0; i < n; i++) {
            // h is the height along W and phi the angle around it, as in vortexSphere.
            Vec3 d = vs.get(i); double h = d.m_82526_(W[2]), phi = Math.atan2(d.m_82526_(W[1]), d.m_82526_(W[0]));
            // Three arms (3·phi) twisted by 6·h and rotating at 8·t. Negative sines are held at
            // zero and the rest cubed, leaving narrow bright arms with empty gaps between them.
            double arm = Math.pow(Math.max(0, Math.sin(3 * phi + 6 * h - t * 8)), 3);
            // The shell radius of 0.68R keeps it inside the main sphere.
            p[i] = c.m_82549_(d.m_82490_(R * 0.68));
            double facing = Math.abs(d.m_82526_(f.cam.m_82546_(p[i]).m_82541_()));
            // Where arm is 0 the alpha is 0, so only the arms show; facing scales alpha from 0.4
            // edge-on to 1.0 face-on.
            al[i] = (float) (arm * 0.55 * (0.4 + 0.6 * facing)); col[i] = lerpColor(SKY, WHITE, arm);
        }
        BufferBuilder b = begin(); for (int[] tr : FINE.t()) tri(b,f,p[tr[0]],col[tr[0]],al[tr[0]],p[tr[1]],col[tr[1]],al[tr[1]],p[tr[2]],col[tr[2]],al[tr[2]]);
        end(b);
    }

    // ════════════════════════════════════════════════════════════════════════
    //  SHOCKWAVE — torus ring(s) expanding fast then thinning
    // ════════════════════════════════════════════════════════════════════════
    static void shockwave(Frame f, Vec3 c, double u, long seed) { shockwave(f, c, u, seed, 1.0); }
    /** {@code sc} scales the whole ring (for size-matched finisher bursts); 1.0 = normal. */
    static void shockwave(Frame f, Vec3 c, double u, long seed, double sc) {
        BufferBuilder b = begin();
        // two crisp rings, the second smaller and tilted
        for (int k = 0; k < 2; k++) {
            // Radius grows with √u: at u = 0.25, ring 0 reaches 1 + 11·0.5 = 6.5 and ring 1
            // (0.75×) about 5.13, both times sc.
            double rr = (1.0 + 11.0 * Math.sqrt(u) * (k == 0 ? 1 : 0.75)) * sc;
            // Tube thickness shrinks from 0.4 to 0.05 as u goes from 0 to 1, times sc.
            double tube = (0.35 * (1 - u) + 0.05) * sc;
            // Ring 0 lies flat, and ring 1 is tilted 0.6 radians about the x axis.
            double tilt = k == 0 ? 0 : 0.6;
            // ax = (1,0,0) and ay = (0, sin tilt, cos tilt) are unit length and perpendicular, so
            // the sweep is a circle; nrm is built from them for the tube's out-of-plane offset.
            Vec3 ax = new Vec3(1, 0, 0), ay = new Vec3(0, Math.sin(tilt), Math.cos(tilt)), nrm = ax.m_82537_(ay).m_82541_();
            // Alpha reaches zero at u = 1; ring 0 starts at 0.75 and ring 1 at 0.5.
            float a = (float) (1 - u) * (k == 0 ? 0.75f : 0.5f);
            // 72 sweep segments × 6 tube segments (864 tris) so the ring reads smooth and circular
            int seg = 72, sides = 6;
            // For each sweep step i and tube side j, the four corners a00..a11 form one quad of
            // the tube surface.
            for (int i = 0; i < seg; i++) for (int j = 0; j < sides; j++) {
                double q0 = i*Math.PI*2/seg, q1 = (i+1)*Math.PI*2/seg, s0 = j*Math.PI*2/sides, s1 = (j+1)*Math.PI*2/sides;
                Vec3 r0 = ax.m_82490_(Math.cos(q0)).m_82549_(ay.m_82490_(Math.sin(q0))), r1 = ax.m_82490_(Math.cos(q1)).m_82549_(ay.m_82490_(Math.sin(q1)));
                // Each corner moves cos(s)·tube outward in the ring plane and sin(s)·tube along
                // nrm, which gives the tube a round cross-section.
                Vec3 a00 = c.m_82549_(r0.m_82490_(rr+Math.cos(s0)*tube)).m_82549_(nrm.m_82490_(Math.sin(s0)*tube));
                Vec3 a01 = c.m_82549_(r0.m_82490_(rr+Math.cos(s1)*tube)).m_82549_(nrm.m_82490_(Math.sin(s1)*tube));
                Vec3 a10 = c.m_82549_(r1.m_82490_(rr+Math.cos(s0)*tube)).m_82549_(nrm.m_82490_(Math.sin(s0)*tube));
                Vec3 a11 = c.m_82549_(r1.m_82490_(rr+Math.cos(s1)*tube)).m_82549_(nrm.m_82490_(Math.sin(s1)*tube));
                // Sides 0 to 2 are CYAN and sides 3 to 5 SKY, since sides/2 = 3.
                int col = (j < sides/2) ? CYAN : SKY;            // cyan top half, light-blue bottom half
                // Two triangles per quad make 864 triangles per ring, so 1728 per call.
                tri(b,f,a00,col,a,a10,col,a,a11,col,a); tri(b,f,a00,col,a,a11,col,a,a01,col,a);
            }
        }
        end(b);
    }

    // ════════════════════════════════════════════════════════════════════════
    //  WHITE CORE
    // ════════════════════════════════════════════════════════════════════════
    static void whiteCore(Frame f, Vec3 c, double R) {
        // Writes vertices straight from COARSE's triangle indices, three per triangle, so three
        // layers give 240 triangles.
        List<Vec3> vs = COARSE.v(); BufferBuilder b = begin();
        // Each pair is {radius as a fraction of R, peak alpha}: 0.16R at 1.0, 0.27R at 0.55 and
        // 0.40R at 0.28.
        double[][] layers = {{0.16, 1.0}, {0.27, 0.55}, {0.40, 0.28}};       // bright → heavily blended into cyan
        for (double[] L : layers) for (int[] tr : COARSE.t()) for (int idx : tr) {
            Vec3 d = vs.get(idx), p = c.m_82549_(d.m_82490_(R * L[0]));
            // facing sets both the CYAN-to-WHITE blend and, raised to 1.5, the alpha, so each
            // layer is whitest at its centre and fades toward its edge; facing 0.5 keeps about 35%
            // of the layer's alpha.
            double facing = Math.abs(d.m_82526_(f.cam.m_82546_(p).m_82541_()));
            v(b, f, p, lerpColor(CYAN, WHITE, facing), (float) (L[1] * Math.pow(facing, 1.5)));
        }
        end(b);
    }

    // ════════════════════════════════════════════════════════════════════════
    //  WRAPS — 3-D ribbon arcs encircling the sphere
    // ════════════════════════════════════════════════════════════════════════
    static void wraps(Frame f, Vec3 c, double R, double t, long seed, float alpha) {
        BufferBuilder b = begin();
        // Three arcs, each with its own plane and speed.
        for (int k = 0; k < 3; k++) {
            // tilt is given in degrees (−25, 0 or 25, plus seed % 11) and converted, while yaw is
            // already in radians (k·1.9 plus seed % 5); spin advances at 1.8, 2.2 and 2.6 radians
            // per unit of t.
            double tilt = Math.toRadians(-25 + 25 * k + seed % 11), yaw = k * 1.9 + seed % 5, spin = t * (1.8 + 0.4 * k) + k;
            Vec3 ax = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
            // The same orthonormal plane construction as in rings.
            Vec3 nrm = new Vec3(-Math.sin(yaw)*Math.sin(tilt), Math.cos(tilt), Math.cos(yaw)*Math.sin(tilt)), ay = nrm.m_82537_(ax).m_82541_();
            // Radii of 1.12R, 1.20R and 1.28R with widths of 0.28R, 0.23R and 0.18R for k = 0, 1
            // and 2.
            int seg = 48; double arc = Math.PI * 1.5, r = R * (1.12 + 0.08 * k), w = R * (0.28 - 0.05 * k);   // 3/4-circle arcs
            for (int i = 0; i < seg; i++) {
                double s0 = (double) i / seg, s1 = (i + 1.0) / seg;
                Vec3 p0 = c.m_82549_(ax.m_82490_(Math.cos(spin + s0*arc)*r)).m_82549_(ay.m_82490_(Math.sin(spin + s0*arc)*r));
                Vec3 p1 = c.m_82549_(ax.m_82490_(Math.cos(spin + s1*arc)*r)).m_82549_(ay.m_82490_(Math.sin(spin + s1*arc)*r));
                // sin(π·s) is 0 at both arc ends and 1 in the middle, so alpha (with the 0.8
                // power) and the widths w0 and w1 taper to points at each end.
                float a0 = alpha * (float) Math.pow(Math.sin(Math.PI * s0), 0.8), a1 = alpha * (float) Math.pow(Math.sin(Math.PI * s1), 0.8);
                double w0 = w * Math.sin(Math.PI * s0), w1 = w * Math.sin(Math.PI * s1);
                // The strip spans ±w along nrm, so it shows broad when the ring plane faces the
                // viewer; its + edge is SKY and its − edge ROYAL.
                tri(b, f, p0.m_82549_(nrm.m_82490_(w0)), SKY, a0, p0.m_82546_(nrm.m_82490_(w0)), ROYAL, a0, p1.m_82546_(nrm.m_82490_(w1)), ROYAL, a1);
                tri(b, f, p0.m_82549_(nrm.m_82490_(w0)), SKY, a0, p1.m_82546_(nrm.m_82490_(w1)), ROYAL, a1, p1.m_82549_(nrm.m_82490_(w1)), SKY, a1);
            }
        }
        end(b);
    }

    // ════════════════════════════════════════════════════════════════════════
    //  GALAXY SPIRAL — small cyan/white sparkles on 3 log-spiral arms
    //  around the sphere.
    // ════════════════════════════════════════════════════════════════════════
    static void galaxy(Frame f, Vec3 c, Vec3 axis, double outer, double R, double t, long seed) {
        // axis sets the disc plane; blueChargeAlt passes the m_20252_ vector, so the spiral lies
        // across it.
        Vec3[] B = basis(axis);
        BufferBuilder b = begin();
        for (int i = 0; i < 90; i++) {                    // 90 sparkles, fading in/out on a loop
            // Each sparkle's phase loops from 0 to 1, and the 0.6180339 step per index scatters
            // the phases so the sparkles do not move in step.
            double phase = (t * 0.7 + i * 0.6180339) % 1.0;
            // Phase 0 is at outer and phase 1 at R: with R = 0.1 and outer = 1.0, phase 0.25 gives
            // 0.1 + 0.9·0.75 = 0.775.
            double rad = R + (outer - R) * (1 - phase);   // spawn at the outer edge, spiral INWARD to the sphere
            // i % 3 puts each sparkle on one of three arms 120° apart. The log term winds the arm
            // as the radius changes, and max(R, 0.02) keeps the division finite when R is 0.
            double ang = (i % 3) * Math.PI * 2 / 3 + Math.log(rad / Math.max(R, 0.02) + 1) * 2.6 - t * 3.0 + i * 0.05;
            // Sparkles sit in the B[0]/B[1] plane with an offset along B[2] from −0.02 to +0.016,
            // which gives the disc a little thickness.
            Vec3 p = c.m_82549_(B[0].m_82490_(Math.cos(ang) * rad)).m_82549_(B[1].m_82490_(Math.sin(ang) * rad))
                      .m_82549_(B[2].m_82490_(((i * 37) % 10 - 5) * 0.004));
            // Half-size runs from 0.012 to 0.0216.
            double s = 0.012 + 0.012 * ((i * 13) % 5) / 5.0;     // small jewels, constant size
            // sin(π·phase) is 0 both when a sparkle appears at the edge and when it reaches the
            // sphere, so the wrap from 1 back to 0 cannot be seen.
            float a = (float) Math.sin(Math.PI * phase);         // rises and falls fading in/out
            int col = i % 4 == 0 ? WHITE : CYAN;
            Vec3 x = B[0].m_82490_(s), y = B[1].m_82490_(s), z = B[2].m_82490_(s);
            // Four triangles: a diamond in the B[0]/B[1] plane and a second one in the B[2]/B[0]
            // plane crossing it, so the sparkle shows from any side.
            tri(b,f, p.m_82549_(x),col,a, p.m_82549_(y),col,a, p.m_82546_(x),col,a);
            tri(b,f, p.m_82549_(x),col,a, p.m_82546_(x),col,a, p.m_82546_(y),col,a);
            tri(b,f, p.m_82549_(z),col,a, p.m_82549_(x),col,a, p.m_82546_(z),col,a);
            tri(b,f, p.m_82549_(z),col,a, p.m_82546_(z),col,a, p.m_82546_(x),col,a);
        }
        end(b);
    }

    // ════════════════════════════════════════════════════════════════════════
    //  FLASH — a coarse sphere in the flash colour, brightest face-on.
    // ════════════════════════════════════════════════════════════════════════
    static void flash(Frame f, Vec3 c, double R, float a) {
        // Writes COARSE vertices straight from its triangle indices, all in the palette's FLASHC.
        List<Vec3> vs = COARSE.v(); BufferBuilder b = begin();
        for (int[] tr : COARSE.t()) for (int idx : tr) {
            Vec3 d = vs.get(idx), p = c.m_82549_(d.m_82490_(R));
            double facing = Math.abs(d.m_82526_(f.cam.m_82546_(p).m_82541_()));   // 1 = face-on → brightest at the centre
            // Alpha runs from 25% of a at the edge to the full a face-on.
            v(b, f, p, FLASHC, a * (float) (0.25 + 0.75 * facing));
        }
        end(b);
    }

    /** Translucent TRAIL — 3-D ribbon TUBES following the projectile. */
    static void trailTubes(Frame f, ArrayDeque<Vec3> trail, Vec3 head, double R, double t) {
        // Fewer than three trail points draws nothing.
        if (trail.size() < 3) return;
        // pts starts with the head, followed by the trail minus its first element, so head takes
        // that entry's place and pts ends up with trail.size() points.
        List<Vec3> pts = new ArrayList<>(); pts.add(head);                 // head first, oldest last
        Iterator<Vec3> it = trail.iterator(); it.next();
        while (it.hasNext()) pts.add(it.next());
        // Eight sides per cross-section; n points give n − 1 tube sections.
        BufferBuilder b = begin(); int sides = 8, n = pts.size();
        // Each tube builds its own point rings, then stitches them together: for n = 10 that is 9
        // × 8 × 2 = 144 triangles per tube, 720 in all.
        for (int k = 0; k < 5; k++) {                                       // 5 intertwining tubes: 4 blue wavers + 1 dark ink core
            boolean dark = (k == 4);
            Vec3[][] ring = new Vec3[n][sides]; float[] al = new float[n]; int[] col = new int[n];
            for (int i = 0; i < n; i++) {
                double u = (double) i / (n - 1);                            // 0 head → 1 oldest tail
                Vec3 p = pts.get(i);
                // The direction runs from the older neighbour to this point; the oldest point,
                // which has no older neighbour, reuses the step from the one before it.
                Vec3 dir = (i + 1 < n) ? p.m_82546_(pts.get(i + 1)) : pts.get(i - 1).m_82546_(p);
                // When two neighbouring points coincide, the step falls below the 1e-6 check and
                // +Z is used instead, so basis still receives a usable axis.
                if (dir.m_82556_() < 1e-6) dir = new Vec3(0, 0, 1);
                // B[0] and B[1] span the cross-section plane at this point.
                Vec3[] B = basis(dir);
                // swerve: none at the head (u≈0), widest at the tail (u→1)
                Vec3 q = p.m_82549_(B[0].m_82490_(Math.sin(u * 7.0 - t * 9.0 + k * 1.3) * R * 0.6 * u))
                          .m_82549_(B[1].m_82490_(Math.cos(u * 6.0 - t * 8.0 + k * 2.2) * R * 0.6 * u));
                // radius tapers from fattest at the head to a hair at the rear
                double rad = R * (dark ? 0.12 : 0.22) * Math.pow(1 - u, 1.3) + 0.008;
                // Eight points around q at this point's radius. With R = 1, at u = 0 a blue tube's
                // radius is 0.228 and the dark one's 0.128, and both shrink to 0.008 at u = 1.
                for (int j = 0; j < sides; j++) {
                    double a = j * Math.PI * 2 / sides;
                    ring[i][j] = q.m_82549_(B[0].m_82490_(Math.cos(a) * rad)).m_82549_(B[1].m_82490_(Math.sin(a) * rad));
                }
                // tapers to (almost) nothing at the very rear; per-tube phase so the ribbons FLAME independently
                al[i] = (float) ((dark ? 0.45 : 0.6) * (1 - u) * Math.pow(Math.max(0, Math.sin(u * 9.0 - t * 13.0 + k * 1.7)), 0.6));
                // The dark core stays DARKTRAIL throughout, while the blue tubes ramp CYAN → SKY →
                // ROYAL from head to tail.
                col[i] = dark ? DARKTRAIL : ramp(u, CYAN, SKY, ROYAL);       // cyan at head → royal blue tail
            }
            // Ring i joins ring i + 1 side by side, and jn wraps from the last side back to side 0
            // to close the tube.
            for (int i = 0; i + 1 < n; i++) for (int j = 0; j < sides; j++) {
                int jn = (j + 1) % sides;
                // Colour and alpha belong to each ring, so each section blends from one ring's
                // values to the next.
                tri(b, f, ring[i][j], col[i], al[i], ring[i + 1][j], col[i + 1], al[i + 1], ring[i + 1][jn], col[i + 1], al[i + 1]);
                tri(b, f, ring[i][j], col[i], al[i], ring[i + 1][jn], col[i + 1], al[i + 1], ring[i][jn], col[i], al[i]);
            }
        }
        end(b);
    }

    // ════════════════════════════════════════════════════════════════════════
    //  SWOOSHES — thin LAZY arrow-streaks sweeping around the sphere.
    // ════════════════════════════════════════════════════════════════════════
    static void swooshes(Frame f, Vec3 c, double R, double t, long seed) {
        BufferBuilder b = begin();
        for (int k = 0; k < 3; k++) {                     // 3 arrows, each on its own fade cycle
            // Each arrow's cycle is offset by a third, plus (seed % 5) tenths, so the three fade
            // at different times.
            double cyc = (t * 0.55 + k / 3.0 + (seed % 5) * 0.1) % 1.0;
            // Alpha is 0 at both ends of a cycle and peaks at 0.85 in the middle.
            float alpha = (float) Math.pow(Math.sin(Math.PI * cyc), 1.5) * 0.85f;   // fade->peak->fade
            // Arrows below 3% alpha are skipped entirely.
            if (alpha < 0.03f) continue;
            // tilt swings ±15° about −30°, 0° or 30° over time, while yaw is fixed per k and seed.
            double tilt = Math.toRadians(-30 + 30 * k + 15 * Math.sin(t + k)), yaw = k * 2.1 + seed % 7;
            double spin = t * 3.2 + k * 2;                // quick sweep reads as motion
            Vec3 ax = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
            Vec3 nrm = new Vec3(-Math.sin(yaw)*Math.sin(tilt), Math.cos(tilt), Math.cos(yaw)*Math.sin(tilt)).m_82541_(), ay = nrm.m_82537_(ax).m_82541_();
            // Across a cycle the arc moves out from 1.45R to 1.95R, narrows from 0.42R to 0.27R,
            // and the next line lengthens it from 0.7π to 1.2π.
            double r = R * (1.45 + 0.50 * cyc), w = R * (0.42 - 0.15 * cyc);   // sweeps OUTWARD and THINS as it fades
            double arc = Math.PI * (0.7 + 0.5 * cyc);
            int seg = 36;
            for (int i = 0; i < seg; i++) {
                double s0 = (double) i / seg, s1 = (i + 1.0) / seg;
                Vec3 d0 = ax.m_82490_(Math.cos(spin+s0*arc)).m_82549_(ay.m_82490_(Math.sin(spin+s0*arc)));
                Vec3 d1 = ax.m_82490_(Math.cos(spin+s1*arc)).m_82549_(ay.m_82490_(Math.sin(spin+s1*arc)));
                // The width profile is zero at both ends and scaled by (1 − 0.5s), so the arc is
                // wider near s = 0 than near s = 1.
                double w0 = w * Math.pow(Math.sin(Math.PI*s0), 0.6) * (1-0.5*s0), w1 = w * Math.pow(Math.sin(Math.PI*s1), 0.6) * (1-0.5*s1);
                Vec3 a0 = c.m_82549_(d0.m_82490_(r)), a1 = c.m_82549_(d1.m_82490_(r));
                // The strip runs radially, from 0.2·w inside the arc (SKY) to w outside it
                // (SWEDGE), so it reads as a streak lying in the arc's plane.
                tri(b,f, a0.m_82546_(d0.m_82490_(w0*0.2)),SKY,alpha, a0.m_82549_(d0.m_82490_(w0)),SWEDGE,alpha, a1.m_82549_(d1.m_82490_(w1)),SWEDGE,alpha);
                tri(b,f, a0.m_82546_(d0.m_82490_(w0*0.2)),SKY,alpha, a1.m_82549_(d1.m_82490_(w1)),SWEDGE,alpha, a1.m_82546_(d1.m_82490_(w1*0.2)),SKY,alpha);
            }
        }
        end(b);
    }

    // ════════════════════════════════════════════════════════════════════════
    //  BLAST SPHERE — ONE translucent rippling shell that EXPLODES OUTWARD,
    //  red with a pale rim.
    // ════════════════════════════════════════════════════════════════════════
    static void blastSphere(Frame f, Vec3 c, double u, double k) {
        // Writes FINE vertices straight from its triangle indices, so shared vertices are
        // recomputed for each triangle.
        Mesh m = fineMesh();
        // The radius follows 1 − (1 − u)^3: 0.5k at u = 0, about 7.06k at u = 0.5 and 8k at u = 1.
        double rr = (0.5 + 7.5 * (1.0 - Math.pow(1 - u, 3))) * k;          // expands fast, then slows
        // Overall alpha falls to zero at u = 1.
        float a = (float) Math.pow(1 - u, 1.2);
        BufferBuilder b = begin();
        for (int[] tr : m.t()) for (int idx : tr) {
            Vec3 d = m.v().get(idx);
            // A ±4% ripple whose pattern shifts as u advances.
            double ripple = 1.0 + 0.04 * Math.sin(d.f_82480_ * 9 + u * 30) * Math.sin(d.f_82479_ * 7 - u * 24);
            Vec3 p = c.m_82549_(d.m_82490_(rr * ripple));
            double facing = Math.abs(d.m_82526_(f.cam().m_82546_(p).m_82541_()));
            // rim exceeds 0.5 only where facing is below about 0.24.
            double rim = Math.pow(1 - facing, 2.5);          // 1 at silhouette, 0 at centre
            // Two fixed colours rather than palette fields, switching hard at rim = 0.5 instead of
            // blending.
            int col = rim > 0.5 ? 0xFFFFB0A8 : 0xFFFF2030;
            // Alpha is 5% of a at the centre, rising to 90% at the silhouette, so the shell reads
            // mostly as an outline.
            v(b, f, p, col, a * (float) (0.05 + 0.85 * rim));
        }
        end(b);
    }

    // ════════════════════════════════════════════════════════════════════════
    //  PUSH WAVES — thin concentric torus rings pushed outward
    // ════════════════════════════════════════════════════════════════════════
    static void pushWaves(Frame f, Vec3 c, double R, double t, long seed, float alpha) {
        if (alpha < 0.02f) return;
        BufferBuilder b = begin();
        for (int k = 0; k < 5; k++) {                     // 5 overlapping rings at varied yaws/tilts = a full dome
            // Five rings with phases 0.2 apart, each expanding over one unit of t and then
            // restarting.
            double ph = (t * 1.0 + k / 5.0) % 1.0;
            // gen counts this ring's completed expansions and changes exactly when ph wraps, so a
            // new orientation takes over just as the old ring has faded to zero.
            int gen = (int) Math.floor(t * 1.0 + k / 5.0);    // orientation CHANGES each expansion (decorrelated per generation)
            // ry stays within [0, 2π) for non-negative arguments, and tilt stays within ±1.1
            // radians.
            double ry = (gen * 2.399963 + k * 1.7 + seed) % (Math.PI * 2), tilt = Math.sin(gen * 1.3 + k) * 1.1;
            Vec3 ax = new Vec3(Math.cos(ry), 0, Math.sin(ry));
            // ax and ay are unit length and perpendicular for any ry and tilt, so the ring is a
            // circle; n is built from the pair.
            Vec3 ay = new Vec3(-Math.sin(ry)*Math.cos(tilt), Math.sin(tilt), Math.cos(ry)*Math.cos(tilt)), n = ax.m_82537_(ay).m_82541_();
            // The radius goes from 1.1R to 5.1R as √ph rises, reaching 3.1R at ph = 0.25, while
            // the tube thins from 0.14R to 0.02R.
            double rr = R * (1.1 + 4.0 * Math.sqrt(ph)), tube = R * (0.12 * (1 - ph) + 0.02);
            // Fades to zero at the end of each expansion.
            float a = alpha * (float) Math.pow(1 - ph, 1.4) * 0.9f;
            // 5 rings × 72 segments × 2 directions × 4 triangles = 2880 triangles per call.
            int seg = 72;
            for (int i = 0; i < seg; i++) {
                double q0 = i*Math.PI*2/seg, q1 = (i+1)*Math.PI*2/seg;
                Vec3 r0 = ax.m_82490_(Math.cos(q0)).m_82549_(ay.m_82490_(Math.sin(q0))), r1 = ax.m_82490_(Math.cos(q1)).m_82549_(ay.m_82490_(Math.sin(q1)));
                Vec3 p0 = c.m_82549_(r0.m_82490_(rr)), p1 = c.m_82549_(r1.m_82490_(rr));
                // For both offset directions, four triangles run from the centre line at alpha a
                // out to edges at alpha 0 on each side. The band is brightest in the middle and
                // soft at its edges, and its colours are fixed constants, not palette fields.
                for (Vec3 s : new Vec3[]{n, r0}) {
                    tri(b,f, p0.m_82549_(s.m_82490_(tube)),0xFFFF3040,0, p0,0xFFFFB0B0,a, p1,0xFFFFB0B0,a);
                    tri(b,f, p0.m_82549_(s.m_82490_(tube)),0xFFFF3040,0, p1,0xFFFFB0B0,a, p1.m_82549_(s.m_82490_(tube)),0xFFFF3040,0);
                    tri(b,f, p0.m_82546_(s.m_82490_(tube)),0xFFFF3040,0, p0,0xFFFFB0B0,a, p1,0xFFFFB0B0,a);
                    tri(b,f, p0.m_82546_(s.m_82490_(tube)),0xFFFF3040,0, p1,0xFFFFB0B0,a, p1.m_82546_(s.m_82490_(tube)),0xFFFF3040,0);
                }
            }
        }
        end(b);
    }

    // ════════════════════════════════════════════════════════════════════════
    //  DUST — tan rubble volumes lofting outward
    // ════════════════════════════════════════════════════════════════════════
    static void dust(Frame f, Vec3 c, double u, long seed, double sc) {
        // Eight COARSE blobs written straight from triangle indices, 640 triangles per call.
        Mesh vs = coarseMesh(); BufferBuilder b = begin();
        for (int k = 0; k < 8; k++) {                     // rubble scattering outward in all directions
            // Azimuth is k·45° plus seed % 5 radians. The elevation 0.25 + 0.35·sin(1.7k) ranges
            // from about −0.07 to 0.6 radians, with only k = 3 below the horizontal.
            double a = k * Math.PI * 2 / 8 + (seed % 5), el = 0.25 + 0.35 * Math.sin(k * 1.7);
            Vec3 dir = new Vec3(Math.cos(a)*Math.cos(el), Math.sin(el), Math.sin(a)*Math.cos(el));
            // Blob centres move out from 1·sc to 7·sc with √u.
            Vec3 center = c.m_82549_(dir.m_82490_((1.0 + 6.0 * Math.sqrt(u)) * sc));
            // Blob size grows from about 1.2·sc to 3.8·sc, shifted up to ±0.3·sc per blob.
            double rr = (1.2 + 2.6 * Math.sqrt(u) + 0.3 * Math.sin(k)) * sc;
            // Alpha ramps in over the first 8% of u and then falls linearly: at u = 0.04 it is 0.5
            // × 0.96 × 0.5 = 0.24.
            float al = (float) (0.5 * (1 - u) * (u < 0.08 ? u / 0.08 : 1.0));
            for (int[] tr : vs.t()) for (int idx : tr) {
                // Each vertex gets a bulge of up to 8% whose pattern shifts with u, so the blobs
                // look lumpy.
                Vec3 d = vs.v().get(idx), p = center.m_82549_(d.m_82490_(rr * (1.0 + 0.08 * Math.sin(d.f_82479_*4 + k) * Math.sin(d.f_82480_*3 + u*6))));
                double facing = Math.abs(d.m_82526_(f.cam().m_82546_(p).m_82541_()));
                // Vertices with positive d.y are lit up to full brightness, while the lower half
                // stays at 0.75.
                double shade = 0.75 + 0.25 * Math.max(0, d.f_82480_);
                // A fixed tan base scaled by shade: channels 232/214/180 at shade 1 and
                // 174/160/135 at 0.75.
                int col = 0xFF000000 | ((int)(232*shade)<<16) | ((int)(214*shade)<<8) | (int)(180*shade);
                // facing^1.3 fades each blob toward its outline.
                v(b, f, p, col, al * (float) Math.pow(facing, 1.3));
            }
        }
        end(b);
    }

    // ════════════════════════════════════════════════════════════════════════
    //  WISPS — orbiting LAZY blobby ribbons (seen edge-on they're thin
    //  curves) around the AOE.
    // ════════════════════════════════════════════════════════════════════════
    static void wisps(Frame f, Vec3 c, double radius, double t, long seed, float alpha) {
        if (alpha < 0.02f) return;
        BufferBuilder b = begin();
        for (int k = 0; k < 7; k++) {                     // few LAZY orbiting blob-ribbons, varied planes, slow but ripply
            // Odd k spins the other way, so neighbouring ribbons counter-rotate.
            double tilt = Math.toRadians(-60 + 20 * k + seed % 9), yaw = k * 1.7 + seed % 5, spin = t * (2.4 + 0.3 * k) * (k % 2 == 0 ? 1 : -1) + k;
            Vec3 ax = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
            Vec3 nrm = new Vec3(-Math.sin(yaw)*Math.sin(tilt), Math.cos(tilt), Math.cos(yaw)*Math.sin(tilt)).m_82541_(), ay = nrm.m_82537_(ax).m_82541_();
            // Orbit radius is 0.4 to 1.1 × radius and half-width 0.1 to 0.22 × radius, both fixed
            // per k.
            double r = radius * (0.75 + 0.35 * Math.sin(k * 2.3)), w = radius * (0.16 + 0.06 * Math.sin(k));
            // Each ribbon covers 0.3π to 0.9π of its circle.
            double arc = Math.PI * (0.6 + 0.3 * Math.sin(k * 1.1));
            int seg = 28;
            for (int i = 0; i < seg; i++) {
                double s0 = (double) i / seg, s1 = (i + 1.0) / seg;
                // The radius breathes ±25% along the ribbon and over time.
                double rr0 = r * (1 + 0.25*Math.sin(s0*4 + t*3 + k)), rr1 = r * (1 + 0.25*Math.sin(s1*4 + t*3 + k));
                Vec3 d0 = ax.m_82490_(Math.cos(spin+s0*arc)).m_82549_(ay.m_82490_(Math.sin(spin+s0*arc)));
                Vec3 d1 = ax.m_82490_(Math.cos(spin+s1*arc)).m_82549_(ay.m_82490_(Math.sin(spin+s1*arc)));
                double w0 = w * Math.pow(Math.sin(Math.PI*s0), 0.7), w1 = w * Math.pow(Math.sin(Math.PI*s1), 0.7);
                // Alpha is cut to zero wherever 0.4 + 0.6·sin(...) ≤ 0, that is where the sine is
                // −2/3 or less, which leaves gaps along the ribbon.
                float a0 = alpha * (float) (0.85 * Math.pow(Math.max(0, 0.4+0.6*Math.sin(s0*17 + k*3 + t*5)), 0.5));   // gaps + noise streaks
                float a1 = alpha * (float) (0.85 * Math.pow(Math.max(0, 0.4+0.6*Math.sin(s1*17 + k*3 + t*5)), 0.5));
                Vec3 p0 = c.m_82549_(d0.m_82490_(rr0)), p1 = c.m_82549_(d1.m_82490_(rr1));   // each blob rides its OWN breathing radius
                // Fixed colours rather than palette fields, one for the + edge and another for the
                // − edge.
                tri(b,f, p0.m_82549_(nrm.m_82490_(w0)),0xFFFF3A44,a0, p0.m_82546_(nrm.m_82490_(w0)),0xFF8A0612,a0, p1.m_82546_(nrm.m_82490_(w1)),0xFF8A0612,a1);
                tri(b,f, p0.m_82549_(nrm.m_82490_(w0)),0xFFFF3A44,a0, p1.m_82546_(nrm.m_82490_(w1)),0xFF8A0612,a1, p1.m_82549_(nrm.m_82490_(w1)),0xFFFF3A44,a1);
            }
        }
        end(b);
    }
    /** smoke blobs orbiting the core — faceted dark-red icospheres */
    static void smoke(Frame f, Vec3 c, double radius, double t, long seed, float alpha) {
        if (alpha < 0.02f) return;
        Mesh m = coarseMesh(); BufferBuilder b = begin();
        int n = 6;
        for (int k = 0; k < n; k++) {
            // Blob k orbits at angle k·1.05 + 0.6t and bobs in elevation within ±0.6 radians.
            double a = k * 1.05 + t * 0.6, el = Math.sin(k * 1.9 + t * 0.4) * 0.6;
            // Blob centres stay at distance radius from c.
            Vec3 center = c.m_82549_(new Vec3(Math.cos(a) * Math.cos(el), Math.sin(el), Math.sin(a) * Math.cos(el)).m_82490_(radius));
            // Each blob's size pulses between 0.3 and 0.6 × radius.
            double rr = radius * (0.45 + 0.15 * Math.sin(t * 2 + k));
            for (int[] tr : m.t()) for (int idx : tr) {
                Vec3 d = m.v().get(idx), q = center.m_82549_(d.m_82490_(rr));
                double facing = Math.abs(d.m_82526_(f.cam().m_82546_(q).m_82541_()));
                // A fixed colour; alpha is 45% of alpha face-on and falls off with facing^1.6
                // toward each edge.
                v(b, f, q, 0xFF4A0208, alpha * (float) (0.45 * Math.pow(facing, 1.6)));
            }
        }
        end(b);
    }

    /** generic blurry 3-D glow — a faceted disc billboarded at {@code c}, fading to its edge. */
    static void glow(Frame f, Vec3 c, double r, int col, float a) {
        // bs comes from cam − c, so the disc lies across the view direction.
        Vec3[] bs = basis(f.cam().m_82546_(c));
        BufferBuilder b = begin(); int n = 24;
        for (int i = 0; i < n; i++) {
            double a0 = i * Math.PI * 2 / n, a1 = (i + 1) * Math.PI * 2 / n;
            // 24 fan triangles, with alpha a at the centre and 0 at the rim, so opacity fades from
            // centre to edge through vertex interpolation.
            tri(b, f, c, col, a,
                c.m_82549_(bs[0].m_82490_(Math.cos(a0) * r)).m_82549_(bs[1].m_82490_(Math.sin(a0) * r)), col, 0f,
                c.m_82549_(bs[0].m_82490_(Math.cos(a1) * r)).m_82549_(bs[1].m_82490_(Math.sin(a1) * r)), col, 0f);
        }
        end(b);
    }

    /** closed blotchy outline around {@code c} in the (u, w) plane, filled as a fan. */
    static void lobed(BufferBuilder b, Frame f, Vec3 c, Vec3 u, Vec3 w, double r, double jag, double t, long seed, int col, float a) {
        // Writes into a buffer that the caller has begun and will end.
        int n = 120; Vec3 prev = null;
        // i runs up to n inclusive, and i % n maps the last step back to angle 0, so the final
        // triangle closes the fan onto the first edge point.
        for (int i = 0; i <= n; i++) {
            double ang = (i % n) * Math.PI * 2 / n;
            // The four sine weights sum to 1.16, so the radius stays within r·(1 ± 1.16·jag); for
            // jag = 0.32 that is about 0.63r to 1.37r.
            double e = 1 + jag * (0.5 * Math.sin(ang * 3 + seed + t * 2.1) + 0.3 * Math.sin(ang * 7 - seed * 2 - t * 3.7)
                    + 0.22 * Math.sin(ang * 17 + seed * 3 + t * 5.3) + 0.14 * Math.sin(ang * 31 - seed - t * 7.1));
            Vec3 q = c.m_82549_(u.m_82490_(Math.cos(ang) * r * e)).m_82549_(w.m_82490_(Math.sin(ang) * r * e));
            // The first point only seeds prev; each later point adds one triangle from the centre
            // c.
            if (prev != null) tri(b, f, c, col, a, prev, col, a, q, col, a);
            prev = q;
        }
    }

    /** disc in the bs[0]/bs[1] plane: solid centre out to rad[0], then colour/alpha bands between the radii. */
    static void softDisc(BufferBuilder b, Frame f, Vec3 c, Vec3[] bs, double[] rad, int[] col, float[] al) {
        // Also writes into the caller's buffer. rad, col and al must be the same length, since the
        // bands read index k + 1 up to rad.length − 1.
        int n = 48;
        for (int i = 0; i < n; i++) {
            double a0 = i * Math.PI * 2 / n, a1 = (i + 1) * Math.PI * 2 / n;
            Vec3 d0 = bs[0].m_82490_(Math.cos(a0)).m_82549_(bs[1].m_82490_(Math.sin(a0)));
            Vec3 d1 = bs[0].m_82490_(Math.cos(a1)).m_82549_(bs[1].m_82490_(Math.sin(a1)));
            // Inner fan: solid colour and alpha out to rad[0].
            tri(b, f, c, col[0], al[0], c.m_82549_(d0.m_82490_(rad[0])), col[0], al[0], c.m_82549_(d1.m_82490_(rad[0])), col[0], al[0]);
            // Each band blends colour and alpha from radius k to k + 1. animeCore passes radii
            // 0.72r, r and 1.3r with alphas a, a and 0, so its disc fades out beyond r.
            for (int k = 0; k + 1 < rad.length; k++) {
                Vec3 p0 = c.m_82549_(d0.m_82490_(rad[k])), p1 = c.m_82549_(d1.m_82490_(rad[k]));
                Vec3 q0 = c.m_82549_(d0.m_82490_(rad[k + 1])), q1 = c.m_82549_(d1.m_82490_(rad[k + 1]));
                tri(b, f, p0, col[k], al[k], q0, col[k + 1], al[k + 1], q1, col[k + 1], al[k + 1]);
                tri(b, f, p0, col[k], al[k], q1, col[k + 1], al[k + 1], p1, col[k], al[k]);
            }
        }
    }

    /** tapered spiral ribbon from radius r0 to r1, turning by {@code turn} radians with a slight wobble. */
    static void spiralArm(BufferBuilder b, Frame f, Vec3 c, Vec3[] bs, double a0, double r0, double r1, double turn, double w, double t, long seed, int col, float a) {
        // 23 samples make 22 quads; like lobed, it writes into a buffer the caller owns.
        int seg = 22; Vec3 prevIn = null, prevOut = null;
        for (int i = 0; i <= seg; i++) {
            double s = (double) i / seg;
            // The angle advances by turn over the arm, plus a ±0.25-radian wobble that moves with
            // t and differs per seed.
            double ang = a0 + turn * s + 0.25 * Math.sin(s * 7 + t * 3 + seed);
            // The radius moves linearly from r0 to r1.
            double r = r0 + (r1 - r0) * s;
            // Half-width is 0 at s = 0, peaks mid-arm and is 0 again from s ≈ 0.98, where min(1,
            // 1.02s) reaches 1; the factor (1 − 0.35s) narrows the outer part.
            double wi = w * Math.pow(Math.sin(Math.PI * Math.min(1.0, s * 1.02)), 0.8) * (1 - 0.35 * s);
            Vec3 d = bs[0].m_82490_(Math.cos(ang)).m_82549_(bs[1].m_82490_(Math.sin(ang)));
            // The inner and outer edges lie on either side of the centreline along the radius.
            Vec3 inner = c.m_82549_(d.m_82490_(r - wi)), outer = c.m_82549_(d.m_82490_(r + wi));
            if (prevIn != null) {
                // Two triangles per step join the previous pair of edge points to the new pair.
                tri(b, f, prevIn, col, a, prevOut, col, a, outer, col, a);
                tri(b, f, prevIn, col, a, outer, col, a, inner, col, a);
            }
            prevIn = inner; prevOut = outer;
        }
    }

    /** anime-style burst core: camera-facing spiral arms (blue under-layer, cyan, pale highlights) around a bright disc. */
    static void animeCore(Frame f, Vec3 c, double r, double t, long seed, float a) {
        // Every layer lies in the plane facing the camera.
        Vec3[] bs = basis(f.cam.m_82546_(c));
        BufferBuilder b = begin();
        // 20 arms drawn in two passes. Per-arm values come from hash(seed, i + offset), the
        // fractional part of a scaled sine, so the same seed and index always give the same value
        // in [0, 1).
        int arms = 20;
        for (int i = 0; i < arms; i++) {
            // Start angles are evenly spaced, rotate with t and get a per-arm jitter of up to 0.8
            // radians.
            double a0 = i * Math.PI * 2 / arms + t * 1.4 + hash(seed, i) * 0.8;
            // Length is 2.1r to 3.8r and turn 1.1 to 2.2 radians for each arm.
            double len = 2.1 + 1.7 * hash(seed, i + 30), turn = 1.1 + 1.1 * hash(seed, i + 60);
            // Under-layer: the same arms, 1.35× wider, in A_BLUE at 95% of a, written first so the
            // cyan arms are blended over them.
            spiralArm(b, f, c, bs, a0, r * 0.8, r * len, turn, r * (0.15 + 0.2 * hash(seed, i + 90)) * 1.35, t, seed + i, A_BLUE, 0.95f * a);
        }
        // The second pass recomputes the same a0, len and turn from hash, so the cyan arms line up
        // exactly over the blue ones.
        for (int i = 0; i < arms; i++) {
            double a0 = i * Math.PI * 2 / arms + t * 1.4 + hash(seed, i) * 0.8;
            double len = 2.1 + 1.7 * hash(seed, i + 30), turn = 1.1 + 1.1 * hash(seed, i + 60);
            spiralArm(b, f, c, bs, a0, r * 0.8, r * len, turn, r * (0.15 + 0.2 * hash(seed, i + 90)), t, seed + i, A_CYAN, a);
            // Even arms also get a thin pale highlight, 80% as long and turning 80% as far.
            if (i % 2 == 0) {
                spiralArm(b, f, c, bs, a0, r * 0.8, r * len * 0.8, turn * 0.8, r * (0.05 + 0.08 * hash(seed, i + 90)), t, seed + i, 0xFFC8FFF4, a);
            }
        }
        // The disc is written last, over the inner ends of the arms, which start at 0.8r.
        softDisc(b, f, c, bs, new double[]{r * 0.72, r * 1.0, r * 1.3}, new int[]{0xFFFFFAF0, 0xFFE8FFFF, A_CYAN}, new float[]{a, a, 0f});
        end(b);
    }

    /** 5 grey wind arcs tightening around the centre, each on its own fade cycle. */
    static void windBands(Frame f, Vec3 c, double R, double t, long seed, float a) {
        if (a < 0.02f) return;
        BufferBuilder b = begin();
        int seg = 26;
        for (int k = 0; k < 5; k++) {
            // Each band gets a fixed tilt of up to 2.4 radians and a yaw from hash, so the five
            // planes differ but stay the same for a given seed.
            double tilt = hash(seed, k) * 2.4, yaw = hash(seed, k + 10) * Math.PI * 2;
            // Cycles are 0.2 apart; the next lines use cyc both for alpha, sin(π·cyc), which is
            // zero at the cycle's ends, and for tightening.
            double cyc = (t * 0.6 + k / 5.0) % 1.0;
            Vec3 ax = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
            Vec3 nrm = new Vec3(-Math.sin(yaw)*Math.sin(tilt), Math.cos(tilt), Math.cos(yaw)*Math.sin(tilt)).m_82541_(), ay = nrm.m_82537_(ax).m_82541_();
            float al = a * (float) Math.sin(Math.PI * cyc);
            // The start angle is random per band and rotates with t at 2.6 radians per unit; each
            // band spans 2.6 radians.
            double start = hash(seed, k + 20) * 6.28 + t * 2.6;
            for (int i = 0; i < seg; i++) {
                double s0 = (double) i / seg, s1 = (i + 1.0) / seg;
                double an0 = start + s0 * 2.6, an1 = start + s1 * 2.6;
                // The radius runs from R(1.7 − 0.5·cyc) at the start to R(0.55 − 0.5·cyc) at the
                // end: at cyc = 0.5, from 1.45R down to 0.30R, so each band tightens as it fades.
                double ra0 = R * (1.7 - 1.15 * s0 - 0.5 * cyc), ra1 = R * (1.7 - 1.15 * s1 - 0.5 * cyc);   // spirals inward along the arc
                // Half-width reaches up to 0.2R and is zero at both ends.
                double wi0 = R * 0.2 * Math.pow(Math.sin(Math.PI * s0), 0.7), wi1 = R * 0.2 * Math.pow(Math.sin(Math.PI * s1), 0.7);
                Vec3 d0 = ax.m_82490_(Math.cos(an0)).m_82549_(ay.m_82490_(Math.sin(an0)));
                Vec3 d1 = ax.m_82490_(Math.cos(an1)).m_82549_(ay.m_82490_(Math.sin(an1)));
                // p0 and p1 are the inner and outer edges at s0, and p2 and p3 the outer and inner
                // edges at s1, so the two triangles form one quad.
                Vec3 p0 = c.m_82549_(d0.m_82490_(ra0 - wi0)), p1 = c.m_82549_(d0.m_82490_(ra0 + wi0));
                Vec3 p2 = c.m_82549_(d1.m_82490_(ra1 + wi1)), p3 = c.m_82549_(d1.m_82490_(ra1 - wi1));
                tri(b,f, p0,A_GREY,al, p1,A_GREY,al, p2,A_GREY,al);
                tri(b,f, p0,A_GREY,al, p2,A_GREY,al, p3,A_GREY,al);
            }
        }
        end(b);
    }

    /** ball of tumbling shards drawn toward the centre: 175 small pale shards with dark outlines, 45 big dark outer shards. */
    static void shardBall(Frame f, Vec3 c, double V, double t, long seed, double pull) {
        BufferBuilder b = begin();
        int[] pale = {0xFFDCE8FF, 0xFFB4C8F4, 0xFFFFFFFF, 0xFF7FA8F4, 0xFF2A70F0, A_BLUE};
        int[] dark = {0xFF6A5A52, 0xFF4A5470, 0xFF8A8FA8, 0xFF2A3350};
        // Indices 0 to 174 are small pale shards, and 175 to 219 the 45 big dark ones.
        for (int i = 0; i < 220; i++) {
            boolean big = i >= 175;
            // Four separate hash values per shard, with index offsets 300 apart.
            double h1 = hash(seed, i), h2 = hash(seed, i + 300), h3 = hash(seed, i + 600), h4 = hash(seed, i + 900);
            // Phase decreases with time; pull multiplies the speed by (1 + 5·pull), e.g. six times
            // faster at pull = 1.
            double ph = h4 - t * (0.16 + 0.2 * h1) * (1 + pull * 5);   // phase runs down → shards fall inward, faster with pull
            // Keeps only the fractional part, so the phase wraps from 0 back to just under 1 and
            // the shard reappears at the outside.
            ph -= Math.floor(ph);
            // Big shards stay in an outer shell from 0.75V to 1.35V. Small ones travel from 0.86V
            // at ph ≈ 1 to 0.06V at ph = 0, and the 1.6 power packs them toward the centre.
            double dist = big ? 0.75 + 0.6 * ph : Math.pow(ph, 1.6) * 0.8 + 0.06;
            double rr = V * dist;
            // Angular speed (0.6 + h3) is scaled by 1.3 − 0.6·dist, so inner shards orbit faster.
            double ang = h1 * Math.PI * 2 + t * (0.6 + h3) * (1.3 - dist * 0.6);
            // Elevation from asin(2·h2 − 1) spreads shards evenly over the sphere's area rather
            // than bunching them at the poles.
            double el = Math.asin(2 * h2 - 1);
            Vec3 d = new Vec3(Math.cos(el) * Math.cos(ang), Math.sin(el), Math.cos(el) * Math.sin(ang));
            Vec3 q = c.m_82549_(d.m_82490_(rr));
            // Big shards are 0.075V to 0.165V across, small ones 0.055V to 0.155V, with h3²
            // favouring the small end.
            double sz = V * (big ? 0.075 + 0.09 * h3 : 0.055 + 0.1 * h3 * h3);
            // Alpha stays at 1 for most of the cycle and ramps in only when ph > 6/7, just after a
            // shard wraps back to the outside.
            float a = (float) Math.min(1.0, (1 - ph) * 7);
            // Each shard tumbles with time, driven by its own hash values.
            Vec3[] bs = basis(new Vec3(Math.sin(h1 * 9 + t * 2.2), Math.cos(h2 * 9 + t * 1.7), Math.sin(h3 * 9 - t * 1.3)));
            // Four irregular corners around q give each shard its own quad shape.
            Vec3 p0 = q.m_82549_(bs[0].m_82490_(sz));
            Vec3 p1 = q.m_82549_(bs[1].m_82490_(sz * (0.5 + 0.5 * h2)));
            Vec3 p2 = q.m_82546_(bs[0].m_82490_(sz * (0.4 + 0.5 * h4)));
            Vec3 p3 = q.m_82546_(bs[1].m_82490_(sz * (0.5 + 0.6 * h1))).m_82549_(bs[0].m_82490_(sz * 0.2));
            // h3 × 3.99 and h3 × 5.99 stay below 4 and 6, so the index stays inside each array.
            int fill = big ? dark[(int) (h3 * 3.99)] : pale[(int) (h3 * 5.99)];
            // The outline is written before the fill in the same buffer, so the fill is blended
            // over it.
            if (!big) {                                   // dark outline: the same quad scaled up behind the shard
                // 1.22 pushes each corner 22% farther from q.
                double o = 1.22;
                Vec3 e0 = q.m_82549_(p0.m_82546_(q).m_82490_(o)), e1 = q.m_82549_(p1.m_82546_(q).m_82490_(o));
                Vec3 e2 = q.m_82549_(p2.m_82546_(q).m_82490_(o)), e3 = q.m_82549_(p3.m_82546_(q).m_82490_(o));
                int ed = 0xFF0A1A6A;
                tri(b,f, e0,ed,a, e1,ed,a, e2,ed,a);
                tri(b,f, e0,ed,a, e2,ed,a, e3,ed,a);
            }
            tri(b,f, p0,fill,a, p1,fill,a, p2,fill,a);
            tri(b,f, p0,fill,a, p2,fill,a, p3,fill,a);
        }
        end(b);
    }

    /** camera-facing grey dust blotches fading out as {@code u} goes 0 → 1. */
    static void greyDust(Frame f, Vec3 c, double r, double u, long seed) {
        // bs faces the camera, so the blotches lie flat toward the viewer.
        Vec3[] bs = basis(f.cam.m_82546_(c));
        BufferBuilder b = begin();
        float a = (float) (1 - u);
        // The result is 0.85·(1 − u)²: 0.85 at u = 0 and about 0.21 at u = 0.5.
        a *= a * 0.85f;
        for (int i = 0; i < 7; i++) {
            // Seven blotches at random angles within 0.65r of c; the next call gives each a radius
            // of 0.35r to 0.65r.
            double ang = hash(seed, i) * Math.PI * 2, rr = r * 0.65 * hash(seed, i + 30);
            Vec3 q = c.m_82549_(bs[0].m_82490_(Math.cos(ang) * rr)).m_82549_(bs[1].m_82490_(Math.sin(ang) * rr));
            // Jag 0.32 and a time of u·2 make the edges wriggle as u advances; even blotches use
            // A_GREY and odd ones a second fixed grey.
            lobed(b, f, q, bs[0], bs[1], r * (0.35 + 0.3 * hash(seed, i + 60)), 0.32, u * 2, seed + i, i % 2 == 0 ? A_GREY : 0xFF84849C, a);
        }
        end(b);
    }

    // ════════════════════════════════════════════════════════════════════════
    //  BLUE — drawn by BlueFx; the *Alt variants build it from the passes here.
    // ════════════════════════════════════════════════════════════════════════
    static void blueCharge(List<Runnable> alpha, List<Runnable> add, Frame f, LivingEntity p, float pt, float t, double k) {
        // Drawing is done by BlueFx.charge with f, p, pt, t and k.
        BlueFx.charge(f, p, pt, t, k);
    }

    static void blueOrb(List<Runnable> alpha, List<Runnable> add, Frame f,
                        Vec3 c0, ArrayDeque<Vec3> trail, float age, double time, int id, double scale) {
        // Drawing is done by BlueFx.orb with the frame, centre, age, time, id and scale.
        BlueFx.orb(f, c0, age, time, id, scale);
    }

    static void blueChargeAlt(List<Runnable> alpha, List<Runnable> add, Frame f, LivingEntity p, float pt, float t, double k) {
        // g0 runs from 0 to 1 over t = 0 to 20, and g eases it out: t = 10 gives g0 = 0.5 and g =
        // 0.75.
        float g0 = Mth.m_14036_(t / 20f, 0f, 1f), g = 1 - (1 - g0) * (1 - g0);   // ease-out growth
        // c and axis are computed once here and captured by every queued draw, so the draws use
        // this call's positions even though flush runs them later.
        Vec3 c = hand(p, pt), axis = p.m_20252_(pt);
        // R = (0.04 + 0.26g)·k: 0.04k at the start, 0.235k at t = 10 and 0.3k when fully grown;
        // time is t divided by 20.
        double R = (0.04 + 0.26 * g) * k, time = t / 20.0;
        // The entity id serves as the seed, so each entity's pattern differs from others but stays
        // the same from frame to frame.
        int id = p.m_19879_();
        // The galaxy's outer radius shrinks from 1.4k to 0.85k as g grows (0.9875k at g = 0.75).
        // Each draw is wrapped by in(0, …), so the blue palette is set at the moment flush runs
        // it.
        add.add(in(0, () -> galaxy(f, c, axis, (0.3 + 1.1 * (1 - g * 0.5)) * k, R, time, id)));
        // The sphere and its other passes begin once g0 exceeds 0.12, that is after t = 2.4;
        // before that only the galaxy shows.
        if (g0 > 0.12) {
            // The sphere goes into the alpha list, while inflow, rings and the core go into the
            // additive list, which flush draws after it.
            alpha.add(in(0, () -> vortexSphere(f, c, R, time, id)));
            add.add(in(0, () -> inflow(f, c, R, time, id, g)));
            add.add(in(0, () -> rings(f, c, R, time, id, g)));
            add.add(in(0, () -> whiteCore(f, c, R)));
        }
    }

    static void blueOrbAlt(List<Runnable> alpha, List<Runnable> add, Frame f,
                           Vec3 c, ArrayDeque<Vec3> trail, float age, double time, int id, double scale) {
        // Grows over the first 6 units of age: grow is 0.25 at age 0, about 0.81 at age 3 and 1
        // from age 6 on.
        double gr = Mth.m_14036_(age / 6f, 0f, 1f), grow = 0.25 + 0.75 * (1 - (1 - gr) * (1 - gr));
        // cu runs from 0 to 1 over ages FLY to FLY + 6, that is 50 to 56.
        double cu = Mth.m_14008_((age - FLY) / 6.0, 0.0, 1.0);
        // imp is 1 before FLY, then 1 − 0.88·cu² (0.78 at age 53), and 0 from IMP on.
        double imp = age < FLY ? 1.0 : age < IMP ? 1.0 - 0.88 * cu * cu : 0.0;   // collapses between FLY and IMP
        // From IMP on R is 0, so the check below stops drawing the orb itself.
        double R = 0.85 * scale * grow * imp;
        if (R > 0.01) {
            // trailTubes receives c as its head and draws nothing with fewer than three trail
            // points.
            alpha.add(in(0, () -> trailTubes(f, trail, c, R, time)));
            alpha.add(in(0, () -> vortexSphere(f, c, R, time, id)));
            // After FLY the inflow time runs ahead by up to 1.5 (cu² × 1.5), which speeds the
            // ribbons up as the orb collapses.
            double inT = age < FLY ? time : time + cu * cu * 1.5;
            // The inflow radius is held at 0.3 or more, so the ribbons stay visible while R
            // shrinks.
            add.add(in(0, () -> inflow(f, c, Math.max(R, 0.3), inT, id, 1f)));
            alpha.add(in(0, () -> swooshes(f, c, R, time, id)));
            add.add(in(0, () -> innerSwirl(f, c, R, time, id)));
            add.add(in(0, () -> rings(f, c, R, time, id, 1f)));
            add.add(in(0, () -> whiteCore(f, c, R)));
        }
        // The flash covers ages IMP − 1 up to IMP + 2 (55 to just under 58), with u going from 0
        // to 1 across it.
        if (age >= IMP - 1 && age < IMP + 2) {
            double u = (age - IMP + 1f) / 3f;
            // The radius grows from 0.25 to 0.75 while alpha falls from 1 to 0.
            add.add(in(0, () -> flash(f, c, 0.25 + 0.5 * u, (float) (1 - u))));
        }
        // The dissolve runs from IMP to END (56 to 74), with u = (age − 56)/18 covering 0 to just
        // under 1.
        if (age >= IMP && age < END) {
            double u = (age - IMP) / 18.0;
            // Queued as additive, like the flash.
            add.add(in(0, () -> dissolve(f, c, u, id)));
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    //  RED — drawn by RedFx.
    // ════════════════════════════════════════════════════════════════════════
    static void redCharge(List<Runnable> alpha, List<Runnable> add, Frame f, LivingEntity p, float pt, float t, double k) {
        // Drawing is done by RedFx.charge with f, p, pt, t and k.
        RedFx.charge(f, p, pt, t, k);
    }

    static void redOrb(List<Runnable> alpha, List<Runnable> add, Frame f,
                       Vec3 c, ArrayDeque<Vec3> trail, float age, float boom, int id, double k) {
        // Drawing is done by RedFx.orb with the frame, centre, age, boom, id and k.
        RedFx.orb(f, c, age, boom, id, k);
    }

    /** Hash → [0,1) for deterministic per-index variation. */
    private static double hash(long s, int i) { double x = Math.sin(s * 12.9898 + i * 78.233) * 43758.5453; return x - Math.floor(x); }

    // ════════════════════════════════════════════════════════════════════════
    //  PURPLE — drawn by PurpleFx.
    // ════════════════════════════════════════════════════════════════════════
    static void purpleCharge(List<Runnable> alpha, List<Runnable> add, Frame f, LivingEntity p, float pt, float t, double k) {
        // Drawing is done by PurpleFx.charge with f, p, pt, t and k.
        PurpleFx.charge(f, p, pt, t, k);
    }

    static void purpleOrb(List<Runnable> alpha, List<Runnable> add, Frame f,
                          Vec3 c, ArrayDeque<Vec3> trail, float age, double time, int id, double R) {
        // Drawing is done by PurpleFx.orb with the frame, centre, age, time, id and R.
        PurpleFx.orb(f, c, age, time, id, R);
    }

    static void flush(List<Runnable> alpha, List<Runnable> add) {
        // With nothing queued it returns at once, leaving both the render state and the current
        // palette untouched.
        if (alpha.isEmpty() && add.isEmpty()) return;
        // The shader is set once and serves both lists.
        RenderSystem.setShader(GameRenderer::m_172811_);
        // Culling is off so ribbons and discs show from both sides. Depth testing stays on, so
        // effects hide behind world geometry, but depth writes are off so overlapping translucent
        // layers do not block one another.
        RenderSystem.enableBlend(); RenderSystem.disableCull(); RenderSystem.enableDepthTest(); RenderSystem.depthMask(false);
        // Alpha-blended draws run first, in the order they were queued.
        RenderSystem.defaultBlendFunc(); alpha.forEach(Runnable::run);
        // The additive list follows with SRC_ALPHA, ONE, so glows add light on top of the
        // translucent layers already drawn.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE); add.forEach(Runnable::run);
        // Puts back default blending, depth writes and culling, and turns blending off for
        // whatever renders next.
        RenderSystem.defaultBlendFunc(); RenderSystem.depthMask(true); RenderSystem.enableCull(); RenderSystem.disableBlend();
        palette(0);    // back to BLUE defaults for every other effect / the next frame
    }

    // ── Unused composite parts for the Red/Purple charge and orb passes ──
    private static void purpleOrbOuterFlash(Frame f, Vec3 c, double R, double w) {
        flash(f, c, R * (1.0 + 3.0 * w) + 1.0, (float) (1.0 - w) * 0.8f);
    }
    private static void purpleOrbInnerFlash(Frame f, Vec3 c, double R, double w) {
        flash(f, c, R * (1.0 + 2.0 * w), (float) (1.0 - w) * 0.35f);
    }
    private static void purpleOrbCore(Frame f, Vec3 c, double R) { whiteCore(f, c, R); }
    private static void purpleOrbSwirl(Frame f, Vec3 c, double R, double time, int id) { innerSwirl(f, c, R, time, id); }
    private static void purpleOrbSphere(Frame f, Vec3 c, double R, double time, int id) { vortexSphere(f, c, R, time, id); }
    private static void purpleOrbTrail(Frame f, ArrayDeque<Vec3> trail, Vec3 c, double R, double time) {
        trailTubes(f, trail, c, R * 0.8, time);
    }

    private static void purpleChargeCore(Frame f, Vec3 c, double R) { whiteCore(f, c, R); }
    private static void purpleChargeSwirl(Frame f, Vec3 c, double R, double time, int id) { innerSwirl(f, c, R, time, id); }
    private static void purpleChargeSphere(Frame f, Vec3 c, double R, double time, int id) { vortexSphere(f, c, R, time, id); }
    private static void purpleChargeFlash(Frame f, Vec3 c, double w) {
        flash(f, c, 0.4 + 2.5 * w, (float) (1.0 - w) * 0.4f);
    }
    private static void purpleChargeRedWraps(Frame f, Vec3 red, double R, double time, int id) { wraps(f, red, R, time, id + 1, 0.6f); }
    private static void purpleChargeRedPlanet(Frame f, Vec3 red, double R, double time, int id) { planet(f, red, R, time, id + 1, 1.0f); }
    private static void purpleChargeBlueWraps(Frame f, Vec3 blue, double R, double time, int id) { wraps(f, blue, R, time, id, 0.6f); }
    private static void purpleChargeBluePlanet(Frame f, Vec3 blue, double R, double time, int id) { planet(f, blue, R, time, id, 1.0f); }

    private static void redOrbBlastWisps(Frame f, Vec3 c, double u, double k, float age, int id) {
        wisps(f, c, (1.2 + 9.0 * u) * k, age / 20.0, id, (float) (1.0 - u / 0.6));
    }
    private static void redOrbDust(Frame f, Vec3 c, double u, int id, double k) { dust(f, c, u, id, k); }
    private static void redOrbShockwave(Frame f, Vec3 c, double u, int id, double k) { shockwave(f, c, u, id, k); }
    private static void redOrbBlast(Frame f, Vec3 c, double u, double k) { blastSphere(f, c, u, k); }
    private static void redOrbFlash(Frame f, Vec3 c, double u, double k) {
        flash(f, c, (0.6 + 1.8 * u / 0.2) * k, (float) (1.0 - u / 0.2));
    }
    private static void redOrbWraps(Frame f, Vec3 c, double R, double time, int id) { wraps(f, c, R, time, id, 0.65f); }
    private static void redOrbPushWaves(Frame f, Vec3 c, double R, double time, int id) { pushWaves(f, c, R, time, id, 1.0f); }
    private static void redOrbPlanet(Frame f, Vec3 c, double R, double time, int id) { planet(f, c, R, time, id, 1.0f); }
    private static void redOrbSmoke(Frame f, Vec3 c, double R, double time, int id) { smoke(f, c, R * 2.2, time, id, 0.45f); }
    private static void redOrbWisps(Frame f, Vec3 c, double R, double time, int id) { wisps(f, c, R * 2.3, time, id, 0.9f); }
    private static void redOrbTrail(Frame f, ArrayDeque<Vec3> trail, Vec3 c, double R, double time) {
        trailTubes(f, trail, c, R * 1.6, time);
    }

    private static void redChargeWraps(Frame f, Vec3 c, double R, double time, int id, float g) { wraps(f, c, R, time, id, 0.6f * g); }
    private static void redChargePushWaves(Frame f, Vec3 c, double R, double time, int id, float g) { pushWaves(f, c, R, time, id, g); }
    private static void redChargePlanet(Frame f, Vec3 c, double R, double time, int id) { planet(f, c, R, time, id, 1.0f); }
    private static void redChargeWisps(Frame f, Vec3 c, float g, double k, double time, int id) {
        wisps(f, c, (0.35 + 0.75 * g) * k, time, id, g);
    }
    private static void redChargeSmoke(Frame f, Vec3 c, float g, double k, double time, int id) {
        smoke(f, c, (0.5 + 0.7 * g) * k, time, id, 0.5f * g);
    }
}
