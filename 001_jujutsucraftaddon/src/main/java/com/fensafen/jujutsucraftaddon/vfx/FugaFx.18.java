package com.fensafen.jujutsucraftaddon.vfx;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

final class FugaFx {

    enum VfxBlend {
        ALPHA,
        ADDITIVE,
        SOFT_ADD,
        DISTORTION
    }

    static final class VfxEmitter {
        public enum Shape {
            POINT,
            SPHERE,
            SHELL,
            DISC,
            RING,
            LINE,
            CYLINDER
        }

        public enum Mode {
            BILLBOARD,
            STRETCHED,
            HORIZONTAL,
            AXIS_Y
        }

        public record ColorKey(float time, int argb) {}

        public record Burst(int tick, int count) {}

        public final int startTick, endTick, maxParticles, lifeMin, lifeMax, cols, rows;
        public final float rate, radius, endRadius, height, speed, spread, radial, swirl, attraction, gravity, drag,
                turbulence;
        public final float sizeMin, sizeMax, rotationMin, rotationMax, spinMin, spinMax, lengthFactor, fps, intensity;
        public final boolean flipOverLife;
        public final Shape shape;
        public final Mode mode;
        public final VfxBlend blend;
        public final Vec3 lineA, lineB, direction, attractor, offset;
        public final Curve size, alpha, erosion;
        public final List<Burst> bursts;
        public final List<ColorKey> colors;
        public final ResourceLocation texture;

        VfxEmitter(Builder b) {
            startTick = b.startTick;
            endTick = b.endTick;
            maxParticles = b.maxParticles;
            lifeMin = b.lifeMin;
            lifeMax = b.lifeMax;
            cols = b.cols;
            rows = b.rows;
            rate = b.rate;
            radius = b.radius;
            endRadius = b.endRadius;
            height = b.height;
            speed = b.speed;
            spread = b.spread;
            radial = b.radial;
            swirl = b.swirl;
            attraction = b.attraction;
            gravity = b.gravity;
            drag = b.drag;
            turbulence = b.turbulence;
            sizeMin = b.sizeMin;
            sizeMax = b.sizeMax;
            rotationMin = b.rotationMin;
            rotationMax = b.rotationMax;
            spinMin = b.spinMin;
            spinMax = b.spinMax;
            lengthFactor = b.lengthFactor;
            fps = b.fps;
            intensity = b.intensity;
            flipOverLife = b.flipOverLife;
            shape = b.shape;
            mode = b.mode;
            blend = b.blend;
            lineA = b.lineA;
            lineB = b.lineB;
            direction = b.direction;
            attractor = b.attractor;
            offset = b.offset;
            size = b.size;
            alpha = b.alpha;
            erosion = b.erosion;
            // Both lists are copied into unmodifiable lists, so later builder calls cannot change
            // an emitter that was already built.
            bursts = List.copyOf(b.bursts);
            colors = List.copyOf(b.colors);
            texture = b.texture;
        }

        public static Builder builder(final String name) {
            return new Builder(name);
        }

        public static final class Builder {
            int startTick;
            int endTick = 20;
            int maxParticles = 200;
            int lifeMin = 10;
            int lifeMax = 20;
            int cols = 1;
            int rows = 1;
            float rate;
            float radius = 1.0F;
            /**
             * This stays negative unless growingRadius is called. build() does not check it.
             */
            float endRadius = -1.0F;
            float height = 1.0F;
            float speed;
            float spread;
            float radial;
            float swirl;
            float attraction;
            float gravity;
            float drag = 0.02F;
            float turbulence;
            float sizeMin = 1.0F;
            float sizeMax = 1.0F;
            float rotationMin;
            float rotationMax;
            float spinMin;
            float spinMax;
            float lengthFactor = 2.0F;
            float fps;
            float intensity = 1.0F;
            boolean flipOverLife;
            Shape shape = Shape.POINT;
            Mode mode = Mode.BILLBOARD;
            VfxBlend blend = VfxBlend.ADDITIVE;
            Vec3 lineA = Vec3.f_82478_;
            Vec3 lineB = new Vec3(0.0, 1.0, 0.0);
            Vec3 direction = new Vec3(0.0, 1.0, 0.0);
            Vec3 attractor = Vec3.f_82478_;
            Vec3 offset = Vec3.f_82478_;
            Curve size = Curve.constant(1.0F);
            Curve alpha = Curve.of(0.0F, 0.0F, 0.15F, 1.0F, 0.75F, 1.0F, 1.0F, 0.0F);
            Curve erosion = Curve.constant(0.0F);
            final List<Burst> bursts = new ArrayList<>();
            /**
             * There are four default keys whose first and last colors match. Keys passed to
             * colors() must still number three or four.
             */
            final List<ColorKey> colors = new ArrayList<>(
                    List.of(
                            new ColorKey(0.0F, 0xffe02a00),
                            new ColorKey(0.4F, 0xffff7a00),
                            new ColorKey(0.75F, 0xffffe24a),
                            new ColorKey(1.0F, 0xffe02a00)));
            final ResourceLocation texture;

