/*
 * Builds the procedural meshes for one anime-style frame of the character: head, ear, hair spikes,
 * torso, neck, arm and sleeve, hand, plus a sky arc and flat quads. Most points are given as frame
 * pixels plus a depth, and at() turns them into camera space, so a shape lines up with the frame
 * whatever its depth. Head, ear and hair are built in a local unit head space and mapped through
 * the shared static HEAD matrix and scratch vector V. setupHead() must therefore run before head,
 * ear or hair. Grid callbacks fill position (0-2), UV (3-4), colour (5-7) and a per-vertex value
 * at 8; tubes take a Tone that fills RGBA.
 */
package com.fensafen.jujutsucraftaddon.client.title.anime;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Процедурная фигура Годзё: меши головы, ушей, волос, торса, рук и фона. Все точки задаются в пикселях
 * кадра и переводятся в пространство камеры через at().
 */
final class GojoFigure {

    /** Вертикальный FOV камеры в градусах и дистанция до камеры. */
    static final float FOV_DEG = 26.0f;
    /**
     * at() scales by (CAM_DIST - z), so every depth passed to it must stay below this distance;
     * the largest used here is 0.95.
     */
    static final float CAM_DIST = 4.33f;
    /**
     * Tangent of the half vertical FOV, about 0.2309. Dividing by the 540 px half-height gives
     * camera units per pixel at a given depth.
     */
    static final float TAN = (float) Math.tan(Math.toRadians(FOV_DEG * 0.5f));
    static final float[] PIVOT = {0.65f, 0.35f, -0.10f};

    // ===== UV-прямоугольники атласа (u, v, w, h) =====
    static final float[] A_INDEX = {0.00f, 0.00f, 0.125f, 0.25f}; // указательный
    static final float[] A_MIDDLE = {0.125f, 0.00f, 0.125f, 0.25f}; // средний
    static final float[] A_RING = {0.25f, 0.00f, 0.125f, 0.25f}; // безымянный
    static final float[] A_PINKY = {0.375f, 0.00f, 0.125f, 0.25f}; // мизинец
    static final float[] A_THUMB = {0.50f, 0.00f, 0.125f, 0.25f}; // большой
    static final float[] A_PALM = {0.00f, 0.25f, 0.25f, 0.25f};
    static final float[] A_ARM = {0.25f, 0.25f, 0.50f, 0.25f};
    static final float[] A_NECK = {0.00f, 0.50f, 0.50f, 0.25f};
    static final float[] A_EAR = {0.50f, 0.50f, 0.125f, 0.125f};
    /**
     * Near-zero rect for parts that only need flat colour. body() copies its u and v straight into
     * every vertex.
     */
    static final float[] A_BLANK = {0.97f, 0.97f, 0.001f, 0.001f};

    private GojoFigure() {}

    /** Экранная точка (sx, sy) относительно центра кадра (960, 540) на глубине z → координаты камеры. */
    static float[] at(float sx, float sy, float z) {
        // Example: at z = 0, k = 4.33 * 0.2309 / 540 ≈ 0.00185, so a point 540 px above centre
        // lands about 1.0 unit up.
        float k = (CAM_DIST - z) * TAN / 540.0f;
        return new float[]{(sx - 960.0f) * k, (540.0f - sy) * k, z};
    }

    // ===== Голова: локальное пространство головы → мировое через матрицу HEAD =====
    private static final Matrix4f HEAD = new Matrix4f();
    /**
     * JOML post-multiplies, so a head-space point is scaled first, then rotated about X, Y and Z,
     * then moved to the centre at pixel (1336, 160), depth -0.10.
     */
    static void setupHead() {
        float[] c = at(1336.0f, 160.0f, -0.10f);
        HEAD.identity().translate(c[0], c[1], c[2])
                .rotateZ((float) Math.toRadians(-15.7f))
                .rotateY((float) Math.toRadians(-40.0))
                .rotateX((float) Math.toRadians(29.3f))
                .scale(0.946f);
    }
    /**
     * Scratch vector shared by every headPoint call, so calls must not overlap.
     */
    private static final Vector3f V = new Vector3f();
    /**
     * Writes the transformed point into out and keeps no reference to it, so callers can reuse one
     * output array.
     */
    static void headPoint(float x, float y, float z, float[] out) {
        V.set(x, y, z); HEAD.transformPosition(V); out[0] = V.x; out[1] = V.y; out[2] = V.z;
    }

