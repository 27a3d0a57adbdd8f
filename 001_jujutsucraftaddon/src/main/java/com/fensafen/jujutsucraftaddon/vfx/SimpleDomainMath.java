package com.fensafen.jujutsucraftaddon.vfx;

/**
 * Pure math for the "simple" tier of the domain expansion VFX.
 *
 * <p>Everything here is static and Minecraft-free: radius clamping and containment, the
 * expansion/dissolve curves, the turquoise band with its width variation, streaks and wave trains,
 * the outward waves, counter sweeps, incoming-projectile tests, visual caps and the feet-lock
 * breaker.
 */
public final class SimpleDomainMath {
    private SimpleDomainMath() {
    }

    // ── Domain shape ────────────────────────────────────────────────────────────────────────────
    public static final double MIN_RADIUS = 0.5;
    public static final double MAX_RADIUS = 64.0;
    /**
     * 120 ticks, 6 s.
     */
    public static final int DEFAULT_DURATION_TICKS = 20 * 6;

    // ── Lifecycle ───────────────────────────────────────────────────────────────────────────────
    /** Expansion ease-out duration. */
    public static final int EXPANSION_TICKS = 8;
    /** Dissolve duration after the domain stops. */
    public static final int DISSOLVE_TICKS = 8;
    /** Counter arc sweep duration. */
    public static final int COUNTER_SWEEP_TICKS = 3;
    /** Counter trail afterglow after the sweep. */
    public static final int COUNTER_TRAIL_TICKS = 6;
    /** Full lifetime of a counter visual (sweep + trail); kept < 0.5 s. */
    public static final int COUNTER_LIFETIME_TICKS = COUNTER_SWEEP_TICKS + COUNTER_TRAIL_TICKS;
    /** Length of the short hand flash. */
    public static final int HAND_FLASH_TICKS = 2;
    /** Afterglow length after the domain stops. */
    public static final int AFTERGLOW_TICKS = 20;
    /** Barrier impact: full-bright ticks, then the total lifetime. */
    public static final int BARRIER_IMPACT_BRIGHT_TICKS = 2;
    public static final int BARRIER_IMPACT_LIFETIME_TICKS = 10;

    // ── Band (the turquoise wave) ───────────────────────────────────────────────────────────────
    /** Gentle ~2 s brightness pulse. */
    public static final int BAND_PULSE_PERIOD_TICKS = 40;
    /**
     * Wave composition on the live boundary: a primary 3-crest train and a secondary 2-crest train
     * rotating the opposite way.
     */
    public static final int PRIMARY_WAVE_CRESTS = 3;
    public static final int PRIMARY_WAVE_PERIOD_TICKS = 50;
    public static final int SECONDARY_WAVE_CRESTS = 2;
    public static final int SECONDARY_WAVE_PERIOD_TICKS = 80;
    public static final double SECONDARY_WAVE_AMPLITUDE = 0.6;
    /** Full width at half intensity of one crest, in degrees. */
    public static final double WAVE_FWHM_DEGREES = 36.0;
    /** Small per-crest variation so the crests don't look identical. */
    public static final double WAVE_CREST_IDENTITY_VARIATION = 0.02;
    /** Composite-wave brightness peak and ribbon swell. */
    public static final double WAVE_CREST_BRIGHTNESS = 1.9;
    public static final double WAVE_CREST_WIDTH = 1.55;
    /** Outward standing waves: emission cadence, lifetime, max simultaneous, and growth curve. */
    public static final int OUTWARD_WAVE_INTERVAL_TICKS = 30;
    public static final int OUTWARD_WAVE_LIFETIME_TICKS = 90;
    public static final int MAX_OUTWARD_WAVES = 3;
    public static final int OUTWARD_WAVE_SEGMENTS = 48;
    public static final double OUTWARD_WAVE_RADIUS_SCALE = 1.4;
    public static final double OUTWARD_WAVE_CORE_WIDTH = 0.08;
    public static final double OUTWARD_WAVE_START_ALPHA = 0.35;
    /** Ring pulse period. */
    public static final int RING_PULSE_PERIOD_TICKS = 8;
    /** Distant glow pulse, once a second. */
    public static final int DISTANT_GLOW_PERIOD_TICKS = 20;
    /** Fixed segment counts keep the geometry bounded. */
    public static final int BAND_SEGMENTS = 96;
    public static final int COUNTER_SEGMENTS = 24;
    public static final int COUNTER_LOCK_TICKS = 10;

