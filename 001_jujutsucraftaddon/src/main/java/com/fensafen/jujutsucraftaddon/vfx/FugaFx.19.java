package com.fensafen.jujutsucraftaddon.vfx;

import org.joml.Quaternionf;

final class FugaFx {

    static final class FugaChargeChoreography {

        record V(double x, double y, double z) {
            V plus(V o) { return new V(x + o.x, y + o.y, z + o.z); }
            V minus(V o) { return new V(x - o.x, y - o.y, z - o.z); }
            V times(double s) { return new V(x * s, y * s, z * s); }
            double dot(V o) { return x * o.x + y * o.y + z * o.z; }
            V cross(V o) { return new V(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x); }
            double length() { return Math.sqrt(dot(this)); }
            /**
             * Length is floored at 1e-12 so a zero vector stays zero instead of dividing by zero.
             */
            V unit() { return times(1D / Math.max(1.0e-12D, length())); }
        }

        public static final boolean FORMING_ONLY = false;
        public static final int IGNITE_END = 10;
        public static final int WINDUP_END = 24;
        public static final int SWEEP_END = 36;
        public static final int GATHER_END = 92;
        public static final int BALL_HOLD_END = 92;
        public static final int STRETCH_END = 104;
        public static final int SPLIT_END = 106;
        public static final int COMPRESS_END = 114;
        public static final int DRAW_START = 120;
        public static final int DRAW_END = 130;
        public static final int FORM_END = 130;
        /**
         * DRAW_END, FORM_END and READY_TICK all equal 130, and HOLD_LOOP_END − READY_TICK equals
         * HOLD_LOOP_TICKS.
         */
        public static final int READY_TICK = 130;
        public static final int HOLD_LOOP_END = 170;
        public static final int HOLD_LOOP_TICKS = 40;
        /**
         * Model units per pixel, 0.9375 / 16.
         */
        static final float PIXEL = 0.05859375F;
        static final float HEAD_PIVOT_Y = 1.4071876F;

        public enum Stage { IGNITE, GATHER, STRETCH, COMPRESS, FORM, HOLD }

        public enum Phase { IGNITE, WINDUP, SWEEP, BALL_FORM, BALL_HOLD, STRETCH, SPLIT, COMPRESS, DRAW, GROW, HOLD }

        public record Sample(Stage stage, float progress, float aimWeight, float formProgress, float holdTick) {}

        public record Arm(float pitch, float yaw, float roll, float bend,
                          float pivotX, float pivotY, float pivotZ) {
            /**
             * Four-value arms get the pivot (NaN, 2, 0).
             */
            public Arm(float pitch, float yaw, float roll, float bend) {
                this(pitch, yaw, roll, bend,
                    Float.NaN, 2.0F, 0F);
            }
        }

        public record Pose(Arm rightArm, Arm leftArm, float headPitch, float headYaw,
                           float stanceWeight, float torsoYaw, float modelDropPixels,
                           float stanceYaw) {}

        public record Leg(float pitch, float yaw, float roll, float bend,
                          float bendDirection, float pivotX, float pivotY, float pivotZ) {}

        public record Stance(float modelDropPixels, Leg rightLeg, Leg leftLeg) {}
        public record Hand(float x, float y, float z) {}

        static final Arm IDLE = new Arm(0F, 0F, 0F, 0F);

        static final float SHOULDER_Y = 1.2900001F;

        static final float BOW_TORSO_YAW = -85F;

        static final Hand DRAW_LEFT = new Hand(0.30F, 1.60F, -0.12F);
        static final Hand DRAW_POLE = new Hand(0.16F, 1.78F, -0.90F);

        /** Outward unit direction of each hand and the torso yaw at a charge tick. */
        record DirectionKey(float tick, V right, V left,
                            float torso) {}

        static V d(double x, double y, double z) { return new V(x, y, z).unit(); }
        /**
         * Yaw turns from +z toward +x and altitude rises from the horizontal. h(0, 0) is (0, 0, 1)
         * and h(90, 0) is (1, 0, 0).
         */
        static V h(double yawDegrees, double altitudeDegrees) {
            double yaw = Math.toRadians(yawDegrees), altitude = Math.toRadians(altitudeDegrees);
            return d(Math.sin(yaw) * Math.cos(altitude), Math.sin(altitude), Math.cos(yaw) * Math.cos(altitude));
        }

