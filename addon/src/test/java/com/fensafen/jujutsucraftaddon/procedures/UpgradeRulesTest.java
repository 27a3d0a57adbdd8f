/*
 * Checks the Upgrade tab's Health and Cursed Energy purchases through the main menu, and once by
 * sending the row's button message straight to the server. boughtCe sets and syncs the bought CE
 * steps and the SP. note and restore record and put back CEPlus, CEPlusApplied and
 * PlayerCursePowerFormer around every test, and restore always resets SP to 0. Each case checks
 * that SP, the steps and the player's stats change only when a purchase goes through, and that a
 * refusal charges nothing.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.network.SkillTreeSPButtonMessage;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Upgrade tab's purchases (HealthUpgrade, CursedEnergyUpgrade): each costs 100 SP and is refused, free, at its cap or without the SP. */
class UpgradeRulesTest {
	private final StandInGame game = ProcedureSteps.game();
	private final ServerPlayer player = game.player();
	private final JujutsucraftaddonModVariables.PlayerVariables vars = ProcedureSteps.vars(player);
	/**
	 * Values from before each test, put back by restore.
	 */
	private double oldCePlus, oldApplied, oldFormer;

	@BeforeEach
	void note() {
		oldCePlus = vars.CEPlus;
		oldApplied = vars.CEPlusApplied;
		oldFormer = ProcedureSteps.jjc(player).PlayerCursePowerFormer;
	}

	@AfterEach
	void restore() {
		ProcedureSteps.closeScreen(game);
		vars.CEPlus = oldCePlus;
		vars.CEPlusApplied = oldApplied;
		vars.sp = 0;
		vars.syncPlayerVariables(player);
		ProcedureSteps.jjc(player).PlayerCursePowerFormer = oldFormer;
	}

	private void boughtCe(double steps, double sp) {
		vars.CEPlus = steps;
		// Both counts get the same value, so the scene starts with every bought step already
		// counted as applied.
		vars.CEPlusApplied = steps;
		vars.sp = sp;
		vars.syncPlayerVariables(player);
	}

	private void openUpgradeTab() {
		game.key("main_menu");
		ProcedureSteps.click(game, "UPGRADE");
		// Chat from opening the menu is dropped, so the checks see only the purchase's lines.
		game.clearChat();
	}

	@Test
	void cursedEnergyBuysTwentyCeAStepUntilTheCap() {
		// jjkuCursedEnergyCap 2400 allows 120 steps of 20
		boughtCe(119, 250);
		JujutsucraftModVariables.PlayerVariables jjc = ProcedureSteps.jjc(player);
		double former = jjc.PlayerCursePowerFormer;
		openUpgradeTab();

		ProcedureSteps.click(game, "Cursed Energy");

		// From 119 steps and 250 SP, one purchase gives 120 steps, 250 - 100 = 150 SP, and
		// PlayerCursePowerFormer goes up by one. A second click at 120 is refused with nothing
		// charged.
		assertEquals(120, vars.CEPlus);
		assertEquals(150, vars.sp);
		assertEquals(former + 1, jjc.PlayerCursePowerFormer);
		assertTrue(game.chat().contains("Upgraded Cursed Energy!"), game.chat().toString());

		ProcedureSteps.click(game, "Cursed Energy");

		assertEquals(120, vars.CEPlus);
		assertEquals(150, vars.sp);
		assertTrue(game.chat().contains("Cursed Energy is already at Max (2400 bought)."), game.chat().toString());
	}

	@Test
	void healthAtTheHpCapIsRefusedWithoutChargingSp() {
		AttributeInstance health = player.m_21051_(Attributes.f_22276_);
		// The base value before the test, restored in finally, because the test writes the
		// attribute directly.
		double before = health.m_22115_();
		try {
			health.m_22100_(300); // jjkuHPCap
			vars.sp = 250;
			vars.syncPlayerVariables(player);
			openUpgradeTab();

			ProcedureSteps.click(game, "Health");

			assertEquals(300, health.m_22115_());
			// At the cap the click changes neither the base health nor the 250 SP.
			assertEquals(250, vars.sp);
			assertTrue(game.chat().contains("Health is already at Max (300)."), game.chat().toString());
		} finally {
			health.m_22100_(before);
		}
	}

	@Test
	void theServerRefusesAnUpgradeWithoutTheSp() {
		boughtCe(3, 99);
		double former = ProcedureSteps.jjc(player).PlayerCursePowerFormer;

		// the Upgrade tab's Cursed Energy row, sent by a client that does not check the SP
		JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new SkillTreeSPButtonMessage(1, 0, 64, 0));

		// 99 SP is one short of the 100 cost, so the steps, the SP and PlayerCursePowerFormer all
		// stay as they were.
		assertEquals(3, vars.CEPlus);
		assertEquals(99, vars.sp);
		assertEquals(former, ProcedureSteps.jjc(player).PlayerCursePowerFormer);
		assertTrue(game.chat().contains("You Need 100 SP for Cursed Energy Upgrade!"), game.chat().toString());
	}
}
