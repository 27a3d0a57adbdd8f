/*
 * Checks the CT changer menu's Save and Load buttons. Each test puts a technique id into the base
 * mod's player variables, opens the menu through the addon's right-click procedure, and clicks a
 * button found by its exact label. It then reads the slot value or the action bar. `open` writes
 * and syncs the addon variables before the procedure runs, so the screen sees the slot count and
 * an empty slot 1. The after-each hook closes the screen and puts the technique back to 0, so
 * later tests on the same game start without it.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.client.gui.CTChangerScreen;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.network.NewTabButtonMessage;
import com.fensafen.jujutsucraftaddon.procedures.CustomCursedTechniqueChangerRightclickedProcedureProcedure;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The CT changer menu (CT_CHANGER) and its slot buttons (CTChangerButtonMessage). In the
 * game it opens from the base mod's technique screens, whose handlers the addon's mixins extend;
 * the stand-in runs no mixins, so the test starts at the addon procedure those mixins call.
 */
class CTChangerTest {
	/**
	 * JUnit makes a new instance for each test method, so these fields are read again before every
	 * test.
	 */
	private final StandInGame game = StandInGame.start();
	private final ServerPlayer player = game.player();

	@AfterEach
	void close() {
		MenuClicks.closeScreen(game);
		jjc().PlayerCurseTechnique = 0;
	}

	/**
	 * Callers use the result without a null check, so the capability must be present on the
	 * player.
	 */
	private JujutsucraftModVariables.PlayerVariables jjc() {
		return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
	}

	/**
	 * A slot value of 0 counts as empty, which is what the Load test relies on. Syncing before
	 * `execute` lets the client screen start from these values.
	 */
	private void open(int ctSaveSlots) {
		JujutsucraftaddonModVariables.PlayerVariables vars = MenuClicks.vars(player);
		vars.CTSaveSlots = ctSaveSlots;
		vars.CTSlot1 = 0;
		vars.syncPlayerVariables(player);
		CustomCursedTechniqueChangerRightclickedProcedureProcedure.execute(game.overworld(), 0, 64, 0, player);
		assertInstanceOf(CTChangerScreen.class, game.screen());
	}

	/**
	 * Matches the label exactly and does not check visibility. It returns null when nothing
	 * matches, and the null is then handed straight to the click.
	 */
	private AbstractWidget first(String label) {
		for (GuiEventListener child : game.screen().m_6702_())
			if (child instanceof AbstractWidget w && w.m_6035_().getString().equals(label))
				return w;
		return null;
	}

	@Test
	void saveStoresTheCtInSlotOne() {
		// The menu stores techniques by numeric id, so the key is turned into the same double the
		// variables hold.
		double hakari = NewTabButtonMessage.ctKeyToId("HAKARI");
		jjc().PlayerCurseTechnique = hakari;
		open(1);
		// Clears old lines so the action-bar check sees only what the click produced.
		game.clearChat();

		MenuClicks.click(game, first("Save"));

		assertEquals(hakari, MenuClicks.vars(player).CTSlot1);
		assertTrue(game.actionBar().contains("CT saved to Slot 1"), game.actionBar().toString());
	}

	@Test
	void loadingAnEmptySlotKeepsTheCt() {
		double hakari = NewTabButtonMessage.ctKeyToId("HAKARI");
		jjc().PlayerCurseTechnique = hakari;
		open(1);
		game.clearChat();

		MenuClicks.click(game, first("Load"));

		assertTrue(game.actionBar().contains("Slot is empty!"), game.actionBar().toString());
		// `open` left slot 1 at 0, so Load finds nothing, and HAKARI's id stays in place.
		assertEquals(hakari, jjc().PlayerCurseTechnique);
	}
}
