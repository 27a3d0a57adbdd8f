package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.world.entity.Entity;

/**
 * Domain mastery level and the derived domain-clash multiplier and flat bonus.
 *
 * <p>Formula:
 * {@code 1.25 + 0.05·domainLevel + 0.05·clampedRebirthLevel + 0.10(if dom_insight)},
 * where domainLevel is clamped to {@link #MAX_LEVEL} and the rebirth level is
 * clamped independently to 7 before it enters the domain-clash multiplier.
 */
public final class DomainMasteryLevel {

	public static final int MAX_LEVEL = 10;

	private static final double CLASH_BASE = 1.25;
	private static final double CLASH_PER_DOMAIN_LEVEL = 0.05;
	private static final double CLASH_PER_REBIRTH_LEVEL = 0.05;
	private static final double FLAT_PER_DOMAIN_LEVEL = 1.5;
	private static final double FLAT_PER_REBIRTH_LEVEL = 1;

	private DomainMasteryLevel() {
	}

	/**
	 * Current domain mastery level (0..{@link #MAX_LEVEL}). Returns 0 for null
	 * entities and 0 when the capability is not present.
	 */
	public static int getLevel(Entity e) {
		if (e == null)
			return 0;
		return e.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.map(vars -> {
					// One domain level per N daily uses (config "General Settings.domain_level_per_uses").
					double uses = vars.DailyDomainUseCount;
					// Floored at 1, so a config value of 0 or below means one level per use
					// instead of a division by zero.
					int perLevel = Math.max(1, ServerConfigRegistry.getInt("General Settings.domain_level_per_uses"));
					// Example: 23 uses at 5 per level gives 4. Negative counts clamp to 0, and
					// anything past 50 uses at 5 per level stays at MAX_LEVEL.
					return Math.max(0, Math.min(MAX_LEVEL, (int) (uses / perLevel)));
				})
				.orElse(0);
	}

	/** The derived clash multiplier including the dom_insight +0.10 bonus. */
	public static double getClashMultiplier(Entity e) {
		// Example: level 4 and rebirth 9 (clamped to 7) give 1.25 + 0.20 + 0.35 = 1.80, or 1.90
		// with dom_insight. The ceiling is 2.20.
		double m = CLASH_BASE
				+ CLASH_PER_DOMAIN_LEVEL * getLevel(e)
				+ CLASH_PER_REBIRTH_LEVEL * getClampedRebirthLevel(e);
		if (SkillTreeData.hasNode(e, "dom_insight"))
			m += 0.10;
		return m;
	}

	/** Flat clash bonus from domain level and clamped rebirth level. */
	public static double getClashFlatBonus(Entity e) {
		// With the same inputs: 1.5 * 4 + 1 * 7 = 13.
		return FLAT_PER_DOMAIN_LEVEL * getLevel(e)
				+ FLAT_PER_REBIRTH_LEVEL * getClampedRebirthLevel(e);
	}

	private static int getClampedRebirthLevel(Entity e) {
		return e == null ? 0 : e.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.map(vars -> {
					// Clamped separately from the domain level, so rebirth adds at most 0.35 to
					// the multiplier and 7 to the flat bonus.
					return Math.max(0, Math.min(7, vars.rebirthLevel));
				})
				.orElse(0);
	}
}
