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

    /**
     * Builds the fire meshes as triangle lists and draws them back to front, caching each mesh by
     * the inputs that shape it.
     */
    static final class VfxMeshes {

        record VolumeVertex(Vec3 point, Vec3 normal, float u, float v, int shade) {}

        /**
         * Holds one triangle. d repeats c, and normal is the unit face normal used for culling.
         */
        record VolumeQuad(VolumeVertex a,
                          VolumeVertex b,
                          VolumeVertex c,
                          VolumeVertex d,
                          Vec3 center,
                          Vec3 normal) {}

        static VolumeVertex formVertex(double s, double theta, VfxLayer layer, float tick, Vec3 center) {
            Vec3 point = formPoint(s, theta, layer, tick, center);
            Vec3 normal = formNormal(
                    Math.max(0.0001, Math.min(0.9999, s)), theta, layer, tick, center);
            // Gaussian bands centred at s = 0.2 and s = 0.8 with width 0.14 stay bright while the
            // body between them darkens during compression.
            double upper = Math.exp(-Math.pow((s - 0.2) / 0.14, 2.0));
            double lower = Math.exp(-Math.pow((s - 0.8) / 0.14, 2.0));
            double nozzle = Math.max(upper, lower);
            FugaChargeChoreography.Sample phase = FugaChargeChoreography.sample(tick);
            double progress = smooth(phase.progress());
            double compression = switch (phase.stage()) {
                case STRETCH -> progress;
                case COMPRESS -> 1.0 - progress;
                default -> 0.0;
            };
            // shape ranges from 0.8 to 1, so shade ranges from 204 to 255. When fully compressed
            // at s = 0.5, nozzle is about 0.01, shape is about 0.80 and shade is 204. At s = 0.2
            // shade stays 255.
            double shape = 1.0 - 0.20 * compression * (1.0 - nozzle);
            int shade = (int) (255.0 * shape);
            return new VolumeVertex(
                    point, normal, (float) (theta / (Math.PI * 2.0) * 2.0), (float) ((1.0 - s) * 1.35), shade);
        }

        static List<VolumeQuad> buildForm(VfxLayer layer, float tick, Vec3 center) {
            int latitude = 64;
            int longitude = 32;
            List<VolumeQuad> faces = new ArrayList<>(latitude * longitude);
            // The extra row and column let the seam column repeat theta 2π with u = 2 instead of
            // wrapping to u = 0, which keeps texture coordinates continuous.
            VolumeVertex[][] lattice = new VolumeVertex[latitude + 1][longitude + 1];
            for (int v = 0; v <= latitude; v++) {
                for (int u = 0; u <= longitude; u++) {
                    lattice[v][u] =
                            formVertex((double) v / latitude, Math.PI * 2.0 * u / longitude, layer, tick, center);
                }
            }
            for (int v = 0; v < latitude; v++) {
                for (int u = 0; u < longitude; u++) {
                    addFormTriangle(faces, lattice[v][u], lattice[v][u + 1], lattice[v + 1][u + 1]);
                    addFormTriangle(faces, lattice[v][u], lattice[v + 1][u + 1], lattice[v + 1][u]);
                }
            }
            return faces;
        }

        static void addFormTriangle(List<VolumeQuad> faces,
                                    VolumeVertex first,
                                    VolumeVertex second,
                                    VolumeVertex third) {
            Vec3 cross = second.point.m_82546_(first.point).m_82537_(third.point.m_82546_(first.point));
            double area = cross.m_82556_();
            // The cross product's squared length is four times the squared triangle area. Below
            // 1e-24 the triangle has collapsed, as at the closed ends of the lattice, and would
            // give no usable normal.
            if (area < 1.0e-24) {
                return;
            }
            Vec3 center = first.point.m_82549_(second.point).m_82549_(third.point)
                    .m_82490_(1.0 / 3.0);
            // Triangles are stored as quads with the third vertex repeated. The stored normal is
            // the unit cross product.
            faces.add(new VolumeQuad(first, second, third, third, center,
                    cross.m_82490_(1.0 / Math.sqrt(area))));
        }

        static Vec3 fireArrowPoint(VfxLayer layer, double along, double theta, float tick) {
            // root is 0 at along 0 and about 0.99 by along 0.05, which closes the blunt end. taper
            // reaches 0 at along 1, which closes the tip.
            double root = 1.0 - Math.exp(-along * 95.0);
            double taper = Math.pow(1.0 - along, 0.94);
            double side = Math.pow(Math.abs(Math.sin(theta)), 3.0);
            double shellA = 0.09 * Math.sin(theta * 3.0 + along * 18.0 - tick * 0.21);
            double shellB = 0.045 * Math.sin(theta * 7.0 - along * 29.0 + tick * 0.17);
            double barb = side * Math.pow(Math.sin(Math.PI * along), 0.45) * (
                    0.10 * Math.pow(Math.max(0.0, Math.sin(along * 43.0 + theta * 0.7 - tick * 0.15)), 6.0)
                            - 0.085 * Math.pow(Math.max(0.0, Math.sin(along * 31.0 - theta * 1.3 + tick * 0.11)), 4.0));
            double halfHeight = layer.radius * root * taper * (1.0 + (shellA + shellB) + barb);
            double halfWidth = layer.width * root * Math.pow(1.0 - along, 0.55)
                    * (1.0 + 0.075 * Math.sin(theta * 3.0 + along * 15.0 - tick * 0.12) * Math.sin(Math.PI * along));
            double upperBias = 1.0 + 0.05 * Math.max(0.0, Math.sin(theta))
                    * Math.sin(along * 7.0 + tick * 0.13);
            double y = Math.sin(theta) * halfHeight * upperBias;
            double keelHollow = 0.21 * root * Math.exp(-Math.pow(along / 0.12, 2.0))
                    * Math.pow(Math.abs(Math.sin(theta)), 2.4);
            double z = -0.055 + 1.255 * along - keelHollow
                    + 0.027 * Math.sin(theta * 2.0 + along * 11.0 - tick * 0.18)
                    * Math.sin(Math.PI * along);
            Vec3 sculpted = new Vec3(Math.cos(theta) * halfWidth, y, z);
            return heldFireScale(sculpted);
        }

        /**
         * Scales the arrow unevenly: x by 0.5, the upper half by 0.9 and the lower half by 0.2,
         * the front (z ≥ 0) by about 0.54 and the back by 1.2.
         */
        static Vec3 heldFireScale(Vec3 point) {
            double lateralMultiplier = 0.50;
            double crownMultiplier = point.f_82480_ >= 0.0 ? 0.90 : 0.20;
            double backMultiplier = point.f_82481_ >= 0.0 ? 0.5416666666666667 : 1.20;
            return new Vec3(
                    point.f_82479_ * lateralMultiplier,
                    point.f_82480_ * crownMultiplier,
                    point.f_82481_ * backMultiplier);
        }

        static Vec3 fireCoilCenter(VfxLayer layer, double along, float tick) {
            double direction = layer.beamControl.f_82479_ < 0.0 ? -1.0 : 1.0;
            double carrier = Math.abs(layer.beamControl.f_82479_) * 1.31;
            double waist = Math.sin(Math.PI * along);
            // A nonzero beamControl y sets the end height directly. Zero falls back to 1.15 for a
            // positive direction and -0.75 otherwise.
            double splitApex = layer.beamControl.f_82480_ != 0.0
                    ? layer.beamControl.f_82480_
                    : direction > 0.0 ? 1.15 : -0.75;
            double radialWave = direction > 0.0 ? 0.12 : 0.16;
            // At along 0 the centreline sits at the origin. At along 1, x is 0, y equals splitApex
            // and z is about 0.55.
            double x = layer.radius * (
                    -0.94 * Math.sin(Math.PI * 2.0 * along)
                            + radialWave * Math.sin(along * Math.PI * 4.0 + carrier) * waist
                            + 0.025 * Math.sin(along * 15.0 - tick * 0.18 + carrier) * waist);
            double y = splitApex * along
                    + (direction > 0.0 ? 0.10 : 0.075) * Math.sin(Math.PI * 2.0 * along) * waist
                    + 0.024 * Math.sin(along * 13.0 - tick * 0.20 - carrier) * waist;
            double spiral = 0.10 * (1.0 - Math.exp(-along * 30.0)) + 0.85 * waist + 0.45 * along
                    + 0.020 * Math.sin(along * 11.0 - tick * 0.16 + carrier) * waist * waist;
            return new Vec3(x, y, spiral);
        }

        static Vec3 fireCoilPoint(VfxLayer layer, double along, double theta, float tick) {
            Vec3 center = fireCoilCenter(layer, along, tick);
            // The tangent comes from a central difference, which becomes one-sided at the two ends
            // where along is clamped to 0 or 1.
            Vec3 after = fireCoilCenter(layer, Math.min(1.0, along + 0.0001), tick);
            Vec3 before = fireCoilCenter(layer, Math.max(0.0, along - 0.0001), tick);
            Vec3 tangent = after.m_82546_(before).m_82541_();
            // Lateral is perpendicular to both the tangent and the z axis. When the tangent runs
            // along z the cross product vanishes, so the y axis is used instead.
            Vec3 lateral = tangent.m_82537_(new Vec3(0, 0, 1));
            if (lateral.m_82556_() < 1.0e-12) {
                lateral = tangent.m_82537_(new Vec3(0, 1, 0));
            }
            lateral = lateral.m_82541_();
            // Tangent, lateral and depth form an orthonormal frame for the cross-section.
            Vec3 depth = tangent.m_82537_(lateral).m_82541_();
            double carrier = Math.abs(layer.beamControl.f_82479_) * 1.31;
            double waist = Math.pow(Math.max(0.0, Math.sin(Math.PI * along)), 0.55);
            double barbs = 1.0
                    + 0.20 * Math.sin(along * 23.0 - tick * 0.22 + carrier)
                    - 0.28 * Math.pow(Math.max(0.0, Math.sin(along * 47.0 + carrier)), 6.0)
                    + 0.14 * Math.pow(Math.max(0.0, Math.sin(along * 35.0 - tick * 0.14 - carrier)), 5.0);
            // Forcing zero width at the ends closes the tube at both tips.
            double halfWidth = along <= 0.0 || along >= 1.0
                    ? 0.0
                    : layer.width * waist * (1.28 - 0.52 * along) * barbs;
            double twist = 0.38 * Math.sin(along * 8.0 + carrier)
                    + 0.10 * Math.sin(along * 14.0 - tick * 0.17 + carrier) * waist;
            // Rotating the frame by twist keeps crossWide and crossNarrow perpendicular unit
            // vectors.
            Vec3 crossWide = lateral.m_82490_(Math.cos(twist)).m_82549_(depth.m_82490_(Math.sin(twist)));
            Vec3 crossNarrow = depth.m_82490_(Math.cos(twist)).m_82546_(lateral.m_82490_(Math.sin(twist)));
            double cosine = Math.cos(theta);
            double sine = Math.sin(theta);
            // The cross-section is an ellipse whose narrow axis is 0.34 of the wide one. The final
            // 0.50 scales the centreline as well as the cross-section.
            return center.m_82549_(crossWide.m_82490_(cosine * halfWidth))
                    .m_82549_(crossNarrow.m_82490_(sine * halfWidth * 0.34)).m_82490_(0.50);
        }

        static Vec3 detailPoint(VfxLayer layer, double along, double theta, float tick, boolean coil) {
            return coil ? fireCoilPoint(layer, along, theta, tick) : fireArrowPoint(layer, along, theta, tick);
        }

        static Vec3 detailNormal(VfxLayer layer, double along, double theta, float tick, boolean coil) {
            // Uses finite differences with a 1e-5 step, and along is clamped inside (0, 1) so
            // every sample stays on the surface.
            Vec3 meridian = detailPoint(layer, Math.min(0.99999, along + 0.00001), theta, tick, coil)
                    .m_82546_(detailPoint(layer, Math.max(0.00001, along - 0.00001), theta, tick, coil));
            Vec3 parallel = detailPoint(layer, along, theta + 0.00001, tick, coil)
                    .m_82546_(detailPoint(layer, along, theta - 0.00001, tick, coil));
            Vec3 normal = parallel.m_82537_(meridian);
            double length2 = normal.m_82556_();
            // When the surface degenerates, the normal falls back to the axis, pointing toward
            // negative z in the first half and positive z in the second.
            return length2 < 1.0e-30
                    ? new Vec3(0.0, 0.0, along < 0.5 ? -1.0 : 1.0)
                    : normal.m_82490_(1.0 / Math.sqrt(length2));
        }

        static List<VolumeQuad> buildFireDetail(VfxLayer layer, float tick, boolean coil) {
            int latitude = coil ? 72 : 48;
            int longitude = coil ? 12 : 32;
            VolumeVertex[][] lattice = new VolumeVertex[latitude + 1][longitude + 1];
            List<VolumeQuad> faces = new ArrayList<>(latitude * longitude * 2);
            for (int v = 0; v <= latitude; v++) {
                for (int u = 0; u <= longitude; u++) {
                    double along = (double) v / latitude;
                    double theta = Math.PI * 2.0 * u / longitude;
                    Vec3 point = detailPoint(layer, along, theta, tick, coil);
                    Vec3 normal = detailNormal(
                            layer, Math.max(0.0001, Math.min(0.9999, along)), theta, tick, coil);
                    // u runs from 0.08 to 0.86 along the length and v from 0.17 to 0.83 around it,
                    // so both stay clear of the texture edges.
                    lattice[v][u] = new VolumeVertex(point, normal, (float) (0.08 + along * 0.78),
                            (float) (0.17 + 0.66 * u / longitude), 255);
                }
            }
            for (int v = 0; v < latitude; v++) {
                for (int u = 0; u < longitude; u++) {
                    addDetailTriangle(faces, lattice[v][u], lattice[v][u + 1], lattice[v + 1][u + 1], coil);
                    addDetailTriangle(faces, lattice[v][u], lattice[v + 1][u + 1], lattice[v + 1][u], coil);
                }
            }
            // The list is returned unmodifiable because it is shared through the cache.
            return List.copyOf(faces);
        }

        static void addDetailTriangle(List<VolumeQuad> faces,
                                      VolumeVertex a,
                                      VolumeVertex b,
                                      VolumeVertex c,
                                      boolean coil) {
            Vec3 cross = b.point.m_82546_(a.point).m_82537_(c.point.m_82546_(a.point));
            double area = cross.m_82556_();
            if (area < 1.0e-24) {
                return;
            }
            Vec3 center = a.point.m_82549_(b.point).m_82549_(c.point).m_82490_(1.0 / 3.0);
            Vec3 radial = coil
                    ? a.normal.m_82549_(b.normal).m_82549_(c.normal)
                    : new Vec3(center.f_82479_, center.f_82480_, 0.0);
            // Flips the winding so the face normal points outward. The arrow is built around the z
            // axis, so outward is the offset of the centre from that axis. The coil's axis bends,
            // so it uses the sum of the smooth vertex normals instead.
            if (cross.m_82526_(radial) < 0.0) {
                VolumeVertex swap = b;
                b = c;
                c = swap;
                cross = cross.m_82490_(-1.0);
            }
            Vec3 normal = cross.m_82490_(1.0 / Math.sqrt(area));
            // Every vertex takes the flat face normal, so the smooth normals from detailNormal
            // only steer the coil's winding above.
            a = new VolumeVertex(a.point, normal, a.u, a.v, a.shade);
            b = new VolumeVertex(b.point, normal, b.u, b.v, b.shade);
            c = new VolumeVertex(c.point, normal, c.u, c.v, c.shade);
            faces.add(new VolumeQuad(a, b, c, c, center, cross.m_82490_(1.0 / Math.sqrt(area))));
        }

        static List<VolumeQuad> buildFireArrow(VfxLayer layer, float tick) {
            return buildFireDetail(layer, tick, false);
        }

        static List<VolumeQuad> buildFireCoil(VfxLayer layer, float tick) {
            return buildFireDetail(layer, tick, true);
        }

        static Vec3 pressureFirePoint(VfxLayer layer, double along, double theta, float tick) {
            double molten = 1.0 + 0.065 * Math.sin(theta * 3.0 - tick * 0.15)
                    + 0.10 * Math.pow(Math.max(0.0, Math.sin(theta * 7.0 + tick * 0.31)), 5.0)
                    + 0.065 * Math.pow(Math.max(0.0, Math.sin(theta * 13.0 - tick * 0.22)), 7.0);
            // The molten ripple grows with along cubed, so the centre stays smooth and the rim
            // carries the full distortion.
            double wall = 1.0 + (molten - 1.0) * Math.pow(along, 3.0);
            double r = layer.radius * along * wall;
            double x = Math.cos(theta) * r;
            double y = Math.sin(theta) * r * 0.86;
            // This is a cup profile with the centre at z = -0.42 and the rim at z = 0.73.
            double cupsNose = -0.42 + 1.15 * along * along;
            double fold = 0.16 * Math.sin(theta * 5.0 + along * 9.0 - tick * 0.43)
                    * Math.sin(Math.PI * along);
            return new Vec3(x, y, cupsNose + fold);
        }

        static Vec3 projectileFirePoint(VfxLayer layer, double along, double theta, float tick) {
            double drag = Math.pow(Math.max(0.0, Math.sin(Math.PI * along)), 0.48);
            double torn = 1.0 + 0.105 * Math.sin(theta * 3.0 + along * 16.0 - tick * 0.24)
                    + 0.065 * Math.sin(theta * 7.0 - along * 29.0 + tick * 0.19);
            double spike = 0.085 * Math.pow(Math.max(0.0, Math.sin(theta * 5.0 + along * 37.0 - tick * 0.27)), 5.0)
                    * Math.sin(Math.PI * along);
            double r = along <= 0.0 || along >= 1.0
                    ? 0.0
                    : layer.radius * drag * (torn + spike);
            // r is zero at both ends, which closes the body between z = -0.32 and z = 0.68.
            double z = -0.32 + 1.00 * along;
            return new Vec3(Math.cos(theta) * r, Math.sin(theta) * r, z);
        }

        static List<VolumeQuad> buildReleaseFire(VfxLayer layer, float tick) {
            boolean pressure = layer.meshType == VfxLayer.MeshType.FIRE_PRESSURE;
            int latitude = pressure ? 24 : 48;
            int longitude = pressure ? 64 : 32;
            VolumeVertex[][] lattice = new VolumeVertex[latitude + 1][longitude + 1];
            List<VolumeQuad> faces = new ArrayList<>(latitude * longitude * 2);
            for (int v = 0; v <= latitude; v++) {
                for (int u = 0; u <= longitude; u++) {
                    double along = (double) v / latitude;
                    double theta = Math.PI * 2.0 * u / longitude;
                    Vec3 point = pressure
                            ? pressureFirePoint(layer, along, theta, tick)
                            : projectileFirePoint(layer, along, theta, tick);
                    // The zero normal is a placeholder, because addReleaseFireTriangle gives each
                    // vertex its face normal.
                    lattice[v][u] = new VolumeVertex(point, Vec3.f_82478_,
                            (float) (0.08 + 0.78 * along), (float) (0.17 + 0.66 * u / longitude), 255);
                }
            }
            for (int v = 0; v < latitude; v++) {
                for (int u = 0; u < longitude; u++) {
                    addReleaseFireTriangle(
                            faces, lattice[v][u], lattice[v][u + 1], lattice[v + 1][u + 1], pressure);
                    addReleaseFireTriangle(
                            faces, lattice[v][u], lattice[v + 1][u + 1], lattice[v + 1][u], pressure);
                }
            }
            return List.copyOf(faces);
        }

        static void addReleaseFireTriangle(List<VolumeQuad> faces,
                                           VolumeVertex a,
                                           VolumeVertex b,
                                           VolumeVertex c,
                                           boolean pressure) {
            Vec3 cross = b.point.m_82546_(a.point).m_82537_(c.point.m_82546_(a.point));
            double area = cross.m_82556_();
            if (area < 1.0e-24) {
                return;
            }
            Vec3 center = a.point.m_82549_(b.point).m_82549_(c.point).m_82490_(1.0 / 3.0);
            Vec3 outward = pressure
                    ? new Vec3(0, 0, -1)
                    : new Vec3(center.f_82479_, center.f_82480_, 0.0);
            if (cross.m_82526_(outward) < 0.0) {
                VolumeVertex swap = b;
                b = c;
                c = swap;
                cross = cross.m_82490_(-1.0);
            }
            Vec3 normal = cross.m_82490_(1.0 / Math.sqrt(area));
            a = new VolumeVertex(a.point, normal, a.u, a.v, a.shade);
            b = new VolumeVertex(b.point, normal, b.u, b.v, b.shade);
            c = new VolumeVertex(c.point, normal, c.u, c.v, c.shade);
            faces.add(new VolumeQuad(a, b, c, c, center, normal));
        }

        record ReleaseFireKey(VfxLayer.MeshType type, float radius, float tick) {}

        static final Map<ReleaseFireKey, List<VolumeQuad>> RELEASE_FIRE_GEOMETRY =
                new HashMap<>();

        static void releaseFire(BufferBuilder buffer,
                                Matrix4f pose,
                                VfxLayer layer,
                                int alpha,
                                Vec3 camera,
                                float tick) {
            // Rounding to eighths lets nearby frames share one cached mesh. For example, tick
            // 10.06 becomes 10.0 and 10.07 becomes 10.125, so the fire animates in steps of 0.125
            // ticks.
            float quantized = Math.round(tick * 8.0F) / 8.0F;
            // The release meshes read only the mesh type, radius and tick of the layer, so these
            // three fields fully determine the cached geometry.
            ReleaseFireKey key = new ReleaseFireKey(layer.meshType, layer.radius, quantized);
            // The cache is dropped whole rather than evicting single entries. It holds at most 13
            // meshes after the insert below.
            if (RELEASE_FIRE_GEOMETRY.size() > 12) {
                RELEASE_FIRE_GEOMETRY.clear();
            }
            List<VolumeQuad> faces = RELEASE_FIRE_GEOMETRY.computeIfAbsent(
                    key,
                    ignored -> buildReleaseFire(layer, key.tick));
            List<VolumeQuad> visible = new ArrayList<>();
            for (VolumeQuad face : faces) {
                boolean cullProjectileBackfaces = layer.meshType != VfxLayer.MeshType.FIRE_PRESSURE;
                // Pressure fire is drawn from both sides. Projectile faces are kept only when
                // their outward normal points toward the camera, and the negated test also drops
                // faces whose dot product is NaN. The camera must be in the same local space as
                // the mesh points.
                if (cullProjectileBackfaces && !(face.normal.m_82526_(camera.m_82546_(face.center)) > 0.0)) {
                    continue;
                }
                visible.add(face);
            }
            // Faces are ordered back to front by squared distance from the camera, so translucent
            // faces blend over the ones behind them.
            visible.sort(Comparator.comparingDouble(a -> -a.center.m_82557_(camera)));
            for (VolumeQuad face : visible) {
                // Only three vertices are emitted, because the fourth quad corner repeats the
                // third.
                emitFormVertex(buffer, pose, face.a, alpha);
                emitFormVertex(buffer, pose, face.b, alpha);
                emitFormVertex(buffer, pose, face.c, alpha);
            }
        }

        record DetailKey(VfxLayer.MeshType type, float radius, float width, float phase,
                         float endHeight, float tick) {}

        static final Map<DetailKey, List<VolumeQuad>> DETAIL_GEOMETRY = new HashMap<>();

        static void fireDetail(BufferBuilder buffer,
                               Matrix4f pose,
                               VfxLayer layer,
                               int alpha,
                               Vec3 camera,
                               float tick) {
            // The tick is not quantized here, so each distinct tick builds and caches a new mesh.
            // Both beamControl components are part of the key because the coil reads them.
            DetailKey key = new DetailKey(layer.meshType, layer.radius, layer.width,
                    (float) layer.beamControl.f_82479_, (float) layer.beamControl.f_82480_, tick);
            if (DETAIL_GEOMETRY.size() > 20) {
                DETAIL_GEOMETRY.clear();
            }
            List<VolumeQuad> faces = DETAIL_GEOMETRY.computeIfAbsent(
                    key,
                    ignored -> key.type == VfxLayer.MeshType.FIRE_COIL
                            ? buildFireCoil(layer, tick)
                            : buildFireArrow(layer, tick));
            List<VolumeQuad> visible = new ArrayList<>();
            for (VolumeQuad face : faces) {
                if (face.normal.m_82526_(camera.m_82546_(face.center)) > 0.0) {
                    visible.add(face);
                }
            }
            visible.sort(Comparator.comparingDouble(a -> -a.center.m_82557_(camera)));
            for (VolumeQuad face : visible) {
                emitFormVertex(buffer, pose, face.a, alpha);
                emitFormVertex(buffer, pose, face.b, alpha);
                emitFormVertex(buffer, pose, face.c, alpha);
            }
        }

        record FormKey(float radius, float tick, Vec3 span) {}

        static final Map<FormKey, List<VolumeQuad>> FORM_GEOMETRY = new HashMap<>();

        static void fireForm(BufferBuilder buffer,
                             Matrix4f pose,
                             VfxLayer layer,
                             int alpha,
                             Vec3 camera,
                             float tick,
                             Vec3 center) {
            // Vec3 compares by components, so the same centre at the same tick reuses the mesh.
            FormKey key = new FormKey(layer.radius, tick, center);
            if (FORM_GEOMETRY.size() > 16) {
                FORM_GEOMETRY.clear();
            }
            List<VolumeQuad> faces = FORM_GEOMETRY.computeIfAbsent(
                    key,
                    ignored -> buildForm(layer, key.tick, key.span));
            List<VolumeQuad> visible = new ArrayList<>();
            for (VolumeQuad face : faces) {
                if (face.normal.m_82526_(camera.m_82546_(face.center)) > 0.0) {
                    visible.add(face);
                }
            }
            visible.sort(Comparator.comparingDouble(a -> -a.center.m_82557_(camera)));
            for (VolumeQuad face : visible) {
                // Thin layers sample the hot core band of the atlas, wider ones the mantle band.
                if (layer.radius <= 0.2F) {
                    emitFormCoreVertex(buffer, pose, face.a, alpha);
                    emitFormCoreVertex(buffer, pose, face.b, alpha);
                    emitFormCoreVertex(buffer, pose, face.c, alpha);
                } else {
                    emitFormMantleVertex(buffer, pose, face.a, alpha);
                    emitFormMantleVertex(buffer, pose, face.b, alpha);
                    emitFormMantleVertex(buffer, pose, face.c, alpha);
                }
            }
        }

        static void emitFormCoreVertex(BufferBuilder buffer,
                                       Matrix4f forward,
                                       VolumeVertex vertex,
                                       int globalAlpha) {
            // Recovers s from v, since v = (1 - s) * 1.35, and maps it to u between 0.3 and 0.7. v
            // stays within the narrow strip from 0.488 to 0.512.
            float along = 1.0F - vertex.v / 1.35F;
            float u = 0.300F + 0.400F * along;
            float v = 0.488F + 0.012F * vertex.u;
            buffer.m_252986_(forward,
                            (float) vertex.point.f_82479_,
                            (float) vertex.point.f_82480_,
                            (float) vertex.point.f_82481_)
                    .m_6122_(vertex.shade, vertex.shade, vertex.shade, globalAlpha)
                    .m_7421_(u, v)
                    .m_5752_();
        }

        static void emitFormMantleVertex(BufferBuilder buffer,
                                         Matrix4f forward,
                                         VolumeVertex vertex,
                                         int globalAlpha) {
            // Divides out the form's scales of 2 and 1.35, so u spans 0.2 to 0.55 and v spans 0 to
            // 0.64.
            buffer.m_252986_(forward,
                            (float) vertex.point.f_82479_,
                            (float) vertex.point.f_82480_,
                            (float) vertex.point.f_82481_)
                    .m_6122_(vertex.shade, vertex.shade, vertex.shade, globalAlpha)
                    .m_7421_(0.200F + 0.350F * vertex.u / 2.0F, 0.640F * vertex.v / 1.35F)
                    .m_5752_();
        }
    }
}
