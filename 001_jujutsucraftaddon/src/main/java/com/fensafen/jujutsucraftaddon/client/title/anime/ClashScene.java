/*
 * Builds a layered title scene once and then draws it every frame. build() fills AnimeMesh
 * instances with generated geometry and uploads them to static VertexBuffers: three ribbon layers,
 * a shrine with skulls, bones and stones, a figure, and a full-screen quad. Positions are given in
 * a 1920 x 1080 design space, and at() and px() turn them into world points and lengths that land
 * on the same screen spot at any depth. draw() renders the buffers in a fixed order of shader
 * passes, each chosen by an integer Mode, and then lays the render target over the main
 * framebuffer. build() must run before draw(), because draw reads start and the uploaded buffers.
 */
package com.fensafen.jujutsucraftaddon.client.title.anime;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexBuffer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

/**
 * The "clash" title scene: a shrine, a field of bones, Gojo and spinning
 * ribbons, built once as meshes and drawn each frame through one shader.
 */
final class ClashScene {

    /**
     * FOV_DEG and TAN belong together: TAN is the tangent of half of 32 degrees. If one changes
     * without the other, at() no longer fills the view exactly.
     */
    private static final float FOV_DEG = 32f;
    /**
     * The view translates by -CAM, so world depth 0 sits 6 units in front of the camera. at() and
     * px() need a depth below 6 to get a positive scale.
     */
    private static final float CAM = 6f;
    private static final float TAN = (float) Math.tan(Math.toRadians(16.0));
    private static final float TWO_PI = (float) (Math.PI * 2);

    /** Sky tints that take turns on the beat. */
    private static final float[] BLUE = {0.40f, 0.52f, 0.92f};
    private static final float[] PURPLE = {0.62f, 0.26f, 0.90f};

    /**
     * Holds one buffer per ribbon layer, in layer order 0 to 2. draw() uses the list index to give
     * each layer its own spin speed.
     */
    private static final List<VertexBuffer> RIBBONS = new ArrayList<>();
    /**
     * Holds the shrine, skull, bone and stone meshes. draw() draws it as a filled pass and again
     * as a line pass.
     */
    private static VertexBuffer ink;
    private static VertexBuffer figure;
    private static VertexBuffer quad;
    /**
     * Running total that build() adds to. It is static and never reset, so a second build() call
     * would add three more ribbon layers and count them again.
     */
    private static int vertices;
    /**
     * Set from System.nanoTime() at the end of build(). draw() measures animation time in seconds
     * from this value.
     */
    private static long start;

    private ClashScene() {
    }

    /** Design space (1920 x 1080) to a world point that fills the view exactly. */
    private static float[] at(float sx, float sy, float depth) {
        // The scale is the visible half-height at this depth, (CAM - depth) * TAN, divided by 540
        // design pixels. Example: at depth 0, sy = 0 gives y = 6 * TAN, the top edge, and sx =
        // 1920 gives x = 960/540 of that, the right edge of a 16:9 view.
        float k = (CAM - depth) * TAN / 540f;
        return new float[]{(sx - 960f) * k, (540f - sy) * k, depth};
    }

    /** A design-space length measured at a depth comes out in world units. */
    private static float px(float length, float depth) {
        // Uses the same factor as at(), so a length drawn at a depth matches the points placed
        // there. Example: a length of 540 at depth 0 comes out as 6 * TAN, half the view height.
        return length * (CAM - depth) * TAN / 540f;
    }

    /** A repeatable [0,1) hash. */
    private static float hash(int n) {
        // Multiply and xor-shift rounds scramble the integer. The top 24 bits, divided by 2^24,
        // then give a value from 0 up to (2^24 - 1) / 2^24, which is always below 1. The same n
        // always gives the same value, so the scene comes out the same on every build.
        n *= 0x9E3779B1;
        n ^= n >>> 15;
        n *= 0x85EBCA77;
        n ^= n >>> 13;
        n *= 0xC2B2AE3D;
        n ^= n >>> 16;
        return (n >>> 8) / (float) (1 << 24);
    }

    /**
     * Clamps to [0,1] and then applies 3x^2 - 2x^3. Example: 0.5 maps to 0.5, and 0.25 maps to
     * 0.15625.
     */
    private static float smooth(float x) {
        x = Math.max(0f, Math.min(1f, x));
        return x * x * (3f - 2f * x);
    }

    /**
     * An unnormalised round bump: 1 at the origin and e^-1 at distance 1. Callers divide their
     * offsets by a width before passing them in.
     */
    private static float gauss(float x, float y) {
        return (float) Math.exp(-(x * x + y * y));
    }

    private static float sin(float a) {
        return (float) Math.sin(a);
    }

    private static float cos(float a) {
        return (float) Math.cos(a);
    }