    /** Профиль головы по высоте y: {y, полуширина по x, глубина спереди, глубина сзади}. */
    private static final float[][] HEAD_TABLE = {
            {1.00f, 0.03f, 0.03f, 0.03f}, {0.94f, 0.30f, 0.34f, 0.40f}, {0.80f, 0.52f, 0.56f, 0.66f},
            {0.55f, 0.70f, 0.68f, 0.82f}, {0.25f, 0.78f, 0.72f, 0.90f}, {0.00f, 0.79f, 0.72f, 0.88f},
            {-0.20f, 0.76f, 0.72f, 0.80f}, {-0.40f, 0.69f, 0.72f, 0.62f}, {-0.60f, 0.53f, 0.70f, 0.36f},
            {-0.75f, 0.38f, 0.68f, 0.10f}, {-0.88f, 0.24f, 0.66f, -0.20f}, {-0.96f, 0.12f, 0.63f, -0.42f},
            {-1.00f, 0.03f, 0.58f, -0.52f}};
    /**
     * Rows run from y = 1 down to -1. The loop finds the first row i at or below y, and the
     * fraction f places y between rows i-1 and i. Example: y = 0.90 gives i = 2 and f = (0.90 -
     * 0.80) / 0.14 ≈ 0.714, so pos ≈ 1.286. The chosen column is then sampled by AnimeMesh.catmull
     * at pos / 12 ≈ 0.107.
     */
    private static float table(int col, float y) {
        for (int i = 1; i < HEAD_TABLE.length; i++) {
            if (y >= HEAD_TABLE[i][0]) {
                float[] a = HEAD_TABLE[i - 1], b = HEAD_TABLE[i];
                float f = (y - b[0]) / (a[0] - b[0]);
                float[] line = new float[HEAD_TABLE.length];
                for (int k = 0; k < line.length; k++) line[k] = HEAD_TABLE[k][col];
                float pos = (i - f);
                return AnimeMesh.catmull(line, pos / (HEAD_TABLE.length - 1));
            }
        }
        // Reached only when y is below -1.00, which then takes the last row's value.
        return HEAD_TABLE[HEAD_TABLE.length - 1][col];
    }
    /**
     * Unit bump with peak 1 at (0, 0); callers pre-divide offsets by the bump's width.
     */
    private static float gauss(float a, float b) { return (float) Math.exp(-(a * a + b * b)); }

