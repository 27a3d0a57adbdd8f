package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonModNetworkHandler;
import com.fensafen.jujutsucraftaddon.network.RevampActionMessage;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Contracts (operations) of the World Ops tab, the first of the 003 tabs in the main
 * menu's sidebar, whose buttons send RevampActionMessage operation_accept / operation_reroll /
 * operation_abandon.
 */
class ContractsTest {
	private final StandInGame game = StandInGame.start();
	private final ServerPlayer player = game.player();

	@AfterEach
	void close() {
		MenuClicks.closeScreen(game);
		JujutsucraftaddonModNetworkHandler.sendToServer(new RevampActionMessage("operation_abandon"));
		for (Entity e : game.overworld().standInEntities())
			if (!(e instanceof Player))
				e.m_146870_();
		game.tick(1);
		MenuClicks.moveHost(game, 0.5, 64, 0.5);
	}

	/** Clicks the tab's painted button whose label is exactly that text (the offer's hint line also starts with "Accept"). */
	private void clickButtonText(String label) {
		MenuClicks.frame(game);
		for (String t : JobSteps.texts(game)) {
			if (t.substring(t.indexOf(' ') + 1).equals(label)) {
				String[] xy = t.substring(0, t.indexOf(' ')).split(",");
				game.click(Integer.parseInt(xy[0]) + 3, Integer.parseInt(xy[1]) + 3); // the menu reports clicks on a tab's painted buttons as not taken
				return;
			}
		}
		throw new AssertionError("no button text " + label);
	}

	private void send(String action) {
		JujutsucraftaddonModNetworkHandler.sendToServer(new RevampActionMessage(action));
	}

	@Test
	void acceptingAContractOnTheWorldOpsTabAndAbandoningIt() {
		MenuClicks.moveHost(game, -15000.5, 64, -15000.5);
		MenuClicks.openMainMenu(game);
		JobSteps.clickSideTab(game, 10);
		assertTrue(JobSteps.texts(game).stream().anyMatch(t -> t.endsWith(" World Contracts")), JobSteps.texts(game).toString());
		game.clearChat();

		clickButtonText("Accept");
		assertTrue(game.chat().stream().anyMatch(l -> l.startsWith("Operacao aceita: ")), game.chat().toString());

		clickButtonText("Abandon");
		assertTrue(game.chat().contains("Operacao abandonada. Penalidade leve aplicada."), game.chat().toString());
	}

	@Test
	void onlyOneContractRunsAtATime() {
		MenuClicks.moveHost(game, -15000.5, 64, -15000.5);
		send("operation_accept");
		game.clearChat();

		send("operation_accept");

		assertTrue(game.chat().contains("Ja existe uma operacao ativa."), game.chat().toString());
	}
}
