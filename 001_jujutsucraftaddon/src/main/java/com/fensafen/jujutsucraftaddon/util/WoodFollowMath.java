/*
 * Pure geometry and timing for a storm that follows its caster, rises, gathers into a cloud and
 * rains in waves. fraction turns a 0–5 charge into 0–1, which scales both waves and perWaveDamage.
 * rainStart and rainEnd mark age boundaries that phase uses to sort an age into one of four
 * stages. disk, cloudPoint, cloudStormPoint and hailPoint place seeded pieces in a horizontal disk
 * around the origin and keep them inside the radius, while rise and fall move single pieces
 * between such points. beforeWall orders traced contacts, and each HitBudget instance keeps its
 * own per-target wave record.
 */
package com.fensafen.jujutsucraftaddon.util;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Deterministic follow/rain geometry.
 */
public final class WoodFollowMath {
    public record Point(double x, double y, double z) {
    }

    /**
     * fraction is a position along a traced segment; beforeWall keeps values from 0 to 1.
     */
    public record Contact(UUID target, double fraction) {
    }

    /**
     * Keeps finite fractions in [0,1] that are strictly before the wall and sorts them nearest
     * first; with wall 0.6, inputs 0.8, 0.2, NaN and 0.5 give [0.2, 0.5], and a contact exactly at
     * 0.6 is dropped.
     */
    public static List<Contact> beforeWall(List<Contact> contacts, double wallFraction) {
        return contacts.stream()
                .filter(c -> Double.isFinite(c.fraction()) && c.fraction() >= 0.0 && c.fraction() <= 1.0 && c.fraction() < wallFraction)
                .sorted(Comparator.comparingDouble(Contact::fraction))
                .toList();
    }

    /**
     * Records, per target, the wave numbers that already landed, so a target takes at most one hit
     * per wave.
     */
    public static final class HitBudget {
        private final Map<UUID, Set<Integer>> waves = new HashMap<>();

        /**
         * Returns true only the first time a target/wave pair is seen, because Set.add reports
         * whether the wave was new; a repeat call returns false.
         */
        public boolean consume(UUID target, int wave) {
            return waves.computeIfAbsent(target, ignored -> new HashSet<>()).add(wave);
        }

        /**
         * Read-only counterpart of consume: it records nothing, so a caller that checks here must
         * still call consume to use up the wave.
         */
        public boolean allows(UUID target, int wave) {
            var owned = waves.get(target);
            return owned == null || !owned.contains(wave);
        }
    }

    private WoodFollowMath() {
    }

    /**
     * Divides charge by 5 and clamps it, so 2.5 gives 0.5, negatives give 0 and anything above 5
     * gives 1.
     */
    public static double fraction(double charge) {
        return Math.max(0.0, Math.min(1.0, charge / 5.0));
    }

    public static int waves(double min, double max, double charge) {
        // Interpolates between min and max by the charge fraction, rounds, and clamps to 1..12;
        // min 3, max 9, charge 2.5 gives 3 + 6·0.5 = 6.
        return Math.max(1, Math.min(12, (int) Math.round(min + (max - min) * fraction(charge))));
    }

    public static double rainStart(double rise, double cloud) {
        // Rise time is floored at 1 and cloud time at 0, so rise 0.5 and cloud -2 still give a
        // start of 1.
        return Math.max(1.0, rise) + Math.max(0.0, cloud);
    }

    public static double rainEnd(double rise, double cloud, int waves, double interval, double height, double speed) {
        // Adds the spacing of every wave after the first (interval floored at 1), the ticks a drop
        // needs to fall the height (speed floored at 0.1, rounded up), and one extra tick; rise
        // 10, cloud 20, 6 waves, interval 5, height 12, speed 1.5 give 30 + 25 + 8 + 1 = 64.
        return rainStart(rise, cloud) + (waves - 1) * Math.max(1.0, interval)
                + Math.ceil(height / Math.max(0.1, speed)) + 1.0;
    }

    /**
     * Uses the same floors as rainStart, so with rise 10, cloud 20 and rainEnd 64, age 5 gives 1,
     * age 15 gives 2, age 40 gives 3 and age 64 gives 4.
     */
    public static int phase(double age, double rise, double cloud, double rainEnd) {
        if (age < Math.max(1.0, rise)) return 1;
        if (age < rainStart(rise, cloud)) return 2;
        if (age < rainEnd) return 3;
        return 4;
    }

