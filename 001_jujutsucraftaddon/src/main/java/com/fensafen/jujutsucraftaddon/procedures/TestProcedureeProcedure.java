package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.configuration.JogoatConfiguration;
import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.network.NewTabButtonMessage;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiAbilitySystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The CT roll. Each CT key (the keys NewTabButtonMessage.ctKeyToId knows) is weighted by its
 * "CT Roll Rates" entry of the server config; a CT whose entry is 0 falls back to its
 * JogoatConfiguration percentage. The Legendary pool is the one the Mythic CT Changer rolls in.
 */
public class TestProcedureeProcedure {
	private static final Random RANDOM = new Random();

	/** CT key to the suffix of its "CT Roll Rates" entry, in roll order. */
	private static final Map<String, String> CONFIG_KEYS = new LinkedHashMap<>();
	/** CT key to its JogoatConfiguration fallback; DABURA and MODULE_YUJI have none. */
	private static final Map<String, ForgeConfigSpec.ConfigValue<Double>> FALLBACKS = new HashMap<>();
	private static final List<String> LEGENDARY = List.of("GOJO", "SUKUNA", "OKKOTSU", "MAHORAGA", "ITADORI", "FUSHIGURO", "MAKI",
			"DABURA");

	/** Filled by calculateCTRanges: CT keys and the upper bound of each key's share of the roll. */
	private static final List<String> RANGE_KEYS = new ArrayList<>();
	private static final List<Double> RANGE_ENDS = new ArrayList<>();
	private static double rangeTotal = 0;

	static {
		key("GOJO", "gojo", JogoatConfiguration.GOJO);
		key("SUKUNA", "sukuna", JogoatConfiguration.SUKUNA);
		key("OKKOTSU", "okkotsu", JogoatConfiguration.OKKOTSU);
		key("MAHORAGA", "mahoraga", JogoatConfiguration.MAHORAGA);
		key("ITADORI", "itadori", JogoatConfiguration.ITADORI);
		key("FUSHIGURO", "fushiguro", JogoatConfiguration.FUSHIGURO);
		key("MAKI", "maki", JogoatConfiguration.MAKI);
		key("DABURA", "dabura", null);
		key("GETO", "geto", JogoatConfiguration.GETO);
		key("MAHITO", "mahito", JogoatConfiguration.MAHITO);
		key("KASHIMO", "kashimo", JogoatConfiguration.KASHIMO);
		key("HIGURUMA", "higuruma", JogoatConfiguration.HIGURUMA);
		key("NAOYA", "naoya", JogoatConfiguration.NAOYA);
		key("HAKARI", "hakari", JogoatConfiguration.HAKARI);
		key("JOGO", "jogo", JogoatConfiguration.JOGO);
		key("TSUKUMO", "tsukumo", JogoatConfiguration.TSUKUMO);
		key("NANAMI", "nanami", JogoatConfiguration.NANAMI);
		key("INUMAKI", "inumaki", JogoatConfiguration.INUMAKI);
		key("CHOSO", "choso", JogoatConfiguration.CHOSO);
		key("TODO", "todo", JogoatConfiguration.TODO);
		key("DAGON", "dagon", JogoatConfiguration.DAGON);
		key("HANAMI", "hanami", JogoatConfiguration.HANAMI);
		key("YOROZU", "yorozu", JogoatConfiguration.YOROZU);
		key("URAUME", "uraume", JogoatConfiguration.URAUME);
		key("TAKABA", "takaba", JogoatConfiguration.TAKABA);
		key("MEIMEI", "meimei", JogoatConfiguration.MEIMEI);
		key("KUGISAKI", "kugisaki", JogoatConfiguration.KUGISAKI);
		key("KUSAKABE", "kusakabe", JogoatConfiguration.KUSAKABE);
		key("JINICHI", "jinichi", JogoatConfiguration.JINICHI);
		key("OGI", "ogi", JogoatConfiguration.OGI);
		key("ISHIGORI", "ishigori", JogoatConfiguration.ISHIGORI);
		key("NISHIMIYA", "nishimiya", JogoatConfiguration.NISHIMIYA);
		key("CHOJURO", "chojuro", JogoatConfiguration.CHOJURO);
		key("YAGA", "yaga", JogoatConfiguration.YAGA);
		key("KUROURUSHI", "kurourushi", JogoatConfiguration.KUROURUSHI);
		key("MIGUEL", "miguel", JogoatConfiguration.MIGUEL);
		key("ANGEL", "angel", JogoatConfiguration.ANGEL);
		key("DHRUV", "dhruv", JogoatConfiguration.DHRUV);
		key("JUNPE", "junpei", JogoatConfiguration.JUNPE);
		key("TAKAKOURO", "takako_uro", JogoatConfiguration.TAKAKOURO);
		key("SMALLPOXDEITY", "smallpox_deity", JogoatConfiguration.SMALLPOXDEITY);
		key("REGGIE_STAR", "reggie_star", JogoatConfiguration.REGGIE_STAR);
		key("HAZENOKI", "hazenoki", JogoatConfiguration.HAZENOKI);
		key("RANTA_ZENIN", "ranta_zenin", JogoatConfiguration.RANTA_ZENIN);
		key("CRYSTAL_CURSE", "crystal_curse", JogoatConfiguration.CRYSTAL_CURSE);
		key("INO", "ino", JogoatConfiguration.INO);
		key("KAORI", "kaori", JogoatConfiguration.KAORI);
		key("MODULE_YUJI", "module_yuji", null);
	}

