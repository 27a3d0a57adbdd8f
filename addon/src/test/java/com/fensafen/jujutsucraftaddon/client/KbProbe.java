package com.fensafen.jujutsucraftaddon.client;

import org.junit.jupiter.api.Test;
import standin.StandInGame;

class KbProbe {
	@Test
	void probe() throws Exception {
		StandInGame game = StandInGame.start();
		game.key("main_menu");
		System.out.println("=====PROBE");
		MenuClicks.click(game, "QUESTS");
		Thread.sleep(300);
		game.click(392, 133);
		Thread.sleep(300);
		game.handle("screen");
		game.click(149, 133);
		Thread.sleep(300);
		game.handle("screen");
		game.click(451, 133);
		Thread.sleep(300);
		game.handle("screen");
	}
}
