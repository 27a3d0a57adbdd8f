package com.fensafen.jujutsucraftaddon.vfx;

final class FugaFx {

    static final class FugaBalance {
        public static final String CONTROL_PART = "fuga_balance";
        public static final float PIXEL = 0.05859375F;

        public record Sample(float knee, float roll, float step) {
            public Sample(float knee, float roll) {
                this(knee, roll, 0f);
            }
        }

        public record Offset(float x, float y, float z) {
        }

        /**
         * Charge keyframes are in degrees, one value per time in CHARGE_T. CHARGE_T must ascend,
         * and all three arrays must keep the same length. After tick 130 every curve holds its
         * last key.
         */
        static final float[] CHARGE_T = {0, 12, 22, 24, 90, 92, 94, 96, 104, 106, 112, 116, 120, 130};
        static final float[] CHARGE_K = {10, 15, 15, 10, 10, 20, 20, 10, 10, 10, 10, 10, 10, 10};
        static final float[] CHARGE_S = {0, 0, 0, 0, 0, 0, 0, 0, -1, -4, -4, -3, -3, -7};

        /**
         * The first release keys (knee 10, step -7) equal the last charge keys. A release started
         * after tick 130 therefore continues the pose without a jump, so keep the two sets paired.
         */
        static final float[] RELEASE_T = {0, 2, 6, 14, 20, 28};
        static final float[] RELEASE_K = {10, 15, 10, 10, 8, 0};
        static final float[] RELEASE_S = {-7, -7, -7, -7, -3, 0};

        public static Sample charge(float tick) {
            // NaN, both infinities and ticks from 120 upward skip this branch and use the keyframe
            // curves below.
            if (Float.isFinite(tick) && tick < 120f) {
                return FugaPosturePlan.balance(tick);
            }
            // The roll bump only covers ticks 104 to 130. NaN fails both comparisons and reaches
            // curve, which returns the first key, 0.
            float shift = tick < 104f || tick > 130f ? 0f : curve(
                    new float[]{104, 106, 112, 120, 130},
                    new float[]{0, 2, 2, 1, 0},
                    tick);
            return new Sample(rad(curve(CHARGE_T, CHARGE_K, tick)), rad(shift), rad(curve(CHARGE_T, CHARGE_S, tick)));
        }

        public static Sample release(float tick) {
            // Release never rolls, so roll stays 0.
            return new Sample(rad(curve(RELEASE_T, RELEASE_K, tick)), 0f, rad(curve(RELEASE_T, RELEASE_S, tick)));
        }

        public static float hipHeight(Sample pose, boolean right) {
            double right_ = centerHeight(pose, true);
            double left_ = centerHeight(pose, false);
            // This is the average of both sides minus one side, so the right and left results are
            // always negatives of each other. With step 0 both sides match and the result is 0.
            return (float) ((right_ + left_) * 0.5 - (right ? right_ : left_));
        }

        public static float upperPitch(Sample pose, boolean right) {
            // Step tilts the two sides in opposite directions.
            return -pose.knee() + (right ? pose.step() : -pose.step());
        }

        static double centerHeight(Sample pose, boolean right) {
            return (6 * Math.cos(upperPitch(pose, right)) + 6 * Math.cos(pose.step())) * Math.cos(pose.roll());
        }

        public static Offset rootOffset(float knee, float roll, float hipYaw) {
            return rootOffset(new Sample(knee, roll), hipYaw);
        }

        public static Offset rootOffset(Sample pose, float hipYaw) {
            double k = pose.knee();
            double r = pose.roll();
            double s = pose.step();
            // With a zero pose, cy is 12 and locY is 12, so all three offsets are 0.
            double cy = 6 * Math.cos(k) * Math.cos(s) + 6 * Math.cos(s);
            double cz = -6 * Math.sin(k) * Math.cos(s);
            double cx = -cy * Math.sin(r);
            // The absolute-value terms are never negative, so roll and step can only add height
            // here.
            double locY = cy * Math.cos(r) + 2 * Math.abs(Math.sin(r)) + 2 * Math.abs(Math.sin(s) * Math.cos(r));
            // Rotates the x and z components about the vertical axis by hipYaw, in radians.
            double c = Math.cos(hipYaw), sy = Math.sin(hipYaw);
            return new Offset(
                    (float) (-(cx * c + cz * sy) * PIXEL),
                    (float) ((locY - 12) * PIXEL),
                    (float) ((-cx * sy + cz * c) * PIXEL));
        }

        public static Offset modelRoot(Sample pose, float hipYaw) {
            Offset p = rootOffset(pose, hipYaw);
            // Same as rootOffset with x and z negated; height is unchanged.
            return new Offset(-p.x(), p.y(), -p.z());
        }

