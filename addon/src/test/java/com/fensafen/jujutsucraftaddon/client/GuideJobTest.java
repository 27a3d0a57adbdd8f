package com.fensafen.jujutsucraftaddon.client;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 21: the J menu's Info tab is the guide; a search finds an entry and a click opens it. */
class GuideJobTest {
	@AfterEach
	void closeTheScreen() {
		JobSteps.closeScreen();
	}

	@Test
	void aSearchedGuideEntryOpensOnClick() {
		StandInGame game = JobSteps.game();
		game.key("main_menu");
		JobSteps.clickSideTab(game, 4);
		JobSteps.click(game, "Search...");
		game.type("jjc keys");
		game.tick(1);
		JobSteps.clickText(game, "JJC keys");
		assertTrue(JobSteps.texts(game).stream().anyMatch(t -> t.endsWith("Z: use the selected technique")), JobSteps.texts(game).toString());
	}
}
