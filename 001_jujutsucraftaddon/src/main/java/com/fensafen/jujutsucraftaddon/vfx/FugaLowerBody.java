/*
 * Adjusts already sampled lower-body transforms by the transform type they carry. Positions are
 * turned about the vertical axis by the target yaw and raised by a hip height. Bend vectors get
 * the knee offset added in Cartesian form. Rotations are composed as a quaternion and turned back
 * into Euler angles that stay close to the incoming ones. Both shorter overloads pass into the
 * pose-based overload. Non-finite input, or an all-zero turn, knee, roll and step, returns the
 * incoming vector unchanged, and so does any other transform type.
 */
package com.fensafen.jujutsucraftaddon.vfx;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.core.util.Vec3f;

import org.joml.Quaterniond;

/**
 * Applies a body turn, knee bend and roll to already sampled lower-body
 * position, bend and rotation vectors.
 */
public final class FugaLowerBody {
    /**
     * One full turn in radians; nearest shifts angles by whole multiples of it.
     */
    private static final double TAU = Math.PI * 2.0D;

    private FugaLowerBody() {
    }

    public static Vec3f transform(TransformType type, Vec3f incoming,
                                  float targetYaw) {
        // Knee and roll are zero, so at most the turn applies.
        return transform(type, incoming, targetYaw, 0.0F, 0.0F);
    }

    public static Vec3f transform(TransformType type, Vec3f incoming,
                                  float targetYaw, float knee, float roll) {
        // Treats the limb as the right side.
        return transform(type, incoming, targetYaw,
                new FugaFx.FugaBalance.Sample(knee, roll), true);
    }

    public static Vec3f transform(TransformType type, Vec3f incoming,
                                  float targetYaw,
                                  FugaFx.FugaBalance.Sample pose,
                                  boolean right) {
        float knee = pose.knee();
        float roll = pose.roll();
        float step = pose.step();
        // Any NaN or infinite input returns the incoming vector, so the bad value never reaches
        // the model.
        if (!Float.isFinite(targetYaw) || !Float.isFinite(knee) ||
                !Float.isFinite(roll) || !Float.isFinite(step)) {
            return incoming;
        }
        // Hip height and upper pitch are not consulted on this path.
        if (targetYaw == 0.0F && knee == 0.0F && roll == 0.0F
                && step == 0.0F) {
            return incoming;
        }

        if (type == TransformType.POSITION) {
            // Rotation about Y: x' = x·cos + z·sin and z' = −x·sin + z·cos; with yaw π/2, (1, 0,
            // 0) becomes (0, 0, −1).
            double c = Math.cos(targetYaw);
            double s = Math.sin(targetYaw);
            return new Vec3f(
                    (float) ((float) incoming.getX() * c
                            + (float) incoming.getZ() * s),
                    (float) incoming.getY()
                            + FugaFx.FugaBalance.hipHeight(pose, right),
                    (float) (-(float) incoming.getX() * s
                            + (float) incoming.getZ() * c));
        }
        if (type == TransformType.BEND) {
            if (knee == 0.0F) {
                // Without a knee offset the bend stays untouched.
                return incoming;
            }
            // Add the knee offset to the bend vector (axis angle in X,
            // strength in Y) and convert it back; Z is kept as is.
            double x = (float) incoming.getY() * Math.cos((float) incoming.getX()) + knee;
            double z = (float) incoming.getY() * Math.sin((float) incoming.getX());
            // atan2 turns the point back into an angle and hypot into a length, so the example
            // yields angle 0 and strength 1.5.
            return new Vec3f((float) Math.atan2(z, x),
                    (float) Math.hypot(x, z),
                    (float) incoming.getZ());
        }
        if (type != TransformType.ROTATION) {
            return incoming;
        }

        // Compose turn, roll and upper pitch before the incoming Z/Y/X
        // rotation, then convert back to Euler angles close to the incoming
        // ones.
        float upper = FugaFx.FugaBalance.upperPitch(pose, right);
        // JOML post-multiplies each call, so the result is Y(turn)·Z(roll)·X(upper)·Z·Y·X of the
        // incoming angles; the new offsets act in the parent frame, outside the incoming rotation.
        Quaterniond q = new Quaterniond()
                .rotateY(targetYaw)
                .rotateZ(roll)
                .rotateX(upper)
                .rotateZ(incoming.getZ())
                .rotateY(incoming.getY())
                .rotateX(incoming.getX())
                .normalize();
        // The reference angles are the incoming ones shifted by the added pitch and roll; euler
        // adds the turn to the yaw reference.
        return euler(q, new Vec3f((float) incoming.getX() + upper,
                (float) incoming.getY(),
                (float) incoming.getZ() + roll), targetYaw);
    }

