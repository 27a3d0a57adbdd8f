/*
 * Drives three addon screens end to end on the shared game and checks what each one changes on the
 * server. The binding-vow list leads to SwapVowTargetScreen, whose request reaches a second joined
 * player who accepts by running the chat command. The Sage's kill list writes the chosen entity
 * kind into persistent data under SageKillSelectMessage.NBT_KEY. Yorozu's enchant screen puts
 * Sharpness 5 on the held sword. setCt writes both copies of the technique so client screens and
 * server handlers agree, and each test undoes its setup in a finally block.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.bindingvow.SwapWithYourVowManager;
import com.fensafen.jujutsucraftaddon.client.gui.EnchantYorozuScreen;
import com.fensafen.jujutsucraftaddon.client.gui.SageKillListScreen;
import com.fensafen.jujutsucraftaddon.client.gui.SwapVowTargetScreen;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.network.SageKillSelectMessage;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Client jobs the other tests leave out: the Swap Vow partner screen, the Sage's kill list, Yorozu's enchantments (ENCHANT_YOROZU). */
class MoreClientJobsTest {
	@AfterEach
	void closeTheScreen() {
		JobSteps.closeScreen();
	}

	/**
	 * Reads the base mod's capability, not the addon's; for an entity without that capability,
	 * orElse gives null.
	 */
	private static JujutsucraftModVariables.PlayerVariables jjc(net.minecraft.world.entity.player.Player player) {
		return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
	}

	/** The base mod keeps the CT on both sides. */
	private static void setCt(StandInGame game, double ct) {
		jjc(game.player()).PlayerCurseTechnique = ct;
		jjc(game.localPlayer()).PlayerCurseTechnique = ct;
	}

	@Test
	void todosSwapVowIsSwornWhenTheNamedPlayerAcceptsInChat() {
		StandInGame game = JobSteps.game();
		ServerPlayer host = game.player();
		ServerPlayer partner = game.joinSecondPlayer("T27Partner");
		JujutsucraftaddonModVariables.PlayerVariables vars = JobSteps.vars(host);
		// Set and synced before the menu key is pressed, so the client-side vow menu opens with
		// these values in place.
		setCt(game, 20);
		vars.InfusedDomain = true;
		vars.syncPlayerVariables(host);
		try {
			game.key("binding_vow_menu");
			// the vow stands low in the list: the wheel scrolls down to it, and the list glides there
			game.screen().m_6050_(100, 200, -20);
			// frame sleeps 250 ms and draws once, so the list has finished gliding to the vow
			// before its button is looked up.
			MenuClicks.frame(game);
			JobSteps.click(game, "Swap with your Vow");
			JobSteps.click(game, "CHOOSE PARTNER");
			assertInstanceOf(SwapVowTargetScreen.class, game.screen());
			JobSteps.click(game, "Player name");
			game.type("T27Partner");
			game.tick(1); // the button is enabled once a name is typed
			JobSteps.click(game, "Send Request");
			assertTrue(game.chatOf(partner).stream().anyMatch(l -> l.startsWith("Dev asks you to swear 'Swap with your Vow'.")), game.chatOf(partner).toString());
			assertTrue(game.actionBar().contains("Swap Vow request sent to T27Partner."), game.actionBar().toString());
			// the partner runs the command the request's [Accept] offers
			String offer = game.output().stream().filter(l -> l.startsWith("[chat → T27Partner] Dev asks you")).reduce((a, b) -> b).orElseThrow();
			game.commandAs(partner, offer.substring(offer.indexOf("(click: ") + 8, offer.length() - 1));
			assertTrue(game.chatOf(partner).contains("You accepted the Swap Vow with Dev."), game.chatOf(partner).toString());
			assertTrue(game.chat().contains("T27Partner accepted your Swap Vow."), game.chat().toString());
		} finally {
			// Ends the vow and disconnects the partner, so neither the vow nor the second player
			// outlasts the test.
			SwapWithYourVowManager.end(host);
			setCt(game, 0);
			vars.InfusedDomain = false;
			vars.syncPlayerVariables(host);
			StandInGame.disconnect(partner, Component.m_237113_("test over"));
		}
	}

