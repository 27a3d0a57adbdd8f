package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.events.TraitClanConfigEvents;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.JjkuAuditLog;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Applies the addon trait flags for the player's current trait, re-applies the
 * trait's potion bonuses, sets the Six Eyes flag for "The Honored One" and
 * grants the trait's special advancement.
 *
 * "Vessel One" is not available yet (WIP): resetVesselOneWip forces the trait
 * to None with an explicit message.
 */
public class ApplyAddonTraitProcedure {

	public static final boolean VESSEL_ONE_WIP = true;
	/**
	 * The stored None value keeps its quote characters. execute compares Trait exactly, so this
	 * value matches no trait branch there.
	 */
	public static final String TRAIT_NONE = "\"Y\"";
	public static final String VESSEL_ONE_WIP_MESSAGE = "Vessel One (WIP) is not available yet. Trait set to None.";

	/** True when the trait string names the WIP "Vessel One" selection. */
	public static boolean isVesselOne(String trait) {
		if (trait == null)
			return false;
		// Quotes and outer whitespace are stripped first, so quoted, bare, spaced and unspaced
		// spellings all count as Vessel One. A null trait counts as not Vessel One.
		String t = trait.replace("\"", "").trim();
		return "Vessel One".equals(t) || "VesselOne".equals(t);
	}

	/**
	 * Rejects a WIP trait selection: forces trait to None, reapplies the
	 * bonuses, and informs the player explicitly.
	 */
	public static void resetVesselOneWip(Player player) {
		if (player == null)
			return;
		// The old trait is read before it is overwritten so the audit and log lines can show it.
		// It is empty when the capability is absent.
		String old = player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.map(cap -> cap.Trait).orElse("");
		player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
			cap.Trait = TRAIT_NONE;
		});
		// execute runs after Trait is set to None, so every addon trait flag is cleared and the
		// Black Flash bonus goes back to 0.0.
		execute(player);
		TraitClanConfigEvents.applyAllBonuses(player);
		player.displayClientMessage(Component.literal("\u00a7e" + VESSEL_ONE_WIP_MESSAGE), false);
		// A failure in the audit log is swallowed, so the player message already sent and the
		// server log line below are unaffected.
		try {
			JjkuAuditLog.log(JjkuAuditLog.Category.CT, player, "TRAIT_WIP_RESET",
					"old=" + old + " -> None");
		} catch (Throwable ignored) {
		}
		JujutsucraftaddonMod.LOGGER.info("[JJKU] Vessel One (WIP): trait of {} ({}) reset to None",
				player.getName().getString(), old);
	}

	public static void execute(Entity entity) {
		if (entity == null)
			return;
		entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(addonVars -> {
			// Reset all addon trait flags, then enable the active one
			addonVars.TraitVesselOne = false;
			addonVars.TraitCursedQueen = false;
			addonVars.TraitSwordMaster = false;
			addonVars.BlackFlashBonusChance = 0.0;
			if ("Vessel One".equals(addonVars.Trait)) {
				addonVars.TraitVesselOne = true;
				addonVars.BlackFlashBonusChance = 0.25;
			} else if ("Cursed Queen".equals(addonVars.Trait)) {
				addonVars.TraitCursedQueen = true;
			} else if ("Sword Master".equals(addonVars.Trait)) {
				addonVars.TraitSwordMaster = true;
				giveSwordMasterSword(entity);
			}
			// Sync runs once, after all flags are final, and before the potion bonuses are
			// applied.
			addonVars.syncPlayerVariables(entity);
			// Apply the potion bonuses for the trait
			if (entity instanceof LivingEntity le)
				RespawnedEffectStartedappliedProcedure.applyTraitByName(le, addonVars.Trait);
			// "The Honored One" also sets the Six Eyes flag
			if ("The Honored One".equals(addonVars.Trait)) {
				entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(jjk -> {
					// The Six Eyes flag is only ever set here and is never cleared. Sync is sent
					// only when the flag actually changes.
					if (!jjk.FlagSixEyes) {
						jjk.FlagSixEyes = true;
						jjk.syncPlayerVariables(entity);
					}
				});
			}
			// Grant the trait's special advancement
			if (entity instanceof ServerPlayer sp) {
				awardTraitAdvancement(sp, addonVars.Trait);
			}
		});
	}

	/** Grants the trait's special advancement (server-side). */
	private static void awardTraitAdvancement(ServerPlayer player, String trait) {
		if (player == null || trait == null)
			return;
		String advId = null;
		// Only these two traits have an advancement. Every other trait returns without awarding
		// anything.
		if ("The Honored One".equals(trait))
			advId = "jujutsucraftaddon:are_you_satoru_gojo";
		else if ("The Fallen One".equals(trait))
			advId = "jujutsucraftaddon:ultimate_power";
		if (advId == null)
			return;
		Advancement adv = player.server.getAdvancements()
				.getAdvancement(new ResourceLocation(advId));
		// An advancement id that the server does not know is skipped without an error.
		if (adv == null)
			return;
		AdvancementProgress ap = player.getAdvancements().getOrStartProgress(adv);
		// Awarding every remaining criterion completes the advancement. The done check keeps a
		// finished one from being touched again.
		if (!ap.isDone()) {
			for (String criteria : ap.getRemainingCriteria())
				player.getAdvancements().award(adv, criteria);
		}
	}

	/**
	 * "Sword Master" selectors get the signature sword. Server-side only; skips
	 * when the player already owns one and drops it when the inventory is full.
	 */
	private static void giveSwordMasterSword(Entity entity) {
		if (!(entity instanceof Player player) || player.level().isClientSide())
			return;
		ItemStack sword = new ItemStack(JujutsucraftaddonModItems.SWORD_MASTER_SWORD.get());
		// If an equal stack is already in the inventory, no second sword is given.
		if (player.getInventory().contains(sword))
			return;
		// add returns false when the sword cannot fit. The sword is then dropped at the player
		// instead of being lost.
		if (!player.getInventory().add(sword)) {
			player.drop(sword, false);
		}
	}
}