	private static void key(String ct, String configKey, ForgeConfigSpec.ConfigValue<Double> fallback) {
		CONFIG_KEYS.put(ct, configKey);
		if (fallback != null)
			FALLBACKS.put(ct, fallback);
	}

	/**
	 * The roll weight of one CT key: its server config rate, or its fallback when that is 0. A
	 * Legendary CT's weight is scaled by the legendary rarity multiplier (0 to 10).
	 */
	private static double rate(String ct) {
		double value = ServerConfigRegistry.getDouble(ServerConfigRegistry.CAT_CT_RATES + "." + CONFIG_KEYS.get(ct));
		if (value == 0 && FALLBACKS.containsKey(ct)) {
			try {
				value = FALLBACKS.get(ct).get();
			} catch (RuntimeException e) {
				// A fallback config that is not loaded counts as 0.
				value = 0;
			}
		}
		if (LEGENDARY.contains(ct))
			value *= Math.max(0, Math.min(10, ServerConfigRegistry.getDouble(ServerConfigRegistry.CAT_GENERAL + ".legendary_rarity_multiplier")));
		// Negative rates count as disabled, like 0.
		return Math.max(0, value);
	}

	/** Rebuilds the roll ranges from the current rates. */
	public static void calculateCTRanges() {
		RANGE_KEYS.clear();
		RANGE_ENDS.clear();
		double total = 0;
		for (String ct : CONFIG_KEYS.keySet()) {
			double r = rate(ct);
			if (r <= 0)
				continue;
			total += r;
			RANGE_KEYS.add(ct);
			RANGE_ENDS.add(total);
		}
		rangeTotal = total;
	}

	/** Picks a CT key within the ranges of the last calculateCTRanges; null when every rate is 0. */
	public static String selectRandomCT() {
		if (rangeTotal <= 0 || RANGE_KEYS.isEmpty())
			return null;
		double r = RANDOM.nextDouble() * rangeTotal;
		for (int i = 0; i < RANGE_KEYS.size(); i++) {
			if (r < RANGE_ENDS.get(i))
				return RANGE_KEYS.get(i);
		}
		return RANGE_KEYS.get(RANGE_KEYS.size() - 1);
	}

	/** The CT keys the Mythic CT Changer rolls between. */
	public static List<String> legendaryPool() {
		return LEGENDARY;
	}

	public static boolean isLegendaryCt(String ct) {
		return ct != null && LEGENDARY.contains(ct.trim().toUpperCase());
	}

	public static boolean isLegendaryCt(double ctId) {
		for (String ct : LEGENDARY) {
			if (NewTabButtonMessage.ctKeyToId(ct) == ctId)
				return true;
		}
		return false;
	}

	/**
	 * Rolls a CT over the whole pool and gives it to the player. The caller pays for the roll.
	 */
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity, HashMap<String, Object> guistate) {
		if (!(entity instanceof Player player) || player.m_9236_().m_5776_())
			return;
		calculateCTRanges();
		String ct = selectRandomCT();
		if (ct == null) {
			player.m_5661_(Component.m_237113_("No CT can be rolled. All CT chances are 0."), true);
			return;
		}
		apply(player, ct);
	}

	/**
	 * Rolls a CT from the Legendary pool, each with the same chance, and gives it to the player.
	 * Returns the CT key given, or null when nothing was given.
	 */
	public static String executeLegendary(LevelAccessor world, double x, double y, double z, Entity entity, HashMap<String, Object> guistate) {
		if (!(entity instanceof Player player) || player.m_9236_().m_5776_())
			return null;
		String ct = LEGENDARY.get(RANDOM.nextInt(LEGENDARY.size()));
		return apply(player, ct) ? ct : null;
	}

	/** Gives the CT of the key the way the reroll tab does; false for a key with no CT id. */
	private static boolean apply(Player player, String ct) {
		double ctId = NewTabButtonMessage.ctKeyToId(ct);
		if (ctId == 0)
			return false;
		String ctName = NewTabButtonMessage.getCTName(ctId);
		// Modulo Yuji (999) is turned on through ModuleYujiAbilitySystem; only the name is set.
		if ((int) ctId == 999) {
			ModuleYujiAbilitySystem.activateTechnique(player);
			player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(jjc -> {
				jjc.PlayerSelectCurseTechniqueName = ctName;
				jjc.syncPlayerVariables(player);
			});
		} else {
			player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(jjc -> {
				jjc.PlayerCurseTechnique = ctId;
				jjc.PlayerSelectCurseTechniqueName = ctName;
				jjc.syncPlayerVariables(player);
			});
		}
		player.m_5661_(Component.m_237113_("CT rolled: " + ctName), false);
		return true;
	}
}
