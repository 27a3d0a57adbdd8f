/*
 * Maps a camera-relative point to a focus position in the 0 to 1 screen range. project multiplies
 * the point by the model-view and then the projection matrix through the four transform helpers
 * and divides by w. It pulls any point that is off screen or behind the camera onto the border,
 * then maps and clamps the result with EDGE_MARGIN. The returned Focus also reports whether the
 * point was moved and whether it was behind the camera.
 */
package com.fensafen.jujutsucraftaddon.vfx;

/** Projects an impact center into normalized screen coordinates. */
public final class BlackFlashProjection {
    /** Margin kept between the projected focus and the screen edges. */
    private static final double EDGE_MARGIN = 0.035;

    private BlackFlashProjection() {}

    /**
     * Projects a point through column-major view and projection matrices.
     *
     * <p>Points off screen or behind the camera are pulled onto the screen border.</p>
     */
    public static Focus project(
        double relativeX,
        double relativeY,
        double relativeZ,
        double[] modelView,
        double[] projection
    ) {
        // The helpers read indices 0 to 15 in column-major order, with the translation in indices
        // 12 to 14.
        if (modelView.length != 16 || projection.length != 16) {
            throw new IllegalArgumentException("View and projection matrices require 16 values");
        }
        double eyeX = transformX(modelView, relativeX, relativeY, relativeZ, 1.0);
        double eyeY = transformY(modelView, relativeX, relativeY, relativeZ, 1.0);
        double eyeZ = transformZ(modelView, relativeX, relativeY, relativeZ, 1.0);
        double eyeW = transformW(modelView, relativeX, relativeY, relativeZ, 1.0);
        double clipX = transformX(projection, eyeX, eyeY, eyeZ, eyeW);
        double clipY = transformY(projection, eyeX, eyeY, eyeZ, eyeW);
        double clipW = transformW(projection, eyeX, eyeY, eyeZ, eyeW);
        // A w at or below 1.0E-7 counts as behind the camera, which also avoids dividing by zero
        // or by a negative w.
        boolean behindCamera = clipW <= 1.0E-7;
        if (behindCamera) {
            // Mirror points behind the camera and keep w positive.
            clipX = -clipX;
            clipY = -clipY;
            clipW = Math.max(Math.abs(clipW), 1.0E-7);
        }
        double ndcX = clipX / clipW;
        double ndcY = clipY / clipW;
        // Non-finite results, for example from NaN matrix entries, fall back to the screen center.
        if (!Double.isFinite(ndcX) || !Double.isFinite(ndcY)) {
            ndcX = 0.0;
            ndcY = 0.0;
        }
        boolean offscreen = behindCamera || Math.abs(ndcX) > 1.0 || Math.abs(ndcY) > 1.0;
        // A behind-camera point that lands at the center has no direction to push along, so it is
        // sent to the ndcY = -1 edge.
        if (behindCamera && Math.max(Math.abs(ndcX), Math.abs(ndcY)) < 1.0E-7) ndcY = -1.0;
        if (offscreen) {
            // Behind the camera, the scale is the larger magnitude even when it is below 1, so the
            // point always ends up on the border. In front, the scale is at least 1, so it only
            // shrinks. For example, clip (0.3, 0.1) with w -0.5 mirrors to ndc (-0.6, -0.2); a
            // scale of 0.6 then gives (-1.0, -0.333).
            double scale = behindCamera
                ? Math.max(Math.abs(ndcX), Math.abs(ndcY))
                : Math.max(1.0, Math.max(Math.abs(ndcX), Math.abs(ndcY)));
            ndcX /= scale;
            ndcY /= scale;
        }
        double minimum = EDGE_MARGIN;
        double maximum = 1.0 - EDGE_MARGIN;
        // Maps ndc -1..1 to 0..1 and then applies bounds of 0.035 and 0.965; ndc (2.0, 0.5) in
        // front scales to (1.0, 0.25) and gives u 0.965 and v 0.625.
        double u = BlackFlashMath.clamp(ndcX * 0.5 + 0.5, minimum, maximum);
        double v = BlackFlashMath.clamp(ndcY * 0.5 + 0.5, minimum, maximum);
        return new Focus(u, v, offscreen, behindCamera);
    }

    private static double transformX(double[] m, double x, double y, double z, double w) {
        return m[0] * x + m[4] * y + m[8] * z + m[12] * w;
    }

    private static double transformY(double[] m, double x, double y, double z, double w) {
        return m[1] * x + m[5] * y + m[9] * z + m[13] * w;
    }

    private static double transformZ(double[] m, double x, double y, double z, double w) {
        return m[2] * x + m[6] * y + m[10] * z + m[14] * w;
    }

    private static double transformW(double[] m, double x, double y, double z, double w) {
        return m[3] * x + m[7] * y + m[11] * z + m[15] * w;
    }

    /**
     * clamped holds the offscreen flag, which is set for any point that was off screen or behind
     * the camera.
     */
    public record Focus(double u, double v, boolean clamped, boolean behind) {}
}
