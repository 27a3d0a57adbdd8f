/*
 * Splits a wooden cube of up to 7 blocks a side into unit cells centred on the origin, with the
 * outer cells trimmed to the cube, and computes each cell's flight, landing, bounce and settle
 * purely from a seed and an age. A seeded hash makes some 2x2x2 neighbourhoods act as one rigid
 * group; random values come from the group's key, so grouped cells share velocity, spin and tilt.
 * cells builds the list; pose gives the simulated pose at an age; look gives per-cell render
 * tweaks that renderPose applies on top, kept above the ground. No state is kept between calls.
 */
package com.fensafen.jujutsucraftaddon.util;

import java.util.ArrayList;
import java.util.List;

public final class WoodSlamMassMath {
    /**
     * Largest cube side; MAX_CELLS, 343, bounds how many cells cells can return.
     */
    public static final int MAX_SIDE = 7;
    public static final int MAX_CELLS = MAX_SIDE * MAX_SIDE * MAX_SIDE;
    /**
     * Defaults for the shorter velocity and position overloads; drag is the fraction of horizontal
     * speed kept per unit of age.
     */
    public static final double DEFAULT_SPEED = 1.0;
    public static final double DEFAULT_GRAVITY = 0.075;
    public static final double DEFAULT_DRAG = 0.98;

    /**
     * Grid slot gx, gy, gz; centre x, y, z relative to the cube centre; extents sx, sy, sz, each 1
     * or less at a trimmed edge; the clamped cube side; and index, the cell's position in the list
     * from cells.
     */
    public record Cell(int index, int gx, int gy, int gz, double x, double y, double z,
                       double sx, double sy, double sz, double massSize) {
    }

    /**
     * World position of a cell centre with yaw and tilts in degrees, and whether the cell moves
     * with a group.
     */
    public record Pose(double x, double y, double z, double yaw, double tiltX, double tiltZ, boolean grouped) {
    }

    /**
     * Render offset in the cell's local frame, uniform scale, and an axis 0 to 2 picked from the
     * cell's own hash.
     */
    public record CellLook(double x, double y, double z, double scale, int axis) {
    }

    /**
     * Box that moves as one: the 2x2x2 neighbourhood clipped to the cube when grouped, otherwise
     * the cell's own box, plus the key that seeds its random values.
     */
    private record Group(double x, double y, double z, double sx, double sy, double sz, long key,
                         boolean grouped) {
    }

    private WoodSlamMassMath() {
    }

    public static List<Cell> cells(double requestedMassSize) {
        if (!Double.isFinite(requestedMassSize))
            return List.of();
        // Side is clamped to 1..MAX_SIDE and slots run from -radius to radius on each axis. With
        // side 2, half is 1 and radius 1, so slot 0 spans -0.5..0.5 and slots -1 and 1 are trimmed
        // to 0.5 wide, giving 27 cells; side 3 gives 27 full cells; side 1 gives one.
        double massSize = Math.max(1.0, Math.min(MAX_SIDE, requestedMassSize));
        double half = massSize / 2.0;
        int radius = (int) Math.ceil(half - 0.5);
        ArrayList<Cell> result = new ArrayList<>((radius * 2 + 1) * (radius * 2 + 1) * (radius * 2 + 1));
        for (int gx = -radius; gx <= radius; gx++) {
            for (int gy = -radius; gy <= radius; gy++) {
                for (int gz = -radius; gz <= radius; gz++) {
                    double[] xs = interval(gx, half);
                    double[] ys = interval(gy, half);
                    double[] zs = interval(gz, half);
                    // Skip zero-width slices that only touch the faces of the mass.
                    if (xs[1] - xs[0] <= 1.0e-9 || ys[1] - ys[0] <= 1.0e-9
                            || zs[1] - zs[0] <= 1.0e-9)
                        continue;
                    // index equals the list position, with x outermost and z innermost; the
                    // returned list cannot be modified.
                    result.add(new Cell(result.size(), gx, gy, gz,
                            (xs[0] + xs[1]) / 2.0, (ys[0] + ys[1]) / 2.0, (zs[0] + zs[1]) / 2.0,
                            xs[1] - xs[0], ys[1] - ys[0], zs[1] - zs[0], massSize));
                }
            }
        }
        return List.copyOf(result);
    }

