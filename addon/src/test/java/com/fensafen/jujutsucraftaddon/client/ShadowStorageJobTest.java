/*
 * Drives Megumi's shadow storage through its key and the open menu, then checks what the server
 * keeps. The main test gives the host a technique the key accepts and one item in inventory slot 9
 * on both the server and the client player. It opens the storage with the key, moves the item with
 * two slot clicks and closes the screen, after which the server's shadowStorageNBT must hold the
 * item. The other tests check that storage contents sent from the client are ignored, and that
 * another technique gets only an action-bar message. Shared player state is put back in finally
 * blocks, and the screen is closed after every test.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.gui.MegumiShadowStorageScreen;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.network.MegumiShadowStorageMessage;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Shadow Storage key asks the server (OpenMegumiShadowStorageMessage) to open Megumi's 27-slot storage; what is put in is saved to the capability when it closes. */
class ShadowStorageJobTest {
	/**
	 * Runs after each test so that a screen left open by a failing assertion does not carry into
	 * the next test.
	 */
	@AfterEach
	void closeTheScreen() {
		JobSteps.closeScreen();
	}

	private static JujutsucraftModVariables.PlayerVariables jjc(ServerPlayer player) {
		return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
	}

	/** Clicks the open menu screen's slot (its index in the menu). */
	private static void clickSlot(StandInGame game, int index) {
		// Clicks at the pixel of a menu slot: the screen's origin plus the slot's offset, plus 8
		// on each axis so the click lands inside the 16-pixel slot rather than on its corner.
		// Indexes 0 to 26 are the 27 storage slots, so index 27 is the first player slot.
		AbstractContainerScreen<?> screen = (AbstractContainerScreen<?>) game.screen();
		var slot = screen.m_6262_().m_38853_(index);
		game.click(screen.f_97735_ + slot.f_40220_ + 8, screen.f_97736_ + slot.f_40221_ + 8);
	}

	@Test
	void anItemPutInTheShadowStorageIsSavedOnClose() {
		StandInGame game = JobSteps.game();
		ServerPlayer player = game.player();
		JujutsucraftaddonModVariables.PlayerVariables vars = JobSteps.vars(player);
		vars.shadowStorageNBT = new CompoundTag();
		// 6 is a technique value the key accepts here, while onlyMegumisTechniqueOpensIt shows
		// that 2 is refused.
		jjc(player).PlayerCurseTechnique2 = 6;
		player.m_150109_().m_6836_(9, new ItemStack(Items.f_42383_, 1));
		// The client copy gets the same item so that the client screen has something to pick up
		// with the click.
		game.localPlayer().m_150109_().m_6836_(9, new ItemStack(Items.f_42383_, 1));
		try {
			game.key("shadow_storage");
			assertInstanceOf(MegumiShadowStorageScreen.class, game.screen());
			clickSlot(game, 27); // the first slot of the player's main inventory: the item goes onto the pointer
			clickSlot(game, 0); // the first storage slot: it is put down there
			game.escape();
			assertNull(game.screen());
			// The saved NBT must hold exactly one compound entry in its Items list, and that entry
			// must be tagged with storage slot 0.
			ListTag items = vars.shadowStorageNBT.m_128437_("Items", Tag.TAG_COMPOUND);
			assertEquals(1, items.size());
			assertEquals(0, items.m_128728_(0).m_128445_("Slot"));
			assertTrue(player.m_150109_().m_8020_(9).m_41619_(), "the item is still in the inventory");
		} finally {
			// Restores the technique, the storage and both inventory slots, so no item or state
			// leaks into later tests.
			jjc(player).PlayerCurseTechnique2 = 0;
			vars.shadowStorageNBT = new CompoundTag();
			player.m_150109_().m_6836_(9, ItemStack.f_41583_);
			game.localPlayer().m_150109_().m_6836_(9, ItemStack.f_41583_);
		}
	}

	@Test
	void theStorageAClientSendsIsNotTakenByTheServer() {
		StandInGame game = JobSteps.game();
		JujutsucraftaddonModVariables.PlayerVariables vars = JobSteps.vars(game.player());
		// The storage is emptied first, so any entry found after the tick can only have come from
		// the packet.
		vars.shadowStorageNBT = new CompoundTag();
		ListTag items = new ListTag();
		items.add(new ItemStack(Items.f_42383_, 1).m_41739_(new CompoundTag()));
		CompoundTag sent = new CompoundTag();
		sent.m_128365_("Items", items);
		// Sends a hand-built storage holding one item straight to the server, as a client could,
		// without using the menu.
		JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new MegumiShadowStorageMessage(sent));
		game.tick(1);
		assertTrue(vars.shadowStorageNBT.m_128456_(), vars.shadowStorageNBT.toString());
	}

	@Test
	void onlyMegumisTechniqueOpensIt() {
		StandInGame game = JobSteps.game();
		// 2 is a technique other than the one the storage accepts, so the key must leave no screen
		// open.
		jjc(game.player()).PlayerCurseTechnique2 = 2;
		try {
			game.key("shadow_storage");
			assertNull(game.screen());
			assertTrue(game.actionBar().contains("Only Megumi CT can use Shadow Storage"), game.actionBar().toString());
		} finally {
			jjc(game.player()).PlayerCurseTechnique2 = 0;
		}
	}
}
