/*
 * Sets the server config's roll weights so each reroll has a known outcome, uses a changer item
 * and checks the rolled technique or clan. Before each test, every CT and clan rate, the legendary
 * multiplier, each ConfigValue on JogoatConfiguration and the player's technique are recorded.
 * After each test they are sent back through a config update message and set again, and the Mythic
 * flag, clan, inventory and open screen are reset. onlyCtRates zeroes both the server config's CT
 * rates and every JogoatConfiguration value, so a weight from neither source can reach a roll.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.configuration.JogoatConfiguration;
import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.network.NewTabButtonMessage;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.ForgeConfigSpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rerolls pick within their pools: the CT roll (TestProcedureeProcedure) by the CT Roll Rates of the server
 * config, Legendary CTs scaled by the legendary multiplier, and the clan roll (ClanChangerRollProcedure) by the Clan
 * Rates of the server config once the Mythic Clan Changer's flag is cleared.
 */
class RollPoolTest {
	/**
	 * Server config key of the legendary multiplier, formed as the general category name plus the
	 * entry name.
	 */
	private static final String MULTIPLIER = ServerConfigRegistry.CAT_GENERAL + ".legendary_rarity_multiplier";

	private final StandInGame game = ProcedureSteps.game();
	private final ServerPlayer player = game.player();
	private final Map<String, Object> oldConfig = new HashMap<>();
	/**
	 * Each ConfigValue field found on JogoatConfiguration, mapped to its value before the test;
	 * restoreTheRates sets these back.
	 */
	private final Map<ForgeConfigSpec.ConfigValue<Double>, Double> oldRates = new HashMap<>();
	private double oldCt;

	@BeforeEach
	void noteTheRates() {
		for (String cat : new String[] { ServerConfigRegistry.CAT_CT_RATES, ServerConfigRegistry.CAT_CLAN_RATES })
			for (ServerConfigRegistry.ConfigEntry e : ServerConfigRegistry.getEntriesForCategory(cat))
				oldConfig.put(e.key, ServerConfigRegistry.getDouble(e.key));
		oldConfig.put(MULTIPLIER, ServerConfigRegistry.getDouble(MULTIPLIER));
		for (ForgeConfigSpec.ConfigValue<Double> v : rates(JogoatConfiguration.class))
			oldRates.put(v, v.get());
		oldCt = ProcedureSteps.jjc(player).PlayerCurseTechnique;
	}

	@AfterEach
	void restoreTheRates() {
		ProcedureSteps.serverConfig(game, oldConfig);
		// Sets each recorded JogoatConfiguration value back, after the server config values have
		// been resent as one update.
		oldRates.forEach(ForgeConfigSpec.ConfigValue::set);
		ProcedureSteps.jjc(player).PlayerCurseTechnique = oldCt;
		// Clears the Mythic Clan Changer flag and the clan in case the test used the Mythic
		// changer.
		player.getPersistentData().m_128379_("JJKU_MythicClanChanger", false);
		ProcedureSteps.vars(player).Clans = "";
		player.m_150109_().m_6211_();
		ProcedureSteps.closeScreen(game);
	}

