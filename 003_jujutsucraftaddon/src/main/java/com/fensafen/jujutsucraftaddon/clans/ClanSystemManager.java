/*
 * Keeps a fixed registry of clan profiles and answers every clan question by name: display text,
 * rarity, storage rules, roll weights and combat or contract bonus numbers. Each name goes through
 * normalizeClanName and then getProfile, so quoted, padded or "none"-style input falls back to the
 * shared EMPTY profile. The registry is filled once in static initialisation, and its insertion
 * order is the order rollClan walks for the weighted pick. The current clan and three storage
 * slots live in the player-variables capability. assignClan, storeCurrentClan and equipStoredClan
 * change those fields and resync them, and getCurrentClan and getStoredClan read them back.
 */
package com.fensafen.jujutsucraftaddon.clans;

import com.fensafen.jujutsucraftaddon.configuration.JujutsuClanRatesConfiguration;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public final class ClanSystemManager {
	/**
	 * Tiers used to label and colour a clan. The label feeds text such as getBriefSummary. The
	 * colour is handed out raw by getRarityColor.
	 */
	public enum ClanRarity {
		NONE("None", 0xFFA0A0A0),
		RARE("Rare", 0xFF56EBC7),
		ELITE("Elite", 0xFFCBB2FF),
		MYTHIC("Mythic", 0xFF00AA00),
		LEGENDARY("Legendary", 0xFFFF3300);

		public final String label;
		public final int color;

		ClanRarity(String label, int color) {
			this.label = label;
			this.color = color;
		}
	}

	/**
	 * Immutable description of one clan. Instances come only from register or from the fallback in
	 * getProfile, so identity checks against EMPTY are reliable for the registered empty entry.
	 */
	public static final class ClanProfile {
		public final String id;
		public final String displayName;
		public final ClanRarity rarity;
		/**
		 * Read each time rollClan runs, not captured at registration, so changed configuration
		 * values affect the next roll without rebuilding the registry. Negative results are
		 * treated as zero.
		 */
		public final Supplier<Double> rollWeight;
		/**
		 * The flag that storeCurrentClan checks to refuse slot storage. isLegendary returns it
		 * rather than the rarity, and in the registry it is true exactly for the LEGENDARY
		 * rollable clans.
		 */
		public final boolean storageLocked;
		public final String passiveSummary;
		public final String revampSummary;
		public final String pathSummary;
		public final String nextStep;

		private ClanProfile(String id, String displayName, ClanRarity rarity, Supplier<Double> rollWeight,
				boolean storageLocked, String passiveSummary, String revampSummary, String pathSummary, String nextStep) {
			this.id = id;
			this.displayName = displayName;
			this.rarity = rarity;
			this.rollWeight = rollWeight;
			this.storageLocked = storageLocked;
			this.passiveSummary = passiveSummary;
			this.revampSummary = revampSummary;
			this.pathSummary = pathSummary;
			this.nextStep = nextStep;
		}
	}

	/**
	 * Keyed by exact, case-sensitive id. LinkedHashMap keeps registration order, which decides the
	 * cumulative walk in rollClan and the order returned by getAllProfiles. This field must stay
	 * above EMPTY, because static fields initialise in text order and register needs the map to
	 * exist.
	 */
	private static final Map<String, ClanProfile> PROFILES = new LinkedHashMap<>();
	/**
	 * Stored under the key "" with zero weight. It therefore shows up in getAllProfiles but is
	 * skipped by rollClan. getProfile returns this same instance for any blank or "none" name, so
	 * callers compare with ==.
	 */
	private static final ClanProfile EMPTY = register(new ClanProfile("", "No Clan", ClanRarity.NONE, () -> 0.0D, false,
			"No passive active.", "No clan synergy yet.", "Roll a clan or equip one from a slot.", "Open the Clan Changer and roll again."));

	static {
		// Every rollable clan uses its id as its display name. A repeated id here would replace
		// the earlier profile but keep its original position in the map.
		registerRollable("Sukuna", ClanRarity.LEGENDARY, JujutsuClanRatesConfiguration.SUKUNA::get, true,
				"Legacy: Hiten pressure, short flight and better finger odds.",
				"Revamp: open domains gain score, BF chance and elite contract payout.",
				"Best with open domain, Vowbound and elite hunts.",
				"Run open-domain builds and push exorcism contracts.");
		registerRollable("Kenjaku", ClanRarity.LEGENDARY, JujutsuClanRatesConfiguration.KENJAKU::get, true,
				"Legacy: Kaori access on Kenjaku setups and stronger scheme play.",
				"Revamp: better domain score and more value from colony/outbreak loops.",
				"Best with contracts, control and domain pressure.",
				"Farm colony and outbreak contracts for faster growth.");
		registerRollable("Gojo", ClanRarity.LEGENDARY, JujutsuClanRatesConfiguration.GOJO::get, true,
				"Legacy: core lineage for Gojo story and awakening routes.",
				"Revamp: better domain clash score, lighter burnout and safer control.",
				"Best with Domain Savant and closed/precision domain play.",
				"Fight for clean clashes and use domains often.");
		registerRollable("Rejected Zenin", ClanRarity.LEGENDARY, JujutsuClanRatesConfiguration.REJECTEDZENIN::get, true,
				"Legacy: Berserk output is capped safely to avoid overflow.",
				"Revamp: harder frontline profile with stable pressure.",
				"Best with all-in melee and Cursed Engine.",
				"Stay aggressive and trade your HP for tempo.");
		registerRollable("Itadori", ClanRarity.LEGENDARY, JujutsuClanRatesConfiguration.ITADORI::get, true,
				"Legacy: better finger odds and Itadori awakening progression.",
				"Revamp: higher BF chance, faster BF growth and contract BF payout.",
				"Best with Black Flash Savant and close-range chains.",
				"Play on full-charge timing and protect your BF streak.");
		registerRollable("Fujiwara", ClanRarity.ELITE, JujutsuClanRatesConfiguration.FUJIWARA::get, false,
				"Legacy: old-blood lineage with broad sorcerer compatibility.",
				"Revamp: balanced growth across domains and contracts.",
				"Best with flexible hybrid builds.",
				"Use contracts to decide whether to lean BF or domain.");
		registerRollable("Sugawara", ClanRarity.ELITE, JujutsuClanRatesConfiguration.SUGAWARA::get, false,
				"Legacy: strong lineage for polished sorcerer setups.",
				"Revamp: mild BF and domain balance for stable play.",
				"Best with controlled all-rounder builds.",
				"Rotate between contracts and clean combat practice.");
		registerRollable("Hakari", ClanRarity.MYTHIC, JujutsuClanRatesConfiguration.HAKARI::get, false,
				"Legacy: jackpot effects spike harder when the clan is active.",
				"Revamp: burnout and penalty windows recover a bit cleaner.",
				"Best with risk-heavy tempo and long pressure windows.",
				"Chain pressure after high-roll windows and keep momentum.");
		registerRollable("Uraume", ClanRarity.MYTHIC, JujutsuClanRatesConfiguration.URAUME::get, false,
				"Legacy: strong ice identity and control pressure.",
				"Revamp: safer domain recovery and control-oriented pacing.",
				"Best with anti-domain and zoning play.",
				"Slow the pace, force mistakes, then punish.");
		registerRollable("Higuruma", ClanRarity.ELITE, JujutsuClanRatesConfiguration.HIGURUMA::get, false,
				"Legacy: law-themed control and execution identity.",
				"Revamp: stronger clash score and better rogue/exorcism rewards.",
				"Best with contract loops and domain punishment.",
				"Hunt rogue sorcerers and push domain wins.");
		registerRollable("Okkotsu", ClanRarity.LEGENDARY, JujutsuClanRatesConfiguration.OKKOTSU::get, true,
				"Legacy: Rika ring sustain and Rika summon support.",
				"Revamp: slightly tankier profile and richer operation rewards.",
				"Best with all-rounder or sustain-heavy setups.",
				"Use contracts to scale safely and take longer fights.");
		registerRollable("Wukong", ClanRarity.MYTHIC, JujutsuClanRatesConfiguration.WU::get, false,
				"Legacy: staff fighter identity with weapon-heavy routes.",
				"Revamp: better contract coins and stronger frontline damage.",
				"Best with melee tempo and mobility.",
				"Run colony/outbreak loops and keep pressure mobile.");
		registerRollable("Kashimo", ClanRarity.MYTHIC, JujutsuClanRatesConfiguration.KASHIMO::get, false,
				"Legacy: Mythical Beast Amber lineage payoff.",
				"Revamp: higher offensive pressure when you stay on target.",
				"Best with burst and duel-focused combat.",
				"Take fast fights and convert momentum into kills.");
		registerRollable("Tsukumo", ClanRarity.ELITE, JujutsuClanRatesConfiguration.TSUKUMO::get, false,
				"Legacy: heavy-hitter lineage with raw impact identity.",
				"Revamp: better contract BF rewards and sturdy pressure.",
				"Best with glassy bruiser or impact builds.",
				"Push close-range damage and finish operations quickly.");
		registerRollable("Zenin", ClanRarity.ELITE, JujutsuClanRatesConfiguration.ZENIN::get, false,
				"Legacy: weapon and family-combat heritage.",
				"Revamp: small defensive edge and cleaner melee pacing.",
				"Best with weapon builds and Cursed Engine.",
				"Play proactive melee and stay inside threat range.");
		registerRollable("Abe", ClanRarity.RARE, JujutsuClanRatesConfiguration.ABE::get, false,
				"Legacy: classic lineage with broad compatibility.",
				"Revamp: mild domain and contract stability.",
				"Best with neutral, learning-focused builds.",
				"Use this clan as a stable base to learn the systems.");
		registerRollable("Kamo", ClanRarity.RARE, JujutsuClanRatesConfiguration.KAMO::get, false,
				"Legacy: bloodline identity and tactical discipline.",
				"Revamp: modest BF and operation payoff for clean execution.",
				"Best with measured aggression.",
				"Build consistency before you chase risky vows.");
		registerRollable("Fushiguro", ClanRarity.RARE, JujutsuClanRatesConfiguration.FUSHIGURO::get, false,
				"Legacy: shadow lineage and summon-oriented identity.",
				"Revamp: contract loops fit the setup-heavy playstyle.",
				"Best with control and patient fights.",
				"Use contracts to practice setup before committing.");
		registerRollable("Inumaki", ClanRarity.ELITE, JujutsuClanRatesConfiguration.INUMAKI::get, false,
				"Legacy: permanent movement-speed edge while the clan is active.",
				"Revamp: better tempo for BF setups and spacing.",
				"Best with movement-heavy neutral and hit-confirm play.",
				"Abuse spacing and enter only on clean timing.");
		registerRollable("Kusakabe", ClanRarity.ELITE, JujutsuClanRatesConfiguration.KUSAKABE::get, false,
				"Legacy: Simple Domain lasts longer and stabilizes better.",
				"Revamp: anti-domain role with lower burnout and safer clashes.",
				"Best with Domain Savant and anti-domain play.",
				"Use Simple Domain often and force enemy burnout.");
		registerRollable("Kugisaki", ClanRarity.RARE, JujutsuClanRatesConfiguration.KUGISAKI::get, false,
				"Legacy: nail-doll lineage identity.",
				"Revamp: clean execution and contract pacing reward patience.",
				"Best with spacing and burst windows.",
				"Play for marked burst and avoid sloppy trades.");
		registerRollable("Angel", ClanRarity.MYTHIC, JujutsuClanRatesConfiguration.ANGEL::get, false,
				"Legacy: extinguish and Jacob's Ladder control routes.",
				"Revamp: anti-domain and control-focused reward path.",
				"Best with domain denial and ranged pressure.",
				"Punish overextension and reset the pace often.");
		registerRollable("Geto", ClanRarity.ELITE, JujutsuClanRatesConfiguration.GETO::get, false,
				"Legacy: cursed-spirit control identity and swarm value.",
				"Revamp: outbreak loops pay out better and suit the clan.",
				"Best with world-content farming and map pressure.",
				"Farm outbreak contracts to accelerate your account.");
		// Command-only clans: zero roll weight, never picked by rollClan
		register(new ClanProfile("Majima", "Majima", ClanRarity.MYTHIC, () -> 0.0D, false,
				"Legacy: knife hits can trigger a special effect.",
				"Revamp: small offensive edge in melee pressure.",
				"Best with aggressive melee builds.",
				"Stick close and keep chaining hits."));
		register(new ClanProfile("Kiryu", "Kiryu", ClanRarity.MYTHIC, () -> 0.0D, false,
				"Legacy: premium command-only lineage.",
				"Revamp: durable brawler pacing.",
				"Best with patient melee bruiser play.",
				"Take long fights and win on control."));
		register(new ClanProfile("Sung", "Sung", ClanRarity.MYTHIC, () -> 0.0D, false,
				"Legacy: shadow-themed command-only route.",
				"Revamp: contracts and frontloaded pressure fit the clan.",
				"Best with offensive map play.",
				"Use operations to keep summoning and pressure online."));
		register(new ClanProfile("Zaraki", "Zaraki", ClanRarity.MYTHIC, () -> 0.0D, false,
				"Legacy: command-only berserker lineage.",
				"Revamp: stronger melee output and BF growth.",
				"Best with full aggression and glassy combat.",
				"Force trades and end fights before mistakes matter."));
	}

	/**
	 * Only static helpers and shared state live here, so no instances are created.
	 */
	private ClanSystemManager() {
	}

	/**
	 * Shorthand for clans whose display name equals their id and whose weight comes from
	 * configuration.
	 */
	private static ClanProfile registerRollable(String id, ClanRarity rarity, Supplier<Double> weight, boolean storageLocked,
			String passive, String revamp, String path, String next) {
		return register(new ClanProfile(id, id, rarity, weight, storageLocked, passive, revamp, path, next));
	}

	/**
	 * Returns the same profile it stored so it can initialise a field such as EMPTY in one
	 * expression.
	 */
	private static ClanProfile register(ClanProfile profile) {
		PROFILES.put(profile.id, profile);
		return profile;
	}

	/**
	 * Lookup is case-sensitive after normalisation. "Gojo" finds the registered profile, while
	 * "gojo" gets a new fallback profile with RARE rarity, zero weight and no storage lock. The
	 * fallback is a fresh object on each call, so it never equals EMPTY or any registered
	 * instance.
	 */
	public static ClanProfile getProfile(String clanName) {
		String normalized = normalizeClanName(clanName);
		if (normalized.isEmpty())
			return EMPTY;
		ClanProfile profile = PROFILES.get(normalized);
		return profile == null ? new ClanProfile(normalized, normalized, ClanRarity.RARE, () -> 0.0D, false,
				"Legacy: no codex entry yet.", "Revamp: no custom synergy mapped yet.", "Best with a neutral build until the clan is expanded.", "Use the clan and report what should be specialized next.") : profile;
	}

	/**
	 * Includes EMPTY and the zero-weight command-only clans, in registration order.
	 */
	public static Collection<ClanProfile> getAllProfiles() {
		return PROFILES.values();
	}

	/**
	 * Returns "" for null, blank, "none" or "no clan", in any case. Otherwise it returns the input
	 * with outer whitespace trimmed and every double quote removed, for example "\"Gojo\"" becomes
	 * "Gojo". Case is kept except for the wu alias below.
	 */
	public static String normalizeClanName(String clanName) {
		if (clanName == null)
			return "";
		String trimmed = clanName.trim();
		if (trimmed.isEmpty())
			return "";
		// The quote check runs after the trim, so a value made only of quotes becomes blank and is
		// rejected on the next line.
		String cleaned = trimmed.replace("\"", "");
		if (cleaned.isBlank() || "none".equalsIgnoreCase(cleaned) || "no clan".equalsIgnoreCase(cleaned))
			return "";
		// Legacy short id for the Wukong clan
		if ("wu".equalsIgnoreCase(cleaned))
			return "Wukong";
		// The name is not checked against the registry here. Unknown names are passed on and
		// resolved by getProfile's fallback.
		return cleaned;
	}

	/**
	 * Returns "" for a null entity. When the capability is absent, a default PlayerVariables is
	 * read instead, so the result depends on that type's default Clans value after normalisation.
	 */
	public static String getCurrentClan(Entity entity) {
		if (entity == null)
			return "";
		return normalizeClanName(entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables()).Clans);
	}

	/**
	 * Slots are numbered 1 to 3. Any other number, like a missing capability, yields an empty or
	 * default-derived name instead of an error.
	 */
	public static String getStoredClan(Entity entity, int slot) {
		if (entity == null)
			return "";
		JujutsucraftaddonModVariables.PlayerVariables vars = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		return normalizeClanName(switch (slot) {
			case 1 -> vars.ClanSlot1;
			case 2 -> vars.ClanSlot2;
			case 3 -> vars.ClanSlot3;
			default -> "";
		});
	}

	/**
	 * Decided by the storage lock flag and not by rarity. Unknown names resolve to the fallback,
	 * which is unlocked, so they return false.
	 */
	public static boolean isLegendary(String clanName) {
		return getProfile(clanName).storageLocked;
	}

	public static int getRarityColor(String clanName) {
		return getProfile(clanName).rarity.color;
	}

	public static String getDisplayName(String clanName) {
		return getProfile(clanName).displayName;
	}

	public static String getRarityLabel(String clanName) {
		return getProfile(clanName).rarity.label;
	}

	public static String getPassiveSummary(String clanName) {
		return getProfile(clanName).passiveSummary;
	}

	public static String getRevampSummary(String clanName) {
		return getProfile(clanName).revampSummary;
	}

	public static String getPathSummary(String clanName) {
		return getProfile(clanName).pathSummary;
	}

	public static String getNextStep(String clanName) {
		return getProfile(clanName).nextStep;
	}

	/**
	 * Three outcomes: no clan, which means getProfile returned EMPTY; a storage-locked clan; or
	 * any other clan, including unknown names.
	 */
	public static String getStorageSummary(String clanName) {
		ClanProfile profile = getProfile(clanName);
		if (profile == EMPTY)
			return "No clan equipped. Roll one or equip a stored slot to activate bonuses.";
		return profile.storageLocked ? "Legendary clan. It cannot be stored, so play it immediately or reroll later." :
				"Slot-safe clan. You can bank it in a slot and swap builds later.";
	}

	/**
	 * The type is trimmed only for the label. The bonus tables compare exact lowercase strings, so
	 * "Colony" earns nothing. Trace for Kenjaku on "colony": bf 0, domain 2, coins 1, giving "Clan
	 * bonus on mini-colony: +2 domain exp, +1 coin". Okkotsu with a blank type gives "Clan bonus:
	 * +1 coin".
	 */
	public static String getOperationBonusSummary(String clanName, String opType) {
		String normalizedType = opType == null ? "" : opType.trim();
		int bf = getOperationBonusBf(clanName, normalizedType);
		int domain = getOperationBonusDomain(clanName, normalizedType);
		int coins = getOperationBonusCoins(clanName, normalizedType);
		// All three tables return only zero or positive values, so this catches every clan or type
		// with no bonus.
		if (bf == 0 && domain == 0 && coins == 0)
			return "No special contract bonus on this offer.";
		StringBuilder builder = new StringBuilder();
		builder.append("Clan bonus");
		if (!normalizedType.isBlank())
			builder.append(" on ").append(switch (normalizedType) {
				case "colony" -> "mini-colony";
				case "outbreak" -> "outbreak";
				case "rogue" -> "rogue hunt";
				case "exorcism" -> "exorcism";
				default -> normalizedType;
			});
		builder.append(": ");
		// Tracks whether a separator is needed, so a lone coin bonus has no leading comma.
		boolean wrote = false;
		if (bf > 0) {
			builder.append("+").append(bf).append(" BF exp");
			wrote = true;
		}
		if (domain > 0) {
			if (wrote)
				builder.append(", ");
			builder.append("+").append(domain).append(" domain exp");
			wrote = true;
		}
		if (coins > 0) {
			if (wrote)
				builder.append(", ");
			builder.append("+").append(coins).append(" coin");
			// Pluralises only above one, so "+1 coin" stays singular.
			if (coins > 1)
				builder.append("s");
		}
		return builder.toString();
	}

	/**
	 * Example result: "Gojo [Legendary] - Revamp: better domain clash score, ..." using the
	 * profile's revamp text.
	 */
	public static String getBriefSummary(String clanName) {
		ClanProfile profile = getProfile(clanName);
		if (profile == EMPTY)
			return "No clan equipped.";
		return profile.displayName + " [" + profile.rarity.label + "] - " + profile.revampSummary;
	}

	public static String buildRollRulesSummary() {
		return "Weighted roll. Legendary clans cannot be stored in slots. Common clans are safer to bank; premium clans should be played immediately.";
	}

	/**
	 * Takes its randomness from the player's own random source, so a null player cannot roll and
	 * gets EMPTY.
	 */
	public static ClanProfile rollClan(Player player) {
		if (player == null)
			return EMPTY;
		double totalWeight = 0.0D;
		// The first pass sums clamped weights. Zero-weight profiles such as EMPTY and the
		// command-only clans add nothing.
		for (ClanProfile profile : PROFILES.values())
			totalWeight += Math.max(0.0D, profile.rollWeight.get());
		// If every configured weight is zero or negative there is nothing to pick from, so the
		// registered Fushiguro profile is returned whatever its weight.
		if (totalWeight <= 0.0D)
			return getProfile("Fushiguro");
		// Pick a point in [0, totalWeight) and walk the cumulative weights
		RandomSource random = player.m_217043_();
		double roll = random.m_188500_() * totalWeight;
		double cursor = 0.0D;
		for (ClanProfile profile : PROFILES.values()) {
			// The second pass re-reads each supplier and skips zero weights, so those profiles can
			// never be chosen even when the roll lands exactly on a boundary.
			double weight = Math.max(0.0D, profile.rollWeight.get());
			if (weight <= 0.0D)
				continue;
			cursor += weight;
			// Trace with weights 2 then 6 (total 8): a roll of 3.5 passes the first cursor of 2
			// and stops at 8, picking the second clan. Rolls up to 2 pick the first.
			if (roll <= cursor)
				return profile;
		}
		// Reached only if rounding leaves the roll just above the final cursor.
		return getProfile("Fushiguro");
	}

	/**
	 * The stored value is the display name, which equals the id for registered clans and the
	 * normalised name for unknown ones. EMPTY is stored as "". A null entity or missing capability
	 * still returns the resolved profile but writes nothing.
	 */
	public static ClanProfile assignClan(Entity entity, String clanName) {
		ClanProfile profile = getProfile(clanName);
		if (entity == null)
			return profile;
		String value = profile == EMPTY ? "" : profile.displayName;
		// The sync runs after the write, inside the same callback, so the synced data includes the
		// new clan.
		entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(p -> {
			p.Clans = value;
			p.syncPlayerVariables(entity);
		});
		return profile;
	}

	/**
	 * The empty name resolves to EMPTY, so the active clan field is set to "" and synced.
	 */
	public static void clearActiveClan(Entity entity) {
		assignClan(entity, "");
	}

	/**
	 * Moves the active clan into a slot. It replaces whatever that slot held and then clears the
	 * active clan, so the clan is never held in both places.
	 */
	public static boolean storeCurrentClan(Player player, int slot) {
		if (player == null)
			return false;
		String currentClan = getCurrentClan(player);
		ClanProfile profile = getProfile(currentClan);
		// Fails with a message when no clan is active, and when the stored name is blank or
		// "none", because both resolve to EMPTY.
		if (profile == EMPTY) {
			player.m_5661_(Component.m_237113_("Nenhum clan equipado para guardar."), false);
			return false;
		}
		// Storage-locked clans are refused before anything is written, so the active clan stays
		// equipped.
		if (profile.storageLocked) {
			player.m_5661_(Component.m_237113_("Esse clan e legendary e nao pode ser armazenado em slot."), false);
			return false;
		}
		player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(p -> {
			switch (slot) {
				case 1 -> p.ClanSlot1 = profile.displayName;
				case 2 -> p.ClanSlot2 = profile.displayName;
				case 3 -> p.ClanSlot3 = profile.displayName;
			}
			p.Clans = "";
			p.syncPlayerVariables(player);
		});
		player.m_5661_(Component.m_237113_("Clan guardado no slot " + slot + ": " + profile.displayName + " [" + profile.rarity.label + "]"), false);
		return true;
	}

	/**
	 * The slot keeps its clan after equipping. The previously active clan is overwritten without
	 * being stored.
	 */
	public static boolean equipStoredClan(Player player, int slot) {
		if (player == null)
			return false;
		String storedClan = getStoredClan(player, slot);
		// getStoredClan normalises, so a slot holding "none" or a bad slot number also counts as
		// empty.
		if (storedClan.isEmpty()) {
			player.m_5661_(Component.m_237113_("Slot " + slot + " vazio."), false);
			return false;
		}
		// Goes through assignClan, so an unknown stored name is equipped under its normalised text
		// with fallback profile details.
		ClanProfile profile = assignClan(player, storedClan);
		player.m_5661_(Component.m_237113_("Clan equipada: " + profile.displayName + " [" + profile.rarity.label + "]"), false);
		player.m_5661_(Component.m_237113_(profile.revampSummary), false);
		return true;
	}

	/**
	 * All bonus tables match the normalised, case-sensitive name, so "wu" hits the Wukong rows and
	 * unlisted or unknown clans get the neutral value.
	 */
	public static int getBlackFlashChanceBonus(String clanName) {
		String clan = normalizeClanName(clanName);
		return switch (clan) {
			case "Itadori" -> 8;
			case "Sukuna" -> 6;
			case "Gojo" -> 4;
			case "Kashimo", "Wukong", "Majima" -> 2;
			case "Okkotsu" -> 3;
			case "Zaraki" -> 6;
			default -> 0;
		};
	}

	public static int getBlackFlashSuccessExpBonus(String clanName) {
		String clan = normalizeClanName(clanName);
		return switch (clan) {
			case "Itadori", "Zaraki" -> 1;
			default -> 0;
		};
	}

	/**
	 * Sukuna is the only clan whose value depends on the domain being open: 6 when open, 2
	 * otherwise.
	 */
	public static int getDomainScoreBonus(String clanName, boolean openDomain) {
		String clan = normalizeClanName(clanName);
		return switch (clan) {
			case "Gojo" -> 6;
			case "Sukuna" -> openDomain ? 6 : 2;
			case "Kenjaku" -> 4;
			case "Higuruma" -> 3;
			case "Kusakabe" -> 4;
			case "Angel" -> 2;
			default -> 0;
		};
	}

	/**
	 * Values are zero or negative. Sukuna gets -10 only for an open domain, and 0 otherwise.
	 */
	public static int getBurnoutAdjustment(String clanName, boolean openDomain) {
		String clan = normalizeClanName(clanName);
		return switch (clan) {
			case "Gojo" -> -24;
			case "Kusakabe" -> -18;
			case "Sukuna" -> openDomain ? -10 : 0;
			case "Hakari" -> -12;
			case "Angel" -> -10;
			default -> 0;
		};
	}

	/**
	 * Multipliers are 1.0 or above, with 1.0 meaning unchanged for every clan not listed.
	 */
	public static float getOutgoingDamageMultiplier(String clanName) {
		String clan = normalizeClanName(clanName);
		return switch (clan) {
			case "Zaraki" -> 1.06F;
			case "Kashimo" -> 1.04F;
			case "Tsukumo", "Wukong", "Majima" -> 1.03F;
			default -> 1.0F;
		};
	}

	/**
	 * Multipliers are 1.0 or below. Listed clans range from 0.95 to 0.97.
	 */
	public static float getIncomingDamageMultiplier(String clanName) {
		String clan = normalizeClanName(clanName);
		return switch (clan) {
			case "Gojo" -> 0.95F;
			case "Okkotsu" -> 0.96F;
			case "Hakari" -> 0.97F;
			case "Zenin" -> 0.97F;
			default -> 1.0F;
		};
	}

	/**
	 * Kenjaku and Wukong pay only on colony or outbreak, and Higuruma only on rogue or exorcism.
	 * Okkotsu pays 1 coin for any type, including blank.
	 */
	public static int getOperationBonusCoins(String clanName, String opType) {
		String clan = normalizeClanName(clanName);
		return switch (clan) {
			case "Kenjaku" -> "colony".equals(opType) || "outbreak".equals(opType) ? 1 : 0;
			case "Higuruma" -> "rogue".equals(opType) || "exorcism".equals(opType) ? 1 : 0;
			case "Wukong" -> "colony".equals(opType) || "outbreak".equals(opType) ? 1 : 0;
			case "Okkotsu" -> 1;
			default -> 0;
		};
	}

	/**
	 * The operation type is not consulted, so these values apply to every contract type.
	 */
	public static int getOperationBonusBf(String clanName, String opType) {
		String clan = normalizeClanName(clanName);
		return switch (clan) {
			case "Itadori" -> 2;
			case "Tsukumo" -> 1;
			case "Zaraki" -> 1;
			default -> 0;
		};
	}

	public static int getOperationBonusDomain(String clanName, String opType) {
		String clan = normalizeClanName(clanName);
		return switch (clan) {
			case "Gojo", "Kenjaku" -> 2;
			case "Kusakabe" -> 1;
			// Angel gets 2 on exorcism and 1 on any other type, including blank or unrecognised
			// ones.
			case "Angel" -> "exorcism".equals(opType) ? 2 : 1;
			default -> 0;
		};
	}
}