    public static boolean inRadius(double x, double z, double radius) {
        // Compares squared lengths, so no square root is needed, and a point exactly on the rim
        // counts as inside.
        return x * x + z * z <= radius * radius;
    }

    /** Vogel spiral: uniform-area projection on a planar disk, not a circle-edge annulus. */
    public static Point disk(int piece, int count, long seed, double radius) {
        // Each piece turns by a fixed step, and a seeded offset shared by all pieces of one seed
        // rotates the whole pattern.
        double angle = piece * 2.399963229728653
                + WoodSlamMassMath.random(seed, 1) * Math.PI * 2.0;
        // The square root makes each piece cover about the same area: with radius 8 and count 4,
        // piece 0 sits at about 2.83 and piece 3 at about 7.48. Count is floored at 1.
        double distance = radius * Math.sqrt((piece + 0.5) / Math.max(1, count));
        return new Point(Math.cos(angle) * distance, 0.0, Math.sin(angle) * distance);
    }

    /**
     * Splits pieces into three layers by piece mod 3, each with its own spiral from a shifted
     * seed. It shrinks the disk by half a cube's space diagonal (pieceSize·√3/2) and by the drift,
     * then rotates it by age·rotation degrees. A drift offset is added whose phase advances 0.065
     * rad per age unit. The result is clamped to radius minus that half-diagonal, and layers are
     * stacked at -0.42, 0 and +0.42 of depth with a small ±0.08 wobble. For example, count 10
     * gives 4 pieces per layer, and piece 7 is index 2 of layer 1.
     */
    public static Point cloudPoint(int piece, int count, long seed, double radius,
                                   double age, double depth,
                                   double rotation, double turbulence,
                                   double pieceSize) {
        int layer = Math.floorMod(piece, 3);
        // Ceiling of count/3, so the three layers together hold at least count slots.
        int perLayer = Math.max(1, (count + 2) / 3);
        double drift = Math.max(0.0, turbulence);
        double extent = Math.max(0.0, pieceSize) * Math.sqrt(3.0) * 0.5;
        double available = Math.max(0.0, radius - extent - drift);
        Point base = disk(Math.floorMod(piece / 3, perLayer), perLayer,
                seed + layer * 7919L, available);
        double angle = Math.toRadians(age * rotation);
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        double phase = WoodSlamMassMath.random(seed + piece, 19) * Math.PI * 2.0
                + age * 0.065;
        double x = base.x * cos - base.z * sin + Math.cos(phase) * drift;
        double z = base.x * sin + base.z * cos + Math.sin(phase) * drift;
        double limit = Math.max(0.0, radius - extent);
        double length = Math.hypot(x, z);
        // The drift can push a piece past the usable radius, so it is scaled back onto the limit
        // circle; the zero check avoids dividing by zero at the center.
        if (length > limit && length > 0.0) {
            x *= limit / length;
            z *= limit / length;
        }
        double thickness = Math.max(0.0, depth);
        double y = (layer - 1) * thickness * 0.42
                + Math.sin(phase * 0.7) * thickness * 0.08;
        return new Point(x, y, z);
    }