    // ── Visual caps (lag rules) ─────────────────────────────────────────────────────────────────
    public static final int MAX_ACTIVE_DOMAINS = 32;
    public static final int MAX_SCANNED_ENTITIES_PER_DOMAIN = 64;
    public static final int MAX_COUNTERS_PER_SERVER_TICK = 32;
    /**
     * The client cap follows the server domain cap.
     */
    public static final int MAX_CLIENT_DOMAINS = MAX_ACTIVE_DOMAINS;
    public static final int MAX_CLIENT_COUNTERS = 64;
    /** Bounds for tracked test attackers. */
    public static final int MAX_TRACKED_TEST_ATTACKERS = 128;
    public static final int TEST_ATTACKER_LIFETIME_TICKS = 10 * 20;
    public static final double TEST_ATTACKER_CLEANUP_RADIUS = 64.0;
    public static final int RING_SEGMENTS = 72;
    /** World-quad budget per client frame. */
    public static final int MAX_WORLD_QUADS_PER_FRAME = 8192;
    public static final int MAX_RENDERED_DOMAINS = 8;
    public static final int MAX_SCREEN_QUADS_PER_FRAME = 192;
    public static final double FEET_LOCK_DISTANCE = 0.35;

    // ── Angular readability (world-space visuals) ───────────────────────────────────────────────
    /**
     * Minimum on-screen size, in pixels, of world-space bands and ring cores; converted to a world
     * half-width with {@link #minimumWorldHalfWidth}.
     */
    public static final double MIN_WORLD_BAND_PIXELS = 3.0;
    public static final double MIN_RING_CORE_PIXELS = 6.0;

    // ── Boundary readability ────────────────────────────────────────────────────────────────────
    /** Barrier shell base alpha while idle; near-field fade avoids a wall in your face. */
    public static final double BARRIER_IDLE_ALPHA = 0.08;
    public static final double BARRIER_NEAR_FADE_DISTANCE = 1.5;

    // ── Counter arc ─────────────────────────────────────────────────────────────────────────────
    public static final double COUNTER_ARC_RADIUS_SCALE = 1.15;
    public static final double COUNTER_ARC_DEGREES = 170.0;
    public static final double COUNTER_INCLINATION_DEGREES = 20.0;
    /** Height range of the counter arc. */
    public static final double COUNTER_MIN_HEIGHT = 0.5;
    public static final double COUNTER_MAX_HEIGHT = 1.6;
    /** Max half-thickness of the core along the arc path. */
    public static final double COUNTER_MAX_HALF_WIDTH = 0.14;
    /** Max half-thickness of the glow around the core. */
    public static final double COUNTER_GLOW_MAX_HALF_WIDTH = 0.3;
    /** The trail's core width along the path. */
    public static final double COUNTER_TRAIL_WIDTH = 0.02;

    public static final double COUNTER_TRAIL_START_ALPHA = 0.9;
    public static final double COUNTER_HEAD_BRIGHTNESS = 1.6;
    public static final double HAND_FLASH_SIZE = 0.42;
    public static final int HAND_FLASH_RAYS = 5;
    public static final double AFTERGLOW_MAX_ALPHA = 0.18;

    // ── Band shape ──────────────────────────────────────────────────────────────────────────────
    /** Soft turquoise band: half-widths around the live surface (signed distance from the band). */
    public static final double BAND_CORE_HALF_WIDTH = 0.14;
    public static final double BAND_GLOW_HALF_WIDTH = 0.55;
    public static final double BAND_CORE_ALPHA = 0.95;
    public static final double BAND_GLOW_ALPHA = 0.55;
    /** Broad ±15% swell plus a ±7.5% faster ripple: gentle, organic shape motion. */
    public static final double BAND_BROAD_WIDTH_AMPLITUDE = 0.15;
    public static final double BAND_FINE_WIDTH_AMPLITUDE = 0.075;
    /**
     * These equal 1 ∓ (BAND_BROAD_WIDTH_AMPLITUDE + BAND_FINE_WIDTH_AMPLITUDE).
     */
    public static final double BAND_MIN_WIDTH_SCALE = 0.775;
    public static final double BAND_MAX_WIDTH_SCALE = 1.225;
    /** Drift speed bound, in turns per second (clamped). */
    public static final double BAND_MAX_DRIFT_PER_SECOND = 0.02;
    /** Streaks narrow the band down to this factor; 2 or 3 per seed. */
    public static final double BAND_STREAK_MIN_FACTOR = 0.57;
    /** Faint inner seam fading out over a quarter of the radius inward from the band. */
    public static final double BAND_INNER_SEAM_MAX_ALPHA = 0.16;
    public static final double BAND_INNER_SEAM_RADIUS_SCALE = 0.25;

    // ── Radial darkening grade ──────────────────────────────────────────────────────────────────
    /** Darkening applies only within this multiple of the radius. */
    public static final double DARKENING_DISTANCE_FACTOR = 2.5;
    public static final int DARKENING_PEAK_TICK = 3;
    public static final int DARKENING_SETTLE_TICK = 11;
    public static final int DARKENING_DISSOLVE_TICKS = 6;

