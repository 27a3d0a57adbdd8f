package com.fensafen.jujutsucraftaddon.vfx;
import com.mojang.blaze3d.vertex.BufferBuilder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Geometry for the charged-form effect: ribbon, band and form meshes built from parametric points.
 */
final class FugaFx {

    /**
     * Mesh helpers share one convention: each VolumeQuad is a triangle (a, b, c) plus a centre and
     * normal used for sorting and culling.
     */
    static final class VfxMeshes {
        record VolumeVertex(Vec3 point, Vec3 normal, float u, float v, int shade) {}

        record VolumeQuad(VolumeVertex a, VolumeVertex b, VolumeVertex c, VolumeVertex d,
                Vec3 center, Vec3 normal) {}


        /**
         * Ground-anchored layers that start in ticks [26, 130) and whose texture path ends in
         * fire_rooms.png. All three conditions must hold.
         */
        static boolean isEruptionSweep(VfxLayer l) {
            return l.anchor == VfxLayer.Anchor.GROUND && l.startTick >= 26 && l.startTick < 130
                    && l.texture.m_135815_().endsWith("fire_rooms.png");
        }

        /**
         * Maps along in [0, 1] onto an arc centred on angle 0. For example, arcDegrees 90 puts
         * along 0 at -45° and along 0.5 at 0°. The outside edge gets width plus spikes; the inside
         * edge only loses width, so spikes point outward only.
         */
        static Vec3 eruptionSweepPoint(VfxLayer l, double along, boolean outside, float tick) {
            double angle = (along - 0.5) * Math.toRadians(l.arcDegrees);
            double phase = l.yaw * 0.07 + tick * 0.11;
            // The base radius wobbles between 0.83 and 0.91 of l.radius.
            double base = l.radius * (0.87 + 0.04 * Math.sin(along * 17.0 + phase));
            // Two narrow gaps that drift along the sweep; zero width inside each gap.
            double gap = smooth((Math.abs(along - (0.28 + 0.035 * Math.sin(phase))) - 0.024) / 0.016)
                    * smooth((Math.abs(along - (0.71 + 0.03 * Math.cos(phase * 1.17))) - 0.022) / 0.016);
            // Max(0, …) keeps pow's base non-negative. Width is zero at both ends and, at along
            // 0.5, equals l.width / 2 times gap.
            double width = l.width * Math.pow(Math.max(0.0, Math.sin(Math.PI * along)), l.taper) * 0.5 * gap;
            // Fourteen sine periods along the sweep, raised to the 6th power so only narrow peaks
            // remain, each up to 0.18 × radius tall.
            double spike = 0.18 * l.radius
                    * Math.pow(Math.max(0.0, Math.sin(Math.PI * along * 14.0 + phase)), 6.0) * gap;
            return radial(angle, outside ? base + width + spike : base - width, 0.0);
        }

        /** Draws the formation ribbon mesh sorted back to front. */
        static void formationFireRibbon(BufferBuilder b, Matrix4f m, VfxLayer l, int alpha,
                Vec3 camera, float tick) {
            List<VolumeQuad> mesh = buildFormationRibbon(l, tick);
            // Farthest quads are emitted first (descending squared distance), so nearer
            // translucent faces blend over them.
            mesh.sort(Comparator.comparingDouble(quad -> -quad.center.m_82557_(camera)));
            for (VolumeQuad q : mesh) {
                emitFormVertex(b, m, q.a, alpha);
                emitFormVertex(b, m, q.b, alpha);
                emitFormVertex(b, m, q.c, alpha);
                // Vertex c is sent twice, so each triangle fills a four-vertex quad slot as a
                // degenerate quad.
                emitFormVertex(b, m, q.c, alpha);
            }
        }

        /** Recognises the hand band: a RIBBON at the formation anchor with a 176 degree arc. */
        static boolean isSukunaHandBand(VfxLayer l) {
            // The exact float comparison makes arcDegrees 176 act as a tag. Widths for arcs 177
            // and 178 are also keyed this way, so changing a layer's arc changes how it is shaped.
            return l.meshType == VfxLayer.MeshType.RIBBON && l.anchor == VfxLayer.Anchor.FORMATION
                    && l.arcDegrees == 176.0f;
        }

