package com.fensafen.jujutsucraftaddon.vfx;

final class FugaFx {

    static final class FugaPosturePlan {
        public static final String HIP_CONTROL = "fuga_hip_yaw";

        // Each row: tick, then eight posture channels. Channel 1 is the body yaw sweep
        // applied in retarget; channels 6, 7 and 8 feed the balance sample.
        static final float[][] KEYS = {
                {0F, 0F, 0F, 2F, 8F, 0F, 4F, 0F, 0F},
                {8F, 4F, 1F, 2F, 6F, -4F, 4F, -1F, 0F},

                {12F, 18F, 6F, 3F, 8F, 8F, 5F, -2F, 0F},
                {22F, 18F, 6F, 3F, 8F, 8F, 5F, -2F, 0F},
                {24F, 10F, 4F, 2F, 6F, 4F, 4F, -1F, 0F},
                {30F, 0F, 0F, 1F, 4F, 0F, 4F, 0F, 0F},

                {34F, -5F, -2F, 2F, 7F, -3F, 5F, 0F, 0F},
                {38F, 0F, 0F, 2F, 8F, 0F, 5F, 0F, 0F},
                {50F, 3F, 1F, 3F, 10F, 0F, 5F, 0F, 0F},
                {64F, -3F, -1F, 3F, 10F, 0F, 5F, 0F, 0F},
                {74F, 4F, 2F, 3F, 10F, -3F, 5F, 0F, 0F},

                {80F, 20F, 8F, 3F, 9F, 12F, 5F, -1F, 0F},
                {86F, 22F, 8F, 4F, 12F, 12F, 7F, -1F, 0F},
                {90F, 16F, 6F, 5F, 14F, 8F, 14F, -2F, -2F},
                {92F, 10F, 4F, 6F, 16F, 4F, 32F, -2F, -3F},
                {94F, 4F, 1F, 4F, 12F, 0F, 18F, -1F, -1F},
                {96F, 0F, 0F, 2F, 6F, 0F, 6F, 0F, 0F},

                {104F, 0F, 0F, 2F, 6F, 0F, 5F, 0F, -1F},
                {106F, 12F, 5F, 3F, 8F, 4F, 6F, -1F, -3F},
                {110F, 16F, 6F, 3F, 8F, 6F, 7F, -1F, -4F},
                {114F, 10F, 4F, 2F, 6F, 3F, 7F, 0F, -3F},
                {118.666664F, 0F, 0F, 0F, 0F, 0F, 10F, 0F, -3F},
                {120F, 0F, 0F, 0F, 0F, 0F, 10F, 0F, -3F}
        };

        /** Smoothstep interpolation of one KEYS channel at the given tick. */
        public static float value(float progress, int channel) {
            // NaN, infinite or negative progress all map to tick 0.
            float p = Float.isFinite(progress) ? Math.max(0.0F, progress) : 0.0F;
            int index = 0;
            while (index < KEYS.length - 2 && p > KEYS[index + 1][0]) index++;
            // Ticks must rise strictly, or span is zero.
            float span = KEYS[index + 1][0] - KEYS[index][0];
            float local = Math.max(0.0F, Math.min(1.0F, (p - KEYS[index][0]) / span));
            local = local * local * (3.0F - 2.0F * local);
            // For example, progress 10 on channel 1 lies between 4 at tick 8 and 18 at tick 12;
            // local 0.5 stays 0.5, giving 11.
            return KEYS[index][channel] + (KEYS[index + 1][channel] - KEYS[index][channel]) * local;
        }

        public static float rad(float degrees) { return (float) Math.toRadians(degrees); }

        public static FugaBalance.Sample balance(float progress) {
            return new FugaBalance.Sample(
                    rad(value(progress, 6)), rad(value(progress, 7)), rad(value(progress, 8)));
        }

        /** Smoothstep of progress between begin and end, clamped to [0, 1]. */
        static float ramp(float progress, float begin, float end) {
            // Begin and end must differ.
            float local = Math.max(0.0F, Math.min(1.0F, (progress - begin) / (end - begin)));
            return local * local * (3.0F - 2.0F * local);
        }

