package com.fensafen.jujutsucraftaddon.clan;

/**
 * Pure, side-effect-free clan-upgrade math from whole upgrade levels.
 * Health, damage and armor bonuses scale linearly with the level (negative
 * levels count as 0); regeneration unlocks at level 15.
 */
public final class ClanBuffs {

	/** The level at which regeneration unlocks. */
	public static final int REGEN_LEVEL = 15;

	/** Max-health bonus per health level. */
	private static final double HEALTH_PER_LEVEL = 0.5D;
	/** Attack-damage bonus per damage level. */
	private static final double DAMAGE_PER_LEVEL = 0.1D;
	/**
	 * At 0.25 per level, level 8 gives 2.0 armor.
	 */
	private static final double ARMOR_PER_LEVEL = 0.25D;

	private ClanBuffs() {
	}

	/** Max-health bonus for a health upgrade at {@code level}: 0.5 per level. */
	public static double bonusHealth(int level) {
		// Level 10 gives 5.0 and level -3 gives 0. There is no upper cap.
		return Math.max(0, level) * HEALTH_PER_LEVEL;
	}

	/** Attack-damage bonus for a damage upgrade at {@code level}: 0.1 per level. */
	public static double bonusDamage(int level) {
		// Level 10 gives 1.0.
		return Math.max(0, level) * DAMAGE_PER_LEVEL;
	}

	/** Armor bonus for an armor upgrade at {@code level}: 0.25 per level. */
	public static double bonusArmor(int level) {
		return Math.max(0, level) * ARMOR_PER_LEVEL;
	}

	/** True once the level reaches the regeneration threshold. */
	public static boolean hasRegen(int level) {
		// Unlocking starts at exactly 15. Negative levels never reach it, so no clamp is needed.
		return level >= REGEN_LEVEL;
	}
}