    /**
     * Builds and uploads the meshes once.
     *
     * @return the vertex count
     */
    static int build() {
        // Three layers of ribbons at different depths.
        for (int layer = 0; layer < 3; layer++) {
            // Each ribbon layer gets its own mesh and upload, so draw() can rotate the layers
            // separately.
            AnimeMesh m = new AnimeMesh();
            ribbons(m, layer);
            vertices += m.vertices();
            RIBBONS.add(m.upload());
        }

        AnimeMesh shrine = new AnimeMesh();
        AnimeMesh gojo = new AnimeMesh();

        AnimeMesh q = new AnimeMesh();

        shrine(shrine);
        bones(shrine);
        gojo(gojo);
        // A full-screen quad for the final composite.
        GojoFigure.plane(q, -1f, 1f, -1f, 1f, 0f, 1f);

        // Upload happens only after every generator has filled its mesh.
        ink = shrine.upload();
        figure = gojo.upload();
        quad = q.upload();
        vertices += shrine.vertices() + gojo.vertices();
        // The clock starts once everything is uploaded, so the animation begins at t = 0 on the
        // first drawn frame.
        start = System.nanoTime();
        return vertices;
    }

    /* ----------------------------- ribbons ----------------------------- */

    private static void ribbons(AnimeMesh m, int layer) {
        // Magenta and blue appear twice each, so hash picks them twice as often as cyan or red.
        float[][] palette = {
                {0.86f, 0.06f, 0.95f}, {0.86f, 0.06f, 0.95f},
                {0.05f, 0.46f, 1.00f}, {0.05f, 0.46f, 1.00f},
                {0.10f, 0.80f, 0.98f}, {0.95f, 0.20f, 0.22f}
        };
        for (int i = 0; i < 70; i++) {
            // Seeds are layer * 1000 + i plus 0 to 6. With i below 70, the three layers draw
            // separate hash values.
            int id = layer * 1000 + i;
            float a0 = hash(id) * TWO_PI;
            // Squaring the hash pushes the radius toward the small end. Example: a hash of 0.5
            // gives 130 + 0.25 * 1700 = 555, not the midpoint 980.
            float r0 = 130f + hash(id + 1) * hash(id + 1) * 1700f;   // clustered near the centre
            float sweep = 0.22f + hash(id + 2) * 0.42f;
            float grow = 0.35f + hash(id + 3) * 0.35f;
            float z0 = -22f + layer * 3.5f;
            float half = 7f + r0 * 0.022f * (0.6f + hash(id + 4));
            int tint = (int) (hash(id + 5) * palette.length);
            // The red entry, index 5, is kept only when r0 <= 650. Wider arcs that roll red use
            // magenta instead.
            float[] c = palette[tint == 5 && r0 > 650 ? 0 : tint];
            float alpha = 0.55f + hash(id + 6) * 0.45f;

            // Along t the arc turns by sweep radians from a0 and widens by the factor 1 + grow.
            // Along s it spans a strip of width half * (1 + 0.7t), centred on the arc.
            m.grid(1, 16, false, (s, t, out) -> {
                float a = a0 + sweep * t;
                float r = r0 * (1f + grow * t);
                float side = (s - 0.5f) * half * (1f + t * 0.7f);
                // The side offset runs along (-sin a, cos a), at right angles to the radius. The
                // centre (1460, 190) is the point draw() spins the layers around.
                float x = 1460f + r * cos(a) - side * sin(a);
                float y = 190f + r * sin(a) + side * cos(a);

                // Depth rises with radius, so the outer parts of the arc sit slightly nearer the
                // camera. Example: r = 1000 adds 4.5 to z0.
                float[] p = at(x, y, z0 + r * 0.0045f);
                out[0] = p[0];
                out[1] = p[1];
                out[2] = p[2];
                // Slots 3 and 4 carry t and s, and slots 5 to 8 carry colour and alpha. World
                // meshes use slots 5 and 6 for light and ink instead.
                out[3] = t;
                out[4] = s;
                out[5] = c[0];
                out[6] = c[1];
                out[7] = c[2];
                out[8] = alpha;
            });
        }
    }

    /* ----------------------------- the shrine ----------------------------- */

    private static AnimeMesh.Tone paper(float light, float ink) {
        // Puts light and ink in the first two tone slots and zeros in the other two. The lambda
        // ignores s and phi, so the whole tube gets one tone.
        return (s, phi, o) -> {
            o[0] = light;
            o[1] = ink;
            o[2] = 0f;
            o[3] = 0f;
        };
    }

    /**
     * Adds a tube given in design space; the radii are scaled at the mean depth
     * of its points.
     */
    private static void tube(AnimeMesh m, float[][] px3, float[] rpx, int lines, int across,
                             float light, float ink) {
        // Each point keeps its own depth in at(), but every radius is scaled at the mean depth.
        // Example: points at -7, -7 and -7 give zm = -7, so a radius of 36 becomes px(36, -7).
        float[][] pts = new float[px3.length][];
        float[] radii = new float[rpx.length];
        float zm = 0f;
        for (int i = 0; i < px3.length; i++) {
            pts[i] = at(px3[i][0], px3[i][1], px3[i][2]);
            zm += px3[i][2] / px3.length;
        }
        for (int i = 0; i < rpx.length; i++) {
            radii[i] = px(rpx[i], zm);
        }
        // lines and across become the third and fourth entries of the four-value array passed to
        // AnimeMesh.tube.
        m.tube(pts, radii, new float[]{0f, 0f, 1f}, 1f, 2f, 20, 12,
                new float[]{0f, 0f, lines, across}, 0f, 0f, paper(light, ink));
    }