        /** Blends the arm's direction toward the target pitch/yaw on the unit sphere. */
        static FugaChargeChoreography.Arm mix(FugaChargeChoreography.Arm base, float targetPitch, float targetYaw,
                float amount) {
            // Pitch is measured from +Y, so pitch 0 points straight up.
            double bx = Math.sin(Math.toRadians(base.yaw())) * Math.sin(Math.toRadians(base.pitch()));
            double by = Math.cos(Math.toRadians(base.pitch()));
            double bz = Math.cos(Math.toRadians(base.yaw())) * Math.sin(Math.toRadians(base.pitch()));
            double tx = Math.sin(Math.toRadians(targetYaw)) * Math.sin(Math.toRadians(targetPitch));
            double ty = Math.cos(Math.toRadians(targetPitch));
            double tz = Math.cos(Math.toRadians(targetYaw)) * Math.sin(Math.toRadians(targetPitch));
            double x = bx * (1.0F - amount) + tx * amount;
            double y = by * (1.0F - amount) + ty * amount;
            double z = bz * (1.0F - amount) + tz * amount;
            double length = Math.sqrt(x * x + y * y + z * z);
            // With no blend, base comes back unchanged, keeping its third and fourth fields, which
            // are otherwise zeroed.
            if (amount <= 0.0F) return base;
            float pitch = (float) -Math.toDegrees(Math.acos(Math.max(-1.0D, Math.min(1.0D, y / length))));
            // The negated components undo the negative pitch, so blending fully toward a pitch in
            // (-180, 0) returns that same pitch and yaw.
            float yaw = (float) Math.toDegrees(Math.atan2(-x, -z));
            return new FugaChargeChoreography.Arm(pitch, yaw, 0.0F, 0.0F, base.pivotX(), base.pivotY(), base.pivotZ());
        }

        /** Poses an arm for the given tick, then rotates it and its pivot by the yaw sweep. */
        public static FugaChargeChoreography.Arm retarget(FugaChargeChoreography.Arm base, boolean right, boolean slim,
                float progress) {
            float windup = ramp(progress, 34.0F, 38.0F) * (1.0F - ramp(progress, 73.0F, 78.0F));
            // This gives a ±2 degree wobble with a 36-tick period, zero at tick 38.
            float pocket = 2.0F * (float) Math.sin((progress - 38.0F) * Math.PI / 18.0D);
            FugaChargeChoreography.Arm arm = mix(base, right ? -69 + pocket : -56 + pocket, right ? -25 : 26, windup);

            float capture = ramp(progress, 73.0F, 76.666664F) * (1.0F - ramp(progress, 92.0F, 96.0F));
            float shaping = ramp(progress, 76.666664F, 82.0F);
            float shoulder = ramp(progress, 82.0F, 86.666664F);
            float settle = ramp(progress, 86.666664F, 92.0F);
            float p0 = right ? -64 + 3.0F * shaping + shoulder + 4.0F * settle
                    : -66 + 2.0F * shaping + shoulder + 3.0F * settle;
            float s0 = right ? slim ? -17 + 3.0F * shaping + 3.0F * shoulder - 5.0F * settle : -17 + shaping + 2.0F * shoulder - 2.0F * settle
                    : slim ? 32 + 3.0F * shaping + 3.0F * shoulder - 2.0F * settle : 35 + 3.0F * shaping + 3.0F * shoulder - 2.0F * settle;
            // Capture fades in from tick 73 while windup is still fading out, so it blends from
            // the windup pose, not from base.
            arm = mix(arm, p0, s0, capture);
            float sweep = value(progress, 1);
            // The pivot is rotated about Y by the same sweep added to yaw, e.g. 18 degrees between
            // ticks 12 and 22.
            float cos = (float) Math.cos(rad(sweep));
            float sin = (float) Math.sin(rad(sweep));
            return new FugaChargeChoreography.Arm(arm.pitch(), arm.yaw() + sweep, 0.0F, 0.0F,
                    arm.pivotX() * cos + arm.pivotZ() * sin, arm.pivotY(),
                    -arm.pivotX() * sin + arm.pivotZ() * cos);
        }
    }
}