    /**
     * Reads rotation-matrix entries from q and splits them as Z(roll)·Y(yaw)·X(pitch), which is
     * the same order used for the incoming angles. cosYaw is never negative, so the raw yaw lies
     * within ±π/2.
     */
    private static Vec3f euler(Quaterniond q, Vec3f incoming, float turn) {
        double m00 = 1.0 - 2.0 * (q.y * q.y + q.z * q.z);
        double m10 = 2.0 * (q.x * q.y + q.w * q.z);
        double m20 = 2.0 * (q.x * q.z - q.w * q.y);
        double m21 = 2.0 * (q.y * q.z + q.w * q.x);
        double m22 = 1.0 - 2.0 * (q.x * q.x + q.y * q.y);
        double cosYaw = Math.hypot(m00, m10);
        double yaw = Math.atan2(-m20, cosYaw);
        double referencePitch = (float) incoming.getX();
        double referenceYaw = (double) (float) incoming.getY() + turn;
        double referenceRoll = (float) incoming.getZ();
        // Near ±90° yaw, pitch and roll turn about the same axis. Roll is therefore held at the
        // reference, and pitch takes up the rest with the sign of yaw.
        if (cosYaw < 1.0e-10) {
            double m01 = 2.0 * (q.x * q.y - q.w * q.z);
            double m11 = 1.0 - 2.0 * (q.x * q.x + q.z * q.z);
            double sign = Math.copySign(1.0D, yaw);
            double roll = referenceRoll;
            double pitch = Math.atan2(sign * m01, m11) + sign * roll;
            return new Vec3f((float) nearest(pitch, referencePitch),
                    (float) nearest(yaw, referenceYaw),
                    (float) roll);
        }
        double pitch = Math.atan2(m21, m22);
        double roll = Math.atan2(m10, m00);
        // The triples (p, y, r) and (p + π, π − y, r + π) give the same rotation. Each is moved by
        // whole turns toward the reference, and the one with the smaller squared distance wins; on
        // a tie the first wins.
        double[] first = {nearest(pitch, referencePitch),
                nearest(yaw, referenceYaw), nearest(roll, referenceRoll)};
        double[] second = {
                nearest(pitch + Math.PI, referencePitch),
                nearest(Math.PI - yaw, referenceYaw),
                nearest(roll + Math.PI, referenceRoll)};
        double[] best = distance(first, referencePitch, referenceYaw,
                referenceRoll) <= distance(second, referencePitch, referenceYaw,
                referenceRoll) ? first : second;
        return new Vec3f((float) best[0], (float) best[1], (float) best[2]);
    }

    /**
     * Adds the whole number of turns that brings value closest to reference; value 3.0 with
     * reference −3.0 gives rint(−0.955) = −1, so the result is 3.0 − τ ≈ −3.283.
     */
    private static double nearest(double value, double reference) {
        return value + TAU * Math.rint((reference - value) / TAU);
    }

    /**
     * Squared Euclidean distance in radians; it is used only to compare the two candidate triples.
     */
    private static double distance(double[] angles, double pitch, double yaw,
                                   double roll) {
        double x = angles[0] - pitch;
        double y = angles[1] - yaw;
        double z = angles[2] - roll;
        return x * x + y * y + z * z;
    }
}