    /**
     * Each height y is an ellipse-like ring with half-width a along x. The front half (cos > 0)
     * and back half use separate depths, so the back of the skull can be deeper or even negative.
     */
    static void headSurface(float theta, float y, float[] p) {
        float a = table(1, y);
        float front = table(2, y), back = table(3, y);
        float sin = (float) Math.sin(theta), cos = (float) Math.cos(theta);
        float x = a * sin;
        float z = cos > 0 ? front * cos : back * cos;
        if (cos > 0) {
            // рельеф лица: сумма гауссовых бугров и впадин на передней половине
            float fx = sin, ax = Math.abs(fx);
            // Each term is amplitude * gauss(offset / width) in (|sin θ|, y). Negative terms carve
            // hollows and positive ones raise bumps; the 0.10 term is a narrow ridge on the centre
            // line near y = -0.49.
            z -= 0.055f * gauss((ax - 0.40f) / 0.24f, (y + 0.17f) / 0.17f);
            z += 0.03f * gauss((ax - 0.42f) / 0.36f, (y - 0.04f) / 0.08f);
            z += 0.02f * gauss((ax - 0.62f) / 0.18f, (y + 0.42f) / 0.14f);
            z += 0.10f * gauss(fx / 0.055f, (y + 0.49f) / 0.08f);
            // Centre-line ridge between y = -0.49 and -0.10. It rises over the first fifth of that
            // range and fades over the rest, via band().
            float mid = 0.045f * (float) Math.exp(-sq(fx / 0.07f)) * band(y, -0.49f, -0.10f);
            z += mid;
            z += 0.018f * gauss(fx / 0.22f, (y + 0.72f) / 0.05f);
            z += 0.030f * gauss(fx / 0.14f, (y + 0.90f) / 0.07f);
            z *= 1.0f;
        }
        p[0] = x;
        // Below y = -0.5 the lower head is pulled down. Example: y = -0.75 gives smooth(0.5) =
        // 0.5, so the output is -0.88; y = -1 becomes -1.26.
        p[1] = y - 0.26f * smooth((-0.5f - y) / 0.5f);
        p[2] = z;
    }

    private static float sq(float v) { return v * v; }
    /**
     * Linear ramp that reaches 1 at 20% of [lo, hi] and falls back to 0 at hi. Example: lo =
     * -0.49, hi = -0.10 peaks at y ≈ -0.412.
     */
    private static float band(float y, float lo, float hi) {
        if (y < lo || y > hi) return 0.0f;
        float f = (y - lo) / (hi - lo);
        return f < 0.2f ? f / 0.2f : 1.0f - (f - 0.2f) / 0.8f;
    }

    /** Голова: сетка по поверхности headSurface, цвет зависит от угла поворота, out[8] — маска. */
    static void head(AnimeMesh m) {
        // Alpha 0 for both head colours, unlike the hair tones.
        float[] hi = AnimeMesh.rgb(0x12223F, 0f), lo = AnimeMesh.rgb(0x0A172E, 0f);
        float[] p = new float[3], w = new float[3];
        m.grid(128, 96, true, (s, t, out) -> {
            // s sweeps theta a full turn from -π to π; t maps to y = cos(tπ), from the top (1) to
            // the bottom (-1), which bunches rows near both poles.
            float theta = (s - 0.5f) * 6.2831855f;
            float y = (float) Math.cos(t * Math.PI);
            headSurface(theta, y, p);
            headPoint(p[0], p[1], p[2], w);
            out[0] = w[0]; out[1] = w[1]; out[2] = w[2];
            float deg = (float) Math.toDegrees(theta);
            // u = 0.5 + deg/240, clamped so angles past about ±120° reuse the texture edge instead
            // of wrapping.
            out[3] = Math.max(0.002f, Math.min(0.998f, 0.5f + deg / 240.0f));
            out[4] = (1.0f - y) * 0.5f;
            // Colour blends from hi at deg ≤ -5 to lo at deg ≥ 80.
            float f = smooth((deg + 5.0f) / 85.0f);
            for (int k = 0; k < 3; k++) out[5 + k] = hi[k] + (lo[k] - hi[k]) * f;
            // The mask is non-zero only where deg < -8 (full by -33) and y lies between -0.90 and
            // 0.28, with soft edges.
            out[8] = smooth((-deg - 8.0f) / 25.0f) * smooth((y + 0.90f) / 0.25f) * smooth((0.28f - y) / 0.28f);
        });
    }

