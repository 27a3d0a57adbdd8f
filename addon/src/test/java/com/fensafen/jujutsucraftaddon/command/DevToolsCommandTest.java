/*
 * Checks the developer commands by their return codes, their chat lines and the static state they
 * switch: BalanceDebug's flag for each player UUID, UroSkyCapture's strength and UroSceneCapture's
 * armed flag. The balance flag must also be cleared by the Forge logout event. The sky strength is
 * read through a static getter and carries past the test, so the earlier value is written back in
 * finally.
 */
package com.fensafen.jujutsucraftaddon.command;

import java.util.List;

import com.fensafen.jujutsucraftaddon.client.UroSceneCapture;
import com.fensafen.jujutsucraftaddon.client.UroSkyCapture;
import com.fensafen.jujutsucraftaddon.util.BalanceDebug;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.game;
import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.operator;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Debug and developer capture tools. */
class DevToolsCommandTest {

	@Test
	void jjkudebugbalanceSwitchesTheSendersBalanceReadout() {
		StandInGame game = game();
		ServerPlayer p = operator("J22Balance");
		game.clearChat();
		game.commandAs(p, "/jjkudebugbalance on");
		assertTrue(BalanceDebug.isOn(p.m_20148_()));
		// With no argument the command only reports the current state, which is the middle of the
		// three chat lines.
		game.commandAs(p, "/jjkudebugbalance");
		game.commandAs(p, "/jjkudebugbalance off");
		assertFalse(BalanceDebug.isOn(p.m_20148_()));
		assertEquals(List.of("[JJKUR] Balance debug ON — your next casts and hits will be logged to chat.",
				"[JJKUR] Balance debug is currently ON. Use /jjkudebugbalance on|off.",
				"[JJKUR] Balance debug OFF."), game.chatOf(p));
	}

	@Test
	void theBalanceReadoutEndsWhenThePlayerLogsOut() {
		StandInGame game = game();
		ServerPlayer p = operator("J22Leaves");
		game.commandAs(p, "/jjkudebugbalance on");
		// Posting PlayerLoggedOutEvent straight on the Forge bus is enough to switch the readout
		// off.
		MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
		assertFalse(BalanceDebug.isOn(p.m_20148_()));
	}

	@Test
	void jjkurprintPrintsOne() {
		StandInGame game = game();
		ServerPlayer p = operator("J22Print");
		game.clearChat();
		game.commandAs(p, "/jjkurprint");
		assertEquals(List.of("1"), game.chatOf(p));
	}

	@Test
	void uroSkyCaptureArmsSetsItsStrengthWithinBoundsAndTurnsOff() {
		StandInGame game = game();
		// The current strength is kept so the finally block can restore it with the command
		// itself.
		float strength = UroSkyCapture.strengthPx();
		try {
			game.clearChat();
			assertEquals(1, game.command("/uro_sky_capture arm"));
			assertEquals(1, game.command("/uro_sky_capture strength 30"));
			assertEquals(30.0f, UroSkyCapture.strengthPx());
			// 100 is above the float argument's maximum of 96.0, so the command returns 0 and the
			// strength stays at 30.
			assertEquals(0, game.command("/uro_sky_capture strength 100"));
			assertEquals(30.0f, UroSkyCapture.strengthPx());
			assertEquals(1, game.command("/uro_sky_capture off"));
			assertEquals(List.of("Uro sky capture armed for your next Thin Ice release or Sky Fold contact.",
					"Uro sky strength: 30.0 px at 1080p.",
					"Float must not be more than 96.0, found 100.0"), game.chat().subList(0, 3));
			// subList(0, 3) covers only the first three lines, so the off message is checked as
			// the last line of chat.
			assertEquals("Uro sky capture disabled.", game.chat().get(game.chat().size() - 1));
		} finally {
			game.command("/uro_sky_capture strength " + strength);
		}
	}

	@Test
	void jjkurCaptureArmsTheSceneCaptureAndStopDisarmsIt() {
		StandInGame game = game();
		game.clearChat();
		// Both calls return 1, and armed() reports the flag between them.
		assertEquals(1, game.command("/jjkur_capture"));
		assertTrue(UroSceneCapture.armed());
		assertEquals(1, game.command("/jjkur_capture stop"));
		assertFalse(UroSceneCapture.armed());
		assertEquals(List.of("JJKUR capture armed for your next Thin Ice, Sky Fold contact, Sky Shatter or Sky Pull.",
				"JJKUR capture stopped; queued frames are being saved."), game.chat());
	}
}