        static Vec3 sukunaBandCenter(double along, VfxLayer l, float tick, Vec3 span) {
            return formationRibbonPoint(beam(l, (float) along), l, span)
                    .m_82549_(formationRibbonWave(l, (float) along, tick));
        }

        /**
         * Point on a tube around {@link #sukunaBandCenter}, offset in the plane
         * normal to the centre line's numeric tangent.
         */
        static Vec3 sukunaBandPoint(double along, double theta, VfxLayer l, float tick, Vec3 span) {
            Vec3 center = sukunaBandCenter(along, l, tick, span);
            // Central difference with step 0.001, clamped to [0, 1], so the tangent is one-sided
            // at the ends.
            Vec3 tangent = sukunaBandCenter(Math.min(1.0, along + 0.001), l, tick, span)
                    .m_82546_(sukunaBandCenter(Math.max(0.0, along - 0.001), l, tick, span));
            double length2 = tangent.m_82556_();
            Vec3 axis = length2 < 1e-20 ? new Vec3(0.0, 0.0, 1.0) : tangent.m_82490_(1.0 / Math.sqrt(length2));
            // Switching the reference to +Y when the axis is within |z| ≥ 0.95 of Z keeps the
            // cross product at least about 0.31 long before it is normalised.
            Vec3 reference = Math.abs(axis.f_82481_) < 0.95 ? new Vec3(0.0, 0.0, 1.0) : new Vec3(0.0, 1.0, 0.0);
            Vec3 side = axis.m_82537_(reference);
            side = side.m_82490_(1.0 / Math.sqrt(side.m_82556_()));
            // Side and axis are orthogonal unit vectors, so depth is unit length too.
            Vec3 depth = side.m_82537_(axis);
            // About 1.2 turns of twist over the band, spinning with time. beamControl x and y give
            // each layer its own phase.
            double twist = along * Math.PI * 2.4 + tick * 0.085
                    + l.beamControl.f_82479_ * 17.0 + l.beamControl.f_82480_ * 23.0;
            double angle = theta + twist;
            double radius = l.width * 0.5 * formationRibbonWidth(l, (float) along, tick)
                    * (1.0 + 0.08 * Math.sin(theta * 3.0 + along * 9.0 - tick * 0.12));
            // Scaling depth by 0.82 flattens the tube's cross-section into an ellipse.
            return center.m_82549_(side.m_82490_(Math.cos(angle) * radius))
                    .m_82549_(depth.m_82490_(Math.sin(angle) * radius * 0.82));
        }