    /**
     * Unit slot around cell, clipped to the cube; a slot past the face gets a zero or negative
     * width.
     */
    private static double[] interval(int cell, double half) {
        return new double[]{Math.max(-half, cell - 0.5), Math.min(half, cell + 0.5)};
    }

    /**
     * Counts cells that were not trimmed: 1 for side 2, 27 for side 3.
     */
    public static int fullCellCount(double size) {
        int count = 0;
        for (Cell cell : cells(size))
            if (cell.sx() > 0.999999 && cell.sy() > 0.999999 && cell.sz() > 0.999999)
                count++;
        return count;
    }

    /**
     * Axis 0, 1, 2 is x, y, z; true when the cell's minimum or maximum face on that axis lies on
     * the cube's matching face within 1e-8.
     */
    public static boolean surface(Cell cell, int axis, boolean maximum) {
        double position = axis == 0 ? cell.x() : axis == 1 ? cell.y() : cell.z();
        double extent = axis == 0 ? cell.sx() : axis == 1 ? cell.sy() : cell.sz();
        double value = position + (maximum ? extent : -extent) / 2.0;
        double massFace = maximum ? cell.massSize() / 2.0 : -cell.massSize() / 2.0;
        return Math.abs(value - massFace) < 1.0e-8;
    }

    /**
     * True when any face of the cell lies on the outside of the cube.
     */
    public static boolean exterior(Cell cell) {
        for (int axis = 0; axis < 3; axis++)
            if (surface(cell, axis, false) || surface(cell, axis, true))
                return true;
        return false;
    }

    /**
     * Turns a point about the vertical axis; at 90 degrees (1, 0, 0) becomes (0, 0, -1).
     */
    public static double[] rotateYaw(double[] point, double degrees) {
        double radians = Math.toRadians(degrees);
        double rotationX = Math.cos(radians);
        double rotationZ = Math.sin(radians);
        return new double[]{point[0] * rotationX + point[2] * rotationZ,
                point[1],
                -point[0] * rotationZ + point[2] * rotationX};
    }

    public static double[] center(Cell cell, double yaw) {
        return rotateYaw(new double[]{cell.x(), cell.y(), cell.z()}, yaw);
    }

    /**
     * Applies tiltZ in the x-y plane, then tiltX in the y-z plane, then yaw; changing this order
     * changes where tilted cells end up.
     */
    public static double[] rotate(double[] vector, double yaw, double tiltX, double tiltZ) {
        double x = Math.toRadians(tiltX);
        double z = Math.toRadians(tiltZ);
        double zx = vector[0] * Math.cos(z) - vector[1] * Math.sin(z);
        double zy = vector[0] * Math.sin(z) + vector[1] * Math.cos(z);
        double xy = zy * Math.cos(x) - vector[2] * Math.sin(x);
        double zz = zy * Math.sin(x) + vector[2] * Math.cos(x);
        return rotateYaw(new double[]{zx, xy, zz}, yaw);
    }

    /**
     * Hashes a grid position with the seed, placing each coordinate's mix at a different bit
     * rotation so swapped coordinates give different keys.
     */
    private static long key(int x, int y, int z, long seed) {
        long value = seed ^ mix(x + -7046029254386353131L);
        value ^= Long.rotateLeft(mix(y + -4417276706812531889L), 21);
        value ^= Long.rotateLeft(mix(z + 1609587929392839161L), 42);
        return mix(value);
    }

