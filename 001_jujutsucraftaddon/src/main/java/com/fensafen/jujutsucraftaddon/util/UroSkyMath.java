/*
 * Tests whether a segment crosses a plane inside a centred rectangle. d0 and d1 are signed plane
 * distances at the segment's ends, and x, y are its in-plane coordinates there.
 */
package com.fensafen.jujutsucraftaddon.util;

public final class UroSkyMath {
    private UroSkyMath() {}

    public static boolean crosses(
            double d0, double d1, double x0, double x1, double y0, double y1,
            double halfWidth, double halfHeight
    ) {
        double denominator = d0 - d1;
        if (Math.abs(denominator) < 1.0e-9 || d0 * d1 > 0.0) return false;
        // t is where the distance reaches zero. For example, d0 2 and d1 −6 give 0.25.
        double t = d0 / denominator;
        if (t < 0.0 || t > 1.0) return false;
        return Math.abs(x0 + (x1 - x0) * t) <= halfWidth
                && Math.abs(y0 + (y1 - y0) * t) <= halfHeight;
    }
}
