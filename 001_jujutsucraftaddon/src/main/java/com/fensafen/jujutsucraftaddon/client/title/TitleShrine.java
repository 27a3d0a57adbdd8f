package com.fensafen.jujutsucraftaddon.client.title;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Title-screen backdrop: a two-storey shrine on stone terraces with tiled roofs and horns, flanked by
 * torii gates, rib arches, scattered bones and skulls. Built once into a static vertex buffer.
 */
final class TitleShrine {
    /**
     * Material ids are atlas cells decoded in quad(). They must stay within 0–3.
     */
    private static final int WOOD = 0, TILE = 1, BONE = 2, STONE = 3;

    // per-material vertex tints
    private static final float[] WOOD_C = {1.0f, 0.86f, 0.84f}, TILE_C = {1.0f, 0.90f, 0.92f},
        BONE_C = {0.62f, 0.56f, 0.50f}, STONE_C = {0.95f, 0.80f, 0.80f};

    private static VertexBuffer mesh;
    /**
     * Non-null only inside build(). Every primitive writes through it, so box/prism/quad must not
     * run outside build().
     */
    private static BufferBuilder buffer;
    /**
     * Shared transform applied by quad() and vtx(). skull() sets it and resets it to identity, so
     * anything emitted while it is set inherits that skull's placement.
     */
    private static final Matrix4f MODEL = new Matrix4f();
    private static final Vector3f POS = new Vector3f();
    private static final Vector3f NORMAL = new Vector3f();

    private TitleShrine() {}

    static void draw(Matrix4f view, Matrix4f projection) {
        // Built lazily on the first draw, and rebuilt whenever m_231230_ reports true.
        if (mesh == null || mesh.m_231230_()) {
            build();
        }
        RenderSystem.setShaderTexture(0, TitleGfx.textureId(TitleGfx.SHRINE));
        mesh.m_85921_();
        mesh.m_253207_(view, projection, GameRenderer.m_172820_());
        VertexBuffer.m_85931_();
    }

    private static void build() {
        buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        MODEL.identity();
        temple();
        gates();
        bones();
        mesh = new VertexBuffer(VertexBuffer.Usage.STATIC);
        mesh.m_85921_();
        mesh.m_231221_(buffer.m_231175_());
        VertexBuffer.m_85931_();
        // Dropping the builder makes any later primitive call fail immediately instead of writing
        // into a finished buffer.
        buffer = null;
    }

    // ── architecture ──────────────────────────────────────────────────────────────────────────────────────────

