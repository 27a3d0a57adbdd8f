/*
 * Checks the trait menu's buttons against the server's trait state. open() has the server open the
 * menu for the host through NetworkHooks.openScreen and asserts that the client shows
 * TraitChangeScreen. setTrait writes the current and stored trait and syncs them so the screen
 * sees the same values. Roll Trait spends one Trait Recommendation item and assigns a trait that
 * has a profile, or only writes a chat message when the player has no such item. Store moves the
 * current trait into TraitSlot1, and Equip brings it back. close() clears the trait and any
 * recommendation items left over.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.client.gui.TraitChangeScreen;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.traits.TraitSystemManager;
import com.fensafen.jujutsucraftaddon.world.inventory.TraitChangeMenu;

import io.netty.buffer.Unpooled;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkHooks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The trait menu (TRAIT_CHANGE) and its buttons (TraitChangeButtonMessage). No code of the
 * mod opens this menu, so the test opens it the way the mod's other menus are opened: the server
 * calls NetworkHooks.openScreen with a provider that makes the menu.
 */
class TraitChangeTest {
	private final StandInGame game = StandInGame.start();
	private final ServerPlayer player = game.player();

	@AfterEach
	void close() {
		MenuClicks.closeScreen(game);
		// The trait is cleared both through assignTrait and by writing the variables, so neither
		// the trait nor the stored slot survives into the next test.
		TraitSystemManager.assignTrait(player, "");
		setTrait("", "");
		// Any recommendation that a test gave and did not spend is taken out of the inventory
		// here.
		player.m_150109_().m_36022_(s -> s.m_41720_() == JujutsucraftaddonModItems.TRAIT_RECOMMENDATION.get(), -1, player.f_36095_.m_39730_());
	}

	private void open() {
		BlockPos pos = player.m_20183_();
		NetworkHooks.openScreen(player, new MenuProvider() {
			@Override
			public Component m_5446_() {
				return Component.m_237113_("TraitChange");
			}

			@Override
			public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player p) {
				// The menu reads the host's block position from this buffer.
				return new TraitChangeMenu(id, inventory, new FriendlyByteBuf(Unpooled.buffer()).m_130064_(pos));
			}
		}, pos);
		assertInstanceOf(TraitChangeScreen.class, game.screen());
	}

	private void setTrait(String trait, String slot1) {
		JujutsucraftaddonModVariables.PlayerVariables vars = MenuClicks.vars(player);
		vars.Trait = trait;
		vars.TraitSlot1 = slot1;
		// Synced because the screen on the client reads these values.
		vars.syncPlayerVariables(player);
	}

	@Test
	void rollTraitSpendsARecommendationAndAssignsATrait() {
		setTrait("", "");
		// Exactly one recommendation is given, so the later count of 0 shows that the roll spent
		// it.
		player.m_150109_().m_36054_(new ItemStack(JujutsucraftaddonModItems.TRAIT_RECOMMENDATION.get()));
		open();

		MenuClicks.click(game, "Roll Trait");

		String trait = TraitSystemManager.getCurrentTrait(player);
		assertFalse(trait.isEmpty());
		// The profile lookup shows that the rolled name is a known trait, not just any non-empty
		// string.
		assertNotNull(TraitSystemManager.getProfile(trait));
		assertEquals(0, player.m_150109_().m_18947_(JujutsucraftaddonModItems.TRAIT_RECOMMENDATION.get()));
		// the roll closes the menu
		assertFalse(player.f_36096_ instanceof TraitChangeMenu);
	}

	@Test
	void withoutARecommendationNoTraitIsRolled() {
		setTrait("", "");
		open();
		// Chat is cleared after the menu opens, so the message checked below comes from the click.
		game.clearChat();

		MenuClicks.click(game, "Roll Trait");

		assertEquals("", TraitSystemManager.getCurrentTrait(player));
		assertTrue(game.chat().contains("Voce precisa ter 1 Trait Recommendation no inventario para rolar."), game.chat().toString());
	}

	@Test
	void storeMovesTheTraitToItsSlotAndEquipBringsItBack() {
		setTrait("Gifted", "");
		open();

		MenuClicks.click(game, "Store");
		// Store moves the trait: the slot gets Gifted and the current trait becomes empty.
		assertEquals("Gifted", MenuClicks.vars(player).TraitSlot1);
		assertEquals("", TraitSystemManager.getCurrentTrait(player));

		MenuClicks.click(game, "Equip");
		assertEquals("Gifted", TraitSystemManager.getCurrentTrait(player));
		// Equip copies the trait back and leaves the slot as it was, so Gifted ends up in both
		// places.
		assertEquals("Gifted", MenuClicks.vars(player).TraitSlot1);
	}
}