        static final DirectionKey[] DIRECTIONS = {
            new DirectionKey(0F, d(0.05D, -0.95D, 0.30D), d(0.35D, -0.70D, 0.60D), 0F),
            new DirectionKey(2F, d(-0.12D, -0.40D, 0.92D), d(0.00D, -1.00D, 0.10D), 0F),
            new DirectionKey(4F, d(-0.50D, 0.55D, 0.65D), d(0.00D, -1.00D, 0.10D), 0F),
            new DirectionKey(6F, d(-0.50D, 0.55D, 0.65D), d(0.00D, -1.00D, 0.10D), 0F),
            new DirectionKey(8F, d(-0.60D, -0.70D, 0.40D), d(0.00D, -1.00D, 0.10D), 0F),
            new DirectionKey(10F, d(-0.20D, -0.90D, 0.40D), d(0.00D, -1.00D, 0.10D), 0F),
            new DirectionKey(12F, d(0.00D, -1.00D, 0.05D), d(-0.35D, -0.85D, 0.40D), 13F),
            new DirectionKey(22F, d(0.00D, -1.00D, 0.05D), d(-0.35D, -0.85D, 0.40D), 13F),
            new DirectionKey(24F, d(0.60D, -0.75D, 0.20D), d(-0.20D, -0.60D, 0.75D), 0F),
            new DirectionKey(26F, d(0.80D, -0.55D, 0.10D), d(-0.45D, -0.45D, 0.75D), 0F),
            new DirectionKey(28F, d(0.80D, -0.55D, 0.10D), d(-0.45D, -0.45D, 0.75D), 0F),
            new DirectionKey(30F, d(1.00D, 0.00D, 0.05D), d(-0.45D, -0.45D, 0.75D), 0F),
            new DirectionKey(32F, d(1.00D, 0.00D, 0.05D), d(-0.45D, -0.45D, 0.75D), 0F),
            new DirectionKey(34F, d(0.70D, 0.70D, 0.10D), d(-0.45D, -0.45D, 0.75D), 0F),
            new DirectionKey(36F, h(-30.5D, -22.5D), h(30.5D, -22.5D), 0F),
            new DirectionKey(38F, h(-30.5D, -22.5D), h(30.5D, -22.5D), 0F),
            new DirectionKey(50F, h(-30.5D, -22.5D), h(30.5D, -22.5D), 0F),
            new DirectionKey(52F, h(-30.5D, -22.5D), h(30.5D, -22.5D), 0F),
            new DirectionKey(58F, h(-30.5D, -22.5D), h(30.5D, -22.5D), 0F),
            new DirectionKey(60F, h(-30.5D, -22.5D), h(30.5D, -22.5D), 0F),
            new DirectionKey(74F, h(-30.5D, -22.5D), h(30.5D, -22.5D), 0F),
            new DirectionKey(76F, h(20D, -29.5D), h(60D, -25.5D), 40F),
            new DirectionKey(84F, h(20D, -29.5D), h(60D, -25.5D), 40F),
            new DirectionKey(86F, h(20D, -31.5D), h(60D, -23.5D), 40F),
            new DirectionKey(90F, h(20D, -31.5D), h(60D, -23.5D), 40F),
            new DirectionKey(92F, h(20D, -31.5D), h(60D, -23.5D), 40F),
            new DirectionKey(94F, h(20D, -31.5D), h(60D, -23.5D), 40F),
            new DirectionKey(96F, d(0.20D, 0.02D, 1.15D), d(-0.20D, 0.02D, 1.15D), 0F),
            new DirectionKey(100F, d(0.24D, 0.10D, 1.15D), d(-0.24D, 0.10D, 1.15D), 0F),
            new DirectionKey(102F, d(0.24D, 0.10D, 1.15D), d(-0.24D, 0.10D, 1.15D), 0F),
            new DirectionKey(104F, d(0.02D, 0.08D, 1.15D), d(-0.24D, 0.10D, 1.15D), 6F),
            new DirectionKey(106F, h(-50D, -15D), h(80D, 0D), 18F),
            new DirectionKey(112F, h(-50D, -15D), h(80D, 0D), 18F),
            new DirectionKey(114F, d(0.82D, 0D, 0.57D), d(0.40D, -0.55D, 0.70D), 16F),
            new DirectionKey(116F, d(0.75D, -0.60D, 0.25D), d(0.40D, -0.55D, 0.70D), 12F),
            new DirectionKey(120F, d(0.75D, -0.60D, 0.25D), d(0.40D, -0.55D, 0.70D), 10F),
        };

