/*
 * Static render math for a glass-sheet fracture effect. Profile clamps its timings into a
 * non-decreasing chain capped at 12 ticks, and phase maps cast and detonation ages onto the Phase
 * sequence. surface builds a bowed, folded sheet, solves two Gaussian pulls so it passes through
 * two grip anchors, and can bend it further through a rupture point. retarget slides a
 * UroTibGlassGeometry mesh's interior vertices toward a contact point and checks that no triangle
 * flips. shardPoint spins and flies a cached surface point using UroTibGlassGeometry.flight and
 * noise.
 */
package com.fensafen.jujutsucraftaddon.util;

import java.util.List;

/**
 * Pure render mathematics for the Shatter fracture visual.
 */
public final class UroShatterVisualGeometry {
    private UroShatterVisualGeometry() {}

    /**
     * Each vector operation returns a new Point and leaves both operands unchanged.
     */
    public record Point(double x, double y, double z) {
        public Point add(Point other) {
            return new Point(x + other.x, y + other.y, z + other.z);
        }

        public Point subtract(Point other) {
            return new Point(x - other.x, y - other.y, z - other.z);
        }

        public Point scale(double value) {
            return new Point(x * value, y * value, z * value);
        }

        public double length() {
            return Math.sqrt(x * x + y * y + z * z);
        }
    }

    public record Profile(
            double formStart, double formFull, double crackTick, double crackFullTick,
            double shatterTick, double ringTick, double tailTick, double visualTicks,
            double bow, double foldHeight, double gripReach, double shardSpeed, double shardSpin
    ) {
        public Profile {
            // visualTicks is clamped first because every later tick is capped by it. The result is
            // crackTick ≤ crackFullTick ≤ shatterTick ≤ ringTick ≤ tailTick ≤ visualTicks ≤ 12.
            // For example, crackTick 5 with crackFullTick 3 raises crackFullTick to 5. formFull is
            // only kept ≥ formStart and is not capped.
            visualTicks = Math.min(12.0, nonnegative(visualTicks));
            formStart = nonnegative(formStart);
            formFull = Math.max(formStart, nonnegative(formFull));
            crackTick = Math.min(visualTicks, nonnegative(crackTick));
            crackFullTick = Math.min(visualTicks, Math.max(crackTick, nonnegative(crackFullTick)));
            shatterTick = Math.min(visualTicks, Math.max(crackFullTick, nonnegative(shatterTick)));
            ringTick = Math.min(visualTicks, Math.max(shatterTick, nonnegative(ringTick)));
            tailTick = Math.min(visualTicks, Math.max(ringTick, nonnegative(tailTick)));
            bow = nonnegative(bow);
            foldHeight = nonnegative(foldHeight);
            gripReach = nonnegative(gripReach);
            shardSpeed = nonnegative(shardSpeed);
            shardSpin = nonnegative(shardSpin);
        }
    }

    /**
     * Declaration order follows time, and phase() returns these values in that order as ages grow.
     */
    public enum Phase { RISE, SPAN, STRIKE, CRACK, NETWORK, SHATTER, RING, TAIL, ENDED }