    /** An ellipsoid placed in design space. */
    private static void ball(AnimeMesh m, float sx, float sy, float z, float rx, float ry, float rz,
                             int mood, float light, float ink) {
        // A is the angle around the vertical axis and b runs from the top pole (b = 0, +ay) to the
        // bottom pole. mood sets how many times slot 3 repeats around the ball; the knob uses 16
        // for its stripes.
        float[] c = at(sx, sy, z);
        float ax = px(rx, z);
        float ay = px(ry, z);
        float az = px(rz, z);
        m.grid(16, 12, true, (s, t, o) -> {
            float a = s * TWO_PI;
            float b = t * (float) Math.PI;
            o[0] = c[0] + ax * sin(b) * sin(a);
            o[1] = c[1] + ay * cos(b);
            o[2] = c[2] + az * sin(b) * cos(a);
            o[3] = s * mood;
            o[4] = 0f;
            o[5] = light;
            o[6] = ink;
            o[7] = 0f;
            o[8] = 0f;
        });
    }

    /** A curved roof swept along the ridge line from a to b. */
    private static void roof(AnimeMesh m, float[] a, float[] b, float depth, float flare,
                             float eaveBelow, float sag, int tiles) {
        // t runs along the ridge from a to b, and s runs once around the cross section.
        m.grid(24, 44, true, (s, t, o) -> {
            float baseX = a[0] + (b[0] - a[0]) * t;
            float baseY = a[1] + (b[1] - a[1]) * t;
            float baseZ = a[2] + (b[2] - a[2]) * t;
            // fan is 0 at the middle of the ridge and 1 at both ends. Cubing it keeps the lift
            // near the ends: at t = 0.25 only 1/8 of sag is applied.
            float fan = Math.abs(t * 2f - 1f);
            float droop = sag * fan * fan * fan;                // the lift at the ends
            float eave = (t < 0.012f || t > 0.988f) ? 0f : 1f;  // the ends close onto the ridge

            float[] mid = at(baseX, baseY, baseZ);
            // Design y grows downward, so subtracting flare puts the apex above the ridge and
            // subtracting droop raises the eaves. depth is in world units, while flare, eaveBelow
            // and sag are in design pixels.
            float[] apex = at(baseX, baseY - flare, baseZ);
            float[] side1 = at(baseX, baseY + eaveBelow - droop, baseZ + depth);
            float[] side2 = at(baseX, baseY + eaveBelow - droop, baseZ - depth);
            float[] under = at(baseX, baseY + eaveBelow * 0.55f - droop * 0.6f, baseZ);

            // A four-sided cross section around the ridge.
            float[][] ring = {apex, side1, under, side2, apex};
            // s picks one of four edges of the ring, and f is the fraction along that edge.
            // Example: s = 0.6 gives f = 2.4, so i = 2 and the point lies 0.4 of the way from
            // under to side2. At s = 1 the min keeps i at 3, with f = 1, so ring[4] is the last
            // point read.
            float f = s * 4f;
            int i = Math.min(3, (int) f);
            f = f - i;

            for (int k = 0; k < 3; k++) {
                float shaped = ring[i][k] + (ring[i + 1][k] - ring[i][k]) * f;
                // When eave is 0 every point collapses onto mid, which closes both ends of the
                // roof.
                o[k] = mid[k] + (shaped - mid[k]) * eave;
            }
            o[3] = t * tiles;
            o[4] = 0f;
            // The two edges that touch the apex are shaded light (1, 0.62), and the two underside
            // edges are shaded dark (0.22, 0.35).
            boolean top = s < 0.25f || s > 0.75f;
            o[5] = top ? 1f : 0.22f;
            o[6] = top ? 0.62f : 0.35f;
            o[7] = 0f;
            o[8] = 0f;
        });
    }

