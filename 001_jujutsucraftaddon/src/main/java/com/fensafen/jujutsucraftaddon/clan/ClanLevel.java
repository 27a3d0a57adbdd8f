package com.fensafen.jujutsucraftaddon.clan;

/**
 * Clan progression: total accumulated XP maps to a level (1..{@value #MAX_LEVEL}).
 * Purely a function of the stored XP total, so there is no separate level field to
 * keep in sync -- the level is always derived.
 *
 * <h3>Curve</h3>
 * {@code XP_total(L) = 50 * L * (L-1)}, so the XP required between levels grows
 * linearly with level.
 * <pre>
 *   level(total) = max L such that XP_total(L) &lt;= total      (capped at MAX_LEVEL)
 * </pre>
 *
 * <h3>Member cap</h3>
 * {@link #maxMembers(int)} = {@value #BASE_MEMBERS} + {@code level / 2}:
 * L1 -&gt; 20, L10 -&gt; 25, L20 -&gt; 30.
 */
public final class ClanLevel {

    private ClanLevel() {}

    /** The level cap. */
    public static final int MAX_LEVEL = 20;

    /** Base member count used by {@link #maxMembers(int)}. */
    public static final int BASE_MEMBERS = 20;

    // XP sources.
    public static final int XP_PER_KILL = 5;
    public static final int XP_PER_QUEST = 50;
    public static final int XP_PER_DOMAIN = 20;

    /**
     * Total XP required to reach level {@code level} (1..{@value #MAX_LEVEL}).
     * {@code XP_total(L) = 50 * L * (L-1)}, so level 1 is 0.
     */
    public static long totalXpForLevel(int level) {
        if (level <= 1) return 0L;
        long L = Math.min(level, MAX_LEVEL);
        // Examples: L2 needs 100, L3 needs 300 and L20 needs 19,000. Levels above 20 also return
        // 19,000.
        return 50L * L * (L - 1);
    }

    /**
     * Level (1..{@value #MAX_LEVEL}) corresponding to {@code totalXp}. Monotonic in
     * {@code totalXp}.
     */
    public static int levelForXp(long totalXp) {
        if (totalXp <= 0) return 1;
        int level = 1;
        // Example: 250 XP passes 100 to reach level 2, then stops because 250 < 300. Any total of
        // 19,000 or more gives 20.
        while (level < MAX_LEVEL && totalXp >= totalXpForLevel(level + 1)) {
            level++;
        }
        return level;
    }

    /** XP required to advance from {@code level} to {@code level+1} (0 at the cap). */
    public static long xpForNextLevel(int level) {
        if (level >= MAX_LEVEL) return 0L;
        // This equals totalXpForLevel(level+1) - totalXpForLevel(level), since 50L(L+1) - 50L(L-1)
        // = 100L. Level 3 needs 300.
        return 100L * Math.max(1, level);
    }

    /** XP accumulated toward the next level (for a progress bar). */
    public static long xpIntoLevel(long totalXp) {
        int level = levelForXp(totalXp);
        // Example: 250 XP is 150 into level 2, out of 200 needed. At the cap this keeps growing
        // while xpForNextLevel returns 0.
        return Math.max(0L, totalXp - totalXpForLevel(level));
    }

    public static boolean isMaxLevel(int level) {
        return level >= MAX_LEVEL;
    }

    /** Max clan members allowed at a level: 20 + level/2 (L1=20 .. L20=30). */
    public static int maxMembers(int level) {
        int lvl = Math.max(1, Math.min(level, MAX_LEVEL));
        // Integer division: L3 gives 21 and L20 gives 30.
        return BASE_MEMBERS + (lvl / 2);
    }

    // ===== Territory chunk claim limits =====

    /** Max claimable chunks at a level with the default tuning (base 100, +15 per level). */
    public static int maxChunks(int level) {
        return maxChunks(level, 100, 15);
    }

    /**
     * Max claimable chunks at a level with supplied tuning:
     * {@code max(1, base) + max(0, perLevel) * (level - 1)}, with the level clamped to
     * 1..{@value #MAX_LEVEL}.
     */
    public static int maxChunks(int level, int base, int perLevel) {
        int lvl = Math.max(1, Math.min(level, MAX_LEVEL));
        // Default tuning gives 100 at L1 and 100 + 15*19 = 385 at L20. A negative perLevel counts
        // as 0, and a base below 1 counts as 1.
        return Math.max(1, base) + Math.max(0, perLevel) * (lvl - 1);
    }
}
