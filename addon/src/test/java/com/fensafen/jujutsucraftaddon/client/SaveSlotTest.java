/*
 * Uses the Lock item in a test game and clicks the slot chooser it opens, then checks the server's
 * CT and clan save-slot counts, whether the Lock in the main hand is spent and the action-bar
 * reply. At three CT slots the unlock is refused and the Lock is kept.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.client.gui.SaveSlotScreen;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Lock item opens the slot chooser; a choice unlocks one save slot for one Lock (SaveSlotUnlockMessage). */
class SaveSlotTest {
	private final StandInGame game = StandInGame.start();
	private final ServerPlayer player = game.player();

	@AfterEach
	void close() {
		MenuClicks.closeScreen(game);
	}

	private void setSlots(int ct, int clan) {
		JujutsucraftaddonModVariables.PlayerVariables vars = MenuClicks.vars(player);
		vars.CTSaveSlots = ct;
		vars.ClanSaveSlots = clan;
		vars.syncPlayerVariables(player);
	}

	@Test
	void unlockClanSlotSpendsTheLock() {
		// Worked case: clan slots go from 1 to 2, CT slots stay at 0, and the main hand ends empty
		// because the one Lock was spent.
		setSlots(0, 1);
		game.use("jujutsucraftaddon:lock_item");
		assertInstanceOf(SaveSlotScreen.class, game.screen());
		game.clearChat();

		MenuClicks.click(game, "Unlock Clan Slot");

		assertEquals(2, MenuClicks.vars(player).ClanSaveSlots);
		assertEquals(0, MenuClicks.vars(player).CTSaveSlots);
		assertTrue(player.m_21120_(InteractionHand.MAIN_HAND).m_41619_());
		assertTrue(game.actionBar().contains("+1 Clan Save Slot"), game.actionBar().toString());
	}

	@Test
	void atThreeSlotsTheLockIsKept() {
		// Three CT slots is the top: the count stays 3, the stack in hand still holds 1 and the
		// reply says all CT slots are unlocked.
		setSlots(3, 0);
		game.use("jujutsucraftaddon:lock_item");
		game.clearChat();

		MenuClicks.click(game, "Unlock CT Slot");

		assertEquals(3, MenuClicks.vars(player).CTSaveSlots);
		assertEquals(1, player.m_21120_(InteractionHand.MAIN_HAND).m_41613_());
		assertTrue(game.actionBar().contains("All CT Save Slots already unlocked!"), game.actionBar().toString());
	}
}