    /**
     * Neighbourhoods pair slots by floorDiv, so slots -2 and -1 share base -1 and slots 0 and 1
     * share base 0.
     */
    private static Group group(Cell cell, long seed) {
        int base = Math.floorDiv(cell.gx(), 2);
        int by = Math.floorDiv(cell.gy(), 2);
        int bz = Math.floorDiv(cell.gz(), 2);
        long key = key(base, by, bz, seed);
        // One in four 2x2x2 neighbourhoods moves as a single grouped block.
        if ((key & 3L) != 0)
            return new Group(cell.x(), cell.y(), cell.z(), cell.sx(), cell.sy(), cell.sz(),
                    key(cell.gx(), cell.gy(), cell.gz(), seed ^ 0x6A09E667F3BCC909L), false);
        // Grouped: the box covers both slots of each pair, clipped to the cube. With side 3 and gx
        // -1, base -1 gives -1.5..-0.5, one block wide, since slot -2 lies outside; gx 0 gives
        // -0.5..1.5, centred at 0.5. Ungrouped cells above keep their own box and take a per-cell
        // key from an altered seed, so each draws its own random values.
        double half = cell.massSize() / 2.0;
        double minX = Math.max(-half, base * 2 - 0.5);
        double maxX = Math.min(half, base * 2 + 1.5);
        double minY = Math.max(-half, by * 2 - 0.5);
        double maxY = Math.min(half, by * 2 + 1.5);
        double minZ = Math.max(-half, bz * 2 - 0.5);
        double maxZ = Math.min(half, bz * 2 + 1.5);
        return new Group((minX + maxX) / 2.0, (minY + maxY) / 2.0,
                (minZ + maxZ) / 2.0, maxX - minX, maxY - minY, maxZ - minZ, key, true);
    }

    /**
     * groupKey, groupCenter and groupExtents each recompute the group from the cell and seed.
     */
    public static long groupKey(Cell cell, long seed) {
        return group(cell, seed).key();
    }

    public static double[] groupCenter(Cell cell, long seed) {
        Group group = group(cell, seed);
        return new double[]{group.x(), group.y(), group.z()};
    }

    public static double[] groupExtents(Cell cell, long seed) {
        Group group = group(cell, seed);
        return new double[]{group.sx(), group.sy(), group.sz()};
    }

    public static double supportHeight(Cell cell, long seed, double tiltX, double tiltZ) {
        return supportHeight(group(cell, seed), tiltX, tiltZ);
    }

    /**
     * Each extent is weighted by the size of its axis's vertical component. Untilted it gives
     * sy/2; with tiltZ 90 it gives sx/2. It is never less than half the smallest extent, which
     * bounds the search in landingTime.
     */
    private static double supportHeight(Group group, double tiltX, double tiltZ) {
        double x = Math.toRadians(tiltX);
        double z = Math.toRadians(tiltZ);
        // Vertical half-extent of the group box once tilted.
        double verticalX = Math.abs(Math.cos(x) * Math.sin(z));
        double verticalY = Math.abs(Math.cos(x) * Math.cos(z));
        double verticalZ = Math.abs(Math.sin(x));
        return (verticalX * group.sx() + verticalY * group.sy() + verticalZ * group.sz()) / 2.0;
    }

    /**
     * 64-bit mixer: xor-shift and multiply rounds spread every input bit over the output.
     */
    private static long mix(long value) {
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return value ^ (value >>> 31);
    }

    /**
     * Maps the top 53 bits of the mixed seed and channel to a double in [0, 1); each channel gives
     * a separate value for the same key: 1 to 3 launch, 4 spin, 5 and 6 tumble, 7, 9 and 10
     * settle, 17 to 20 look.
     */
    public static double random(long seed, int channel) {
        long value = mix(seed + channel * -7046029254386353131L);
        return (value >>> 11) * (1.0 / (1L << 53));
    }

