/*
 * Deterministic math for a particle swarm: state-code constants, seeded per-particle randoms, and
 * functions that turn age, charge and counts into spawn numbers, positions and protection values.
 * random hashes a seed, particle index and channel into a repeatable value in [0, 1), and the
 * orbit, scatter, rain and bulge helpers draw from separate channels of it, so a particle's layout
 * depends only on its seed and index. Count helpers cap production by rate, capacity and totals.
 * approaching, protectFactor, protectTier and perNeedle turn an incoming motion and its damage
 * into block decisions and per-needle damage.
 */
package com.fensafen.jujutsucraftaddon.util;

/** Pure lifecycle/distribution math for Yuji's swarm. */
public final class ModuleYujiSwarmMath {

    private ModuleYujiSwarmMath() {
    }

    public static final int RISE_TICKS = 12;
    public static final int LAUNCH_PER_TICK = 2;
    public static final int SOURCE_FLIGHT = 0;
    public static final int FORMING = 1;
    public static final int ACTIVE = 2;
    public static final int DEPLETED = 3;
    public static final int RETURN = 6;
    public static final int PROTECT = 7;
    public static final int END = 8;
    public static final int SOURCE_WAIT = 2;
    public static final int PRODUCING = 3;
    public static final int ORBIT_READY = 4;
    public static final int STRIKE = 5;
    public static final int SALVO_TICKS = 40;
    public static final int RAIN = 9;

    /** Uniform point inside a horizontal disc of the given radius. */
    public static ModuleYujiVisualMath.Point rainOffset(int seed, int index, double radius) {
        // The square root of a uniform value makes the points uniform by area rather than bunched
        // at the centre.
        double r = Math.sqrt(random(seed, index, 6)) * radius;
        double angle = random(seed, index, 7) * Math.PI * 2.0D;
        return new ModuleYujiVisualMath.Point(Math.cos(angle) * r, 0.0D, Math.sin(angle) * r);
    }

    /** Returns -1 when there is too little free space above. */
    public static double rainHeight(double desired, double free) {
        // Keeps half a block of clearance; desired 6 with free 4 gives 3.5, while free 2 gives
        // 1.5, below the 2-block minimum, so it returns -1.
        double height = Math.min(desired, free - 0.5D);
        return height < 2.0D ? -1.0D : height;
    }

    public static int rainCount(int rate, int total, int produced) {
        return Math.max(0, Math.min(rate, total - produced));
    }

    public static boolean insideRain(double x, double z, double radius) {
        // Points exactly on the edge count as inside.
        return x * x + z * z <= radius * radius;
    }