	@SuppressWarnings("unchecked")
	private static List<ForgeConfigSpec.ConfigValue<Double>> rates(Class<?> config) {
		List<ForgeConfigSpec.ConfigValue<Double>> out = new ArrayList<>();
		try {
			// Takes every public field whose type is a ConfigValue and reads it with a null
			// instance, so only static fields fit. The cast to Double is unchecked, so nothing
			// verifies the value type at this point.
			for (Field f : config.getFields())
				if (ForgeConfigSpec.ConfigValue.class.isAssignableFrom(f.getType()))
					out.add((ForgeConfigSpec.ConfigValue<Double>) f.get(null));
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
		return out;
	}

	/** Every CT rate of the server config and of its fallback is 0 but the given ones (server config keys). */
	private void onlyCtRates(Map<String, Object> rates, double multiplier) {
		// Starts every CT rate key at 0.0, then overwrites the given ones. The given keys are
		// short names joined to the CT rates category, so "gojo" becomes CAT_CT_RATES + ".gojo".
		Map<String, Object> values = new HashMap<>();
		for (ServerConfigRegistry.ConfigEntry e : ServerConfigRegistry.getEntriesForCategory(ServerConfigRegistry.CAT_CT_RATES))
			values.put(e.key, 0.0);
		rates.forEach((k, v) -> values.put(ServerConfigRegistry.CAT_CT_RATES + "." + k, v));
		values.put(MULTIPLIER, multiplier);
		ProcedureSteps.serverConfig(game, values);
		for (ForgeConfigSpec.ConfigValue<Double> v : rates(JogoatConfiguration.class))
			v.set(0.0);
	}

	@Test
	void theCtRollPicksOnlyATechniqueWithAWeightAndTheMultiplierTakesTheLegendariesOut() {
		// Gojo at 100, Kaori at 0.5, multiplier 0. The test expects Kaori, so Gojo's weight is
		// treated as Legendary and multiplied to 0, leaving Kaori's 0.5 as the only nonzero
		// weight.
		onlyCtRates(Map.of("gojo", 100.0, "kaori", 0.5), 0.0);

		game.use("jujutsucraftaddon:random_ct_changer");

		double kaori = NewTabButtonMessage.ctKeyToId("KAORI");
		assertEquals(kaori, ProcedureSteps.jjc(player).PlayerCurseTechnique);
		assertTrue(game.chat().contains("CT rolled: " + NewTabButtonMessage.getCTName(kaori)), game.chat().toString());		assertTrue(player.m_21205_().m_41619_(), "the changer is spent");
	}

	@Test
	void withNoTechniqueLeftToRollTheChangerIsKept() {
		// Only Gojo has a weight, and the multiplier of 0 removes it, so every chance is 0. The
		// changer stays in hand, the technique is unchanged and the action bar explains why.
		onlyCtRates(Map.of("gojo", 100.0), 0.0);
		double before = ProcedureSteps.jjc(player).PlayerCurseTechnique;

		game.use("jujutsucraftaddon:random_ct_changer");

		assertTrue(game.actionBar().contains("No CT can be rolled. All CT chances are 0."), game.actionBar().toString());
		assertEquals(JujutsucraftaddonModItems.RANDOM_CT_CHANGER.get(), player.m_21205_().m_41720_());
		assertEquals(before, ProcedureSteps.jjc(player).PlayerCurseTechnique);
	}

	@Test
	void aClanRollAfterTheMythicClanChangerRollsTheWeightedClansAgain() {
		// The Mythic changer leaves a Legendary clan, which is why the later reroll asks for
		// confirmation first.
		game.use("jujutsucraftaddon:mythic_clan_changer");
		assertTrue(ClanChangerRollProcedure.isLegendaryClan(ProcedureSteps.vars(player).Clans), ProcedureSteps.vars(player).Clans);
		Map<String, Object> clanRates = new HashMap<>();
		for (ServerConfigRegistry.ConfigEntry e : ServerConfigRegistry.getEntriesForCategory(ServerConfigRegistry.CAT_CLAN_RATES))
			clanRates.put(e.key, 0.0);
		// Kamo is the only clan with a weight, so the confirmed roll can only give Kamo, which the
		// chat line reports as Rare.
		clanRates.put(ServerConfigRegistry.CAT_CLAN_RATES + ".kamo", 1.0);
		ProcedureSteps.serverConfig(game, clanRates);
		// One clan reroll, synced so the client menu has it.
		ProcedureSteps.vars(player).RerollsClan = 1;
		ProcedureSteps.vars(player).syncPlayerVariables(player);
		ProcedureSteps.closeScreen(game); // the Mythic wheel
		game.key("main_menu");
		ProcedureSteps.click(game, "REROLL");
		// the clan is Legendary: the roll asks first, and Yes sends the confirmed roll
		ProcedureSteps.click(game, ProcedureSteps.unlabeled(game, 1));
		ProcedureSteps.click(game, "Yes");

		assertEquals("Kamo", ProcedureSteps.vars(player).Clans);
		assertTrue(game.chat().contains("Clan rolled: Kamo [Rare]"), game.chat().toString());
	}
}