        public static Sample sample(float tick) {
            tick = safeTick(tick);
            Stage stage; float local;
            // Each stage's progress runs from 0 to 1 between its boundaries. HOLD has no end and
            // stays at 1.
            if (tick < SWEEP_END) { stage = Stage.IGNITE; local = between(tick, 0, SWEEP_END); }
            else if (tick < GATHER_END) { stage = Stage.GATHER; local = between(tick, SWEEP_END, GATHER_END); }
            else if (tick < STRETCH_END) { stage = Stage.STRETCH; local = between(tick, GATHER_END, STRETCH_END); }
            else if (tick < COMPRESS_END) { stage = Stage.COMPRESS; local = between(tick, STRETCH_END, COMPRESS_END); }
            else if (tick < READY_TICK) { stage = Stage.FORM; local = between(tick, COMPRESS_END, READY_TICK); }
            else { stage = Stage.HOLD; local = 1F; }
            // Aim weight is 0 before DRAW_START and reaches 1 at READY_TICK.
            float aim = smooth(between(tick, DRAW_START, READY_TICK));
            // The hold tick restarts every HOLD_LOOP_TICKS after READY_TICK; tick 175 gives 5.
            return new Sample(stage, local, aim,
                smooth(between(tick, COMPRESS_END, READY_TICK)),
                tick < READY_TICK ? 0F : (tick - READY_TICK) % HOLD_LOOP_TICKS);
        }

    }

    static final class FugaReleasePlan {
        public static final int RELEASE_SNAP = 2;
        public static final int RELEASE_HOLD = 14;
        public static final int RELEASE_END = 28;
        public static final int ARROW_LIFE = 100;
        public static final int COOLDOWN = 40;
        public static final int FIRE_AFTER = 85;
        public static final float EXPLOSION_POWER = 6F;
        public static final int FIRE_COUNT = 160;
        public static final int FIRE_RADIUS = 16;
        public static final double MAX_FLIGHT_DISTANCE = 300.0D;

        public static boolean ready(int ticksUsing) {
            // 130 is the same value as READY_TICK.
            return ticksUsing >= 130;
        }

        public static boolean flightExpired(int age, double traveled) {
            // A non-finite distance also ends the flight.
            return age >= ARROW_LIFE || !Double.isFinite(traveled) || traveled >= MAX_FLIGHT_DISTANCE;
        }

        public static boolean shouldDetonate(int age, boolean alreadyDetonated) {
            // Detonates once, and only at ages 26 to 149.
            return !alreadyDetonated && age >= 26 && age < 150;
        }

        public static boolean shouldPlaceFire(int age, boolean alreadyPlaced, boolean griefingAllowed) {
            // Fire is placed once, only when griefing is allowed and the age is 85 to 149.
            return griefingAllowed && !alreadyPlaced && age >= FIRE_AFTER && age < 150;
        }

        /** Right hand position at full charge, shifted by the balance root offset. */
        public static FugaChargeChoreography.Hand launchHand(float relativeYaw, float pitch) {
            FugaChargeChoreography.Pose pose = FugaChargeChoreography.pose(130F);
            FugaChargeChoreography.Arm arm = FugaChargeChoreography.aimedArm(pose.rightArm(), true, relativeYaw,
                pitch, 1F);
            FugaChargeChoreography.Hand local = FugaChargeChoreography.hand(arm, true);
            // Balance is sampled at the ready tick. Its offset is rotated by the torso yaw plus
            // the head's yaw relative to the body.
            FugaBalance.Sample balance = FugaBalance.charge(130F);
            FugaBalance.Offset offset = FugaBalance.rootOffset(balance,
                (float) Math.toRadians(pose.torsoYaw() + relativeYaw));
            return new FugaChargeChoreography.Hand(local.x() + offset.x(), local.y() + offset.y(),
                local.z() + offset.z());
        }

