package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.gui.AdminPlayerStatsScreen;
import com.fensafen.jujutsucraftaddon.client.gui.DungeonLootScreen;
import com.fensafen.jujutsucraftaddon.client.gui.EntityViewerScreen;
import com.fensafen.jujutsucraftaddon.client.gui.GameChangeScreen;
import com.fensafen.jujutsucraftaddon.client.gui.ServerChangeScreen;
import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.network.ServerConfigUpdateMessage;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 34: the operators' commands open their screens; the server config screen's Save sends ServerConfigUpdateMessage → ServerConfigRegistry. */
class OperatorToolsJobTest {
	@AfterEach
	void closeTheScreen() {
		JobSteps.closeScreen();
	}

	private static final String VESSEL_DAMAGE = "Trait Bonuses.vessel_one_damage";

	@Test
	void theServerConfigScreenSavesARaisedValue() {
		StandInGame game = JobSteps.game();
		ServerConfigRegistry.set(VESSEL_DAMAGE, 1.15D);
		try {
			game.command("/jjkuserverchange");
			assertInstanceOf(ServerChangeScreen.class, game.screen());
			waitUntilTheRowsRest(game);
			JobSteps.clickText(game, "+"); // the first row's plus: Vessel One (WIP): Damage
			JobSteps.click(game, "Save");
			assertTrue(ServerConfigRegistry.getDouble(VESSEL_DAMAGE) > 1.15D, "unchanged: " + ServerConfigRegistry.getDouble(VESSEL_DAMAGE));
			assertTrue(game.chat().contains("[JJKUR] Server config updated! 1 value(s) changed."), game.chat().toString());
		} finally {
			ServerConfigRegistry.set(VESSEL_DAMAGE, 1.15D);
			ServerConfigRegistry.save();
		}
	}

	/**
	 * The rows slide in from the right for a moment after the screen opens (an animation on the clock, not on ticks): a
	 * player clicks the plus where it rests, once the first row's name stands under the tab's title.
	 */
	private static void waitUntilTheRowsRest(StandInGame game) {
		long deadline = System.nanoTime() + 5_000_000_000L;
		while (!firstRowRests(JobSteps.texts(game))) {
			assertTrue(System.nanoTime() < deadline, "the rows never came to rest: " + JobSteps.texts(game));
			Thread.onSpinWait();
		}
	}

	private static boolean firstRowRests(List<String> texts) {
		String titleX = null, rowX = null;
		for (String t : texts) {
			String x = t.substring(0, t.indexOf(','));
			if (titleX == null && t.endsWith(" TRAITS"))
				titleX = x;
			if (rowX == null && t.endsWith(" Vessel One (WIP): Damage"))
				rowX = x;
		}
		return titleX != null && titleX.equals(rowX);
	}

	@Test
	void theOtherOperatorCommandsOpenTheirScreens() {
		StandInGame game = JobSteps.game();
		game.command("/jjkugamechange");
		assertInstanceOf(GameChangeScreen.class, game.screen());
		game.command("/jjkudungeonloot menu");
		assertInstanceOf(DungeonLootScreen.class, game.screen());
		game.command("/jjkuentities");
		assertInstanceOf(EntityViewerScreen.class, game.screen());
		game.command("/jjkuchangeplayerstats");
		assertInstanceOf(AdminPlayerStatsScreen.class, game.screen());
	}

	@Test
	void aNonOperatorCannotChangeTheServerConfig() {
		StandInGame game = JobSteps.game();
		ServerConfigRegistry.set(VESSEL_DAMAGE, 1.15D);
		game.server().m_6846_().m_5750_(game.player().m_36316_());
		try {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new ServerConfigUpdateMessage(Map.of(VESSEL_DAMAGE, 2.0D)));
			assertEquals(1.15D, ServerConfigRegistry.getDouble(VESSEL_DAMAGE));
			assertTrue(game.chat().contains("[JJKUR] You don't have permission to change server config!"), game.chat().toString());
		} finally {
			game.server().m_6846_().op(game.player().m_36316_(), 4);
		}
	}
}
