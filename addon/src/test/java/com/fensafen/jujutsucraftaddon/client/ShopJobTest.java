/*
 * Exercises the Cursed Coins shop from both ends: clicks through the J menu's SHOP tab on the
 * client, and ShopPurchaseMessage packets sent straight to the server. coins() sets the balance on
 * the server, syncs it to the client and clears the cooldown stamp, so each test starts with a
 * known balance and no cooldown. The tests' numbers put the CT reroll ticket at 250 coins (300
 * down to 50) and the clan reroll ticket at 200 (1000 down to 800). The server refuses 199 coins,
 * and the client stops a purchase at 100. SimpleChannel's log shows whether the client sent a
 * packet at all.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.network.ShopPurchaseMessage;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.simple.SimpleChannel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Shop tab of the J menu buys with Cursed Coins through ShopPurchaseMessage → ShopSystem.purchase. */
class ShopJobTest {
	@AfterEach
	void closeTheScreen() {
		JobSteps.closeScreen();
	}

	/** Gives the host that many coins (server and client) and clears the purchase cooldown stamp. */
	private static JujutsucraftaddonModVariables.PlayerVariables coins(StandInGame game, int coins) {
		ServerPlayer player = game.player();
		// Without this, a purchase made by an earlier test could still be inside the cooldown, and
		// the first purchase here would be dropped.
		player.getPersistentData().m_128473_("jjku_shop_purchase_cd");
		JujutsucraftaddonModVariables.PlayerVariables vars = JobSteps.vars(player);
		vars.cursedPoints = coins;
		// The sync matters because the client checks the balance before sending, as
		// theClientSendsNoPurchaseItCannotPay shows.
		vars.syncPlayerVariables(player);
		return vars;
	}

	/** The operator switches the shop on or off, as typed: /gamerule jjkuShopEnabled true|false. */
	private static void shopEnabled(StandInGame game, boolean on) {
		game.command("/gamerule jjkuShopEnabled " + on);
	}

	private static void openShop(StandInGame game) {
		game.key("main_menu");
		JobSteps.click(game, "SHOP");
		game.tick(2); // the shop places its buttons where it was drawn
	}

	@Test
	void buyingACtRerollTicketSpendsTheCoinsAndAddsAReroll() {
		StandInGame game = JobSteps.game();
		JujutsucraftaddonModVariables.PlayerVariables vars = coins(game, 300);
		// Read before buying so the check is relative: rerolls + 1 holds whatever the count was
		// before.
		double rerolls = vars.RerollsCT;
		openShop(game);
		JobSteps.click(game, "CT Reroll Ticket");
		JobSteps.click(game, "Buy");
		assertEquals(50, vars.cursedPoints);
		assertEquals(rerolls + 1, vars.RerollsCT);
		assertTrue(game.actionBar().contains("Purchased: CT Reroll Ticket"), game.actionBar().toString());
	}

	@Test
	void theClientSendsNoPurchaseItCannotPay() {
		StandInGame game = JobSteps.game();
		JujutsucraftaddonModVariables.PlayerVariables vars = coins(game, 100);
		openShop(game);
		// Cleared after the shop opens, so only packets from the two clicks below are inspected.
		SimpleChannel.clearLog();
		JobSteps.click(game, "Clan Reroll Ticket");
		JobSteps.click(game, "Buy");
		assertFalse(SimpleChannel.log().stream().anyMatch(d -> d.messageType() == ShopPurchaseMessage.class));
		// 100 coins are below the clan ticket's price of 200, so the Buy click sends nothing and
		// the balance stays the same.
		assertEquals(100, vars.cursedPoints);
	}

	@Test
	void theServerRefusesAPurchaseBeyondTheCoins() {
		StandInGame game = JobSteps.game();
		JujutsucraftaddonModVariables.PlayerVariables vars = coins(game, 199);
		double rerolls = vars.RerollsClan;
		// Sent directly so the client-side check is skipped, and the server's own check must
		// refuse 199 coins against a price of 200.
		JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new ShopPurchaseMessage("scroll_clan_reroll"));
		assertEquals(199, vars.cursedPoints);
		assertEquals(rerolls, vars.RerollsClan);
		assertTrue(game.actionBar().contains("Not enough Cursed Coins, or item not found."), game.actionBar().toString());
	}

	@Test
	void aSecondPurchaseWithinTheCooldownIsDropped() {
		StandInGame game = JobSteps.game();
		JujutsucraftaddonModVariables.PlayerVariables vars = coins(game, 1000);
		JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new ShopPurchaseMessage("scroll_clan_reroll"));
		JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new ShopPurchaseMessage("scroll_clan_reroll"));
		// Both packets go out back to back; from 1000 coins at 200 a ticket, 800 means only the
		// first one was charged.
		assertEquals(800, vars.cursedPoints);
	}

	@Test
	void theShopGameRuleLocksPurchases() {
		StandInGame game = JobSteps.game();
		JujutsucraftaddonModVariables.PlayerVariables vars = coins(game, 1000);
		shopEnabled(game, false);
		try {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new ShopPurchaseMessage("scroll_ct_reroll"));
			assertEquals(1000, vars.cursedPoints);
			assertTrue(game.actionBar().stream().anyMatch(l -> l.contains("The shop is locked")), game.actionBar().toString());
		} finally {
			// The rule is switched back on in finally, since otherwise it would lock purchases in
			// later tests.
			shopEnabled(game, true);
		}
	}
}
