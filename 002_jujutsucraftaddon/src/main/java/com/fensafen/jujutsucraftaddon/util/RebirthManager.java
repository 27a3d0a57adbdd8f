package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Centralized manager for Rebirth mechanics.
 *
 * Rebirth allows players to prestige after reaching level 25 + Awakening,
 * resetting their level and CE but gaining permanent bonuses.
 *
 * Bonus scheme (all values read live from ServerConfigRegistry):
 * - CE Regeneration: +rebirth_ce_regen_bonus per rebirth
 * - Sorcery Damage: +rebirth_dmg_bonus per rebirth
 * - Health: +rebirth_hp_bonus * 80 HP per rebirth
 * - Movement Speed: +rebirth_speed_bonus per rebirth
 *
 * Max rebirth: ServerConfig rebirth_max_level
 * Rebirth cost: ServerConfig "General Settings.rebirth_cost_N" for the cost to reach rebirth N
 */
public final class RebirthManager {

    /**
     * Only static helpers live here, so the private constructor blocks instances.
     */
    private RebirthManager() {
    }

    /** @deprecated Use {@link #getMaxRebirthLevel()} — reads from ServerConfig at runtime. */
    @Deprecated
    public static final int MAX_REBIRTH = 5;

    // Stable UUIDs for rebirth attribute modifiers
    private static final UUID REBIRTH_HEALTH_UUID = UUID.fromString("a7b3c1d0-1234-4567-89ab-cdef01234567");
    /**
     * These UUIDs must stay fixed. Each apply and remove call finds the previous rebirth modifier
     * by UUID, so changing one would leave modifiers added under the old value in place.
     */
    private static final UUID REBIRTH_SPEED_UUID = UUID.fromString("a7b3c1d0-1234-4567-89ab-cdef01234568");
    private static final UUID REBIRTH_DAMAGE_UUID = UUID.fromString("a7b3c1d0-1234-4567-89ab-cdef01234569");

    // ════════════════════════════════════════════════════════════════════════
    // SERVERCONFIG-DRIVEN GETTERS — single source of truth for all balance values
    // ════════════════════════════════════════════════════════════════════════

    /** Max rebirth level from ServerConfig. */
    public static int getMaxRebirthLevel() {
        // This is read on every call rather than cached, so every capped getter below follows the
        // current config value.
        return ServerConfigRegistry.getInt("General Settings.rebirth_max_level");
    }

    /** CE regen multiplier at the given rebirth level. */
    public static float getCERegenMultiplier(int level) {
        double bonus = ServerConfigRegistry.getDouble("General Settings.rebirth_ce_regen_bonus");
        // The level is capped at the max. With bonus 0.1 and max 5, level 3 gives 1.3 and level 8
        // gives 1.5.
        return (float) (1.0 + Math.min(level, getMaxRebirthLevel()) * bonus);
    }

    /**
     * Sorcery damage bonus at the given rebirth level: rebirth_dmg_bonus per level,
     * capped at the max rebirth level.
     *
     * @param level the player's rebirth level (0 = no bonus)
     * @return the bonus for this level
     */
    public static float getDamageBonus(int level) {
        // Level 0 or below returns 0 before any config read.
        if (level <= 0)
            return 0f;
        double bonusPerLevel = ServerConfigRegistry.getDouble("General Settings.rebirth_dmg_bonus");
        return (float) (Math.min(level, getMaxRebirthLevel()) * bonusPerLevel);
    }

    /**
     * @deprecated Use {@link #getDamageBonus(int)}.
     */
    @Deprecated
    public static float getDamageMultiplier(int level) {
        // This is the bonus shifted to a multiplier, e.g. a 0.3 bonus gives 1.3.
        return 1.0f + getDamageBonus(level);
    }

