/*
 * Holds the profession special key for a set number of ticks as a level-five Warrior and checks
 * the server's result. A 102-tick hold turns the special on and posts a chat line. A 24-tick hold
 * sends no ProfessionSpecialMessage and only shows progress on the action bar. noCooldown clears
 * the cooldown and penalty data before each test, and release clears the special's data and resets
 * the profession afterwards.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.network.ProfessionSpecialMessage;
import com.fensafen.jujutsucraftaddon.util.ProfessionSpecial;
import com.fensafen.jujutsucraftaddon.util.ProfessionSystem;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.simple.SimpleChannel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Holding the profession special key for five seconds toggles the special (ProfessionSpecialMessage). */
class ProfessionSpecialTest {
	private final StandInGame game = StandInGame.start();
	private final ServerPlayer player = game.player();

	@BeforeEach
	void noCooldown() {
		player.getPersistentData().m_128473_("jjkuSpecialCooldown");
		player.getPersistentData().m_128473_("jjkuPenaltyTicks");
	}

	@AfterEach
	void release() {
		game.tick(1);
		player.getPersistentData().m_128473_("jjkuSpecialMode");
		player.getPersistentData().m_128473_("jjkuSpecialTicks");
		JujutsucraftaddonModVariables.PlayerVariables vars = MenuClicks.vars(player);
		vars.Profession = "None";
		vars.ProfessionEXP = 0;
		vars.syncPlayerVariables(player);
	}

	private void warriorAtLevelFive() {
		JujutsucraftaddonModVariables.PlayerVariables vars = MenuClicks.vars(player);
		vars.Profession = "Warrior";
		// The experience comes from ProfessionSystem.levelFloor(5), and the sync pushes it and the
		// profession to the client side that handles the key.
		vars.ProfessionEXP = ProfessionSystem.levelFloor(5);
		vars.syncPlayerVariables(player);
	}

	@Test
	void aFiveSecondHoldTurnsTheWarriorsRageOn() {
		warriorAtLevelFive();
		game.clearChat();

		// 102 ticks is just over the five seconds, 100 ticks at 20 per second.
		game.hold("profession_special", 102);

		assertTrue(ProfessionSpecial.isActive(player));
		assertTrue(game.chat().contains("Warrior - Special: ON"), game.chat().toString());
	}

	@Test
	void aShorterHoldOnlyCountsOnTheActionBar() {
		warriorAtLevelFive();
		game.clearChat();
		// The channel log is cleared, so only messages from this hold are inspected.
		SimpleChannel.clearLog();

		// 24 ticks is 1.2 seconds, shown as 1 / 5s, which is short of the threshold, so no message
		// may be sent.
		game.hold("profession_special", 24);

		assertFalse(SimpleChannel.log().stream().anyMatch(d -> d.messageType() == ProfessionSpecialMessage.class));
		assertFalse(ProfessionSpecial.isActive(player));
		assertTrue(game.actionBar().contains("Hold to toggle special: 1 / 5s"), game.actionBar().toString());
	}
}