            Builder(final String name) {
                // The name becomes part of the resource path, so characters that ResourceLocation
                // rejects fail here, before build().
                texture = new ResourceLocation("jujutsucraftaddon", "textures/vfx/" + name + ".png");
            }

            public Builder timing(final int start, final int end) {
                startTick = start;
                endTick = end;
                return this;
            }

            public Builder rate(final float value) {
                rate = value;
                return this;
            }

            public Builder burst(final int tick, final int count) {
                bursts.add(new Burst(tick, count));
                return this;
            }

            public Builder cap(final int value) {
                maxParticles = value;
                return this;
            }

            public Builder shape(final Shape value, final float shapeRadius, final float shapeHeight) {
                shape = value;
                radius = shapeRadius;
                height = shapeHeight;
                return this;
            }

            public Builder growingRadius(final float value) {
                endRadius = value;
                return this;
            }

            /**
             * This forces the LINE shape. A later shape() call replaces it but keeps lineA and
             * lineB.
             */
            public Builder line(final Vec3 a, final Vec3 b) {
                shape = Shape.LINE;
                lineA = a;
                lineB = b;
                return this;
            }

            public Builder offset(final Vec3 value) {
                offset = value;
                return this;
            }

            public Builder directional(final Vec3 dir, final float s, final float coneDegrees) {
                direction = dir;
                speed = s;
                spread = coneDegrees;
                return this;
            }

            public Builder radial(final float value) {
                radial = value;
                return this;
            }

            public Builder swirl(final float value) {
                swirl = value;
                return this;
            }

            public Builder attract(final Vec3 point, final float strength) {
                attractor = point;
                attraction = strength;
                return this;
            }

            public Builder physics(final float g, final float d, final float t) {
                gravity = g;
                drag = d;
                turbulence = t;
                return this;
            }

            public Builder lifetime(final int a, final int b) {
                lifeMin = a;
                lifeMax = b;
                return this;
            }

            public Builder size(final float a, final float b, final Curve curve) {
                sizeMin = a;
                sizeMax = b;
                size = curve;
                return this;
            }

            public Builder rotation(final float r0, final float r1, final float s0, final float s1) {
                rotationMin = r0;
                rotationMax = r1;
                spinMin = s0;
                spinMax = s1;
                return this;
            }

            /**
             * The defaults are discarded rather than merged. A null key makes List.of throw.
             */
            public Builder colors(final ColorKey... values) {
                colors.clear();
                colors.addAll(List.of(values));
                return this;
            }

            public Builder alpha(final Curve curve) {
                alpha = curve;
                return this;
            }

            public Builder erosion(final Curve curve) {
                erosion = curve;
                return this;
            }

            public Builder intensity(final float value) {
                intensity = value;
                return this;
            }

            /**
             * This switches off flipOverLife, so whichever of textureGrid or flipOverLife is
             * called last wins. flipOverLife leaves fps at its previous value.
             */
            public Builder textureGrid(final int c, final int r, final float frames) {
                cols = c;
                rows = r;
                fps = frames;
                flipOverLife = false;
                return this;
            }

            public Builder flipOverLife(final int c, final int r) {
                cols = c;
                rows = r;
                flipOverLife = true;
                return this;
            }

            public Builder mode(final Mode value, final float factor) {
                mode = value;
                lengthFactor = factor;
                return this;
            }

            public Builder blend(final VfxBlend value) {
                blend = value;
                return this;
            }

            /**
             * Validation happens only here, so setters accept anything and a bad combination
             * surfaces at build time as an IllegalArgumentException. Ranges enforced: timing
             * within 0 ≤ start ≤ end, at least one particle, lifetime 1 ≤ min ≤ max, a texture
             * grid of at least 1×1, drag within 0..1, spread within 0..180 degrees, and three or
             * four color keys.
             */
            public VfxEmitter build() {
                if (startTick < 0
                        || endTick < startTick
                        || maxParticles < 1
                        || rate < 0.0F
                        || lifeMin < 1
                        || lifeMax < lifeMin
                        || cols < 1
                        || rows < 1
                        || radius < 0.0F
                        || height < 0.0F
                        || sizeMin < 0.0F
                        || sizeMax < sizeMin
                        || drag < 0.0F
                        || drag > 1.0F
                        || spread < 0.0F
                        || spread > 180.0F
                        || intensity < 0.0F
                        || lengthFactor < 0.0F
                        || colors.size() < 3
                        || colors.size() > 4) {
                    throw new IllegalArgumentException("invalid emitter");
                }
                // Starting below zero lets a first key at time 0 pass while still forcing strictly
                // increasing times. Equal times are rejected, so 0.4 followed by 0.4 throws.
                float previous = -1.0F;
                for (ColorKey key : colors) {
                    if (key.time() < 0.0F || key.time() > 1.0F || key.time() <= previous) {
                        throw new IllegalArgumentException("ordered color keys required");
                    }
                    previous = key.time();
                }
                // Bursts must fall inside the start..end window, inclusive at both ends. A count
                // of zero is allowed.
                for (Burst burst : bursts) {
                    if (burst.tick() < startTick || burst.tick() > endTick || burst.count() < 0) {
                        throw new IllegalArgumentException("invalid burst");
                    }
                }
                return new VfxEmitter(this);
            }
        }
    }

