package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;

import java.util.HashMap;
import java.util.Map;

/**
 * Shared helpers for skill-tuning config values ("CT Tuning" and
 * "Misc Tuning" sections).
 *
 * <p>All cooldown-multiplier and enable-toggle config keys are resolved here so
 * ability code can read tuning in a single place.
 */
public final class JjkuTuningHelper {

	/**
	 * Static helpers only, so the class is never instantiated.
	 */
	private JjkuTuningHelper() {}

	/** Maps CT id -> per-CT config key suffix (null if unmapped). */
	private static final Map<Integer, String> CT_ID_TO_KEY = new HashMap<>();
	static {
		CT_ID_TO_KEY.put(1, "sukuna");
		CT_ID_TO_KEY.put(2, "gojo");
		CT_ID_TO_KEY.put(3, "inumaki");
		CT_ID_TO_KEY.put(4, "kugisaki");
		CT_ID_TO_KEY.put(5, "okkotsu");
		CT_ID_TO_KEY.put(6, "todo");
		CT_ID_TO_KEY.put(7, "kusakabe");
		CT_ID_TO_KEY.put(8, "dagon");
		CT_ID_TO_KEY.put(9, "tsukumo");
		CT_ID_TO_KEY.put(10, "choso");
		CT_ID_TO_KEY.put(11, "geto");
		CT_ID_TO_KEY.put(12, "ishigori");
		CT_ID_TO_KEY.put(13, "nanami");
		CT_ID_TO_KEY.put(14, "kashimo");
		CT_ID_TO_KEY.put(15, "mahito");
		CT_ID_TO_KEY.put(16, "mahoraga");
		CT_ID_TO_KEY.put(17, "takaba");
		CT_ID_TO_KEY.put(18, "geto");
		CT_ID_TO_KEY.put(19, "naoya");
		CT_ID_TO_KEY.put(20, "todo");
		CT_ID_TO_KEY.put(21, "itadori");
		CT_ID_TO_KEY.put(22, "hanami");
		CT_ID_TO_KEY.put(23, "jogo");
		CT_ID_TO_KEY.put(24, "uraume");
		CT_ID_TO_KEY.put(25, "yorozu");
		CT_ID_TO_KEY.put(26, "meimei");
		CT_ID_TO_KEY.put(27, "higuruma");
		CT_ID_TO_KEY.put(28, "hakari");
		CT_ID_TO_KEY.put(29, "fushiguro");
		CT_ID_TO_KEY.put(30, "ino");
		CT_ID_TO_KEY.put(31, "miguel");
		CT_ID_TO_KEY.put(32, "angel");
		CT_ID_TO_KEY.put(33, "yaga");
		CT_ID_TO_KEY.put(34, "smallpox");
		CT_ID_TO_KEY.put(35, "kurourushi");
		CT_ID_TO_KEY.put(36, "ranta");
		CT_ID_TO_KEY.put(37, "hazenoki");
		CT_ID_TO_KEY.put(38, "ogi");
		CT_ID_TO_KEY.put(39, "jinichi");
		CT_ID_TO_KEY.put(40, "chojuro");
		CT_ID_TO_KEY.put(41, "nishimiya");
		CT_ID_TO_KEY.put(42, "reggie");
		CT_ID_TO_KEY.put(43, "junpei");
		CT_ID_TO_KEY.put(44, "takako_uro");
		CT_ID_TO_KEY.put(45, "dhruv");
		CT_ID_TO_KEY.put(46, "crystal");
		CT_ID_TO_KEY.put(47, "kaori");
	}

	/** @return short per-CT key (e.g. "gojo") or null if unknown. */
	public static String ctKeyFromId(double ctId) {
		// The id is truncated to int, so 2.9 reads as 2 ("gojo"). Zero, negatives and ids above 47
		// give null.
		return CT_ID_TO_KEY.get((int) ctId);
	}

	/** @return cooldown multiplier. Defaults to 1.0 when no CT is mapped. */
	public static double getCooldownMult(double ctId) {
		String key = ctKeyFromId(ctId);
		if (key == null)
			return 1.0;
		// For id 2 this reads "CT Tuning.gojo_cooldown_mult". Unmapped ids never reach the config.
		return ServerConfigRegistry.getDouble("CT Tuning." + key + "_cooldown_mult");
	}

	/** @return true if the CT is enabled. Defaults to true when unmapped. */
	public static boolean isCtEnabled(double ctId) {
		String key = ctKeyFromId(ctId);
		if (key == null)
			return true;
		// Unmapped ids skip the lookup and count as enabled, so config can only disable ids 1 to
		// 47.
		return ServerConfigRegistry.getBool("CT Tuning." + key + "_enabled");
	}

	// ---------- Misc tuning ----------

	public static double getBlackFlashChance() {
		return ServerConfigRegistry.getDouble("Misc Tuning.black_flash_chance");
	}

	public static double getSixEyesCeReduction() {
		return ServerConfigRegistry.getDouble("Misc Tuning.six_eyes_ce_reduction");
	}

	public static double getSukunaFingerCePerFinger() {
		// The config key ends in "_ce_per", not the method's "PerFinger".
		return ServerConfigRegistry.getDouble("Misc Tuning.sukuna_finger_ce_per");
	}

	public static double getSukunaFingerCostMult() {
		return ServerConfigRegistry.getDouble("Misc Tuning.sukuna_finger_cost_mult");
	}
}
