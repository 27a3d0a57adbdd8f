package com.fensafen.jujutsucraftaddon.client.boss;

/** Pure timing and budget helpers shared by the boss presentation effects. */
public final class BossPresentationMath {
    public static final int INTRO_TICKS = 18;
    public static final int INTRO_INTERVAL_TICKS = 120;
    public static final int FRESH_ARENA_TICKS = 3;
    public static final int MAX_BOSS_LENSES = 2;

    private BossPresentationMath() {
    }

    public static double unit(double value) {
        return Double.isFinite(value) ? Math.max(0.0D, Math.min(1.0D, value)) : 0.0D;
    }

    /** Fast domain expansion followed by a smooth release, zero outside the intro window. */
    public static double introPulse(double age) {
        // Zero at age 0 and from INTRO_TICKS on; non-finite ages also give 0.
        if (!Double.isFinite(age) || age <= 0.0D || age >= INTRO_TICKS) {
            return 0.0D;
        }
        // The attack ramps over ticks 0 to 4 and the release over ticks 7 to 18. At age 12.5 the
        // release is 1 - smooth(0.5) = 0.5.
        double attack = smooth(unit(age / 4.0D));
        double release = 1.0D - smooth(unit((age - 7.0D) / 11.0D));
        return attack * release;
    }

    public static boolean freshOpening(double age, long now, long nextAllowedAt) {
        // Fresh means within the first 3 ticks of visual age and at or after the cooldown time.
        return Double.isFinite(age) && age >= 0.0D && age <= FRESH_ARENA_TICKS && now >= nextAllowedAt;
    }

    /** Non-boss visual sources keep priority; bosses may retain only two spare slots. */
    public static int bossLensSlots(int existingSources, int totalCapacity) {
        // With capacity 8 and 7 existing sources this gives 1. A negative count is treated as 0.
        return Math.max(0, Math.min(MAX_BOSS_LENSES, totalCapacity - Math.max(0, existingSources)));
    }

    private static double smooth(double value) {
        // Smoothstep: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with flat ends.
        return value * value * (3.0D - 2.0D * value);
    }
}