    private static void temple() {
        // stepped stone foundation: three terraces
        box(-7.2f, 0.00f, -5.2f, 7.2f, 0.32f, 5.2f, STONE, STONE_C);
        box(-6.4f, 0.32f, -4.5f, 6.4f, 0.62f, 4.5f, STONE, STONE_C);
        box(-5.7f, 0.62f, -3.9f, 5.7f, 0.92f, 3.9f, STONE, STONE_C);
        // broad stairs at the nearer (+z) face
        for (int s = 0; s < 4; s++) {
            // Step s=0 tops out at 0.32 between z 5.4 and 5.9. Step s=3 tops out at 0.77 between z
            // 3.9 and 4.4. Each 0.18 block overlaps the one below by 0.03.
            float top = 0.32f + s * 0.15f, z = 5.9f - s * 0.5f;
            box(-1.7f, top - 0.18f, z - 0.5f, 1.7f, top, z, STONE, STONE_C);
        }
        // crimson back wall of the hall
        box(-5.0f, 0.92f, -3.0f, 5.0f, 3.8f, -2.2f, WOOD, new float[]{0.28f, 0.10f, 0.10f});
        // pillars: front and back colonnades, then the two side rows
        for (int i = 0; i < 6; i++) {
            float x = -4.75f + i * 1.9f;
            pillar(x, 0.92f, 3.2f, 3.0f, 0.20f);
            pillar(x, 0.92f, -2.9f, 3.0f, 0.20f);
        }
        for (float z : new float[]{-3.2f, -1.1f, 1.1f, 3.2f}) {
            pillar(-5.2f, 0.92f, z, 3.0f, 0.18f);
            pillar(5.2f, 0.92f, z, 3.0f, 0.18f);
        }
        // entablature + rail
        box(-5.5f, 3.42f, 3.0f, 5.5f, 3.74f, 3.42f, WOOD, WOOD_C);
        box(-5.5f, 3.42f, -3.14f, 5.5f, 3.74f, -2.7f, WOOD, WOOD_C);
        box(-5.45f, 3.42f, -3.2f, -4.95f, 3.74f, 3.2f, WOOD, WOOD_C);
        box(4.95f, 3.42f, -3.2f, 5.45f, 3.74f, 3.2f, WOOD, WOOD_C);
        box(-5.3f, 1.12f, 3.1f, 5.3f, 1.26f, 3.3f, WOOD, WOOD_C);
        // pale finger bones rake down the face
        for (int i = 0; i < 13; i++) {
            float x = -4.2f + i * 0.7f, len = 0.50f + 0.42f * TitleGfx.hash(i + 700);
            prism(x, 3.44f, 3.46f, x, 3.44f - len, 3.50f, 0.13f, 0.012f, 5, BONE, BONE_C);
            if (i % 2 == 0) prism(x + 0.30f, 1.20f, 3.50f, x + 0.30f, 1.20f + len * 0.7f, 3.52f, 0.10f, 0.012f, 5, BONE, BONE_C);
        }
        // large skull over the entrance
        skull(0.0f, 4.10f, 4.85f, 1.15f, 0f);

        // second storey, smaller than the first
        roof(7.3f, 5.3f, 3.65f, 2.2f, 5.75f, 1.0f);
        box(-3.1f, 4.7f, -2.0f, 3.1f, 6.65f, 2.0f, WOOD, new float[]{0.42f, 0.16f, 0.14f});
        for (int i = 0; i < 5; i++) {
            float x = -2.9f + i * 1.45f;
            pillar(x, 5.0f, 2.1f, 1.65f, 0.13f);
            pillar(x, 5.0f, -2.1f, 1.65f, 0.13f);
        }
        box(-3.3f, 6.45f, -2.25f, 3.3f, 6.7f, 2.25f, WOOD, WOOD_C);

        // crown: tiered roof, ridge comb, horns rising over everything
        roof(4.9f, 3.6f, 6.65f, 1.7f, 8.1f, 0.8f);
        box(-1.85f, 8.02f, -0.14f, 1.85f, 8.34f, 0.14f, TILE, TILE_C);
        horn(1.6f, 8.2f, 0f, 1.0f, 3.2f, 3.2f, 0.42f);
        horn(-1.6f, 8.2f, 0f, -1.0f, 3.2f, 3.2f, 0.42f);
        horn(3.3f, 6.1f, 0f, 1.0f, 3.9f, 2.5f, 0.34f);
        horn(-3.3f, 6.1f, 0f, -1.0f, 3.9f, 2.5f, 0.34f);
        // corner bones at the tiers
        for (int sx = -1; sx <= 1; sx += 2) for (int sz = -1; sz <= 1; sz += 2) {
            float cx = sx * 7.3f, cz = sz * 5.3f;
            prism(cx, 4.32f, cz, cx + sx * 1.0f, 5.42f, cz + sz * 0.6f, 0.16f, 0.012f, 5, BONE, BONE_C);
            cx = sx * 4.9f; cz = sz * 3.6f;
            prism(cx, 7.20f, cz, cx + sx * 0.7f, 8.05f, cz + sz * 0.4f, 0.12f, 0.012f, 5, BONE, BONE_C);
        }

        // small skulls scattered on both sides in front of the hall
        for (int i = 0; i < 16; i++) {
            // Even i goes to the right, odd i to the left.
            float side = i % 2 == 0 ? 1f : -1f, mx = side * (2.2f + 3.6f * TitleGfx.hash(i + 40)), mz = 3.9f + 1.1f * TitleGfx.hash(i + 80);
            skull(mx, 0.45f + 0.3f * TitleGfx.hash(i + 90), mz, 0.26f + 0.16f * TitleGfx.hash(i + 120),
                side * (0.5f - TitleGfx.hash(i + 150)));
        }
    }

