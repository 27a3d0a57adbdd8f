package com.fensafen.jujutsucraftaddon.client;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The J menu's Info tab is the guide; a search finds an entry and a click opens it, with its picture looked up in the client's resources. */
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
		game.type("welcome");
		game.tick(1);
		JobSteps.clickText(game, "Welcome to JJKU-Next gen");
		assertTrue(JobSteps.texts(game).stream().anyMatch(t -> t.endsWith("New here? Open First Steps next.")), JobSteps.texts(game).toString());
	}
}