        public static FugaChargeChoreography.Hand worldLaunchOffset(float bodyYaw, float headYaw, float pitch) {
            FugaChargeChoreography.Hand local = launchHand(wrap(headYaw - bodyYaw), pitch);
            return world(local, bodyYaw);
        }

        public static FugaChargeChoreography.Hand worldHoldSpan(float bodyYaw, float headYaw, float pitch) {
            return worldHoldSpan(bodyYaw, headYaw, pitch,
                FugaChargeChoreography.READY_TICK);
        }

        public static FugaChargeChoreography.Hand worldHoldSpan(float bodyYaw, float headYaw, float pitch,
                                                                float chargeTick) {
            // Ticks before READY_TICK are raised to it and non-finite ticks are replaced by it, so
            // the span always comes from a hold pose.
            float finiteUseTick = Float.isFinite(chargeTick)
                ? Math.max(FugaChargeChoreography.READY_TICK, chargeTick)
                : FugaChargeChoreography.READY_TICK;
            var sample = FugaChargeChoreography
                .pose(finiteUseTick);
            float relativeYaw = wrap(headYaw - bodyYaw);
            FugaChargeChoreography.Hand left = FugaChargeChoreography.hand(
                FugaChargeChoreography.aimedArm(sample.leftArm(), false, relativeYaw, pitch, 1F), false);
            FugaChargeChoreography.Hand right = FugaChargeChoreography.hand(
                FugaChargeChoreography.aimedArm(sample.rightArm(), true, relativeYaw, pitch, 1F), true);
            // The span runs from the left hand to the right hand, rotated into world axes.
            return world(new FugaChargeChoreography.Hand(right.x() - left.x(), right.y() - left.y(),
                right.z() - left.z()), bodyYaw);
        }

        static FugaChargeChoreography.Hand world(FugaChargeChoreography.Hand local, float bodyYaw) {
            double radians = Math.toRadians(bodyYaw), cosine = Math.cos(radians), sine = Math.sin(radians);
            // Rotates about the vertical axis by body yaw. At 90° a local (1, 0, 0) maps to (0, 0,
            // 1).
            return new FugaChargeChoreography.Hand((float) (local.x() * cosine - local.z() * sine), local.y(),
                (float) (local.x() * sine + local.z() * cosine));
        }
        static float wrap(float angle) {
            // Java's % keeps the dividend's sign, so 540 is added to make the value positive
            // before wrapping into [−180, 180). For example, 190 becomes −170 and −190 becomes
            // 170.
            return (angle % 360F + 540F) % 360F - 180F;
        }

        static final float RECOVER_START = 14F;
        public static float releaseAimWeight(float releaseTick) {
            // Aim weight stays 1 through tick 14 and reaches 0 at tick 28. At tick 21 it is 0.5.
            float motion = between(releaseTick, RECOVER_START, RELEASE_END);
            return 1F - smooth(motion);
        }