    private static void gates() {
        // one torii in front of the stairs, one off to the side
        torii(0.0f, 8.8f, 3.9f, 2.1f, 0.17f);
        torii(9.6f, 4.5f, 4.2f, 2.3f, 0.20f);
    }

    private static void bones() {
        // rib arches receding along z, standing upright like cage bars
        for (int k = 0; k < 7; k++) {
            float z = 6.4f - k * 2.0f, h = 7.5f - k * 0.25f; // height tapers slightly
            rib(1f, z, h);
            rib(-1f, z, h);
        }
        // bones sticking out of the ground on a wide ellipse around the shrine
        for (int i = 0; i < 44; i++) {
            // 6.2831855 is 2π. The radius is 8.5–16.5, stretched 1.2× in x and 0.7× in z, around z
            // = 2.
            float a = TitleGfx.hash(i + 200) * 6.2831855f, r = 8.5f + 8.0f * TitleGfx.hash(i + 240);
            float bx = Mth.m_14089_(a) * r * 1.2f, bz = 2.0f + Mth.m_14031_(a) * r * 0.7f;
            if (bx < -8f) bx = -8f + TitleGfx.hash(i + 290) * 4f; // pull far-left bones back in
            float h = 0.50f + 2.6f * TitleGfx.hash(i + 280) * TitleGfx.hash(i + 281), lean = (TitleGfx.hash(i + 320) - 0.5f) * 0.9f;
            prism(bx, 0f, bz, bx + lean, h, bz + lean * 0.4f, 0.09f + 0.10f * TitleGfx.hash(i + 330), 0.012f, 5, BONE, BONE_C);
        }
        // skulls on the ground in front
        for (int i = 0; i < 14; i++) {
            float sx = -7.5f + TitleGfx.hash(i + 400) * 20f, sz = 5.2f + 5.0f * TitleGfx.hash(i + 410);
            // Skulls within 2.2 of x=0 are pushed 2.4 outward, which keeps the stair approach
            // clear.
            if (Math.abs(sx) < 2.2f) sx += sx < 0 ? -2.4f : 2.4f; // keep the centre clear
            skull(sx, 0.14f, sz, 0.30f + 0.22f * TitleGfx.hash(i + 420), (TitleGfx.hash(i + 430) - 0.5f) * 2f);
        }
    }

    /**
     * One rib: rises from the ground at the given side and arcs inward toward the centre within a
     * single z plane, thick at the base and tapering to the tip.
     */
    private static void rib(float side, float z, float height) {
        int segs = 7;
        float px = side * 7.9f, py = 0f;
        for (int i = 1; i <= segs; i++) {
            float t = i / (float) segs;
            // At t=0 this equals side·7.9, matching the starting point. At t=1 it is about 6.1, so
            // the tip leans inward.
            float x = side * (7.9f + 1.9f * Mth.m_14031_(t * 2.6f) - 2.8f * t * t * t); // sweeping arc
            float y = height * t, rad = 0.30f * (1f - t * 0.85f); // stout base, taper to the tip
            prism(px, py, z, x, y, z, rad + 0.05f, rad, 6, BONE, BONE_C);
            px = x; py = y;
        }
    }

