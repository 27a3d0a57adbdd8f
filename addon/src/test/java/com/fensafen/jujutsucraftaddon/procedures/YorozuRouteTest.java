/*
 * Puts matching items in the main hands of the server player and the local player, gives 1000 SP,
 * and walks from the main menu through the Upgrade tab to the second page of the Cursed Weapon
 * screen. The Infuse CE card is checked closed with second technique 0, then open after the second
 * technique is set to Yorozu's. Each technique change is written to both the server and the local
 * player's variables. Clicking the card enchants the server player's held stack and spends SP. The
 * finally block restores both techniques, resets SP to 0 and empties both hands.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.client.JobSteps;
import com.fensafen.jujutsucraftaddon.client.gui.CursedEnergySelectorScreen;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEnchantments;
import com.fensafen.jujutsucraftaddon.network.NewTabButtonMessage;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Cursed Weapon menu's enchant cards are open only on the Yorozu route (ReturnYorozuProcedure: Yorozu's
 * technique as first or second), and a card puts its enchant on the held weapon for its SP (InfuseCEProcedure).
 */
class YorozuRouteTest {
	@Test
	void theEnchantCardsOpenWithYorozusSecondTechniqueAndInfuseChargesTheWeapon() {
		StandInGame game = ProcedureSteps.game();
		ServerPlayer player = game.player();
		// The base mod's variables for the server player and for the local player; every technique
		// change below is made to both.
		JujutsucraftModVariables.PlayerVariables jjc = ProcedureSteps.jjc(player), client = ProcedureSteps.jjc(game.localPlayer());
		double first = jjc.PlayerCurseTechnique, second = jjc.PlayerCurseTechnique2;
		// Only this stack, held by the server player, is checked for the enchant. The local player
		// gets a separate stack of the same item.
		ItemStack sword = new ItemStack(Items.f_42383_);
		player.m_21008_(InteractionHand.MAIN_HAND, sword);
		game.localPlayer().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42383_));
		ProcedureSteps.vars(player).sp = 1000;
		ProcedureSteps.vars(player).syncPlayerVariables(player);
		try {
			// Clears the second technique on both copies before the menu opens, so the card's
			// closed state comes first.
			jjc.PlayerCurseTechnique2 = client.PlayerCurseTechnique2 = 0;
			game.key("main_menu");
			ProcedureSteps.click(game, "UPGRADE");
			ProcedureSteps.click(game, "Second Page");
			game.tick(1);
			ProcedureSteps.click(game, "Cursed Weapon Menu");
			assertInstanceOf(CursedEnergySelectorScreen.class, game.screen());
			ProcedureSteps.click(game, "Next >");
			game.tick(1);
			assertFalse(JobSteps.widget(game, "Infuse CE").f_93623_);

			jjc.PlayerCurseTechnique2 = client.PlayerCurseTechnique2 = NewTabButtonMessage.ctKeyToId("YOROZU");
			// A tick passes on the already open screen, then the card is read again without
			// reopening the screen.
			game.tick(1);
			assertTrue(JobSteps.widget(game, "Infuse CE").f_93623_);

			ProcedureSteps.click(game, "Infuse CE");

			// CE infusion at level 5 on the held stack, and 1000 - 700 = 300 SP spent on the card.
			assertEquals(5, EnchantmentHelper.m_44843_(JujutsucraftaddonModEnchantments.CE_INFUSION.get(), sword));
			assertEquals(700, ProcedureSteps.vars(player).sp);
		} finally {
			ProcedureSteps.closeScreen(game);
			jjc.PlayerCurseTechnique = client.PlayerCurseTechnique = first;
			jjc.PlayerCurseTechnique2 = client.PlayerCurseTechnique2 = second;
			ProcedureSteps.vars(player).sp = 0;
			ProcedureSteps.vars(player).syncPlayerVariables(player);
			// Both hands are set to the empty stack, so the item does not remain for other tests.
			player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
			game.localPlayer().m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
		}
	}
}