    // ===== Ухо: сплюснутый эллипсоид сбоку головы, расширяется к верху =====
    static void ear(AnimeMesh m) {
        float[] lo = AnimeMesh.rgb(0x0A172E, 0f);
        float[] c = new float[3];
        m.grid(32, 24, true, (s, t, out) -> {
            // a goes around the ellipsoid and b from bottom pole to top pole.
            float a = (s - 0.5f) * 6.2831855f, b = (t - 0.5f) * (float) Math.PI;
            float ex = 0.055f * (float) Math.cos(b) * (float) Math.cos(a);
            float ey = 0.25f * (float) Math.sin(b);
            float ez = 0.135f * (float) Math.cos(b) * (float) Math.sin(a);
            // top runs from 0 at the bottom to 1 at the top. Depth is scaled from 0.62 to 1.17
            // times, and y is sheared by depth so the ear widens and tilts upward.
            float top = (ey / 0.25f + 1.0f) * 0.5f;
            ez *= (0.62f + 0.55f * top);
            ey += ez * -0.18f;
            // Placed near x = 0.78, close to the 0.79 head half-width at y = 0, and pushed 0.10
            // further out at the top.
            headPoint(0.78f + ex + top * 0.10f, -0.14f + ey, -0.05f + ez, c);
            out[0] = c[0]; out[1] = c[1]; out[2] = c[2];
            // UV divides by about twice the ear's extents, centring the texture in the A_EAR rect.
            out[3] = A_EAR[0] + A_EAR[2] * (0.5f + ez / 0.34f);
            out[4] = A_EAR[1] + A_EAR[3] * (0.5f - ey / 0.54f);
            for (int k = 0; k < 3; k++) out[5 + k] = lo[k];
            out[8] = 0;
        });
    }

    /**
     * Clamps to [0, 1] and applies the cubic smoothstep 3v² - 2v³.
     */
    private static float smooth(float v) {
        v = Math.max(0.0f, Math.min(1.0f, v)); return v * v * (3.0f - 2.0f * v);
    }
    /** Детерминированный хеш для разброса прядей, результат в [0, 1). */
    private static float hash(int i) {
        int h = i * 0x9E3779B1; h ^= h >>> 15; h *= 0x85EBCA77; h ^= h >>> 13; h *= 0xC2B2AE3D; h ^= h >>> 16;
        return (h >>> 8) / 16777216.0f;
    }

    /**
     * Волосы: ряды шипов от линии роста к макушке и пряди, спадающие вниз. Три тона: нижний, основной
     * и тёмный для задней стороны головы.
     */
    static void hair(AnimeMesh m) {
        float[] shadow = AnimeMesh.rgb(0x46586E, 1f);
        float[] pale = AnimeMesh.rgb(0xB9C6D2, 1f);
        float[] white = AnimeMesh.rgb(0xFFFFFF, 1f);
        AnimeMesh.Tone under = (s, phi, c) -> {
            for (int k = 0; k < 3; k++) c[k] = shadow[k] + (pale[k] - shadow[k]) * s;
            c[3] = 0.25f; };
        AnimeMesh.Tone tone = (s, phi, c) -> {
            for (int k = 0; k < 3; k++) c[k] = pale[k] + (white[k] - pale[k]) * s;
            c[3] = 0.55f; };
        float[] night = AnimeMesh.rgb(0x1F2C44, 1f);
        float[] dusk = AnimeMesh.rgb(0x46566F, 1f);
        AnimeMesh.Tone dark = (s, phi, c) -> { for (int k = 0; k < 3; k++) c[k] = night[k] + (dusk[k] - night[k]) * s * s; c[3] = 0.1f; };
        int id = 0;
        float[] p = new float[3];
        // Nine rows shrinking by 4 spikes each, 306 spikes in all, so ids 0-305 belong to spikes.
        for (int row = 0; row < 9; row++) {
            int count = 50 - row * 4; // 50, 46, ..., 18 шипов в ряду
            for (int i = 0; i < count; i++, id++) {
                // Even spacing around the full circle, jittered by up to 0.8 of a slot.
                float deg = (i + hash(id) * 0.8f) / (float) count * 360.0f - 180.0f;
                float line = hairline(deg);
                // Rows step evenly from just above the hairline to 0.96. Example at deg = 0: the
                // hairline is 0.62, so row 0 sits at 0.64 and row 8 at about 0.942.
                float y = line + 0.02f + row * (0.96f - line) / 9.0f;
                float theta = (float) Math.toRadians(deg);
                headSurface(theta, y + (hash(id + 900) - 0.5f) * 0.03f, p);
                float ox = (float) Math.sin(theta), oz = (float) Math.cos(theta);
                float up = 0.45f + row * 0.13f + hash(id + 300) * 0.35f;
                float len = 0.36f + hash(id + 600) * 0.46f;
                float wid = 0.046f + hash(id + 1200) * 0.034f;
                // Spikes with deg between 12 and 170 use the dark tone; the rest alternate under
                // and tone by row parity.
                AnimeMesh.Tone t = (deg > 12 && deg < 170) ? dark : ((row % 2 == 0) ? under : tone);
                spike(m, p, new float[]{ox, up, oz}, len, wid, (hash(id + 1500) - 0.5f) * 0.6f, t);
            }
        }
        // 20 прядей, спадающих вниз; старт с -82° с разбросом
        for (int i = 0; i < 20; i++, id++) {
            // Strands start higher on the head (y 0.46-0.68) and point down with a negative y
            // direction.
            float deg = -82.0f + i * 2.4f + hash(id) * 2.0f;
            float theta = (float) Math.toRadians(deg);
            headSurface(theta, 0.46f + hash(id + 200) * 0.22f, p);
            float ox = (float) Math.sin(theta), oz = (float) Math.cos(theta);
            float len = 0.42f + hash(id + 500) * 0.46f;
            spike(m, p, new float[]{ox * 0.9f, -0.20f - hash(id + 800) * 0.55f, oz * 0.35f}, len,
                    0.040f + hash(id + 1100) * 0.026f, (hash(id + 1300) - 0.5f) * 0.4f, tone);
        }
    }

