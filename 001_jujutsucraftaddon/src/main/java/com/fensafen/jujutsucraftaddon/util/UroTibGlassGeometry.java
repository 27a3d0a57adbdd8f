/*
 * Generates a seeded crack pattern on a unit disc and the math that animates and measures it.
 * create scatters a centre point, inner points and jittered rim points, triangulates them by
 * inserting points one by one into a large enclosing triangle, and returns the cells plus each
 * unique edge with an arrival time and a strength. flight places a cell's shard over time from its
 * centroid, and the other static helpers map charge, widths, fades and point distances. A seeded
 * Random and the noise hash drive all variation, so a seed always gives the same mesh.
 */
package com.fensafen.jujutsucraftaddon.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** Deterministic Delaunay fracture mesh and shard flight timing for the glass cylinder. */
public final class UroTibGlassGeometry {
    /**
     * With the centre point, 181 real points are triangulated.
     */
    private static final int INNER_POINTS = 132;
    private static final int RIM_POINTS = 48;

    private UroTibGlassGeometry() {}
    public record Point(float x, float y) {}
    public record Cell(int id, Point a, Point b, Point c) {
        /**
         * The centroid, which flight uses as the shard's resting position.
         */
        public float x() { return (a.x + b.x + c.x) / 3F; }
        public float y() { return (a.y + b.y + c.y) / 3F; }
    }

    /** Edges carry an arrival time that grows with their distance from the centre. */
    public record Edge(Point a, Point b, float arrival, float strength) {}
    public record Mesh(List<Cell> cells, List<Edge> edges) {}
    public record Flight(float x, float y, float z, float elapsed, float fade) {}

    private record Triangle(int a, int b, int c) {}
    private record Pair(int a, int b) {}

    public static Mesh create(int seed) {
        Random random = new Random(seed);
        List<Point> points = new ArrayList<>();
        // The centre sits at radius 0, so edges touching it later get arrival 0.
        points.add(new Point(0F, 0F));
        for (int i = 0; i < INNER_POINTS; i++) {
            double angle = random.nextDouble() * Math.PI * 2D;
            // Keep the inner points strictly inside the rim.
            double radius = .035D + .935D * Math.pow(random.nextDouble(), .62D);
            points.add(new Point((float)(Math.cos(angle) * radius), (float)(Math.sin(angle) * radius)));
        }
        for (int i = 0; i < RIM_POINTS; i++) {
            // Each rim point shifts by at most 0.32 of its angular slot, so neighbouring rim
            // points keep their order.
            double angle = Math.PI * 2D * (i + .32D * random.nextDouble()) / RIM_POINTS;
            points.add(new Point((float)Math.cos(angle), (float)Math.sin(angle)));
        }

        // Indices at or above realPoints belong to the enclosing triangle and are filtered out
        // after triangulation.
        int realPoints = points.size();
        // The corners (-8, -4), (8, -4) and (0, 8) enclose the whole unit disc, so every inserted
        // point starts inside some triangle.
        points.add(new Point(-8F, -4F));
        points.add(new Point(8F, -4F));
        points.add(new Point(0F, 8F));
        List<Triangle> triangles = new ArrayList<>();
        triangles.add(new Triangle(realPoints, realPoints + 1, realPoints + 2));

        for (int index = 0; index < realPoints; index++) {
            // Edges of the removed triangles are toggled, so shared edges cancel and only the
            // outline of the hole remains, kept in insertion order by LinkedHashMap.
            Map<Long, Pair> boundary = new LinkedHashMap<>();
            // Walking backwards lets remove(t) run without skipping the next triangle.
            for (int t = triangles.size() - 1; t >= 0; t--) {
                Triangle triangle = triangles.get(t);
                if (insideCircle(points.get(index), triangle, points)) {
                    toggle(boundary, triangle.a, triangle.b);
                    toggle(boundary, triangle.b, triangle.c);
                    toggle(boundary, triangle.c, triangle.a);
                    triangles.remove(t);
                }
            }
            for (Pair edge : boundary.values()) {
                // Joining each outline edge to the new point fills the hole with new triangles.
                Triangle triangle = new Triangle(edge.a, edge.b, index);
                // Avoid the zero-width sliver that appears when a duplicate point is inserted.
                if (Math.abs(cross(points.get(edge.a), points.get(edge.b), points.get(index))) > 1.0E-9D)
                    triangles.add(triangle);
            }
        }

        List<Cell> cells = new ArrayList<>();
        Map<Long, Pair> boundaries = new LinkedHashMap<>();
        for (Triangle t : triangles) {
            // Any triangle touching an enclosing-triangle vertex is dropped, which leaves only the
            // disc.
            if (t.a >= realPoints || t.b >= realPoints || t.c >= realPoints) continue;
            cells.add(new Cell(cells.size(), points.get(t.a), points.get(t.b), points.get(t.c)));
            for (Pair edge : List.of(new Pair(t.a, t.b), new Pair(t.b, t.c), new Pair(t.c, t.a)))
                boundaries.putIfAbsent(key(edge.a, edge.b), edge);
        }

        List<Edge> edges = new ArrayList<>();
        for (Pair pair : boundaries.values()) {
            Point a = points.get(pair.a), b = points.get(pair.b);
            // The arrival radius uses the nearer endpoint's distance from the centre.
            float radius = Math.min(length(a), length(b));
            // Strength grows with how radially the edge runs.
            float tangent = Math.abs((b.x - a.x) * ((a.x + b.x) * .5F)
                    + (b.y - a.y) * ((a.y + b.y) * .5F));
            // The 0.001 floor avoids dividing by zero for an edge whose midpoint is the centre.
            tangent /= Math.max(.001F, length(new Point(b.x - a.x, b.y - a.y))
                    * length(new Point((a.x + b.x) * .5F, (a.y + b.y) * .5F)));
            // Example: a nearer radius of 0.5 and noise 0.5 give 0.39 + 0.06 = 0.45; results are
            // capped at 0.99.
            float arrival = radius == 0F ? 0F
                    : Math.min(.99F, radius * .78F + noise(seed, edges.size(), 2) * .12F);
            edges.add(new Edge(a, b, arrival, .72F + .28F * tangent));
        }
        return new Mesh(List.copyOf(cells), List.copyOf(edges));
    }

