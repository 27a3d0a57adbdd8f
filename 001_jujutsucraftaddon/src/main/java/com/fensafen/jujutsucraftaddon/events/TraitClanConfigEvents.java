/*
 * Keeps each server-side player's attribute modifiers in line with their trait and clan values and
 * the server config, and adds one mob effect when a jujutsucraft variable equals -1. Login,
 * respawn and dimension change call applyAllBonuses at once, and the player tick calls it again
 * every 100 END-phase ticks, using a counter kept in the player's persistent data. applyAllBonuses
 * reads and cleans the trait and clan strings. The trait step and then the clan step each remove
 * all of their own modifiers before adding the ones the config calls for. Each modifier is keyed
 * by a fixed UUID, so reapplying replaces a modifier rather than piling up copies.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class TraitClanConfigEvents {

	// ════════════════════════════════════════════════════════════════════════
	// UUIDs per attribute modifier (so we can remove/apply correctly)
	// ════════════════════════════════════════════════════════════════════════

	// Traits (PlayerVariables.Trait)
	private static final UUID VESSEL_ONE_SPEED_UUID = UUID.fromString("c1a11111-1111-1111-1111-111111111111");
	/**
	 * Each UUID here is used with one attribute in both its apply call and its remove call. A new
	 * trait needs its UUID added to removeTraitBonuses with the same attribute, or its modifier is
	 * never stripped when the player's trait changes.
	 */
	private static final UUID CURSED_QUEEN_DAMAGE_UUID = UUID.fromString("c1a22222-2222-2222-2222-222222222222");
	private static final UUID CURSED_QUEEN_HEALTH_UUID = UUID.fromString("c1a23333-3333-3333-3333-333333333333");
	private static final UUID SWORD_MASTER_DAMAGE_UUID = UUID.fromString("c1a33333-3333-3333-3333-333333333333");
	private static final UUID SWORD_MASTER_SPEED_UUID = UUID.fromString("c1a34444-4444-4444-4444-444444444444");
	private static final UUID HEAVENLY_RESTRICTION_HEALTH_UUID = UUID.fromString("c1a44444-4444-4444-4444-444444444444");
	private static final UUID HEAVENLY_RESTRICTION_SPEED_UUID = UUID.fromString("c1a45555-5555-5555-5555-555555555555");
	private static final UUID HEAVENLY_RESTRICTION_DAMAGE_UUID = UUID.fromString("c1a46666-6666-6666-6666-666666666666");

	// Clans (PlayerVariables.Clans)
	private static final UUID GOJO_SPEED_UUID = UUID.fromString("c1a50000-0000-0000-0000-000000000000");
	/**
	 * Clan UUIDs differ from the trait UUIDs and from each other. A trait bonus and one or more
	 * clan bonuses on the same attribute are therefore separate modifiers, and they all add up.
	 */
	private static final UUID ZENIN_DAMAGE_UUID = UUID.fromString("c1a51000-0000-0000-0000-000000000000");
	private static final UUID ZENIN_SPEED_UUID = UUID.fromString("c1a51100-0000-0000-0000-000000000000");
	private static final UUID ZENIN_HEALTH_UUID = UUID.fromString("c1a51200-0000-0000-0000-000000000000");
	private static final UUID KAMO_HEALTH_UUID = UUID.fromString("c1a52000-0000-0000-0000-000000000000");
	private static final UUID KAMO_DAMAGE_UUID = UUID.fromString("c1a52100-0000-0000-0000-000000000000");
	private static final UUID INUMAKI_HEALTH_UUID = UUID.fromString("c1a53000-0000-0000-0000-000000000000");
	private static final UUID INUMAKI_SPEED_UUID = UUID.fromString("c1a53100-0000-0000-0000-000000000000");
	private static final UUID FUSHIGURO_DAMAGE_UUID = UUID.fromString("c1a54000-0000-0000-0000-000000000000");
	private static final UUID OKKOTSU_DAMAGE_UUID = UUID.fromString("c1a55000-0000-0000-0000-000000000000");
	private static final UUID TSUKUMO_HEALTH_UUID = UUID.fromString("c1a56000-0000-0000-0000-000000000000");
	private static final UUID TSUKUMO_DAMAGE_UUID = UUID.fromString("c1a56100-0000-0000-0000-000000000000");
	private static final UUID KASHIMO_SPEED_UUID = UUID.fromString("c1a57000-0000-0000-0000-000000000000");
	private static final UUID KASHIMO_DAMAGE_UUID = UUID.fromString("c1a57100-0000-0000-0000-000000000000");

	// ════════════════════════════════════════════════════════════════════════
	// EVENT HOOKS
	// ════════════════════════════════════════════════════════════════════════

	@SubscribeEvent
	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		Player player = event.getEntity();
		// Returns early when m_5776_ on the player's level is true. Every method here uses the
		// same guard, so modifiers are only changed where that check is false.
		if (player.m_9236_().m_5776_())
			return;
		applyAllBonuses(player);
	}

	/**
	 * Respawn and dimension change apply bonuses right away, so the player doesn't wait up to 100
	 * ticks for the periodic reapply.
	 */
	@SubscribeEvent
	public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
		Player player = event.getEntity();
		if (player.m_9236_().m_5776_())
			return;
		applyAllBonuses(player);
	}

	@SubscribeEvent
	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		Player player = event.getEntity();
		if (player.m_9236_().m_5776_())
			return;
		applyAllBonuses(player);
	}

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		// Only the END phase counts, so the counter rises once per tick rather than twice.
		if (event.phase != TickEvent.Phase.END)
			return;
		if (event.player.m_9236_().m_5776_())
			return;
		if (!(event.player instanceof ServerPlayer))
			return;

		// Re-apply every 5s
		int tickCounter = event.player.getPersistentData().m_128451_("jjkur_trait_clan_tick_counter");
		// Example: a stored value of 99 becomes 100 here, the bonuses are reapplied, and 0 is
		// written back below.
		tickCounter++;
		if (tickCounter >= 100) {
			tickCounter = 0;
			applyAllBonuses(event.player);
		}
		// The counter is written back every tick, including the reset 0. This keeps the count per
		// player and carries it from one tick call to the next.
		event.player.getPersistentData().m_128405_("jjkur_trait_clan_tick_counter", tickCounter);
	}

	// ════════════════════════════════════════════════════════════════════════
	// BONUS APPLICATION
	// ════════════════════════════════════════════════════════════════════════

	/**
	 * Apply all trait and clan bonuses from config
	 */
	public static void applyAllBonuses(Player player) {
		// Null players and the m_5776_ side return early, so this public entry point can also be
		// called from outside these hooks.
		if (player == null || player.m_9236_().m_5776_())
			return;

		// If the capability is absent, a freshly built PlayerVariables is used, so its default
		// Trait and Clans values decide which bonuses apply.
		JujutsucraftaddonModVariables.PlayerVariables cap = player
				.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables());

		String trait = cap.Trait;
		if (trait != null) {
			// Double quotes are stripped and the ends trimmed before matching. For example, Kamo
			// stored with surrounding quotes and a trailing space becomes Kamo. The comparisons
			// that follow are exact and case-sensitive.
			trait = trait.replaceAll("\"", "").trim();
		}

		String clan = cap.Clans;
		if (clan != null) {
			clan = clan.replaceAll("\"", "").trim();
		}

		// The trait and clan steps touch disjoint UUID sets, so running the trait step first
		// doesn't change which clan modifiers end up on the player.
		applyTraitBonuses(player, trait);
		applyClanBonuses(player, clan);
		reapplyMakiPhysicalGifted(player);
	}

	private static void applyTraitBonuses(Player player, String trait) {
		removeTraitBonuses(player);

		// The old trait modifiers are already gone by this point. An empty, Y, None or
		// unrecognised trait therefore leaves the player with no trait modifiers at all.
		if (trait == null || trait.isEmpty() || "Y".equals(trait) || "None".equals(trait)) {
			return;
		}

		if ("Vessel One".equals(trait)) {
			// Config values are read on every call, so a changed config takes effect at the next
			// reapply, at most 100 ticks later.
			double speedMult = ServerConfigRegistry.getDouble("Trait Bonuses.vessel_one_speed");
			applyModifier(player, Attributes.f_22279_, VESSEL_ONE_SPEED_UUID, "Config Vessel One Speed", speedMult);
		} else if ("Cursed Queen".equals(trait)) {
			double damageMult = ServerConfigRegistry.getDouble("Trait Bonuses.cursed_queen_damage");
			double healthMult = ServerConfigRegistry.getDouble("Trait Bonuses.cursed_queen_health");
			applyModifier(player, Attributes.f_22281_, CURSED_QUEEN_DAMAGE_UUID, "Config Cursed Queen Damage", damageMult);
			applyModifier(player, Attributes.f_22276_, CURSED_QUEEN_HEALTH_UUID, "Config Cursed Queen Health", healthMult);
		} else if ("Sword Master".equals(trait)) {
			double damageMult = ServerConfigRegistry.getDouble("Trait Bonuses.sword_master_damage");
			double speedMult = ServerConfigRegistry.getDouble("Trait Bonuses.sword_master_speed");
			applyModifier(player, Attributes.f_22281_, SWORD_MASTER_DAMAGE_UUID, "Config Sword Master Damage", damageMult);
			applyModifier(player, Attributes.f_22279_, SWORD_MASTER_SPEED_UUID, "Config Sword Master Speed", speedMult);
		} else if ("Heavenly Restriction".equals(trait)) {
			double healthMult = ServerConfigRegistry.getDouble("Trait Bonuses.heavenly_restriction_health");
			double speedMult = ServerConfigRegistry.getDouble("Trait Bonuses.heavenly_restriction_speed");
			double damageMult = ServerConfigRegistry.getDouble("Trait Bonuses.heavenly_restriction_damage");
			applyModifier(player, Attributes.f_22276_, HEAVENLY_RESTRICTION_HEALTH_UUID,
				"Config Heavenly Restriction Health", healthMult);
			applyModifier(player, Attributes.f_22279_, HEAVENLY_RESTRICTION_SPEED_UUID,
				"Config Heavenly Restriction Speed", speedMult);
			applyModifier(player, Attributes.f_22281_, HEAVENLY_RESTRICTION_DAMAGE_UUID,
				"Config Heavenly Restriction Damage", damageMult);
		}
	}

	/**
	 * Re-apply the Physical Gifted MobEffect to players whose
	 * PlayerCurseTechnique is -1, if they don't already have it.
	 */
	private static void reapplyMakiPhysicalGifted(Player player) {
		if (player.m_9236_().m_5776_())
			return;

		JujutsucraftModVariables.PlayerVariables jjkVars = player
				.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());

		double ct = jjkVars.PlayerCurseTechnique;
		// The effect is added only when it is absent, so the 100-tick reapply doesn't replace a
		// running instance. Nothing here removes the effect when the value is no longer -1.
		if (ct == -1 && !player.m_21023_(JujutsucraftModMobEffects.PHYSICAL_GIFTED_EFFECT.get())) {
			player.m_7292_(new MobEffectInstance(
				JujutsucraftModMobEffects.PHYSICAL_GIFTED_EFFECT.get(),
				-1, 4, false, false));
		}
	}

	/**
	 * Removes all eight trait modifiers whatever the current trait is, which is what lets a trait
	 * change drop the old trait's bonus.
	 */
	private static void removeTraitBonuses(Player player) {
		removeModifier(player, Attributes.f_22279_, VESSEL_ONE_SPEED_UUID);
		removeModifier(player, Attributes.f_22281_, CURSED_QUEEN_DAMAGE_UUID);
		removeModifier(player, Attributes.f_22276_, CURSED_QUEEN_HEALTH_UUID);
		removeModifier(player, Attributes.f_22281_, SWORD_MASTER_DAMAGE_UUID);
		removeModifier(player, Attributes.f_22279_, SWORD_MASTER_SPEED_UUID);
		removeModifier(player, Attributes.f_22276_, HEAVENLY_RESTRICTION_HEALTH_UUID);
		removeModifier(player, Attributes.f_22279_, HEAVENLY_RESTRICTION_SPEED_UUID);
		removeModifier(player, Attributes.f_22281_, HEAVENLY_RESTRICTION_DAMAGE_UUID);
	}

	private static void applyClanBonuses(Player player, String clan) {
		removeClanBonuses(player);

		// Unlike the trait check, Y is not treated as empty here; it reaches the switch and
		// matches no case.
		if (clan == null || clan.isEmpty() || "None".equals(clan)) {
			return;
		}

		// Handle comma-separated clan names (e.g., "Inumaki,Kamo")
		String[] clans = clan.split(",");
		// Example: "Inumaki, Kamo" splits and trims to Inumaki and Kamo, and both clans' modifiers
		// are added. "Kamo,Kamo" leaves Kamo applied once, because applyModifier removes by UUID
		// before adding.
		for (String c : clans) {
			c = c.trim();
			// An empty piece, such as the middle of "Gojo,,Kamo", is skipped inside
			// applyClanBonusesForSingleClan.
			applyClanBonusesForSingleClan(player, c);
		}
	}

	private static void applyClanBonusesForSingleClan(Player player, String clan) {
		if (clan == null || clan.isEmpty())
			return;

		// Names outside these cases, including other capitalisations, match nothing and add no
		// modifier.
		switch (clan) {
			case "Gojo" -> {
				double gojoSpeed = ServerConfigRegistry.getDouble("Clan Bonuses.gojo_speed");
				applyModifier(player, Attributes.f_22279_, GOJO_SPEED_UUID, "Clan Gojo Speed", gojoSpeed);
			}
			case "Zenin" -> {
				double zeninDamage = ServerConfigRegistry.getDouble("Clan Bonuses.zenin_damage");
				double zeninSpeed = ServerConfigRegistry.getDouble("Clan Bonuses.zenin_speed");
				double zeninHealth = ServerConfigRegistry.getDouble("Clan Bonuses.zenin_health");
				applyModifier(player, Attributes.f_22281_, ZENIN_DAMAGE_UUID, "Clan Zenin Damage", zeninDamage);
				applyModifier(player, Attributes.f_22279_, ZENIN_SPEED_UUID, "Clan Zenin Speed", zeninSpeed);
				applyModifier(player, Attributes.f_22276_, ZENIN_HEALTH_UUID, "Clan Zenin Health", zeninHealth);
			}
			case "Kamo" -> {
				double kamoHealth = ServerConfigRegistry.getDouble("Clan Bonuses.kamo_health");
				double kamoDamage = ServerConfigRegistry.getDouble("Clan Bonuses.kamo_damage");
				applyModifier(player, Attributes.f_22276_, KAMO_HEALTH_UUID, "Clan Kamo Health", kamoHealth);
				applyModifier(player, Attributes.f_22281_, KAMO_DAMAGE_UUID, "Clan Kamo Damage", kamoDamage);
			}
			case "Inumaki" -> {
				double inumakiHealth = ServerConfigRegistry.getDouble("Clan Bonuses.inumaki_health");
				double inumakiSpeed = ServerConfigRegistry.getDouble("Clan Bonuses.inumaki_speed");
				applyModifier(player, Attributes.f_22276_, INUMAKI_HEALTH_UUID, "Clan Inumaki Health", inumakiHealth);
				applyModifier(player, Attributes.f_22279_, INUMAKI_SPEED_UUID, "Clan Inumaki Speed", inumakiSpeed);
			}
			case "Fushiguro" -> {
				double fushiguroDamage = ServerConfigRegistry.getDouble("Clan Bonuses.fushiguro_damage");
				applyModifier(player, Attributes.f_22281_, FUSHIGURO_DAMAGE_UUID, "Clan Fushiguro Damage", fushiguroDamage);
			}
			case "Okkotsu" -> {
				double okkotsuDamage = ServerConfigRegistry.getDouble("Clan Bonuses.okkotsu_damage");
				applyModifier(player, Attributes.f_22281_, OKKOTSU_DAMAGE_UUID, "Clan Okkotsu Damage", okkotsuDamage);
			}
			case "Tsukumo" -> {
				double tsukumoHealth = ServerConfigRegistry.getDouble("Clan Bonuses.tsukumo_health");
				double tsukumoDamage = ServerConfigRegistry.getDouble("Clan Bonuses.tsukumo_damage");
				applyModifier(player, Attributes.f_22276_, TSUKUMO_HEALTH_UUID, "Clan Tsukumo Health", tsukumoHealth);
				applyModifier(player, Attributes.f_22281_, TSUKUMO_DAMAGE_UUID, "Clan Tsukumo Damage", tsukumoDamage);
			}
			case "Kashimo" -> {
				double kashimoSpeed = ServerConfigRegistry.getDouble("Clan Bonuses.kashimo_speed");
				double kashimoDamage = ServerConfigRegistry.getDouble("Clan Bonuses.kashimo_damage");
				applyModifier(player, Attributes.f_22279_, KASHIMO_SPEED_UUID, "Clan Kashimo Speed", kashimoSpeed);
				applyModifier(player, Attributes.f_22281_, KASHIMO_DAMAGE_UUID, "Clan Kashimo Damage", kashimoDamage);
			}
		}
	}

	/**
	 * Clears all fourteen clan modifiers before any clan is applied. Leaving a clan, or dropping
	 * one from a comma list, therefore removes that clan's bonuses.
	 */
	private static void removeClanBonuses(Player player) {
		removeModifier(player, Attributes.f_22279_, GOJO_SPEED_UUID);
		removeModifier(player, Attributes.f_22281_, ZENIN_DAMAGE_UUID);
		removeModifier(player, Attributes.f_22279_, ZENIN_SPEED_UUID);
		removeModifier(player, Attributes.f_22276_, ZENIN_HEALTH_UUID);
		removeModifier(player, Attributes.f_22276_, KAMO_HEALTH_UUID);
		removeModifier(player, Attributes.f_22281_, KAMO_DAMAGE_UUID);
		removeModifier(player, Attributes.f_22276_, INUMAKI_HEALTH_UUID);
		removeModifier(player, Attributes.f_22279_, INUMAKI_SPEED_UUID);
		removeModifier(player, Attributes.f_22281_, FUSHIGURO_DAMAGE_UUID);
		removeModifier(player, Attributes.f_22281_, OKKOTSU_DAMAGE_UUID);
		removeModifier(player, Attributes.f_22276_, TSUKUMO_HEALTH_UUID);
		removeModifier(player, Attributes.f_22281_, TSUKUMO_DAMAGE_UUID);
		removeModifier(player, Attributes.f_22279_, KASHIMO_SPEED_UUID);
		removeModifier(player, Attributes.f_22281_, KASHIMO_DAMAGE_UUID);
	}

	// ════════════════════════════════════════════════════════════════════════
	// UTILITY METHODS
	// ════════════════════════════════════════════════════════════════════════

	/**
	 * Apply an attribute modifier from config multiplier value.
	 * e.g., configValue = 1.30 means +30% (multiplier = configValue - 1.0)
	 * If configValue == 1.0 (default / no change), the modifier is removed.
	 */
	private static void applyModifier(Player player, Attribute attr, UUID uuid, String name, double configValue) {
		// When the attribute lookup returns null, the call does nothing.
		var instance = player.m_21051_(attr);
		if (instance == null)
			return;

		// Always remove old modifier first
		instance.m_22120_(uuid);

		// Only apply if the value differs from neutral (1.0 = no bonus)
		if (configValue > 0 && configValue != 1.0) {
			// A value of zero or below never adds a modifier. Example: 0.80 gives -0.20, a
			// MULTIPLY_BASE modifier that subtracts 20% of the attribute's base value. A value of
			// exactly 1.0 leaves only the removal above.
			double multiplier = configValue - 1.0; // e.g., 1.30 -> 0.30 (+30%)
			AttributeModifier modifier = new AttributeModifier(uuid, name, multiplier,
				AttributeModifier.Operation.MULTIPLY_BASE);
			// Because the same UUID was removed just above, the instance holds at most one
			// modifier per UUID, and repeated reapplies never stack.
			instance.m_22125_(modifier);
		}
	}

	/**
	 * Remove a specific modifier from the player's attribute.
	 */
	private static void removeModifier(Player player, Attribute attr, UUID uuid) {
		var instance = player.m_21051_(attr);
		if (instance == null)
			return;
		// Never adds anything, and an attribute with no instance is skipped without error.
		instance.m_22120_(uuid);
	}
}
