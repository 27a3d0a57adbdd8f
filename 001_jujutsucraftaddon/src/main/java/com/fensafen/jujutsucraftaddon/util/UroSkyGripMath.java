/*
 * Predicts when a target moving in a straight line relative to the grabber comes closest, and
 * returns that time or −1 for no grab. The target must lie inside a horizontal view cone, reach
 * closest approach within reactTicks, and come within grabRadius of an upright box around the
 * grabber.
 */
package com.fensafen.jujutsucraftaddon.util;

/** Closest-approach contact time calculation for the sky grip. */
public final class UroSkyGripMath {
    private UroSkyGripMath() {}

    public static double contactTime(
            double[] relativeStart, double[] relativeVelocity, double[] horizontalLook,
            double coneDegrees, double reactTicks, double grabRadius, double halfWidth,
            double lowerHeight, double upperHeight, double intersectionDistance
    ) {
        double look = Math.hypot(horizontalLook[0], horizontalLook[2]);
        double motion = dot(relativeVelocity, relativeVelocity);
        // A target directly above or below, a zero look direction, or no relative motion gives no
        // contact.
        if (Math.hypot(relativeStart[0], relativeStart[2]) < 1.0e-6
                || look < 1.0e-6 || motion < 1.0e-8) return -1.0;
        double horizontal = Math.hypot(relativeStart[0], relativeStart[2]) * look;
        // The horizontal angle is compared with half the cone. For example, a 90° cone allows 45°,
        // which is a cosine of about 0.707.
        if ((relativeStart[0] * horizontalLook[0] + relativeStart[2] * horizontalLook[2])
                / horizontal < Math.cos(Math.toRadians(coneDegrees * 0.5))) return -1.0;
        // Closest approach happens at t = −s·v / |v|². Non-positive t means the target is already
        // moving away.
        double time = -dot(relativeStart, relativeVelocity) / motion;
        if (time <= 0.0 || time > reactTicks) return -1.0;
        double x = relativeStart[0] + relativeVelocity[0] * time;
        double y = relativeStart[1] + relativeVelocity[1] * time;
        double z = relativeStart[2] + relativeVelocity[2] * time;
        // This is the distance from the closest point to a box with ±halfWidth in x and z and
        // −lowerHeight..upperHeight in y. It is zero inside the box.
        double ox = Math.max(0.0, Math.abs(x) - halfWidth);
        double oz = Math.max(0.0, Math.abs(z) - halfWidth);
        double oy = Math.max(0.0, Math.max(-lowerHeight - y, y - upperHeight));
        if (ox * ox + oy * oy + oz * oz > grabRadius * grabRadius) return -1.0;
        // The contact is moved earlier by the ticks needed to cover intersectionDistance at the
        // relative speed, floored at 0.05.
        return Math.max(0.05, time - intersectionDistance / Math.sqrt(motion));
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }
}