        /**
         * A 24 × 12 tube grid capped at both ends: 576 side triangles plus 24 cap triangles, which
         * matches the list capacity of 600.
         */
        static void sukunaHandBand(BufferBuilder b, Matrix4f m, VfxLayer l, int alpha,
                Vec3 camera, float tick, Vec3 span) {
            final int bands = 24;
            final int sectors = 12;
            VolumeVertex[][] grid = new VolumeVertex[bands + 1][sectors + 1];
            List<VolumeQuad> mesh = new ArrayList<>(bands * sectors * 2 + sectors * 2);
            for (int j = 0; j <= bands; j++) {
                for (int i = 0; i <= sectors; i++) {
                    double along = j / (double) bands;
                    // Column i = sectors repeats theta 2π, so texture u runs 0 to 1 without
                    // wrapping at the seam.
                    double theta = i * Math.PI * 2.0 / sectors;
                    Vec3 p = sukunaBandPoint(along, theta, l, tick, span);
                    Vec3 around = sukunaBandPoint(along, theta + 0.001, l, tick, span)
                            .m_82546_(sukunaBandPoint(along, theta - 0.001, l, tick, span));
                    Vec3 up = sukunaBandPoint(Math.min(1.0, along + 0.001), theta, l, tick, span)
                            .m_82546_(sukunaBandPoint(Math.max(0.0, along - 0.001), theta, l, tick, span));
                    // Normals come from finite differences of the surface itself, with +Y as the
                    // fallback when they degenerate.
                    Vec3 area = up.m_82537_(around);
                    double length2 = area.m_82556_();
                    Vec3 normal = length2 < 1e-24 ? new Vec3(0.0, 1.0, 0.0)
                            : area.m_82490_(1.0 / Math.sqrt(length2));
                    // Heat is 214 at the middle of the band (0.84 × 255) and rises to 255 at both
                    // ends.
                    int heat = (int) Math.round(255 * (0.84 + 0.16 * Math.abs(2.0 * along - 1.0)));
                    // Adding along × 0.13 to u skews the texture into a spiral.
                    grid[j][i] = new VolumeVertex(p, normal, (float) (i / (double) sectors + along * 0.13),
                            (float) (1.0 - along), heat);
                }
            }
            for (int j = 0; j < bands; j++) {
                for (int i = 0; i < sectors; i++) {
                    addFormTriangle(mesh, grid[j][i], grid[j + 1][i], grid[j + 1][i + 1]);
                    addFormTriangle(mesh, grid[j][i], grid[j + 1][i + 1], grid[j][i + 1]);
                }
            }
            VolumeVertex start = new VolumeVertex(sukunaBandCenter(0.0, l, tick, span),
                    new Vec3(0.0, 0.0, -1.0), 0.5f, 1.0f, 255);
            VolumeVertex end = new VolumeVertex(sukunaBandCenter(1.0, l, tick, span),
                    new Vec3(0.0, 0.0, 1.0), 0.5f, 0.0f, 255);
            // Fan caps on the centre-line endpoints. The end cap swaps i and i + 1 so both caps
            // wind outward.
            for (int i = 0; i < sectors; i++) {
                addFormTriangle(mesh, start, grid[0][i], grid[0][i + 1]);
                addFormTriangle(mesh, end, grid[bands][i + 1], grid[bands][i]);
            }
            mesh.sort(Comparator.comparingDouble(entry -> -entry.center.m_82557_(camera)));
            for (VolumeQuad face : mesh) {
                // Back-face culling: only faces turned toward the camera are emitted.
                if (face.normal.m_82526_(camera.m_82546_(face.center)) > 0.0) {
                    emitFormVertex(b, m, face.a, alpha);
                    emitFormVertex(b, m, face.b, alpha);
                    emitFormVertex(b, m, face.c, alpha);
                    emitFormVertex(b, m, face.c, alpha);
                }
            }
        }

        /** Maps a formation ribbon point's z onto the span direction. */
        static Vec3 formationRibbonPoint(Vec3 point, VfxLayer layer, Vec3 span) {
            // Only formation ribbons with a non-null span are remapped; everything else passes
            // through unchanged.
            if (layer.meshType != VfxLayer.MeshType.RIBBON || layer.anchor != VfxLayer.Anchor.FORMATION || span == null) {
                return point;
            }
            // Local z is measured in units of 0.62: z 0.62 moves one full span, z 0.31 half of it.
            return new Vec3(point.f_82479_, point.f_82480_, 0.0)
                    .m_82549_(span.m_82490_(point.f_82481_ / 0.62));
        }

        static Vec3 formationRibbonWave(VfxLayer layer, float along, float tick) {
            if (layer.anchor != VfxLayer.Anchor.FORMATION || layer.meshType != VfxLayer.MeshType.RIBBON) {
                return Vec3.f_82478_;
            }
            double phase = layer.beamControl.f_82479_ * 19.0 + layer.beamControl.f_82480_ * 31.0
                    + layer.width * 13.0f;
            // The sin² envelope pins both ends of the ribbon, so the wave moves only the interior.
            double envelope = Math.pow(Math.sin(Math.PI * along), 2.0);
            double wave = envelope * Math.sin(along * Math.PI * 3.0 - tick * 0.24 + phase);
            double cross = envelope * Math.sin(along * Math.PI * 4.0 - tick * 0.19 + phase + 1.4);
            double draw = FugaChargeChoreography.sample(tick).formProgress();
            // Extra wave strength that rises during STRETCH and falls during COMPRESS.
            FugaChargeChoreography.Sample stretchPhase = FugaChargeChoreography.sample(tick);
            double band = stretchPhase.stage() == FugaChargeChoreography.Stage.STRETCH
                    ? smooth(stretchPhase.progress())
                    : stretchPhase.stage() == FugaChargeChoreography.Stage.COMPRESS
                            ? 1.0 - smooth(stretchPhase.progress()) : 0.0;
            // Ramps from tick 114 to 122 up to 0.16 and fades out as form progress reaches 1.
            double palmExposure = 0.16 * smooth(Math.max(0.0, Math.min(1.0, (tick - 114.0f) / 8.0)))
                    * (1.0 - draw);
            return new Vec3((mix(0.037, 0.018, draw) + 0.026 * band) * wave
                    - 0.025 * band * Math.sin(Math.PI * along)
                    - palmExposure * envelope,
                    (mix(0.026, 0.014, draw) + 0.025 * band) * cross, 0.0);
        }

