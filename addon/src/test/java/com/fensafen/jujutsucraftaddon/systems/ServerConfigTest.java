/*
 * Checks that the addon's game rules and the world's server config JSON stay in step across
 * restarts, whether a rule is flipped in code or by /gamerule; each test puts its rule back in
 * finally.
 */
package com.fensafen.jujutsucraftaddon.systems;

import static org.junit.jupiter.api.Assertions.*;

import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;

import java.nio.file.Files;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

/** The server config file and the game rules it mirrors. */
class ServerConfigTest {
	private final StandInGame game = StandInGame.start();

	@Test
	void aGameRuleChangedInTheWorldIsSavedIntoTheServerConfigAndKeptAcrossARestart() throws Exception {
		// Fetched once and reused in finally, after the restart.
		var rule = game.server().m_129900_().m_46170_(JujutsucraftaddonModGameRules.JJKU_DISABLE_FAME_LEVEL);
		rule.m_46246_(true, game.server());
		try {
			game.restartServer();
			JsonObject saved = JsonParser.parseString(Files.readString(game.gameDir().resolve("saves/World/serverconfig/jjkur_server_config.json"))).getAsJsonObject();
			assertTrue(saved.get("GameRules.disable_fame_level").getAsBoolean());
			assertTrue(ServerConfigRegistry.getBool("GameRules.disable_fame_level"));
			assertTrue(game.server().m_129900_().m_46207_(JujutsucraftaddonModGameRules.JJKU_DISABLE_FAME_LEVEL));
		} finally {
			rule.m_46246_(false, game.server());
			// The registry is reset as well as the rule, since the test shows the value is kept in
			// both.
			ServerConfigRegistry.set("GameRules.disable_fame_level", false);
		}
	}

	@Test
	void aGameRuleSetByCommandIsStillSetWhenTheWorldIsOpenedAgain() {
		game.command("/gamerule jjkuWaterWalking false");
		try {
			game.restartServer();
			// A second IntegratedServer opened on the same world folder shows what a fresh load of
			// the saved rules gives.
			var reopened = new net.minecraft.client.server.IntegratedServer(game.gameDir().resolve("saves/World"), null);
			assertFalse(reopened.m_129900_().m_46207_(JujutsucraftaddonModGameRules.JJKU_WATER_WALK));
		} finally {
			game.command("/gamerule jjkuWaterWalking true");
		}
	}
}