    /**
     * A shard waits 1.2 times its centroid radius, then moves along z at a speed from 1.65 to
     * 2.45, drifts along its radial direction and drops by 0.035 t²: a cell at radius 0.5 waits
     * 0.6, so at age 1.6 t is 1 and z equals its speed.
     */
    public static Flight flight(Cell cell, int seed, float half, double age, int life) {
        float radius = (float)Math.hypot(cell.x(), cell.y());
        float delay = radius * 1.2F;
        float t = (float)Math.max(0D, age - delay);
        float speed = 1.65F + .8F * noise(seed, cell.id, 13);
        float sidewards = t * (.10F + .19F * noise(seed, cell.id, 14));
        float lateral = radius > .001F ? cell.x() / radius * sidewards : 0F;
        float inward = radius > .001F ? cell.y() / radius * sidewards : 0F;
        float z = speed * t, x = cell.x() * half + lateral, y = cell.y() * half + (inward - .035F * t * t);
        // A life below 1 is treated as 1, so the division never divides by zero.
        float progress = (float)Math.max(0D, Math.min(1D, age / Math.max(1, life)));
        // Fade stays at 1 until 35% of life has passed, then falls to 0 at the end: progress 0.675
        // gives (0.325 / 0.65)^1.15 ≈ 0.45.
        float fade = (float)Math.pow(Math.max(0F, (1F - progress) / .65F), 1.15D);
        return new Flight(x, y, z, t, Math.min(1F, fade));
    }

    /** Maps the native charge counter, full at 5, to [0, 1]. */
    public static float charge01(double nativeCharge) {
        // Values above 5 clamp to 1 and negative values clamp to 0.
        return (float)Math.max(0D, Math.min(1D, nativeCharge / 5D));
    }

    /** Linear diameter growth from the smaller bound to the full diameter. */
    public static float chargedDiameter(double minimum, double full, float charge01) {
        // If minimum exceeds full, start equals full and the diameter stays constant; minimum 2,
        // full 6 and charge 0.25 give 3.
        double start = Math.min(minimum, full);
        return (float)(start + (full - start) * Math.max(0F, Math.min(1F, charge01)));
    }

    /** Interpolates from 1 at no charge to the full multiplier at full charge. */
    public static double throwMultiplier(float charge01, double fullMultiplier) {
        // Example: full multiplier 3 at charge 0.5 gives 2.
        return 1D + (fullMultiplier - 1D) * Math.max(0F, Math.min(1F, charge01));
    }

    /** Limits a hard world maximum by a distance-based taper. */
    public static float limitedWidth(float worldWidth, float worldDepth, float pixelsPerWorldUnit) {
        // Example: a width cap of 4, depth 10 and 0.2 per unit give min(4, 2) = 2; a negative
        // depth or scale gives 0.
        return Math.min(worldWidth, Math.max(0F, worldDepth) * Math.max(0F, pixelsPerWorldUnit));
    }

    /** Smoothstep fade to avoid a stepped translucent depth threshold. */
    public static float nearVisibility(float playerDistance) {
        // Fully hidden within 0.5 and fully visible from 4; at 2.25 the linear value is 0.5 and
        // smoothstep keeps it at 0.5.
        float linear = Math.max(0F, Math.min(1F, (playerDistance - .5F) / 3.5F));
        return linear * linear * (3F - 2F * linear);
    }

