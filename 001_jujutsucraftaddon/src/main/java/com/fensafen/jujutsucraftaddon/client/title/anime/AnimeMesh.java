/*
 * Builds a static quad mesh on the CPU and uploads it to a GPU vertex buffer. Shapes are added
 * through grid, either with a Surface sampler directly or through tube, which sweeps a
 * superellipse cross-section along a Catmull-Rom spline and colours it with a Tone. Each grid cell
 * becomes four vertices appended to the shared growable float array. Normals come from central
 * differences at each grid point and are turned to face away from their ring's centroid. upload
 * then replays the array in QUADS mode into a new static VertexBuffer.
 */
package com.fensafen.jujutsucraftaddon.client.title.anime;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Arrays;

final class AnimeMesh {
    /**
     * Fills out with nine floats in order x, y, z, u, v, r, g, b, a for the given u and v.
     */
    interface Surface {
        void at(float u, float v, float[] out);
    }

    /**
     * Receives t in [0,1] along the tube and phi in [-pi, pi] around it, and writes four colour
     * floats.
     */
    interface Tone {
        void at(float t, float phi, float[] rgba);
    }

    // Per vertex: position (3), uv (2), rgba (4), normal (3).
    private float[] data = new float[1 << 18];
    /**
     * Counts floats written, so it stays a multiple of 12.
     */
    private int size;

    int vertices() {
        return size / 12;
    }

    /**
     * Samples (nu+1)*(nv+1) points and emits nu*nv quads; with closedU the column at u=1 is still
     * sampled separately, so the surface should return the same point there as at u=0.
     */
    void grid(int nu, int nv, boolean closedU, Surface surface) {
        float[][][] g = new float[nu + 1][nv + 1][9];
        for (int i = 0; i <= nu; i++) {
            for (int j = 0; j <= nv; j++) {
                surface.at((float) i / nu, (float) j / nv, g[i][j]);
            }
        }
        // Centroid of each ring, used to orient normals outward.
        float[][] mid = new float[nv + 1][3];
        // Only columns below nu are averaged, so a closed seam's duplicate column is not counted
        // twice.
        for (int j = 0; j <= nv; j++) {
            for (int i = 0; i < nu; i++) {
                for (int k = 0; k < 3; k++) {
                    mid[j][k] += g[i][j][k] / nu;
                }
            }
        }
        float[][][] n = new float[nu + 1][nv + 1][3];
        for (int i = 0; i <= nu; i++) {
            for (int j = 0; j <= nv; j++) {
                // On closed grids the neighbours wrap, e.g. nu=8, i=0 gives ia=7, ib=1; open grids
                // fall back to one-sided differences at the edges.
                int ia = closedU ? (i - 1 + nu) % nu : Math.max(0, i - 1);
                int ib = closedU ? (i + 1) % nu : Math.min(nu, i + 1);
                int ja = Math.max(0, j - 1);
                int jb = Math.min(nv, j + 1);
                float[] a = g[ia][j];
                float[] b = g[ib][j];
                float[] c = g[i][ja];
                float[] d = g[i][jb];
                float[] p = g[i][j];
                float ux = b[0] - a[0], uy = b[1] - a[1], uz = b[2] - a[2];
                float vx = d[0] - c[0], vy = d[1] - c[1], vz = d[2] - c[2];
                // Cross product of the u-direction and v-direction differences.
                float x = uy * vz - uz * vy;
                float y = uz * vx - ux * vz;
                float z = ux * vy - uy * vx;
                float len = (float) Math.sqrt(x * x + y * y + z * z);
                int ring = j;
                if (len < 1.0E-6F) {
                    // Degenerate point (e.g. a collapsed cap): point away from a neighbouring ring's centre.
                    ring = j < nv / 2 ? j + 1 : j - 1;
                    x = p[0] - mid[ring][0];
                    y = p[1] - mid[ring][1];
                    z = p[2] - mid[ring][2];
                    len = Math.max(1.0E-6F, (float) Math.sqrt(x * x + y * y + z * z));
                } else {
                    float ox = p[0] - mid[ring][0], oy = p[1] - mid[ring][1], oz = p[2] - mid[ring][2];
                    // Negating len flips the normal when it points toward the ring centroid.
                    if (x * ox + y * oy + z * oz < 0) {
                        len = -len;
                    }
                }
                n[i][j][0] = x / len;
                n[i][j][1] = y / len;
                n[i][j][2] = z / len;
            }
        }
        // Corners run (i,j), (i+1,j), (i+1,j+1), (i,j+1) to form each quad.
        for (int i = 0; i < nu; i++) {
            for (int j = 0; j < nv; j++) {
                put(g[i][j], n[i][j]);
                put(g[i + 1][j], n[i + 1][j]);
                put(g[i + 1][j + 1], n[i + 1][j + 1]);
                put(g[i][j + 1], n[i][j + 1]);
            }
        }
    }

    private void put(float[] v, float[] n) {
        // Doubles capacity when the next 12 floats would not fit.
        if (size + 12 > data.length) {
            data = Arrays.copyOf(data, data.length * 2);
        }
        System.arraycopy(v, 0, data, size, 9);
        System.arraycopy(n, 0, data, size + 9, 3);
        size += 12;
    }