    /**
     * Every x and y below is in design pixels, and every z is a world depth passed through at().
     */
    private static void shrine(AnimeMesh m) {
        // Two background masses.
        ball(m, 1400f, 730f, -8.4f, 190f, 215f, 60f, 1, 0.00f, 0.50f);
        ball(m, 1700f, 760f, -8.0f, 260f, 240f, 60f, 1, 0.00f, 0.50f);

        // Four upright posts.
        tube(m, new float[][]{{1205, 590, -7f}, {1195, 720, -7f}, {1205, 900, -7f}},
                new float[]{36, 30, 42}, 26, 0, 1f, 0.34f);
        tube(m, new float[][]{{1285, 610, -6.8f}, {1270, 740, -6.8f}, {1300, 900, -6.8f}},
                new float[]{30, 26, 36}, 22, 0, 1f, 0.30f);
        tube(m, new float[][]{{1560, 520, -6.2f}, {1548, 690, -6.2f}, {1570, 900, -6.2f}},
                new float[]{44, 38, 52}, 30, 0, 1f, 0.36f);
        tube(m, new float[][]{{1640, 500, -6.0f}, {1630, 690, -6.0f}, {1650, 900, -6.0f}},
                new float[]{32, 28, 40}, 20, 0, 1f, 0.30f);

        // Two arches.
        tube(m, new float[][]{{1250, 760, -6.6f}, {1275, 610, -6.6f}, {1410, 545, -6.6f},
                        {1520, 620, -6.6f}, {1535, 780, -6.6f}},
                new float[]{30, 42, 46, 42, 28}, 0, 46, 1f, 0.42f);
        tube(m, new float[][]{{1320, 800, -6.9f}, {1345, 660, -6.9f}, {1420, 620, -6.9f},
                        {1485, 670, -6.9f}, {1490, 810, -6.9f}},
                new float[]{16, 24, 26, 24, 14}, 0, 30, 1f, 0.34f);

        // Nine tapering spokes pointing in from a ring.
        for (int i = 0; i < 9; i++) {
            // Nine spoke roots sit on a circle of radius 118 around (1405, 700), at angles from
            // 3.4 to 6.0 radians. Each spoke runs 42% of the way toward a point just below that
            // centre and shrinks to radius 0.
            float u = i / 8f;
            float ang = 3.4f + u * 2.6f;
            float ax = 1405f + 118f * cos(ang);
            float ay = 700f + 118f * sin(ang);
            tube(m, new float[][]{
                            {ax, ay, -6.8f},
                            {ax + (1405f - ax) * 0.25f, ay + (720f - ay) * 0.25f, -6.8f},
                            {ax + (1405f - ax) * 0.42f, ay + (730f - ay) * 0.42f, -6.8f}
                    }, new float[]{13f, 10f, 0f},
                    6, 0, 1f, 0.55f);
        }

        tube(m, new float[][]{{1660, 620, -5.8f}, {1740, 545, -5.8f}, {1830, 590, -5.8f}, {1790, 690, -5.8f}},
                new float[]{44, 68, 62, 26}, 0, 40, 1f, 0.40f);

        // A long beam under the roofs.
        tube(m, new float[][]{{1060, 548, -7.6f}, {1400, 520, -6.6f}, {1880, 470, -5.4f}},
                new float[]{13, 18, 24}, 0, 90, 1f, 0.42f);

        // Two roofs.
        roof(m, new float[]{1010, 455, -8.6f}, new float[]{1850, 300, -4.8f},
                1.9f, 90f, 74f, 120f, 90);
        roof(m, new float[]{1360, 268, -7.0f}, new float[]{1700, 205, -5.6f},
                1.05f, 70f, 56f, 62f, 52);

        // Tapering curls.
        tube(m, new float[][]{{1090, 450, -7.8f}, {1012, 405, -7.8f}, {992, 340, -7.8f}, {1012, 298, -7.8f}},
                new float[]{26, 25, 12, 0}, 14, 0, 1f, 0.46f);
        tube(m, new float[][]{{1215, 425, -7.4f}, {1182, 390, -7.4f}, {1200, 340, -7.4f}, {1248, 314, -7.4f}},
                new float[]{20, 17, 8, 0}, 10, 0, 1f, 0.46f);
        tube(m, new float[][]{{1300, 345, -7.2f}, {1282, 315, -7.2f}, {1298, 285, -7.2f}, {1322, 275, -7.2f}},
                new float[]{13, 11, 5, 0}, 6, 0, 1f, 0.46f);
        tube(m, new float[][]{{1805, 425, -5.0f}, {1855, 405, -5.0f}, {1880, 365, -5.0f}, {1868, 318, -5.0f}},
                new float[]{20, 19, 9, 0}, 10, 0, 1f, 0.46f);
        tube(m, new float[][]{{1720, 245, -5.5f}, {1755, 180, -5.5f}, {1775, 135, -5.5f}, {1802, 98, -5.5f}},
                new float[]{23, 15, 8, 0}, 10, 0, 1f, 0.50f);
        ball(m, 1712, 232, -5.4f, 32, 26, 28, 16, 1f, 0.55f);   // the striped knob

        // A thin line and two small stones.
        tube(m, new float[][]{{885, 438, -8.7f}, {872, 470, -8.7f}, {858, 508, -8.7f}},
                new float[]{3, 3, 3}, 1, 0, 0f, 0.5f);
        ball(m, 842, 516, -8.7f, 24, 15, 20, 8, 1f, 0.72f);
        ball(m, 868, 532, -8.7f, 28, 17, 22, 8, 1f, 0.72f);

        // The sun, and a small dark disc in front of it.
        ball(m, 1480, 300, -5.9f, 42, 52, 34, 1, 1f, 1f);
        ball(m, 1452, 228, -5.9f, 15, 18, 15, 1, 0f, 0.5f);
    }