    /**
     * Seam shrink is clamped to 0..0.12 and irregular to 0..0.24. Only groups whose channel 17
     * draw is below 0.125, about one in eight, get the extra boundary shrink, scaled by how near
     * the group is to the cube's surface, so scale stays within 0.64..1.
     */
    public static CellLook look(Cell cell, long seed, double age, double seam, double irregular, double wobble) {
        Group group = group(cell, seed);
        double clampedSeam = Math.max(0.0, Math.min(0.12, seam));
        double requestedIrregular = Math.max(0.0, Math.min(0.24, irregular));
        double corners = random(group.key(), 17);
        double boundary = corners < 0.125 ? requestedIrregular * boundaryWeight(cell, group) : 0.0;
        double scale = 1.0 - clampedSeam - boundary;
        // Wobble is capped at 0.025 and at 22% of the gap the shrink leaves on the smallest
        // planned extent, so scale 1 means no wobble. Each axis wobbles at its own rate with a
        // phase from the group key.
        double maximumAmplitude = plannedCellExtent(cell, group) * (1.0 - scale) * 0.22;
        double amplitude = Math.min(Math.max(0.0, Math.min(0.025, wobble)), maximumAmplitude);
        double x = inwardShift(cell, group, 0, scale, amplitude, boundary)
                + Math.sin(age * 0.115 + random(group.key(), 18) * Math.PI * 2.0) * amplitude;
        double y = inwardShift(cell, group, 1, scale, amplitude, boundary)
                + Math.sin(age * 0.083 + random(group.key(), 19) * Math.PI * 2.0) * amplitude;
        double z = inwardShift(cell, group, 2, scale, amplitude, boundary)
                + Math.sin(age * 0.107 + random(group.key(), 20) * Math.PI * 2.0) * amplitude;
        // Top 32 bits of the per-cell hash, taken mod 3 with floorMod so a negative int still
        // gives 0 to 2.
        int axis = Math.floorMod((int) (key(cell.gx(), cell.gy(), cell.gz(), seed) >>> 32), 3);
        return new CellLook(x, y, z, scale, axis);
    }

    /**
     * Strongest edge weight over the three axes, measured from the group box's face to the cube's
     * face.
     */
    private static double boundaryWeight(Cell cell, Group group) {
        double half = cell.massSize() / 2.0;
        double xDistance = half - Math.abs(group.x()) - group.sx() / 2.0;
        double yDistance = half - Math.abs(group.y()) - group.sy() / 2.0;
        double zDistance = half - Math.abs(group.z()) - group.sz() / 2.0;
        return Math.max(edgeWeight(xDistance), Math.max(edgeWeight(yDistance), edgeWeight(zDistance)));
    }

    /**
     * 1 at the cube face, 0.5 half a block in, 0 from one block in, eased by smoothstep.
     */
    private static double edgeWeight(double distanceFromBoundary) {
        return 1.0 - smooth(Math.max(0.0, Math.min(1.0, distanceFromBoundary)));
    }

    /**
     * Pushes a boundary-shrunk group away from the faces it is near: the negative-face weight
     * pushes positive and the positive-face weight negative. The result is clamped so the scaled
     * visible box, widened by the wobble amplitude, stays inside the cube.
     */
    private static double inwardShift(Cell cell, Group group, int axis, double scale,
                                      double amplitude, double boundary) {
        if (boundary == 0.0)
            return 0.0;
        double massHalf = cell.massSize() / 2.0;
        double position = axis == 0 ? group.x() : axis == 1 ? group.y() : group.z();
        double extent = axis == 0 ? group.sx() : axis == 1 ? group.sy() : group.sz();
        double negativeWeight = edgeWeight(massHalf + position - extent / 2.0);
        double positiveWeight = edgeWeight(massHalf - position - extent / 2.0);
        double requested = boundary * 0.5 * (negativeWeight - positiveWeight);
        double[] bounds = visibleAxisBounds(cell, group, axis, scale);
        double minimum = -massHalf - position - bounds[0] + amplitude;
        double maximum = massHalf - position - bounds[1] - amplitude;
        return Math.max(minimum, Math.min(maximum, requested));
    }

    /**
     * Smallest extent the cell's box can have: for ungrouped cells its own smallest side; for
     * grouped ones the narrowest non-empty slot in its pairs on any axis, at most 1. Slots beyond
     * 3 from the centre cannot exist and are skipped.
     */
    private static double plannedCellExtent(Cell cell, Group group) {
        if (!group.grouped())
            return Math.min(cell.sx(), Math.min(cell.sy(), cell.sz()));
        double result = 1.0;
        double massHalf = cell.massSize() / 2.0;
        for (int coordinate : new int[]{cell.gx(), cell.gy(), cell.gz()}) {
            int base = Math.floorDiv(coordinate, 2) * 2;
            for (int slot = base; slot <= base + 1; slot++) {
                if (Math.abs(slot) > (MAX_SIDE - 1) / 2)
                    continue;
                double[] interval = interval(slot, massHalf);
                if (interval[1] - interval[0] > 1.0e-9)
                    result = Math.min(result, interval[1] - interval[0]);
            }
        }
        return result;
    }