    /** A horn: bone rising with an outward arc and a gentle forward curl, thick root to needly tip. */
    private static void horn(float bx, float by, float bz, float side, float reach, float rise, float thick) {
        int segs = 8;
        float px = bx, py = by, pz = bz;
        for (int i = 1; i <= segs; i++) {
            float t = i / (float) segs;
            float x = bx + side * reach * Mth.m_14031_(t * 2.1f) * 0.92f;
            float y = by + rise * t * t;
            float z = bz + 0.35f * Mth.m_14031_(t * 3.1f);
            // pw nearly matches the previous segment's w, so joints stay closed. For thick 0.42:
            // the first segment runs 0.42 → 0.37, and the tip ends near 0.013.
            float w = thick * (1f - t * 0.97f), pw = thick * (1f - (t - 1f / segs) * 0.95f);
            prism(px, py, pz, x, y, z, pw, w, 7, BONE, BONE_C);
            px = x; py = y; pz = z;
        }
    }

    /** Pillar: round barrel on a square stone plinth. */
    private static void pillar(float x, float y, float z, float height, float radius) {
        prism(x, y, z, x, y + height, z, radius * 1.08f, radius, 8, WOOD, WOOD_C);
        box(x - radius * 1.5f, y, z - radius * 1.5f, x + radius * 1.5f, y + 0.14f, z + radius * 1.5f, STONE, STONE_C);
    }

    /** Shinto torii: twin posts, a straight tie beam and a top beam that bows upward at the ends. */
    private static void torii(float cx, float z, float height, float width, float radius) {
        // The top of each post is moved 0.14 inward, so the posts lean slightly toward each other.
        prism(cx - width, 0f, z, cx - width + 0.14f, height, z, radius * 1.18f, radius, 8, WOOD, WOOD_C);
        prism(cx + width, 0f, z, cx + width - 0.14f, height, z, radius * 1.18f, radius, 8, WOOD, WOOD_C);
        float reach = width + 0.95f;
        box(cx - reach * 0.96f, height * 0.78f, z - radius * 0.7f, cx + reach * 0.96f, height * 0.78f + 0.26f, z + radius * 0.7f, WOOD, WOOD_C);
        // sweeping kasagi curve overhead
        int segs = 8;
        for (int i = 0; i < segs; i++) {
            // segs/2 is integer division, so segs must be even. t runs from -1 to 1 in steps of
            // 0.25. The beam sits at height in the middle and at height + 0.30 at both ends.
            float t0 = -1f + i / (float) (segs / 2), t1 = t0 + 1f / (segs / 2);
            float y0 = height + 0.30f * t0 * t0, y1 = height + 0.30f * t1 * t1;
            prismFlat(cx + t0 * reach, y0, cx + t1 * reach, y1, z, 0.20f, radius * 1.05f);
        }
        // centre strut between the beams
        box(cx - 0.14f, height * 0.78f + 0.26f, z - radius * 0.5f, cx + 0.14f, height, z + radius * 0.5f, WOOD, WOOD_C);
    }

    // sloped bar between two heights (torii curve): top, front, back and bottom faces
    private static void prismFlat(float x0, float y0, float x1, float y1, float z, float half, float depth) {
        quad(x0, y0 + half, z + depth, x1, y1 + half, z + depth, x1, y1 + half, z - depth, x0, y0 + half, z - depth, 0, 1f, 0, 0, WOOD_C);
        // The bar extends half above the curve and only 0.2·half below it. Normals are
        // axis-aligned and ignore the slope.
        quad(x0, y0 - half * 0.2f, z + depth, x1, y1 - half * 0.2f, z + depth, x1, y1 + half, z + depth, x0, y0 + half, z + depth, 0, 0f, 1f, 0, WOOD_C);
        quad(x1, y1 - half * 0.2f, z - depth, x0, y0 - half * 0.2f, z - depth, x0, y0 + half, z - depth, x1, y1 + half, z - depth, 0, 0f, -1f, 0, WOOD_C);
        quad(x0, y0 - half * 0.2f, z - depth, x1, y1 - half * 0.2f, z - depth, x1, y1 - half * 0.2f, z + depth, x0, y0 - half * 0.2f, z + depth, 0, -1f, 0, 0, WOOD_C);
    }