    // ── Policy ──────────────────────────────────────────────────────────────────────────────────
    public static double clampRadius(double radius) {
        return Math.max(MIN_RADIUS, Math.min(MAX_RADIUS, radius));
    }

    public static boolean inside(double centerX, double centerZ, double radius, double targetX, double targetZ) {
        double dx = targetX - centerX;
        double dz = targetZ - centerZ;
        // Only the horizontal distance matters and the boundary counts as inside; Y is ignored.
        return dx * dx + dz * dz <= radius * radius;
    }

    /**
     * True once the current position moved more than {@link #FEET_LOCK_DISTANCE} blocks
     * horizontally from the origin.
     */
    public static boolean feetLockBroken(double originX, double originZ, double currentX, double currentZ) {
        double dx = currentX - originX;
        double dz = currentZ - originZ;
        // Squared distances avoid sqrt. The test is strict, so exactly 0.35 blocks still counts as
        // locked.
        return dx * dx + dz * dz > FEET_LOCK_DISTANCE * FEET_LOCK_DISTANCE;
    }

    /** Counter spam-gating: a new counter needs its cooldown elapsed. */
    public static boolean counterReady(long now, long nextAllowedTick) {
        // The check is inclusive: a counter is allowed on the tick the cooldown ends.
        return now >= nextAllowedTick;
    }

    /** True when the projectile's horizontal velocity points toward the domain center. */
    public static boolean projectileIncoming(double projectileX, double projectileZ,
                                             double velocityX, double velocityZ,
                                             double centerX, double centerZ) {
        double toCenterX = centerX - projectileX;
        double toCenterZ = centerZ - projectileZ;
        // The small threshold treats stationary, perpendicular or centered projectiles as not
        // incoming. A projectile exactly at the center always yields false.
        return velocityX * toCenterX + velocityZ * toCenterZ > 0.00001;
    }

    // ── Curves ──────────────────────────────────────────────────────────────────────────────────
    /** Ease-out cubic expansion, 0 → 1 over {@link #EXPANSION_TICKS}. */
    public static double expansion(double age) {
        double t = clamp(age / EXPANSION_TICKS, 0.0, 1.0);
        double inverse = 1.0 - t;
        // For example, age 4 gives t = 0.5 and an expansion of 0.875.
        return 1.0 - inverse * inverse * inverse;
    }

    /** Dissolve ramp: 1 at stop, 0 at the removal tick. */
    public static double dissolve(double ageAfterStop) {
        double t = clamp(ageAfterStop / DISSOLVE_TICKS, 0.0, 1.0);
        return 1.0 - t;
    }

    /** Band formation progress, 0 → 1 over {@link #EXPANSION_TICKS}. */
    public static double bandFormationProgress(double age) {
        return clamp(age / EXPANSION_TICKS, 0.0, 1.0);
    }

    /** The band is drawn up to the current formation progress. */
    public static boolean bandFormationVisible(double angularFraction, double age) {
        double fraction = clamp(angularFraction, 0.0, 1.0);
        // The > 0 check keeps fraction 0 hidden at age 0.
        return fraction <= bandFormationProgress(age) && bandFormationProgress(age) > 0.0;
    }

    /** Brightness envelope of the forming head: full at the tip, fading over 0.08 behind it. */
    public static double bandFormationHeadEnvelope(double angularFraction, double formationProgress) {
        double progress = clamp(formationProgress, 0.0, 1.0);
        // The value is 0 before formation starts and once it completes, so the head highlight
        // disappears when the ring closes.
        if (progress <= 0.0 || progress >= 1.0) {
            return 0.0;
        }
        // For example, at progress 0.5 a fraction of 0.46 is 0.04 behind the head, which gives
        // 0.5.
        double distanceBehindHead = progress - clamp(angularFraction, 0.0, 1.0);
        if (distanceBehindHead < 0.0) {
            return 0.0;
        }
        return 1.0 - clamp(distanceBehindHead / 0.08, 0.0, 1.0);
    }

    /** Two-thirds brightness while forming, rising to full at the head; full once formed. */
    public static double bandFormationBrightness(double angularFraction, double formationProgress) {
        double progress = clamp(formationProgress, 0.0, 1.0);
        if (progress >= 1.0) {
            return 1.0;
        }
        return (2.0 + bandFormationHeadEnvelope(angularFraction, progress)) / 3.0;
    }

    public static double bandFormationWidthScale(double angularFraction, double formationProgress) {
        return 1.0 + 0.25 * bandFormationHeadEnvelope(angularFraction, formationProgress);
    }

