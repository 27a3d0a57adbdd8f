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
 * Job 17: contracts (operations) of the World Ops tab, whose buttons send RevampActionMessage
 * operation_accept / operation_reroll / operation_abandon. The tab itself cannot be opened: the
 * built main menu (JujutsuMenuScreen of 001) lists no World Ops tab and nothing else opens it, so
 * the tests send the tab's messages.
 */
class ContractsTest {
	private final StandInGame game = StandInGame.start();
	private final ServerPlayer player = game.player();

	@AfterEach
	void close() {
		JujutsucraftaddonModNetworkHandler.sendToServer(new RevampActionMessage("operation_abandon"));
		for (Entity e : game.overworld().standInEntities())
			if (!(e instanceof Player))
				e.m_146870_();
		game.tick(1);
		MenuClicks.moveHost(game, 0.5, 64, 0.5);
	}

	private void send(String action) {
		JujutsucraftaddonModNetworkHandler.sendToServer(new RevampActionMessage(action));
	}

	@Test
	void acceptingAContractAndAbandoningIt() {
		MenuClicks.moveHost(game, -15000.5, 64, -15000.5);
		game.clearChat();

		send("operation_accept");
		assertTrue(game.chat().stream().anyMatch(l -> l.startsWith("Operacao aceita: ")), game.chat().toString());

		send("operation_abandon");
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
