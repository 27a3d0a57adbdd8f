/*
 * Sets a player's profession, level and profession EXP directly, opens the main menu's Profession
 * tab and checks which fist-tier unlock buttons are open and what a click does. warrior() writes
 * and syncs the variables before each scene. close() runs after every test and closes the screen
 * and resets the player to profession None at level 0, so no unlock carries into the next test.
 * The snapshot test skips the menu: it sends RevampSyncRequestMessage to the server and reads the
 * client's cached snapshot view after each request.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonModNetworkHandler;
import com.fensafen.jujutsucraftaddon.client.JobSteps;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.network.RevampSyncRequestMessage;
import com.fensafen.jujutsucraftaddon.revamp.RevampSystemManager;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Warrior's fist tiers on the Profession tab: each tier opens only at the level before it (Level1Quest1,
 * Level2Req, Level3Req) and its unlock (Level1Quest..Level3Quest) asks for 500 profession EXP; the profession
 * snapshot names a Blacksmith's element (ReturnElementProcedure).
 */
class ProfessionLevelQuestTest {
	private final StandInGame game = ProcedureSteps.game();
	private final ServerPlayer player = game.player();

	@AfterEach
	void close() {
		ProcedureSteps.closeScreen(game);
		warrior("None", 0, 0);
	}

	private void warrior(String profession, double level, double exp) {
		JujutsucraftaddonModVariables.PlayerVariables vars = ProcedureSteps.vars(player);
		vars.Profession = profession;
		vars.Level = level;
		vars.ProfessionEXP = exp;
		// Element is cleared on every call, so a Blacksmith set up here has no element and the
		// first snapshot line is empty.
		vars.Element = "";
		vars.syncPlayerVariables(player);
	}

	private void openProfessionTab() {
		game.key("main_menu");
		ProcedureSteps.click(game, "PROFESSION");
		game.tick(1);
	}

	private boolean open(int tier) {
		// Reads the widget's f_93623_ flag, which these tests treat as the tier's unlock button
		// being clickable.
		return JobSteps.widget(game, "Unlock Level " + tier + " Fist").f_93623_;
	}

	@Test
	void aWarriorWithFiveHundredExpUnlocksTheFirstTierAndOnlyTheNextOneOpens() {
		// Level 0 with exactly the 500 EXP an unlock asks for, so only tier 1 is open. After the
		// unlock, level 1 opens tier 2 and closes tier 1.
		warrior("Warrior", 0, 500);
		openProfessionTab();
		assertTrue(open(1));
		assertFalse(open(2));
		assertFalse(open(3));

		ProcedureSteps.click(game, "Unlock Level 1 Fist");
		game.tick(1);

		assertEquals(1, ProcedureSteps.vars(player).Level);
		assertTrue(game.chat().contains("Unlocked Anti-Heal"), game.chat().toString());
		assertFalse(open(1));
		assertTrue(open(2));
		assertFalse(open(3));
	}

	@Test
	void withoutEnoughProfessionExpTheTierStaysLocked() {
		// Level 2 opens tier 3, but 499 is one short of the 500 EXP cost. The click leaves the
		// level at 2 and posts the refusal.
		warrior("Warrior", 2, 499);
		openProfessionTab();
		assertTrue(open(3));

		ProcedureSteps.click(game, "Unlock Level 3 Fist");

		assertEquals(2, ProcedureSteps.vars(player).Level);
		assertTrue(game.chat().contains("Not Enough Profession EXP"), game.chat().toString());
	}

	@Test
	void theProfessionSnapshotNamesTheBlacksmithsElementOnceChosen() {
		warrior("Blacksmith", 0, 0);
		JujutsucraftaddonModNetworkHandler.sendToServer(new RevampSyncRequestMessage());
		assertEquals("", RevampSystemManager.getClientCachedSnapshotView().m_128461_("professionElementLine"));

		// Set on the server copy only. The second sync request carries it into both snapshot
		// fields, the bare element and its "Your Element:" line.
		ProcedureSteps.vars(player).Element = "Fire";
		JujutsucraftaddonModNetworkHandler.sendToServer(new RevampSyncRequestMessage());

		assertEquals("Your Element: Fire", RevampSystemManager.getClientCachedSnapshotView().m_128461_("professionElementLine"));
		assertEquals("Fire", RevampSystemManager.getClientCachedSnapshotView().m_128461_("professionElement"));
	}
}