    /**
     * Shifts the mesh's interior vertices so the fracture centre moves to the given contact point.
     * Rim vertices stay in place and every cell keeps its original orientation.
     */
    public static UroTibGlassGeometry.Mesh retarget(
            UroTibGlassGeometry.Mesh reference, double xRatio, double yRatio
    ) {
        // The contact is clamped inside the unit disc and rounded to float.
        UroTibGlassGeometry.Point target = retargetCenter(xRatio, yRatio);
        // A zero contact needs no shift, so the same mesh instance is returned.
        if (target.x() == 0.0F && target.y() == 0.0F) return reference;
        // This is an IdentityHashMap, so vertices are told apart by object reference. An edge
        // counts as shared only when both cells hold the same Point instances.
        java.util.Map<UroTibGlassGeometry.Point, Integer> ids = new java.util.IdentityHashMap<>();
        // Each key packs the smaller id into the high 32 bits, so edge a–b and edge b–a share one
        // counter.
        java.util.Map<Long, Integer> edgeCounts = new java.util.HashMap<>();
        for (UroTibGlassGeometry.Cell cell : reference.cells()) {
            countEdge(cell.a(), cell.b(), ids, edgeCounts);
            countEdge(cell.b(), cell.c(), ids, edgeCounts);
            countEdge(cell.c(), cell.a(), ids, edgeCounts);
        }
        // Edges used by only one cell lie on the rim.
        boolean[] fixed = new boolean[ids.size()];
        for (java.util.Map.Entry<Long, Integer> edge : edgeCounts.entrySet()) {
            if (edge.getValue() != 1) continue;
            // The key is unpacked into its high and low halves, and both endpoints of a once-used
            // edge are pinned.
            fixed[(int) (edge.getKey() >>> Integer.SIZE)] = true;
            fixed[(int) (long) edge.getKey()] = true;
        }
        // weights[id] is the fraction of the target offset that each vertex receives.
        double[] weights = retargetWeights(reference, target, ids, fixed);
        // The cache maps each old instance to one new instance, so cells and edges that shared a
        // vertex still share its moved copy.
        java.util.Map<UroTibGlassGeometry.Point, UroTibGlassGeometry.Point> cache =
                new java.util.IdentityHashMap<>();
        java.util.List<UroTibGlassGeometry.Cell> cells = new java.util.ArrayList<>(reference.cells().size());
        for (UroTibGlassGeometry.Cell cell : reference.cells()) {
            cells.add(new UroTibGlassGeometry.Cell(cell.id(),
                    retarget(cell.a(), target, ids, fixed, weights, cache),
                    retarget(cell.b(), target, ids, fixed, weights, cache),
                    retarget(cell.c(), target, ids, fixed, weights, cache)));
        }
        // Every retargeted cell must stay nondegenerate and keep its original orientation.
        for (int i = 0; i < cells.size(); i++) {
            // The area sign is compared with the reference cell at the same index. A product ≤ 0
            // means the cell flipped or collapsed, and the method throws instead of returning the
            // mesh.
            double retained = area(cells.get(i));
            if (Math.abs(retained) <= 1.0e-12
                    || retained * area(reference.cells().get(i)) <= 0.0) {
                throw new IllegalStateException(
                        "Shatter contact cannot retain nondegenerate float fracture topology");
            }
        }
        // Edge endpoints go through the same cache. An endpoint that belongs to no cell throws
        // inside retarget.
        java.util.List<UroTibGlassGeometry.Edge> edges = new java.util.ArrayList<>(reference.edges().size());
        for (UroTibGlassGeometry.Edge edge : reference.edges()) {
            edges.add(new UroTibGlassGeometry.Edge(
                    retarget(edge.a(), target, ids, fixed, weights, cache),
                    retarget(edge.b(), target, ids, fixed, weights, cache),
                    edge.arrival(),
                    edge.strength()));
        }
        // List.copyOf yields unmodifiable lists.
        return new UroTibGlassGeometry.Mesh(List.copyOf(cells), List.copyOf(edges));
    }

    /**
     * Clamps a contact into the open unit disc.
     */
    public static UroTibGlassGeometry.Point retargetCenter(double xRatio, double yRatio) {
        if (!Double.isFinite(xRatio) || !Double.isFinite(yRatio)) {
            throw new IllegalArgumentException("Non-finite Shatter strike center");
        }
        // If the length is ≥ 1, the point is scaled to a length just below 1. For example, (3, 4)
        // has length 5 and becomes about (0.6, 0.8).
        double length = Math.hypot(xRatio, yRatio);
        if (length >= 1.0) {
            double scale = Math.nextDown(1.0F) / length;
            xRatio *= scale;
            yRatio *= scale;
        }
        return new UroTibGlassGeometry.Point((float) xRatio, (float) yRatio);
    }