    static final class FugaFlameSpace {
        public record HandSpan(Vec3 from, Vec3 to, Vec3 facing) {}

        /**
         * This is a clamped smoothstep with a flat start and end. For example, 0.5 gives 0.5 and
         * 0.25 gives about 0.156.
         */
        static double smooth(final double value) {
            double clamped = Math.max(0.0, Math.min(1.0, value));
            return clamped * clamped * (3.0 - 2.0 * clamped);
        }

        /**
         * The result is 0.12 at tick 0, 0.29 at tick 5, and 0.46 from tick 10 onward.
         */
        public static double ignitionDiameter(final float tick) {
            return 0.12 + 0.34 * smooth(tick / 10.0F);
        }

        public static HandSpan formingSpan(
                final Vec3 rightHand,
                final Vec3 leftHand,
                final Vec3 palmFacing,
                final Vec3 look,
                final float chargeTicks) {
            FugaChargeChoreography.Sample state = FugaChargeChoreography.sample(chargeTicks);
            // A near-zero palm vector cannot be normalized, so the look direction is used instead.
            Vec3 palm = palmFacing.m_82556_() < 1.0E-10 ? look.m_82541_() : palmFacing.m_82541_();
            Vec3 from = leftHand;
            Vec3 to = rightHand;
            // Early in the charge the flame grows outward from the right palm only.
            if (chargeTicks < 36.0F) {
                from = rightHand;
                to = rightHand.m_82549_(palm.m_82490_(ignitionDiameter(chargeTicks)));
            }
            Vec3 between = to.m_82546_(from);
            // The hands can coincide, giving a zero-length axis. The look direction is used in
            // that case.
            Vec3 axis = between.m_82556_() < 1.0E-12 ? look.m_82541_() : between.m_82541_();
            // The facing blends from the hand axis toward the look direction by aimWeight. At
            // weight 0.5 with the axis exactly opposite look, the two terms cancel, which is why
            // the zero check below falls back to look.
            Vec3 facing = axis.m_82490_(1.0F - state.aimWeight())
                    .m_82549_(look.m_82541_().m_82490_(state.aimWeight()));
            if (facing.m_82556_() < 1.0E-10)
                facing = look.m_82541_();
            return new HandSpan(from, to, facing);
        }
    }

    static final class FugaAim {
        public static Vec3 launchPosition(final LivingEntity user, final float partial) {
            float headYaw = user.m_5675_(partial);
            // When the level flag is set, body yaw is interpolated from f_20884_ and f_20883_ by
            // partial. Otherwise head yaw stands in for it.
            float bodyYaw = user.m_9236_().f_46443_ ? Mth.m_14189_(partial, user.f_20884_, user.f_20883_)
                    : headYaw;
            FugaChargeChoreography.Hand hand = FugaReleasePlan.worldLaunchOffset(
                    bodyYaw, headYaw, user.m_5686_(partial));
            return user.m_20318_(partial).m_82520_(hand.x(), hand.y(), hand.z());
        }

        public static Vec3 heldSpan(final LivingEntity user, final float partial) {
            // Without an explicit tick, the span is sampled at tick 130.
            return heldSpan(user, partial, 130.0F);
        }

        public static Vec3 heldSpan(final LivingEntity user, final float partial, final float tick) {
            float headYaw = user.m_5675_(partial);
            float bodyYaw = user.m_9236_().f_46443_ ? Mth.m_14189_(partial, user.f_20884_, user.f_20883_)
                    : headYaw;
            FugaChargeChoreography.Hand local = FugaReleasePlan.worldHoldSpan(
                    bodyYaw, headYaw, user.m_5686_(partial), tick);
            // Unlike launchPosition, this returns the offset alone and does not add the entity
            // position.
            return new Vec3(local.x(), local.y(), local.z());
        }
    }

}
