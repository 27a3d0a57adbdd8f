package com.fensafen.jujutsucraftaddon.vfx;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class FugaFx {

    enum VfxBlend {
        ALPHA,
        ADDITIVE,
        SOFT_ADD,
        DISTORTION
    }

    /** Direct vertex-buffer geometry for FugaFx-only meshes. */
    static final class VfxMeshes {

        record VolumeVertex(Vec3 point, Vec3 normal, float u, float v, int shade) {}

        record VolumeQuad(VolumeVertex a, VolumeVertex b, VolumeVertex c, VolumeVertex d, Vec3 center, Vec3 normal) {}

        // Three crossed, fluttering planes forming a column around the hand.
        static void handColumn(BufferBuilder buffer, Matrix4f matrix, VfxLayer layer, int alpha, float tick) {
            int segments = 24;
            for (int plane = 0; plane < 3; plane++) {
                // The planes sit at 0, 60 and 120 degrees. Each plane passes through the axis, so
                // three of them cover the full circle.
                double angle = plane * Math.PI / 3.0;
                double dx = Math.cos(angle);
                double dz = Math.sin(angle);
                for (int segment = 0; segment < segments; segment++) {
                    double t0 = (double) segment / segments;
                    double t1 = (double) (segment + 1) / segments;
                    for (int edge = 0; edge < 4; edge++) {
                        double t = edge < 2 ? t0 : t1;
                        // Edges 0 and 3 lie on side -1 and edges 1 and 2 on side +1, giving the
                        // quad order (t0,-), (t0,+), (t1,+), (t1,-).
                        double side = edge != 0 && edge != 3 ? 1.0 : -1.0;
                        // sin^0.1 stays near 1 except at the very ends, where the width goes to 0.
                        // The second factor pinches the waist: at t 0.5 it is 0.55, and at t 0.05
                        // it is about 0.78.
                        double envelope = Math.pow(Math.max(0.0, Math.sin(Math.PI * t)), 0.1)
                                * (0.55 + 0.45 * Math.pow(Math.abs(2.0 * t - 1.0), 1.3));
                        double flutter = 1.0 + 0.09 * Math.sin(t * 19.0 - tick * 0.18 + plane * 1.8);
                        double width = layer.width * 0.5 * envelope * flutter;
                        double sway = 0.055 * Math.sin(Math.PI * t)
                                * Math.sin(t * Math.PI * 2.0 + tick * 0.085);
                        // The column spans y -0.325 to 0.325, centred on the origin.
                        double y = -0.325 + 0.65 * t;
                        vertex(buffer, matrix, new Vec3(sway + side * dx * width, y, side * dz * width),
                                side < 0.0 ? 0.0F : 1.0F, (float) (1.0 - t), alpha);
                    }
                }
            }
        }

        static Vec3 lavaPoint(double angle, double radius, float tick) {
            // The height always stays between 0.02 and 0.044, keeping the pool just above the
            // ground. The angle term gives seven ripple lobes around the pool.
            double y = 0.02 + 0.012 * (1.0 + Math.sin(angle * 7.0 + radius * 5.0 - tick * 0.16));
            return radial(angle, radius, y);
        }

        static Vec3 radial(double angle, double radius, double y) {
            return new Vec3(Math.cos(angle) * radius, y, Math.sin(angle) * radius);
        }

        // Planar UV mapping of the XZ plane onto the texture.
        static void planar(BufferBuilder buffer, Matrix4f matrix, Vec3 p, float radius, int alpha) {
            // A point at distance radius from the centre lands on a texture edge; for example,
            // radius 2 and a coordinate of 1 give 0.75.
            vertex(buffer, matrix, p, (float) (0.5 + p.f_82479_ / (2.0F * radius)),
                    (float) (0.5 + p.f_82481_ / (2.0F * radius)), alpha);
        }

        /**
         * This overload passes an age of 0 and Vec3.f_82478_ as the hand span.
         */
        public static void emit(BufferBuilder buffer, PoseStack pose, VfxLayer layer, int alpha, Vec3 cameraPosition) {
            emit(buffer, pose, layer, alpha, cameraPosition, 0f, Vec3.f_82478_);
        }

        public static void emit(BufferBuilder buffer, PoseStack pose,
                VfxLayer layer, int alpha, Vec3 cameraPosition, float age, Vec3 handSpan) {
            // The matrix is read once, so the pose must already be set up before the call.
            Matrix4f matrix = pose.m_85850_().m_252922_();
            // The inline cases emit vertices in groups of four, one quad each. Mesh types that are
            // not listed fall to default and emit nothing.
            switch (layer.meshType) {
                case FIRE_BOW, FIRE_STRING -> fireBow(buffer, matrix, layer, alpha, age, handSpan);
                case FIRE_HAND_COLUMN -> handColumn(buffer, matrix, layer, alpha, age);
                case LAVA_POOL -> {
                    int rings = 14;
                    int sectors = 80;
                    double inner = 0.62;
                    // This is an annulus from 0.62 out to layer.radius, with 14 x 80 = 1120 quads.
                    for (int ring = 0; ring < rings; ring++) {
                        for (int sector = 0; sector < sectors; sector++) {
                            double a0 = Math.PI * 2 * sector / sectors;
                            double a1 = Math.PI * 2 * (sector + 1) / sectors;
                            // For example, a radius of 2 gives ring steps of (2 - 0.62) / 14,
                            // about 0.099.
                            double r0 = inner + (layer.radius - inner) * ring / rings;
                            double r1 = inner + (layer.radius - inner) * (ring + 1) / rings;
                            // The UV scale uses the full radius, so the hole in the middle skips
                            // the texture centre rather than stretching the texture.
                            planar(buffer, matrix, lavaPoint(a0, r0, age), layer.radius, alpha);
                            planar(buffer, matrix, lavaPoint(a0, r1, age), layer.radius, alpha);
                            planar(buffer, matrix, lavaPoint(a1, r1, age), layer.radius, alpha);
                            planar(buffer, matrix, lavaPoint(a1, r0, age), layer.radius, alpha);
                        }
                    }
                }
                case BILLBOARD, BILLBOARD_AXIS_Y -> {
                    vertex(buffer, matrix, new Vec3(-.5, -.5, 0), 0, 1, alpha);
                    vertex(buffer, matrix, new Vec3(.5, -.5, 0), 1, 1, alpha);
                    vertex(buffer, matrix, new Vec3(.5, .5, 0), 1, 0, alpha);
                    vertex(buffer, matrix, new Vec3(-.5, .5, 0), 0, 0, alpha);
                }
                case DISC, RING, GROUND_DECAL -> {
                    int sectors = 64;
                    // For RING, the inner radius is radius minus width, floored at 0. DISC and
                    // GROUND_DECAL use 0, so each sector quad collapses to a triangle meeting at
                    // the centre.
                    double inner = layer.meshType == VfxLayer.MeshType.RING ? Math.max(0f, layer.radius - layer.width) : 0;
                    for (int sector = 0; sector < sectors; sector++) {
                        double a0 = Math.PI * 2 * sector / sectors, a1 = Math.PI * 2 * (sector + 1) / sectors;
                        planar(buffer, matrix, radial(a0, inner, 0), layer.radius, alpha);
                        planar(buffer, matrix, radial(a0, layer.radius, 0), layer.radius, alpha);
                        planar(buffer, matrix, radial(a1, layer.radius, 0), layer.radius, alpha);
                        planar(buffer, matrix, radial(a1, inner, 0), layer.radius, alpha);
                    }
                }
                case CRESCENT -> {
                    boolean sweep = isEruptionSweep(layer);
                    // Ground-anchored aura textures use the wavy charge ground shape.
                    boolean chargeGround = layer.anchor == VfxLayer.Anchor.GROUND
                            && layer.texture.m_135815_().contains("/aura/");
                    int segments = 48;
                    for (int segment = 0; segment < segments; segment++) {
                        float u0 = segment / (float) segments, u1 = (segment + 1) / (float) segments;
                        if (chargeGround) {
                            vertex(buffer, matrix, chargeGroundPoint(layer, u0, -1, age), u0, 0.9f, alpha);
                            vertex(buffer, matrix, chargeGroundPoint(layer, u0, 1, age), u0, 0.1f, alpha);
                            vertex(buffer, matrix, chargeGroundPoint(layer, u1, 1, age), u1, 0.1f, alpha);
                            vertex(buffer, matrix, chargeGroundPoint(layer, u1, -1, age), u1, 0.9f, alpha);
                        } else if (sweep) {
                            vertex(buffer, matrix, eruptionSweepPoint(layer, u0, false, age), u0, 0.9f, alpha);
                            vertex(buffer, matrix, eruptionSweepPoint(layer, u0, true, age), u0, 0.1f, alpha);
                            vertex(buffer, matrix, eruptionSweepPoint(layer, u1, true, age), u1, 0.1f, alpha);
                            vertex(buffer, matrix, eruptionSweepPoint(layer, u1, false, age), u1, 0.9f, alpha);
                        } else {
                            // The arc is centred on angle 0. For example, 180 degrees spans -90 to
                            // +90.
                            double a0 = (u0 - .5) * Math.toRadians(layer.arcDegrees);
                            double a1 = (u1 - .5) * Math.toRadians(layer.arcDegrees);
                            // Math.pow(0, 0) is 1, so a taper of 0 keeps the full width even at
                            // the tips. Any taper above 0 pinches both ends to zero width.
                            double w0 = layer.width * Math.pow(Math.sin(Math.PI * u0), layer.taper) * .5;
                            double w1 = layer.width * Math.pow(Math.sin(Math.PI * u1), layer.taper) * .5;
                            vertex(buffer, matrix, radial(a0, layer.radius - w0, 0), u0, 1, alpha);
                            vertex(buffer, matrix, radial(a0, layer.radius + w0, 0), u0, 0, alpha);
                            vertex(buffer, matrix, radial(a1, layer.radius + w1, 0), u1, 0, alpha);
                            vertex(buffer, matrix, radial(a1, layer.radius - w1, 0), u1, 1, alpha);
                        }
                    }
                }
                case CYLINDER, CONE -> {
                    int segments = 48;
                    // CONE collapses the top edge to a point at y 1. The height is always 1.
                    double top = layer.meshType == VfxLayer.MeshType.CONE ? 0 : layer.radius;
                    for (int segment = 0; segment < segments; segment++) {
                        float u0 = segment / (float) segments, u1 = (segment + 1) / (float) segments;
                        vertex(buffer, matrix, radial(Math.PI * 2 * u0, layer.radius, 0), u0, 1, alpha);
                        vertex(buffer, matrix, radial(Math.PI * 2 * u1, layer.radius, 0), u1, 1, alpha);
                        vertex(buffer, matrix, radial(Math.PI * 2 * u1, top, 1), u1, 0, alpha);
                        vertex(buffer, matrix, radial(Math.PI * 2 * u0, top, 1), u0, 0, alpha);
                    }
                }
                case SPHERE, HEMISPHERE -> {
                    // A SPHERE with arcDegrees of at least 300 gets a denser 20 x 48 grid instead
                    // of 16 x 32.
                    boolean fog = layer.meshType == VfxLayer.MeshType.SPHERE && layer.arcDegrees >= 300f;
                    int rings = fog ? 20 : 16;
                    int sectors = fog ? 48 : 32;
                    for (int ring = 0; ring < rings; ring++) {
                        for (int sector = 0; sector < sectors; sector++) {
                            float u0 = sector / (float) sectors;
                            float u1 = (sector + 1) / (float) sectors;
                            float v0 = ring / (float) rings;
                            float v1 = (ring + 1) / (float) rings;
                            // HEMISPHERE uses only v 0 to 0.5 of the sphere parameter range.
                            if (layer.meshType == VfxLayer.MeshType.HEMISPHERE) {
                                v0 *= .5f;
                                v1 *= .5f;
                            }
                            // With the camera outside an opaque sphere, skip the faces
                            // turned away from it.
                            if (layer.meshType == VfxLayer.MeshType.SPHERE
                                    && layer.blend == VfxBlend.ALPHA
                                    && cameraPosition.m_82556_() > layer.radius * layer.radius * 1.01) {
                                // This treats the patch midpoint as its outward normal, and
                                // cameraPosition as being in the mesh's local frame. A dot product
                                // of 0 or less means the patch faces away from the camera, so its
                                // whole quad is skipped.
                                Vec3 segmentCenter = sphere(layer, (u0 + u1) * 0.5f, (v0 + v1) * 0.5f);
                                // The 1.01 factor on the squared radius means culling only starts
                                // once the camera is about 0.5% outside the surface.
                                if (segmentCenter.m_82526_(cameraPosition.m_82546_(segmentCenter)) <= 0) continue;
                            }
                            // Alpha is computed per ring row, so the hemisphere fades along v
                            // only.
                            int a0 = layer.meshType == VfxLayer.MeshType.HEMISPHERE
                                    ? hemisphereAlpha(layer, alpha, v0) : alpha;
                            int a1 = layer.meshType == VfxLayer.MeshType.HEMISPHERE
                                    ? hemisphereAlpha(layer, alpha, v1) : alpha;
                            sphereVertex(buffer, matrix, sphere(layer, u0, v0), u0, v0, a0, layer);
                            sphereVertex(buffer, matrix, sphere(layer, u1, v0), u1, v0, a0, layer);
                            sphereVertex(buffer, matrix, sphere(layer, u1, v1), u1, v1, a1, layer);
                            sphereVertex(buffer, matrix, sphere(layer, u0, v1), u0, v1, a1, layer);
                        }
                    }
                }
                case ARROW_HEAD -> arrowHead(buffer, matrix, layer, alpha);
                case FIRE_PLUME -> firePlume(buffer, matrix, layer, alpha, cameraPosition);
                case FIRE_COLUMN, FIRE_TORCH -> fireColumn(buffer, matrix, layer, alpha, cameraPosition, age);
                case FLAME_TONGUE -> flameTongue(buffer, matrix, layer, alpha, cameraPosition);
                case FIRE_FORM -> fireForm(buffer, matrix, layer, alpha, cameraPosition, age, handSpan);
                case FIRE_ARROWHEAD, FIRE_COIL -> fireDetail(buffer, matrix, layer, alpha, cameraPosition, age);
                case FIRE_PRESSURE, FIRE_PROJECTILE -> releaseFire(buffer, matrix, layer, alpha, cameraPosition, age);
                case BEAM, RIBBON -> {
                    // Hand bands and formation fire ribbons have their own meshes.
                    if (isSukunaHandBand(layer)) {
                        sukunaHandBand(buffer, matrix, layer, alpha, cameraPosition, age, handSpan);
                        return;
                    }
                    if (isFormationFireRibbon(layer)) {
                        formationFireRibbon(buffer, matrix, layer, alpha, cameraPosition, age);
                        return;
                    }
                    // A tapered BEAM (taper below 1) uses 8 segments, a plain BEAM uses 1, and a
                    // RIBBON uses 24.
                    int segments = layer.meshType == VfxLayer.MeshType.BEAM && layer.taper < 1f ? 8
                            : layer.meshType == VfxLayer.MeshType.BEAM ? 1 : 24;
                    for (int segment = 0; segment < segments; segment++) {
                        float u0 = segment / (float) segments, u1 = (segment + 1) / (float) segments;
                        Vec3 start = formationRibbonPoint(beam(layer, u0), layer, handSpan);
                        Vec3 end = formationRibbonPoint(beam(layer, u1), layer, handSpan);
                        start = start.m_82549_(formationRibbonWave(layer, u0, age));
                        end = end.m_82549_(formationRibbonWave(layer, u1, age));
                        // Each end is scaled by its own width, so neighbouring segments share edge
                        // widths and stay joined.
                        Vec3 side0 = side(formationRibbonPoint(tangent(layer, u0), layer, handSpan),
                                cameraPosition.m_82546_(start))
                                .m_82490_(layer.width * .5 * formationRibbonWidth(layer, u0, age));
                        Vec3 side1 = side(formationRibbonPoint(tangent(layer, u1), layer, handSpan),
                                cameraPosition.m_82546_(end))
                                .m_82490_(layer.width * .5 * formationRibbonWidth(layer, u1, age));
                        // With maskAlpha, u runs across the width and v along the length,
                        // reversed.
                        if (layer.maskAlpha) {
                            vertex(buffer, matrix, start.m_82546_(side0), 0, 1 - u0, alpha);
                            vertex(buffer, matrix, end.m_82546_(side1), 0, 1 - u1, alpha);
                            vertex(buffer, matrix, end.m_82549_(side1), 1, 1 - u1, alpha);
                            vertex(buffer, matrix, start.m_82549_(side0), 1, 1 - u0, alpha);
                        } else if (layer.arcDegrees == 177f && layer.texture.m_135815_().endsWith("arrow_core.png")) {
                            // Only a thin horizontal strip of the arrow core texture is sampled.
                            final float arrowSpriteTopV = 0.516f;
                            // Only a 0.032-high strip centred on v 0.5 is sampled, with u running
                            // from 0.24 to 0.94.
                            final float arrowSpriteBottomV = 0.484f;
                            float startU = 0.24f + 0.7f * u0;
                            float endU = 0.24f + 0.7f * u1;
                            vertex(buffer, matrix, start.m_82546_(side0), startU, arrowSpriteTopV, alpha);
                            vertex(buffer, matrix, end.m_82546_(side1), endU, arrowSpriteTopV, alpha);
                            vertex(buffer, matrix, end.m_82549_(side1), endU, arrowSpriteBottomV, alpha);
                            vertex(buffer, matrix, start.m_82549_(side0), startU, arrowSpriteBottomV, alpha);
                        } else {
                            vertex(buffer, matrix, start.m_82546_(side0), u0, 1, alpha);
                            vertex(buffer, matrix, end.m_82546_(side1), u1, 1, alpha);
                            vertex(buffer, matrix, end.m_82549_(side1), u1, 0, alpha);
                            vertex(buffer, matrix, start.m_82549_(side0), u0, 0, alpha);
                        }
                    }
                }
                default -> {
                }
            }
        }

        // Point on the pulsing, torn ground crescent of a charge aura; edge is -1 (inner) or 1 (outer).
        static Vec3 chargeGroundPoint(VfxLayer layer, float along, int edge, float tick) {
            double angle = (along - 0.5) * Math.toRadians(layer.arcDegrees);
            // The phase depends on the radius, so auras of different sizes pulse out of step.
            double phase = layer.radius * 2.7;
            // The pulse scales the radius between 0.93 and 1.0.
            double pulse = 0.965 + 0.035 * Math.sin(tick * 0.38 + phase);
            // The base radius grows along the arc from 0.77 to 1.12 times layer.radius, giving a
            // spiral rather than a circle.
            double radius = layer.radius * (0.77 + 0.35 * along
                    + 0.026 * Math.sin(along * 13.0F - tick * 0.13 + phase)) * pulse;
            double taper = Math.pow(Math.sin(Math.PI * along), layer.taper);
            // There are two Gaussian dips. The first cuts the width by up to 48% near along 0.3,
            // shifting by ±0.05 with the phase. The second cuts it by 36% near along 0.74.
            double tear = 1.0 - 0.48 * Math.exp(-Math.pow((along - (0.3 + 0.05 * Math.sin(phase))) / 0.047, 2.0))
                    - 0.36 * Math.exp(-Math.pow((along - 0.74) / 0.061, 2.0));
            double width = layer.width * 0.5 * taper * tear
                    * (1.0 + 0.14 * Math.sin(along * 21.0F - tick * 0.24 + phase));
            double y = 0.035 * taper * (1.0 + Math.sin(along * 17.0F - tick * 0.24 + phase));
            // wave_rooms textures add a lift of up to 0.55, scaled by the taper.
            if (layer.texture.m_135815_().contains("wave_rooms")) {
                y += 0.55 * taper * Math.pow(0.5 + 0.5 * Math.sin(along * 9.0F - tick * 0.18 + phase), 2.0);
            }
            // The radius is floored at a fixed 0.68 that is not scaled by layer.radius, so the
            // inner edge never comes closer to the centre than that.
            return radial(angle, Math.max(0.68, radius + edge * width), y);
        }

        /**
         * arcDegrees is compared exactly, with 177 and 178 acting as mode markers. Any other value
         * uses the generic beam path.
         */
        static boolean isFormationFireRibbon(VfxLayer layer) {
            return layer.meshType == VfxLayer.MeshType.RIBBON
                    && (layer.arcDegrees == 177.0F || layer.arcDegrees == 178.0F)
                    && layer.texture.m_135815_().endsWith("fire_rooms.png");
        }

        // Centre line of the formation ribbon: the beam curve with a slow bend and a moving wobble.
        static Vec3 formationFireRibbonCenter(VfxLayer layer, double along, float tick) {
            // The envelope is zero at both ends, so the ribbon ends stay on the beam curve. Beams
            // shorter than 2.35 bend less; for example, a length of 1.175 halves the bend.
            double envelope = Math.pow(Math.sin(Math.PI * along), 2.0)
                    * Math.min(1.0, layer.beamEnd.m_82554_(layer.beamStart) / 2.35);
            double phase = layer.beamControl.f_82479_ * 9.0 + layer.beamControl.f_82480_ * 7.0;
            // The sign of beamControl's second component chooses which way the slow bend goes.
            double direction = layer.beamControl.f_82480_ < 0.0 ? -1.0 : 1.0;
            return beam(layer, (float) along)
                    .m_82520_(0.12 * envelope * Math.sin(along * Math.PI * 2.0 + phase)
                            + 0.016 * envelope * Math.sin(along * 10.0 - tick * 0.18 + phase),
                            direction * 0.11 * envelope * Math.sin(along * Math.PI * 3.0)
                            + 0.018 * envelope * Math.sin(along * 13.0 - tick * 0.22 - phase),
                            0.008 * envelope * Math.sin(along * 9.0 - tick * 0.16 + phase));
        }

        // Point on the curled, notched cross-section of the formation ribbon.
        static Vec3 formationFireRibbonPoint(VfxLayer layer, double along, double cross, float tick) {
            Vec3 center = formationFireRibbonCenter(layer, along, tick);
            // A central difference over ±0.001 gives the tangent. It is clamped to [0, 1], so it
            // becomes one-sided at the ribbon ends.
            Vec3 tangent = formationFireRibbonCenter(layer, Math.min(1.0, along + 0.001), tick)
                    .m_82546_(formationFireRibbonCenter(layer, Math.max(0.0, along - 0.001), tick)).m_82541_();
            // This is the up vector with its component along the tangent removed, so across is
            // perpendicular to the tangent.
            Vec3 across = new Vec3(0.0, 1.0, 0.0).m_82546_(tangent.m_82490_(tangent.f_82480_)).m_82541_();
            Vec3 depth = tangent.m_82537_(across).m_82541_();
            double envelope = Math.pow(Math.sin(Math.PI * along), 2.0);
            double twist = layer.beamControl.f_82479_ * 5.0 + layer.beamControl.f_82480_ * 3.0 + 0.75 * along
                    + 0.18 * Math.sin(along * 6.0 + layer.beamEnd.f_82479_ * 4.0)
                    + 0.025 * envelope * Math.sin(along * 10.0 - tick * 0.15);
            // This rotates the across and depth axes about the tangent by the twist angle, keeping
            // them unit length and perpendicular.
            Vec3 curledAcross = across.m_82490_(Math.cos(twist)).m_82549_(depth.m_82490_(Math.sin(twist)));
            Vec3 curledDepth = depth.m_82490_(Math.cos(twist)).m_82546_(across.m_82490_(Math.sin(twist)));
            double phase = layer.beamControl.f_82480_ * 17.0 + layer.beamStart.f_82481_ * 3.0;
            // Edges with cross below 0.5 get a different phase and their own notch set, so the two
            // sides of the ribbon never mirror each other.
            double sidePhase = phase + (cross < 0.5 ? 1.7 : 0.0);
            double edgeNotch = cross < 0.5
                    ? 0.34 * Math.exp(-Math.pow((along - 0.27) / 0.05, 2.0))
                    + 0.42 * Math.exp(-Math.pow((along - 0.66) / 0.042, 2.0))
                    + 0.26 * Math.exp(-Math.pow((along - 0.85) / 0.035, 2.0))
                    : 0.29 * Math.exp(-Math.pow((along - 0.38) / 0.05, 2.0))
                    + 0.48 * Math.exp(-Math.pow((along - 0.75) / 0.052, 2.0));
            // (2*cross - 1)^2 is 0 on the centre line and 1 at both edges. Wobble and notches
            // therefore change only the edges, and the middle keeps the full radius.
            double edge = 1.0 + Math.pow(2.0 * cross - 1.0, 2.0) * (0.1
                    * Math.sin(along * 13.0 - tick * 0.16 + sidePhase)
                    + 0.035 * Math.sin(along * 29.0 + tick * 0.11 - sidePhase) - edgeNotch);
            double radius = layer.width * 0.5 * formationRibbonWidth(layer, (float) along, tick) * edge;
            // The angle spans ±1.2 rad, which curls the cross-section into an arc. At cross 0, sin
            // gives -0.932 across, and 1 - cos gives 0.638 of the 0.85 depth.
            double angle = (cross - 0.5) * 2.4;
            return center.m_82549_(curledAcross.m_82490_(radius * Math.sin(angle)))
                    .m_82549_(curledDepth.m_82490_(radius * 0.85 * (1.0 - Math.cos(angle))));
        }

        // Surface normal from finite differences, falling back to +X for a degenerate patch.
        static Vec3 formationFireRibbonNormal(VfxLayer layer, double along, double cross, float tick) {
            Vec3 tangent = formationFireRibbonPoint(layer, Math.min(0.9999, along + 0.0001), cross, tick)
                    .m_82546_(formationFireRibbonPoint(layer, Math.max(0.0001, along - 0.0001), cross, tick));
            Vec3 across = formationFireRibbonPoint(layer, along, Math.min(1.0, cross + 0.0001), tick)
                    .m_82546_(formationFireRibbonPoint(layer, along, Math.max(0.0, cross - 0.0001), tick));
            Vec3 normal = tangent.m_82537_(across);
            double length2 = normal.m_82556_();
            // The squared length is compared with 1e-24 because points only 0.0001 apart give a
            // cross product of roughly 1e-8, so its square is near 1e-16; a larger cutoff would
            // reject valid normals.
            return length2 < 1e-24 ? new Vec3(1.0, 0.0, 0.0) : normal.m_82490_(1.0 / Math.sqrt(length2));
        }

        static List<VolumeQuad> buildFormationRibbon(VfxLayer layer, float tick) {
            int bands = 24;
            int crossBands = 6;
            // The capacity is two triangles per cell: 24 * 6 * 2 = 288.
            List<VolumeQuad> mesh = new ArrayList<>(bands * crossBands * 2);
            // The (bands+1) x (crossBands+1) grid, 25 x 7 here, is shared so neighbouring
            // triangles reuse the same vertices.
            VolumeVertex[][] grid = new VolumeVertex[bands + 1][crossBands + 1];
            for (int j = 0; j <= bands; j++) {
                for (int i = 0; i <= crossBands; i++) {
                    double along = (double) j / bands;
                    double cross = (double) i / crossBands;
                    Vec3 point = formationFireRibbonPoint(layer, along, cross, tick);
                    // along is kept inside [0.0001, 0.9999] so the finite differences have room on
                    // both sides at the ends.
                    Vec3 normal = formationFireRibbonNormal(layer, Math.max(0.0001, Math.min(0.9999, along)), cross, tick);
                    // Heat is 255 on the centre line and falls toward the edges. At cross 0 or 1,
                    // 0.78 + 0.22 * cos(1.2) = 0.86, which gives 219.
                    int heat = (int) (255.0 * (0.78 + 0.22 * Math.cos((cross - 0.5) * 2.4)));
                    Vec3 paint = formationFireRibbonUV(layer, along, cross);
                    grid[j][i] = new VolumeVertex(point, normal, (float) paint.f_82479_, (float) paint.f_82480_, heat);
                }
            }
            for (int j = 0; j < bands; j++) {
                for (int i = 0; i < crossBands; i++) {
                    // Each cell is split along its (j,i) to (j+1,i+1) diagonal. Both triangles
                    // list their corners in the same rotational order.
                    addFormTriangle(mesh, grid[j][i], grid[j + 1][i], grid[j + 1][i + 1]);
                    addFormTriangle(mesh, grid[j][i], grid[j + 1][i + 1], grid[j][i + 1]);
                }
            }
            return mesh;
        }

        // Texture coordinates in x/y; arcDegrees 178 samples a narrower strip across.
        static Vec3 formationFireRibbonUV(VfxLayer layer, double along, double cross) {
            // With arcDegrees 178, cross 0..1 maps to 0.25..0.75, so only the middle half of the
            // texture is sampled across.
            double paintCross = layer.arcDegrees == 178.0F ? 0.5 + (cross - 0.5) * 0.5 : cross;
            // u runs from 0.1 up to at most 0.805 and v from 0.05 to 0.91; z is unused.
            return new Vec3(0.1 + paintCross * 0.66 + along * 0.045, 0.05 + along * 0.86, 0.0);
        }
    }
}