    private static void countEdge(
            UroTibGlassGeometry.Point a, UroTibGlassGeometry.Point b,
            java.util.Map<UroTibGlassGeometry.Point, Integer> ids,
            java.util.Map<Long, Integer> counts
    ) {
        // Ids are handed out in first-seen order as 0..n−1, so they index the fixed and weights
        // arrays directly.
        int first = ids.computeIfAbsent(a, ignored -> ids.size());
        int second = ids.computeIfAbsent(b, ignored -> ids.size());
        // The low id is masked to 32 bits so that a sign-extended int cannot overwrite the high
        // half.
        long key = ((long) Math.min(first, second) << Integer.SIZE)
                | (Math.max(first, second) & 0xFFFF_FFFFL);
        // After all cells are counted, a count of 1 marks a rim edge and 2 marks an edge shared by
        // two cells.
        counts.merge(key, 1, Integer::sum);
    }

    private static UroTibGlassGeometry.Point retarget(
            UroTibGlassGeometry.Point point,
            UroTibGlassGeometry.Point target,
            java.util.Map<UroTibGlassGeometry.Point, Integer> ids,
            boolean[] fixed,
            double[] weights,
            java.util.Map<UroTibGlassGeometry.Point, UroTibGlassGeometry.Point> cache
    ) {
        // A vertex with weight w moves by target·w. The centre vertex has weight 1, so it lands
        // exactly on the contact point, while pinned vertices return their own instance.
        return cache.computeIfAbsent(point, value -> {
            Integer id = ids.get(value);
            if (id != null && fixed[id]) return value;
            if (id == null) {
                throw new IllegalStateException("Shatter crack point has no fracture cell");
            }
            double w = weights[id];
            return new UroTibGlassGeometry.Point(
                    (float) (value.x() + target.x() * w),
                    (float) (value.y() + target.y() * w)
            );
        });
    }

    /**
     * Finds per-vertex shift weights by repeatedly projecting onto each cell's orientation
     * constraint, while rim vertices and the centre vertex keep their starting weights.
     */
    private static double[] retargetWeights(
            UroTibGlassGeometry.Mesh reference,
            UroTibGlassGeometry.Point target,
            java.util.Map<UroTibGlassGeometry.Point, Integer> ids,
            boolean[] fixed
    ) {
        // Interior vertices start at 1 − distance from the origin, so a vertex at (0.5, 0) starts
        // at 0.5. Rim vertices start at 0.
        double[] values = new double[ids.size()];
        // Entries that are true here are never changed by the projection below: the rim vertices,
        // plus the vertex at the origin set just after.
        boolean[] free = fixed.clone();
        for (java.util.Map.Entry<UroTibGlassGeometry.Point, Integer> entry : ids.entrySet()) {
            UroTibGlassGeometry.Point point = entry.getKey();
            int id = entry.getValue();
            values[id] = fixed[id] ? 0.0 : Math.max(0.0, 1.0 - Math.hypot(point.x(), point.y()));
            if (point.x() == 0.0F && point.y() == 0.0F) {
                values[id] = 1.0;
                free[id] = true;
            }
        }
        int cellCount = reference.cells().size();
        int[][] indexes = new int[cellCount][3];
        double[][] coefficients = new double[cellCount][3];
        double[] required = new double[cellCount];
        double[] denominator = new double[cellCount];
        for (int i = 0; i < cellCount; i++) {
            UroTibGlassGeometry.Cell cell = reference.cells().get(i);
            indexes[i] = new int[] {
                    ids.get(cell.a()), ids.get(cell.b()), ids.get(cell.c())
            };
            double ax = cell.a().x(), ay = cell.a().y();
            double bx = cell.b().x(), by = cell.b().y();
            double cx = cell.c().x(), cy = cell.c().y();
            double referenceArea = area(cell);
            double orientation = Math.signum(referenceArea);
            // Shifting the vertices by target·w changes the cell's doubled area by exactly
            // −(b+c)·wa + b·wb + c·wc. The term target × target vanishes, so the change is linear
            // in the weights. Multiplying by orientation turns "keep the sign" into Σ
            // coefficient·weight ≥ required.
            double b = target.x() * (cy - ay) - target.y() * (cx - ax);
            double c = (bx - ax) * target.y() - (by - ay) * target.x();
            // All terms include `orientation` because the reference polygon may be clockwise.
            coefficients[i] = new double[] {-(b + c) * orientation, b * orientation, c * orientation};
            // Each cell's retargeted area must keep its sign with a small float margin.
            double coordinateScale = Math.abs(bx - ax) + Math.abs(by - ay)
                    + Math.abs(cx - ax) + Math.abs(cy - ay);
            // The margin is 32 float ulps at 0.5 times the cell's coordinate span. Subtracting
            // |area| makes required negative for large cells, so those cells start satisfied and
            // only fail if the weights shrink them.
            required[i] = 32.0F * Math.ulp(0.5F) * coordinateScale
                    - Math.abs(referenceArea);
            for (int k = 0; k < 3; k++) {
                // The denominator sums squared coefficients over adjustable vertices only. It is
                // zero when none of the cell's vertices can move.
                if (!free[indexes[i][k]]) denominator[i] += coefficients[i][k] * coefficients[i][k];
            }
        }
        // Cyclic projection: each violated cell moves its adjustable weights along its
        // coefficients by exactly enough that its sum reaches required. Weights are not clamped.
        // The residual is taken before each fix, so the loop returns only after a sweep in which
        // no cell needed a fix. It gives up after 4096 sweeps.
        for (int iteration = 0; iteration < 4096; iteration++) {
            double residual = 0.0;
            for (int i = 0; i < cellCount; i++) {
                double current = 0.0;
                for (int k = 0; k < 3; k++) {
                    current += values[indexes[i][k]] * coefficients[i][k];
                }
                double violation = required[i] - current;
                if (violation <= 0.0) continue;
                residual = Math.max(residual, violation);
                if (denominator[i] == 0.0) {
                    throw new IllegalStateException("Shatter contact lies beyond fixed fracture boundary");
                }
                double lambda = violation / denominator[i];
                for (int k = 0; k < 3; k++) {
                    int vertex = indexes[i][k];
                    if (!free[vertex]) values[vertex] += lambda * coefficients[i][k];
                }
            }
            if (residual <= 1.0e-12) return values;
        }
        throw new IllegalStateException("Shatter contact cannot retain the fixed fracture topology");
    }