    /**
     * Fades look tweaks out over 18 age units: 1 at age 0, 0.5 at age 9, 0 from 18.
     */
    public static double lookWeight(double age) {
        if (age <= 0.0)
            return 1.0;
        if (age >= 18.0)
            return 0.0;
        return 1.0 - smooth(age / 18.0);
    }

    /**
     * Blends scale back to 1 as the look fades; scale 0.88 at age 9 gives 0.94.
     */
    public static double renderScale(CellLook look, double age) {
        return 1.0 - (1.0 - look.scale()) * lookWeight(age);
    }

    public static Pose renderPose(Cell cell, long seed, Pose simulated, CellLook look,
                                  double sourceYaw, double age, double groundY,
                                  double fade, double open, double drop, double endDrop) {
        // With the look gone and no end drop to apply there is nothing to add, so the simulated
        // pose comes back unchanged.
        double weight = lookWeight(age);
        if (weight == 0.0 && (fade >= 1.0 || endDrop <= 0.0))
            return simulated;
        // The look offset is local to the cell, so it is faded and turned by the simulated
        // orientation.
        double[] authored = rotate(new double[]{look.x() * weight, look.y() * weight,
                        look.z() * weight}, simulated.yaw(), simulated.tiltX(),
                simulated.tiltZ());

        Group group = group(cell, seed);
        // Spring eases in over the first 4 age units and follows the look fade out; open, clamped
        // to 0..1.5, pushes the group horizontally away from the cube's vertical axis, turned by
        // sourceYaw rather than the cell's own yaw. Groups on that axis get no push.
        double spring = age <= 0.0 || age >= 18.0 ? 0.0 : smooth(Math.min(1.0, age / 4.0)) * weight;
        double radius = Math.hypot(group.x(), group.z());
        if (spring > 0.0 && radius > 1.0e-7) {
            double outward = Math.max(0.0, Math.min(1.5, open)) * spring;
            double[] local = {group.x() / radius * outward, 0.0, group.z() / radius * outward};
            double[] world = rotateYaw(local, sourceYaw);
            authored[0] += world[0];
            authored[2] += world[2];
        }
        Pose separated = new Pose(simulated.x() + authored[0], simulated.y() + authored[1],
                simulated.z() + authored[2], simulated.yaw(), simulated.tiltX(), simulated.tiltZ(),
                simulated.grouped());
        // Visible scale includes fade so the clearance test uses the box as drawn.
        double separatedScale = renderScale(look, age) * Math.max(0.0, Math.min(1.0, fade));
        double separatedClearance = Math.max(0.0,
                lowestVisibleY(cell, seed, separated, separatedScale) - groundY);
        // Sink combines drop, clamped to 0..1.5 and scaled by the spring (60% for ungrouped
        // cells), with endDrop, clamped to 0..0.4, growing as fade falls toward 0.
        double sink = Math.max(0.0, Math.min(1.5, drop)) * spring * (group.grouped() ? 1.0 : 0.6)
                + Math.max(0.0, Math.min(0.4, endDrop)) * (1.0 - Math.max(0.0, Math.min(1.0, fade)));
        // Never sink the visible cell below the ground.
        sink = Math.min(sink, separatedClearance);
        if (sink == 0.0 && weight == 0.0)
            return simulated;
        return new Pose(separated.x(), separated.y() - sink, separated.z(), separated.yaw(),
                separated.tiltX(), separated.tiltZ(), separated.grouped());
    }

    /**
     * Returns the world height of the lowest point of the cell's visible box. pose.y minus the
     * rotated cell offset gives the group centre's height; along each local axis the lower bound
     * is taken when that axis points up and the upper bound otherwise, each weighted by its
     * vertical component.
     */
    public static double lowestVisibleY(Cell cell, long seed, Pose pose, double scale) {
        Group group = group(cell, seed);
        double[] local = rotate(new double[]{cell.x() - group.x(), cell.y() - group.y(),
                cell.z() - group.z()}, pose.yaw(), pose.tiltX(), pose.tiltZ());
        double tilt = Math.toRadians(pose.tiltX());
        double turn = Math.toRadians(pose.tiltZ());
        double normalX = Math.cos(tilt) * Math.sin(turn);
        double normalY = Math.cos(tilt) * Math.cos(turn);
        double normalZ = -Math.sin(tilt);
        double result = pose.y() - local[1];
        for (int axis = 0; axis < 3; axis++) {
            double normal = axis == 0 ? normalX : axis == 1 ? normalY : normalZ;
            double[] bounds = visibleAxisBounds(cell, group, axis, scale);
            result += normal * (normal >= 0.0 ? bounds[0] : bounds[1]);
        }
        return result;
    }