    /** Seeded width swell of the band, drifting slowly with time. */
    public static double bandWidthScale(long seed, double angle, double tick, double driftPerSecond) {
        double drift = clamp(driftPerSecond, -BAND_MAX_DRIFT_PER_SECOND, BAND_MAX_DRIFT_PER_SECOND);
        // drift is in turns per second, and there are 20 ticks per second.
        double phase = tick * Math.PI * 2.0 * drift / 20.0;
        double seedPhase = seed * 1.7e-05;
        double broad = Math.sin(angle * 2.0 + phase + seedPhase);
        double fine = Math.sin(angle * 5.0 - phase * 0.61 + seedPhase * 1.91);
        // The two sines together reach ±0.225, which is exactly the 0.775..1.225 bounds, so the
        // clamp only guards against changes to the amplitudes.
        return clamp(1.0 + broad * BAND_BROAD_WIDTH_AMPLITUDE + fine * BAND_FINE_WIDTH_AMPLITUDE,
                BAND_MIN_WIDTH_SCALE, BAND_MAX_WIDTH_SCALE);
    }

    public static int bandStreakCount(long seed) {
        return 2 + (int) Math.floorMod(seed, 2L);
    }

    /** Streak center as a fraction of a full turn: evenly spaced, seeded offset and jitter, slow drift. */
    public static double bandStreakCenter(long seed, int index, double tick, double driftPerSecond) {
        int count = bandStreakCount(seed);
        int safeIndex = Math.floorMod(index, count);
        double drift = clamp(driftPerSecond, -BAND_MAX_DRIFT_PER_SECOND, BAND_MAX_DRIFT_PER_SECOND);
        // floorMod keeps the phase in 0..9999/10000, even when seed * 31 overflows or is negative.
        double seedPhase = Math.floorMod(seed * 31L, 10000L) / 10000.0;
        // The jitter is within ±0.11/count and the spacing is 1/count, so two streaks can shift
        // toward each other by at most 0.22/count and never swap order. floorMod keeps negative
        // seeds in range.
        double jitter = (Math.floorMod(seed + safeIndex * 83L, 1001L) / 1000.0 - 0.5) * (0.22 / count);
        // drift is in turns per second. Dividing by 20 converts it to turns per tick, and the 0.4
        // makes streaks drift slower than the width swell.
        return wrapUnit((safeIndex + 0.5) / count + seedPhase + jitter + tick * drift * 0.4 / 20.0);
    }

    /** Width factor near a streak: smoothly narrows to {@link #BAND_STREAK_MIN_FACTOR} at its center. */
    public static double bandStreakFactor(long seed, double angle, double tick, double driftPerSecond) {
        double fraction = wrapUnit(angle / (Math.PI * 2.0));
        double factor = 1.0;
        int count = bandStreakCount(seed);
        for (int index = 0; index < count; index++) {
            double distance = circularDistance(fraction, bandStreakCenter(seed, index, tick, driftPerSecond));
            double reach = 0.035;
            if (distance < reach) {
                double t = distance / reach;
                double smooth = t * t * (3.0 - 2.0 * t);
                // Taking the minimum means overlapping streaks do not compound. At a streak center
                // the factor is 0.57. The reach of 0.035 turn is about 12.6°.
                factor = Math.min(factor, lerp(BAND_STREAK_MIN_FACTOR, 1.0, smooth));
            }
        }
        return factor;
    }

    public static double bandWidthMultiplier(long seed, double angle, double tick, double driftPerSecond) {
        // The range is about 0.44 (0.775 × 0.57) to 1.225.
        return bandWidthScale(seed, angle, tick, driftPerSecond) * bandStreakFactor(seed, angle, tick, driftPerSecond);
    }

    public static double primaryWave(long seed, double angle, double tick) {
        return waveTrain(seed, angle, tick, PRIMARY_WAVE_CRESTS, PRIMARY_WAVE_PERIOD_TICKS, 1.0,
                7640891576956012809L);
    }

    public static double secondaryWave(long seed, double angle, double tick) {
        return waveTrain(seed, angle, tick, SECONDARY_WAVE_CRESTS, SECONDARY_WAVE_PERIOD_TICKS, -1.0,
                -4942790177534073029L);
    }

    public static double primaryWaveCrestAngle(long seed, double tick, int index) {
        return waveCrestAngle(seed, tick, index, PRIMARY_WAVE_CRESTS, PRIMARY_WAVE_PERIOD_TICKS, 1.0,
                7640891576956012809L);
    }

    public static double secondaryWaveCrestAngle(long seed, double tick, int index) {
        return waveCrestAngle(seed, tick, index, SECONDARY_WAVE_CRESTS, SECONDARY_WAVE_PERIOD_TICKS, -1.0,
                -4942790177534073029L);
    }