        static double formationRibbonWidth(VfxLayer layer, float along, float tick) {
            // The authored width runs linearly from taper at along 0 to 1 at along 1.
            double authored = layer.taper + (1.0f - layer.taper) * along;
            // The order of checks matters: non-ribbons, then the hand band, then arcs other than
            // 177/178, then the fire ribbon, then the folded ribbon.
            if (layer.meshType != VfxLayer.MeshType.RIBBON) {
                return authored;
            }
            if (isSukunaHandBand(layer)) {
                // A fixed width of 3.5 at the ends that dips to 2.52 at the middle.
                return 3.5 * (1.0 - 0.28 * Math.sin(Math.PI * along));
            }
            if (layer.arcDegrees != 177.0f && layer.arcDegrees != 178.0f) {
                if (layer.anchor != VfxLayer.Anchor.FORMATION) {
                    return authored;
                }
                double draw = FugaChargeChoreography.sample(tick).formProgress();
                // The scale shrinks from 3.5 to 1.8 as form progress rises, with an 18% bulge at
                // the middle.
                return authored * mix(3.5, 1.8, draw) * (1.0 + 0.18 * Math.sin(Math.PI * along));
            }
            if (isFormationFireRibbon(layer)) {
                // Width is exactly zero at and beyond the ends.
                if (along <= 0.0f || along >= 1.0f) return 0.0;
                // Closed at both ends, with two drifting notches narrowing the middle.
                double envelope = Math.pow(Math.max(0.0, Math.sin(Math.PI * along)), 0.44);
                double phase = layer.beamControl.f_82480_ * 17.0 + layer.beamStart.f_82481_ * 3.0;
                double first = 0.36 + 0.08 * Math.sin(phase) + 0.010 * Math.sin(tick * 0.16 + phase);
                double second = 0.70 + 0.04 * Math.cos(phase) + 0.008 * Math.sin(tick * 0.19 - phase);
                // Gaussian notches near 0.36 and 0.70, with peak depths up to 0.44 and 0.54.
                double notchA = (0.32 + 0.12 * Math.sin(phase))
                        * Math.exp(-Math.pow((along - first) / 0.055, 2.0));
                double notchB = (0.45 + 0.09 * Math.cos(phase))
                        * Math.exp(-Math.pow((along - second) / 0.070, 2.0));
                double staticCurl = (1.0 + 0.14 * Math.sin(along * 11.0f + phase)
                        + 0.08 * Math.sin(along * 23.0f - phase)) * (1.0 - notchA - notchB);
                // An extra taper from 1.85 at the start to 1.0 at the end.
                return envelope * (1.85 - 0.85 * along)
                        * (staticCurl + 0.045 * Math.sin(along * 9.0f - tick * 0.22 + phase));
            }
            double envelope = Math.pow(Math.max(0.0, Math.sin(Math.PI * along)), 0.72);
            double phase = layer.beamControl.f_82480_ * 17.0 + layer.beamStart.f_82481_ * 3.0;
            double fold = 1.0 + 0.17 * Math.sin(along * 17.0f - tick * 0.22 + phase)
                    + 0.09 * Math.sin(along * 31.0f + tick * 0.17 - phase);
            return envelope * (1.45 - 0.7 * along) * fold;
        }