    /**
     * A hipped pagoda roof: four grid patches from eave to ridge with a concave profile (shallow at the
     * eave, steep toward the ridge), eaves kicked upward toward the corners, plus a wooden fascia and
     * soffit along the eaves so the roof doesn't float.
     */
    private static void roof(float halfX, float halfZ, float eaveY, float halfRidge, float ridgeY, float kick) {
        int u = 10, v = 5;
        // One grid is reused for all four sides and fully rewritten each pass. It is indexed
        // i·(v+1)+j, giving 66 points.
        float[][] grid = new float[(u + 1) * (v + 1)][3];
        for (int side = 0; side < 4; side++) {
            // sides 0,1 run along X (long), 2,3 along Z (short)
            boolean longSide = side < 2;
            float sign = side % 2 == 0 ? 1f : -1f;
            for (int i = 0; i <= u; i++) {
                float along = -1f + 2f * i / u;
                for (int j = 0; j <= v; j++) {
                    float s = j / (float) v;
                    float ex, ez, ridgeX, ridgeZ;
                    // Long sides converge to a ridge line spanning ±halfRidge in x. Short sides
                    // converge to a single ridge end point, which gives a hipped shape.
                    if (longSide) { ex = along * halfX; ez = sign * halfZ; ridgeX = along * halfRidge; ridgeZ = 0f; }
                    else { ex = sign * halfX; ez = along * halfZ; ridgeX = sign * halfRidge; ridgeZ = 0f; }
                    // The eave-to-ridge rise follows s^1.8, so halfway up the slope (s = 0.5) only
                    // about 29% of the rise is reached.
                    float y = eaveY + (ridgeY - eaveY) * (float) Math.pow(s, 1.8f); // concave slope toward the ridge
                    // along^4 · (1 − s)^2 gives the full kick only at an eave corner (|along| = 1,
                    // s = 0). There is none mid-eave or at the ridge.
                    y += kick * along * along * along * along * (1f - s) * (1f - s); // upward kick, strongest at the corners
                    float[] p = grid[i * (v + 1) + j];
                    p[0] = ex + (ridgeX - ex) * s;
                    p[1] = y;
                    p[2] = ez + (ridgeZ - ez) * s;
                }
            }
            // tiles, then the wooden fascia and soffit under each eave segment
            float ox = longSide ? 0 : sign * 0.6f, oz = longSide ? sign * 0.6f : 0;
            for (int i = 0; i < u; i++) {
                for (int j = 0; j < v; j++) {
                    float[] a = grid[i * (v + 1) + j], b = grid[(i + 1) * (v + 1) + j],
                        c = grid[(i + 1) * (v + 1) + j + 1], d = grid[i * (v + 1) + j + 1];
                    quad(a[0], a[1], a[2], b[0], b[1], b[2], c[0], c[1], c[2], d[0], d[1], d[2], ox, 0.8f, oz, TILE, TILE_C);
                }
                float[] a = grid[i * (v + 1)], b = grid[(i + 1) * (v + 1)];
                float drop = 0.22f;
                quad(a[0], a[1] - drop, a[2], b[0], b[1] - drop, b[2], b[0], b[1], b[2], a[0], a[1], a[2], ox, 0f, oz, 0, new float[]{0.62f, 0.26f, 0.20f});
                // soffit
                float in = 0.72f;
                // The inner soffit edge scales x and z toward the origin by 0.72. This only lines
                // up because every roof is centred at x = z = 0.
                quad(a[0], a[1] - drop, a[2], b[0], b[1] - drop, b[2], b[0] * in, eaveY - 0.30f, b[2] * in, a[0] * in, eaveY - 0.30f, a[2] * in, 0, -1f, 0, 0, new float[]{0.30f, 0.10f, 0.09f});
            }
        }
    }