        public static FugaChargeChoreography.Arm aimedReleaseArm(FugaChargeChoreography.Arm authored,
                                                                 boolean rightHand, float releaseTick,
                                                                 float aimWorldYaw, float pitchDegrees) {
            float rootAim = releaseAimWeight(releaseTick);
            if (rightHand) {
                return FugaChargeChoreography.aimedArm(authored, true, aimWorldYaw, pitchDegrees, rootAim);
            }
            // The left arm's rotation starts from the ready-pose left arm, not the passed arm;
            // only the pivot comes from the passed arm.
            FugaChargeChoreography.Arm heldLeft = FugaChargeChoreography
                .pose(FugaChargeChoreography.READY_TICK).leftArm();
            FugaChargeChoreography.Arm aimedLeft = FugaChargeChoreography.aimedArm(heldLeft, false, aimWorldYaw,
                pitchDegrees, rootAim);
            float recoil = smooth(between(releaseTick, 1F, 6F));
            FugaChargeChoreography.Arm thrown = new FugaChargeChoreography.Arm(
                aimedLeft.pitch(), aimedLeft.yaw(), aimedLeft.roll(),
                aimedLeft.bend() + (60F - aimedLeft.bend()) * recoil);
            FugaChargeChoreography.Arm idle = new FugaChargeChoreography.Arm(
                0F, 0F, 0F, 0F,
                authored.pivotX(), authored.pivotY(), authored.pivotZ());
            FugaChargeChoreography.Arm idleAimed = FugaChargeChoreography.aimedArm(idle, true, aimWorldYaw, 0F,
                rootAim, false);
            // As the aim weight falls, the left arm turns from its recoiled pose toward an aimed
            // idle one.
            FugaChargeChoreography.Arm rotation = rotateBlend(thrown, idleAimed, 1F - rootAim);
            FugaChargeChoreography.Arm world = FugaChargeChoreography.aimedArm(authored, false, aimWorldYaw,
                pitchDegrees, rootAim);
            return new FugaChargeChoreography.Arm(rotation.pitch(), rotation.yaw(), rotation.roll(), rotation.bend(),
                world.pivotX(), world.pivotY(), world.pivotZ());
        }

        public static FugaChargeChoreography.Pose releasePose(float rawReleaseTick) {
            // Non-finite ticks count as 0, and the rest are clamped to [0, RELEASE_END].
            float releaseTick = Float.isFinite(rawReleaseTick)
                ? Math.max(0F, Math.min(RELEASE_END, rawReleaseTick)) : 0F;
            FugaChargeChoreography.Pose held = FugaChargeChoreography
                .pose(FugaChargeChoreography.READY_TICK);
            // Through tick 1 the ready pose is returned unchanged.
            if (releaseTick <= 1F) {
                return held;
            }
            // Rises from 0 at tick 14 to 1 at tick 28; torso and head ease back to zero with it.
            float next = 1F - releaseAimWeight(releaseTick);
            float torso = held.torsoYaw() * (1F - next);
            FugaChargeChoreography.Arm idle = new FugaChargeChoreography.Arm(
                0F, 0F, 0F, 0F);
            // Left-arm bend eases to 60° between ticks 1 and 6.
            float recoil = smooth(between(releaseTick, 1F, 6F));
            FugaChargeChoreography.Arm thrown = new FugaChargeChoreography.Arm(
                held.leftArm().pitch(), held.leftArm().yaw(), held.leftArm().roll(),
                held.leftArm().bend() + (60F - held.leftArm().bend()) * recoil);
            FugaChargeChoreography.Arm left = rotateBlend(thrown, idle, next);
            // The right arm returns to idle over ticks 5–28 on the smoother curve.
            FugaChargeChoreography.Arm right = rotateBlend(held.rightArm(), idle,
                smoother(between(releaseTick, 5F, 28F)));
            return new FugaChargeChoreography.Pose(
                pivot(right, true, torso, 0F, releaseTick), pivot(left, false, torso, 0F, releaseTick),
                held.headPitch() * (1F - next), held.headYaw() * (1F - next),
                0F, torso, 0F, torso);
        }

        static FugaChargeChoreography.Hand shoulder(FugaChargeChoreography.Arm arm, boolean rightHand) {
            float pixel = FugaChargeChoreography.PIXEL;
            // Pixels to model units at 0.9375/16 each. The default pivot y of 2 gives (1.501 −
            // 0.125) × 0.9375 = 1.29, the SHOULDER_Y height.
            return new FugaChargeChoreography.Hand(FugaChargeChoreography.pivotX(arm, rightHand) * pixel,
                (1.501F - arm.pivotY() / 16F) * 0.9375F,
                -arm.pivotZ() * pixel);
        }

        static FugaChargeChoreography.Hand blend(FugaChargeChoreography.Hand left, FugaChargeChoreography.Hand right,
                                                 float amount) {
            return new FugaChargeChoreography.Hand(left.x() + (right.x() - left.x()) * amount,
                left.y() + (right.y() - left.y()) * amount,
                left.z() + (right.z() - left.z()) * amount);
        }