	@Test
	void aSageMarksAKilledKindFromTheKillList() {
		StandInGame game = JobSteps.game();
		ServerPlayer player = game.player();
		JujutsucraftaddonModVariables.PlayerVariables vars = JobSteps.vars(player);
		vars.Profession = "Sage";
		vars.syncPlayerVariables(player);
		// the player kills a Choso, which the server counts
		LivingEntity choso = JujutsucraftModEntities.CHOSO.get().m_262496_(game.overworld(), new BlockPos(0, 64, 4100), MobSpawnType.COMMAND);
		// Health 1 lets the single attack kill it, giving the server one Choso kill to count.
		choso.m_21153_(1.0F);
		game.attack(choso);
		try {
			MenuClicks.openMainMenu(game);
			MenuClicks.click(game, "PROFESSION");
			game.tick(1);
			MenuClicks.click(game, "Kill List");
			assertInstanceOf(SageKillListScreen.class, game.screen());
			// Typing narrows the list to the searched kind, so the first drawn text starting with
			// x belongs to its row.
			game.type("jujutsucraft:choso");
			JobSteps.clickText(game, "x"); // the row of the kind searched for, drawn with its count
			assertEquals("jujutsucraft:choso", player.getPersistentData().m_128461_(SageKillSelectMessage.NBT_KEY));
		} finally {
			vars.Profession = "None";
			vars.syncPlayerVariables(player);
			// The selection is kept in persistent data, not in the capability, so it is removed
			// there.
			player.getPersistentData().m_128473_(SageKillSelectMessage.NBT_KEY);
		}
	}

	/**
	 * Clicks through the menus by label, with one tick after each page change before the next
	 * button is looked up.
	 */
	private static void openYorozusEnchantments(StandInGame game) {
		game.key("main_menu");
		JobSteps.click(game, "UPGRADE");
		JobSteps.click(game, "Second Page");
		game.tick(1);
		JobSteps.click(game, "Cursed Weapon Menu");
		JobSteps.click(game, "Next >");
		game.tick(1);
		JobSteps.click(game, "Random Enchantment");
	}

	@Test
	void yorozusRandomEnchantmentOpensHerEnchantmentsForTheHeldSword() {
		StandInGame game = JobSteps.game();
		ServerPlayer player = game.player();
		// Server and client each hold their own sword; the assertions read the server stack sword.
		ItemStack sword = new ItemStack(Items.f_42383_);
		player.m_21008_(InteractionHand.MAIN_HAND, sword);
		game.localPlayer().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42383_));
		setCt(game, 39);
		try {
			openYorozusEnchantments(game);
			assertInstanceOf(EnchantYorozuScreen.class, game.screen());
			JobSteps.click(game, "gui.jujutsucraftaddon.enchant_yorozu.button_sharpness");
			assertEquals(5.0D, EnchantmentHelper.m_44843_(Enchantments.f_44977_, sword));
			assertTrue(game.chat().contains("Sharpness applied successfully"), game.chat().toString());
		} finally {
			setCt(game, 0);
			player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
			game.localPlayer().m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
		}
	}

	@Test
	void yorozusSharpnessReplacesALowerSharpnessTheSwordAlreadyHas() {
		StandInGame game = JobSteps.game();
		ServerPlayer player = game.player();
		ItemStack sword = new ItemStack(Items.f_42383_);
		// Starts at Sharpness 2, so level 5 afterwards shows the level was raised.
		sword.m_41663_(Enchantments.f_44977_, 2);
		player.m_21008_(InteractionHand.MAIN_HAND, sword);
		game.localPlayer().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42383_));
		setCt(game, 39);
		try {
			openYorozusEnchantments(game);
			JobSteps.click(game, "gui.jujutsucraftaddon.enchant_yorozu.button_sharpness");
			assertEquals(5.0D, EnchantmentHelper.m_44843_(Enchantments.f_44977_, sword));
			// 10 is the NBT compound type, so the list holds exactly one enchantment entry: the
			// level-2 Sharpness was replaced, not kept beside level 5.
			assertEquals(1, sword.m_41783_().m_128437_("Enchantments", 10).size());
		} finally {
			setCt(game, 0);
			player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
			game.localPlayer().m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
		}
	}
}