    /** Высота линии роста волос в зависимости от угла вокруг головы. */
    private static float hairline(float deg) {
        // 0.62 for |deg| ≤ 45, easing down to 0.12 at |deg| ≥ 90.
        return 0.62f - 0.50f * smooth((Math.abs(deg) - 45.0f) / 45.0f);
    }

    /** Шип волос: 4 точки от корня вдоль dir с изгибом вбок, переведённые в мировые координаты. */
    private static void spike(AnimeMesh m, float[] root, float[] dir, float len, float width, float bend,
                              AnimeMesh.Tone tone) {
        // Normalises the caller's array in place; every caller passes a fresh one.
        AnimeMesh.normalize(dir);
        // Horizontal perpendicular to dir. Callers always set dir's x and z from sin and cos of
        // one angle, so it is never zero.
        float[] sidev = {dir[2], 0, -dir[0]}; // перпендикуляр в XZ
        AnimeMesh.normalize(sidev);
        float[][] loc = new float[4][3], wrld = new float[4][3];
        for (int i = 0; i < 4; i++) {
            float f = i / 3.0f;
            for (int k = 0; k < 3; k++)
                loc[i][k] = root[k] - dir[k] * 0.06f + dir[k] * len * f + sidev[k] * bend * len * f * f;
            headPoint(loc[i][0], loc[i][1], loc[i][2], wrld[i]);
        }
        float[] o = new float[3], w = new float[3];
        // Maps dir through HEAD and subtracts the mapped origin, giving dir's world-space
        // direction. That is tilted toward +z to form the tube's front vector.
        headPoint(0, 0, 0, o); headPoint(dir[0], dir[1], dir[2], w);
        float[] front = {w[0] - o[0] + 0.001f, w[1] - o[1], w[2] - o[2] + 1.0f};
        float s = 0.93f * width;
        // Radius tapers to 0 at the last point, so each spike ends in a tip.
        m.tube(wrld, new float[]{s, s * 0.92f, s * 0.5f, 0f}, front, 0.42f, 2.0f, 9, 6, A_BLANK, 0.0f, 0.0f, tone);
    }