    /** Combined wave height of both trains, normalized to 0..1. */
    public static double bandWaveHeight(long seed, double angle, double tick) {
        double primary = primaryWave(seed, angle, tick) * 2.0 - 1.0;
        double secondary = secondaryWave(seed, angle, tick) * 2.0 - 1.0;
        // Each train maps to -1..1, so the sum spans ±1.6, and dividing by 3.2 = 2 · (1 + 0.6)
        // maps it onto 0..1. Both trains at their peaks give 1.0. If SECONDARY_WAVE_AMPLITUDE
        // changes, 3.2 must change with it or the clamp will flatten the extremes.
        return clamp(0.5 + (primary + SECONDARY_WAVE_AMPLITUDE * secondary) / 3.2, 0.0, 1.0);
    }

    public static double bandWaveBrightnessMultiplier(double waveHeight) {
        // Height 0 gives 1/1.9 ≈ 0.53 and height 1 gives 1.0, so the multiplier never exceeds 1.
        return (1.0 + (WAVE_CREST_BRIGHTNESS - 1.0) * clamp(waveHeight, 0.0, 1.0)) / WAVE_CREST_BRIGHTNESS;
    }

    public static double bandWaveWidthMultiplier(double waveHeight) {
        // 0.55 equals WAVE_CREST_WIDTH - 1, so height 1 gives a width of 1.55.
        return 1.0 + 0.55 * clamp(waveHeight, 0.0, 1.0);
    }

    /** Mixes the turquoise RGB toward near-white as the wave rises. */
    public static int bandWaveColor(int turquoise, double waveHeight) {
        double mix = clamp(waveHeight, 0.0, 1.0);
        int red = mixChannel(turquoise >> 16 & 0xff, 250, mix);
        int green = mixChannel(turquoise >> 8 & 0xff, 255, mix);
        int blue = mixChannel(turquoise & 0xff, 255, mix);
        // Only the low 24 RGB bits are kept, so the result has no alpha byte. Height 1 gives (250,
        // 255, 255).
        return red << 16 | green << 8 | blue;
    }

    /** Coarse sampling around the circle, refined by a ternary search around the best sample. */
    public static double brightestWaveAngle(long seed, double tick) {
        int samples = 72;
        double step = Math.PI * 2.0 / samples;
        double bestAngle = 0.0;
        double bestValue = Double.NEGATIVE_INFINITY;
        for (int sample = 0; sample < samples; sample++) {
            double angle = sample * step;
            double value = bandWaveHeight(seed, angle, tick);
            if (value > bestValue) {
                bestValue = value;
                bestAngle = angle;
            }
        }
        double left = bestAngle - step;
        double right = bestAngle + step;
        // The window is ±5° around the best sample. Fourteen thirds shrink it to (2/3)^14, about
        // 0.7%, or roughly 0.07°. This assumes the height is unimodal inside the window.
        for (int iteration = 0; iteration < 14; iteration++) {
            double first = left + (right - left) / 3.0;
            double second = right - (right - left) / 3.0;
            if (bandWaveHeight(seed, first, tick) < bandWaveHeight(seed, second, tick)) {
                left = first;
            } else {
                right = second;
            }
        }
        // left can be negative, so the result is wrapped back into [0, 2π).
        return wrapRadians((left + right) * 0.5);
    }

    /** Age of the outward wave in the given slot (0 = newest), or -1 when there is none. */
    public static double outwardWaveAge(double domainAge, int slot, double lastEmissionAge) {
        if (slot < 0 || slot >= MAX_OUTWARD_WAVES || lastEmissionAge < 0.0) {
            return -1.0;
        }
        // Launches fall on multiples of OUTWARD_WAVE_INTERVAL_TICKS, and tick 0 is never one. For
        // example, with lastEmissionAge 95 and domainAge 100, the latest launch is 90, so the
        // slots have ages 10, 40 and 70.
        double latestLaunch = Math.floor(lastEmissionAge / OUTWARD_WAVE_INTERVAL_TICKS) * OUTWARD_WAVE_INTERVAL_TICKS;
        if (latestLaunch < OUTWARD_WAVE_INTERVAL_TICKS) {
            return -1.0;
        }
        double launch = latestLaunch - slot * OUTWARD_WAVE_INTERVAL_TICKS;
        // With a 90-tick lifetime and a 30-tick interval, at most three waves are alive at once,
        // which matches MAX_OUTWARD_WAVES.
        return launch < OUTWARD_WAVE_INTERVAL_TICKS ? -1.0 : domainAge - launch;
    }

    public static boolean outwardWaveVisible(double waveAge) {
        return waveAge >= 0.0 && waveAge < OUTWARD_WAVE_LIFETIME_TICKS;
    }

    public static int outwardWaveActiveCount(double domainAge, double lastEmissionAge) {
        int count = 0;
        for (int slot = 0; slot < MAX_OUTWARD_WAVES; slot++) {
            if (outwardWaveVisible(outwardWaveAge(domainAge, slot, lastEmissionAge))) {
                count++;
            }
        }
        return count;
    }