    private static double area(UroTibGlassGeometry.Cell cell) {
        double ax = cell.a().x(), ay = cell.a().y();
        double bx = cell.b().x(), by = cell.b().y();
        double cx = cell.c().x(), cy = cell.c().y();
        // This is twice the signed area, positive when a→b→c turns counter-clockwise in x-y.
        return (bx - ax) * (cy - ay) - (by - ay) * (cx - ax);
    }

    public static Phase phase(double castAge, double detonationAge, Profile profile) {
        // Uses a default rise of 12 ticks.
        return phase(castAge, detonationAge, profile, 12.0);
    }

    public static Phase phase(double castAge, double detonationAge, Profile profile, double riseTicks) {
        // A negative detonation age means no detonation yet, and the rise lasts at least 1 tick.
        // The checks run from the latest threshold down, so equal ticks skip the earlier phase.
        // For example, with crack 2, crackFull 4, shatter 6, ring 9, tail 10 and visual 12, age 7
        // gives SHATTER.
        if (detonationAge < 0.0) return castAge < Math.max(1.0, riseTicks) ? Phase.RISE : Phase.SPAN;
        if (detonationAge >= profile.visualTicks) return Phase.ENDED;
        if (detonationAge >= profile.tailTick) return Phase.TAIL;
        if (detonationAge >= profile.ringTick) return Phase.RING;
        if (detonationAge >= profile.shatterTick) return Phase.SHATTER;
        if (detonationAge >= profile.crackFullTick) return Phase.NETWORK;
        if (detonationAge >= profile.crackTick) return Phase.CRACK;
        return Phase.STRIKE;
    }

    public static double formation(double castAge, Profile profile) {
        // The result is 0 up to formStart and 1 from formFull on. The 0.001 floor turns equal
        // ticks into a near-step instead of dividing by zero.
        return smooth((castAge - profile.formStart)
                / Math.max(0.001, profile.formFull - profile.formStart));
    }