    /** Distance from a point to a finite 3-D segment. */
    public static float segmentDistance(float px, float py, float pz, float ax, float ay, float az,
                                        float bx, float by, float bz) {
        float dx = bx - ax, dy = by - ay, dz = bz - az;
        float lengthSq = dx * dx + dy * dy + dz * dz;
        // t is the clamped projection onto the segment; a segment of near-zero length falls back
        // to the distance to A.
        float t = lengthSq > 1.0E-12F
                ? Math.max(0F, Math.min(1F, ((px - ax) * dx + (py - ay) * dy + (pz - az) * dz) / lengthSq)) : 0F;
        return distance(px - ax - t * dx, py - ay - t * dy, pz - az - t * dz);
    }

    /** Distance from a point to the triangle {@code ABC}. */
    public static float triangleDistance(float px, float py, float pz,
                                         float ax, float ay, float az, float bx, float by, float bz,
                                         float cx, float cy, float cz) {
        float ux = bx - ax, uy = by - ay, uz = bz - az;
        float vx = cx - ax, vy = cy - ay, vz = cz - az;
        float wx = px - ax, wy = py - ay, wz = pz - az;
        float uu = ux * ux + uy * uy + uz * uz;
        float uv = ux * vx + uy * vy + uz * vz;
        float vv = vx * vx + vy * vy + vz * vz;
        float wu = wx * ux + wy * uy + wz * uz;
        float wv = wx * vx + wy * vy + wz * vz;
        float denominator = uu * vv - uv * uv;
        // A near-zero denominator means a degenerate triangle, so only its edges are measured.
        if (denominator > 1.0E-12F) {
            // These are barycentric coordinates of the projection onto the plane; inside the
            // triangle the distance is measured along the normal.
            float v = (wu * vv - wv * uv) / denominator;
            float w = (wv * uu - wu * uv) / denominator;
            if (v >= 0F && w >= 0F && v + w <= 1F) {
                float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
                return Math.abs(wx * nx + wy * ny + wz * nz)
                        / (float)Math.sqrt(nx * nx + ny * ny + nz * nz);
            }
        }
        // When the projection falls outside, the nearest point lies on one of the three edges.
        return Math.min(segmentDistance(px, py, pz, ax, ay, az, bx, by, bz),
                Math.min(segmentDistance(px, py, pz, bx, by, bz, cx, cy, cz),
                        segmentDistance(px, py, pz, cx, cy, cz, ax, ay, az)));
    }

    private static float distance(float x, float y, float z) {
        return (float)Math.sqrt(x * x + y * y + z * z);
    }

    /** Deterministic integer hash mapped to [0, 1]. */
    public static float noise(int seed, int index, int channel) {
        // Fixed multipliers make the same seed, index and channel always hash alike; channels 2,
        // 13 and 14 keep the arrival, speed and drift draws separate.
        int n = seed ^ (index * -1640531527) ^ (channel * -1028477387);
        n ^= n >>> 16; n *= 2146121005; n ^= n >>> 15; n *= -2073254261; n ^= n >>> 16;
        // Masking the sign bit leaves 0 to Integer.MAX_VALUE, so the result lies in [0, 1].
        return (n & Integer.MAX_VALUE) / (float)Integer.MAX_VALUE;
    }

    private static float length(Point p) { return (float)Math.hypot(p.x, p.y); }
    private static long key(int a, int b) {
        int min = Math.min(a, b), max = Math.max(a, b);
        // The smaller index goes in the high half, so (3, 7) and (7, 3) give the same key.
        return ((long)min << 32) | max;
    }

    private static void toggle(Map<Long, Pair> boundary, int a, int b) {
        long key = key(a, b);
        // Adding an edge a second time removes it, so an edge survives only if an odd number of
        // removed triangles used it.
        if (boundary.remove(key) == null) boundary.put(key, new Pair(a, b));
    }

    private static double cross(Point a, Point b, Point c) {
        // Twice the signed area, positive when a, b, c turn counter-clockwise.
        return (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
    }

    private static boolean insideCircle(Point p, Triangle t, List<Point> all) {
        Point a = all.get(t.a), b = all.get(t.b), c = all.get(t.c);
        double ax = a.x - p.x, ay = a.y - p.y, bx = b.x - p.x, by = b.y - p.y, cx = c.x - p.x, cy = c.y - p.y;
        double det = (ax * ax + ay * ay) * (bx * cy - by * cx)
                - (bx * bx + by * by) * (ax * cy - ay * cx)
                + (cx * cx + cy * cy) * (ax * by - ay * bx);
        // The determinant's sign flips with the winding, so the test follows the winding of the
        // triangle; the epsilon leaves points on the circle outside.
        return cross(a, b, c) > 0 ? det > 1.0E-10D : det < -1.0E-10D;
    }
}
