package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;

/**
 * Fame-based leveling system.
 * Calculates player level based on accumulated fame.
 */
public final class FameLevelSystem {

    /** Absolute cap on the configured maximum level. */
    public static final int HARD_LEVEL_CAP = 25;

    private FameLevelSystem() {}

    /**
     * Check if fame-based leveling is enabled
     */
    public static boolean isEnabled() {
        return ServerConfigRegistry.getBool("General Settings.fame_leveling_enabled");
    }

    /**
     * Get the maximum level based on fame leveling cap
     */
    public static int getMaxLevel() {
        int cfg = ServerConfigRegistry.getInt("General Settings.fame_leveling_max_level");
        // Configured values above 25 are cut to 25. Lower values are used as given.
        return Math.min(cfg, HARD_LEVEL_CAP);
    }

    /**
     * Get the fame required per level
     */
    public static int getFamePerLevel() {
        // This is at least 1, so the division in calculateLevel never divides by zero.
        return Math.max(1, ServerConfigRegistry.getInt("General Settings.fame_per_level"));
    }

    /**
     * Calculate player level based on current fame
     */
    public static int calculateLevel(double fame) {
        // Zero or negative fame is always level 0.
        if (fame <= 0) return 0;
        // Division truncates. Example: 100 fame per level and 250 fame gives level 2, then capped
        // at getMaxLevel.
        int level = (int) (fame / getFamePerLevel());
        return Math.min(level, getMaxLevel());
    }

    /**
     * Calculate the fame needed for a specific level
     */
    public static int getFameForLevel(int level) {
        // No cap is applied here. Example: level 3 at 100 per level gives 300.
        return level * getFamePerLevel();
    }

    /**
     * Update player level based on fame
     */
    public static void updatePlayerLevel(ServerPlayer player) {
        if (!isEnabled()) return;
        // The game rule turns updates off even when the config enables fame leveling.
        if (player.m_9236_().m_6106_().m_5470_().m_46207_(JujutsucraftaddonModGameRules.JJKU_DISABLE_FAME_LEVEL)) return;

        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(given -> {
            var jjc = (JujutsucraftModVariables.PlayerVariables) given;
            int newLevel = calculateLevel(jjc.PlayerFame);
            // PlayerLevel is truncated for the comparison. The capability is synced only when the
            // level actually changes.
            int currentLevel = (int) jjc.PlayerLevel;

            if (currentLevel != newLevel) {
                // Update level
                jjc.PlayerLevel = newLevel;

                // Sync to client
                jjc.syncPlayerVariables(player);
            }
        });
    }

    /**
     * Get formatted level display with level-up progress
     */
    public static String getLevelDisplay(double fame) {
        int level = calculateLevel(fame);
        int maxLevel = getMaxLevel();

        // Example: fame 250, 100 per level, max 25 gives "Lv. 2 (Fame: 250/300)".
        if (level >= maxLevel) {
            return "Lv. " + level + " (MAX)";
        }

        int nextLevelFame = getFameForLevel(level + 1);
        return "Lv. " + level + " (Fame: " + (int) fame + "/" + nextLevelFame + ")";
    }
}