    public static Point surface(
            double sideRatio, double alongRatio, double halfWidth, double halfHeight,
            double formation, Profile profile, Point leftAnchor, Point rightAnchor
    ) {
        // At formation 0 the sheet is 6% of full size, and at 1 it is full size. Ratios are scaled
        // by the half extents.
        double realization = 0.06 + 0.94 * clamp(formation);
        Point free = freeSurface(
                sideRatio * halfWidth * realization,
                alongRatio * halfHeight * realization,
                halfWidth, halfHeight, profile);
        // Without both anchors, or with a reach of zero, the plain sheet is returned.
        if (leftAnchor == null || rightAnchor == null || profile.gripReach <= 0.0) return free;
        // Each anchor's edge is its offset from the free sheet at its own x, y. freeSurface keeps
        // x and y, so these offsets are z only.
        Point leftAtFree = freeSurface(leftAnchor.x, leftAnchor.y, halfWidth, halfHeight, profile);
        Point rightAtFree = freeSurface(rightAnchor.x, rightAnchor.y, halfWidth, halfHeight, profile);
        Point leftEdge = leftAnchor.subtract(leftAtFree);
        Point rightEdge = rightAnchor.subtract(rightAtFree);
        double radiusSquared = profile.gripReach * profile.gripReach;
        // Two Gaussian pulls, solved against each other so the surface reaches both anchors.
        double loadSquared = (leftAnchor.x - rightAnchor.x) * (leftAnchor.x - rightAnchor.x)
                + (leftAnchor.y - rightAnchor.y) * (leftAnchor.y - rightAnchor.y);
        // exchange is each pull's Gaussian value at the other anchor. Solving L + e·R = leftEdge
        // and e·L + R = rightEdge gives the travels below, so the sheet meets each anchor exactly.
        // With reach 2 and anchors 2 apart, e = e⁻¹ ≈ 0.368 and the denominator ≈ 0.865.
        double exchange = Math.exp(-loadSquared / radiusSquared);
        double exchangeDenominator = 1.0 - exchange * exchange;
        // Anchors that nearly coincide push exchange toward 1 and make the 2×2 solve unstable, so
        // the plain sheet is used.
        if (exchangeDenominator < 1.0e-6) return free;
        Point leftTravel = leftEdge.subtract(rightEdge.scale(exchange))
                .scale(1.0 / exchangeDenominator);
        Point rightTravel = rightEdge.subtract(leftEdge.scale(exchange))
                .scale(1.0 / exchangeDenominator);
        double leftDistance = (free.x - leftAnchor.x) * (free.x - leftAnchor.x)
                + (free.y - leftAnchor.y) * (free.y - leftAnchor.y);
        double rightDistance = (free.x - rightAnchor.x) * (free.x - rightAnchor.x)
                + (free.y - rightAnchor.y) * (free.y - rightAnchor.y);
        double leftWeight = Math.exp(-leftDistance / radiusSquared);
        double rightWeight = Math.exp(-rightDistance / radiusSquared);
        return free.add(leftTravel.scale(leftWeight)).add(rightTravel.scale(rightWeight));
    }