        static float rad(float degrees) {
            // All Sample angles are radians, while the keyframe tables are degrees.
            return (float) Math.toRadians(degrees);
        }

        // Cubic Hermite interpolation through the keyframes, clamped at both ends.
        static float curve(float[] times, float[] values, float tick) {
            // NaN and ticks at or before the first key return the first value. Ticks at or after
            // the last key return the last value. times must ascend and hold at least one entry,
            // and values must be at least as long as times.
            if (!Float.isFinite(tick) || tick <= times[0]) {
                return values[0];
            }
            int last = times.length - 1;
            if (tick >= times[last]) {
                return values[last];
            }
            // The loop stops at the first segment with times[i] < tick <= times[i+1], so h is
            // never 0 below. Example: CHARGE_K at tick 91 lies between 10 at tick 90 and 20 at
            // tick 92. Both tangents there are 0 and u is 0.5, so the result is 15.
            int i = 0;
            while (tick > times[i + 1]) {
                i++;
            }
            double h = times[i + 1] - times[i];
            double u = (tick - times[i]) / h;
            double u2 = u * u, u3 = u2 * u;
            return (float) ((2 * u3 - 3 * u2 + 1) * values[i]
                    + (u3 - 2 * u2 + u) * h * tangent(times, values, i)
                    + (-2 * u3 + 3 * u2) * values[i + 1]
                    + (u3 - u2) * h * tangent(times, values, i + 1));
        }

        // Monotone slope at key i: zero at the ends and where the curve turns.
        static double tangent(float[] t, float[] v, int i) {
            if (i == 0 || i == t.length - 1) {
                return 0;
            }
            double h0 = t[i] - t[i - 1], h1 = t[i + 1] - t[i];
            double d0 = (v[i] - v[i - 1]) / h0, d1 = (v[i + 1] - v[i]) / h1;
            // A flat side or a change of direction gives a zero slope, which keeps the curve from
            // overshooting the key.
            if (d0 * d1 <= 0) {
                return 0;
            }
            // Weighted harmonic mean of the two slopes. Example: CHARGE_S at i = 8 has h0 8, h1 2,
            // d0 -0.125 and d1 -1.5. That makes w0 12 and w1 18, so the tangent is 30 / (-96 -
            // 12), about -0.278.
            double w0 = 2 * h1 + h0, w1 = h1 + 2 * h0;
            return (w0 + w1) / (w0 / d0 + w1 / d1);
        }
    }

    static final class FugaMeasuredBodyPose {