        /**
         * A morph of 0 is the ball shape and 1 is the arrow shape. bandWeight drives the braid and
         * the arch.
         */
        record FormShape(double endRadius, double waistRadius, double morph, double bandWeight) {}

        /**
         * Clamped smoothstep: 0.25 gives 0.15625, 0.5 gives 0.5, and inputs outside [0, 1] clamp.
         */
        static double smooth(double u) {
            u = Math.max(0.0, Math.min(1.0, u));
            return u * u * (3.0 - 2.0 * u);
        }

        static double mix(double a, double b, double u) {
            return a + (b - a) * u;
        }

        /** Radii, arrow morph and band weight of the charged form for the current phase. */
        static FormShape formShape(float tick, Vec3 span) {
            FugaChargeChoreography.Sample sample = FugaChargeChoreography.sample(tick);
            smooth(sample.progress());
            // The switch expression must cover every phase. Ramps run over ticks 24–34 (ball),
            // 42–47 (stretch) and 60–66 (compress).
            FormShape shape = switch (FugaChargeChoreography.phase(tick)) {
                case IGNITE, WINDUP, SWEEP -> new FormShape(0.065, 0.065, 0.0, 0.0);
                case BALL_FORM -> {
                    double ball = smooth((tick - 24.0f) / 10.0);
                    yield new FormShape(mix(0.05, 0.15, ball), mix(0.05, 0.15, ball), 0.0, 0.0);
                }
                case BALL_HOLD -> new FormShape(0.15, 0.15, 0.0, 0.0);
                case STRETCH -> {
                    double pull = smooth((tick - 42.0f) / 5.0);
                    yield new FormShape(mix(0.15, 0.135, pull), mix(0.15, 0.105, pull), 0.0, pull);
                }
                case SPLIT -> new FormShape(0.1, 0.1, 0.0, 1.0);
                case COMPRESS -> {
                    double close = smooth((tick - 60.0f) / 6.0);
                    yield new FormShape(mix(0.1, 0.15, close), mix(0.1, 0.15, close), 0.0, 1.0 - close);
                }
                case DRAW, GROW -> {
                    // Pull ramps as span length goes from 0.54 to 1.04 and fades as form progress
                    // reaches 1.
                    double pull = smooth((span.m_82553_() - 0.54) / 0.5) * (1.0f - sample.formProgress());
                    yield new FormShape(mix(0.15, 0.16, pull), mix(0.15, 0.11, pull), sample.formProgress(), pull);
                }
                case HOLD -> new FormShape(0.25, 0.26, sample.formProgress(), 0.0);
            };
            return shape;
        }