    /**
     * Storm cloud piece position: three vertical layers rotating at different
     * rates, a short inward pulse before the rain starts and a sinking
     * collapse towards the end of the rain, all kept inside the radius.
     */
    public static Point cloudStormPoint(int piece, int count, long seed, double radius,
                                        double age, double depth,
                                        double rotation, double turbulence,
                                        double pieceSize,
                                        double boil, double rainStart,
                                        double rainEnd, double prechargeTicks,
                                        double collapseTicks) {
        int layer = Math.floorMod(piece, 3);
        int perLayer = Math.max(1, (count + 2) / 3);
        double extent = Math.max(0.0, pieceSize) * Math.sqrt(3.0) * 0.5;
        double limit = Math.max(0.0, radius - extent);
        double drift = Math.max(0.0, turbulence);
        double motion = Math.max(0.0, boil);
        double thickness = Math.max(0.0, depth);
        // The spiral radius leaves room for the drift added later, so most pieces need no
        // clamping.
        Point base = disk(Math.floorMod(piece / 3, perLayer), perLayer,
                seed + layer * 7919L, Math.max(0.0, limit - drift));
        // Per-layer radial profile plus a bounded pre-rain pulse.
        double profile = layer == 1 ? 1.0 : layer == 0 ? 0.99 : 0.96;
        double pulse = 0.0;
        // Only inside the precharge window just before rainStart does sin² rise and fall, peaking
        // at 0.15 halfway; with precharge 10 and rainStart 30, age 25 gives u = 1 and a 15% inward
        // pull.
        if (prechargeTicks > 0.0 && age > rainStart - prechargeTicks && age < rainStart) {
            double u = Math.sin(Math.PI * (age - rainStart + prechargeTicks) / prechargeTicks);
            pulse = 0.15 * u * u;
        }
        // The bottom layer turns 1.8 times and the top layer 0.6 times as fast as the middle one,
        // so the layers shear against each other.
        double layerRotation = layer == 0 ? 1.8 : layer == 1 ? 1.0 : 0.6;
        double angle = Math.toRadians(age * rotation * layerRotation);
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        double phase = WoodSlamMassMath.random(seed + piece, 19) * Math.PI * 2.0;
        // Boil above 3 adds nothing; the phase rate runs from 0.14 rad per age unit at boil 0 to
        // 0.26 at boil 3.
        double time = age * (0.14 + Math.min(3.0, motion) * 0.04);
        // Ramps from 0 to 1 over the last min(6, collapseTicks) ticks before rainEnd and stays at
        // 1 afterwards; with collapseTicks 10 the window is 6, so age rainEnd-3 gives 0.5.
        double collapse = collapseTicks > 0.0
                ? Math.max(0.0, Math.min(1.0, (age - rainEnd + Math.min(6.0, collapseTicks))
                        / Math.min(6.0, collapseTicks)))
                : 0.0;
        // Smoothstep eases both ends of the collapse, and 0.5 maps to 0.5.
        double smoothCollapse = collapse * collapse * (3.0 - 2.0 * collapse);
        double breathe = 1.0 + 0.045 * Math.min(3.0, motion)
                * Math.sin(time + phase);
        // Combines per-layer width, boil breathing, the precharge pull and up to 16% shrink from
        // the collapse.
        double radial = profile * breathe * (1.0 - pulse)
                * (1.0 - 0.16 * smoothCollapse);
        double agitation = drift * (1.0 + 0.3 * smoothCollapse);
        double x = (base.x * cos - base.z * sin) * radial + Math.cos(time + phase) * agitation;
        double z = (base.x * sin + base.z * cos) * radial + Math.sin(time + phase) * agitation;
        double length = Math.hypot(x, z);
        if (length > limit && length > 0.0) {
            x *= limit / length;
            z *= limit / length;
        }
        // Bob amplitude is the smaller of 16% of depth and 0.6·boil, so it is 0 when either is 0.
        double bob = Math.sin(time * 1.35 + phase) * Math.min(thickness * 0.16, motion * 0.6);
        double radialProfile = Math.min(1.0, Math.hypot(base.x, base.z) / Math.max(0.001, limit));
        // Only the bottom layer sags, by up to 19% of depth at the center, falling to none at the
        // rim.
        double belly = layer == 0 ? (1.0 - radialProfile * radialProfile) * thickness * 0.19 : 0.0;
        double y = (layer - 1) * thickness * 0.26 + bob - belly;
        // A seeded weight of 0.30 or more per piece makes pieces sink by different amounts during
        // the collapse.
        double breakWeight = 0.30 + 0.70 * WoodSlamMassMath.random(seed + piece, 41);
        y -= thickness * 0.55 * smoothCollapse * breakWeight;
        // Clamps height to ±half the depth, so the collapse and bob cannot carry a piece out of
        // the slab.
        y = Math.max(-thickness * 0.5, Math.min(thickness * 0.5, y));
        return new Point(x, y, z);
    }