    public static double clamp(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    public static double smooth(double value) {
        double u = clamp(value);
        // Smoothstep: slope zero at both ends, 0.5 at input 0.5.
        return u * u * (3.0D - 2.0D * u);
    }

    public static double random(int seed, int index, int channel) {
        // Seed, index and channel are spread into one 64-bit word, and then three
        // xor-shift-multiply rounds mix it; the top 53 bits times 2^-53 give a double in [0, 1).
        // Channels 0–7 are used below as separate streams for the same particle.
        long x = ((long) seed << 32)
            ^ ((long) index * -7046029254386353131L)
            ^ ((long) channel * -3335678366873096957L);
        x = (x ^ (x >>> 30)) * -4658895280553007687L;
        x = (x ^ (x >>> 27)) * -7723592293110705685L;
        return (double) ((x ^ (x >>> 31)) >>> 11) * 0x1.0p-53D;
    }

    public static int count(double age, int rate, int maximum) {
        // Whole ticks elapsed times rate, never negative, capped at maximum; age 2.7 with rate 2
        // gives 4.
        return Math.min(maximum, Math.max(0, (int) Math.floor(age)) * rate);
    }

    public static int productionCount(
        int rate,
        int capacity,
        int occupied,
        int total,
        int produced
    ) {
        // The least of rate, free capacity and remaining total, floored at 0 when already full or
        // finished.
        return Math.max(0, Math.min(rate, Math.min(capacity - occupied, total - produced)));
    }

    public static int chargedCount(double charge, int minimum, int maximum) {
        return (int) Math.round(minimum + (maximum - minimum) * clamp(charge));
    }

    public static double chargedRadius(double charge, double minimum, double maximum) {
        return minimum + (maximum - minimum) * clamp(charge);
    }

    public static double remainingRadius(double radius, int remaining, int total) {
        // Cube root keeps the volume proportional to what is left: half remaining gives about
        // 0.794 of the radius; a total of 0 is treated as 1.
        return radius * Math.cbrt(clamp((double) remaining / Math.max(1, total)));
    }

    public static double sourceProgress(double age, int duration) {
        double u = clamp(age / duration);
        // Linear up to 0.75, reaching 0.75/0.875 ≈ 0.857 there; the tail then reaches exactly 1 at
        // u = 1, where (1 − 0.125)/0.875 = 1, with slope 1 − 4·0.25 = 0.
        if (u <= 0.75D) return u / 0.875D;
        // The tail eases out to a flat tangent at the end.
        return (0.75D + (u - 0.75D) - 2.0D * (u - 0.75D) * (u - 0.75D)) / 0.875D;
    }

    public static ModuleYujiVisualMath.Point orbit(
        int seed,
        int index,
        double age,
        int rate,
        double height,
        double radius,
        int riseTicks
    ) {
        // Integer division gives the birth tick: with rate 2, index 5 is born at tick 3.
        return orbitBorn(seed, index, age, index / rate + 1, height, radius, riseTicks);
    }

    public static ModuleYujiVisualMath.Point orbitBorn(
        int seed,
        int index,
        double age,
        double born,
        double height,
        double radius,
        int riseTicks
    ) {
        // Before birth, life is 0, so the particle sits at its start point 0.7·radius out at
        // height 0.55·radius, and it eases to its orbit over riseTicks.
        double life = Math.max(0.0D, age - born);
        double u = smooth(life / riseTicks);
        double phase = random(seed, index, 0) * Math.PI * 2.0D;
        double band = random(seed, index, 1);
        double angle = phase + age * (0.065D + 0.045D * random(seed, index, 2));
        // Each particle gets its own ring from 1.1 to 1.9 times the radius, its own angular speed
        // from 0.065 to 0.11 radians per tick, and a height from channel 3.
        double ring = radius * (1.10D + 0.80D * band);
        // Per-particle vertical wobble along the orbit.
        double tilt = 0.12D * Math.sin(angle + phase);
        double ox = Math.cos(angle) * ring;
        double oz = Math.sin(angle) * ring;
        double oy = height * (0.68D + 0.22D * random(seed, index, 3) + tilt * 0.40D);
        double sx = Math.cos(phase) * radius * 0.70D;
        double sz = Math.sin(phase) * radius * 0.70D;
        return new ModuleYujiVisualMath.Point(
            sx + (ox - sx) * u,
            radius * 0.55D + (oy - radius * 0.55D) * u,
            sz + (oz - sz) * u
        );
    }

    public static ModuleYujiVisualMath.Point scatter(
        int seed,
        int index,
        double radius
    ) {
        // Box–Muller style radius sqrt(−2 ln U) divided by 2.6 and capped at 1, so most points
        // fall near the centre; the 1e-9 floor keeps log away from zero.
        double r = Math.min(1.0D, Math.sqrt(-2.0D * Math.log(
            Math.max(1.0e-9D, random(seed, index, 4))
        )) / 2.6D) * radius;
        double a = random(seed, index, 5) * Math.PI * 2.0D;
        return new ModuleYujiVisualMath.Point(Math.cos(a) * r, 0.0D, Math.sin(a) * r);
    }

    public static int travelTicks(double distance, double speed) {
        // Always between 1 and 8 ticks.
        return Math.min(8, Math.max(1, (int) Math.ceil(distance / speed)));
    }

    public static int arrivalTick(int index, int count, int longest) {
        // Arrivals are spread evenly from longest up to SALVO_TICKS; with longest 8 and count 5,
        // index 2 lands at 8 + 2·32/4 = 24. The long product avoids int overflow.
        return longest
            + (int) ((long) index * Math.max(0, SALVO_TICKS - longest) / Math.max(1, count - 1));
    }

    public static double sourceSurface(double u, double v, double age, int seed, double production) {
        // Starts from the orb surface ripple with slowed age and q 0, then adds a three-lobe
        // wobble and, scaled by production, five narrow ridges sharpened by the 8th power.
        double base = ModuleYujiPiercingOrbMath.surface(u, v, age * 0.65D, seed * 0.0001D, 0.0D);
        double az = u * Math.PI * 2.0D;
        double el = (v - 0.5D) * Math.PI;
        return base
            + 0.080D * Math.cos(el) * Math.sin(az * 3.0D + age * 0.045D)
            + production * 0.090D * Math.pow(Math.max(0.0D, Math.sin(az * 5.0D - age * 0.18D)), 8.0D) * Math.cos(el);
    }

    public static double birthBulge(double u, double v, int seed, double age, int rate, int maximum) {
        if (age < 1.0D || rate < 1) return 0.0D;
        double az = u * Math.PI * 2.0D;
        double el = (v - 0.5D) * Math.PI;
        double result = 0.0D;
        int end = count(age, rate, maximum);
        // Only particles born in roughly the last three ticks are scanned, since older ones have
        // fully faded.
        int begin = Math.max(0, ((int) Math.floor(age) - 3) * rate);
        for (int index = begin; index < end; index++) {
            double phase = random(seed, index, 0) * Math.PI * 2.0D;
            double life = age - (index / rate + 1);
            // The two weights square-sum to about 1, so alignment is the cosine between the
            // surface direction and a direction at the particle's phase angle; the 24th power
            // turns it into a small spot that fades linearly over 3 ticks of life.
            double alignment = Math.cos(el) * Math.cos(az - phase) * 0.786300D
                + Math.sin(el) * 0.617800D;
            result = Math.max(result, 0.120D
                * Math.pow(Math.max(0.0D, alignment), 24.0D)
                * (1.0D - clamp(life / 3.0D)));
        }
        return result;
    }

    public static ModuleYujiVisualMath.Point rise(int index, double age, double height) {
        // u reaches 1 at RISE_TICKS; height follows 2u − u², which rises fast and flattens to zero
        // slope at the top.
        double u = Math.max(0.0D, Math.min(1.0D, age / RISE_TICKS));
        double fan = 0.35D + (index % 5) * 0.16D;
        // A fixed step of about 137.5 degrees per index spreads successive particles around the
        // circle, while index % 5 picks one of five fan radii from 0.35 to 0.99.
        double angle = index * 2.399963229728653D;
        return new ModuleYujiVisualMath.Point(
            Math.cos(angle) * fan * u,
            height * (2.0D * u - u * u),
            Math.sin(angle) * fan * u
        );
    }

    public static int launchTick(int index, int count, int salvoTicks) {
        // Launches are spread over the first three fifths of the salvo: with 40 ticks the last
        // index launches at tick 24.
        return (int) ((long) index * (salvoTicks * 3 / 5) / Math.max(1, count - 1));
    }

    public static ModuleYujiVisualMath.Point protectOrbit(
        int seed,
        int index,
        double age,
        double radius
    ) {
        double phase = random(seed, index, 0) * Math.PI * 2.0D;
        double angle = phase + age * 0.090D;
        double ring = radius * (0.72D + 0.28D * random(seed, index, 1));
        // Rings range from 0.72 to 1.0 times the radius; index % 3 shifts the vertical wave by 0,
        // 60 or 120 degrees so the three groups tilt differently.
        return new ModuleYujiVisualMath.Point(
            Math.cos(angle) * ring,
            Math.sin(angle + (index % 3) * Math.PI / 3.0D) * ring * 0.65D,
            Math.sin(angle) * ring
        );
    }

    /**
     * Whether a point moving toward the origin comes within {@code bodyRadius}
     * of it by time {@code horizon}, using the closest approach along its motion.
     *
     * @param px start position, x
     * @param py start position, y
     * @param pz start position, z
     * @param vx motion, x
     * @param vy motion, y
     * @param vz motion, z
     * @param horizon maximum time considered
     * @param bodyRadius distance from the origin that counts as a hit
     */
    public static boolean approaching(
        double px,
        double py,
        double pz,
        double vx,
        double vy,
        double vz,
        double horizon,
        double bodyRadius
    ) {
        double speed = vx * vx + vy * vy + vz * vz;
        double dot = px * vx + py * vy + pz * vz;
        // Motion that is nearly zero or not pointing toward the origin (dot ≥ 0) never counts.
        if (speed < 1.0e-8D || dot >= 0.0D) return false;
        // Time of closest approach, capped at horizon: p (5, 1, 0) moving (−1, 0, 0) reaches (0,
        // 1, 0) at t 5, but with horizon 3 it stops at (2, 1, 0), distance² 5.
        double t = Math.min(horizon, -dot / speed);
        double x = px + vx * t;
        double y = py + vy * t;
        double z = pz + vz * t;
        return x * x + y * y + z * z <= bodyRadius * bodyRadius;
    }

    public static double protectFactor(
        int reached,
        int cost,
        double minimum,
        double curve
    ) {
        if (reached <= 0) return 1.0D;
        double share = clamp((double) reached / Math.max(1, cost));
        // Returns the share of damage left: the curve is clamped to 0.25–4 and the reduction is at
        // least minimum; reached 2, cost 4, curve 2 and minimum 0.1 give 1 − max(0.1, 0.25) =
        // 0.75, and reached ≥ cost gives 0.
        return 1.0D - Math.max(clamp(minimum), Math.pow(share, Math.max(0.25D, Math.min(4.0D, curve))));
    }

    /**
     * Threat tier from 0 to 3: the highest size or damage threshold reached
     * by either value decides the tier.
     */
    public static int protectTier(
        double diagonal,
        double damage,
        double mediumSize,
        double largeSize,
        double hugeSize,
        double mediumDamage,
        double largeDamage,
        double hugeDamage
    ) {
        // Checks run from the highest tier down, so a value that meets several thresholds gets the
        // highest tier.
        if (diagonal >= hugeSize || damage >= hugeDamage) return 3;
        if (diagonal >= largeSize || damage >= largeDamage) return 2;
        return diagonal >= mediumSize || damage >= mediumDamage ? 1 : 0;
    }

    public static float perNeedle(double single, double multiplier, int count) {
        // Total damage split across the needles and floored at 0; single 6, multiplier 1.5 and
        // count 3 give 3, and a count of 0 is treated as 1.
        return (float) Math.max(0.0D, (single * multiplier) / Math.max(1, count));
    }
}
