package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * Rebirth requirements, costs, stat bonuses and the reset itself. All per-player state lives in
 * the two player capabilities, and this class stores none of it.
 */
public final class RebirthManager {
    /**
     * FAME_THRESHOLDS and BLACK_FLASH_THRESHOLDS hold exactly this many entries, and
     * getMaxRebirthLevel never returns more.
     */
    public static final int MAX_REBIRTH_LEVEL = 7;

    /** Fixed UUIDs for rebirth stat modifiers. */
    private static final java.util.UUID REBIRTH_HEALTH_UUID =
            java.util.UUID.fromString("a7b3c1d0-1234-4567-89ab-cdef01234567");

    /**
     * This class only ever removes this modifier, never adds it, so any damage modifier left under
     * it is cleared on every apply.
     */
    private static final java.util.UUID REBIRTH_DAMAGE_UUID =
            java.util.UUID.fromString("a7b3c1d0-1234-4567-89ab-cdef01234569");

    /**
     * Fixed UUIDs let each bonus be found and replaced on later calls.
     */
    private static final java.util.UUID REBIRTH_ARMOR_UUID =
            java.util.UUID.fromString("a7b3c1d0-1234-4567-89ab-cdef01234570");

    private static final java.util.UUID REBIRTH_ARMOR_TOUGHNESS_UUID =
            java.util.UUID.fromString("a7b3c1d0-1234-4567-89ab-cdef01234571");

    private static final java.util.UUID REBIRTH_KNOCKBACK_RESISTANCE_UUID =
            java.util.UUID.fromString("a7b3c1d0-1234-4567-89ab-cdef01234572");

    /** JJK Black Flash advancement — one of the two rebirth gates. */
    public static final net.minecraft.resources.ResourceLocation ADV_BLACK_FLASH =
            new net.minecraft.resources.ResourceLocation("jujutsucraft", "black_flash");

    /**
     * Rank advancement chain. Rank index i is unlocked by rebirth i (capped at the
     * configured maximum), and rank index N-1 is the gate for rebirth N.
     */
    private static final net.minecraft.resources.ResourceLocation[] RANKS = {
            new net.minecraft.resources.ResourceLocation("jujutsucraft", "sorcerer_grade_special"),
            new net.minecraft.resources.ResourceLocation("jujutsucraftaddon", "special_grade_one"),
            new net.minecraft.resources.ResourceLocation("jujutsucraftaddon", "strong_sorcerer_grade"),
            new net.minecraft.resources.ResourceLocation("jujutsucraftaddon", "sorcerer_strongest_of_modern"),
            new net.minecraft.resources.ResourceLocation("jujutsucraftaddon", "sorcerer_strongest_of_history"),
            new net.minecraft.resources.ResourceLocation("jujutsucraftaddon", "grade_wu"),
            new net.minecraft.resources.ResourceLocation("jujutsucraftaddon", "grade_ryomen_sage"),
            new net.minecraft.resources.ResourceLocation("jujutsucraftaddon", "grade_yin_yang"),
    };
    /**
     * RANKS, RANK_NAMES, RANK_CURSED_LEVEL and RANK_STRENGTH_AMP are read with the same clamped
     * index, so all four must keep the same length and order.
     */
    private static final String[] RANK_NAMES = {
            "Special Grade", "Special Grade One", "Famous Special Grade",
            "Strongest Modern Sorcerer", "Strongest Sorcerer of History",
            "Grade Wu", "Grade Ryomen Sage", "Grade Yin Yang",
    };
    /** Cursed Level needed per rank, scaled by the system upgrade difficulty. */
    private static final int[] RANK_CURSED_LEVEL = {
            0, 2400, 4800, 9600, 20000, 30000, 40000, 50000,
    };
    /** Strength amplifier per rank index. */
    private static final int[] RANK_STRENGTH_AMP = {
            -1, 21, 23, 25, 27, 28, 30, 32,
    };

    /** Holding this advancement blocks an old-mode rebirth. */
    public static final net.minecraft.resources.ResourceLocation ADV_GRADE_YIN_YANG =
            new net.minecraft.resources.ResourceLocation("jujutsucraftaddon", "grade_yin_yang");

    /**
     * Per-rebirth requirements: Fame, Black Flashes, Skill Points — and the rank
     * gate, which is just the next step of {@link #RANKS} (see {@link #getRankGate}).
     */
    /** Rebirth N needs TOTAL Fame of at least {@code FAME_THRESHOLDS[N-1]}. */
    private static final int[] FAME_THRESHOLDS = {30000, 60000, 90000, 120000, 150000, 180000, 210000};

    /**
     * Black Flashes required during the current rebirth cycle. The count is not
     * checked for rebirth 1.
     */
    private static final int[] BLACK_FLASH_THRESHOLDS = {1, 10, 20, 35, 50, 75, 100};

    /** Quest key for the per-cycle Black Flash count. */
    public static final String KEY_REBIRTH_BLACK_FLASH = "BlackFlash";

    /** Base Cursed Level for an old-mode rebirth, before difficulty scaling. */
    public static final int OLD_REBIRTH_CURSEDLEVEL_BASE = 30000;

    /**
     * Compared against ResourceLocation.toString(), so entries must be full namespace:path ids.
     * These are never revoked.
     */
    private static final java.util.Set<String> KEEP_ON_REBIRTH = java.util.Set.of(
            "jujutsucraft:start_jujutsu_craft",
            "jujutsucraft:advancement_select_technique",
            "jujutsucraftaddon:welcome_to_jujutsu_plus",
            "jujutsucraftaddon:extension_technique"
    );

    /**
     * Static helpers only; no instances.
     */
    private RebirthManager() {}

    public static int getRebirthCost(int rebirthLevel) {
        int next = rebirthLevel + 1;
        // Out of range, which includes being at level 7, the cost is 0. canRebirth treats 0 as no
        // Skill Point requirement.
        if (next < 1 || next > MAX_REBIRTH_LEVEL) return 0;
        return ServerConfigRegistry.getInt("General Settings.rebirth_cost_" + next);
    }

    /** Serializes the current per-rebirth costs as a comma-separated list. */
    public static String rebirthCostMirrorValue() {
        StringBuilder sb = new StringBuilder();
        // Entry i is the cost of going from rebirth i to i+1, so there are seven entries and index
        // 0 prices the first rebirth.
        for (int lvl = 0; lvl < MAX_REBIRTH_LEVEL; lvl++) {
            if (lvl > 0) sb.append(',');
            sb.append(getRebirthCost(lvl));
        }
        return sb.toString();
    }

