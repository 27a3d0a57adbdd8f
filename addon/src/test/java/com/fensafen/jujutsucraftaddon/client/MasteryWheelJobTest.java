/*
 * Tests the wheel key on the shared game. Without sneak it opens MasteryScreen, whose RCT Mode
 * entry turns RCTMasteryOn on only while the reverse_cursed_mastery advancement is granted. With
 * sneak it opens GreatScreen, whose Damage Mode entry sets CEShield. Results are read from the
 * server player's capability and from action-bar lines, and each test puts back the flags and
 * advancement it changed, because later tests see the same player.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.client.screens.GreatScreen;
import com.fensafen.jujutsucraftaddon.client.screens.MasteryScreen;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.client.Options;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** KEY_WHEEL opens the mastery wheel (AltarMessageMastery → MasteryAction); with sneak, the CE-shield mode wheel (AltarMessageMasteryTwo → SelectMastery). */
class MasteryWheelJobTest {
	@AfterEach
	void closeTheScreen() {
		JobSteps.closeScreen();
	}

	@Test
	void theMasteryWheelTurnsAutoRctOn() {
		StandInGame game = JobSteps.game();
		ServerPlayer player = game.player();
		JujutsucraftaddonModVariables.PlayerVariables vars = JobSteps.vars(player);
		// Starts from off, so the assertion proves the click turned it on and that it was not left
		// on by another test.
		vars.RCTMasteryOn = false;
		// The advancement unlocks Auto RCT; the locked case is
		// autoRctStaysLockedWithoutItsAdvancement.
		JobSteps.advancement(player, "jujutsucraftaddon:reverse_cursed_mastery", true);
		try {
			game.key("key_wheel");
			assertInstanceOf(MasteryScreen.class, game.screen());
			JobSteps.clickText(game, "RCT Mode");
			assertTrue(vars.RCTMasteryOn);
			assertTrue(game.actionBar().contains("Auto RCT: ON"), game.actionBar().toString());
		} finally {
			JobSteps.advancement(player, "jujutsucraftaddon:reverse_cursed_mastery", false);
			vars.RCTMasteryOn = false;
		}
	}

	@Test
	void aMovementKeyOnTheWheelDoesNotLeaveForwardHeld() {
		StandInGame game = JobSteps.game();
		Options options = game.minecraft().f_91066_;
		try {
			game.key("key_wheel");
			assertInstanceOf(MasteryScreen.class, game.screen());
			game.pressKey(65); // A, the left key, pressed and let go
			// The wheel is open during the press, so neither movement binding may stay down after
			// the key is released.
			assertFalse(options.f_92085_.m_90857_(), "forward is held");
			assertFalse(options.f_92086_.m_90857_(), "left is held");
		} finally {
			// Released in finally, so a failed assertion does not leave the shared client holding
			// a movement key.
			options.f_92085_.m_7249_(false);
			options.f_92086_.m_7249_(false);
		}
	}

	@Test
	void autoRctStaysLockedWithoutItsAdvancement() {
		StandInGame game = JobSteps.game();
		JujutsucraftaddonModVariables.PlayerVariables vars = JobSteps.vars(game.player());
		vars.RCTMasteryOn = false;
		// No advancement is granted here; the test relies on theMasteryWheelTurnsAutoRctOn
		// revoking it in its finally block.
		game.key("key_wheel");
		JobSteps.clickText(game, "RCT Mode");
		assertFalse(vars.RCTMasteryOn);
		assertTrue(game.actionBar().contains("Auto RCT is locked."), game.actionBar().toString());
	}

	@Test
	void theSneakWheelSetsTheShieldMode() {
		StandInGame game = JobSteps.game();
		JujutsucraftaddonModVariables.PlayerVariables vars = JobSteps.vars(game.player());
		vars.CEShield = 0;
		// Sneak is held only while the key is pressed; the wheel chosen at that moment stays open
		// after sneak is released.
		game.sneak(game.player(), true);
		try {
			game.key("key_wheel");
		} finally {
			game.sneak(game.player(), false);
		}
		assertInstanceOf(GreatScreen.class, game.screen());
		JobSteps.clickText(game, "Damage Mode");
		assertEquals(1, vars.CEShield);
		vars.CEShield = 0;
	}

	@Test
	void oneClickOnTheSneakWheelSendsTheModeOnce() {
		StandInGame game = JobSteps.game();
		JujutsucraftaddonModVariables.PlayerVariables vars = JobSteps.vars(game.player());
		game.sneak(game.player(), true);
		try {
			game.key("key_wheel");
		} finally {
			game.sneak(game.player(), false);
		}
		game.clearChat();
		JobSteps.clickText(game, "Damage Mode");
		game.tick(1);
		// Exactly one matching line must be on the action bar after a tick; clearChat above keeps
		// earlier lines out of the count, so a mode sent twice would fail.
		assertEquals(1, game.actionBar().stream().filter("Shield mode: 1"::equals).count(), game.actionBar().toString());
		vars.CEShield = 0;
	}
}
