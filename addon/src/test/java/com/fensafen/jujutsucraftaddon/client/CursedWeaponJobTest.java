/*
 * Checks imbuing a held weapon through the Upgrade tab's second page and the Cursed Energy
 * Selector. `hold` gives a new sword to both the server player and the client player and sets and
 * syncs SP. It returns only the server stack, and the asserts read CursePower and SP from that
 * stack. The success path starts at 1000 SP and ends at 600. A direct button message sent with 399
 * SP must change nothing and print "Not Enough SP".
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.gui.CursedEnergySelectorScreen;
import com.fensafen.jujutsucraftaddon.network.CursedEnergySelectorButtonMessage;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Upgrade tab's "Cursed Weapon Menu" opens the Cursed Energy Selector, whose buttons imbue the held item (CursedEnergySelectorButtonMessage). */
class CursedWeaponJobTest {
	@AfterEach
	void closeTheScreen() {
		JobSteps.closeScreen();
	}

	/** The host holds a fresh sword (server and client) and has that much SP. */
	private static ItemStack hold(StandInGame game, double sp) {
		ServerPlayer player = game.player();
		// The server stack is the one returned and checked. The client gets a separate stack of
		// its own, so the screen has a held item to show.
		ItemStack sword = new ItemStack(Items.f_42383_);
		player.m_21008_(InteractionHand.MAIN_HAND, sword);
		game.localPlayer().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42383_));
		JujutsucraftaddonModVariables.PlayerVariables vars = JobSteps.vars(player);
		vars.sp = sp;
		// Syncing lets the client menu see the new SP before any click.
		vars.syncPlayerVariables(player);
		return sword;
	}

	@Test
	void positiveEnergyChargesTheHeldWeaponForSp() {
		StandInGame game = JobSteps.game();
		ItemStack sword = hold(game, 1000);
		game.key("main_menu");
		JobSteps.click(game, "UPGRADE");
		JobSteps.click(game, "Second Page");
		// One tick passes before the next button is looked up on the new page.
		game.tick(1);
		JobSteps.click(game, "Cursed Weapon Menu");
		assertInstanceOf(CursedEnergySelectorScreen.class, game.screen());
		JobSteps.click(game, "Positive Energy");
		// One click adds 1.0 CursePower. SP drops from 1000 to 600, so the charge costs 400.
		assertEquals(1.0D, sword.m_41784_().m_128459_("CursePower"));
		assertEquals(600.0D, JobSteps.vars(game.player()).sp);
		// the charged sword reaches the client, whose scale shows the new charge
		game.tick(1);
		// A charge of 1.0 is shown on the client as a 2% damage bonus.
		assertTrue(JobSteps.texts(game).stream().anyMatch(t -> t.endsWith(" Current bonus: +2% weapon damage")), JobSteps.texts(game).toString());
	}

	@Test
	void chargingWithoutEnoughSpIsRefused() {
		StandInGame game = JobSteps.game();
		// 399 is one below the 400 that the successful charge took.
		ItemStack sword = hold(game, 399);
		// Sent directly with no screen open, so only the server's SP check decides the result.
		JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new CursedEnergySelectorButtonMessage(1, 0, 64, 0));
		assertEquals(0.0D, sword.m_41784_().m_128459_("CursePower"));
		assertEquals(399.0D, JobSteps.vars(game.player()).sp);
		assertTrue(game.chat().contains("Not Enough SP"), game.chat().toString());
	}
}