    /**
     * Also bends the gripped surface so it passes through the strike point.
     */
    public static Point surface(
            double sideRatio, double alongRatio, double halfWidth, double halfHeight,
            double formation, Profile profile, Point leftAnchor,
            Point rightAnchor, Point rupture
    ) {
        // The anchored surface is computed first, and the rupture bend is added on top.
        Point free = surface(sideRatio, alongRatio, halfWidth, halfHeight,
                formation, profile, leftAnchor, rightAnchor);
        if (rupture == null) return free;
        double realization = 0.06 + 0.94 * clamp(formation);
        // The rupture's x, y are turned back into ratios so the anchored sheet is evaluated under
        // the rupture. The difference from the rupture is then a z offset, because neither the
        // sheet nor the anchor pulls move x or y.
        Point ruptureAtFree = surface(
                rupture.x / Math.max(0.001, halfWidth * realization),
                rupture.y / Math.max(0.001, halfHeight * realization),
                halfWidth, halfHeight, formation, profile, leftAnchor, rightAnchor);
        double loadSquared = leftAnchor == null || rightAnchor == null ? 0.0
                : (leftAnchor.x - rightAnchor.x) * (leftAnchor.x - rightAnchor.x)
                + (leftAnchor.y - rightAnchor.y) * (leftAnchor.y - rightAnchor.y);
        double radiusSquared = profile.gripReach * profile.gripReach;
        // With no anchors, coincident anchors, or zero reach, a single Gaussian around the rupture
        // applies the offset. With zero reach, only a point exactly at the rupture moves.
        if (loadSquared <= 1.0e-12 || radiusSquared <= 0.0) {
            double squared = (free.x - rupture.x) * (free.x - rupture.x)
                    + (free.y - rupture.y) * (free.y - rupture.y);
            double influence = radiusSquared > 0.0 ? Math.exp(-squared / radiusSquared)
                    : squared == 0.0 ? 1.0 : 0.0;
            return free.add(rupture.subtract(ruptureAtFree).scale(influence));
        }
        // The rupture bump's radius is half the anchor separation.
        double ruptureRadiusSquared = loadSquared * 0.25;
        double exchange = Math.exp(-loadSquared / radiusSquared);
        // exchangeWeight ≤ e⁻¹, and each anchor term ≤ 1, so ruptureMode ≥ 1 − 2e⁻¹ ≈ 0.26 and the
        // division below stays finite.
        double exchangeWeight = Math.exp(-1.0) / (1.0 + exchange);
        double ruptureToLeft = Math.exp(-((rupture.x - leftAnchor.x)
                * (rupture.x - leftAnchor.x)
                + (rupture.y - leftAnchor.y) * (rupture.y - leftAnchor.y)) / radiusSquared);
        double ruptureToRight = Math.exp(-((rupture.x - rightAnchor.x)
                * (rupture.x - rightAnchor.x)
                + (rupture.y - rightAnchor.y) * (rupture.y - rightAnchor.y)) / radiusSquared);
        // At the rupture point the numerator equals ruptureMode, so the full offset applies and
        // the sheet passes through the rupture. The subtracted anchor field reduces the bend near
        // the grips.
        double ruptureMode = 1.0 - exchangeWeight * (ruptureToLeft + ruptureToRight);
        double surfaceToRupture = (free.x - rupture.x) * (free.x - rupture.x)
                + (free.y - rupture.y) * (free.y - rupture.y);
        double ruptureField = Math.exp(-surfaceToRupture / ruptureRadiusSquared);
        double surfaceToLeft = (free.x - leftAnchor.x) * (free.x - leftAnchor.x)
                + (free.y - leftAnchor.y) * (free.y - leftAnchor.y);
        double surfaceToRight = (free.x - rightAnchor.x) * (free.x - rightAnchor.x)
                + (free.y - rightAnchor.y) * (free.y - rightAnchor.y);
        double anchorField = Math.exp(-surfaceToLeft / radiusSquared)
                + Math.exp(-surfaceToRight / radiusSquared);
        return free.add(rupture.subtract(ruptureAtFree)
                .scale((ruptureField - exchangeWeight * anchorField) / ruptureMode));
    }

    private static Point freeSurface(
            double localX, double localY, double halfWidth, double halfHeight,
            Profile profile
    ) {
        double x = localX / Math.max(0.001, halfWidth);
        double y = localY / Math.max(0.001, halfHeight);
        // edge is the squared normalized radius, which is 1 on the ellipse rim.
        double edge = x * x + y * y;
        // A bow that fades toward the rim, plus two sine folds.
        double rim = -profile.bow * Math.max(0.0, 1.0 - edge);
        double folds = profile.foldHeight * (0.65 * Math.sin(x * 7.4 + y * 1.3)
                + 0.35 * Math.sin(x * 13.0 - y * 3.1)) * Math.max(0.0, 1.0 - edge * 0.75);
        return new Point(localX, localY, rim + folds);
    }

