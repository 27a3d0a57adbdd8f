/*
 * Drives the Upgrade tab's second page through real menu clicks and checks that a toggle changes
 * the player's addon variable on the server and reports it in chat. Each test writes the starting
 * value and syncs it, so the screen shows what the server holds. It then opens the page and clears
 * chat, so only the toggle's own message is checked.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Upgrade tab's second page toggles utility settings (NewTabButtonMessage). */
class UtilityTogglesTest {
	private final StandInGame game = StandInGame.start();
	private final ServerPlayer player = game.player();

	@AfterEach
	void close() {
		MenuClicks.closeScreen(game);
	}

	/**
	 * The clicks must go in this order: main menu, then the Upgrade tab, then its second page,
	 * where the toggles sit.
	 */
	private void openSecondPage() {
		MenuClicks.openMainMenu(game);
		MenuClicks.click(game, "UPGRADE");
		MenuClicks.click(game, "Second Page");
	}

	@Test
	void impactFramesToggleFlipsTheSettingOnTheServer() {
		JujutsucraftaddonModVariables.PlayerVariables vars = MenuClicks.vars(player);
		// Starting from 0, one click gives 1 while chat says "Disabled", so 1 here means the
		// frames are off.
		vars.ImpactFramesVariable = 0;
		vars.syncPlayerVariables(player);
		openSecondPage();
		game.clearChat();

		MenuClicks.click(game, "Impact Frames");

		assertEquals(1, MenuClicks.vars(player).ImpactFramesVariable);
		assertTrue(game.chat().contains("Disabled Impact Frames"), game.chat().toString());
	}

	@Test
	void waterWalkingNeedsTheGradeOneRank() {
		JujutsucraftaddonModVariables.PlayerVariables vars = MenuClicks.vars(player);
		vars.water = 0;
		vars.syncPlayerVariables(player);
		openSecondPage();
		game.clearChat();

		MenuClicks.click(game, "Water Walking");
		// Without the grade-one rank the click changes nothing: the value stays 0 and only the
		// refusal is shown.
		assertEquals(0, MenuClicks.vars(player).water);
		assertTrue(game.chat().contains("Water Walking needs the game rule on and the rank Sorcerer Grade 1."), game.chat().toString());

		Advancement grade1 = game.server().m_129889_().m_136041_(new ResourceLocation("jujutsucraft:sorcerer_grade_1"));
		// Giving this rank's "done" criterion is enough for the second click to pass; it is taken
		// back at the end so other tests start without it.
		player.m_8960_().m_135988_(grade1, "done");
		game.clearChat();
		MenuClicks.click(game, "Water Walking");
		assertEquals(1, MenuClicks.vars(player).water);
		assertTrue(game.chat().contains("Enabled Water Walking"), game.chat().toString());
		player.m_8960_().m_135998_(grade1, "done");
	}
}