    /** A blocky skull: cranium + jaw, dark eye sockets and nasal cavity, and a row of teeth. */
    private static void skull(float x, float y, float z, float scale, float yaw) {
        // Skull geometry is modelled in unit space around the origin. yaw is in radians about Y.
        MODEL.identity().translate(x, y, z).rotateY(yaw).scale(scale);
        float[] dark = {0.10f, 0.04f, 0.04f};
        // cranium
        box(-0.50f, 0.10f, -0.50f, 0.50f, 0.92f, 0.50f, BONE, BONE_C);
        // jaw set back
        box(-0.34f, -0.26f, -0.30f, 0.34f, 0.10f, 0.50f, BONE, BONE_C);
        // eye sockets
        box(-0.36f, 0.26f, 0.50f, -0.08f, 0.60f, 0.53f, BONE, dark);
        box(0.08f, 0.26f, 0.50f, 0.36f, 0.60f, 0.53f, BONE, dark);
        // nasal cavity
        box(-0.05f, 0.06f, 0.50f, 0.05f, 0.24f, 0.53f, BONE, dark);
        // teeth
        for (int t = 0; t < 4; t++) {
            float tx = -0.26f + t * 0.18f;
            box(tx, -0.18f, 0.50f, tx + 0.10f, 0.08f, 0.53f, BONE, new float[]{0.72f, 0.62f, 0.50f});
        }
        // The reset stops later primitives from inheriting this skull's transform.
        MODEL.identity();
    }

    // ── primitives ────────────────────────────────────────────────────────────────────────────────────────────

    private static void box(float x0, float y0, float z0, float x1, float y1, float z1, int cell, float[] c) {
        // Corners run counterclockwise as seen from outside each face.
        quad(x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, 0, 0, 1, cell, c);
        quad(x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0, 0, 0, -1, cell, c);
        quad(x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1, 1, 0, 0, cell, c);
        quad(x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, -1, 0, 0, cell, c);
        quad(x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0, 0, 1, 0, cell, c);
        quad(x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, 0, -1, 0, cell, c);
    }

    /**
     * Tapered prism between two points, the cross-section a regular polygon with {@code sides} sides,
     * radius {@code ra} at the start and {@code rb} at the end. Degenerate (zero-length) segments are skipped.
     */
    private static void prism(float ax, float ay, float az, float bx, float by, float bz, float ra, float rb, int sides, int cell, float[] c) {
        float dx = bx - ax, dy = by - ay, dz = bz - az, len = Mth.m_14116_(dx * dx + dy * dy + dz * dz);
        // Returning here avoids dividing by a zero length.
        if (len < 1e-4f) return;
        dx /= len; dy /= len; dz /= len;
        float ux, uy, uz;
        // The helper axis must not be parallel to the segment. For near-vertical segments (|dy| >
        // 0.9), switch to X so the cross product below can't collapse to zero.
        if (Math.abs(dy) > 0.9f) { ux = 1f; uy = 0f; uz = 0f; } else { ux = 0f; uy = 1f; uz = 0f; }
        // a1 = up × d is perpendicular to the segment. With b1 below it forms the ring basis.
        float ax1 = uy * dz - uz * dy, ay1 = uz * dx - ux * dz, az1 = ux * dy - uy * dx;
        float alen = Mth.m_14116_(ax1 * ax1 + ay1 * ay1 + az1 * az1);
        ax1 /= alen; ay1 /= alen; az1 /= alen;
        float bx1 = dy * az1 - dz * ay1, by1 = dz * ax1 - dx * az1, bz1 = dx * ay1 - dy * ax1; // b = d × a1
        for (int i = 0; i < sides; i++) {
            float t0 = 6.2831855f * i / sides, t1 = 6.2831855f * (i + 1) / sides;
            float c0 = Mth.m_14089_(t0), s0 = Mth.m_14031_(t0), c1 = Mth.m_14089_(t1), s1 = Mth.m_14031_(t1);
            // Each side uses the normal at its mid-angle, so facets shade flat rather than smooth.
            float mid = (t0 + t1) * 0.5f, cm = Mth.m_14089_(mid), sm = Mth.m_14031_(mid);
            float nxn = ax1 * cm + bx1 * sm, nyn = ay1 * cm + by1 * sm, nzn = az1 * cm + bz1 * sm;
            quad(ax + ra * (ax1 * c0 + bx1 * s0), ay + ra * (ay1 * c0 + by1 * s0), az + ra * (az1 * c0 + bz1 * s0),
                ax + ra * (ax1 * c1 + bx1 * s1), ay + ra * (ay1 * c1 + by1 * s1), az + ra * (az1 * c1 + bz1 * s1),
                bx + rb * (ax1 * c1 + bx1 * s1), by + rb * (ay1 * c1 + by1 * s1), bz + rb * (az1 * c1 + bz1 * s1),
                bx + rb * (ax1 * c0 + bx1 * s0), by + rb * (ay1 * c0 + by1 * s0), bz + rb * (az1 * c0 + bz1 * s0),
                nxn, nyn, nzn, cell, c);
        }
    }

