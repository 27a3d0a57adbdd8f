package com.fensafen.jujutsucraftaddon.util;

/**
 * Math for bending a caught projectile around the catching player: where the fold plane is
 * crossed, where the projectile may sit without touching the player, and its velocity while it is
 * turned from the incoming to the outgoing direction. Vectors are {x, y, z} arrays; the envelope
 * holds the half extents, per axis, of the box around the player's centre that the projectile's
 * centre must stay out of.
 */
public final class UroSkyBendMath {
    private UroSkyBendMath() {}

    /**
     * Fraction along a segment at which it crosses a plane, from the signed distances of its two
     * ends. Clamped to 0..1; a segment parallel to the plane gives 0.
     */
    public static double intersection(double fromDistance, double toDistance) {
        double denominator = fromDistance - toDistance;
        if (Math.abs(denominator) < 1.0e-9) return 0.0;
        return Math.max(0.0, Math.min(1.0, fromDistance / denominator));
    }

    /**
     * Moves the contact point along {@code lateral} (the player's right) just far enough that it
     * leaves the envelope around the player. A point already outside is returned unchanged.
     */
    public static double[] safeRightContact(double[] contact, double[] playerCenter, double[] lateral, double[] envelope) {
        if (!inside(contact, playerCenter, envelope)) return contact.clone();
        double[] dir = unit(lateral);
        double best = Double.POSITIVE_INFINITY;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(dir[i]) < 1.0e-9) continue;
            // Distance along dir at which axis i reaches the envelope face on the side dir points to.
            double face = playerCenter[i] + Math.signum(dir[i]) * envelope[i];
            double s = (face - contact[i]) / dir[i];
            if (s >= 0.0 && s < best) best = s;
        }
        if (!Double.isFinite(best)) return contact.clone();
        // A small margin keeps the point off the face itself.
        best += 0.01;
        return new double[]{contact[0] + dir[0] * best, contact[1] + dir[1] * best, contact[2] + dir[2] * best};
    }

    /**
     * Velocity for bend step {@code step} of {@code ticks}: eased from incoming to outgoing. A
     * velocity that would carry the projectile's centre into the envelope loses its part that
     * points toward the player.
     */
    public static double[] rightVelocity(double[] projectileCenter, double[] playerCenter, double[] incoming,
            double[] outgoing, int step, int ticks, double[] envelope) {
        double t = Math.max(0.0, Math.min(1.0, (step + 1) / (double) Math.max(1, ticks)));
        double eased = t * t * (3.0 - 2.0 * t);
        double[] v = new double[3];
        for (int i = 0; i < 3; i++) v[i] = incoming[i] + (outgoing[i] - incoming[i]) * eased;
        double[] next = {projectileCenter[0] + v[0], projectileCenter[1] + v[1], projectileCenter[2] + v[2]};
        if (inside(next, playerCenter, envelope)) {
            double[] away = unit(new double[]{projectileCenter[0] - playerCenter[0],
                    projectileCenter[1] - playerCenter[1], projectileCenter[2] - playerCenter[2]});
            double toward = v[0] * away[0] + v[1] * away[1] + v[2] * away[2];
            if (toward < 0.0) {
                for (int i = 0; i < 3; i++) v[i] -= away[i] * toward;
            }
        }
        return v;
    }

    private static boolean inside(double[] point, double[] center, double[] envelope) {
        return Math.abs(point[0] - center[0]) < envelope[0]
                && Math.abs(point[1] - center[1]) < envelope[1]
                && Math.abs(point[2] - center[2]) < envelope[2];
    }

    private static double[] unit(double[] v) {
        double l = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        if (l < 1.0e-9) return new double[]{0.0, 0.0, 0.0};
        return new double[]{v[0] / l, v[1] / l, v[2] / l};
    }
}
