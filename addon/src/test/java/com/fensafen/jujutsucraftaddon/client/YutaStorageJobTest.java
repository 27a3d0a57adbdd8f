/*
 * Opens Yuta's storage screen from the technique wheel and moves an item from the hotbar into the
 * ring's storage by mouse clicks. The server player and the client's local player each get the
 * ring and the item, because the menu and the screen read their own side's player. The client copy
 * slot is checked first; the screen is then closed and the ring storage read on the server. The
 * finally block undoes every change on both players, leaving empty hands and an empty slot 9.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.client.gui.YutaStorageScreen;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.util.YutaCopyStorage;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

/** Yuta's technique wheel offers "Cursed Weapon Storage" (OpenYutaStorageProcedure → YUTA_STORAGE); an item put in stays in the ring's storage. */
class YutaStorageJobTest {
	@AfterEach
	void closeTheScreen() {
		JobSteps.closeScreen();
	}

	private static JujutsucraftModVariables.PlayerVariables jjc(ServerPlayer player) {
		return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
	}

	/**
	 * Clicks inside a menu slot: the screen's left and top offsets plus the slot's own position,
	 * plus 8 to land inside the 16-pixel slot rather than on its corner.
	 */
	private static void clickSlot(StandInGame game, int index) {
		AbstractContainerScreen<?> screen = (AbstractContainerScreen<?>) game.screen();
		var slot = screen.m_6262_().m_38853_(index);
		game.click(screen.f_97735_ + slot.f_40220_ + 8, screen.f_97736_ + slot.f_40221_ + 8);
	}

	@Test
	void anItemPutInTheStorageStaysInTheRing() {
		StandInGame game = JobSteps.game();
		ServerPlayer player = game.player();
		// Technique 5 and the special-grade rank are set before the wheel is opened, so it lists
		// the storage entry.
		jjc(player).PlayerCurseTechnique = 5;
		JobSteps.advancement(player, "jujutsucraft:sorcerer_grade_special", true);
		ItemStack ring = new ItemStack(JujutsucraftaddonModItems.YUTA_RING.get());
		player.m_21008_(InteractionHand.MAIN_HAND, ring);
		game.localPlayer().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(JujutsucraftaddonModItems.YUTA_RING.get()));
		player.m_150109_().m_6836_(9, new ItemStack(Items.f_42383_));
		game.localPlayer().m_150109_().m_6836_(9, new ItemStack(Items.f_42383_));
		try {
			game.key("altar_selector");
			JobSteps.clickText(game, "Storage"); // "Cursed Weapon Storage", wrapped
			assertInstanceOf(YutaStorageScreen.class, game.screen());
			AbstractContainerScreen<?> screen = (AbstractContainerScreen<?>) game.screen();
			// Menu slot indices differ from inventory indices, so the loop finds the menu slot
			// that shows the local inventory's index 9; it stays -1 if none matches.
			int inventorySlot = -1;
			for (var s : screen.m_6262_().f_38839_)
				if (s.f_40218_ == game.localPlayer().m_150109_() && s.m_150661_() == 9)
					inventorySlot = s.f_40219_;
			// The first click picks the item up from the inventory slot; the second drops it into
			// storage slot 1.
			clickSlot(game, inventorySlot);
			clickSlot(game, 1);
			// the client's menu also copies it into its player's copy slots (ChangeSlotProcedure, which asks for the player's item handler)
			assertEquals(Items.f_42383_, JobSteps.vars(game.localPlayer()).slot1.m_41720_());
			// The screen is closed before the server check, so the storage is read once the menu
			// is gone.
			game.escape();
			assertEquals(Items.f_42383_, YutaCopyStorage.storage(player).getStackInSlot(1).m_41720_());
		} finally {
			JobSteps.vars(game.localPlayer()).slot1 = ItemStack.f_41583_;
			jjc(player).PlayerCurseTechnique = 0;
			JobSteps.advancement(player, "jujutsucraft:sorcerer_grade_special", false);
			player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
			game.localPlayer().m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
			player.m_150109_().m_6836_(9, ItemStack.f_41583_);
			game.localPlayer().m_150109_().m_6836_(9, ItemStack.f_41583_);
		}
	}
}
