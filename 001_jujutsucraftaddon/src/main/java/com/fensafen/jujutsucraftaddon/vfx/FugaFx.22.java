package com.fensafen.jujutsucraftaddon.vfx;

final class FugaFx {

    /**
     * Arm poses keyed every 4/3 tick from 0 to about 118.67, interpolated for any t in [0, 120);
     * from tick 120 on, no pose is produced.
     */
    static final class FugaMeasuredBodyPose {
        // [time, rightPitch,rightYaw,leftPitch,leftYaw, rightX,rightY,rightZ, leftX,leftY,leftZ].
        static final float[][] ALEX = {{0.0F,-32.0F,61.0F,-17.0F,32.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{1.3333334F,-26.0F,62.0F,48.0F,-125.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{2.6666667F,-19.0F,58.0F,66.0F,-115.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{4.0F,-13.0F,46.0F,89.0F,-121.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{5.3333335F,41.0F,-10.0F,54.0F,-123.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{6.6666665F,48.0F,-3.0F,54.0F,-123.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{8.0F,93.0F,-3.0F,54.0F,-123.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{9.333333F,63.0F,-3.0F,30.0F,-121.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{10.666667F,63.0F,-3.0F,30.0F,-121.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{12.0F,63.0F,-3.0F,25.0F,-123.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{13.333333F,63.0F,-3.0F,10.0F,-123.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{14.666667F,63.0F,-3.0F,-10.0F,-60.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{16.0F,63.0F,-3.0F,-16.0F,-60.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{17.333334F,63.0F,-3.0F,-17.0F,-60.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{18.666666F,63.0F,-3.0F,-17.0F,-60.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{20.0F,63.0F,-3.0F,-17.0F,-60.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{21.333334F,63.0F,-3.0F,-17.0F,-55.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{22.666666F,-18.0F,67.0F,-16.0F,-45.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{24.0F,-18.0F,67.0F,-38.0F,10.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{25.333334F,-21.0F,67.0F,-47.0F,-10.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{26.666666F,-30.0F,59.0F,-46.0F,-21.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{28.0F,43.0F,-124.0F,-44.0F,-42.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{29.333334F,59.0F,-125.0F,-44.0F,-61.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{30.666666F,74.0F,-131.0F,-43.0F,-61.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{32.0F,75.0F,-132.0F,-43.0F,-61.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{33.333332F,-110.0F,30.0F,-43.0F,-49.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{34.666668F,100.0F,-160.0F,-40.0F,-22.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{36.0F,-79.0F,-18.0F,-45.0F,27.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{37.333332F,-73.0F,-22.0F,-44.0F,33.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{38.666668F,-67.0F,-22.0F,-43.0F,33.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{40.0F,-61.0F,-22.0F,-42.0F,34.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{41.333332F,-55.0F,-21.0F,-42.0F,32.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{42.666668F,-42.0F,-27.0F,-40.0F,30.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{44.0F,-49.0F,-10.0F,-40.0F,26.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{45.333332F,-49.0F,-10.0F,-40.0F,20.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{46.666668F,-49.0F,-13.0F,-41.0F,20.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{48.0F,39.0F,152.0F,-46.0F,17.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{49.333332F,39.0F,152.0F,-48.0F,15.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{50.666668F,39.0F,152.0F,-49.0F,15.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{52.0F,36.0F,150.0F,-49.0F,15.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{53.333332F,35.0F,149.0F,-49.0F,15.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{54.666668F,34.0F,141.0F,-49.0F,15.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{56.0F,34.0F,133.0F,-50.0F,15.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{57.333332F,34.0F,133.0F,-50.0F,11.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{58.666668F,38.0F,138.0F,-53.0F,9.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{60.0F,44.0F,143.0F,-59.0F,9.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{61.333332F,51.0F,156.0F,54.0F,147.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{62.666668F,-61.0F,-31.0F,56.0F,170.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{64.0F,-65.0F,-31.0F,56.0F,172.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{65.333336F,-65.0F,-31.0F,-50.0F,16.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{66.666664F,-65.0F,-31.0F,-49.0F,16.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{68.0F,-63.0F,-29.0F,-47.0F,18.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{69.333336F,-59.0F,-27.0F,-45.0F,21.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{70.666664F,-56.0F,-23.0F,-44.0F,26.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{72.0F,-55.0F,-13.0F,-44.0F,34.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{73.333336F,55.0F,-159.0F,-18.0F,55.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{74.666664F,52.0F,-158.0F,-40.0F,55.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{76.0F,-45.0F,14.0F,-41.0F,50.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{77.333336F,-44.0F,16.0F,-51.0F,52.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{78.666664F,-40.0F,18.0F,59.0F,-120.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{80.0F,-24.0F,79.0F,67.0F,-83.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{81.333336F,-24.0F,80.0F,67.0F,-83.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{82.666664F,-24.0F,80.0F,68.0F,-83.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{84.0F,-24.0F,80.0F,68.0F,-83.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{85.333336F,-24.0F,80.0F,-57.0F,120.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{86.666664F,-24.0F,65.0F,62.0F,-90.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{88.0F,-43.0F,25.0F,59.0F,-100.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{89.333336F,-26.0F,65.0F,59.0F,-100.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{90.666664F,-26.0F,65.0F,55.0F,-101.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{92.0F,-46.0F,23.0F,54.0F,-105.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{93.333336F,-52.0F,12.0F,41.0F,-124.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{94.666664F,-56.0F,4.0F,-47.0F,18.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{96.0F,-64.0F,5.0F,-55.0F,-2.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{97.333336F,-69.0F,7.0F,-62.0F,-17.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{98.666664F,-73.0F,8.0F,-65.0F,-18.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{100.0F,-74.0F,8.0F,-66.0F,-17.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{101.333336F,-76.0F,8.0F,-67.0F,-16.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{102.666664F,-77.0F,9.0F,-68.0F,-14.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{104.0F,-77.0F,10.0F,-69.0F,-12.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{105.333336F,-67.0F,-21.0F,71.0F,-167.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{106.666664F,-58.21347F,-43.076805F,-90.00001F,80.00002F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{108.0F,69.0F,124.0F,77.0F,-111.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{109.333336F,69.0F,129.0F,77.0F,-110.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{110.666664F,-69.0F,-105.0F,71.333336F,-110.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{112.0F,-55.0F,-105.0F,65.666664F,-110.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{113.333336F,44.0F,135.0F,60.0F,-110.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{114.666664F,59.666668F,-167.0F,54.333332F,-110.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{116.0F,57.333332F,-151.0F,48.666668F,-110.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{117.333336F,55.0F,-135.0F,43.0F,-110.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F},{118.666664F,-52.0F,47.0F,20.0F,-110.0F,-5.0F,2.5F,0.0F,5.0F,2.5F,0.0F}};

        // Interpolates along the shortest arc between two angles in degrees.
        static float angle(float start, float end, float weight) {
            // Adding 540 keeps the left side of % positive, since Java's % takes the sign of its
            // left operand. For a difference above -540 the delta lands in [-180, 180). For
            // example, start 170 and end -170 gives (200 % 360) - 180 = 20, so the blend runs 170
            // to 190 instead of the long way back.
            float delta = (end - start + 540.0F) % 360.0F - 180.0F;
            return start + delta * weight;
        }

        static float mix(float start, float end, float weight) {
            return start + (end - start) * weight;
        }

        /**
         * Right arm reads columns 1, 2 and pivot 5..7; left arm reads 3, 4 and pivot 8..10. The
         * table holds no roll or bend, so both come out as 0.
         */
        static FugaChargeChoreography.Arm arm(float[] row, boolean right) {
            int pivot = right ? 5 : 8;
            return new FugaChargeChoreography.Arm(row[right ? 1 : 3], row[right ? 2 : 4], 0.0F, 0.0F,
                    row[pivot], row[pivot + 1], row[pivot + 2]);
        }

        static FugaChargeChoreography.Arm interpolate(FugaChargeChoreography.Arm start,
                                                      FugaChargeChoreography.Arm end,
                                                      float weight) {
            // Only the rotations wrap at 360; bend and pivot are plain distances and blend
            // linearly.
            return new FugaChargeChoreography.Arm(
                    angle(start.pitch(), end.pitch(), weight),
                    angle(start.yaw(), end.yaw(), weight),
                    angle(start.roll(), end.roll(), weight),
                    mix(start.bend(), end.bend(), weight),
                    mix(start.pivotX(), end.pivotX(), weight),
                    mix(start.pivotY(), end.pivotY(), weight),
                    mix(start.pivotZ(), end.pivotZ(), weight));
        }

        // Shifts the pivot half a pixel along the arm's rotated sideways axis for the slim model.
        static FugaChargeChoreography.Arm legacySlim(FugaChargeChoreography.Arm arm,
                                                     boolean right) {
            // At yaw 0 and roll 0 this moves the right pivot 0.5 along -X and the left 0.5 along
            // +X. At yaw 90 the shift goes entirely into Z instead.
            float side = right ? -0.5F : 0.5F;
            double yaw = Math.toRadians(arm.yaw());
            double roll = Math.toRadians(arm.roll());
            return new FugaChargeChoreography.Arm(
                    arm.pitch(),
                    arm.yaw(),
                    arm.roll(),
                    arm.bend(),
                    arm.pivotX() + side * (float) (Math.cos(roll) * Math.cos(yaw)),
                    arm.pivotY() + side * (float) (Math.sin(roll) * Math.cos(yaw)),
                    arm.pivotZ() - side * (float) Math.sin(yaw));
        }

        public static FugaChargeChoreography.Pose forming(float t, boolean slim,
                                                          FugaChargeChoreography.Pose characterSpace) {
            // NaN or infinite time falls back to the first key, and negative time clamps to 0, so
            // the scan below always starts in range.
            if (!Float.isFinite(t)) {
                t = 0.0F;
            }
            t = Math.max(0.0F, t);
            // Callers must handle null from here on; characterSpace is only read below this point.
            if (t >= 120.0F) {
                return null;
            }

            // Whichever table is chosen needs at least two rows with ascending times in column 0,
            // since the scan and both blends rely on that order.
            float[][] keys = slim ? ALEX : STEVE;
            int last = keys.length - 1;
            int index = 0;
            // Stopping at last - 1 keeps index + 1 valid. The loop ends on the first segment whose
            // end time is at or past t, or on the final segment.
            while (index < last - 1 && t > keys[index + 1][0]) {
                index++;
            }

            FugaChargeChoreography.Arm right;
            FugaChargeChoreography.Arm left;
            if (t > keys[last][0]) {
                // Past the last measured key: blend towards the charge pose at tick 120.
                FugaChargeChoreography.Pose ready = FugaChargeChoreography.pose(120.0F);
                FugaChargeChoreography.Arm rightTarget = ready.rightArm();
                FugaChargeChoreography.Arm leftTarget = ready.leftArm();
                if (slim) {
                    rightTarget = legacySlim(rightTarget, true);
                    leftTarget = legacySlim(leftTarget, false);
                }
                // The gap after the last key is 120 - 118.666664, about 1.333 ticks. So t =
                // 119.333 gives fade of about 0.5, and t just under 120 approaches the charge
                // pose.
                float fade = (t - keys[last][0]) / (120.0F - keys[last][0]);
                right = interpolate(arm(keys[last], true), rightTarget, fade);
                left = interpolate(arm(keys[last], false), leftTarget, fade);
            } else {
                float span = keys[index + 1][0] - keys[index][0];
                // The clamp keeps the weight in [0, 1] even if t sits at a key boundary; keys with
                // equal times would make span zero.
                float weight = Math.max(0.0F, Math.min(1.0F, (t - keys[index][0]) / span));
                right = interpolate(arm(keys[index], true), arm(keys[index + 1], true), weight);
                left = interpolate(arm(keys[index], false), arm(keys[index + 1], false), weight);
            }
            // Retargeting applies only while measured keys drive the arms; the final blend uses
            // the charge pose as given, with only the slim pivot shift.
            if (t <= 118.666664F) {
                right = FugaPosturePlan.retarget(right, true, slim, t);
                left = FugaPosturePlan.retarget(left, false, slim, t);
            }
            // The divisor matches the gap after the last key, so fade stays 1 up to about tick
            // 118.67 and reaches 0 at 120. Head pitch, head yaw and torso yaw then cross-fade to
            // characterSpace; stance weight, model drop and stance yaw come straight from it
            // throughout.
            float fade = Math.max(0.0F, Math.min(1.0F, (120.0F - t) / 1.3333359F));
            return new FugaChargeChoreography.Pose(
                    right,
                    left,
                    FugaPosturePlan.value(t, 4) * fade + characterSpace.headPitch() * (1.0F - fade),
                    FugaPosturePlan.value(t, 5) * fade + characterSpace.headYaw() * (1.0F - fade),
                    characterSpace.stanceWeight(),
                    FugaPosturePlan.value(t, 1) * fade + characterSpace.torsoYaw() * (1.0F - fade),
                    characterSpace.modelDropPixels(),
                    characterSpace.stanceYaw());
        }
    }
}