    /**
     * Runs u around the ring (closed) and v along the rows; pts and radii each need at least two
     * entries, and rect holds u offset, v offset, u width and v height.
     */
    void tube(float[][] pts, float[] radii, float[] front, float flat, float square, int rows, int ring,
            float[] rect, float roundA, float roundB, Tone tone) {
        float[] center = new float[3];
        float[] tangent = new float[3];
        float[] rgba = new float[4];
        grid(ring, rows, true, (s, t, out) -> {
            spline(pts, t, center);
            // Tangent is a finite difference over t plus or minus 0.01, clamped to [0,1] so it is
            // one-sided at the ends.
            spline(pts, Math.min(1f, t + 0.01f), tangent);
            float[] back = new float[3];
            spline(pts, Math.max(0f, t - 0.01f), back);
            for (int k = 0; k < 3; k++) {
                tangent[k] -= back[k];
            }
            normalize(tangent);
            // Removes the tangent component from front so the cross-section frame stays
            // perpendicular to the path.
            float[] f = {front[0], front[1], front[2]};
            float dot = f[0] * tangent[0] + f[1] * tangent[1] + f[2] * tangent[2];
            for (int k = 0; k < 3; k++) {
                f[k] -= dot * tangent[k];
            }
            normalize(f);
            float[] side = {tangent[1] * f[2] - tangent[2] * f[1], tangent[2] * f[0] - tangent[0] * f[2], tangent[0] * f[1] - tangent[1] * f[0]};
            float radius = catmull(radii, t);
            // Rounded caps at either end of the tube.
            if (roundA > 0 && t < roundA) {
                // At t=0 the factor is 0 and at t=roundA it is 1; e.g. roundA=0.2, t=0.1 gives
                // sqrt(0.75), about 0.87.
                radius *= (float) Math.sqrt(Math.max(0f, 1f - sq(1f - t / roundA)));
            }
            if (roundB > 0 && t > 1f - roundB) {
                radius *= (float) Math.sqrt(Math.max(0f, 1f - sq((t - 1f + roundB) / roundB)));
            }
            // Superellipse cross-section; larger square values give a boxier shape.
            float phi = (s - 0.5f) * 6.2831855f;
            // square=2 gives exponent 1, a plain ellipse; square=4 gives exponent 0.5, a boxier
            // outline.
            float sx = sign((float) Math.sin(phi)) * (float) Math.pow(Math.abs(Math.sin(phi)), 2f / square);
            float cx = sign((float) Math.cos(phi)) * (float) Math.pow(Math.abs(Math.cos(phi)), 2f / square);
            for (int k = 0; k < 3; k++) {
                out[k] = center[k] + side[k] * radius * sx + f[k] * radius * flat * cx;
            }
            out[3] = rect[0] + s * rect[2];
            out[4] = rect[1] + t * rect[3];
            tone.at(t, phi, rgba);
            System.arraycopy(rgba, 0, out, 5, 4);
        });
    }

    VertexBuffer upload() {
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85822_);
        // Each vertex is emitted in the stored order: position, uv, colour, normal.
        for (int i = 0; i < size; i += 12) {
            b.m_5483_(data[i], data[i + 1], data[i + 2])
                    .m_7421_(data[i + 3], data[i + 4])
                    .m_85950_(data[i + 5], data[i + 6], data[i + 7], data[i + 8])
                    .m_5601_(data[i + 9], data[i + 10], data[i + 11])
                    .m_5752_();
        }
        VertexBuffer vb = new VertexBuffer(VertexBuffer.Usage.STATIC);
        // Binds the buffer, uploads the built data, then unbinds.
        vb.m_85921_();
        vb.m_231221_(b.m_231175_());
        VertexBuffer.m_85931_();
        return vb;
    }

    static void spline(float[][] pts, float t, float[] out) {
        for (int k = 0; k < 3; k++) {
            float[] c = new float[pts.length];
            for (int i = 0; i < pts.length; i++) {
                c[i] = pts[i][k];
            }
            out[k] = catmull(c, t);
        }
    }

    static float catmull(float[] c, float t) {
        // t is clamped and scaled to a segment; e.g. five values with t=0.6 give f=2.4, i=2,
        // f=0.4, and t=1 lands on i=3, f=1, returning the last value.
        float f = Math.max(0f, Math.min(1f, t)) * (c.length - 1);
        int i = Math.min(c.length - 2, (int) f);
        f -= i;
        float p0 = c[Math.max(0, i - 1)], p1 = c[i], p2 = c[i + 1], p3 = c[Math.min(c.length - 1, i + 2)];
        return 0.5f * (2f * p1 + (p2 - p0) * f + (2f * p0 - 5f * p1 + 4f * p2 - p3) * f * f
                + (3f * p1 - p0 - 3f * p2 + p3) * f * f * f);
    }

    static void normalize(float[] v) {
        // The 1.0E-6 floor avoids dividing by zero for a zero vector.
        float len = Math.max(1.0E-6F, (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]));
        v[0] /= len;
        v[1] /= len;
        v[2] /= len;
    }

    static float sq(float v) {
        return v * v;
    }

    static float sign(float v) {
        // Zero counts as positive.
        return v < 0 ? -1f : 1f;
    }

    static float[] rgb(int hex, float a) {
        // Unpacks 0xRRGGBB into 0..1 channels with a as alpha.
        return new float[]{((hex >> 16) & 255) / 255f, ((hex >> 8) & 255) / 255f, (hex & 255) / 255f, a};
    }

    /**
     * Ignores t and phi and uses rim as the alpha value.
     */
    static Tone flat(int hex, float rim) {
        float[] c = rgb(hex, rim);
        return (s, phi, rgba) -> System.arraycopy(c, 0, rgba, 0, 4);
    }
}