    /**
     * Reads {@code currentLevel}'s cost from a comma-separated mirror value.
     * Falls back to the config value when the string is missing or malformed.
     */
    public static int getRebirthCostFromMirror(String mirrorValue, int currentLevel) {
        if (mirrorValue == null || mirrorValue.isEmpty()) return getRebirthCost(currentLevel);
        String[] parts = mirrorValue.split(",");
        // currentLevel indexes the same way rebirthCostMirrorValue writes. A negative index or one
        // past the end falls back to config.
        if (currentLevel < 0 || currentLevel >= parts.length) return getRebirthCost(currentLevel);
        try {
            // Whitespace around an entry is allowed; a non-number falls back to config.
            return Integer.parseInt(parts[currentLevel].trim());
        } catch (NumberFormatException ignored) {
            return getRebirthCost(currentLevel);
        }
    }

    /**
     * Total extra max HP at a rebirth level. Each rebirth's actual gain is the
     * difference between these values: +10 at rebirth 1, then +5 per rebirth up
     * to +40 at rebirth 7.
     */
    public static int getExtraHealth(int rebirthLevel) {
        // The level is clamped first, so negatives give 0 and anything above 7 gives 40.
        return switch (Math.max(0, Math.min(MAX_REBIRTH_LEVEL, rebirthLevel))) {
            case 1 -> 10;   // gain +10
            case 2 -> 15;   // gain +5
            case 3 -> 20;   // gain +5
            case 4 -> 25;   // gain +5
            case 5 -> 30;   // gain +5
            case 6 -> 35;   // gain +5
            case 7 -> 40;   // gain +5
            default -> 0;
        };
    }

    /**
     * +5% per rebirth → 0.05, 0.10, 0.15 ... up to +35% at rebirth 7.
     * Rate override: "General Settings.rebirth_dmg_bonus" if > 0 (fraction per
     * rebirth).
     */
    public static float getDamageBonus(int rebirthLevel) {
        // Clamped, so levels past the maximum do not grow the bonus.
        int l = Math.max(0, Math.min(rebirthLevel, MAX_REBIRTH_LEVEL));
        double per = ServerConfigRegistry.getDouble("General Settings.rebirth_dmg_bonus");
        // A zero or negative override means the 5% default. Example: rebirth_dmg_bonus 0.1 at
        // rebirth 7 gives 0.7.
        if (per <= 0) per = 0.05;
        return (float) (l * per);
    }

    /** Simple Domain bonus: one per rebirth level. */
    public static int getSimpleDomainBonus(int rebirthLevel) {
        return Math.max(0, Math.min(rebirthLevel, MAX_REBIRTH_LEVEL));
    }

    /** Black Flash threshold reduction: 3 per rebirth level. */
    public static int getBlackFlashThresholdReduction(int rebirthLevel) {
        // Example: rebirth 4 gives 12; rebirth 9 is clamped to 7 and gives 21.
        return Math.max(0, Math.min(rebirthLevel, MAX_REBIRTH_LEVEL)) * 3;
    }

    /** Returns the damage multiplier for this rebirth level (e.g. L3 = 1.15) */
    public static float getDamageMultiplier(int rebirthLevel) {
        return 1.0f + getDamageBonus(rebirthLevel);
    }

    // =========================================================================
    // COSMETIC BONUSES
    // =========================================================================

    public static boolean hasGoldenName(int rebirth) { return rebirth >= 4; }
    public static boolean hasStarPrefix(int rebirth) { return rebirth >= 5; }

    // =========================================================================
    // CE EFFICIENCY
    // =========================================================================

    public static float getCERegenMultiplier(int rebirthLevel) {
        // Disabled for balance
        return 1.0f;
    }

    // No speed bonus; always 0.
    public static double getSpeedBonus(int rebirthLevel) {
        return 0.0D;
    }

    public static int getSpeedBonusLevel(int rebirthLevel) {
        return 0;
    }

    // =========================================================================
    // RANKS
    // =========================================================================

    /**
     * Highest rank index whose Cursed Level, advancement and rebirth gate the
     * player meets; 0 if none above Special Grade.
     */
    public static int getActiveRankIndex(net.minecraft.server.level.ServerPlayer player) {
        if (player == null) return 0;
        // A missing capability counts as Cursed Level 0, which passes only rank 0.
        double cl = player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .map(v -> v.CursedLevel).orElse(0.0);
        double d = com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules
                .getSystemUpgradeDifficulty(player.m_9236_());
        // Walks from the highest rank down and stops at the first match, so index 0 is never
        // tested and is the fallback. All three conditions must hold for the same index; a higher
        // rank that fails any one falls through to lower ones.
        for (int i = RANKS.length - 1; i >= 1; i--) {
            // Thresholds scale with the upgrade difficulty. Example: difficulty 1.5 makes rank 2
            // need 4800 × 1.5 = 7200 Cursed Level.
            if (cl >= RANK_CURSED_LEVEL[i] * d && hasAdvancement(player, RANKS[i]) && isRankUnlocked(player, RANKS[i].toString())) {
                return i;
            }
        }
        return 0;
    }

    // =========================================================================
    // PER-RANK REBIRTH REQUIREMENTS
    // =========================================================================