    /* --------------------------- skulls and bones --------------------------- */

    private static void bones(AnimeMesh m) {
        // Skulls scattered across the ground.
        for (int i = 0; i < 74; i++) {
            // Seeds 5000 and up stay clear of the ribbon, bone, stone and hair ranges. With i
            // below 74, id + 4 never reaches 6000.
            int id = 5000 + i;
            float a = hash(id);
            float b = hash(id + 1);
            // b drives the height on screen, the depth and the size together, so skulls lower on
            // screen are also nearer and larger. Example: a = 0.5 and b = 0.5 give x = 1380, y =
            // 1000, z = -3.5 and a size from 65 to 91.
            float x = 780 + a * 1200;
            float y = 830 + b * 270 + (1 - a) * 70;    // the near ground is covered deepest
            float z = -5f + b * 3.0f;
            float size = 44 + b * 42 + hash(id + 2) * 26;
            skull(m, x, y, z, size, (hash(id + 3) - 0.5f) * 2.1f, (hash(id + 4) - 0.5f) * 1.0f,
                    18 + (int) (b * 14));
        }
        // Curved bones rising from the field.
        for (int i = 0; i < 22; i++) {
            int id = 6000 + i;
            float x = 880 + hash(id) * 1080;
            float y = 950 + hash(id + 1) * 130;
            float z = -4.4f + hash(id + 2) * 2.0f;
            // The sign picks which way the bone curves, and the magnitude runs from 70 to 160
            // design pixels. The last of the four points swings back past the first line to form
            // the hook.
            float rise = (hash(id + 3) > 0.5f ? 1 : -1) * (70 + hash(id + 4) * 90);
            float height = 120 + hash(id + 5) * 190;
            tube(m, new float[][]{
                            {x, y, z},
                            {x + rise * 0.9f, y - height * 0.55f, z},
                            {x + rise * 0.45f, y - height, z},
                            {x - rise * 0.25f, y - height * 1.14f, z}
                    }, new float[]{18, 15, 9, 0},
                    9, 0, 1f, 0.5f);
        }
        // Lumpy stones in the foreground.
        for (int i = 0; i < 15; i++) {
            int id = 7000 + i;
            float x = 300 + hash(id) * 620;
            float y = 900 + hash(id + 1) * 170;
            float z = -1.4f - hash(id + 2) * 0.9f;
            float r = 54 + hash(id + 3) * 76;
            float[] c = at(x, y, z);
            float ax = px(r, z);
            float ay = px(r * 0.64f, z);
            float az = px(r * 0.8f, z);
            // A coarse ellipsoid whose radius is jittered per grid position.
            m.grid(7, 5, true, (s, t, o) -> {
                float a = s * TWO_PI;
                float b = t * (float) Math.PI;
                // Math.round returns an int. The % 7 maps s = 1 back to the same index as s = 0,
                // so the seam gets the same jitter. Each t row adds a multiple of 11, so rows draw
                // different hash values.
                float wob = 0.8f + 0.36f * hash(id + Math.round(s * 7) % 7 + 11 * Math.round(t * 5));
                o[0] = c[0] + ax * wob * sin(b) * sin(a);
                o[1] = c[1] + ay * wob * cos(b);
                o[2] = c[2] + az * wob * sin(b) * cos(a);
                o[3] = s * 9 + t * 7;
                o[4] = 0f;
                o[5] = 1f;
                o[6] = 0.55f;
                o[7] = 0f;
                o[8] = 0f;
            });
        }
    }

    /**
     * A skull: an egg-shaped sphere with the eye sockets and nose dented in and
     * drawn dark.
     */
    private static void skull(AnimeMesh m, float sx, float sy, float z, float size,
                              float yaw, float lift, int lines) {
        float[] c = at(sx, sy, z);
        float r = px(size, z);
        float cy = cos(yaw), sy2 = sin(yaw), cl = cos(lift), sl = sin(lift);
        m.grid(26, 20, true, (s, t, o) -> {
            // a is centred on the grid, so s = 0.5 gives a = 0 and faces +z, the front of the
            // face.
            float a = (s - 0.5f) * TWO_PI;
            float b = t * (float) Math.PI;
            float lx = sin(b) * sin(a);
            float ly = cos(b);
            float lz = sin(b) * cos(a);

            // Below ly = -0.15 the width narrows smoothly, by up to 34% at the bottom pole.
            // Example: ly = -1 gives smooth(1) = 1, so taper = 0.66.
            float taper = 1 - smooth((-ly - 0.15f) / 0.85f) * 0.34f;   // chin comes to a point
            lx *= taper * 0.86f;
            ly *= 1.08f;

            // Dent the eye sockets and the nose inward.
            float faceFront = smooth(lz * 3f);
            // Two bumps at lx = +/-0.34 form the sockets, and one narrow bump at ly = -0.40, below
            // them, forms the nose. At a socket centre eyes is close to 1, so lz sinks by 0.2.
            float eyes = Math.max(gauss((lx - 0.34f) / 0.19f, (ly + 0.04f) / 0.18f),
                    gauss((lx + 0.34f) / 0.19f, (ly + 0.04f) / 0.18f)) * faceFront;
            float nose = gauss(lx / 0.085f, (ly + 0.40f) / 0.12f) * faceFront;
            lz -= 0.20f * eyes + 0.10f * nose;

            // Yaw turns about the vertical axis first, then lift tilts about the x axis, applied
            // to the already yawed z.
            float rx = lx * cy + lz * sy2;
            float rz0 = -lx * sy2 + lz * cy;
            float ry = ly * cl - rz0 * sl;
            float rz = ly * sl + rz0 * cl;

            o[0] = c[0] + rx * r;
            o[1] = c[1] + ry * r;
            o[2] = c[2] + rz * r;
            o[3] = s * lines;
            o[4] = 0f;
            // Vertices where a dent is stronger than 0.42 get light 0, which draws the sockets and
            // the nose dark.
            o[5] = Math.max(eyes, nose) > 0.42f ? 0f : 1f;
            o[6] = 0.56f;
            o[7] = 0f;
            o[8] = 0f;
        });
    }

