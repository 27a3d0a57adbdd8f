/*
 * Tests pacts between the host and a second player: the Sukuna enchain (propose, accept, status,
 * release, transfer) and accepting a swap vow. Enchain state lives in the addon's player
 * variables. enchainPartner holds the partner's m_20149_ value and is empty after a release, and
 * enchainAsVessel marks the proposing side. The host can offer an enchain only while
 * asSukunaVessel forces flag_sukuna and cursed power, or while he has the sukuna_effect. finally
 * blocks release the enchain and restore those values so later tests begin unbound.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.bindingvow.TodoVowSavedData;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Player pacts: /enchain and /jjkuacceptswapvow. */
class PactCommandTest {
	private final StandInGame game = StandInGame.start();

	private static JujutsucraftaddonModVariables.PlayerVariables vars(Player player) {
		return player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
	}

	private static JujutsucraftModVariables.PlayerVariables baseVars(Player player) {
		return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
	}

	/** The host hosts Sukuna (has eaten a finger) and has cursed energy, for the duration of the action. */
	private void asSukunaVessel(Runnable action) {
		// Both fields are saved before being forced, so the finally block can restore them even
		// when the action throws an assertion error.
		JujutsucraftModVariables.PlayerVariables base = baseVars(game.player());
		boolean oldFlag = base.flag_sukuna;
		double oldPower = base.PlayerCursePower;
		base.flag_sukuna = true;
		base.PlayerCursePower = 100.0D;
		try {
			action.run();
		} finally {
			base.flag_sukuna = oldFlag;
			base.PlayerCursePower = oldPower;
		}
	}

	@Test
	void aSukunaVesselEnchainsAPlayerWhoAccepts() {
		ServerPlayer bob = game.joinSecondPlayer("PactBob");
		asSukunaVessel(() -> {
			try {
				game.clearChat();
				game.command("/enchain propose PactBob");
				// The proposal reaches the other player's chat and names the host as the one
				// offering.
				assertTrue(game.chatOf(bob).stream().anyMatch(l -> l.startsWith("Dev wants to bind you with a Sukuna enchain.")), game.chatOf(bob).toString());
				// Accepting makes the proposer the vessel and the accepter the holder, and each
				// side records the other as partner.
				game.commandAs(bob, "/enchain accept");
				assertTrue(game.chatOf(bob).contains("Enchain with Dev sealed. You are the holder."), game.chatOf(bob).toString());
				assertEquals(bob.m_20149_(), vars(game.player()).enchainPartner);
				assertTrue(vars(game.player()).enchainAsVessel);
				assertEquals(game.player().m_20149_(), vars(bob).enchainPartner);
				game.command("/enchain status");
				assertTrue(game.chat().contains("Enchain: Vessel (bound) | ACTIVE"), game.chat().toString());
			} finally {
				// The holder releases whatever state the test reached.
				game.commandAs(bob, "/enchain release");
			}
		});
	}

	@Test
	void theBoundVesselCannotReleaseWhileItsHolderIsOnline() {
		ServerPlayer carl = game.joinSecondPlayer("PactCarl");
		asSukunaVessel(() -> {
			game.command("/enchain propose PactCarl");
			game.commandAs(carl, "/enchain accept");
			try {
				game.clearChat();
				// A release by the bound vessel is refused while the holder is online, and the
				// partner stays set.
				game.command("/enchain release");
				assertTrue(game.chat().contains("Only your holder can release this enchain while they are online."), game.chat().toString());
				assertEquals(carl.m_20149_(), vars(game.player()).enchainPartner);
				// A release by the holder clears the partner on both sides at once.
				game.commandAs(carl, "/enchain release");
				assertEquals("", vars(game.player()).enchainPartner);
				assertEquals("", vars(carl).enchainPartner);
			} finally {
				// Runs even after the release above already cleared the enchain; its result is not
				// checked.
				game.commandAs(carl, "/enchain release");
			}
		});
	}

	@Test
	void theBoundVesselTransfersTheEnchainOntoWhatItLooksAt() {
		ServerPlayer gus = game.joinSecondPlayer("PactGus");
		// Here the host qualifies as a vessel through the sukuna_effect rather than through
		// asSukunaVessel.
		game.command("/effect give Dev jujutsucraft:sukuna_effect 600");
		// The transfer rate rule is raised to 100 for this test and set back to 5 in finally; only
		// a SUCCEEDED line is accepted below.
		game.command("/gamerule jjkuSukunaEnchainTransferRate 100");
		try {
			game.command("/enchain propose PactGus");
			game.commandAs(gus, "/enchain accept");
			game.command("/jjkuMirrorTrial");
			game.clearChat();
			game.command("/enchain transfer");
			// the mirror stands ahead; a player who joined for another test and stands where Dev stands is met first
			assertTrue(game.chat().stream().anyMatch(l -> l.startsWith("Transfer SUCCEEDED! You ")), game.chat().toString());
			// After a successful transfer the host has no partner left.
			assertEquals("", vars(game.player()).enchainPartner);
		} finally {
			game.commandAs(gus, "/enchain release");
			game.command("/jjkuMirrorTrial stop");
			game.command("/gamerule jjkuSukunaEnchainTransferRate 5");
			game.command("/effect clear Dev");
		}
	}

	@Test
	void aPlayerWhoHostsNoSukunaCannotOfferAnEnchain() {
		ServerPlayer dan = game.joinSecondPlayer("PactDan");
		game.clearChat();
		game.command("/enchain propose PactDan");
		// Without flag_sukuna the proposal is refused to the host alone, and nothing reaches the
		// intended partner.
		assertTrue(game.chat().contains("Only a Sukuna vessel can offer an enchain (eat a finger / flag_sukuna)."), game.chat().toString());
		assertTrue(game.chatOf(dan).isEmpty(), game.chatOf(dan).toString());
	}

	@Test
	void aSwapVowNobodyOfferedCannotBeAccepted() {
		ServerPlayer fay = game.joinSecondPlayer("PactFay");
		game.clearChat();
		assertEquals(0, game.commandAs(fay, "/jjkuacceptswapvow " + game.player().m_20149_()));
		assertTrue(game.chatOf(fay).contains("That Swap Vow request is invalid or has expired."), game.chatOf(fay).toString());
		assertNull(TodoVowSavedData.get(game.server()).partnerOf(fay.m_20148_()));
	}
}
