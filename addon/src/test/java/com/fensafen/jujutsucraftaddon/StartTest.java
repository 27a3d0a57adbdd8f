package com.fensafen.jujutsucraftaddon;

import com.fensafen.jujutsucraftaddon.network.ServerConfigRequestMessage;
import com.fensafen.jujutsucraftaddon.network.ServerConfigSyncMessage;

import net.minecraftforge.fml.StandInModLoader;
import net.minecraftforge.network.simple.SimpleChannel;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The stand-in game starts the mod as Forge would, and a typed command answers the player. */
class StartTest {
	@Test
	void theGameConstructsTheModAndRegistersItsMessages() {
		StandInGame.start();
		assertInstanceOf(JujutsucraftaddonMod.class, StandInModLoader.getMods().get(JujutsucraftaddonMod.MODID));
		// A request registered by JujutsucraftaddonModNetworkHandler reaches its server handler, which answers the client.
		SimpleChannel.clearLog();
		JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new ServerConfigRequestMessage());
		assertTrue(SimpleChannel.log().stream().anyMatch(d -> d.messageType() == ServerConfigRequestMessage.class && d.delivered()));
		assertTrue(SimpleChannel.log().stream().anyMatch(d -> d.messageType() == ServerConfigSyncMessage.class && d.delivered()));
	}

	@Test
	void aTypedCommandAnswersThePlayer() {
		StandInGame game = StandInGame.start();
		game.clearChat();
		assertEquals(1, game.command("/jjkuclantop"));
		assertTrue(game.chat().contains("No clans exist on this server yet."), game.chat().toString());
	}
}