    /* -------------------------------- Gojo -------------------------------- */

    private static AnimeMesh.Tone flat(float light, float ink, float lit, float nape) {
        // The four tone values go in the order light, ink, lit, nape. The lambda ignores its first
        // two arguments.
        return (s, salt, o) -> {
            o[0] = light;
            o[1] = ink;
            o[2] = lit;
            o[3] = nape;
        };
    }

    private static void limb(AnimeMesh m, float[][] px3, float[] rpx, float[] front, float flat,
                             AnimeMesh.Tone tone) {
        float[][] pts = new float[px3.length][];
        float[] radii = new float[rpx.length];
        for (int i = 0; i < px3.length; i++) {
            pts[i] = at(px3[i][0], px3[i][1], px3[i][2]);
        }
        for (int i = 0; i < rpx.length; i++) {
            // Unlike tube(), each radius is scaled at its own point's depth. The index is clamped
            // to the last point if there are more radii than points.
            radii[i] = px(rpx[i], px3[Math.min(i, px3.length - 1)][2]);
        }
        m.tube(pts, radii, front, flat, 2f, 36, 26, new float[]{0.5f, 0.5f, 0, 0},
                0.1f, 0.1f, tone);
    }

    private static void crease(AnimeMesh m, float ax, float ay, float bx, float by, float cx, float cy, float z, float rpx) {
        // A radius of 0 at both ends and rpx in the middle gives a thin stroke that tapers to
        // points.
        limb(m, new float[][]{{ax, ay, z}, {bx, by, z}, {cx, cy, z}},
                new float[]{0, rpx, 0}, new float[]{0, 0, 1}, 0.5f, flat(0f, 0f, 0f, 0f));
    }