    public static Point shardPoint(
            Point cachedSurfacePoint, Point surfaceCenter, UroTibGlassGeometry.Cell cell,
            int strikeSeed, float shardHalfSize, double shardAge, Profile profile
    ) {
        // The flight span is the whole number of ticks from shatterTick to visualTicks, at least
        // 1. flight.elapsed() then drives the spin.
        UroTibGlassGeometry.Flight flight = UroTibGlassGeometry.flight(
                cell, strikeSeed, shardHalfSize, shardAge,
                Math.max(1, (int) Math.ceil(profile.visualTicks - profile.shatterTick)));
        double selAge = flight.elapsed();
        // Noise channels 15–17 give each cell its own spin rates. Every angle grows linearly with
        // elapsed, and the two pitches run at 0.6 of shardSpin.
        double roll = selAge * (UroTibGlassGeometry.noise(strikeSeed, cell.id(), 15) - 0.5)
                * profile.shardSpin;
        double pitchX = selAge * (UroTibGlassGeometry.noise(strikeSeed, cell.id(), 16) - 0.5)
                * profile.shardSpin * 0.6;
        double pitchZ = selAge * (UroTibGlassGeometry.noise(strikeSeed, cell.id(), 17) - 0.5)
                * profile.shardSpin * 0.6;
        // The point's offset from surfaceCenter is rotated in three steps: in x-y by roll, in y-z
        // by pitchX, then in x-z by pitchZ. The order matters because these rotations do not
        // commute.
        Point spoke = cachedSurfacePoint.subtract(surfaceCenter);
        double cosRoll = Math.cos(roll);
        double sinRoll = Math.sin(roll);
        double x = spoke.x * cosRoll - spoke.y * sinRoll;
        double y = spoke.x * sinRoll + spoke.y * cosRoll;
        double z = spoke.z;
        double cosPitchX = Math.cos(pitchX);
        double sinPitchX = Math.sin(pitchX);
        double yPitched = y * cosPitchX - z * sinPitchX;
        z = y * sinPitchX + z * cosPitchX;
        y = yPitched;
        double cosPitchZ = Math.cos(pitchZ);
        double sinPitchZ = Math.sin(pitchZ);
        double xPitched = x * cosPitchZ + z * sinPitchZ;
        z = z * cosPitchZ - x * sinPitchZ;
        x = xPitched;
        // Only the flight position minus the cell's scaled x, y, together with flight z, is
        // multiplied by shardSpeed and added to the spun offset.
        double centerX = flight.x() - cell.x() * shardHalfSize;
        double centerY = flight.y() - cell.y() * shardHalfSize;
        return surfaceCenter.add(new Point(
                x + centerX * profile.shardSpeed,
                y + centerY * profile.shardSpeed,
                z + flight.z() * profile.shardSpeed
        ));
    }

    public static double nearVisibility(double cameraDistance, double fadeStart, double fadeEnd) {
        // Visibility is 0 at fadeStart or closer and 1 at fadeEnd or farther.
        return smooth((cameraDistance - fadeStart) / Math.max(0.001, fadeEnd - fadeStart));
    }

    public static double crackProgress(double detonationAge, Profile profile) {
        // This is linear, not smoothed: 0 before crackTick and 1 from crackFullTick on.
        return clamp((detonationAge - profile.crackTick)
                / Math.max(0.001, profile.crackFullTick - profile.crackTick));
    }

    public static double ringProgress(double detonationAge, Profile profile) {
        // Linear from ringTick to visualTicks, clamped to 0..1.
        return clamp((detonationAge - profile.ringTick)
                / Math.max(0.001, profile.visualTicks - profile.ringTick));
    }

    private static double smooth(double value) {
        double x = clamp(value);
        return x * x * (3.0 - 2.0 * x);
    }

    private static double clamp(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    private static double nonnegative(double value) {
        // Non-finite and negative inputs both become 0.
        return Double.isFinite(value) ? Math.max(0.0, value) : 0.0;
    }
}