        record V(double x, double y, double z) {
            V plus(V o) { return new V(x + o.x, y + o.y, z + o.z); }
            V minus(V o) { return new V(x - o.x, y - o.y, z - o.z); }
            V times(double s) { return new V(x * s, y * s, z * s); }
            double dot(V o) { return x * o.x + y * o.y + z * o.z; }
            V cross(V o) { return new V(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x); }
            double length() { return Math.sqrt(dot(this)); }
            V unit() { return times(1D / Math.max(1.0e-12D, length())); }
        }

        /**
         * Closed-form two-bone inverse solution for a 4px upper arm and a 6px forearm,
         * with the elbow bent toward the pole point.
         */
        static FugaChargeChoreography.Arm solve(FugaChargeChoreography.Hand target, FugaChargeChoreography.Hand pole,
                                                FugaChargeChoreography.Arm pivot) {
            // Solver vectors are in model pixels relative to the right shoulder.
            FugaChargeChoreography.Hand s = shoulder(pivot, true);
            float pixel = FugaChargeChoreography.PIXEL;
            // Target in shoulder-relative pixels, with y and z negated into the limb frame.
            // shoulder() must use the same pixel scale.
            V t = new V((target.x()-s.x())/pixel, (s.y()-target.y())/pixel, -(target.z()-s.z())/pixel);
            // Reach is clamped between |6 − 4| and 4 + 6 pixels so the triangle always exists. A
            // target beyond 10px leaves the arm straight toward it.
            double d = Math.max(2.000001D, Math.min(10D, t.length()));
            V p = t.unit();
            V q = new V((pole.x()-s.x())/pixel, (s.y()-pole.y())/pixel, -(pole.z()-s.z())/pixel);
            // Project the pole direction off the shoulder-to-target axis.
            V u = q.minus(p.times(q.dot(p)));
            // When the pole lies on the target axis there is no bend plane. World up projected off
            // the axis is used instead, and the x axis if the target is vertical too.
            if (u.length() < 1e-7D) u = new V(0D, 1D, 0D).minus(p.times(p.y));
            if (u.length() < 1e-7D) u = new V(1D, 0D, 0D);
            u = u.unit();
            // Law of cosines for a 4px upper arm and a 6px forearm: the elbow's distance along the
            // shoulder-to-target axis is (d² + 16 − 36) / (2d). At d = 10 this gives x = 4 and
            // zero offset, a straight arm. At d = 5 it gives x = 0.5 and an offset of about 3.97.
            double x = (d*d - 20D) / (2D*d);
            double yrad = Math.sqrt(Math.max(0D, 16D - x*x));
            // The elbow point has length 4, so scaling by 0.25 gives a unit bone direction. unit()
            // absorbs rounding.
            V elbow = p.times(x).plus(u.times(yrad)).times(0.25D).unit();
            // Forearm direction from the elbow point to the target, over the 6px bone length.
            V wrist = t.minus(elbow.times(4D)).times(1D / 6D).unit();
            // Rounding can push the dot product past ±1, where acos returns NaN.
            double dot = Math.max(-1D, Math.min(1D, elbow.dot(wrist)));
            double bend = Math.acos(dot), sin = Math.sin(bend);
            // Two selected vectors determine a rotation uniquely.
            V forward = u.times(p.dot(elbow)).minus(p.times(u.dot(elbow))).unit();
            V lateral = elbow.cross(forward).unit();
            forward = lateral.cross(elbow).unit();
            double yaw = Math.asin(Math.max(-1D, Math.min(1D, -lateral.z)));
            double pitch, roll;
            // At yaw ±90° pitch and roll turn about the same axis, so the whole turn goes into
            // pitch and roll is zero.
            if (Math.abs(Math.cos(yaw)) < 1e-6D) {
                pitch = Math.atan2(Math.copySign(1D, yaw) * elbow.x, elbow.y);
                roll = 0D;
            } else {
                pitch = Math.atan2(elbow.z, forward.z);
                roll = Math.atan2(lateral.y, lateral.x);
            }
            return new FugaChargeChoreography.Arm(deg(pitch), deg(yaw), deg(roll), deg(bend),
                pivot.pivotX(), pivot.pivotY(), pivot.pivotZ());
        }

