package com.fensafen.jujutsucraftaddon.vfx;
import com.mojang.blaze3d.vertex.BufferBuilder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class FugaFx {
    enum VfxBlend { ALPHA, ADDITIVE, SOFT_ADD, DISTORTION }

    static final class VfxMeshes {
        record VolumeVertex(Vec3 point, Vec3 normal, float u, float v, int shade) {}

        static void emitVolumeVertex(BufferBuilder buffer, Matrix4f pose, VolumeVertex vertex, int alpha, VfxLayer layer) {
            // Mask layers tile the texture 6 times around and 3 times along, with v flipped, e.g.
            // v = 0.25 becomes 2.25.
            float u = layer.maskAlpha ? vertex.u * 6.0F : vertex.u;
            float v = layer.maskAlpha ? (1.0F - vertex.v) * 3.0F : vertex.v;
            buffer.m_252986_(pose, (float) vertex.point.f_82479_, (float) vertex.point.f_82480_, (float) vertex.point.f_82481_)
                    .m_6122_(vertex.shade, vertex.shade, vertex.shade, alpha).m_7421_(u, v).m_5752_();
        }

        static Vec3 puffUnit(float u, float v, int seed) {
            // Poles have sin(phi) = 0, so the radial factor is exactly 1 there; elsewhere it stays
            // between 0.845 and 1.155, and the seed shifts the lobes so copies differ.
            double phi = v * Math.PI;
            double theta = u * Math.PI * 2.0;
            double radial = 1.0 + Math.sin(phi) * (0.10 * Math.sin(theta * 5.0 + seed * 1.73) + 0.055 * Math.cos(theta * 9.0 - phi * 3.0 + seed));
            return new Vec3(Math.sin(phi) * Math.cos(theta) * radial, Math.cos(phi) * radial, Math.sin(phi) * Math.sin(theta) * radial);
        }

        static void flameTongue(BufferBuilder buffer, Matrix4f pose, VfxLayer layer, int alpha, Vec3 viewCenter) {
            // 24 by 12 quads gives 288 quads, or 1152 vertices; a1 reaches 1.0 on the last ring,
            // so the seam closes at the same angle as a0 = 0.
            int lengthSteps = 24;
            int radialSteps = 12;
            for (int li = 0; li < lengthSteps; li++) {
                for (int ri = 0; ri < radialSteps; ri++) {
                    float t0 = (float) li / lengthSteps;
                    float t1 = (float) (li + 1) / lengthSteps;
                    float a0 = (float) ri / radialSteps;
                    float a1 = (float) (ri + 1) / radialSteps;
                    tongueVertex(buffer, pose, layer, t0, a0, alpha);
                    tongueVertex(buffer, pose, layer, t1, a0, alpha);
                    tongueVertex(buffer, pose, layer, t1, a1, alpha);
                    tongueVertex(buffer, pose, layer, t0, a1, alpha);
                }
            }
        }

        static void tongueVertex(BufferBuilder buffer, Matrix4f pose, VfxLayer layer, float t, float radialT, int alpha) {
            Vec3 b0 = layer.beamControl.m_82546_(layer.beamStart).m_82490_(1.0F - t)
                    .m_82549_(layer.beamEnd.m_82546_(layer.beamControl).m_82490_(t)).m_82541_();
            Vec3 side = b0.m_82537_(new Vec3(0.0, 1.0, 0.0));
            // Falls back to the X axis when the direction lies along world up and the first side
            // vector would be near zero.
            if (side.m_82556_() < 1.0E-6) side = b0.m_82537_(new Vec3(1.0, 0.0, 0.0));
            side = side.m_82541_();
            Vec3 up = b0.m_82537_(side).m_82541_();
            // The weights (1-t)², 2t(1-t) and t² sum to 1, so the curve starts at beamStart, ends
            // at beamEnd and is only pulled toward beamControl.
            Vec3 point = layer.beamStart.m_82490_((1.0F - t) * (1.0F - t))
                    .m_82549_(layer.beamControl.m_82490_(2.0F * t * (1.0F - t)))
                    .m_82549_(layer.beamEnd.m_82490_(t * t));
            // The radius is zero at t = 0 and t = 1, so the tongue pinches to a point at both beam
            // ends; at t = 0.5 it is radius times 0.71, and the last factor thins the tail end.
            double bulge = layer.radius * Math.pow(Math.sin(Math.PI * t), 0.7) * (1.0 - 0.58 * t);
            double angle = radialT * Math.PI * 2.0;
            Vec3 position = point.m_82549_(side.m_82490_(Math.cos(angle) * bulge))
                    .m_82549_(up.m_82490_(Math.sin(angle) * bulge * layer.width));
            // Brightness runs from 0.73 on the lower half to full on top; at angle π/2 the shade
            // is 255, and below the middle it is 186.
            int shade = (int) (255.0 * (0.73 + 0.27 * Math.max(0.0, Math.sin(angle))));
            buffer.m_252986_(pose, (float) position.f_82479_, (float) position.f_82480_, (float) position.f_82481_)
                    .m_6122_(shade, shade, shade, alpha).m_7421_(t, radialT).m_5752_();
        }

        static void arrowHead(BufferBuilder buffer, Matrix4f pose, VfxLayer layer, int alpha) {
            double[][] outline = {{0.0, 0.65}, {0.38, -0.3}, {0.095, -0.08}, {0.065, -0.75}, {-0.065, -0.75}, {-0.095, -0.08}, {-0.38, -0.3}};
            double depth = layer.width * 0.5;
            // Side 1 swaps p0 and p1 so its faces wind the other way from side 0; both caps are
            // triangle fans around a centre pushed back to z = -0.08.
            for (int side = 0; side < 2; side++) {
                double x = side == 0 ? depth : -depth;
                Vec3 center = new Vec3(x, 0.0, -0.08).m_82490_(layer.radius);
                for (int i = 0; i < outline.length; i++) {
                    int next = (i + 1) % outline.length;
                    Vec3 p0 = new Vec3(x, outline[i][0], outline[i][1]).m_82490_(layer.radius);
                    Vec3 p1 = new Vec3(x, outline[next][0], outline[next][1]).m_82490_(layer.radius);
                    // The centre is sent twice, so each fan triangle fills a four-vertex slot as a
                    // degenerate quad.
                    arrowVertex(buffer, pose, center, alpha, side == 0 ? 1.0F : 0.80F);
                    arrowVertex(buffer, pose, side == 0 ? p0 : p1, alpha, side == 0 ? 1.0F : 0.80F);
                    arrowVertex(buffer, pose, side == 0 ? p1 : p0, alpha, side == 0 ? 1.0F : 0.80F);
                    arrowVertex(buffer, pose, center, alpha, side == 0 ? 1.0F : 0.80F);
                }
            }
            // Joins the two caps with one quad per outline edge; the index wraps, so the last edge
            // closes back to the tip.
            for (int i = 0; i < outline.length; i++) {
                int next = (i + 1) % outline.length;
                arrowVertex(buffer, pose, new Vec3(depth, outline[i][0], outline[i][1]).m_82490_(layer.radius), alpha, 0.70F);
                arrowVertex(buffer, pose, new Vec3(-depth, outline[i][0], outline[i][1]).m_82490_(layer.radius), alpha, 0.70F);
                arrowVertex(buffer, pose, new Vec3(-depth, outline[next][0], outline[next][1]).m_82490_(layer.radius), alpha, 0.70F);
                arrowVertex(buffer, pose, new Vec3(depth, outline[next][0], outline[next][1]).m_82490_(layer.radius), alpha, 0.70F);
            }
        }

        static void arrowVertex(BufferBuilder buffer, Matrix4f pose, Vec3 point, int alpha, float shade) {
            // Shade 1.0 gives 255, 0.80 gives 204 and 0.70 gives 178.
            int value = (int) (255.0F * shade);
            buffer.m_252986_(pose, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                    .m_6122_(value, value, value, alpha)
                    .m_7421_((float) (0.42 + ((point.f_82481_ + 0.75) / 1.4) * 0.12), (float) (0.5 - point.f_82480_ * 0.12)).m_5752_();
        }

        static void sphereVertex(BufferBuilder buffer, Matrix4f pose, Vec3 point, float u, float v, int alpha, VfxLayer layer) {
            // Near-complete spheres, 300° or more, get a brighter floor so their underside is less
            // dark.
            float floor = layer.arcDegrees >= 300.0F ? 0.67F : 0.38F;
            // Only alpha-blended spheres are lit from above: shade runs linearly from the floor at
            // y = -radius to 1.0 at the top, e.g. floor 0.38 at y = 0 gives 0.69, or 175.
            float shade = layer.meshType == VfxLayer.MeshType.SPHERE && layer.blend == VfxBlend.ALPHA
                    ? floor + (1.0F - floor) * (float) ((point.f_82480_ / layer.radius + 1.0) * 0.5) : 1.0F;
            int rgb = (int) (shade * 255.0F);
            buffer.m_252986_(pose, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                    .m_6122_(rgb, rgb, rgb, alpha).m_7421_(u, v).m_5752_();
        }

        static Vec3 sphere(VfxLayer layer, float u, float v) {
            double phi = v * Math.PI;
            double theta = u * Math.PI * 2.0;
            double radial = layer.radius;
            // The wobble applies only to near-complete spheres; the sin² weight is zero at the
            // poles, so they stay at exactly the radius, and elsewhere the radius stays within
            // ±16.5%.
            if (layer.meshType == VfxLayer.MeshType.SPHERE && layer.arcDegrees >= 300.0F) {
                double equator = Math.sin(phi) * Math.sin(phi);
                radial *= 1.0 + equator * (0.085 * Math.sin(theta * 5.0 + 0.70 * Math.sin(phi * 3.0))
                        + 0.055 * Math.sin(theta * 9.0 - phi * 4.0)
                        + 0.025 * Math.cos(theta * 13.0 + phi * 3.0));
            }
            return new Vec3(Math.sin(phi) * Math.cos(theta) * radial, Math.cos(phi) * radial, Math.sin(phi) * Math.sin(theta) * radial);
        }

        static int hemisphereAlpha(VfxLayer layer, int alpha, float latitudeT) {
            // Ground-anchored dense layers with this texture keep at least 55% alpha at both
            // edges, so the dome stays solid rather than fading at the rim.
            if (layer.anchor == VfxLayer.Anchor.GROUND && layer.texture.m_135815_().endsWith("/fire_rooms.png") && layer.denseSurface) {
                return (int) (alpha * (0.55 + 0.45 * Math.pow(Math.sin(latitudeT * Math.PI), 2.0)));
            }
            return rimAlpha(alpha, latitudeT);
        }

        static int rimAlpha(int alpha, float latitudeT) {
            // The eighth power makes the peak narrow: at latitude 0.5 alpha is full, at 0.25 it
            // falls to 10%, and at the edges to 4%.
            return (int) (alpha * (0.04 + 0.96 * Math.pow(Math.sin(latitudeT * Math.PI), 8.0)));
        }

        static Vec3 beam(VfxLayer layer, float t) {
            // A plain beam is straight, so beamControl has no effect here.
            if (layer.meshType == VfxLayer.MeshType.BEAM) return layer.beamStart.m_165921_(layer.beamEnd, t);
            return layer.beamStart.m_82490_((1.0F - t) * (1.0F - t))
                    .m_82549_(layer.beamControl.m_82490_(2.0F * t * (1.0F - t)))
                    .m_82549_(layer.beamEnd.m_82490_(t * t));
        }

        static Vec3 tangent(VfxLayer layer, float t) {
            // The tangent is not normalised, and for a curve it is a blend of two control-leg
            // directions weighted by (1-t) and t.
            return layer.meshType == VfxLayer.MeshType.BEAM
                    ? layer.beamEnd.m_82546_(layer.beamStart)
                    : layer.beamControl.m_82546_(layer.beamStart).m_82490_(1.0F - t)
                            .m_82549_(layer.beamEnd.m_82546_(layer.beamControl).m_82490_(t));
        }

        static Vec3 side(Vec3 tangent, Vec3 viewDirection) {
            Vec3 side = tangent.m_82537_(viewDirection);
            // Two fallbacks: world up when the tangent is parallel to the view direction, then a
            // fixed X axis when the tangent itself is near zero; the result always has unit
            // length.
            if (side.m_82556_() < 1.0E-8) side = tangent.m_82537_(new Vec3(0.0, 1.0, 0.0));
            if (side.m_82556_() < 1.0E-8) side = new Vec3(1.0, 0.0, 0.0);
            return side.m_82541_();
        }
    }

    static final class VfxLayer {
        public final MeshType meshType;
        public final ResourceLocation texture;
        public final int cols;
        public final int rows;
        public final int startTick;
        public final int lifeTicks;
        public final int repeat;
        public final int core;
        public final int mid;
        public final int edge;
        public final float fps;
        public final float pitch;
        public final float yaw;
        public final float roll;
        public final float spin;
        public final float radius;
        public final float arcDegrees;
        public final float width;
        public final float taper;
        public final float intensity;
        public final float posterize;
        public final float spreadRadius;
        public final float rotationJitter;
        public final float startJitter;
        public final Vec3 offset;
        public final Vec3 beamStart;
        public final Vec3 beamEnd;
        public final Curve scaleX, scaleY, scaleZ, alpha, erosion, uvScrollU, uvScrollV, rotation;
        public final Vec3 beamControl;
        public final boolean loopFlipbook;
        public final boolean loopLife;
        public final boolean hold;
        public final boolean soft;
        public final boolean faceForward;
        public final boolean yawForward;
        public final boolean denseSurface;
        public final boolean maskAlpha;
        public final VfxBlend blend;
        public final float softEdge;
        public final float saturation;
        public final int dark;
        public final Anchor anchor;

        public enum MeshType {
            BILLBOARD, BILLBOARD_AXIS_Y, CRESCENT, DISC, GROUND_DECAL, RING, CONE, CYLINDER, SPHERE, HEMISPHERE, BEAM, RIBBON, ARROW_HEAD,
            FIRE_PLUME, FIRE_COLUMN, FIRE_TORCH, FLAME_TONGUE, FIRE_FORM, FIRE_ARROWHEAD, FIRE_COIL,
            FIRE_PRESSURE, FIRE_PROJECTILE, FIRE_BOW, FIRE_STRING, FIRE_HAND_COLUMN, LAVA_POOL
        }
        public enum Anchor { WORLD, GROUND, RIGHT_HAND, LEFT_HAND, GATHER, AIMED_HAND, FORMATION, COLUMN }

        /**
         * Copies every builder field once, so a built layer does not change when the builder is
         * reused.
         */
        VfxLayer(Builder b) {
            this.meshType = b.meshType; this.texture = b.texture;
            this.cols = b.cols; this.rows = b.rows; this.fps = b.fps;
            this.startTick = b.startTick; this.lifeTicks = b.lifeTicks; this.offset = b.offset;
            this.pitch = b.pitch; this.yaw = b.yaw; this.roll = b.roll; this.spin = b.spin;
            this.radius = b.radius; this.arcDegrees = b.arcDegrees; this.width = b.width; this.taper = b.taper;
            this.scaleX = b.scaleX; this.scaleY = b.scaleY; this.scaleZ = b.scaleZ; this.alpha = b.alpha;
            this.erosion = b.erosion; this.uvScrollU = b.uvScrollU; this.uvScrollV = b.uvScrollV;
            this.core = b.core; this.mid = b.mid; this.edge = b.edge; this.intensity = b.intensity;
            this.posterize = b.posterize; this.repeat = b.repeat; this.spreadRadius = b.spreadRadius;
            this.rotationJitter = b.rotationJitter; this.startJitter = b.startJitter;
            this.beamStart = b.beamStart; this.beamEnd = b.beamEnd; this.rotation = b.rotation; this.beamControl = b.beamControl;
            this.loopFlipbook = b.loopFlipbook; this.loopLife = b.loopLife; this.hold = b.hold;
            this.soft = b.soft;
            this.faceForward = b.faceForward; this.yawForward = b.yawForward; this.denseSurface = b.denseSurface;
            this.maskAlpha = b.maskAlpha; this.blend = b.blend; this.softEdge = b.softEdge;
            this.saturation = b.saturation; this.dark = b.dark; this.anchor = b.anchor;
        }

        public static Builder builder(MeshType meshType, String texturePath) {
            // A path such as "fire_rooms" resolves to textures/vfx/fire_rooms.png in this
            // namespace, which is the suffix hemisphereAlpha checks for.
            return new Builder(meshType, new ResourceLocation("jujutsucraftaddon", "textures/vfx/" + texturePath + ".png"));
        }

        public static final class Builder {
            final MeshType meshType;
            final ResourceLocation texture;
            int cols = 1; int rows = 1; int startTick; int lifeTicks = 20; int repeat = 1;
            float fps; float pitch; float yaw; float roll; float spin;
            float radius = 1.0F; float arcDegrees = 180.0F; float width = 0.4F; float taper = 1.0F;
            int core = 0xFFFFF6D0; int mid = 0xFFFFD23A; int edge = 0xFFE8401A;
            float intensity = 1.0F; float posterize; float spreadRadius; float rotationJitter; float startJitter;
            Vec3 offset = Vec3.f_82478_;
            Vec3 beamStart = Vec3.f_82478_; Vec3 beamEnd = new Vec3(0.0, 1.0, 0.0);
            Curve scaleX = Curve.constant(1.0F), scaleY = Curve.constant(1.0F), scaleZ = Curve.constant(1.0F);
            Curve alpha = Curve.constant(1.0F), erosion = Curve.constant(0.0F);
            Curve uvScrollU = Curve.constant(0.0F), uvScrollV = Curve.constant(0.0F);
            VfxBlend blend = VfxBlend.ADDITIVE;
            float softEdge;
            float saturation = 1.0F;
            int dark = 0xFF8A0A00;
            boolean darkExplicit;
            Vec3 beamControl = new Vec3(0.0, 1.0, 1.0);
            boolean loopFlipbook = true; boolean loopLife; boolean hold; boolean soft;
            boolean faceForward; boolean yawForward; boolean denseSurface; boolean maskAlpha;
            Anchor anchor = Anchor.WORLD;
            Curve rotation = Curve.constant(0.0F);

            Builder(MeshType meshType, ResourceLocation texture) {
                this.meshType = meshType; this.texture = texture;
            }

            public Builder flipbook(int cols, int rows, float fps) {
                this.cols = cols; this.rows = rows; this.fps = fps; return this;
            }

            public Builder oneShot() { this.loopFlipbook = false; return this; }

            public Builder loop() { this.loopLife = true; return this; }

            public Builder hold() { this.hold = true; return this; }

            /**
             * Resets posterize to zero, so posterize() must come after soft() to take effect; a
             * later softEdge() also overrides the 1.0 set here.
             */
            public Builder soft() { this.soft = true; this.softEdge = 1.0F; this.posterize = 0.0F; return this; }

            public Builder softEdge(float edge) {
                this.softEdge = edge; return this;
            }

            public Builder saturation(float value) {
                this.saturation = value; return this;
            }

            public Builder blend(VfxBlend blend) { this.blend = blend; return this; }

            public Builder dark(int colour) {
                // Marks the tone as explicit so a later colors() call will not derive a new one
                // from the edge colour.
                this.dark = colour; this.darkExplicit = true; return this;
            }

            public Builder faceForward() { this.faceForward = true; return this; }

            public Builder yawForward() { this.yawForward = true; return this; }

            public Builder anchor(Anchor anchor) { this.anchor = anchor; return this; }

            public Builder denseSurface() { this.denseSurface = true; return this; }

            public Builder maskAlpha() { this.maskAlpha = true; return this; }

            public Builder rotation(Curve degrees) { this.rotation = degrees; return this; }

            public Builder ribbon(Vec3 start, Vec3 control, Vec3 end) {
                this.beamStart = start; this.beamControl = control; this.beamEnd = end; return this;
            }

            public Builder timing(int start, int life) { this.startTick = start; this.lifeTicks = life; return this; }

            public Builder offset(double x, double y, double z) { this.offset = new Vec3(x, y, z); return this; }

            public Builder rotation(float pitch, float yaw, float roll, float spin) {
                this.pitch = pitch; this.yaw = yaw; this.roll = roll; this.spin = spin; return this;
            }

            public Builder geometry(float radius, float arcDegrees, float width, float taper) {
                this.radius = radius; this.arcDegrees = arcDegrees; this.width = width; this.taper = taper; return this;
            }

            public Builder beam(Vec3 start, Vec3 end) { this.beamStart = start; this.beamEnd = end; return this; }

            public Builder scale(Curve uniform) {
                this.scaleX = uniform; this.scaleY = uniform; this.scaleZ = uniform; return this;
            }

            public Builder scale(Curve x, Curve y, Curve z) {
                this.scaleX = x; this.scaleY = y; this.scaleZ = z; return this;
            }

            public Builder alpha(Curve alpha) { this.alpha = alpha; return this; }

            public Builder erosion(Curve erosion) { this.erosion = erosion; return this; }

            public Builder scroll(Curve u, Curve v) { this.uvScrollU = u; this.uvScrollV = v; return this; }

            public Builder colors(int core, int mid, int edge, float intensity) {
                this.core = core; this.mid = mid; this.edge = edge; this.intensity = intensity;
                // Unless dark() was called first, this overwrites the dark tone, so dark() sticks
                // only when set explicitly; the alpha byte of the edge is kept and each channel is
                // cut by integer math, e.g. 200 becomes 120.
                if (!darkExplicit) {
                    // Unless set explicitly, the dark tone is the edge colour at 60% brightness
                    int r = (edge >> 16) & 255, g = (edge >> 8) & 255, bl = edge & 255;
                    this.dark = (edge & 0xFF000000) | ((r * 3 / 5) << 16) | ((g * 3 / 5) << 8) | (bl * 3 / 5);
                }
                return this;
            }

            public Builder posterize(float levels) { this.posterize = levels; return this; }

            public Builder repeat(int count, float radius, float rotationJitter, float startJitter) {
                this.repeat = count; this.spreadRadius = radius;
                this.rotationJitter = rotationJitter; this.startJitter = startJitter;
                return this;
            }

            public VfxLayer build() {
                // A layer needs at least one flipbook cell, one tick of life and one copy;
                // softEdge must lie in 0 to 1, and the two facing modes cannot both be set;
                // rotationJitter is left unchecked.
                if (cols < 1 || rows < 1 || lifeTicks < 1 || repeat < 1 || startTick < 0
                        || fps < 0.0F || width <= 0.0F || radius <= 0.0F || taper < 0.0F
                        || intensity < 0.0F || spreadRadius < 0.0F || startJitter < 0.0F
                        || posterize < 0.0F || softEdge < 0.0F || softEdge > 1.0F
                        || saturation < 0.0F || blend == null || anchor == null
                        || (faceForward && yawForward)) {
                    throw new IllegalArgumentException("invalid VFX layer");
                }
                return new VfxLayer(this);
            }
        }
    }

}
