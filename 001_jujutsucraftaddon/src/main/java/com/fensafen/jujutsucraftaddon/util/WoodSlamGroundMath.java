/*
 * Samples ground height under a square centred on x, z from a 9x9 grid of heights packed as double
 * bits, using bilinear interpolation over the area that spans the radius on each side of the
 * centre. Cells with a steep step or a non-finite corner give NaN, so callers can treat that spot
 * as unusable.
 */
package com.fensafen.jujutsucraftaddon.util;

public final class WoodSlamGroundMath {
    /**
     * Samples per side; grid spacing is 2*radius/(GRID-1), e.g. one block for radius 4.
     */
    public static final int GRID = 9;

    public static final class Surface {
        private final double x;
        private final double z;
        private final double radius;
        private final double fallback;
        private final double[] heights = new double[GRID * GRID];

        public Surface(double x, double z, double radius, double fallback, long[] encoded) {
            this.x = x;
            this.z = z;
            // Radius is floored at 0.01 so height never divides by zero.
            this.radius = Math.max(0.01, radius);
            this.fallback = fallback;
            // When encoded does not hold exactly GRID*GRID values, every sample is fallback;
            // otherwise each long is read as raw double bits, stored row by row with z choosing
            // the row and x the column.
            for (int index = 0; index < heights.length; index++) {
                double height = encoded.length == heights.length
                        ? Double.longBitsToDouble(encoded[index])
                        : fallback;
                heights[index] = encoded.length == heights.length ? height : fallback;
            }
        }

        public double height(double worldX, double worldZ) {
            // Maps world coordinates to grid units and clamps them, so points outside the square
            // reuse the edge samples; e.g. radius 4 and worldX equal to x gives fieldX 4, the
            // middle column.
            double fieldX = Math.max(0.0, Math.min(GRID - 1, (worldX - x + radius) / (2.0 * radius) * (GRID - 1)));
            double fieldZ = Math.max(0.0, Math.min(GRID - 1, (worldZ - z + radius) / (2.0 * radius) * (GRID - 1)));
            int left = (int) fieldX;
            int forward = (int) fieldZ;
            // On the last column or row the neighbour index stays at GRID-1, so both corners
            // coincide.
            int right = Math.min(GRID - 1, left + 1);
            int back = Math.min(GRID - 1, forward + 1);
            double[] corners = {
                heights[forward * GRID + left],
                heights[forward * GRID + right],
                heights[back * GRID + left],
                heights[back * GRID + right]
            };
            double min = Double.POSITIVE_INFINITY;
            double max = Double.NEGATIVE_INFINITY;
            for (double corner : corners) {
                if (!Double.isFinite(corner)) return Double.NaN;
                min = Math.min(min, corner);
                max = Math.max(max, corner);
            }
            // A cell whose corners differ by more than 0.6 blocks has no usable height.
            if (max - min > 0.60) return Double.NaN;
            double frontLeft = heights[forward * GRID + left] * (1.0 - (fieldX - left))
                    + heights[forward * GRID + right] * (fieldX - left);
            double backLeft = heights[back * GRID + left] * (1.0 - (fieldX - left))
                    + heights[back * GRID + right] * (fieldX - left);
            return frontLeft * (1.0 - (fieldZ - forward)) + backLeft * (fieldZ - forward);
        }

        public double centerHeight() {
            return height(x, z);
        }

        public double radius() {
            return radius;
        }
        public double x() {
            return x;
        }
        public double z() {
            return z;
        }
        public double fallback() {
            return fallback;
        }
    }

    private WoodSlamGroundMath() {
    }
}
