package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.client.gui.ProfessionGUIScreen;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

/** The Profession tab picks a profession (ProfessionGUIButtonMessage) and a Blacksmith's element (ElementsButtonMessage), as do the Profession Paths tab's element buttons. */
class ProfessionTest {
	private final StandInGame game = StandInGame.start();
	private final ServerPlayer player = game.player();

	@AfterEach
	void close() {
		MenuClicks.closeScreen(game);
		setProfession("None", "");
	}

	private void setProfession(String profession, String element) {
		JujutsucraftaddonModVariables.PlayerVariables vars = MenuClicks.vars(player);
		vars.Profession = profession;
		vars.Element = element;
		vars.syncPlayerVariables(player);
	}

	/** Opens the tab and lets one frame and tick place its buttons. */
	private void openProfessionTab() {
		MenuClicks.openMainMenu(game);
		MenuClicks.click(game, "PROFESSION");
		game.tick(1);
	}

	@Test
	void pickingACardSetsTheProfession() {
		setProfession("None", "");
		openProfessionTab();

		MenuClicks.click(game, "Blacksmith");
		// the stamp lands after a short hold; a second click on a card lands it at once, and the
		// client sends it on its next tick
		MenuClicks.click(game, "Blacksmith");
		game.tick(1);

		assertEquals("Blacksmith", MenuClicks.vars(player).Profession);
	}

	@Test
	void aBlacksmithChoosesAnElementOnlyOnce() {
		setProfession("Blacksmith", "");
		openProfessionTab();

		MenuClicks.click(game, "Fire");
		assertEquals("Fire", MenuClicks.vars(player).Element);

		game.tick(1);
		AbstractWidget water = MenuClicks.find(game, "Water");
		assertEquals(null, water, "the element buttons are inactive once an element is chosen");
	}

	@Test
	void aProfessionPathsElementTakesAClickOnTheTopOfItsButton() {
		setProfession("Blacksmith", "");
		openProfessionTab();
		for (int tab = 9; tab < 16; tab++) // PgDn steps the sidebar on to Profession Paths
			game.pressKey(267);

		String fire = MenuClicks.frame(game).standInTexts().stream().filter(t -> t.endsWith(" Fire")).findFirst().orElseThrow();
		String[] xy = fire.substring(0, fire.indexOf(' ')).split(",");
		// the label sits 5 below the button's top edge: click 2 below that edge
		game.click(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]) - 3);

		assertEquals("Fire", MenuClicks.vars(player).Element);
	}

	@Test
	void theProfessionItemOpensTheChooserMenu() {
		setProfession("None", "");
		game.use("jujutsucraftaddon:profession");
		assertInstanceOf(ProfessionGUIScreen.class, game.screen());

		MenuClicks.click(game, "gui.jujutsucraftaddon.profession_gui.button_sage");

		assertEquals("Sage", MenuClicks.vars(player).Profession);
	}
}