    public static double outwardWaveRadius(double radius, double waveAge) {
        double progress = clamp(waveAge / OUTWARD_WAVE_LIFETIME_TICKS, 0.0, 1.0);
        return Math.max(0.0, radius) * lerp(1.0, OUTWARD_WAVE_RADIUS_SCALE, progress);
    }

    public static double outwardWaveAlpha(double waveAge) {
        double progress = clamp(waveAge / OUTWARD_WAVE_LIFETIME_TICKS, 0.0, 1.0);
        return OUTWARD_WAVE_START_ALPHA * (1.0 - progress);
    }

    public static double outwardWaveLaunchTick(double domainAge, int slot, double lastEmissionAge) {
        double waveAge = outwardWaveAge(domainAge, slot, lastEmissionAge);
        return waveAge < 0.0 ? -1.0 : domainAge - waveAge;
    }

    /** Brighter around the launch angle (half intensity at 35°), never below 0.18. */
    public static double outwardWaveAngularFactor(double angle, double launchAngle) {
        double phase = angle - launchAngle;
        // The localized term is 1 at the launch angle and 0.5 at ±35°. Near 180° it is about
        // 0.0005, so the factor bottoms out near 0.18. At 35° the result is 0.59.
        double localized = Math.exp(Math.log(0.5) * (1.0 - Math.cos(phase)) / (1.0 - Math.cos(Math.toRadians(35.0))));
        return 0.18 + 0.82 * localized;
    }

    public static double bandCoreAlpha(double signedOffset) {
        return Math.abs(signedOffset) <= BAND_CORE_HALF_WIDTH ? BAND_CORE_ALPHA : 0.0;
    }

    /** Flat glow over the core, fading linearly to zero at {@link #BAND_GLOW_HALF_WIDTH}. */
    public static double bandGlowAlpha(double signedOffset) {
        double distance = Math.abs(signedOffset);
        if (distance <= BAND_CORE_HALF_WIDTH) {
            return BAND_GLOW_ALPHA;
        }
        if (distance >= BAND_GLOW_HALF_WIDTH) {
            return 0.0;
        }
        // For example, an offset of 0.345, halfway between the core and glow edges, gives 0.275.
        return BAND_GLOW_ALPHA * (BAND_GLOW_HALF_WIDTH - distance) / (BAND_GLOW_HALF_WIDTH - BAND_CORE_HALF_WIDTH);
    }

    public static double bandInnerSeamAlpha(double inwardDistance, double radius) {
        double reach = Math.max(0.0, radius) * BAND_INNER_SEAM_RADIUS_SCALE;
        if (inwardDistance < 0.0 || reach <= 0.0 || inwardDistance >= reach) {
            return 0.0;
        }
        // For example, radius 8 gives a reach of 2, and an inward distance of 1 gives 0.08.
        return BAND_INNER_SEAM_MAX_ALPHA * (1.0 - inwardDistance / reach);
    }

    public static double bandPulse(double tick) {
        // The pulse ranges from 0.92 to 1.08.
        return 1.0 + Math.sin(tick * Math.PI * 2.0 / BAND_PULSE_PERIOD_TICKS) * 0.08;
    }

    /** The core fades out over 4 ticks after stop. */
    public static double bandDissolveCore(double ageAfterStop) {
        return 1.0 - clamp(ageAfterStop / 4.0, 0.0, 1.0);
    }

    /** The glow holds for 2 ticks after stop, then fades over 6. */
    public static double bandDissolveGlow(double ageAfterStop) {
        if (ageAfterStop <= 2.0) {
            return 1.0;
        }
        // The glow holds for 2 ticks and fades over 6, ending at tick 8, the same as
        // DISSOLVE_TICKS.
        return 1.0 - clamp((ageAfterStop - 2.0) / 6.0, 0.0, 1.0);
    }

    public static double counterSweepProgress(double age) {
        return clamp(age / COUNTER_SWEEP_TICKS, 0.0, 1.0);
    }

    public static double counterSweepEnvelope(double age) {
        if (age < 0.0 || age >= COUNTER_SWEEP_TICKS) {
            return 0.0;
        }
        return 1.0;
    }

    public static double counterTrailAlpha(double ageAfterSweep) {
        double t = clamp(ageAfterSweep / COUNTER_TRAIL_TICKS, 0.0, 1.0);
        return COUNTER_TRAIL_START_ALPHA * (1.0 - t);
    }

    /** Extra brightness right behind the sweep head, falling off quickly along the path. */
    public static double counterHeadBrightness(double pathProgress, double sweepProgress) {
        // Points ahead of the head clamp to distance 0 and get the full 1.6. The factor of 24
        // makes the boost fade out within 1/24 of the path.
        double distanceBehindHead = Math.max(0.0, sweepProgress - pathProgress);
        double head = 1.0 - clamp(distanceBehindHead * 24.0, 0.0, 1.0);
        return 1.0 + (COUNTER_HEAD_BRIGHTNESS - 1.0) * head;
    }

