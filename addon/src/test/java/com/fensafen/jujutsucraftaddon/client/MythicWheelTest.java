/*
 * Uses the Mythic CT changer item on the shared game and checks the server player afterwards. From
 * HAKARI's technique, the use opens MythicWheelScreen, sets a technique that
 * TestProcedureeProcedure.isLegendaryCt accepts, and takes the changer out of the main hand. From
 * GOJO's, used without sneaking, it keeps the technique and the item and only prints a hint.
 * Technique ids come from NewTabButtonMessage.ctKeyToId, and close resets the technique and the
 * active clan after each test.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.client.gui.MythicWheelScreen;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.network.NewTabButtonMessage;
import com.fensafen.jujutsucraftaddon.procedures.TestProcedureeProcedure;
import com.fensafen.jujutsucraftaddon.clans.ClanSystemManager;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Mythic CT changer rolls on the server within the Legendary pool and shows the wheel (the clan changer's roll: RollPoolTest). */
class MythicWheelTest {
	/**
	 * The player is taken at construction, so jjc() and close work on the same server player as
	 * the game.
	 */
	private final StandInGame game = StandInGame.start();
	private final ServerPlayer player = game.player();

	@AfterEach
	void close() {
		MenuClicks.closeScreen(game);
		jjc().PlayerCurseTechnique = 0;
		ClanSystemManager.clearActiveClan(player);
	}

	private JujutsucraftModVariables.PlayerVariables jjc() {
		return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
	}

	@Test
	void theMythicCtChangerRollsALegendaryCtAndSpinsTheWheel() {
		jjc().PlayerCurseTechnique = NewTabButtonMessage.ctKeyToId("HAKARI");

		game.use("jujutsucraftaddon:mythic_ct_changer");

		assertInstanceOf(MythicWheelScreen.class, game.screen());
		// Only membership in the pool is checked, because the roll is random; the message shows
		// the value that was rolled.
		assertTrue(TestProcedureeProcedure.isLegendaryCt(jjc().PlayerCurseTechnique), "rolled " + jjc().PlayerCurseTechnique);
		// Compares item types, so an empty hand or any other item passes.
		assertNotEquals(JujutsucraftaddonModItems.MYTHIC_CT_CHANGER.get(), player.m_21120_(InteractionHand.MAIN_HAND).m_41720_(), "the changer is used up");
	}

	@Test
	void aLegendaryCtIsKeptUnlessSneaking() {
		double gojo = NewTabButtonMessage.ctKeyToId("GOJO");
		jjc().PlayerCurseTechnique = gojo;
		game.clearChat();

		game.use("jujutsucraftaddon:mythic_ct_changer");

		assertTrue(game.actionBar().contains("Your CT is Legendary. Sneak and use the item again to reroll it."), game.actionBar().toString());
		assertEquals(gojo, jjc().PlayerCurseTechnique);
		// A count of 1 in the main hand shows the refused use consumed nothing.
		assertEquals(1, player.m_21120_(InteractionHand.MAIN_HAND).m_41613_());
	}
}