    /**
     * Торс: контуры {y, левый край, правый край} в пикселях кадра, сетка вокруг средней линии с
     * небольшой выпуклостью по z.
     */
    static void body(AnimeMesh m) {
        // Pixel rows run top to bottom from 130 to 2000, with a wider left and right edge lower
        // down.
        float[][] edges = {
                {130, 1040, 1120}, {190, 930, 1250}, {330, 760, 1450}, {470, 590, 1670}, {600, 430, 1730},
                {680, 335, 1770}, {760, 345, 1810}, {900, 450, 1850}, {1080, 560, 1890}, {1500, 640, 1980}, {2000, 640, 2050}};
        float[] tone = AnimeMesh.rgb(0x010B18, 0f), deep = AnimeMesh.rgb(0x00040E, 0f);
        m.grid(64, 90, true, (s, t, out) -> {
            float[] py = new float[edges.length], left = new float[edges.length], right = new float[edges.length];
            for (int i = 0; i < edges.length; i++) { py[i] = edges[i][0]; left[i] = edges[i][1]; right[i] = edges[i][2]; }
            // t runs along the table rows through AnimeMesh.catmull, so y and both edges follow
            // smooth curves.
            float y = AnimeMesh.catmull(py, t), l = AnimeMesh.catmull(left, t), r = AnimeMesh.catmull(right, t);
            float phi = (s - 0.5f) * 6.2831855f;
            // Half-width scales by sqrt(t / 0.03) to close the top. Example: t = 0.0075 gives 0.5.
            float cap = t < 0.03f ? (float) Math.sqrt(t / 0.03f) : 1f; // сужение у верхнего края
            float cx = (l + r) * 0.5f, hw = (r - l) * 0.5f * cap;
            float sx = cx + hw * (float) Math.sin(phi);
            // Depth bulge equals 0.55 × half-width at 540 px per unit, front at phi = 0 and back
            // at phi = ±π.
            float dz = 0.55f * hw / 540.0f * (float) Math.cos(phi);
            float[] a = at(sx, y, -1.15f + dz);
            System.arraycopy(a, 0, out, 0, 3);
            out[3] = A_BLANK[0]; out[4] = A_BLANK[1];
            // полосы-отблески в средней части торса
            float rim = (t > 0.28f && t < 0.50f) ? 0.34f * smooth((float) Math.sin(t * 58.0f) * 2.2f + 0.10f) : 0f;
            // Colour darkens from t = 0.30 to 0.55.
            float dark = smooth((t - 0.30f) / 0.25f);
            for (int k = 0; k < 3; k++) out[5 + k] = tone[k] + (deep[k] - tone[k]) * dark;
            out[8] = rim;
        });
    }

    /** Шея: трубка по четырём точкам. */
    static void neck(AnimeMesh m) {
        // Four pixel points from top to bottom, drifting slightly toward the camera.
        float[][] pts = {at(1580, 330, -0.55f), at(1570, 470, -0.50f), at(1500, 640, -0.42f), at(1440, 830, -0.40f)};
        float[] c = AnimeMesh.rgb(0x0A1B36, 0f);
        m.tube(pts, new float[]{0.30f, 0.34f, 0.40f, 0.40f}, new float[]{-0.20f, 0, 1.0f},
                0.85f, 2.0f, 28, 40, A_NECK, 0.0f, 0.34f, (s, phi, o) -> System.arraycopy(c, 0, o, 0, 4));
    }