    public static double handFlashAlpha(double age) {
        if (age < 0.0 || age >= HAND_FLASH_TICKS) {
            return 0.0;
        }
        return 1.0 - age / HAND_FLASH_TICKS;
    }

    /** Full bright first, then a quadratic fade until the end of the impact lifetime. */
    public static double barrierImpactEnvelope(double age) {
        if (age < 0.0 || age >= BARRIER_IMPACT_LIFETIME_TICKS) {
            return 0.0;
        }
        if (age < BARRIER_IMPACT_BRIGHT_TICKS) {
            return 1.0;
        }
        double t = (age - BARRIER_IMPACT_BRIGHT_TICKS) / (BARRIER_IMPACT_LIFETIME_TICKS - BARRIER_IMPACT_BRIGHT_TICKS);
        // For example, age 6 gives t = 0.5 and an envelope of 0.25.
        return (1.0 - t) * (1.0 - t);
    }

    public static double barrierIdleAlpha(double distanceToWall, boolean firstPerson) {
        // Only first-person views fade near the wall.
        if (firstPerson && distanceToWall < BARRIER_NEAR_FADE_DISTANCE) {
            return 0.0;
        }
        return BARRIER_IDLE_ALPHA;
    }

    public static double ringFlicker(long seed, double tick, double strength) {
        double safeStrength = clamp(strength, 0.0, 1.0);
        double seedPhase = seed * 1.7e-05;
        double fast = Math.sin(tick * 1.73 + seedPhase);
        double slow = Math.sin(tick * 0.47 + seedPhase * 1.91);
        // The flicker stays within 1 ± 0.15 · strength.
        return 1.0 + (fast * 0.1 + slow * 0.05) * safeStrength;
    }

    public static double ringPulseProgress(double age) {
        if (age < 0.0) {
            return 0.0;
        }
        // Java's % keeps the sign of the dividend, which is why negative ages are handled above.
        // For example, age 10 gives 0.25.
        return age % RING_PULSE_PERIOD_TICKS / RING_PULSE_PERIOD_TICKS;
    }

    /** Short cos^4 flash at the start of every glow period. */
    public static double distantGlowEnvelope(double age) {
        if (age < 0.0) {
            return 0.0;
        }
        double phase = age % DISTANT_GLOW_PERIOD_TICKS / DISTANT_GLOW_PERIOD_TICKS;
        // cos is positive only within a quarter period on either side of a boundary. The flash
        // therefore spans the last 5 and first 5 ticks around each multiple of 20 and peaks at 1
        // on the multiple.
        double wave = Math.max(0.0, Math.cos(phase * Math.PI * 2.0));
        return wave * wave * wave * wave;
    }

    /** Crescent profile: zero at both ends, {@link #COUNTER_MAX_HALF_WIDTH} in the middle. */
    public static double counterHalfWidth(double progress) {
        double t = clamp(progress, 0.0, 1.0);
        if (t <= 0.0 || t >= 1.0) {
            return 0.0;
        }
        return COUNTER_MAX_HALF_WIDTH * Math.sin(t * Math.PI);
    }

    public static double counterGlowHalfWidth(double progress) {
        // 2.142857… = 0.3 / 0.14, so the glow peaks at COUNTER_GLOW_MAX_HALF_WIDTH.
        return counterHalfWidth(progress) * 2.142857142857143;
    }

    /** Darkening ramps to its peak, settles to a rest level and fades out after stop. */
    public static double darkeningAlpha(double age, double stopAge, double viewerDistance, double radius,
                                        boolean edge, boolean accessibilityEnabled) {
        if (!accessibilityEnabled || radius <= 0.0 || viewerDistance > radius * DARKENING_DISTANCE_FACTOR) {
            return 0.0;
        }
        double peak = edge ? 0.72 : 0.3;
        double rest = edge ? 0.18 : 0.0;
        double active;
        if (age <= DARKENING_PEAK_TICK) {
            active = peak * clamp(age / DARKENING_PEAK_TICK, 0.0, 1.0);
        } else if (age < DARKENING_SETTLE_TICK) {
            // The darkening falls linearly from its peak at tick 3 to its rest level at tick 11.
            // For example, at age 7 an edge gives 0.45.
            active = lerp(peak, rest, (age - DARKENING_PEAK_TICK) / (DARKENING_SETTLE_TICK - DARKENING_PEAK_TICK));
        } else {
            active = rest;
        }
        // A negative stopAge means the domain is still running. After a stop, the darkening fades
        // to 0 over 6 ticks.
        if (stopAge >= 0.0) {
            active *= 1.0 - clamp(stopAge / DARKENING_DISSOLVE_TICKS, 0.0, 1.0);
        }
        return active;
    }