    /** Extra health from rebirth level (HP units, not config). */
    public static int getExtraHealth(int level) {
        double bonusPerLevel = ServerConfigRegistry.getDouble("General Settings.rebirth_hp_bonus");
        // We scale linearly: bonusPerLevel × 80 HP per rebirth level
        int healthPerLevel = (int) (bonusPerLevel * 80);
        // The per-level HP is truncated to an int before scaling. Bonus 0.05 gives 4 HP per level,
        // so level 3 gives 12. Bonus 0.01 gives 0.8, which truncates to 0 HP at every level.
        return Math.min(level, getMaxRebirthLevel()) * healthPerLevel;
    }

    /** Speed bonus at rebirth level (additive). */
    public static double getSpeedBonus(int level) {
        double bonusPerLevel = ServerConfigRegistry.getDouble("General Settings.rebirth_speed_bonus");
        // The result is added straight onto movement speed. Bonus 0.02 at level 3 adds 0.06.
        return Math.min(level, getMaxRebirthLevel()) * bonusPerLevel;
    }

    /**
     * Number of speed increments the given rebirth level grants.
     */
    public static int getSpeedBonusLevel(int rebirthLevel) {
        double speedBonus = getSpeedBonus(rebirthLevel);
        if (speedBonus <= 0)
            return 0;
        double baseIncrement = ServerConfigRegistry.getDouble("General Settings.rebirth_speed_bonus");
        // This is the capped level expressed as increments. Rounding absorbs float error: 3 × 0.1
        // = 0.30000000000000004, divided by 0.1 gives 3.0000000000000004, which rounds to 3.
        return (int) Math.round(speedBonus / baseIncrement);
    }

    // ════════════════════════════════════════════════════════════════════════
    // DISPLAY HELPERS
    // ════════════════════════════════════════════════════════════════════════

    // Rebirth 1-3 = normal name, Rebirth 4+ = golden name, Rebirth 5 = star prefix + gold
    public static boolean hasGoldenName(int rebirthLevel) {
        // These tiers are fixed at 4 and 5 and do not follow rebirth_max_level. A max below 4
        // means no player reaches them, and a max above 5 adds no further tier.
        return rebirthLevel >= 4;
    }

    public static boolean hasStarPrefix(int rebirthLevel) {
        return rebirthLevel >= 5;
    }

    // ════════════════════════════════════════════════════════════════════════
    // GATING & LOGIC
    // ════════════════════════════════════════════════════════════════════════

    /**
     * Returns the cursed point cost for the next rebirth from current level.
     * Reads costs from ServerConfig: "General Settings.rebirth_cost_N" is the cost to reach rebirth N.
     * Returns Integer.MAX_VALUE if at max rebirth.
     *
     * @param currentLevel the player's current rebirth level (0-indexed)
     * @return cursed point cost for next rebirth
     */
    public static int getRebirthCost(int currentLevel) {
        // Negative and maxed levels get Integer.MAX_VALUE, so any points check against it fails
        // unless the player holds exactly MAX_VALUE.
        if (currentLevel < 0 || currentLevel >= getMaxRebirthLevel())
            return Integer.MAX_VALUE;
        // The cost is keyed by the target level: current level 0 reads rebirth_cost_1.
        String key = "General Settings.rebirth_cost_" + (currentLevel + 1);
        return ServerConfigRegistry.getInt(key);
    }

    /**
     * @deprecated Always returns false.
     */
    @Deprecated
    public static boolean isPowerLevelDisabled(ServerPlayer player) {
        return false;
    }

    /**
     * Check if a player is eligible to perform rebirth.
     *
     * Requirements:
     * 1. Rebirth level < getMaxRebirthLevel() (not already maxed)
     * 2. PlayerLevel >= 25 (JJKC capability)
     * 3. AwakeningUnlocked == true
     * 4. cursedPoints >= getRebirthCost(currentLevel)
     * 5. Completed quest for the next rebirth level
     *
     * @param player The player to check
     * @return true if rebirth is allowed
     */
    public static boolean canRebirth(ServerPlayer player) {
        // Check existing rebirth level
        JujutsucraftaddonModVariables.PlayerVariables addon = player
                .getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        // A missing capability is judged against a freshly built default instance rather than
        // rejected outright.
        if (addon.rebirthLevel >= getMaxRebirthLevel())
            return false;

        // Check level requirement (must be level 25+)
        JujutsucraftModVariables.PlayerVariables jjc = player
                .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables());
        if (jjc.PlayerLevel < 25)
            return false;