    private static void gojo(AnimeMesh m) {
        // The tones differ only in the last two values. The base hair mass uses (1, 0) and the
        // strands use (1, 0.5).
        AnimeMesh.Tone black = flat(0f, 0f, 1f, 1f);
        AnimeMesh.Tone white = flat(0f, 0f, 1f, 0.8f);
        AnimeMesh.Tone paper = flat(0f, 0f, 0f, 0f);

        float[] front = {0f, 0f, 1f};

        // The body.
        limb(m, new float[][]{{450, 590, -0.10f}, {300, 770, 0.35f}, {130, 930, 0.80f}, {40, 1160, 1.10f}},
                new float[]{205, 215, 150, 95}, front, 0.72f, black);
        limb(m, new float[][]{{590, 620, -0.10f}, {730, 760, 0.30f}, {860, 920, 0.60f}, {745, 1160, 0.95f}},
                new float[]{195, 190, 125, 88}, front, 0.72f, black);
        // collar
        limb(m, new float[][]{{265, 545, -0.20f}, {430, 545, -0.25f}, {640, 590, -0.20f}},
                new float[]{70, 120, 92}, front, 0.70f, black);

        // The folds: thin flat strokes laid over the cloth.
        float zf = 1.05f;
        crease(m, 265, 690, 340, 735, 430, 750, zf, 2.6f);
        crease(m, 340, 640, 470, 680, 610, 705, zf, 2.4f);
        crease(m, 200, 780, 245, 800, 300, 800, zf, 2.4f);
        crease(m, 150, 900, 190, 925, 250, 945, zf, 2.4f);
        crease(m, 640, 770, 700, 755, 780, 735, zf, 2.6f);
        crease(m, 640, 790, 640, 830, 660, 860, zf, 2.2f);
        crease(m, 490, 800, 560, 815, 640, 845, zf, 2.4f);
        crease(m, 755, 860, 800, 880, 840, 905, zf, 2.2f);
        crease(m, 270, 500, 330, 495, 400, 515, 0.45f, 2.2f);

        limb(m, new float[][]{{385, 520, -0.5f}, {440, 420, -0.65f}, {560, 310, -0.85f}}, new float[]{170, 205, 120}, front, 0.62f, paper);
        limb(m, new float[][]{{215, 365, -0.8f}, {430, 325, -0.85f}, {720, 385, -0.8f}}, new float[]{42, 96, 62}, front, 0.70f, paper);
        // arms and hands
        limb(m, new float[][]{{188, 372, -0.55f}, {112, 430, -0.5f}, {100, 515, -0.42f}, {110, 600, -0.34f}},
                new float[]{42, 42, 37, 28}, front, 1.0f, white);
        limb(m, new float[][]{{105, 618, -0.32f}, {130, 660, -0.3f}, {130, 690, -0.3f}},
                new float[]{30, 40, 28}, front, 0.75f, white);
        for (int i = 0; i < 4; i++) {
            limb(m, new float[][]{{96 + i * 19, 672, -0.26f}, {97 + i * 19, 694, -0.24f}, {99 + i * 19, 722, -0.27f}},
                    new float[]{9, 9, 6}, front, 1.0f, white);
        }
        limb(m, new float[][]{{625, 420, -0.7f}, {690, 460, -0.68f}, {748, 490, -0.62f}},
                new float[]{20, 40, 30}, front, 1.0f, white);
        limb(m, new float[][]{{752, 480, -0.62f}, {725, 410, -0.72f}, {694, 348, -0.82f}},
                new float[]{30, 34, 22}, front, 1.0f, white);
        limb(m, new float[][]{{692, 356, -0.82f}, {684, 325, -0.86f}, {678, 302, -0.88f}},
                new float[]{18, 26, 18}, front, 0.6f, white);
        for (int i = 0; i < 4; i++) {
            limb(m, new float[][]{{660 + i * 11, 310, -0.9f}, {659 + i * 11, 290, -0.91f},
                            {656 + i * 10, 266 + i * 3, -0.93f}},
                    new float[]{6, 6, 4}, front, 1.0f, white);
        }

        // Head.
        limb(m, new float[][]{{520, 330, -1.05f}, {560, 280, -1.15f}, {575, 245, -1.20f}},
                new float[]{46, 40, 40}, front, 0.80f, paper);
        // Hair: a base mass, then strands fanning out around it.
        limb(m, new float[][]{{565, 262, -1.25f}, {560, 215, -1.3f}, {555, 180, -1.35f}},
                new float[]{50, 64, 42}, front, 0.9f, flat(0f, 0f, 1f, 0f));
        for (int i = 0; i < 46; i++) {
            // Angles run from 0.86 pi to 2.04 pi. Between pi and 2 pi the sine is negative, so
            // those strands rise on screen. Example: a hash of 0.5 gives 1.45 pi, about 261
            // degrees, which points almost straight up and slightly left.
            float ang = (float) Math.PI * (0.86f + hash(8000 + i) * 1.18f);
            float len = 72 + hash(8100 + i) * 56;
            float wBase = 13 + hash(8200 + i) * 9;
            // Each strand roots on an ellipse of 34 by 40 around (558, 208) and runs outward along
            // the same angle, with its rise scaled by 0.9.
            float rx = 558 + 34 * cos(ang);
            float ry = 208 + 40 * sin(ang);
            float ex = rx + len * cos(ang);
            float ey = ry + len * sin(ang) * 0.9f;
            float z = -1.32f + hash(8300 + i) * 0.22f;
            limb(m, new float[][]{{rx, ry, z},
                            {(rx + ex) * 0.5f, (ry + ey) * 0.5f, z},
                            {ex, ey, z}},
                    new float[]{wBase, wBase * 0.72f, 0}, front, 0.42f, flat(0f, 0f, 1f, 0.5f));
        }
    }

    /* ------------------------------- drawing ------------------------------- */