    public static double afterglowAlpha(double ageAfterStop) {
        double t = clamp(ageAfterStop / AFTERGLOW_TICKS, 0.0, 1.0);
        return AFTERGLOW_MAX_ALPHA * (1.0 - t);
    }

    /** Quadratic fade over 6 ticks. */
    public static double cameraEnvelope(double age) {
        if (age < 0.0 || age >= 6.0) {
            return 0.0;
        }
        double t = age / 6.0;
        return (1.0 - t) * (1.0 - t);
    }

    /** World half-width that covers at least {@code minimumPixels} on screen at the given distance. */
    public static double minimumWorldHalfWidth(double cameraDistance, int framebufferHeight, double minimumPixels) {
        double conservativeHalfFovTangent = 1.2;
        // One pixel spans about 2 · d · tan(halfFov) / height in world units, so a half-width of P
        // pixels is P · d · tan / height. A tangent of 1.2 overestimates the width rather than
        // underestimating it. For example, 3 px at 10 blocks on a 1080-pixel screen gives about
        // 0.033. Math.max(1, …) avoids dividing by zero.
        return Math.max(0.0, minimumPixels) * Math.max(0.0, cameraDistance) * conservativeHalfFovTangent
                / Math.max(1, framebufferHeight);
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static double lerp(double from, double to, double progress) {
        return from + (to - from) * progress;
    }

    /** Periodic crest profile (von Mises shape) with a slight per-crest variation, clamped to 0..1. */
    private static double waveTrain(long seed, double angle, double tick, int crestCount, int periodTicks,
                                    double direction, long salt) {
        double crest = waveCrestAngle(seed, tick, 0, crestCount, periodTicks, direction, salt);
        double halfWidth = Math.toRadians(WAVE_FWHM_DEGREES / 2.0);
        // kappa is chosen so the profile drops to exactly 0.5 when the angle is half the FWHM
        // (18°) from a crest, for any crest count. Because cos(crestCount · delta) repeats every
        // 2π/crestCount, crest 0 alone produces all the crests.
        double kappa = Math.log(2.0) / (1.0 - Math.cos(crestCount * halfWidth));
        double profile = Math.exp(kappa * (Math.cos(crestCount * (angle - crest)) - 1.0));
        double delta = angle - crest;
        double identityWave = Math.sin(crestCount * delta);
        // sin² is zero at each crest peak, so peaks stay at 1. cos(delta) differs from crest to
        // crest, so the crests differ by at most 2% between peaks. The clamp keeps the result
        // within 0..1.
        double identity = 1.0 + WAVE_CREST_IDENTITY_VARIATION * identityWave * identityWave * Math.cos(delta);
        return clamp(profile * identity, 0.0, 1.0);
    }

    private static double waveCrestAngle(long seed, double tick, int index, int crestCount, int periodTicks,
                                         double direction, long salt) {
        int safeIndex = Math.floorMod(index, crestCount);
        // direction +1 or -1 sets the rotation sense. The pattern turns once per periodTicks:
        // every 50 ticks for the primary train and every 80 for the secondary.
        double phase = seededPhase(seed, salt) + direction * tick * Math.PI * 2.0 / periodTicks;
        return wrapRadians(phase + safeIndex * Math.PI * 2.0 / crestCount);
    }

    /** SplitMix64-style mix of seed and salt, mapped to an angle in [0, 2π). */
    private static double seededPhase(long seed, long salt) {
        long mixed = seed + salt;
        mixed = (mixed ^ mixed >>> 30) * -4658895280553007687L;
        mixed = (mixed ^ mixed >>> 27) * -7723592293110705685L;
        mixed ^= mixed >>> 31;
        // The top 53 bits times 2^-53 give a unit value in [0, 1), so the angle is always below
        // 2π.
        double unit = (mixed >>> 11) * 1.1102230246251565e-16;
        return unit * Math.PI * 2.0;
    }

    private static int mixChannel(int from, int to, double progress) {
        return (int) Math.round(lerp(from, to, progress));
    }

    private static double wrapUnit(double value) {
        // floor wraps negatives too: -0.25 becomes 0.75.
        return value - Math.floor(value);
    }

    private static double wrapRadians(double value) {
        double full = Math.PI * 2.0;
        return value - Math.floor(value / full) * full;
    }

    /** Distance between two fractions of a turn, the shorter way around. */
    private static double circularDistance(double left, double right) {
        double direct = Math.abs(left - right);
        // Both inputs are expected in [0, 1); the result is at most 0.5.
        return Math.min(direct, 1.0 - direct);
    }
}