    /**
     * Visible extent on one axis relative to the group centre. Ungrouped: the cell scaled about
     * its centre. Grouped: the union of both slots in the pair, each scaled about its own centre,
     * so seams open between cells; an empty slot outside the cube, such as slot -2 in a side-3
     * cube, is skipped.
     */
    private static double[] visibleAxisBounds(Cell cell, Group group, int axis, double scale) {
        double cellExtent = axis == 0 ? cell.sx() : axis == 1 ? cell.sy() : cell.sz();
        if (!group.grouped())
            return new double[]{-cellExtent * scale / 2.0, cellExtent * scale / 2.0};
        int coordinate = axis == 0 ? cell.gx() : axis == 1 ? cell.gy() : cell.gz();
        double groupCenter = axis == 0 ? group.x() : axis == 1 ? group.y() : group.z();
        double lower = Double.POSITIVE_INFINITY;
        double upper = Double.NEGATIVE_INFINITY;
        int first = Math.floorDiv(coordinate, 2) * 2;
        double massHalf = cell.massSize() / 2.0;
        for (int slot = first; slot <= first + 1; slot++) {
            double[] interval = interval(slot, massHalf);
            double scaledExtent = Math.max(0.0, interval[1] - interval[0]);
            if (scaledExtent <= 1.0e-9)
                continue;
            double visibleCenter = (interval[0] + interval[1]) / 2.0 - groupCenter;
            lower = Math.min(lower, visibleCenter - scaledExtent * scale / 2.0);
            upper = Math.max(upper, visibleCenter + scaledExtent * scale / 2.0);
        }
        return new double[]{lower, upper};
    }

    public static double[] velocity(Cell cell, long seed, double yaw, double charge) {
        return velocity(cell, seed, yaw, charge, DEFAULT_SPEED);
    }

    /**
     * Launch direction is the group's horizontal offset from the cube centre plus a random 0.35
     * nudge; a group right at the centre falls back to the nudge alone. Charge clamped to 0..5
     * scales speed from 0.65 to 1.0, so with charge 5, speed 1 and draws of 0.5, horizontal is
     * 0.825 and up is 0.525 before yaw.
     */
    public static double[] velocity(Cell cell, long seed, double yaw, double charge, double speed) {
        Group group = group(cell, seed);
        double angle = random(group.key(), 1) * Math.PI * 2.0;
        // Offset the outward launch direction by a small random amount.
        double driveX = group.x() + Math.cos(angle) * 0.35;
        double driveZ = group.z() + Math.sin(angle) * 0.35;
        double length = Math.hypot(driveX, driveZ);
        if (length < 1.0e-6) {
            driveX = Math.cos(angle);
            driveZ = Math.sin(angle);
            length = 1.0;
        }
        double normalizedCharge = 0.65 + 0.35 * Math.max(0.0, Math.min(5.0, charge)) / 5.0;
        double horizontal = (0.45 + random(group.key(), 2) * 0.75) * normalizedCharge * speed;
        double up = (0.25 + random(group.key(), 3) * 0.55) * normalizedCharge * speed;
        double localX = driveX / length * horizontal;
        double localY = up;
        double localZ = driveZ / length * horizontal;
        return rotateYaw(new double[]{localX, localY, localZ}, yaw);
    }

    /**
     * Position of the cell centre from pose, using the default speed, gravity and drag.
     */
    public static double[] position(Cell cell, double[] origin, long seed, double yaw,
                                    double charge, double age, double groundY) {
        Pose pose = pose(cell, origin, seed, yaw, charge, age, groundY, DEFAULT_SPEED,
                DEFAULT_GRAVITY, DEFAULT_DRAG);
        return new double[]{pose.x(), pose.y(), pose.z()};
    }