    public static Point hailPoint(int sequence, long seed, double radius, double visibleSize) {
        // The bit-reversed index over 2^32 spreads successive sequences across [0,1): 1 gives 0.5,
        // 2 gives 0.25 and 3 gives 0.75. The seeded offset then shifts the whole run.
        double x = Integer.toUnsignedLong(Integer.reverse(sequence)) / 4294967296.0
                + WoodSlamMassMath.random(seed, 43);
        // Keeps only the fractional part, so the shifted value wraps back into [0,1).
        x -= Math.floor(x);
        double available = Math.max(0.0, radius - Math.max(0.0, visibleSize) * Math.sqrt(3.0) * 0.5);
        // The square root makes the distance uniform by area, and visibleSize shrinks the disk by
        // half a cube's space diagonal so the whole piece stays inside.
        double distance = available * Math.sqrt(x);
        double angle = sequence * 2.399963229728653
                + WoodSlamMassMath.random(seed, 1) * Math.PI * 2.0;
        return new Point(Math.cos(angle) * distance, 0.0, Math.sin(angle) * distance);
    }

    public static boolean inWaveRadius(double x, double z, double ownerX, double ownerZ,
                                       double radius) {
        // Moves the point into owner-relative coordinates, so the radius is measured horizontally
        // from the owner.
        return inRadius(x - ownerX, z - ownerZ, radius);
    }

    /** Wind-displaced end point derived from the seed, kept inside the radius. */
    public static Point cosmeticWindEnd(Point from, long seed, double radius, double wind) {
        // The direction depends only on the seed, and the shift is clamped to 0–0.65. The clamp
        // measures from the origin, so from must already be relative to the center; y is carried
        // over unchanged.
        double angle = WoodSlamMassMath.random(seed, 37) * Math.PI * 2.0;
        double distance = Math.max(0.0, Math.min(0.65, wind));
        double x = from.x + Math.cos(angle) * distance;
        double z = from.z + Math.sin(angle) * distance;
        double length = Math.hypot(x, z);
        double limit = Math.max(0.0, radius);
        if (length > limit && length > 0.0) {
            x *= limit / length;
            z *= limit / length;
        }
        return new Point(x, from.y, z);
    }

    /** 0.7x..1.5x visual size variation per piece. */
    public static double rainVisualSize(long seed, int piece, double baseSize, double scale) {
        double variation = 0.7 + WoodSlamMassMath.random(seed + piece, 23) * 0.8;
        // Scale is floored at 0.1 and the result at 0.05, so a zero or negative base size still
        // gives a visible piece.
        return Math.max(0.05, baseSize * Math.max(0.1, scale) * variation);
    }

    public static Point rise(Point from, Point cloud, double age, double duration,
                             double seedPhase) {
        // Duration is floored at 1, and t is clamped so ages outside the rise hold the end points.
        double t = Math.max(0.0, Math.min(1.0, age / Math.max(1.0, duration)));
        double smooth = t * t * (3.0 - 2.0 * t);
        // The bend peaks at mid-rise and is zero at both ends, adding a 1-unit sideways arc along
        // seedPhase and 2 units of lift without moving the start or end.
        double bend = Math.sin(Math.PI * t);
        return new Point(
                from.x + (cloud.x - from.x) * smooth + Math.cos(seedPhase) * bend,
                from.y + (cloud.y - from.y) * smooth + 2.0 * bend,
                from.z + (cloud.z - from.z) * smooth + Math.sin(seedPhase) * bend);
    }

    public static Point fall(Point from, Point end, double age, double life) {
        // Linear motion; life is floored at 0.001 to avoid dividing by zero, and ages past life
        // stay at the end point.
        double t = Math.max(0.0, Math.min(1.0, age / Math.max(0.001, life)));
        return new Point(from.x + (end.x - from.x) * t,
                from.y + (end.y - from.y) * t,
                from.z + (end.z - from.z) * t);
    }

    public static double perWaveDamage(double total, double minFraction, double charge, int waves) {
        // Scales the total by minFraction plus the rest weighted by charge, then splits it across
        // the waves; total 30, minFraction 0.4, charge 2.5 and 6 waves give 30·0.7/6 = 3.5.
        return Math.max(0.0, total) * (minFraction + (1.0 - minFraction) * fraction(charge))
                / Math.max(1, waves);
    }

    public static double fade(double age, double life) {
        // Stays at 1 until the last 4 ticks of life, then falls linearly; age life-2 gives 0.5,
        // and ages past life give 0.
        return Math.max(0.0, Math.min(1.0, (life - age) / 4.0));
    }
}
