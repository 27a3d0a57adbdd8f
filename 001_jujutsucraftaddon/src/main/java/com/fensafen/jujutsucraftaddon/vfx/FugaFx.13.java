package com.fensafen.jujutsucraftaddon.vfx;

import com.mojang.blaze3d.vertex.BufferBuilder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class FugaFx {

    static final class VfxMeshes {

        /**
         * The shade value goes to all three colour channels, giving a grey vertex.
         */
        static void emitFormVertex(BufferBuilder b, Matrix4f m, VolumeVertex v, int alpha) {
            b.m_252986_(m, (float) v.point.f_82479_, (float) v.point.f_82480_, (float) v.point.f_82481_)
                    .m_6122_(v.shade, v.shade, v.shade, alpha)
                    .m_7421_(v.u, v.v)
                    .m_5752_();
        }

        // Wide base that narrows quickly, with the radius pinned to zero at both ends.
        static double columnRadius(double y) {
            // Example: y = 0.05 gives pedestal 0.896, flare 0.9995 and 0.95^0.48 = 0.976, for a
            // radius of about 0.874. y = 0.5 gives pedestal 0.180 and a radius of about 0.129.
            if (y <= 0.0 || y >= 1.0) return 0.0;
            double pedestal = 0.130000 + 0.870000 * Math.exp(-Math.pow(y / 0.230000, 1.350000));
            // This is 0 at y = 0 and already about 0.78 at y = 0.01, so it closes the base without
            // shrinking the rest.
            double rootFlare = 1.0 - Math.exp(-y * 150.0);
            return Math.pow(1.0 - y, 0.48) * pedestal * rootFlare;
        }

        static Vec3 columnCenter(double y, VfxLayer l) { return columnCenter(y, l, 0F); }

        static double columnMotion(float tick) {
            // This envelope and every phase term count from tick 26, so the wave pattern and the
            // attack share an origin. The release is keyed to tick 123 over 7 ticks.
            double attack = smooth((tick - 26.0F) / 5.0);
            double release = 1.0 - smooth((tick - 123.0F) / 7.0F);
            return attack * release;
        }

        static Vec3 columnCenter(double y, VfxLayer l, float tick) {
            double motion = columnMotion(tick);
            double phase = (tick - 26.0F) * 0.23;
            // The lean is proportional to columnMotion. sin(pi*y)*y is zero at y = 0 and y = 1, so
            // the base and tip always stay on the axis.
            double lean = motion * Math.sin(Math.PI * y) * y * l.radius;
            return new Vec3(0.035 * lean * Math.sin(y * 8.0 - phase),
                    y,
                    0.025 * lean * Math.sin(y * 11.0 - phase * 1.17));
        }

        static Vec3 columnPoint(double u, double y, VfxLayer l) { return columnPoint(u, y, l, 0F); }

        static Vec3 columnPoint(double u, double y, VfxLayer l, float tick) {
            double a = u * Math.PI * 2.0;
            double body = 1.0 + 0.065 * Math.sin(a * 3.0 - y * 6.0)
                    + 0.045 * Math.sin(a * 5.0 + y * 11.0);
            double phase = (tick - 26.0F) * 0.23;
            double shoulderShape = Math.max(0.0, Math.sin(a * 11.0 + y * 24.0 - phase * columnMotion(tick)));
            double shoulders = 0.220000 * Math.pow(shoulderShape, 5.0);
            double arc = columnMotion(tick) * 0.065 * Math.sin(a * 7.0 - y * 19.0 + phase * 1.31);
            double r = l.radius * columnRadius(y) * (body + shoulders + arc);
            Vec3 c = columnCenter(y, l, tick);
            return c.m_82520_(Math.cos(a) * r, 0.0, Math.sin(a) * r);
        }

        static Vec3 columnNormal(double u, double y, VfxLayer l) { return columnNormal(u, y, l, 0F); }

        static Vec3 columnNormal(double u, double y, VfxLayer l, float tick) {
            double du = 0.001;
            double dy = 0.001;
            // u + du may pass 1; the angle is periodic, so this is still a central difference
            // across the seam. y is clamped to [0, 1], which makes the difference one-sided at the
            // ends.
            Vec3 pu = columnPoint(u + du, y, l, tick).m_82546_(columnPoint(u - du, y, l, tick));
            Vec3 pv = columnPoint(u, Math.min(1.0, y + dy), l, tick)
                    .m_82546_(columnPoint(u, Math.max(0.0, y - dy), l, tick));
            // Normal from the cross product of the finite-difference tangents.
            Vec3 n = pv.m_82537_(pu);
            double len2 = n.m_82556_();
            // The tangents degenerate where the radius is zero. The fallback points straight down
            // in the lower half and straight up in the upper half.
            if (len2 < 1.0e-20) return new Vec3(0.0, y < 0.5 ? -1.0 : 1.0, 0.0);
            return n.m_82490_(1.0 / Math.sqrt(len2));
        }

        static double torchRadius(double y) {
            if (y <= 0.0 || y >= 1.0) return 0.0;
            double root = 1.0 - Math.exp(-y * 80.0);
            double lowerBody = Math.pow(1.0 - y, 0.32);
            double bodyToCap = 1.0 - 0.620000 * smooth((y - 0.560000) / 0.440000);
            return 1.040000 * root * lowerBody * bodyToCap;
        }

        static Vec3 torchCenter(double y, VfxLayer l, float tick) {
            // Adding radius * 0.41 shifts the phase per layer, so torch layers of different radius
            // do not move in step.
            double phase = (tick - 26.0F) * 0.23 + l.radius * 0.41;
            double motion = columnMotion(tick);
            double unitLift = Math.sin(Math.PI * y) * y * l.radius;
            // The 0.70 and 0.55 terms bend the torch even when the motion factor is zero; only the
            // smaller terms animate.
            double sway = unitLift * (0.70 * Math.sin(y * 4.6) + motion * 0.23 * Math.sin(y * 8.0 - phase));
            return new Vec3(sway,
                    y,
                    unitLift * (0.55 * Math.sin(y * 6.2) + motion * 0.19 * Math.sin(y * 11.0 - phase * 1.31)));
        }

        static Vec3 torchPoint(double u, double y, VfxLayer l, float tick) {
            double a = u * Math.PI * 2.0;
            double phase = (tick - 26.0F) * 0.23 + l.radius * 0.41;
            double body = 1.0 + 0.200000 * Math.sin(a * 3.0 - y * 4.0)
                    + 0.100000 * Math.sin(a * 7.0 + y * 8.0)
                    + columnMotion(tick) * (0.140000 * Math.sin(a * 3.0 - y * 11.0 + phase)
                    + 0.070000 * Math.sin(a * 5.0 - y * 18.0 + phase * 1.37));
            double r = l.radius * torchRadius(y) * body;
            Vec3 c = torchCenter(y, l, tick);
            return c.m_82520_(Math.cos(a) * r, 0.0, Math.sin(a) * r);
        }

        static Vec3 torchNormal(double u, double y, VfxLayer l, float tick) {
            double du = 0.001;
            double dy = 0.001;
            Vec3 pu = torchPoint(u + du, y, l, tick).m_82546_(torchPoint(u - du, y, l, tick));
            Vec3 pv = torchPoint(u, Math.min(1.0, y + dy), l, tick)
                    .m_82546_(torchPoint(u, Math.max(0.0, y - dy), l, tick));
            Vec3 n = pv.m_82537_(pu);
            double len2 = n.m_82556_();
            // The same fallback as the column: degenerate tangents at the zero-radius tips point
            // down below y = 0.5 and up above it.
            if (len2 < 1.0e-20) return new Vec3(0.0, y < 0.5 ? -1.0 : 1.0, 0.0);
            return n.m_82490_(1.0 / Math.sqrt(len2));
        }

        record ColumnKey(VfxLayer.MeshType profile, float radius, float tick) {}

        static final Map<ColumnKey, List<VolumeQuad>> COLUMN_GEOMETRY = new HashMap<>();

        static List<VolumeQuad> buildColumn(VfxLayer l) {
            return buildColumn(l, 0F);
        }

        static List<VolumeQuad> buildColumn(VfxLayer l, float tick) {
            List<VolumeQuad> out = new ArrayList<>(buildFireVolume(l, tick, false));
            // Pyramid flames are added only for layers wider than 0.88.
            if (l.radius > 0.880000F) {
                for (int seed = 0; seed < 20; seed++) {
                    addPyramidFlame(out, l, tick, seed);
                }
            }
            // Cached lists are shared across frames; copyOf makes them unmodifiable.
            return List.copyOf(out);
        }

        static Vec3 pyramidFlamePoint(double u, double v, VfxLayer l, float tick, int seed) {
            double phase = (tick - 26.0F) * 0.23;
            double release = columnMotion(tick);
            // The root height cycles 0.012, 0.020, 0.028 with seed % 3. The tip is 0.38 plus 0.036
            // per step of (seed * 7) % 17; for example, seed 3 gives 21 % 17 = 4 and a tip at
            // 0.524.
            double base = 0.012000 + (seed % 3) * 0.008000;
            double height = 0.380000 + ((seed * 7) % 17) * 0.036000;
            double y = mix(base, height, u);
            // This is zero at u = 0 and u = 1, so each sheet narrows to a point at root and tip. v
            // in [-1, 1] spans its width.
            double taper = Math.pow(Math.max(0.0, Math.sin(Math.PI * u)), 0.550000);
            double planeOffset = v * (0.100000 + (seed % 4) * 0.028000) * taper;
            // Consecutive seeds are rotated 2.39996 rad (about 137.5 degrees) apart, so the 20
            // flames spread around the column without lining up.
            double angle = seed * 2.3999632297 + 0.100000 * Math.sin(u * 9.0 + seed * 0.63
                    - phase * release * 0.6) + planeOffset;
            double dip = (0.120000 + (seed % 5) * 0.065000) * Math.sin(u * Math.PI * 0.86);
            // The flame follows the column's own radius profile and centre line, pushed out by
            // 0.98 + dip, so it stays on the column surface as that bends.
            double radius = l.radius * columnRadius(y)
                    * (0.980000 + dip + release * 0.040000 * Math.sin(u * 15.0
                    - phase + seed));
            return columnCenter(y, l, tick).m_82520_(
                    Math.cos(angle) * radius,
                    v * 0.008000 * taper,
                    Math.sin(angle) * radius);
        }

        static void addPyramidFlame(List<VolumeQuad> output, VfxLayer l, float tick, int seed) {
            final int slices = 16;
            final int facetSegments = 4;
            VolumeVertex[][] grid = new VolumeVertex[slices + 1][facetSegments + 1];
            for (int slice = 0; slice <= slices; slice++) {
                for (int facet = 0; facet <= facetSegments; facet++) {
                    double u = (double) slice / slices;
                    double v = facet * 2.0 / facetSegments - 1.0;
                    Vec3 point = pyramidFlamePoint(u, v, l, tick, seed);
                    Vec3 du = pyramidFlamePoint(Math.min(1.0, u + 0.001), v, l, tick, seed)
                            .m_82546_(pyramidFlamePoint(Math.max(0.0, u - 0.001), v, l, tick, seed));
                    Vec3 dv = pyramidFlamePoint(u, Math.min(1.0, v + 0.001), l, tick, seed)
                            .m_82546_(pyramidFlamePoint(u, Math.max(-1.0, v - 0.001), l, tick, seed));
                    Vec3 normal = du.m_82537_(dv);
                    double len2 = normal.m_82556_();
                    Vec3 facetNormal = len2 < 1.0e-24
                            ? new Vec3(0.0, 1.0, 0.0)
                            : normal.m_82490_(1.0 / Math.sqrt(len2));
                    // Texture u runs across the sheet and is offset per seed. Texture v falls from
                    // 0.96 at the root to 0.04 at the tip. Shade is always 255 here.
                    grid[slice][facet] = new VolumeVertex(
                            point, facetNormal,
                            (float) (0.080000 + (v + 1.0) * 0.370000 + seed * 0.043000),
                            (float) (0.960000 - u * 0.920000), 255);
                }
            }
            for (int slice = 0; slice < slices; slice++) {
                for (int facet = 0; facet < facetSegments; facet++) {
                    VolumeVertex p0 = grid[slice][facet];
                    VolumeVertex p1 = grid[slice + 1][facet];
                    VolumeVertex p2 = grid[slice + 1][facet + 1];
                    VolumeVertex p3 = grid[slice][facet + 1];
                    // Both windings, so the flat sheet is visible from either side.
                    addFormTriangle(output, p0, p1, p2);
                    addFormTriangle(output, p0, p2, p3);
                    addFormTriangle(output, p2, p1, p0);
                    addFormTriangle(output, p3, p2, p0);
                }
            }
        }

        static List<VolumeQuad> buildTorch(VfxLayer l, float tick) {
            return buildFireVolume(l, tick, true);
        }

        static List<VolumeQuad> buildFireVolume(VfxLayer l, float tick, boolean torch) {
            int uSteps = torch ? 24 : 48;
            int vSteps = torch ? 20 : 32;
            double phase = (tick - 26.0F) * 0.23;
            double release = columnMotion(tick);
            VolumeVertex[][] grid = new VolumeVertex[uSteps + 1][vSteps + 1];
            List<VolumeQuad> out = new ArrayList<>(uSteps * vSteps * 2);
            for (int i = 0; i <= uSteps; ++i) {
                for (int j = 0; j <= vSteps; ++j) {
                    // The first index runs up the height (v = i / uSteps) and the second runs
                    // around (u = j / vSteps). The column gets 49 rings of 33 samples and the
                    // torch 25 rings of 21. Samples j = 0 and j = vSteps land on the same position
                    // but carry different texture u.
                    float u = (float) j / vSteps;
                    float v = (float) i / uSteps;
                    // The normal is sampled at v clamped to [0.0001, 0.9999] because at v = 0 and
                    // v = 1 the radius is exactly zero and the around-the-ring tangent vanishes.
                    // The position below uses the raw v, so the tips still close to a point.
                    Vec3 n = torch
                            ? torchNormal(u, Math.max(0.0001, Math.min(0.9999, v)), l, tick)
                            : columnNormal(u, Math.max(0.0001, Math.min(0.9999, v)), l, tick);
                    float detail = (float) ((0.060000 * Math.sin(u * Math.PI * 6.0 + v * 9F)
                            + release * 0.120000 * Math.sin(u * Math.PI * 6.0
                            - v * 11F + phase))
                            * Math.sin(Math.PI * v));
                    Vec3 c = torch ? torchPoint(u, v, l, tick) : columnPoint(u, v, l, tick);
                    grid[i][j] = new VolumeVertex(c, n,
                            u * (torch ? 1.100000F : 1.350000F) + detail,
                            (1.0F - v) * (torch ? 0.920000F : 1.050000F), 0xFF);
                }
            }
            for (int i = 0; i < uSteps; ++i) {
                for (int j = 0; j < vSteps; ++j) {
                    addFormTriangle(out, grid[i][j], grid[i + 1][j], grid[i + 1][j + 1]);
                    addFormTriangle(out, grid[i][j], grid[i + 1][j + 1], grid[i][j + 1]);
                }
            }
            return List.copyOf(out);
        }

        static void fireColumn(BufferBuilder b, Matrix4f m, VfxLayer l, int curveAlpha, Vec3 camera, float tick) {
            // Ticks are bucketed to 1/8 so cached geometry can be reused between frames.
            ColumnKey key = new ColumnKey(l.meshType, l.radius,
                    Math.round(tick * 8F) / 8F);
            // The map is cleared only when the key is new and 12 entries already exist, so it
            // never holds more than 12 meshes. A hit never clears it.
            if (!COLUMN_GEOMETRY.containsKey(key) && COLUMN_GEOMETRY.size() >= 12) {
                // Bound the cache size.
                COLUMN_GEOMETRY.clear();
            }
            List<VolumeQuad> quads = COLUMN_GEOMETRY.computeIfAbsent(key,
                    ignored -> key.profile() == VfxLayer.MeshType.FIRE_TORCH
                            ? buildTorch(l, key.tick())
                            : buildColumn(l, key.tick()));
            List<VolumeQuad> visible = new ArrayList<>();
            // camera is compared directly with quad centres, so it must be in the mesh's own local
            // coordinates for this facing test to hold.
            for (VolumeQuad q : quads) if (q.normal.m_82526_(camera.m_82546_(q.center)) > 0.0) visible.add(q);
            // These are the squared lengths of the matrix's first three columns, that is, how far
            // it stretches each local axis. Weighting by them keeps the sort order right under
            // non-uniform scale.
            double sx2 = m.m00()*m.m00() + m.m01()*m.m01() + m.m02()*m.m02();
            double sy2 = m.m10()*m.m10() + m.m11()*m.m11() + m.m12()*m.m12();
            double sz2 = m.m20()*m.m20() + m.m21()*m.m21() + m.m22()*m.m22();
            visible.sort(Comparator.comparingDouble(q -> {
                // Back to front by distance scaled with the matrix's axis lengths.
                Vec3 d = q.center.m_82546_(camera);
                return -(d.f_82479_ * d.f_82479_ * sx2
                        + d.f_82480_ * d.f_82480_ * sy2
                        + d.f_82481_ * d.f_82481_ * sz2);
            }));
            for (VolumeQuad q : visible) {
                // Only FIRE_COLUMN layers get the height-based colouring; torch layers are drawn
                // grey from shade alone.
                if (l.meshType == VfxLayer.MeshType.FIRE_COLUMN) {
                    emitPyramidVertex(b, m, q.a, curveAlpha);
                    emitPyramidVertex(b, m, q.b, curveAlpha);
                    emitPyramidVertex(b, m, q.c, curveAlpha);
                } else {
                    emitFormVertex(b, m, q.a, curveAlpha);
                    emitFormVertex(b, m, q.b, curveAlpha);
                    emitFormVertex(b, m, q.c, curveAlpha);
                }
            }
        }

        static void emitPyramidVertex(BufferBuilder b, Matrix4f m, VolumeVertex v, int alpha) {
            // Colour shifts from white toward red with height.
            double ember = smooth((v.point.f_82480_ - 0.140000) / 0.450000);
            int g = (int) Math.round(v.shade * mix(1.0, 0.220000, ember));
            int blue = (int) Math.round(v.shade * mix(1.0, 0.080000, ember));
            b.m_252986_(m, (float) v.point.f_82479_, (float) v.point.f_82480_, (float) v.point.f_82481_)
                    .m_6122_(v.shade, g, blue, alpha)
                    .m_7421_(v.u, v.v)
                    .m_5752_();
        }

        // Radius profile of the plume: heights and relative radii, smoothly interpolated.
        static final double[] PLUME_Y = {0.000000, 0.025000, 0.085000, 0.180000, 0.300000, 0.430000, 0.540000, 0.630000, 0.720000, 0.800000, 0.880000, 0.940000, 0.980000, 1.000000};
        /**
         * Both arrays must have the same length, and PLUME_Y must be strictly increasing, because
         * each segment divides by its height difference. The profile pinches to a waist near y =
         * 0.3 and reaches full radius at y = 0.8.
         */
        static final double[] PLUME_R = {0.000000, 0.220000, 0.550000, 0.480000, 0.360000, 0.400000, 0.570000, 0.780000, 0.960000, 1.000000, 0.900000, 0.700000, 0.380000, 0.000000};
        static double plumeRadius(double y) {
            if (y <= 0.0 || y >= 1.0) return 0.0;
            for (int i = 1; i < PLUME_Y.length; i++) {
                if (y <= PLUME_Y[i]) {
                    double u = (y - PLUME_Y[i - 1]) / (PLUME_Y[i] - PLUME_Y[i - 1]);
                    // Smoothstep within the segment. Example: y = 0.5 lies in [0.43, 0.54], so u =
                    // 0.636 eases to 0.700 and the radius is 0.40 + 0.17 * 0.700 = 0.519.
                    u = u * u * (3.0 - 2.0 * u);
                    return PLUME_R[i - 1] + (PLUME_R[i] - PLUME_R[i - 1]) * u;
                }
            }
            // This is reached only for NaN input, since the last height is 1.0 and y >= 1 already
            // returned.
            return 0.0;
        }
        static Vec3 plumePoint(double u, double y, VfxLayer l) {
            double a = u * Math.PI * 2.0;
            double r = l.radius * plumeRadius(y);
            double riff = 0.090000 * Math.sin(a * 5.0 + y * 18.0) + 0.055000 * Math.cos(a * 9.0 - y * 27.0)
                    + 0.040000 * Math.sin(a * 13.0 + y * 11.0);
            r *= 1.0 + riff;
            double sway = l.radius * 0.065000 * Math.sin(y * 3.4) * y;
            double swayZ = l.radius * 0.045000 * Math.sin(y * 5.1) * y;
            return new Vec3(Math.cos(a) * r + sway, y, Math.sin(a) * r + swayZ);
        }
        static Vec3 plumeNormal(double u, double y, VfxLayer l) {
            Vec3 du = plumePoint(u + 0.001, y, l).m_82546_(plumePoint(u - 0.001, y, l));
            Vec3 dv = plumePoint(u, Math.min(1.0, y + 0.001), l).m_82546_(plumePoint(u, Math.max(0.0, y - 0.001), l));
            Vec3 n = dv.m_82537_(du);
            double len2 = n.m_82556_();
            if (len2 < 1.0e-14) return new Vec3(0.0, y < 0.5 ? -1.0 : 1.0, 0.0);
            return n.m_82490_(1.0 / Math.sqrt(len2));
        }

        record VolumeVertex(Vec3 point, Vec3 normal, float u, float v, int shade) {}
        record VolumeQuad(VolumeVertex a, VolumeVertex b, VolumeVertex c, VolumeVertex d, Vec3 center, Vec3 normal) {}

        // Plume meshes cached per layer radius.
        static final Map<Float, List<VolumeQuad>> PLUME_GEOMETRY = new HashMap<>();

        static VolumeVertex volumeVertex(Vec3 p, Vec3 n, float u, float v) {
            // Directional shading with a floor so unlit sides stay visible.
            float dot = (float) Math.max(0.0, n.m_82526_(new Vec3(0.220000, 0.880000, -0.150000).m_82541_()));
            // Shade runs from 158 (facing away from the light) to 255 (facing it).
            return new VolumeVertex(p, n, u, v, (int) (255.0 * (0.62 + 0.38 * dot)));
        }

        static void addQuad(List<VolumeQuad> output, VolumeVertex a, VolumeVertex b,
                                    VolumeVertex c, VolumeVertex d) {
            Vec3 center = a.point.m_82549_(b.point).m_82549_(c.point).m_82549_(d.point).m_82490_(0.25);
            // The centre is the corner average and the normal is the normalised sum of the vertex
            // normals. Both drive culling and the depth sort.
            Vec3 normal = a.normal.m_82549_(b.normal).m_82549_(c.normal).m_82549_(d.normal).m_82541_();
            output.add(new VolumeQuad(a, b, c, d, center, normal));
        }

        static List<VolumeQuad> buildPlume(VfxLayer l) {
            List<VolumeQuad> output = new ArrayList<>();
            final int vSteps = 56;
            final int uSteps = 64;
            VolumeVertex[][] grid = new VolumeVertex[vSteps + 1][uSteps + 1];
            for (int vi = 0; vi <= vSteps; ++vi) {
                for (int ui = 0; ui <= uSteps; ++ui) {
                    float u = (float) ui / uSteps;
                    float v = (float) vi / vSteps;
                    grid[vi][ui] = volumeVertex(plumePoint(u, v, l),
                            plumeNormal(u, Math.max(0.001, Math.min(0.999, v)), l), u, v);
                }
            }
            for (int vi = 0; vi < vSteps; ++vi) {
                for (int ui = 0; ui < uSteps; ++ui) {
                    addQuad(output, grid[vi][ui], grid[vi + 1][ui],
                            grid[vi + 1][ui + 1], grid[vi][ui + 1]);
                }
            }
            // Ellipsoidal puffs ringed around the upper part of the plume.
            for (int puff = 0; puff < 13; ++puff) {
                // Thirteen evenly spaced puffs, the first offset by 0.27 of a step. Heights cycle
                // 0.72 to 0.855 and reach cycles 0.76 to 0.83 of the radius.
                double angle = (puff + 0.270000) * Math.PI * 2.0 / 13.0;
                double height = 0.720000 + (puff % 4) * 0.045000;
                double reach = 0.760000 + (puff % 3) * 0.035000;
                Vec3 center = new Vec3(Math.cos(angle) * l.radius * reach, height,
                        Math.sin(angle) * l.radius * reach);
                // The horizontal radii scale with the layer radius but ry does not, because height
                // is a fixed 0..1 range in every layer.
                double rx = l.radius * (0.230000 + (puff % 3) * 0.025000);
                double ry = 0.110000 + (puff % 2) * 0.020000;
                double rz = l.radius * (0.240000 + (puff % 4) * 0.018000);
                final int puffV = 10;
                final int puffU = 20;
                VolumeVertex[][] puffGrid = new VolumeVertex[puffV + 1][puffU + 1];
                for (int vi = 0; vi <= puffV; ++vi) {
                    for (int ui = 0; ui <= puffU; ++ui) {
                        float u = (float) ui / puffU;
                        float v = (float) vi / puffV;
                        Vec3 d = puffUnit(u, v, puff);
                        Vec3 pp = center.m_82520_(d.f_82479_ * rx, d.f_82480_ * ry, d.f_82481_ * rz);
                        // This is the ellipsoid normal: a unit direction d stretched to (d.x*rx,
                        // d.y*ry, d.z*rz) has its normal along (d.x/rx, d.y/ry, d.z/rz).
                        Vec3 inverseNormal = new Vec3(d.f_82479_ / rx, d.f_82480_ / ry,
                                d.f_82481_ / rz).m_82541_();
                        puffGrid[vi][ui] = volumeVertex(pp, inverseNormal, u * 0.260000F + puff * 0.173F,
                                v * 0.350000F + puff * 0.217F);
                    }
                }
                for (int vi = 0; vi < puffV; ++vi) {
                    for (int ui = 0; ui < puffU; ++ui) {
                        // Corners here go along u first, the reverse of the body grid above.
                        addQuad(output, puffGrid[vi][ui], puffGrid[vi][ui + 1],
                                puffGrid[vi + 1][ui + 1], puffGrid[vi + 1][ui]);
                    }
                }
            }
            return List.copyOf(output);
        }

        static void firePlume(BufferBuilder b, Matrix4f m, VfxLayer l, int alpha, Vec3 camera) {
            // Keyed only by radius, since the plume does not depend on tick. Entries are never
            // removed.
            List<VolumeQuad> quads = PLUME_GEOMETRY.computeIfAbsent(l.radius,
                    radius -> buildPlume(l));
            List<VolumeQuad> visible = new ArrayList<>(quads.size() / 2);
            for (VolumeQuad q : quads) if (q.normal.m_82526_(camera.m_82546_(q.center)) > 0.0) visible.add(q);
            double sx2 = m.m00()*m.m00() + m.m01()*m.m01() + m.m02()*m.m02();
            double sy2 = m.m10()*m.m10() + m.m11()*m.m11() + m.m12()*m.m12();
            double sz2 = m.m20()*m.m20() + m.m21()*m.m21() + m.m22()*m.m22();
            visible.sort(Comparator.comparingDouble(q -> {
                Vec3 d = q.center.m_82546_(camera);
                return -(d.f_82479_ * d.f_82479_ * sx2
                        + d.f_82480_ * d.f_82480_ * sy2
                        + d.f_82481_ * d.f_82481_ * sz2);
            }));
            for (VolumeQuad q : visible) {
                emitVolumeVertex(b, m, q.a, alpha, l);
                emitVolumeVertex(b, m, q.b, alpha, l);
                emitVolumeVertex(b, m, q.c, alpha, l);
                emitVolumeVertex(b, m, q.d, alpha, l);
            }
        }
    }

}