    public static double[] position(Cell cell, double[] origin, long seed, double yaw,
                                    double charge, double age, double groundY,
                                    double speed, double gravity, double drag) {
        Pose pose = pose(cell, origin, seed, yaw, charge, age, groundY, speed, gravity, drag);
        return new double[]{pose.x(), pose.y(), pose.z()};
    }

    /**
     * Gravity is floored at 0.001 so landing and bounce times never divide by zero. Grouped bodies
     * tumble and spin at half the ungrouped rates.
     */
    public static Pose pose(Cell cell, double[] origin, long seed, double yaw,
                            double charge, double age, double groundY,
                            double speed, double gravity, double drag) {
        Group group = group(cell, seed);
        double timeAlive = Math.max(0.0, age);
        double effectiveGravity = Math.max(0.001, gravity);
        double[] groupLocal = rotateYaw(new double[]{group.x(), group.y(), group.z()}, yaw);
        double[] velocity = velocity(cell, seed, yaw, charge, speed);
        double startingY = origin[1] + groupLocal[1];
        double tumbleAmount = (random(group.key(), 5) - 0.5) * (group.grouped() ? 5.0 : 10.0);
        double rollAmount = (random(group.key(), 6) - 0.5) * (group.grouped() ? 5.0 : 10.0);
        // Time of first ground contact; after it the body hops with 18% of its vertical speed at
        // impact and settles over that hop plus 8 units, e.g. impact speed 1.0 and gravity 0.075
        // give a 4.8-unit hop and a 12.8-unit settle.
        double impact = landingTime(group, startingY, velocity[1], effectiveGravity, groundY,
                tumbleAmount, rollAmount);
        double settledAge = Math.max(0.0, timeAlive - impact);
        double bounceVelocity = Math.abs(velocity[1] - effectiveGravity * impact) * 0.18;
        double bounceDuration = 2.0 * bounceVelocity / effectiveGravity;
        double settleDuration = bounceDuration + 8.0;
        double airborneAge = Math.min(timeAlive, impact);
        double settleProgress = smooth(Math.min(1.0, settledAge / settleDuration));
        // Tilt is the capped airborne tumble plus a random settle tilt of up to 12 degrees either
        // way when grouped or 20 when not, eased in by settleProgress.
        double tiltX = airTilt(airborneAge, tumbleAmount)
                + (random(group.key(), 7) - 0.5) * (group.grouped() ? 24.0 : 40.0) * settleProgress;
        double tiltZ = airTilt(airborneAge, rollAmount)
                + (random(group.key(), 9) - 0.5) * (group.grouped() ? 24.0 : 40.0) * settleProgress;
        // Resting height depends on the current tilt; the max below keeps the body from dipping
        // under it.
        double restingCenter = groundY + supportHeight(group, tiltX, tiltZ);
        double normalY = restingCenter;
        if (timeAlive <= impact)
            normalY = startingY + velocity[1] * timeAlive - effectiveGravity * timeAlive * timeAlive / 2.0;
        else if (settledAge < bounceDuration)
            normalY = restingCenter + (bounceVelocity * settledAge
                    - effectiveGravity * settledAge * settledAge / 2.0);
        normalY = Math.max(restingCenter, normalY);

        // Horizontal travel: drag-decayed flight distance, plus a slide after landing that decays
        // with factor 0.82 and starts from the share of speed left at impact, scaled by 0.45.
        double airborneDistance = distanceFactor(airborneAge, drag);
        double settlingDistance = distanceFactor(settledAge, 0.82);
        double carriedSettlingDistance = settlingDistance
                * Math.pow(Math.max(0.01, Math.min(1.0, drag)), impact) * 0.45;
        double spread = airborneDistance + carriedSettlingDistance;
        // Yaw spins only while airborne, plus a settle turn of up to 7 degrees either way.
        double spin = (random(group.key(), 4) - 0.5) * (group.grouped() ? 11.0 : 22.0)
                * airborneAge;
        double groupYaw = yaw + spin
                + (random(group.key(), 10) - 0.5) * 14.0 * settleProgress;
        // Cells are placed by turning their offset from the group centre with the group's
        // orientation, so a group moves as one rigid block.
        double[] cellLocal = rotate(new double[]{cell.x() - group.x(), cell.y() - group.y(),
                cell.z() - group.z()}, groupYaw, tiltX, tiltZ);
        double posX = origin[0] + groupLocal[0] + velocity[0] * spread + cellLocal[0];
        double posY = normalY + cellLocal[1];
        double posZ = origin[2] + groupLocal[2] + velocity[2] * spread + cellLocal[2];
        return new Pose(posX, posY, posZ, groupYaw, tiltX, tiltZ, group.grouped());
    }