        /** Centre line of the form, blending the ball's axis with the arrow's as the form morphs. */
        static Vec3 formCenter(double s, float tick, Vec3 span) {
            FormShape shape = formShape(tick, span);
            double length = span.m_82553_();
            // Falls back to +Z for a zero-length span; +X replaces side when the axis is vertical.
            Vec3 axis = length > 1e-07 ? span.m_82490_(1.0 / length) : new Vec3(0.0, 0.0, 1.0);
            Vec3 side = new Vec3(0.0, 1.0, 0.0).m_82537_(axis);
            if (side.m_82556_() < 1e-08) {
                side = new Vec3(1.0, 0.0, 0.0);
            } else {
                side = side.m_82490_(1.0 / Math.sqrt(side.m_82556_()));
            }
            // Bend peaks at 0.02 and saturates with length: a length of 0.25 gives 0.01.
            double bend = 0.02 * length / (length + 0.25) * Math.sin(Math.PI * s)
                    * Math.sin(tick * 0.06 + 1.2);
            double palmExposure = 0.16 * smooth(Math.max(0.0, Math.min(1.0, (tick - 114.0f) / 8.0)));
            double arch = -0.025 * shape.bandWeight * Math.sin(Math.PI * s)
                    - palmExposure * palmArchWeight(s, shape.morph, length);
            Vec3 ball = axis.m_82490_((s - 0.5) * length).m_82549_(side.m_82490_(bend + arch))
                    .m_82520_(0.0, -0.02 * shape.bandWeight * Math.sin(Math.PI * s), 0.0);
            // S runs from 0.03 behind the rear end to 0.65 past the front end, the same mapping
            // used by formRadius and formHandParameter.
            double z = mix(-length * 0.5 - 0.03, length * 0.5 + 0.65, s);
            Vec3 front = span.m_82490_(0.5);
            Vec3 rearCorrection = new Vec3(0.0, 0.0, length).m_82546_(span);
            double connection = length < 1e-07 ? 1.0 : Math.max(0.0, Math.min(1.0, (z + length * 0.5) / length));
            double forwardFraction = length < 1e-07 ? 1.0 : Math.max(0.0, Math.min(1.0, span.f_82481_ / length));
            // The exponent lies in [1, 2]. ForwardFraction 0.5 gives 1.5; 2/3 or more gives 2.
            double exponent = 1.0 + Math.min(1.0, 0.5 * forwardFraction / Math.max(1e-06, 1.0 - forwardFraction));
            double rearWeight = length < 1e-07 ? 0.0 : Math.pow(1.0 - connection, exponent);
            // At the rear end (z = -length/2) the arrow point equals -span/2, and at the front end
            // it equals span/2. Forward of the rear, the curve bends toward a straight +Z line.
            Vec3 arrow = front.m_82520_(0.0, 0.0, z - length * 0.5).m_82549_(rearCorrection.m_82490_(rearWeight));
            return ball.m_82490_(1.0 - shape.morph).m_82549_(arrow.m_82490_(shape.morph));
        }

        static double palmArchWeight(double s, double morph, double length) {
            // Extent matches the s mapping's total length (length + 0.68) when morph is 1, so rear
            // and front land on the span's ends.
            double extent = length + morph * 0.68;
            if (extent < 1e-07) {
                return 0.0;
            }
            double rear = morph * 0.03 / extent;
            double front = (length + morph * 0.03) / extent;
            double u = Math.max(0.0, Math.min(1.0, (s - rear) / Math.max(1e-07, front - rear)));
            double wave = Math.sin(Math.PI * u);
            return wave * wave;
        }

        static double formHandParameter(boolean front, Vec3 span) {
            // S value of the rear or front span end. For length 1 these are 0.03/1.68 ≈ 0.018 and
            // 1.03/1.68 ≈ 0.613.
            return (0.03 + (front ? span.m_82553_() : 0.0)) / (span.m_82553_() + 0.03 + 0.65);
        }

        static double formRadius(double s, float tick, boolean broadAxis, Vec3 span) {
            FormShape shape = formShape(tick, span);
            // 0 at both ends and 1 at s 0.5.
            double shell = Math.sqrt(Math.max(0.0, 4.0 * s * (1.0 - s)));
            // Lobes near s 0.11 and 0.88 pull the radius toward endRadius; the radius elsewhere
            // stays near waistRadius.
            double lobes = Math.max(Math.exp(-Math.pow((s - 0.11) / 0.13, 2.0)),
                    0.83 * Math.exp(-Math.pow((s - 0.88) / 0.15, 2.0)));
            double body = shell * (shape.waistRadius + (shape.endRadius - shape.waistRadius) * lobes);
            double length = span.m_82553_();
            double front = length * 0.5;
            double tip = front + 0.65;
            double z = mix(-front - 0.03, tip, s);
            double arrow = 0.06 + 0.01 * Math.pow(Math.sin(Math.PI
                    * Math.max(0.0, Math.min(1.0, (z + front) / Math.max(0.01, length)))), 2.0);
            if (z < -front) {
                double tail = Math.max(0.0, Math.min(1.0, (z + front + 0.03) / 0.03));
                arrow = 0.06 * smooth(tail);
            }
            // This runs after the tail check, so it wins where both apply. The head tapers to 0
            // over the 0.90 from 0.25 before the front to 0.65 past it.
            if (z >= front + -0.25) {
                double u = Math.max(0.0, Math.min(1.0, (z - front - -0.25) / 0.90));
                arrow = 0.06 * (1.0 - smooth(u));
            }
            if (!broadAxis) arrow *= 0.72;
            // The radius is forced to zero at s ≤ 0 and s ≥ 1 so the mesh closes regardless of
            // morph.
            if (s <= 0.0 || s >= 1.0) return 0.0;
            return mix(body, arrow, shape.morph);
        }