    /** Рука: трубка по восьми точкам от плеча к кисти, альфа гаснет к концу и у плеча. */
    static void arm(AnimeMesh m) {
        // Points run from shoulder (depth -0.85) around the bend toward the hand (0.75).
        float[][] pts = {at(700, 560, -0.85f), at(520, 680, -0.62f), at(416, 781, -0.40f), at(345, 860, -0.24f),
                at(330, 960, -0.07f), at(470, 1060, 0.15f), at(670, 1180, 0.42f), at(860, 1290, 0.75f)};
        float[] base = AnimeMesh.rgb(0x122343, 1f);
        m.tube(pts, new float[]{0.30f, 0.30f, 0.28f, 0.26f, 0.29f, 0.33f, 0.30f, 0.19f}, new float[]{-0.25f, 0.35f, 1f},
                1.0f, 2.0f, 72, 44, A_ARM, 0.0f, 0.05f, (s, phi, o) -> {
            System.arraycopy(base, 0, o, 0, 4);
            // Alpha is 0 before s = 0.29 and full from 0.32 to 0.55, then falls to 0 at 0.65. It
            // is also multiplied by a ramp over phi from -1 to -0.30.
            o[3] = (s < 0.55f ? 1.0f : Math.max(0.0f, 1.0f - (s - 0.55f) * 10.0f)) * smooth((phi + 1.0f) / 0.70f) * smooth((s - 0.29f) / 0.03f);
        });
    }

    /** Рукав: тёмная трубка вокруг верхней части руки. */
    static void sleeve(AnimeMesh m) {
        // Its first two points and last point match the arm's first three. Radii are 0.30-0.33, so
        // it encloses the arm's hidden start.
        float[][] sleeve = {at(700, 560, -0.85f), at(520, 680, -0.62f), at(460, 735, -0.50f), at(416, 781, -0.40f)};
        float[] b = AnimeMesh.rgb(0x000814, 0f);
        m.tube(sleeve, new float[]{0.33f, 0.33f, 0.31f, 0.30f}, new float[]{-0.25f, 0.35f, 1f},
                1.0f, 2.0f, 24, 36, A_BLANK, 0.0f, 0.025f, (s, phi, o) -> System.arraycopy(b, 0, o, 0, 4));
    }

    /** Кулак: ладонь и два согнутых пальца. */
    static void fist(AnimeMesh m) {
        // Common hand depth; finger points are offset from it.
        float zk = 0.92f;
        float[] palmTone = AnimeMesh.rgb(0x24395A, 1f), fingerTone = AnimeMesh.rgb(0x24395A, 1f);
        // Palm runs upward from (800, 1275) to (985, 865), moving toward the camera.
        float[][] palm = {at(800, 1275, 0.76f), at(850, 1160, 0.84f), at(925, 1030, 0.90f), at(985, 865, 0.90f)};
        m.tube(palm, new float[]{0.17f, 0.22f, 0.27f, 0.25f}, new float[]{-0.35f, -0.25f, 1f},
                0.55f, 2.2f, 34, 44, A_PALM, 0.10f, 0.22f, (s, phi, o) -> {
            System.arraycopy(palmTone, 0, o, 0, 4);
            // Palm alpha is 0 before s = 0.22 and full from 0.37.
            o[3] = smooth((s - 0.22f) / 0.15f);
        });
        AnimeMesh.Tone tone = (s, phi, o) -> System.arraycopy(fingerTone, 0, o, 0, 4);
        float[] front = {-0.30f, 0.10f, 1f};
        // After the knuckle these points move back down and up to 0.50 deeper, so the finger curls
        // away from the camera.
        finger(m, new float[][]{at(950, 960, zk - 0.12f), at(975, 885, zk - 0.10f), at(965, 858, zk - 0.16f),
                at(1010, 900, zk - 0.36f), at(1060, 980, zk - 0.50f)}, new float[]{0.088f, 0.088f, 0.084f, 0.072f, 0.056f},
                front, A_BLANK, tone);
        finger(m, new float[][]{at(860, 1000, zk - 0.12f), at(868, 925, zk - 0.10f), at(858, 895, zk - 0.14f),
                at(925, 950, zk - 0.36f), at(975, 1010, zk - 0.50f)}, new float[]{0.085f, 0.085f, 0.080f, 0.068f, 0.052f},
                front, A_BLANK, tone);
    }