        // Check awakening requirement
        if (!addon.AwakeningUnlocked)
            return false;

        // Check cursed points requirement
        int cost = getRebirthCost(addon.rebirthLevel);
        // This relies on the MAX_VALUE sentinel from getRebirthCost for out-of-range levels.
        if (addon.cursedPoints < cost)
            return false;

        // Check quest completion requirement
        if (!hasCompletedQuest(addon))
            return false;

        return true;
    }

    /**
     * Check if the player has completed the quest required for their next rebirth.
     *
     * @param addon The player's addon capability
     * @return true if the player meets the quest requirement (or if no quest is configured)
     */
    public static boolean hasCompletedQuest(JujutsucraftaddonModVariables.PlayerVariables addon) {
        RebirthQuestConfig.QuestRequirement quest = RebirthQuestConfig.getQuestForNextLevel(addon.rebirthLevel);
        if (quest == null)
            return true; // no quest configured for this level = auto-complete

        // Progress is stored per stat key, not per rebirth level. Counts earned toward an earlier
        // quest with the same key still count here unless progress was reset.
        Map<String, Integer> progress = parseQuestProgress(addon.rebirthQuestProgress);
        int current = progress.getOrDefault(quest.key, 0);
        // An amount of 0 or less is always satisfied.
        return current >= quest.amount;
    }

    /**
     * Get the quest description for the player's next rebirth.
     *
     * @param currentLevel The player's current rebirth level
     * @return A human-readable quest description, or null if no quest is configured
     */
    public static String getQuestDescription(int currentLevel) {
        RebirthQuestConfig.QuestRequirement quest = RebirthQuestConfig.getQuestForNextLevel(currentLevel);
        if (quest == null)
            return null;
        // For example "BlackFlash: 10" (the stat key and required count).
        return quest.key + ": " + quest.amount;
    }

    /**
     * Get a specific quest progress value from the capability.
     *
     * @param addon The player's addon capability
     * @param key   The quest stat key to look up
     * @return The current progress count, or 0 if not tracked
     */
    public static int getQuestProgress(JujutsucraftaddonModVariables.PlayerVariables addon, String key) {
        Map<String, Integer> progress = parseQuestProgress(addon.rebirthQuestProgress);
        return progress.getOrDefault(key, 0);
    }

    /**
     * Set a quest progress value in the capability and sync to client.
     *
     * @param player The server player
     * @param key    The quest stat key
     * @param value  The new progress value
     */
    public static void setQuestProgress(ServerPlayer player, String key, int value) {
        player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .ifPresent(capability -> {
                    JujutsucraftaddonModVariables.PlayerVariables cap = (JujutsucraftaddonModVariables.PlayerVariables) capability;
                    Map<String, Integer> progress = parseQuestProgress(cap.rebirthQuestProgress);
                    // A non-positive value drops the key. Reads treat a missing key as 0, so the
                    // result is the same while keeping the stored string short.
                    if (value <= 0) {
                        progress.remove(key);
                    } else {
                        progress.put(key, value);
                    }
                    cap.rebirthQuestProgress = serializeQuestProgress(progress);
                    // Syncs only after the serialized string is written back, so the client never
                    // sees a half-updated map.
                    cap.syncPlayerVariables(player);
                });
    }

    /**
     * Increment a quest progress value by 1 in the capability and sync to client.
     * Only increments if the player's current quest matches the given key.
     *
     * @param player The server player
     * @param key    The quest stat key to increment
     */
    public static void incrementQuestProgress(ServerPlayer player, String key) {
        player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .ifPresent(capability -> {
                    JujutsucraftaddonModVariables.PlayerVariables cap = (JujutsucraftaddonModVariables.PlayerVariables) capability;
                    RebirthQuestConfig.QuestRequirement quest = RebirthQuestConfig.getQuestForNextLevel(cap.rebirthLevel);
                    // Stats that are not the current next-level quest are not recorded at all. No
                    // quest configured means nothing is counted.
                    if (quest == null || !quest.key.equals(key))
                        return;

                    Map<String, Integer> progress = parseQuestProgress(cap.rebirthQuestProgress);
                    int current = progress.getOrDefault(key, 0);
                    // Progress stops at the required amount, so extra completions never push it
                    // higher.
                    if (current >= quest.amount)
                        return;
                    progress.put(key, current + 1);
                    cap.rebirthQuestProgress = serializeQuestProgress(progress);
                    cap.syncPlayerVariables(player);
                });
    }

    /**
     * Reset all quest progress for a server player.
     */
    public static void resetQuestProgress(ServerPlayer player) {
        player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .ifPresent(capability -> {
                    JujutsucraftaddonModVariables.PlayerVariables cap = (JujutsucraftaddonModVariables.PlayerVariables) capability;
                    // An empty string parses back to an empty map.
                    cap.rebirthQuestProgress = "";
                    cap.syncPlayerVariables(player);
                });
    }

    // ════════════════════════════════════════════════════════════════════════
    // QUEST PROGRESS SERIALIZATION (key=value,key=value format)
    // ════════════════════════════════════════════════════════════════════════

    public static Map<String, Integer> parseQuestProgress(String raw) {
        Map<String, Integer> map = new HashMap<>();
        // A null or empty string means no progress at all.
        if (raw == null || raw.isEmpty())
            return map;
        // Format is "key=value,key=value". Keys containing ',' or '=' cannot round-trip.
        for (String entry : raw.split(",")) {
            String[] parts = entry.split("=", 2);
            // Entries without '=' are skipped. With limit 2, only the first '=' splits the entry.
            if (parts.length == 2) {
                try {
                    // If a key appears twice, the later value wins. Non-numeric values are dropped
                    // silently.
                    map.put(parts[0].trim(), Integer.parseInt(parts[1].trim()));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return map;
    }

    public static String serializeQuestProgress(Map<String, Integer> map) {
        // An empty map gives "", which parseQuestProgress reads back as empty.
        if (map.isEmpty())
            return "";
        StringBuilder sb = new StringBuilder();
        // HashMap order is unspecified, so the string's entry order may change between saves.
        // Parsing does not depend on it.
        for (Map.Entry<String, Integer> entry : map.entrySet()) {
            if (sb.length() > 0)
                sb.append(",");
            sb.append(entry.getKey()).append("=").append(entry.getValue());
        }
        return sb.toString();
    }

    /**
     * Perform the rebirth on the given player.
     * This handles all state resets and bonus applications.
     *
     * @param player The player performing rebirth
     * @return true if rebirth was successful
     */
    public static boolean performRebirth(ServerPlayer player) {
        // The lambda cannot assign a local, so the flag carries the result out. It stays false if
        // the capability is absent or a check returns early.
        AtomicBoolean success = new AtomicBoolean(false);

        player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .ifPresent(capability -> {
                    JujutsucraftaddonModVariables.PlayerVariables addon = (JujutsucraftaddonModVariables.PlayerVariables) capability;

                    // Double check eligibility
                    if (addon.rebirthLevel >= getMaxRebirthLevel())
                        return;

                    // The cost must be read before the increment below, because it is keyed by the
                    // level being left.
                    int cost = getRebirthCost(addon.rebirthLevel);
                    if (addon.cursedPoints < cost)
                        return;

                    // Deduct cursed points
                    addon.cursedPoints -= cost;

                    // Increment rebirth level
                    addon.rebirthLevel++;
                    // Bonuses and the message use the level after the increment.
                    int newLevel = addon.rebirthLevel;

                    // Reset CE (starts at 100 again)
                    addon.CE = 100.0;
                    addon.CECap = 100.0;

                    // Reset technique mastery
                    addon.Mastery = 0.0;
                    addon.TechniqueMastery = 0.0;
                    // These fields are zeroed along with mastery; only CE and CECap restart at
                    // 100.
                    addon.HPCap = 0.0;
                    addon.Output = 0.0;
                    addon.OutputLevel = 0.0;

                    // Sync addon capability using the standard API
                    addon.syncPlayerVariables(player);

                    // Reset JJKC state (level to 0, cursepower to base)
                    player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                            .ifPresent(jjcCapability -> {
                                JujutsucraftModVariables.PlayerVariables jjc = (JujutsucraftModVariables.PlayerVariables) jjcCapability;
                                jjc.PlayerLevel = 0.0;
                                jjc.PlayerCursePower = 100.0; // Base sorcery power
                                // Each capability syncs itself. The addon data was synced above,
                                // before this reset.
                                jjc.syncPlayerVariables(player);
                            });

                    // Apply permanent bonuses
                    applyAllRebirthBonuses(player, newLevel);

                    // Send success message
                    String stars = "\u2605".repeat(newLevel);
                    // The stars repeat once per new level, e.g. three on each side at rebirth 3.
                    // The § codes make the line gold and bold.
                    player.m_5661_(
                            Component.m_237113_("\u00A76\u00A7l" + stars + " REBIRTH " + newLevel + " " + stars),
                            false);
                    player.m_5661_(
                            Component.m_237113_(
                                    "\u00A7aYour power has been reset. Permanent bonuses applied!"),
                            false);

                    // This is reached only after the deduction, resets, bonuses and messages have
                    // all run.
                    success.set(true);
                });

        return success.get();
    }

    /**
     * Set the rebirth level for a player, clamped to 0..max.
     * Clears all existing rebirth attribute modifiers before applying fresh bonuses.
     *
     * @param player      The player
     * @param rebirthLevel The new rebirth level
     */
    public static void setRebirthLevel(ServerPlayer player, int rebirthLevel) {
        player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .ifPresent(capability -> {
                    JujutsucraftaddonModVariables.PlayerVariables cap = (JujutsucraftaddonModVariables.PlayerVariables) capability;
                    // The level is clamped to the range 0 to max, e.g. -2 becomes 0 and 99 becomes
                    // the max. Bonuses are recomputed from the clamped value.
                    cap.rebirthLevel = Math.max(0, Math.min(getMaxRebirthLevel(), rebirthLevel));

                    // Apply all rebirth bonuses immediately
                    applyAllRebirthBonuses(player, cap.rebirthLevel);

                    // Sync
                    cap.syncPlayerVariables(player);
                });
    }

    // ════════════════════════════════════════════════════════════════════════
    // BONUS APPLICATION
    // ════════════════════════════════════════════════════════════════════════

    /**
     * Apply all rebirth-scaled attribute bonuses to the given entity.
     * Sets health, movement speed, and attack damage modifiers.
     *
     * @param entity      The living entity to apply bonuses to
     * @param rebirthLevel The rebirth level to base bonuses on
     */
    public static void applyAllRebirthBonuses(LivingEntity entity, int rebirthLevel) {
        // A null entity is ignored. The three helpers each replace their own modifier, so they can
        // run in any order.
        if (entity == null)
            return;
        applyHealthBonus(entity, rebirthLevel);
        applySpeedBonus(entity, rebirthLevel);
        applyDamageBonus(entity, rebirthLevel);
    }

    /**
     * Apply all rebirth bonuses, reading the rebirth level from the entity's capability.
     *
     * @param entity The living entity
     */
    public static void applyAllRebirthBonuses(LivingEntity entity) {
        if (entity == null)
            return;
        // An entity without the capability counts as level 0. Every bonus is then 0, so any
        // existing rebirth modifiers are removed and none are added.
        int level = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .map(cap -> ((JujutsucraftaddonModVariables.PlayerVariables) cap).rebirthLevel)
                .orElse(0);
        applyAllRebirthBonuses(entity, level);
    }

    /**
     * Remove all rebirth attribute modifiers from the entity.
     *
     * @param entity The living entity to strip modifiers from
     */
    public static void removeAllRebirthBonuses(LivingEntity entity) {
        if (entity == null)
            return;
        // These are the same attributes and UUIDs the apply helpers use, so this undoes exactly
        // what they add.
        removeModifier(entity, Attributes.f_22276_, REBIRTH_HEALTH_UUID);
        removeModifier(entity, Attributes.f_22279_, REBIRTH_SPEED_UUID);
        removeModifier(entity, Attributes.f_22281_, REBIRTH_DAMAGE_UUID);
    }

    // ── Internal attribute helpers ─────────────────────────────────────────

    /** Sets (or re-sets) the MAX_HEALTH modifier for the given rebirth level. */
    private static void applyHealthBonus(LivingEntity entity, int rebirthLevel) {
        AttributeInstance attr = entity.m_21051_(Attributes.f_22276_);
        if (attr == null) return;
        // The old modifier is dropped first, so repeated calls replace the bonus instead of
        // stacking, and a zero-bonus level leaves none behind.
        attr.m_22120_(REBIRTH_HEALTH_UUID);
        int extraHP = getExtraHealth(rebirthLevel);
        // A zero or negative total adds no modifier.
        if (extraHP > 0) {
            attr.m_22125_(new AttributeModifier(REBIRTH_HEALTH_UUID, "Rebirth Health Bonus",
                    extraHP, AttributeModifier.Operation.ADDITION));
        }
    }

    /** Sets (or re-sets) the MOVEMENT_SPEED modifier for the given rebirth level. */
    private static void applySpeedBonus(LivingEntity entity, int rebirthLevel) {
        AttributeInstance attr = entity.m_21051_(Attributes.f_22279_);
        if (attr == null) return;
        attr.m_22120_(REBIRTH_SPEED_UUID);
        double speedAdd = getSpeedBonus(rebirthLevel);
        if (speedAdd > 0) {
            attr.m_22125_(new AttributeModifier(REBIRTH_SPEED_UUID, "Rebirth Speed Bonus",
                    speedAdd, AttributeModifier.Operation.ADDITION));
        }
    }

    /** Sets (or re-sets) the ATTACK_DAMAGE modifier for the given rebirth level. */
    private static void applyDamageBonus(LivingEntity entity, int rebirthLevel) {
        AttributeInstance attr = entity.m_21051_(Attributes.f_22281_);
        if (attr == null) return;
        attr.m_22120_(REBIRTH_DAMAGE_UUID);
        float dmgBonus = getDamageBonus(rebirthLevel);
        if (dmgBonus > 0) {
            // MULTIPLY_BASE scales the base value. A 0.1 per-level bonus at level 3 gives 0.3,
            // adding 30% of base damage.
            attr.m_22125_(new AttributeModifier(REBIRTH_DAMAGE_UUID, "Rebirth Damage Bonus",
                    dmgBonus, AttributeModifier.Operation.MULTIPLY_BASE));
        }
    }

    /** Safe modifier removal helper — null-checks the attribute instance first. */
    private static void removeModifier(LivingEntity entity,
            Attribute attribute, UUID uuid) {
        AttributeInstance inst = entity.m_21051_(attribute);
        if (inst != null) {
            // An entity lacking this attribute is skipped silently.
            inst.m_22120_(uuid);
        }
    }
}