        static Vec3 formPoint(double s, double theta, VfxLayer l, float tick, Vec3 span) {
            Vec3 centre = formCenter(s, tick, span);
            FormShape shape = formShape(tick, span);
            double morph = shape.morph;
            double braid = shape.bandWeight * Math.pow(Math.sin(Math.PI * s), 0.8);
            double ballFolds = (0.115 + 0.105 * braid) * Math.sin(theta * 3.0 + s * 14.0 - tick * 0.19)
                    + (0.05 + 0.04 * braid) * Math.sin(theta * 5.0 - s * 9.0 + tick * 0.13)
                    + 0.035 * braid * Math.pow(Math.max(0.0, Math.sin(theta * 7.0 + s * 25.0 - tick * 0.23)), 5.0);

            // Arrow-shape folds, stronger near the head and the tail.
            double length = span.m_82553_();
            double z = mix(-length * 0.5 - 0.03, length * 0.5 + 0.65, s);
            double headWeight = smooth((z - length * 0.5 - -0.25) / 0.30);
            double tailWeight = smooth((-length * 0.5 - z) / 0.25);
            double flameFolds = 0.13 * Math.sin(theta * 3.0 + s * 18.0 - tick * 0.25)
                    + 0.075 * Math.sin(theta * 7.0 - s * 27.0 + tick * 0.18)
                    + (headWeight + tailWeight) * 0.070 * Math.sin(theta * 5.0 + s * 19.0 - tick * 0.29);
            double asymmetry = 0.120 * Math.sin(theta)
                    + tailWeight * 0.130 * Math.sin(theta * 3.0 + 0.8);
            // Thin cores narrow further as they morph into the arrow.
            double coreNarrow = l.radius <= 0.2f ? mix(1.0, 0.42, morph) : 1.0;
            double baseRx = formRadius(s, tick, false, span) * l.radius * coreNarrow;
            double baseRy = formRadius(s, tick, true, span) * l.radius * coreNarrow;
            double radial = Math.hypot(Math.cos(theta) * baseRx, Math.sin(theta) * baseRy);
            // The sum of flameFolds' amplitudes (0.13 + 0.075, plus the head/tail term).
            double foldAmplitude = 0.20500000000000002 + (headWeight + tailWeight) * 0.070;
            // Caps the fold displacement at about 0.065. For example, radial 0.5 × 0.205 = 0.1025
            // gives a scale of 0.634.
            double foldScale = 0.065 / Math.max(0.065, radial * foldAmplitude);
            double wrinkle = 1.0 + mix(ballFolds, flameFolds * foldScale + asymmetry, morph);
            double rx = baseRx * wrinkle;
            double ry = baseRy * wrinkle;

            // The cross-section is offset in world X and Y only, not perpendicular to the centre
            // line.
            return centre.m_82520_(Math.cos(theta) * rx, Math.sin(theta) * ry, 0.0);
        }

        static Vec3 formNormal(double s, double theta, VfxLayer l, float tick, Vec3 span) {
            Vec3 along = formPoint(Math.min(1.0, s + 0.001), theta, l, tick, span)
                    .m_82546_(formPoint(Math.max(0.0, s - 0.001), theta, l, tick, span));
            Vec3 around = formPoint(s, theta + 0.001, l, tick, span)
                    .m_82546_(formPoint(s, theta - 0.001, l, tick, span));
            // Around × along; swapping the operands flips every normal inward.
            Vec3 normal = around.m_82537_(along);
            double length2 = normal.m_82556_();
            // A degenerate normal falls back to -Z on the rear half and +Z on the front half.
            return length2 < 1e-30 ? new Vec3(0.0, 0.0, s < 0.5 ? -1.0 : 1.0)
                    : normal.m_82490_(1.0 / Math.sqrt(length2));
        }

    }

}
