package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;

/**
 * Fame-Based Level System (名望等级系统)
 *
 * <ul>
 *   <li>Lv 21+: fame-driven upgrades</li>
 *   <li>每级所需 fame = {@code round(fame_per_level_above_20 * jjc_upgrade_difficulty / 2)}</li>
 * </ul>
 * Disable 走两条独立 gate:
 * <ul>
 *   <li>Server config {@code General Settings.fame_leveling_enabled=false}</li>
 *   <li>JJKU game rule {@link JujutsucraftaddonModGameRules#JJKU_DISABLE_FAME_LEVEL}</li>
 * </ul>
 */
public final class FameLevelSystem {

	/** 硬上限 25: server config 的最大等级不会超过此值. */
	public static final int HARD_LEVEL_CAP = 25;

	/** Fame 等级从此等级之上开始计算. */
	public static final int FAME_LEVEL_BASE = 20;

	private FameLevelSystem() {
	}

	/**
	 * Pure 算法 helper, 不读取配置.
	 *
	 * <p><b>公式</b>:
	 * <ul>
	 *   <li>{@code belowBase = max(0, level - FAME_LEVEL_BASE)} - level 未越过 base 时返回 0</li>
	 *   <li>{@code fameNeeded(level) = belowBase * max(1, fameNeededPerLevel)}</li>
	 * </ul>
	 *
	 * @param level 目标等级
	 * @param fameNeededPerLevel 每级需要 fame (下限 1)
	 * @return 累计所需总 fame
	 */
	public static int fameForLevel(int level, int fameNeededPerLevel) {
		// Example: level 23 at 500 per level needs 3 * 500 = 1500. Levels 20 and below need 0.
		int belowBase = Math.max(0, level - FAME_LEVEL_BASE);
		return belowBase * Math.max(1, fameNeededPerLevel);
	}

	/**
	 * @return server config {@code General Settings.fame_leveling_enabled} 的值
	 */
	public static boolean isEnabled() {
		return ServerConfigRegistry.getBool("General Settings.fame_leveling_enabled");
	}

	/**
	 * 最大等级 (clamp 到硬上限 25).
	 *
	 * @return {@link #HARD_LEVEL_CAP} 与 server config "fame_leveling_max_level" 之间的较小值
	 */
	public static int getMaxLevel() {
		int cfg = ServerConfigRegistry.getInt("General Settings.fame_leveling_max_level");
		// Only capped from above. A configured value below 20 is returned unchanged.
		return Math.min(cfg, HARD_LEVEL_CAP);
	}

	/**
	 * 每级所需 fame (Lv 21+ 段). 公式:
	 * <pre>base * jjcUpgradeDifficulty / 2 (round to int, min 1)</pre>
	 * <ul>
	 *   <li>base = "General Settings.fame_per_level_above_20" (server config, 下限 1)</li>
	 *   <li>jjcUpgradeDifficulty = "GameRules.jjc_upgrade_difficulty" (下限 1)</li>
	 * </ul>
	 *
	 * @return 整数 fame 阈值, 最小 1
	 */
	public static int getFamePerLevel() {
		int base = Math.max(1, ServerConfigRegistry.getInt("General Settings.fame_per_level_above_20"));
		int difficulty = Math.max(1, ServerConfigRegistry.getInt("GameRules.jjc_upgrade_difficulty"));
		// Example: base 7 and difficulty 3 give 10.5, rounded to 11. Base 1 and difficulty 1 give
		// 0.5, which rounds to 1.
		int fameNeededPerLevel = Math.max(1, (int) Math.round(base * difficulty / 2.0));
		return fameNeededPerLevel;
	}

	/**
	 * 给定 fame 总值, 计算当前 level.
	 *
	 * <ul>
	 *   <li>fame &lt; fpl                  → Lv 0</li>
	 *   <li>fame in [k*fpl, (k+1)*fpl)     → Lv 20+k (k &gt;= 1)</li>
	 *   <li>结果不超过 {@link #getMaxLevel()}</li>
	 * </ul>
	 *
	 * @param fame 当前累计 fame 总值
	 * @return 派生 level
	 */
	public static int calculateLevel(double fame) {
		int per = getFamePerLevel();
		// Less than one level's worth returns 0, not FAME_LEVEL_BASE. Callers that only raise the
		// level then leave it untouched.
		if (fame < per) return 0;
		int maxLevel = getMaxLevel();
		// Truncates. For example, 1850 fame at 500 per level gives 20 + 3 = 23, and reaching 24
		// needs 2000.
		return Math.min(FAME_LEVEL_BASE + (int) (fame / per), maxLevel);
	}

	/**
	 * 算出让 player 升到指定 level 所需的 fame 总量.
	 *
	 * @param level 目标 level
	 * @return 累计 fame 总值
	 */
	public static int getFameForLevel(int level) {
		return fameForLevel(level, getFamePerLevel());
	}

	/**
	 * 根据 fame 重新计算 level 并写入 JJC 的 {@code PlayerLevel}.
	 *
	 * <p>只在 calculateLevel 结果比当前 PlayerLevel 大时才写入 (单调递增).
	 *
	 * <p>被 server config 开关与 game rule
	 * {@link JujutsucraftaddonModGameRules#JJKU_DISABLE_FAME_LEVEL} 同时控制.
	 */
	public static void updatePlayerLevel(ServerPlayer player) {
		// Timing is closed in finally, so early returns from either gate are still recorded.
		long perfStart = MahoragaPerformance.start();
		try {
			if (!isEnabled()) return;
			// game rule gate
			if (player.m_9236_().m_6106_().m_5470_().m_46207_(JujutsucraftaddonModGameRules.JJKU_DISABLE_FAME_LEVEL))
				return;
			player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(jjc -> {
				int newLevel = calculateLevel(jjc.PlayerFame);
				// Only raises the level. A fame drop or a larger per-level config never lowers a
				// player.
				if (newLevel > (int) jjc.PlayerLevel) {
					jjc.PlayerLevel = newLevel;
					// Sync is sent only when the level changes, not on every call.
					jjc.syncPlayerVariables(player);
				}
			});
		} finally {
			MahoragaPerformance.event("FameLevelSystem", perfStart);
		}
	}

	/**
	 * 给 hover 显示用的简短 level 描述, 例如 {@code "Lv. 23 (Fame: 1850/3700)"};
	 * 达到最大等级时返回 {@code "Lv. {level} (MAX)"}.
	 */
	public static String getLevelDisplay(double fame) {
		int level = calculateLevel(fame);
		int maxLevel = getMaxLevel();
		// Uses >= because calculateLevel already caps at getMaxLevel.
		if (level >= maxLevel) {
			return "Lv. " + level + " (MAX)";
		}
		// This is the total fame for the next level, not the remaining amount.
		int nextLevelFame = getFameForLevel(Math.max(level, FAME_LEVEL_BASE) + 1);
		return "Lv. " + level + " (Fame: " + (int) fame + "/" + nextLevelFame + ")";
	}
}