        static FugaChargeChoreography.Arm pivot(FugaChargeChoreography.Arm arm, boolean rightHand,
                                                float torsoYaw, float drop, float releaseTick) {
            FugaChargeChoreography.Arm pivoted = FugaChargeChoreography.positionedArm(arm, rightHand,
                torsoYaw, drop);
            // The right shoulder pulls in up to 1.5px over ticks 5–14, and the left up to 0.75px
            // over ticks 14–21. Both then fade with the aim weight, so at tick 21 the left pull is
            // 0.75 × 0.5 = 0.375, and both are zero by tick 28.
            float pull = rightHand ? 1.5F * smooth(between(releaseTick, 5F, 14F))
                : 0.75F * smooth(between(releaseTick, 14F, 21F));
            // Inward shoulder pull, rotated with the torso yaw.
            pull *= releaseAimWeight(releaseTick);
            double radians = Math.toRadians(torsoYaw);
            // Mirrored for the left arm so both shoulders move inward.
            float sign = rightHand ? 1F : -1F;
            return new FugaChargeChoreography.Arm(pivoted.pitch(), pivoted.yaw(), pivoted.roll(), pivoted.bend(),
                    pivoted.pivotX() + sign * (float) (pull * Math.cos(radians)), pivoted.pivotY(),
                    pivoted.pivotZ() - sign * (float) (pull * Math.sin(radians)));
        }

        public static FugaChargeChoreography.Arm rotateBlend(FugaChargeChoreography.Arm from,
                                                             FugaChargeChoreography.Arm to, float amount) {
            // End amounts return an input arm as is, pivots included. Any amount in between builds
            // a four-value Arm, whose pivot becomes (NaN, 2, 0).
            if (amount <= 0F) return from;
            if (amount >= 1F) return to;
            // Slerp takes the shorter arc between the orientations; normalize removes float drift
            // before angles are read.
            Quaternionf q = rotation(from).slerp(rotation(to), amount).normalize();
            // Reads angles back from the Z·Y·X product built in rotation(): pitch is the X angle,
            // yaw the Y angle and roll the Z angle.
            float pitch = deg(Math.atan2(2F * (q.w() * q.x() + q.y() * q.z()),
                1F - 2F * (q.x() * q.x() + q.y() * q.y())));
            // Clamped against rounding so asin never returns NaN.
            float yaw = deg(Math.asin(Math.max(-1F, Math.min(1F, 2F * (q.w() * q.y() - q.z() * q.x())))));
            float roll = deg(Math.atan2(2F * (q.w() * q.z() + q.x() * q.y()),
                1F - 2F * (q.y() * q.y() + q.z() * q.z())));
            return new FugaChargeChoreography.Arm(pitch, yaw, roll, from.bend() + (to.bend() - from.bend()) * amount);
        }

        static Quaternionf rotation(FugaChargeChoreography.Arm arm) {
            // JOML multiplies each rotation on the right, giving roll·yaw·pitch. rotateBlend's
            // angle extraction depends on this order.
            return new Quaternionf().rotateZ(rad(arm.roll()))
                .rotateY(rad(arm.yaw()))
                .rotateX(rad(arm.pitch()));
        }

        static float rad(float degrees) { return (float) Math.toRadians(degrees); }
        static float deg(double radians) { return (float) Math.toDegrees(radians); }
        /**
         * Result is clamped to [0, 1]; start and end must differ.
         */
        static float between(float value, float start, float end) {
            return Math.max(0F, Math.min(1F, (value - start) / (end - start)));
        }
        /**
         * 3t² − 2t³. An input of 0.5 stays 0.5, and 0.25 gives 0.15625.
         */
        static float smooth(float value) { return value * value * (3F - 2F * value); }
        /**
         * 6t⁵ − 15t⁴ + 10t³, with zero slope and curvature at both ends.
         */
        static float smoother(float value) { return value * value * value * (value * (value * 6F - 15F) + 10F); }
    }
}