        /**
         * Each row holds 11 values. The first value is the time, rising by 4/3 per row from 0 to
         * 356/3, so row n sits at n * 4/3. The last six columns are the same in every row.
         */
        static final float[][] STEVE = {
                {0f, -30f, 63f, -11f, 41f, -5f, 2f, 0f, 5f, 2f, 0f},
                {4f / 3f, -25f, 63f, 43f, -120f, -5f, 2f, 0f, 5f, 2f, 0f},
                {8f / 3f, -4f, 14f, 63f, -116f, -5f, 2f, 0f, 5f, 2f, 0f},
                {4f, -4f, 1f, 86f, -122f, -5f, 2f, 0f, 5f, 2f, 0f},
                {16f / 3f, 35f, -5f, 50f, -131f, -5f, 2f, 0f, 5f, 2f, 0f},
                {20f / 3f, 40f, -2f, 50f, -131f, -5f, 2f, 0f, 5f, 2f, 0f},
                {8f, 93f, -3f, 50f, -131f, -5f, 2f, 0f, 5f, 2f, 0f},
                {28f / 3f, 60f, -3f, 34f, -125f, -5f, 2f, 0f, 5f, 2f, 0f},
                {32f / 3f, 60f, -3f, 20f, -125f, -5f, 2f, 0f, 5f, 2f, 0f},
                {12f, 60f, -3f, 15f, -131f, -5f, 2f, 0f, 5f, 2f, 0f},

                {40f / 3f, 60f, -3f, -5f, -131f, -5f, 2f, 0f, 5f, 2f, 0f},
                {44f / 3f, 60f, -3f, -4f, -50f, -5f, 2f, 0f, 5f, 2f, 0f},
                {16f, 60f, -3f, -15f, -50f, -5f, 2f, 0f, 5f, 2f, 0f},
                {52f / 3f, 60f, -3f, -15f, -50f, -5f, 2f, 0f, 5f, 2f, 0f},
                {56f / 3f, 60f, -3f, -15f, -50f, -5f, 2f, 0f, 5f, 2f, 0f},
                {20f, 60f, -3f, -15f, -50f, -5f, 2f, 0f, 5f, 2f, 0f},
                {64f / 3f, 60f, -3f, -15f, -50f, -5f, 2f, 0f, 5f, 2f, 0f},
                {68f / 3f, -16f, 81f, -13f, -49f, -5f, 2f, 0f, 5f, 2f, 0f},
                {24f, -16f, 81f, -34f, 7f, -5f, 2f, 0f, 5f, 2f, 0f},
                {76f / 3f, -18f, 81f, -43f, -4f, -5f, 2f, 0f, 5f, 2f, 0f},

                {80f / 3f, -29f, 66f, -43f, -21f, -5f, 2f, 0f, 5f, 2f, 0f},
                {28f, 39f, -109f, -43f, -46f, -5f, 2f, 0f, 5f, 2f, 0f},
                {88f / 3f, 55f, -119f, -40f, -53f, -5f, 2f, 0f, 5f, 2f, 0f},
                {92f / 3f, 71f, -126f, -40f, -54f, -5f, 2f, 0f, 5f, 2f, 0f},
                {32f, 72f, -127f, -40f, -54f, -5f, 2f, 0f, 5f, 2f, 0f},
                {100f / 3f, -102f, 24f, -39f, -54f, -5f, 2f, 0f, 5f, 2f, 0f},
                {104f / 3f, -98f, 13f, -36f, -20f, -5f, 2f, 0f, 5f, 2f, 0f},
                {36f, 73f, 167f, 40f, -154f, -5f, 2f, 0f, 5f, 2f, 0f},
                {112f / 3f, 68f, 165f, 40f, -154f, -5f, 2f, 0f, 5f, 2f, 0f},
                {116f / 3f, -59f, -28f, 40f, -154f, -5f, 2f, 0f, 5f, 2f, 0f},

                {40f, -58f, -26f, 37f, -154f, -5f, 2f, 0f, 5f, 2f, 0f},
                {124f / 3f, -53f, -24f, 36f, -157f, -5f, 2f, 0f, 5f, 2f, 0f},
                {128f / 3f, -51f, -23f, 35f, -161f, -5f, 2f, 0f, 5f, 2f, 0f},
                {44f, -49f, -20f, -33f, 32f, -5f, 2f, 0f, 5f, 2f, 0f},
                {136f / 3f, -49f, -20f, -39f, 24f, -5f, 2f, 0f, 5f, 2f, 0f},
                {140f / 3f, 45f, 173f, -44f, 20f, -5f, 2f, 0f, 5f, 2f, 0f},
                {48f, 46f, 170f, -44f, 20f, -5f, 2f, 0f, 5f, 2f, 0f},
                {148f / 3f, 40f, 164f, -45f, 20f, -5f, 2f, 0f, 5f, 2f, 0f},
                {152f / 3f, 36f, 160f, -46f, 20f, -5f, 2f, 0f, 5f, 2f, 0f},
                {52f, 34f, 158f, -46f, 20f, -5f, 2f, 0f, 5f, 2f, 0f},

                {160f / 3f, 32f, 152f, -46f, 19f, -5f, 2f, 0f, 5f, 2f, 0f},
                {164f / 3f, 30f, 140f, -47f, 19f, -5f, 2f, 0f, 5f, 2f, 0f},
                {56f, 30f, 135f, -47f, 17f, -5f, 2f, 0f, 5f, 2f, 0f},
                {172f / 3f, 30f, 135f, -48f, 13f, -5f, 2f, 0f, 5f, 2f, 0f},
                {176f / 3f, 34f, 137f, -49f, 11f, -5f, 2f, 0f, 5f, 2f, 0f},
                {60f, 41f, 147f, -53f, 10f, -5f, 2f, 0f, 5f, 2f, 0f},
                {184f / 3f, 49f, 156f, 41f, 160f, -5f, 2f, 0f, 5f, 2f, 0f},
                {188f / 3f, 60f, 160f, -55f, 10f, -5f, 2f, 0f, 5f, 2f, 0f},
                {64f, -63f, -31f, -55f, 10f, -5f, 2f, 0f, 5f, 2f, 0f},
                {196f / 3f, -63f, -31f, -47f, 13f, -5f, 2f, 0f, 5f, 2f, 0f},

                {200f / 3f, -63f, -31f, -44f, 16f, -5f, 2f, 0f, 5f, 2f, 0f},
                {68f, -56f, -30f, -42f, 22f, -5f, 2f, 0f, 5f, 2f, 0f},
                {208f / 3f, -54f, -27f, -41f, 25f, -5f, 2f, 0f, 5f, 2f, 0f},
                {212f / 3f, -53f, -23f, -39f, 34f, -5f, 2f, 0f, 5f, 2f, 0f},
                {72f, -52f, -17f, 37f, -153f, -5f, 2f, 0f, 5f, 2f, 0f},
                {220f / 3f, 48f, -159f, 20f, -45f, -5f, 2f, 0f, 5f, 2f, 0f},
                {224f / 3f, 47f, -156f, 35f, -40f, -5f, 2f, 0f, 5f, 2f, 0f},
                {76f, -41f, 5f, -45f, 29f, -5f, 2f, 0f, 5f, 2f, 0f},
                {232f / 3f, -39f, 7f, -49f, 50f, -5f, 2f, 0f, 5f, 2f, 0f},
                {236f / 3f, -23f, 80f, 53f, -125f, -5f, 2f, 0f, 5f, 2f, 0f},

                {80f, -23f, 80f, 53f, -125f, -5f, 2f, 0f, 5f, 2f, 0f},
                {244f / 3f, -23f, 80f, 53f, -125f, -5f, 2f, 0f, 5f, 2f, 0f},
                {248f / 3f, -23f, 80f, 53f, -125f, -5f, 2f, 0f, 5f, 2f, 0f},
                {84f, -23f, 80f, 53f, -125f, -5f, 2f, 0f, 5f, 2f, 0f},
                {256f / 3f, -23f, 80f, 53f, -125f, -5f, 2f, 0f, 5f, 2f, 0f},
                {260f / 3f, -23f, 70f, 52f, -121f, -5f, 2f, 0f, 5f, 2f, 0f},
                {88f, -39f, 23f, 53f, -120f, -5f, 2f, 0f, 5f, 2f, 0f},
                {268f / 3f, -24f, 70f, 50f, -119f, -5f, 2f, 0f, 5f, 2f, 0f},
                {272f / 3f, -24f, 70f, 44f, -116f, -5f, 2f, 0f, 5f, 2f, 0f},
                {92f, -45f, 16f, 44f, -115f, -5f, 2f, 0f, 5f, 2f, 0f},

                {280f / 3f, -50f, 9f, 44f, -125f, -5f, 2f, 0f, 5f, 2f, 0f},
                {284f / 3f, -55f, 1f, -46f, 25f, -5f, 2f, 0f, 5f, 2f, 0f},
                {96f, -60f, 0f, -52f, 11f, -5f, 2f, 0f, 5f, 2f, 0f},
                {292f / 3f, -67f, 2f, -63f, -9f, -5f, 2f, 0f, 5f, 2f, 0f},
                {296f / 3f, -71f, 3f, -64f, -12f, -5f, 2f, 0f, 5f, 2f, 0f},
                {100f, -72f, 4f, -65f, -12f, -5f, 2f, 0f, 5f, 2f, 0f},
                {304f / 3f, -73f, 4f, -65f, -11f, -5f, 2f, 0f, 5f, 2f, 0f},
                {308f / 3f, -74f, 6f, -67f, -9f, -5f, 2f, 0f, 5f, 2f, 0f},
                {104f, -75f, 7f, -67f, -6f, -5f, 2f, 0f, 5f, 2f, 0f},
                {316f / 3f, -66f, -19f, 68f, -169f, -5f, 2f, 0f, 5f, 2f, 0f},

                {320f / 3f, -58.21347f, -43.076805f, -90.00001f, 80.00002f, -5f, 2f, 0f, 5f, 2f, 0f},
                {108f, 66f, 125f, 72f, -113f, -5f, 2f, 0f, 5f, 2f, 0f},
                {328f / 3f, 66f, 130f, 73f, -112f, -5f, 2f, 0f, 5f, 2f, 0f},
                {332f / 3f, -58f, -107f, 68f, -112f, -5f, 2f, 0f, 5f, 2f, 0f},
                {112f, -50f, -112f, 63f, -112f, -5f, 2f, 0f, 5f, 2f, 0f},
                {340f / 3f, 40f, 140f, 58f, -112f, -5f, 2f, 0f, 5f, 2f, 0f},
                {344f / 3f, 170f / 3f, -484f / 3f, 53f, -112f, -5f, 2f, 0f, 5f, 2f, 0f},
                {116f, 163f / 3f, -865f / 6f, 48f, -112f, -5f, 2f, 0f, 5f, 2f, 0f},
                {352f / 3f, 52f, -127f, 43f, -112f, -5f, 2f, 0f, 5f, 2f, 0f},
                {356f / 3f, -49f, 46f, 20f, -123f, -5f, 2f, 0f, 5f, 2f, 0f},
        };
    }
}