    /**
     * True if the player's rebirth level is high enough for the rank. Old rebirth
     * mode keeps every rank open.
     */
    public static boolean isRankUnlocked(net.minecraft.server.level.ServerPlayer player, String rankAdvancement) {
        if (player == null) return false;
        // Old rebirth mode opens every rank before any rebirth level is read.
        if (isOldRebirthMode(player.m_9236_())) return true;
        int needed = requiredRebirthFor(rankAdvancement);
        int level = player.getCapability(
                com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .map(v -> v.rebirthLevel).orElse(0);
        // A missing capability counts as rebirth 0, which opens only Special Grade and ids outside
        // RANKS.
        return level >= needed;
    }

    /**
     * False means the rank is locked; the player gets an action bar message
     * naming the rebirth it needs.
     */
    public static boolean tryRankGate(net.minecraft.server.level.ServerPlayer player, String rankAdvancement) {
        // The message shows requiredRebirthFor, which already includes the configured cap.
        if (isRankUnlocked(player, rankAdvancement)) return true;
        player.m_5661_(net.minecraft.network.chat.Component.m_237113_(
                "§cThis rank requires Rebirth " + requiredRebirthFor(rankAdvancement) + "."), true);
        return false;
    }

    public static int getRankCursedLevel(int rankIndex) {
        return RANK_CURSED_LEVEL[rankIndex(rankIndex)];
    }

    public static String getRankId(int rankIndex) {
        return RANKS[rankIndex(rankIndex)].toString();
    }

    public static int getRankStrengthAmp(int rankIndex) {
        return RANK_STRENGTH_AMP[rankIndex(rankIndex)];
    }

    /** +5% damage per active rank index past Special Grade; none in old rebirth mode. */
    public static float getRankDamageBonus(net.minecraft.server.level.ServerPlayer player) {
        if (player == null || isOldRebirthMode(player.m_9236_())) return 0.0f;
        // Example: active rank 3 gives 0.15.
        return 0.05f * getActiveRankIndex(player);
    }

    /** Clamps an index into the rank table. */
    private static int rankIndex(int index) {
        // Example: -3 gives 0 and 20 gives 7, so the rank getters never index out of bounds.
        return Math.max(0, Math.min(RANKS.length - 1, index));
    }

    private static int requiredRebirthFor(String rankAdvancement) {
        for (int i = 0; i < RANKS.length; i++) {
            // Rank i needs rebirth i, capped by the configured maximum. Example: with
            // rebirth_max_level 3, grade_yin_yang (index 7) needs rebirth 3.
            if (RANKS[i].toString().equals(rankAdvancement)) return Math.min(i, getMaxRebirthLevel());
        }
        // Ids that are not in RANKS need no rebirth.
        return 0;
    }

    public static net.minecraft.resources.ResourceLocation getRankGate(int nextRebirthLevel) {
        // Rebirth N is gated by rank N-1, which isRankUnlocked opens at rebirth N-1, so the gate
        // for the next rebirth can be reached at the current one. Example: next rebirth 1 gives
        // sorcerer_grade_special; 0 or values past 8 are clamped.
        return RANKS[rankIndex(nextRebirthLevel - 1)];
    }

    public static String getRankGateName(int nextRebirthLevel) {
        return RANK_NAMES[rankIndex(nextRebirthLevel - 1)];
    }

    public static int getFameRequirement(int nextRebirthLevel) {
        // Out of range yields Integer.MAX_VALUE, which no Fame value reaches, so the Fame check
        // fails.
        if (nextRebirthLevel < 1 || nextRebirthLevel > MAX_REBIRTH_LEVEL) return Integer.MAX_VALUE;
        return FAME_THRESHOLDS[nextRebirthLevel - 1];
    }

    public static int getBlackFlashRequirement(int nextRebirthLevel) {
        if (nextRebirthLevel < 1 || nextRebirthLevel > MAX_REBIRTH_LEVEL) return Integer.MAX_VALUE;
        // Same out-of-range rule as Fame. The value for rebirth 1 is never compared, because
        // isBlackFlashCountMet skips it.
        return BLACK_FLASH_THRESHOLDS[nextRebirthLevel - 1];
    }

    /** The Black Flash quest count for the current rebirth cycle is met. */
    public static boolean isBlackFlashCountMet(JujutsucraftaddonModVariables.PlayerVariables addon) {
        int next = addon.rebirthLevel + 1;
        // next <= 1 covers rebirth 1, where only the Black Flash advancement gate applies.
        // Example: at rebirth 2, heading for 3, the player needs 20 counted in this cycle.
        return next <= 1 || getQuestProgress(addon, KEY_REBIRTH_BLACK_FLASH) >= getBlackFlashRequirement(next);
    }

    public static int getMaxRebirthLevel() {
        int cfg = ServerConfigRegistry.getInt("General Settings.rebirth_max_level");
        // A zero or negative config value means the built-in maximum; larger values are clamped.
        // Example: 3 gives 3, 10 gives 7.
        if (cfg <= 0) return MAX_REBIRTH_LEVEL;
        return Math.min(MAX_REBIRTH_LEVEL, cfg);
    }

    // =========================================================================
    // QUESTS — bookkeeping only (progress counting + requirement lookup).
    // Rebirth unlocks by the gate advancements + Fame + Black Flash count +
    // configurable Skill Point cost, checked by canRebirth().
    // hasCompletedQuest() therefore always returns true.
    // =========================================================================

    /** Always true; rebirth does not gate on a quest. */
    public static boolean hasCompletedQuest(JujutsucraftaddonModVariables.PlayerVariables addon) {
        return true;
    }

    /** There is no per-rebirth quest objective; always null. */
    public static String getQuestDescription(int currentRebirthLevel) {
        return null;
    }

    /** Reads the persistent quest progress counter. */
    public static int getQuestProgress(JujutsucraftaddonModVariables.PlayerVariables addon, String key) {
        if (addon == null) return 0;
        // A missing key reads as 0.
        return parseQuestProgress(addon.rebirthQuestProgress).getOrDefault(key, 0);
    }

    /** Sets the persistent quest progress counter (synced to client). */
    public static void setQuestProgress(net.minecraft.server.level.ServerPlayer player, String key, int value) {
        if (player == null || key == null) return;
        player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
            Map<String, Integer> map = parseQuestProgress(cap.rebirthQuestProgress);
            // Negative values are stored as 0.
            map.put(key, Math.max(0, value));
            cap.rebirthQuestProgress = serializeQuestProgress(map);
            cap.syncPlayerVariables(player);
        });
    }

    /** Increments a persistent quest progress counter by 1. Only the Black Flash quest is counted. */
    public static void incrementQuestProgress(net.minecraft.server.level.ServerPlayer player, String key) {
        // Any key other than the Black Flash one is ignored here, although setQuestProgress
        // accepts any key.
        if (player == null || !KEY_REBIRTH_BLACK_FLASH.equals(key)) return;
        player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
            Map<String, Integer> map = parseQuestProgress(cap.rebirthQuestProgress);
            // A missing key starts at 1.
            map.merge(key, 1, Integer::sum);
            cap.rebirthQuestProgress = serializeQuestProgress(map);
            cap.syncPlayerVariables(player);
        });
    }

    /** Clears all quest progress. */
    public static void resetQuestProgress(net.minecraft.server.level.ServerPlayer player) {
        player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
            // The empty string is what parseQuestProgress reads as no progress.
            cap.rebirthQuestProgress = "";
            cap.syncPlayerVariables(player);
        });
    }

    /**
     * The format is key=value pairs joined by commas. Entries without '=' or with a non-integer
     * value are skipped, and a repeated key keeps its last value. Null or empty gives an empty map
     * that callers may modify.
     */
    public static Map<String, Integer> parseQuestProgress(String raw) {
        Map<String, Integer> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String entry : raw.split(",")) {
            // Limit 2 keeps any later '=' inside the value, which then fails to parse and is
            // skipped.
            String[] parts = entry.split("=", 2);
            if (parts.length != 2) continue;
            try {
                map.put(parts[0].trim(), Integer.parseInt(parts[1].trim()));
            } catch (NumberFormatException ignored) {
            }
        }
        return map;
    }

    /**
     * Keys must not contain ',' or '=' to survive parseQuestProgress. Entry order follows the map,
     * which a HashMap does not fix.
     */
    public static String serializeQuestProgress(Map<String, Integer> map) {
        if (map.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Integer> e : map.entrySet()) {
            if (sb.length() > 0) sb.append(",");
            sb.append(e.getKey()).append("=").append(e.getValue());
        }
        return sb.toString();
    }

    /** Always false. */
    @Deprecated
    public static boolean isPowerLevelDisabled(net.minecraft.server.level.ServerPlayer player) {
        return false;
    }

    public static boolean canRebirth(net.minecraft.server.level.ServerPlayer player) {
        if (player == null) return false;
        // Never available in old rebirth mode.
        if (isOldRebirthMode(player.m_9236_())) return false;
        JujutsucraftaddonModVariables.PlayerVariables addon =
                player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                      .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        // The configured maximum, not MAX_REBIRTH_LEVEL, ends rebirths.
        if (addon.rebirthLevel >= getMaxRebirthLevel()) return false;
        if (!hasAllGateAdvancements(player)) return false;
        var jjc = player.getCapability(net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .orElse(new net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PlayerVariables());
        int neededFame = getFameRequirement(addon.rebirthLevel + 1);
        // Fame is the jujutsucraft total, not a per-cycle count; performRebirth sets it to 0.
        if (jjc.PlayerFame < neededFame) return false;
        if (!isBlackFlashCountMet(addon)) return false;
        int cost = getRebirthCost(addon.rebirthLevel);
        // A cost of 0 or less skips the Skill Point check.
        if (cost > 0 && addon.sp < cost) return false;
        return true;
    }

    /** Human-readable list of what is still missing for the next rebirth (empty = ready). */
    public static String missingRequirements(net.minecraft.server.level.ServerPlayer player) {
        if (player == null) return "no player";
        JujutsucraftaddonModVariables.PlayerVariables addon =
                player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                      .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        // At the maximum a fixed message is returned instead of a list.
        if (addon.rebirthLevel >= getMaxRebirthLevel()) return "max rebirth level reached";
        java.util.List<String> missing = new java.util.ArrayList<>();
        var gates = getGateAdvancementStatus(player);
        int nextLevel = addon.rebirthLevel + 1;
        if (!gates.getOrDefault(getRankGate(nextLevel), false)) missing.add(getRankGateName(nextLevel));
        if (!gates.getOrDefault(ADV_BLACK_FLASH, false)) missing.add("Black Flash");
        var jjc = player.getCapability(net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .orElse(new net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PlayerVariables());
        int neededFame = getFameRequirement(addon.rebirthLevel + 1);
        // Fame is cast to long for display, so fractions are dropped.
        if (jjc.PlayerFame < neededFame) missing.add("Fame " + (long) jjc.PlayerFame + "/" + neededFame);
        if (!isBlackFlashCountMet(addon))
            missing.add("Black Flashes " + getQuestProgress(addon, KEY_REBIRTH_BLACK_FLASH) + "/" + getBlackFlashRequirement(nextLevel));
        int cost = getRebirthCost(addon.rebirthLevel);
        if (cost > 0 && addon.sp < cost) missing.add("Skill Points " + (long) addon.sp + "/" + cost);
        return String.join(", ", missing);
    }

    // =========================================================================
    // OLD REBIRTH MODE (game rule). canRebirth() is always false in this mode;
    // canRebirthOld() checks Cursed Level 30000 scaled by the upgrade
    // difficulty, and fails once the Yin Yang grade advancement is held.
    // =========================================================================

    /** Whether the old rebirth game rule is on. */
    public static boolean isOldRebirthMode(net.minecraft.world.level.LevelAccessor level) {
        if (level == null) return false;
        // Reads the game rule from the level; a null level counts as off.
        return level.m_6106_().m_5470_().m_46207_(com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules.JJKU_OLD_REBIRTH);
    }

    /** Old requirement: no Yin Yang grade advancement yet + Cursed Level 30000 (scaled). */
    public static boolean canRebirthOld(net.minecraft.server.level.ServerPlayer player) {
        if (player == null) return false;
        // Holding grade_yin_yang blocks this even when Cursed Level suffices.
        if (hasAdvancement(player, ADV_GRADE_YIN_YANG)) return false;
        double cursedLevel = player.getCapability(
                JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .map(v -> v.CursedLevel).orElse(0.0);
        // 30000 matches OLD_REBIRTH_CURSEDLEVEL_BASE. Example: difficulty 2 needs 60000.
        return cursedLevel >= 30000.0 * com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules.getSystemUpgradeDifficulty(player.m_9236_());
    }

    /** Server-side check whether the player has completed an advancement. */
    private static boolean hasAdvancement(net.minecraft.server.level.ServerPlayer player, net.minecraft.resources.ResourceLocation id) {
        net.minecraft.server.MinecraftServer server = player.m_20194_();
        // No server, or an id the server does not know, counts as not held.
        if (server == null) return false;
        net.minecraft.advancements.Advancement adv = server.m_129889_().m_136041_(id);
        if (adv == null) return false;
        return player.m_8960_().m_135996_(adv).m_8193_();
    }

    /** Copies the game rule into the player's synced variables when it changed. */
    public static void syncOldRebirthMode(net.minecraft.server.level.ServerPlayer player) {
        if (player == null) return;
        boolean mode = isOldRebirthMode(player.m_9236_());
        player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
            // Syncs only on change, so frequent calls send nothing while the rule stays the same.
            if (cap.oldRebirthMode == mode) return;
            cap.oldRebirthMode = mode;
            cap.syncPlayerVariables(player);
        });
    }

    /** True if every gate advancement for the next rebirth is completed. */
    public static boolean hasAllGateAdvancements(net.minecraft.server.level.ServerPlayer player) {
        if (player == null) return false;
        // Passes only if no gate reports false. For a non-null player the map always holds both
        // gates.
        return !getGateAdvancementStatus(player).containsValue(false);
    }

    /** Completion of each gate advancement for the next rebirth; true = completed. */
    public static java.util.Map<net.minecraft.resources.ResourceLocation, Boolean> getGateAdvancementStatus(net.minecraft.server.level.ServerPlayer player) {
        java.util.Map<net.minecraft.resources.ResourceLocation, Boolean> result = new HashMap<>();
        if (player == null) return result;
        int nextLevel = player.getCapability(
                JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .map(v -> v.rebirthLevel).orElse(0) + 1;
        java.util.List<net.minecraft.resources.ResourceLocation> gates = getGateAdvancements(nextLevel);

        net.minecraft.server.MinecraftServer server = player.m_20194_();
        if (server == null) {
            // Without a server every gate reports false, so hasAllGateAdvancements fails.
            for (net.minecraft.resources.ResourceLocation id : gates) result.put(id, false);
            return result;
        }
        net.minecraft.server.ServerAdvancementManager mgr = server.m_129889_();
        net.minecraft.server.PlayerAdvancements pa = player.m_8960_();
        for (net.minecraft.resources.ResourceLocation id : gates) {
            net.minecraft.advancements.Advancement adv = mgr.m_136041_(id);
            // An id the server does not know counts as not completed.
            boolean done = adv != null && pa.m_135996_(adv).m_8193_();
            result.put(id, done);
        }
        return result;
    }

    /** The next rebirth's rank gate plus the Black Flash advancement. */
    public static java.util.List<net.minecraft.resources.ResourceLocation> getGateAdvancements(int nextRebirthLevel) {
        return java.util.List.of(
                getRankGate(nextRebirthLevel),
                ADV_BLACK_FLASH
        );
    }

    // =========================================================================
    // PERFORM REBIRTH
    // =========================================================================

    public static boolean performRebirth(net.minecraft.server.level.ServerPlayer player) {
        // canRebirth is checked again here, so a caller cannot skip the Fame, Black Flash, gate or
        // cost checks.
        if (player == null || !canRebirth(player)) return false;
        // A lambda cannot assign a local, so the result goes through this holder. It stays false
        // when the capability is absent, and then nothing is reset.
        java.util.concurrent.atomic.AtomicBoolean success = new java.util.concurrent.atomic.AtomicBoolean(false);
        player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(addon -> {
            // Pay the configurable Skill Point cost.
            int cost = getRebirthCost(addon.rebirthLevel);
            // The cost is read before rebirthLevel is raised, because getRebirthCost takes the
            // current level and returns the price of the next rebirth. sp never drops below 0
            // here.
            if (cost > 0) addon.sp = Math.max(0, addon.sp - cost);
            // Advance rebirth level
            addon.rebirthLevel = Math.min(getMaxRebirthLevel(), addon.rebirthLevel + 1);
            int newLevel = addon.rebirthLevel;

            // Reset CE
            addon.CE            = 100.0D;
            addon.CECap         = 100.0D;

            // Reset technique mastery
            addon.Mastery          = 0.0D;
            addon.TechniqueMastery = 0.0D;

            // Reset HP cap and output
            addon.HPCap         = 0.0D;
            addon.Output        = 0.0D;
            addon.OutputLevel   = 0.0D;

            // Per-rebirth quest progress is cleared with the cycle.
            addon.rebirthQuestProgress = "";

            // From rebirth 5 on, Black Flash mastery goes back to 1.
            if (newLevel >= 5) addon.blackflashmastery = 1.0D;

            // Domain reset
            addon.DomainCompressUnlocked    = false;
            addon.DomainBarrierlessUnlocked = false;
            addon.DomainBurstUnlocked       = false;
            addon.DomainType                = 0D;
            addon.domainStyle               = 0;
            addon.BarrierlessDomain         = false;
            addon.DailyDomainUseCount       = 0D;

            // End the Gojo training and forget its trial and quest state.
            GojoTrainingManager.leave(player, false);
            // Removes these keys from the player's persistent data.
            player.getPersistentData().m_128473_("GojoTrialAccepted");
            player.getPersistentData().m_128473_("GojoQuestStage");
            player.getPersistentData().m_128473_("DomainMasteryOn");

            // Reset attributes, SP, Cursed Level and the player's level
            resetProgressForRebirth(player, addon);

            addon.syncPlayerVariables(player);

            // Reset Fame to 0
            player.getCapability(net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(jjc -> {
                jjc.PlayerFame = 0D;
                jjc.syncPlayerVariables(player);
            });

            // Revoke all JJK advancements except KEEP_ON_REBIRTH
            revokeAllJjkAdvancements(player);

            // Give back the advancements of the player's own technique.
            player.getCapability(net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(jjc -> {
                // Must come after revokeAllJjkAdvancements, otherwise the revoke pass would take
                // these technique advancements away again.
                CtStarterItems.grantOwnTechniqueAdvancements(player, jjc.PlayerCurseTechnique);
            });

            // Strength is removed before the bonuses are applied. At rebirth 7
            // applySpecialGradeEffects adds Strength II back; below 7 it stays off.
            player.m_21195_(net.minecraft.world.effect.MobEffects.f_19600_); // Strength

            // Apply rebirth bonuses (health, armor, toughness, knockback resistance)
            applyAllRebirthBonuses(player, newLevel);

            addon.syncPlayerVariables(player);

            // Feedback is sent only when the capability was present and every reset above has run.
            sendRebirthFeedback(player, newLevel);
            success.set(true);
        });
        return success.get();
    }

    private static void resetProgressForRebirth(net.minecraft.server.level.ServerPlayer player, JujutsucraftaddonModVariables.PlayerVariables addon) {
        // Base values are set here, not modifiers. The rebirth modifiers under the fixed UUIDs are
        // replaced later by applyAllRebirthBonuses.
        setBase(player, net.minecraft.world.entity.ai.attributes.Attributes.f_22276_, 20.0D);
        setBase(player, net.minecraft.world.entity.ai.attributes.Attributes.f_22279_, 0.1D);
        setBase(player, net.minecraft.world.entity.ai.attributes.Attributes.f_22284_, 0.0D);
        setBase(player, net.minecraft.world.entity.ai.attributes.Attributes.f_22281_, 1.0D);

        addon.HealthAttribute = 0D;
        addon.speedCount = 0D;
        addon.SpeedValue = 0D;
        addon.TrueSpeed = 0.1D;
        addon.ArmorAttribute = 0D;
        addon.DamageAttribute = 0D;

        // Runs while CEPlus and CEPlusApplied still hold their pre-rebirth values.
        com.fensafen.jujutsucraftaddon.procedures.CEFixProcedure.execute(player.m_9236_(), player);
        // Remember how much CE was bought before clearing it; it is taken off
        // PlayerCursePowerFormer below.
        double boughtCe = Math.max(0D, addon.CEPlusApplied);
        addon.CEPlus = 0D;
        addon.CEPlusApplied = 0D;

        // The Skill Point cost was already taken in performRebirth; whatever remains is cleared as
        // well.
        addon.sp = 0D;
        addon.CursedLevel = 0D;

        player.getCapability(net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(jjc -> {
            jjc.PlayerLevel = 0D;
            jjc.PlayerExperience = 0D;
            // Remove the bought CE from the former value.
            double originalFormer = jjc.PlayerCursePowerFormer;
            jjc.PlayerCursePowerFormer = Math.max(0D, originalFormer - boughtCe);
            // Recompute MAX from the new base: former × round((2 + level) / 1.1).
            jjc.PlayerCursePowerMAX = jjc.PlayerCursePowerFormer * Math.round((2.0D + jjc.PlayerLevel) / 1.1D);
            // Current cursed power is only ever lowered here, so it cannot stay above the new MAX.
            jjc.PlayerCursePower = Math.min(jjc.PlayerCursePower, jjc.PlayerCursePowerMAX);
            jjc.syncPlayerVariables(player);
        });

        player.m_21195_(net.minecraft.world.effect.MobEffects.f_19606_);
        player.m_21195_(net.minecraft.world.effect.MobEffects.f_19616_);
        // After the base reset, the value is lowered to the cap when it lies above it.
        if (player.m_21223_() > player.m_21233_()) {
            player.m_21153_(player.m_21233_());
        }
    }

    private static void setBase(net.minecraft.server.level.ServerPlayer player, net.minecraft.world.entity.ai.attributes.Attribute attribute, double value) {
        net.minecraft.world.entity.ai.attributes.AttributeInstance inst = player.m_21051_(attribute);
        if (inst != null) inst.m_22100_(value);
    }

    public static void setRebirthLevel(net.minecraft.server.level.ServerPlayer player, int targetLevel) {
        if (player == null) return;
        player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(addon -> {
            int oldLevel = addon.rebirthLevel;
            // Clamped to MAX_REBIRTH_LEVEL, not the configured maximum. Nothing is reset or
            // charged.
            addon.rebirthLevel = Math.max(0, Math.min(MAX_REBIRTH_LEVEL, targetLevel));
            
            // If level was reduced from Special Grade (7), remove special effects
            if (oldLevel >= 7 && addon.rebirthLevel < 7) {
                // Only a drop from 7 or higher to below 7 clears Strength and Speed.
                // applyAllRebirthBonuses below adds them back when the level is still 7.
                removeSpecialGradeEffects(player);
            }
            
            // Apply all rebirth bonuses for the new level
            applyAllRebirthBonuses(player, addon.rebirthLevel);
            
            addon.syncPlayerVariables(player);
        });
    }

    /**
     * Reward advancements: jujutsucraft's sorcerer_grade_*, fame_*,
     * reverse_cursed_technique_* and black_flash.
     */
    private static boolean isRewardCondition(net.minecraft.advancements.Advancement adv) {
        // Only the jujutsucraft namespace counts. A jujutsucraftaddon advancement with the same
        // path prefix is not a reward advancement.
        String path = adv.m_138327_().m_135815_();
        return "jujutsucraft".equals(adv.m_138327_().m_135827_()) &&
               (path.startsWith("sorcerer_grade_") ||
                path.startsWith("fame_") ||
                path.startsWith("reverse_cursed_technique_") ||
                path.equals("black_flash"));
    }

    /**
     * Counts parents up to the root. A root advancement has depth 0 and its child has depth 1.
     */
    private static int advancementDepth(net.minecraft.advancements.Advancement adv) {
        int depth = 0;
        net.minecraft.advancements.Advancement parent = adv.m_138319_();
        while (parent != null) { depth++; parent = parent.m_138319_(); }
        return depth;
    }

    public static void revokeAllJjkAdvancements(net.minecraft.server.level.ServerPlayer player) {
        net.minecraft.server.MinecraftServer server = player.m_20194_();
        if (server == null) return;

        // Reward advancements first, deepest first.
        revokeHeld(server.m_129889_(), player.m_8960_(), true);
        // Then the remaining jujutsucraft / jujutsucraftaddon advancements, shallowest first.
        revokeHeld(server.m_129889_(), player.m_8960_(), false);
    }

    private static void revokeHeld(net.minecraft.server.ServerAdvancementManager mgr, net.minecraft.server.PlayerAdvancements pa, boolean conditions) {
        // Matches are collected and sorted before any revoke, so the order depends only on depth,
        // not on the manager's iteration order.
        java.util.List<net.minecraft.advancements.Advancement> toRevoke = new java.util.ArrayList<>();
        for (net.minecraft.advancements.Advancement adv : mgr.m_136028_()) {
            net.minecraft.resources.ResourceLocation idLoc = adv.m_138327_();
            if (idLoc == null) continue;
            String advId = idLoc.toString();
            // Only these two namespaces are touched; vanilla advancements and those of other mods
            // stay.
            if (!advId.startsWith("jujutsucraft:") && !advId.startsWith("jujutsucraftaddon:")) continue;
            // KEEP_ON_REBIRTH holds full namespace:path strings, matching
            // ResourceLocation.toString().
            if (KEEP_ON_REBIRTH.contains(advId)) continue;
            // Each call handles one side only: reward advancements when conditions is true, all
            // others when it is false.
            if (isRewardCondition(adv) != conditions) continue;
            net.minecraft.advancements.AdvancementProgress prog = pa.m_135996_(adv);
            // An advancement for which both progress checks are false has nothing to revoke and is
            // skipped.
            boolean isMaindata = prog.m_8193_() || prog.m_8206_();
            if (!isMaindata) continue;
            toRevoke.add(adv);
        }
        // Reward advancements deepest first, the others shallowest first.
        toRevoke.sort(java.util.Comparator.comparingInt(
                a -> conditions ? -advancementDepth(a) : advancementDepth(a)));
        for (net.minecraft.advancements.Advancement adv : toRevoke) {
            net.minecraft.advancements.AdvancementProgress prog = pa.m_135996_(adv);
            // Criterion names are copied first, so revoking does not change the collection being
            // read.
            java.util.List<String> done = new java.util.ArrayList<>();
            for (String c : prog.m_8220_()) done.add(c);
            for (String c : done) pa.m_135998_(adv, c);
        }
    }

    private static void sendRebirthFeedback(net.minecraft.server.level.ServerPlayer player, int newLevel) {
        int _rbCap = getMaxRebirthLevel();
        // Example: level 3 with cap 7 gives ★★★☆☆☆☆. The max(0) keeps repeat from getting a
        // negative count.
        String stars = "★".repeat(Math.min(newLevel, _rbCap)) + "☆".repeat(Math.max(0, _rbCap - newLevel));
        player.m_5661_(net.minecraft.network.chat.Component.m_237113_("§6§l═══════════════════════════"), false);
        player.m_5661_(net.minecraft.network.chat.Component.m_237113_("§6§l    R E B I R T H   " + newLevel + "  /  " + _rbCap), false);
        player.m_5661_(net.minecraft.network.chat.Component.m_237113_("§e   " + stars), false);
        player.m_5661_(net.minecraft.network.chat.Component.m_237113_("§6§l═══════════════════════════"), false);
        player.m_5661_(net.minecraft.network.chat.Component.m_237113_(""), false);
        player.m_5661_(net.minecraft.network.chat.Component.m_237113_("§a✓ You keep: §fCT, Clan, Trait, Rebirth Level"), false);
        player.m_5661_(net.minecraft.network.chat.Component.m_237113_("§c✗ You lose: §fFame, Grade, Level, SP, SP upgrades, Cursed Level, all advancements"), false);
        // getDamageBonus is a fraction; rebirth 3 at the default rate shows 15.0%.
        player.m_5661_(net.minecraft.network.chat.Component.m_237113_("§a✓ Permanent Bonus: §f+" + getExtraHealth(newLevel) + " Max HP §a/ §f+" + String.format("%.1f", getDamageBonus(newLevel) * 100.0f) + "% Damage"), false);
        if (newLevel >= 5) {
            player.m_5661_(net.minecraft.network.chat.Component.m_237113_("§c✗ Black Flash mastery reset to 1"), false);
        }
        if (hasGoldenName(newLevel))    player.m_5661_(net.minecraft.network.chat.Component.m_237113_("§e✦ Golden name unlocked"), false);
        if (hasStarPrefix(newLevel))    player.m_5661_(net.minecraft.network.chat.Component.m_237113_("§e✦ Star prefix unlocked"), false);
        player.m_5661_(net.minecraft.network.chat.Component.m_237113_(""), false);
        if (newLevel < getMaxRebirthLevel()) {
            int nextFame = getFameRequirement(newLevel + 1);
            // getRebirthCost takes the current level, so newLevel here prices rebirth newLevel +
            // 1.
            int nextCost = getRebirthCost(newLevel);
            player.m_5661_(net.minecraft.network.chat.Component.m_237113_("§7§oNext Rebirth: §f" + nextFame + " §7§oFame + §f" + getRankGateName(newLevel + 1) + " §7§o+ §f" + getBlackFlashRequirement(newLevel + 1) + " §7§oBlack Flashes" + (nextCost > 0 ? " + §f" + nextCost + " §7§oSP" : "")), false);
        }

        // Sound effects
        if (player.m_284548_() != null) {
            player.m_284548_().m_5594_(null, player.m_20183_(), net.minecraft.sounds.SoundEvents.f_12556_, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 0.5f);
            player.m_284548_().m_5594_(null, player.m_20183_(), net.minecraft.sounds.SoundEvents.f_11736_, net.minecraft.sounds.SoundSource.PLAYERS, 1.5f, 1.0f);
            player.m_284548_().m_5594_(null, player.m_20183_(), net.minecraft.sounds.SoundEvents.f_12090_, net.minecraft.sounds.SoundSource.PLAYERS, 0.6f, 1.5f);
        }

        // Particle effects
        if (player.m_284548_() != null) {
            // 1. Ring around the player
            for (int i = 0; i < 80; i++) {
                // 80 points over a full turn, 4.5 degrees apart, on a circle of radius 2.5.
                double angle = (i / 80.0) * Math.PI * 2;
                double radius = 2.5;
                double px = player.m_20185_() + Math.cos(angle) * radius;
                double pz = player.m_20189_() + Math.sin(angle) * radius;
                player.m_284548_().m_8767_(net.minecraft.core.particles.ParticleTypes.f_123745_,
                    px, player.m_20186_() + 1.0, pz, 1, 0, 0.5, 0, 0.05);
            }
            // 2. Burst around the player
            for (int i = 0; i < 40; i++) {
                player.m_284548_().m_8767_(net.minecraft.core.particles.ParticleTypes.f_123809_,
                    player.m_20185_(), player.m_20186_() + 1.5, player.m_20189_(),
                    5, 1.5, 1.5, 1.5, 0.3);
            }
            // 3. Column above the player
            for (int y = 0; y < 8; y++) {
                // One burst per unit of height, from the player's position up to 7 above.
                player.m_284548_().m_8767_(net.minecraft.core.particles.ParticleTypes.f_123810_,
                    player.m_20185_(), player.m_20186_() + y, player.m_20189_(),
                    3, 0.2, 0, 0.2, 0.05);
            }
        }
    }

    // =========================================================================
    // REBIRTH ATTRIBUTE BONUSES (SYSTEMATIC)
    // =========================================================================

    /**
     * Applies all rebirth stat bonuses to a player.
     * Called whenever rebirth level changes.
     *
     * @param entity The entity to apply bonuses to
     * @param rebirthLevel The rebirth level (0-7)
     */
    public static void applyAllRebirthBonuses(net.minecraft.world.entity.LivingEntity entity, int rebirthLevel) {
        if (entity == null) return;

        // Apply health bonus
        applyHealthBonus(entity, rebirthLevel);

        // Each apply method removes its own UUID before adding, so calling this repeatedly never
        // stacks bonuses.
        applyArmorBonus(entity, rebirthLevel);
        applyArmorToughnessBonus(entity, rebirthLevel);
        applyKnockbackResistanceBonus(entity, rebirthLevel);
        applySpecialGradeEffects(entity, rebirthLevel);

        // No damage modifier is applied; remove any left over
        removeModifier(entity, net.minecraft.world.entity.ai.attributes.Attributes.f_22281_, REBIRTH_DAMAGE_UUID);
    }

    /**
     * Applies all rebirth stat bonuses to a player (from capability).
     *
     * @param entity The entity to apply bonuses to
     */
    public static void applyAllRebirthBonuses(net.minecraft.world.entity.LivingEntity entity) {
        if (entity == null) return;

        // A missing capability counts as rebirth 0, which strips every bonus.
        int rebirthLevel = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .map(v -> v.rebirthLevel)
                .orElse(0);

        applyAllRebirthBonuses(entity, rebirthLevel);
    }

    /**
     * Removes all rebirth stat bonuses from a player.
     *
     * @param entity The entity to remove bonuses from
     */
    public static void removeAllRebirthBonuses(net.minecraft.world.entity.LivingEntity entity) {
        if (entity == null) return;

        removeModifier(entity, net.minecraft.world.entity.ai.attributes.Attributes.f_22276_, REBIRTH_HEALTH_UUID);
        removeModifier(entity, net.minecraft.world.entity.ai.attributes.Attributes.f_22284_, REBIRTH_ARMOR_UUID);
        removeModifier(entity, net.minecraft.world.entity.ai.attributes.Attributes.f_22285_, REBIRTH_ARMOR_TOUGHNESS_UUID);
        removeModifier(entity, net.minecraft.world.entity.ai.attributes.Attributes.f_22278_, REBIRTH_KNOCKBACK_RESISTANCE_UUID);
        removeModifier(entity, net.minecraft.world.entity.ai.attributes.Attributes.f_22281_, REBIRTH_DAMAGE_UUID);
        // This UUID is only removed here; no method in this class adds it.
        removeModifier(entity, net.minecraft.world.entity.ai.attributes.Attributes.f_22279_, java.util.UUID.fromString("a7b3c1d0-1234-4567-89ab-cdef01234568"));
        removeSpecialGradeEffects(entity);
    }

    /**
     * Applies health bonus from rebirth.
     * Rebirth 0: 0 bonus, Rebirth 7: +40 bonus.
     */
    private static void applyHealthBonus(net.minecraft.world.entity.LivingEntity entity, int rebirthLevel) {
        net.minecraft.world.entity.ai.attributes.AttributeInstance attr = entity.m_21051_(
            net.minecraft.world.entity.ai.attributes.Attributes.f_22276_
        );
        if (attr == null) return;
        // Removed before adding, so the modifier is replaced and never doubled.
        attr.m_22120_(REBIRTH_HEALTH_UUID);

        // Example: rebirth 3 gives +20; level 0 adds nothing.
        int extraHP = getExtraHealth(rebirthLevel);
        if (extraHP > 0) {
            attr.m_22125_(new AttributeModifier(
                REBIRTH_HEALTH_UUID, "Rebirth Health Bonus", extraHP, AttributeModifier.Operation.ADDITION
            ));
        }
    }

    /**
     * Applies armor bonus from rebirth.
     * Rebirth 0: 0 bonus, Rebirth 7: +14 bonus.
     */
    private static void applyArmorBonus(net.minecraft.world.entity.LivingEntity entity, int rebirthLevel) {
        net.minecraft.world.entity.ai.attributes.AttributeInstance attr = entity.m_21051_(
            net.minecraft.world.entity.ai.attributes.Attributes.f_22284_
        );
        if (attr == null) return;
        attr.m_22120_(REBIRTH_ARMOR_UUID);

        // +2 armor per rebirth, max +14 at rebirth 7
        double armorBonus = rebirthLevel * 2.0;

        // rebirthLevel is not clamped here. Rebirth 10 would give +20, and a negative level adds
        // nothing.
        if (armorBonus > 0) {
            attr.m_22125_(new AttributeModifier(
                REBIRTH_ARMOR_UUID, "Rebirth Armor Bonus", armorBonus, AttributeModifier.Operation.ADDITION
            ));
        }
    }

    /**
     * Applies armor toughness bonus from rebirth.
     * Rebirth 0: 0 bonus, Rebirth 7: +7 bonus.
     */
    private static void applyArmorToughnessBonus(net.minecraft.world.entity.LivingEntity entity, int rebirthLevel) {
        net.minecraft.world.entity.ai.attributes.AttributeInstance attr = entity.m_21051_(
            net.minecraft.world.entity.ai.attributes.Attributes.f_22285_
        );
        if (attr == null) return;
        attr.m_22120_(REBIRTH_ARMOR_TOUGHNESS_UUID);

        // +1 armor toughness per rebirth, max +7 at rebirth 7
        double armorToughnessBonus = rebirthLevel * 1.0;

        if (armorToughnessBonus > 0) {
            attr.m_22125_(new AttributeModifier(
                REBIRTH_ARMOR_TOUGHNESS_UUID, "Rebirth Armor Toughness Bonus", armorToughnessBonus, AttributeModifier.Operation.ADDITION
            ));
        }
    }

    /**
     * Applies knockback resistance bonus from rebirth.
     * Rebirth 0: 0 bonus, Rebirth 7: +0.7 (70% resistance).
     */
    private static void applyKnockbackResistanceBonus(net.minecraft.world.entity.LivingEntity entity, int rebirthLevel) {
        net.minecraft.world.entity.ai.attributes.AttributeInstance attr = entity.m_21051_(
            net.minecraft.world.entity.ai.attributes.Attributes.f_22278_
        );
        if (attr == null) return;
        attr.m_22120_(REBIRTH_KNOCKBACK_RESISTANCE_UUID);

        // +10% knockback resistance per rebirth, max +70% at rebirth 7
        double knockbackResistanceBonus = Math.min(rebirthLevel * 0.1, 1.0);

        // Capped at 1.0. Rebirth 7 gives 7 × 0.1, which in double arithmetic is
        // 0.7000000000000001.
        if (knockbackResistanceBonus > 0) {
            attr.m_22125_(new AttributeModifier(
                REBIRTH_KNOCKBACK_RESISTANCE_UUID, "Rebirth Knockback Resistance Bonus", knockbackResistanceBonus, AttributeModifier.Operation.ADDITION
            ));
        }
    }

    /**
     * Applies special grade (rebirth 7) effects: Strength II and Speed I, without end.
     */
    public static void applySpecialGradeEffects(net.minecraft.world.entity.LivingEntity entity, int rebirthLevel) {
        if (entity == null || entity.m_9236_().m_5776_()) return;

        // Effects are applied only at 7 or higher; lower levels change nothing here.
        if (rebirthLevel >= 7) {
            // Remove existing effects first
            entity.m_21195_(net.minecraft.world.effect.MobEffects.f_19600_); // Strength
            // Removing first lets the new instances replace any active Strength or Speed, whatever
            // its level or duration.
            entity.m_21195_(net.minecraft.world.effect.MobEffects.f_19596_); // Speed

            // Strength II (amplifier 1)
            entity.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.world.effect.MobEffects.f_19600_,
                -1, 1, true, false
            ));
            // Speed I (amplifier 0)
            entity.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.world.effect.MobEffects.f_19596_,
                -1, 0, true, false
            ));

            // Runs only at rebirth 7 or above.
            com.fensafen.jujutsucraftaddon.procedures.CeLevelProcedure.execute(entity.m_9236_(), entity);
        }
    }

    /**
     * Removes special grade effects (Strength + Speed).
     */
    private static void removeSpecialGradeEffects(net.minecraft.world.entity.LivingEntity entity) {
        if (entity == null || entity.m_9236_().m_5776_()) return;

        entity.m_21195_(net.minecraft.world.effect.MobEffects.f_19600_); // Strength
        entity.m_21195_(net.minecraft.world.effect.MobEffects.f_19596_); // Speed
    }

    /**
     * Helper method to remove a modifier from an attribute by UUID.
     */
    private static void removeModifier(
        net.minecraft.world.entity.LivingEntity entity,
        net.minecraft.world.entity.ai.attributes.Attribute attribute,
        java.util.UUID uuid
    ) {
        net.minecraft.world.entity.ai.attributes.AttributeInstance inst = entity.m_21051_(attribute);
        if (inst != null) {
            inst.m_22120_(uuid);
        }
    }
}