    /**
     * About signedTumble degrees per unit at first, levelling off at 65 degrees either way.
     */
    private static double airTilt(double age, double signedTumble) {
        return 65.0 * Math.tanh(signedTumble * age / 65.0);
    }

    /**
     * Smoothstep for value in 0..1.
     */
    private static double smooth(double value) {
        return value * value * (3.0 - 2.0 * value);
    }

    /**
     * Returns 0 when the untilted box already touches or overlaps the ground and is not rising.
     * Otherwise bisects 12 times between the apex time, or 0 if the box already touches there, and
     * the time the centre falls to half the smallest extent above ground, by which point any tilt
     * touches. It returns the upper end, a time at which the box touches.
     */
    private static double landingTime(Group group, double startingY, double verticalVelocity,
                                      double gravity, double groundY,
                                      double tumbleAmount, double rollAmount) {
        double clearance = startingY - groundY - group.sy() / 2.0;
        if (clearance < -1.0e-7 || (clearance <= 1.0e-7 && verticalVelocity <= 0.0))
            return 0.0;

        double lower = Math.max(0.0, verticalVelocity / gravity);
        double smallestHalf = Math.min(group.sx(), Math.min(group.sy(), group.sz())) / 2.0;
        double upper = (verticalVelocity + Math.sqrt(verticalVelocity * verticalVelocity
                + 2.0 * gravity * Math.max(0.0, startingY - groundY - smallestHalf)))
                / gravity;
        if (airGap(group, startingY, verticalVelocity, gravity, groundY, lower,
                tumbleAmount, rollAmount) <= 0.0)
            lower = 0.0;
        for (int i = 0; i < 12; i++) {
            double middle = (lower + upper) * 0.5;
            if (airGap(group, startingY, verticalVelocity, gravity, groundY, middle,
                    tumbleAmount, rollAmount) > 0.0)
                lower = middle;
            else
                upper = middle;
        }
        return upper;
    }

    /**
     * Height of the tilted box's bottom above the ground at the given age; 0 or less means
     * contact.
     */
    private static double airGap(Group group, double startingY, double verticalVelocity,
                                 double gravity, double groundY, double age,
                                 double tumbleAmount, double rollAmount) {
        double center = startingY + verticalVelocity * age - gravity * age * age / 2.0;
        double tiltX = airTilt(age, tumbleAmount);
        double tiltZ = airTilt(age, rollAmount);
        return center - groundY - supportHeight(group, tiltX, tiltZ);
    }

    /**
     * Distance covered per unit of starting speed when drag of the speed is kept each unit: (1 -
     * drag^t) / -ln(drag). With drag 0.98 it levels off near 49.5; drag near 1 gives t.
     */
    private static double distanceFactor(double timeAlive, double drag) {
        double amount = Math.max(0.01, Math.min(1.0, drag));
        if (amount > 0.999999)
            return timeAlive;
        double damping = -Math.log(amount);
        return -Math.expm1(-damping * timeAlive) / damping;
    }

    /**
     * Smoothstep of the time left over fadeDuration, floored at 1: 1 until fadeDuration before
     * lifetime, then easing to 0; lifetime 100, fadeDuration 20 and age 90 give 0.5.
     */
    public static double fade(double age, double lifetime, double fadeDuration) {
        double remaining = Math.max(0.0, Math.min(1.0, (lifetime - age) / Math.max(1.0, fadeDuration)));
        return remaining * remaining * (3.0 - 2.0 * remaining);
    }
}