    private static void quad(float x0, float y0, float z0, float x1, float y1, float z1, float x2, float y2, float z2,
                             float x3, float y3, float z3, float nx, float ny, float nz, int cell, float[] c) {
        // The normal is normalized here, so callers may pass any non-zero vector, such as (ox,
        // 0.8, oz). A zero vector would produce NaN lighting.
        float nl = Mth.m_14116_(nx * nx + ny * ny + nz * nz);
        MODEL.transformDirection(NORMAL.set(nx / nl, ny / nl, nz / nl)).normalize();
        // Lighting is baked into vertex colour: a key light from the front and above, a rim light
        // from the right and behind, plus a dim reddish ambient base.
        float key = Math.max(0f, NORMAL.x * -0.35f + NORMAL.y * 0.62f + NORMAL.z * 0.70f),
            rim = Math.max(0f, NORMAL.x * 0.78f + NORMAL.y * 0.10f + NORMAL.z * -0.60f);
        float lr = 0.26f + key * 0.56f + rim * 0.50f, lg = 0.14f + key * 0.36f + rim * 0.05f, lb = 0.15f + key * 0.33f + rim * 0.04f;
        // Each cell is a quarter of a 2×2 atlas: bit 0 picks the column and bit 1 the row, so
        // STONE (3) maps to u and v 0.504–0.996. The 0.004 inset keeps filtering from sampling the
        // neighbouring cell.
        float u0 = (cell & 1) * 0.5f + 0.004f, u1 = (cell & 1) * 0.5f + 0.496f;
        float v0 = (cell >> 1) * 0.5f + 0.004f, v1 = (cell >> 1) * 0.5f + 0.496f;
        vtx(x0, y0, z0, u0, v1, c, lr, lg, lb);
        vtx(x1, y1, z1, u1, v1, c, lr, lg, lb);
        vtx(x2, y2, z2, u1, v0, c, lr, lg, lb);
        vtx(x3, y3, z3, u0, v0, c, lr, lg, lb);
    }

    private static void vtx(float x, float y, float z, float u, float v, float[] c, float lr, float lg, float lb) {
        // Effects use world-space height after MODEL. bounce is 1 at y=0, 0.5 at y=1.6 and 0 from
        // y=3.2. haze is 1 up to y=5, 0.85 at y=8, and bottoms out at 0.68 from y=11.4.
        MODEL.transformPosition(POS.set(x, y, z));
        float bounce = Math.max(0f, 1f - Math.max(0f, POS.y) / 3.2f), // red glow from below, fading with height
            haze = 1f - Math.min(0.32f, Math.max(0f, POS.y - 5f) * 0.05f); // darken the upper parts slightly
        buffer.m_5483_(POS.x, POS.y, POS.z).m_7421_(u, v).m_85950_(
            Math.min(1f, (c[0] * lr + bounce * 0.34f) * haze),
            Math.min(1f, (c[1] * lg + bounce * 0.035f) * haze),
            Math.min(1f, (c[2] * lb + bounce * 0.03f) * haze), 1f).m_5752_();
    }
}