    /** Вытянутые пальцы: большой, средний и указательный, альфа нарастает от основания. */
    static void fingers(AnimeMesh m) {
        float zk = 0.92f;
        float[] fingerTone = AnimeMesh.rgb(0x263E5D, 1f);
        AnimeMesh.Tone tone = (s, phi, o) -> { System.arraycopy(fingerTone, 0, o, 0, 4);
            // Extended fingers fade in from s = 0.12 to 0.24 along their length.
            o[3] = smooth((s - 0.12f) / 0.12f); };
        float[] front = {-0.30f, 0.10f, 1f};
        finger(m, new float[][]{at(1010, 1110, zk - 0.16f), at(1120, 1120, zk - 0.10f), at(1250, 1095, zk - 0.06f),
                at(1380, 1045, zk - 0.04f), at(1500, 985, zk - 0.10f)}, new float[]{0.110f, 0.125f, 0.115f, 0.095f, 0.070f},
                front, A_THUMB, tone);
        finger(m, new float[][]{at(960, 960, zk - 0.06f), at(1080, 840, zk - 0.08f), at(1210, 740, zk - 0.14f),
                at(1340, 640, zk - 0.28f), at(1480, 572, zk - 0.46f)}, new float[]{0.125f, 0.120f, 0.105f, 0.080f, 0.052f},
                front, A_MIDDLE, tone);
        finger(m, new float[][]{at(1010, 1000, zk), at(1150, 890, zk + 0.03f), at(1265, 790, zk + 0.02f),
                at(1345, 700, zk - 0.06f), at(1398, 640, zk - 0.20f)}, new float[]{0.135f, 0.135f, 0.125f, 0.105f, 0.075f},
                front, A_INDEX, tone);
    }

    /** Палец: трубка по точкам с заданными радиусами. */
    private static void finger(AnimeMesh m, float[][] pts, float[] radii, float[] front, float[] rect,
                               AnimeMesh.Tone tone) {
        // All fingers share these tube settings and differ only in path, radii, atlas rect and
        // tone.
        m.tube(pts, radii, front, 0.92f, 2.5f, 64, 28, rect, 0.04f, 0.10f, tone);
    }


    /** Небо: изогнутая полоса-дуга позади фигуры. */
    static void sky(AnimeMesh m) {
        float[] c = AnimeMesh.rgb(0xFFFFFF, 1f);
        // Built directly in camera units, not through at(): a 110° arc of radius 18 centred near
        // (0.6, -0.1), from y = 7 down to -6.5.
        m.grid(60, 2, false, (s, t, out) -> {
            float a = (float) Math.toRadians((s - 0.5f) * 110.0f);
            out[0] = 0.6f + 18.0f * (float) Math.sin(a);
            out[1] = 7.0f - t * 13.5f;
            out[2] = -0.1f - 18.0f * (float) Math.cos(a);
            out[3] = s; out[4] = t;
            System.arraycopy(c, 0, out, 5, 4);
        });
    }

    /** Плоский прямоугольник 1×1 на глубине z, UV 0..1. */
    static void plane(AnimeMesh m, float x0, float x1, float y0, float y1, float z, float alpha) {
        float[] c = AnimeMesh.rgb(0xFFFFFF, alpha);
        m.grid(1, 1, false, (s, t, out) -> {
            // y goes from y1 at t = 0 to y0 at t = 1, so v = 0 is the top edge.
            out[0] = x0 + (x1 - x0) * s; out[1] = y1 + (y0 - y1) * t; out[2] = z;
            out[3] = s; out[4] = t;
            System.arraycopy(c, 0, out, 5, 4);
        });
    }

    /** Квадрат со стороной 2·size вокруг центра. */
    static void sprite(AnimeMesh m, float[] center, float size, float alpha) {
        // Square of side 2·size, centred on center's x and y at center's depth.
        plane(m, center[0] - size, center[0] + size, center[1] - size, center[1] + size, center[2], alpha);
    }
}
