package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.procedures.ApplyAddonTraitProcedure;
import com.fensafen.jujutsucraftaddon.procedures.RespawnedEffectStartedappliedProcedure;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/**
 * Trait reroll helper.
 *
 * <p>Rolls a new trait as a plain weighted random pick: every rollable trait
 * has a configurable weight, lowering a weight reduces that trait's chance and
 * setting it to 0 removes it from rolling entirely.</p>
 *
 * <p>On apply it removes the previous trait, stores the new one, clears the
 * {@code TraitVesselOne/TraitCursedQueen/TraitSwordMaster} flags, resets the
 * black-flash bonus, re-applies the addon trait values and informs the player.</p>
 */
public final class TraitRerollHelper {

	/**
	 * Holds only static helpers; not meant to be instantiated.
	 */
	private TraitRerollHelper() {
	}

	private static final Random RNG = new Random();

	/** Rollable trait config keys, mapped to the trait names that are stored. */
	public static final LinkedHashMap<String, String> ROLLABLE = new LinkedHashMap<>();

	static {
		// Insertion order matters: it fixes the order of the cumulative ranges in pickRandomTrait
		// and which trait the rounding fallback returns. Each key also names its weight entry
		// under "Trait Roll Rates.".
		ROLLABLE.put("the_honored_one", "The Honored One");
		ROLLABLE.put("the_fallen_one", "The Fallen One");
		ROLLABLE.put("heavenly_restriction", "Heavenly Restriction");
		ROLLABLE.put("gifted", "Gifted");
		ROLLABLE.put("cursed", "Cursed");
		ROLLABLE.put("speedy", "Speedy");
		ROLLABLE.put("strong", "Strong");
		ROLLABLE.put("resistant", "Resistant");
		ROLLABLE.put("healthy", "Healthy");
	}

	/**
	 * Rolls a trait with a WEIGHTED pick. Every rollable trait has its own
	 * configurable weight in the "Trait Roll Rates" section of the server
	 * config.
	 */
	public static String pickRandomTrait() {
		Map<String, Double> weights = new LinkedHashMap<>();
		double total = 0;
		for (var e : ROLLABLE.entrySet()) {
			String configKey = "Trait Roll Rates." + e.getKey();
			double w = ServerConfigRegistry.getDouble(configKey);
			// weight <= 0 => trait is excluded from rolls entirely
			if (w > 0) {
				weights.put(e.getValue(), w);
				total += w;
			}
		}
		if (total <= 0) {
			// No positive weights configured: fall back to 95% Gifted / 5% Honored One.
			return RNG.nextDouble() < 0.95 ? "Gifted" : "The Honored One";
		}
		// Example: Gifted 3 and Cursed 1 give total 4. r falls in [0, 4), so r <= 3 picks Gifted
		// (75%) and anything above picks Cursed (25%).
		double r = RNG.nextDouble() * total;
		double acc = 0;
		for (var e : weights.entrySet()) {
			acc += e.getValue();
			if (r <= acc) return e.getKey();
		}
		// Reached only if rounding leaves r just above the final sum. weights is non-empty here
		// because total > 0, so this returns the first positive-weight trait.
		return weights.keySet().iterator().next();
	}

	/**
	 * Applies a rolled trait to the player and syncs the player variables.
	 */
	public static void applyTraitReroll(Player player, String newTrait) {
		if (player == null || newTrait == null) return;
		// 1) Strip the current trait.
		RespawnedEffectStartedappliedProcedure.applyTraitByName(player, "\"Y\"");
		// 2) Persist the new trait and reset the one-off trait flags and the black-flash bonus.
		player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			capability.Trait = newTrait;
			capability.TraitVesselOne = false;
			capability.TraitCursedQueen = false;
			capability.TraitSwordMaster = false;
			capability.BlackFlashBonusChance = 0.0;
			capability.syncPlayerVariables(player);
		});
		// 3) Re-apply the addon trait values and tell the player.
		ApplyAddonTraitProcedure.execute(player);
		player.m_5661_(Component.m_237113_("\u00a7eTrait rolled: \u00a76\u00a7l" + newTrait), false);
		// The trait is already applied by now, so an audit-log failure is swallowed and must not
		// undo or abort the reroll.
		try {
			JjkuAuditLog.log(JjkuAuditLog.Category.CT, player, "TRAIT_REROLL", "new trait=" + newTrait);
		} catch (Throwable ignored) {
		}
		JujutsucraftaddonMod.LOGGER.info("[JJKUR] Trait reroll: {} -> {}", player.m_7755_().getString(), newTrait);
	}
}