    /**
     * Draws the scene into the currently bound target, then composites that
     * target onto the main framebuffer.
     */
    static void draw(ShaderInstance shader, TextureTarget target, int w, int h, float camYaw, float camPitch) {
        // Seconds since build(), which drive the sway, the beat and the ribbon spin.
        float t = (System.nanoTime() - start) / 1e9f;

        // The near plane at 0.3 and the far plane at 120 cover the deepest ribbons, about 28 units
        // from the camera.
        Matrix4f proj = new Matrix4f().perspective((float) Math.toRadians(FOV_DEG), w / (float) h, 0.3f, 120f);
        // The incoming camera angles are damped to 32%, and a slow sine adds up to 1.3 degrees of
        // yaw and 0.5 degrees of pitch. Both results are in degrees.
        float yaw = (camYaw * 0.32f) + sin(t * 0.31f) * 1.3f;      // the look sways a little by itself
        float pitch = (camPitch * 0.32f) + sin(t * 0.23f) * 0.5f;
        // With the translate by -3 before the rotation and the translate by +3 after it, the
        // rotation pivots on world z = -3. Points at that depth stay still while nearer and
        // farther layers shift in opposite directions.
        Matrix4f view = new Matrix4f()
                .translate(0f, 0f, -CAM)
                .translate(0f, 0f, -3f)                             // pivot sits behind the screen plane
                .rotateX((float) Math.toRadians(pitch)).rotateY((float) Math.toRadians(yaw))
                .translate(0f, 0f, 3f);

        // The design-space size is passed under the name Viewport, so pixel-based values such as
        // InkPx and RimPx sit in the same 1920 x 1080 frame.
        shader.m_173356_("Viewport").m_7971_(1920f, 1080f);
        shader.m_173356_("Ink").m_5889_(0.012f, 0.000f, 0.030f);
        shader.m_173356_("Pale").m_5889_(0.90f, 0.86f, 1.00f);
        shader.m_173356_("LightDir").m_5889_(-0.32f, 0.62f, 0.72f);
        shader.m_173356_("RimDir").m_7971_(1f, -0.12f);

        // The tint switches to purple for part of every 1.15 second beat.
        float beat = t % 1.15f;
        // Both bounds are strict, so purple shows for 0.3 s of each 1.15 s beat. Example: t = 1.8
        // gives beat 0.65 and purple, while t = 2.0 gives beat 0.85 and blue.
        float[] tint = (beat > 0.55f && beat < 0.85f) ? PURPLE : BLUE;
        shader.m_173356_("Tint").m_5889_(tint[0], tint[1], tint[2]);

        // Ribbons, roof ends and tapered tubes are seen from both sides, so back faces must not be
        // culled.
        RenderSystem.disableCull();

        // The ribbons first: additive, behind everything.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        // Colour is added as src * srcAlpha + dst, and the destination alpha is kept unchanged.
        // The order of overlapping ribbons therefore does not matter, and no depth test is needed.
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE, GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE);
        mode(shader, 9);
        // Only x and y are used. They give the axis, parallel to z, that each layer turns around:
        // where design point (1460, 190) lands at depth -20.
        float[] c = at(1460f, 190f, -20f);
        for (int l = 0; l < RIBBONS.size(); l++) {
            // Rotating about that axis before view is applied makes each layer turn in place. The
            // speeds are 0.10, 0.15 and 0.20 radians per second for layers 0 to 2.
            Matrix4f spin = new Matrix4f(view).translate(c[0], c[1], 0f)
                    .rotateZ(t * (0.10f + l * 0.05f))
                    .translate(-c[0], -c[1], 0f);
            vb(shader, RIBBONS.get(l), spin, proj);
        }
        RenderSystem.disableBlend();

        // The world: opaque, with depth.
        RenderSystem.enableDepthTest();
        // LEQUAL lets later passes over the same buffers pass at equal depth. With LESS, the line
        // and rim passes would fail against their own fill.
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(true);
        mode(shader, 6);
        // The two filled passes come first so that depth holds the final surfaces before any line
        // pass runs.
        vb(shader, ink, view, proj);
        mode(shader, 7);
        vb(shader, figure, view, proj);

        // Ink lines, tested against the depth already written but not writing their own.
        RenderSystem.depthMask(false);
        // Line width for the shrine pass. The figure's outline is set wider, to 3.4, before its
        // own pass.
        shader.m_173356_("InkPx").m_5985_(2.3f);
        mode(shader, 1);
        vb(shader, ink, view, proj);

        // A rim on the figure.
        shader.m_173356_("RimPx").m_5985_(7f);
        mode(shader, 2);
        vb(shader, figure, view, proj);
        // An ink outline around the figure.
        shader.m_173356_("InkPx").m_5985_(3.4f);
        mode(shader, 1);
        vb(shader, figure, view, proj);
        // Depth writes are turned back on here, because the composite and later client drawing
        // expect them.
        RenderSystem.depthMask(true);
        RenderSystem.disableDepthTest();

        // Back to the main framebuffer and lay the rendered target over it.
        Minecraft.m_91087_().m_91385_().m_83947_(true);
        // Sampler 0 gets the render target's texture for the composite pass and is cleared
        // afterwards, so later draws do not sample it.
        RenderSystem.setShaderTexture(0, target.m_83975_());
        mode(shader, 8);
        // With identity view and projection the quad's -1..1 coordinates are clip space, so it
        // covers the whole screen.
        vb(shader, quad, new Matrix4f(), new Matrix4f());
        RenderSystem.setShaderTexture(0, 0);

        // Blending, the depth test and culling are put back to their defaults so that the rest of
        // the frame is not affected by this scene's state.
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
    }

    private static void mode(ShaderInstance shader, int m) {
        // Mode stays set on the shader between draws, so every pass must set it before drawing.
        shader.m_173356_("Mode").m_142617_(m);
    }

    private static void vb(ShaderInstance shader, VertexBuffer vb, Matrix4f view, Matrix4f proj) {
        // Each draw is wrapped between the buffer's own call and the static VertexBuffer call that
        // follows, with the given matrices and shader.
        vb.m_85921_();
        vb.m_253207_(view, proj, shader);
        VertexBuffer.m_85931_();
    }
}
