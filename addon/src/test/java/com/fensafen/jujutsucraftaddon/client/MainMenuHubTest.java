/*
 * Checks navigation in the main menu by looking labels up: on the hub REROLL is shown and Health
 * is not, the UPGRADE card swaps the two, and Back swaps them again.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.client.screens.JujutsuMenuScreen;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

/** The menu key opens the hub; a card opens its tab, and Back returns to the cards. */
class MainMenuHubTest {
	/**
	 * Closing the screen after each test matters, since openMainMenu presses the menu key only
	 * after closing any open screen.
	 */
	private final StandInGame game = StandInGame.start();

	@AfterEach
	void close() {
		MenuClicks.closeScreen(game);
	}

	@Test
	void menuKeyOpensTheHubAndACardOpensItsTab() {
		MenuClicks.openMainMenu(game);
		assertInstanceOf(JujutsuMenuScreen.class, game.screen());
		assertNotNull(MenuClicks.find(game, "REROLL"));
		// An absent label proves which view is shown, because find returns only visible, active
		// widgets.
		assertNull(MenuClicks.find(game, "Health"));

		MenuClicks.click(game, "UPGRADE");
		assertNotNull(MenuClicks.find(game, "Health"));
		assertNull(MenuClicks.find(game, "REROLL"));

		MenuClicks.click(game, "Back");
		assertNotNull(MenuClicks.find(game, "REROLL"));
		assertNull(MenuClicks.find(game, "Health"));
	}
}
