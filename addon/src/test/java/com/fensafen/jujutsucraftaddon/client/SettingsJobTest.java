/*
 * Checks the J menu's options in a game taken from JobSteps: the gear opens a panel whose chosen
 * theme reaches the addon capability, the server clamps the theme, scale and colour values sent to
 * it, and the colour Settings side tab only answers with a work-in-progress chat line.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.screens.JujutsuMenuScreen;
import com.fensafen.jujutsucraftaddon.network.ColorSyncMessage;
import com.fensafen.jujutsucraftaddon.network.JJKUOptionsMessage;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The J menu's gear opens the options panel whose theme reaches the capability (JJKUOptionsMessage); the colour Settings tab is closed as work in progress. */
class SettingsJobTest {
	@AfterEach
	void closeTheScreen() {
		JobSteps.closeScreen();
	}

	@Test
	void theGearPanelAppliesTheChosenTheme() {
		StandInGame game = JobSteps.game();
		ServerPlayer player = game.player();
		JujutsucraftaddonModVariables.PlayerVariables vars = JobSteps.vars(player);
		// The theme starts at 0, so reading 2 after Apply shows that Crimson was applied.
		vars.GuiTheme = 0;
		vars.syncPlayerVariables(player);
		game.key("main_menu");
		int[] corner = JobSteps.menuCorner();
		double scale = JujutsuMenuScreen.RENDER_SCALE;
		// The gear sits 11 left of the menu's corner and 7 below it in menu units, which
		// RENDER_SCALE turns into screen units; with a corner of (100, 40) and a scale of 2 the
		// click lands at (178, 94).
		assertTrue(game.click((corner[0] - 18 + 7) * scale, (corner[1] + 7) * scale), "the gear took no click");
		game.tick(3); // the panel slides open
		JobSteps.clickText(game, "Crimson");
		JobSteps.clickText(game, "Apply");
		assertEquals(2, vars.GuiTheme);
	}

	@Test
	void theServerKeepsThemeAndScaleInTheirRanges() {
		StandInGame game = JobSteps.game();
		JujutsucraftaddonModVariables.PlayerVariables vars = JobSteps.vars(game.player());
		// Scale 3.0 and theme 9 are both above range; the server stores 1.5 and 5, and the test
		// then puts the defaults back.
		JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new JJKUOptionsMessage(3.0F, 9));
		assertEquals(5, vars.GuiTheme);
		assertEquals(1.5F, vars.GuiScale);
		vars.GuiTheme = 0;
		vars.GuiScale = 1.0F;
	}

	@Test
	void theColourSettingsTabStaysClosedAsWorkInProgress() {
		StandInGame game = JobSteps.game();
		game.key("main_menu");
		JobSteps.clickSideTab(game, 5);
		assertTrue(game.chat().contains("Settings are a work in progress."), game.chat().toString());
	}

	@Test
	void colourChannelsReachTheCapabilityWithinZeroTo255() {
		StandInGame game = JobSteps.game();
		JujutsucraftaddonModVariables.PlayerVariables vars = JobSteps.vars(game.player());
		// The first three values become menuAccentR, G and B: 300 is cut to 255, -5 raised to 0
		// and 40 kept; the sixth value lands in frameColorB, the flag in useNameGradient and the
		// last value in ceColorB.
		JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new ColorSyncMessage(300, -5, 40, 1, 2, 3, 4, 5, 6, 7, 8, 9, true, 10, 11, 12));
		assertEquals(255, vars.menuAccentR);
		assertEquals(0, vars.menuAccentG);
		assertEquals(40, vars.menuAccentB);
		assertEquals(3, vars.frameColorB);
		assertTrue(vars.useNameGradient);
		assertEquals(12, vars.ceColorB);
	}
}
