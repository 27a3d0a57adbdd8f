/*
 * Runs character ability commands in a StandInGame and checks what they leave on one player: mob
 * effects and their numbers, position, persistent-data keys, inventory items and chat lines. Each
 * test gets the game from game() and a named player from target() or operator(). It then types a
 * command, either as that player with commandAs or from the console with command, and asserts on
 * that player's state. Tests that flip a game rule or move the player keep the earlier value and
 * put it back in a finally block, because the joined players and the rules carry over into the
 * other tests.
 */
package com.fensafen.jujutsucraftaddon.command;

import java.util.List;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.award;
import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.base;
import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.game;
import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.gameRule;
import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.operator;
import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.target;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Character abilities and items a player calls up by command. */
class CharacterAbilityCommandTest {

	@Test
	void jjkuHakariDanceStartsTheJackpotOnThePlayer() {
		StandInGame game = game();
		ServerPlayer p = target("J20Hakari");
		// The command is typed by the player, so the JACKPOT effect is looked up on the sender;
		// the test expects m_19557_ to give 200 straight after the call.
		game.commandAs(p, "/jjkuHakariDance");
		MobEffectInstance jackpot = p.m_21124_(JujutsucraftaddonModMobEffects.JACKPOT.get());
		assertNotNull(jackpot);
		assertEquals(200, jackpot.m_19557_());
	}

	@Test
	void jjkuTpTakesAGojoUserToTheLocationThenWaitsForItsCooldown() {
		StandInGame game = game();
		ServerPlayer p = target("J20Gojo");
		// The test relies on PlayerCurseTechnique 2 making this player a Gojo user for jjkuTP.
		base(p).PlayerCurseTechnique = 2;
		// The starting coordinates are kept so the finally block can return the player to them.
		double x = p.m_20185_(), y = p.m_20186_(), z = p.m_20189_();
		try {
			game.commandAs(p, "/jjkuTP Location 10 64 12");
			assertEquals(List.of(10.0, 64.0, 12.0), List.of(p.m_20185_(), p.m_20186_(), p.m_20189_()));
			// A second call straight after the first falls inside the cooldown, so x stays at 10.
			// The last two chat lines are then the Mugen line and its cooldown notice.
			game.commandAs(p, "/jjkuTP Location 30 64 30");
			assertEquals(10.0, p.m_20185_());
			assertEquals(List.of("Mugen", "Mugen on Cooldown"), game.chatOf(p).subList(game.chatOf(p).size() - 2, game.chatOf(p).size()));
		} finally {
			p.m_6021_(x, y, z); // the other tests find the joined players where they joined
		}
	}

	@Test
	void sukunasPossessionFollowsItsGameRule() {
		StandInGame game = game();
		ServerPlayer p = target("J20Sukuna");
		// Possession is switched off first. The value gameRule returns is held in rule and written
		// back in finally.
		boolean rule = gameRule(JujutsucraftaddonModGameRules.JJKU_SUKUNA_POSSESSION_ENABLED, false);
		try {
			// Sent from the console while the rule is off, the command must leave no
			// SUKUNA_SPAWNING effect on the named player.
			game.command("/jjkuSukuna J20Sukuna");
			assertNull(p.m_21124_(JujutsucraftaddonModMobEffects.SUKUNA_SPAWNING.get()));
			gameRule(JujutsucraftaddonModGameRules.JJKU_SUKUNA_POSSESSION_ENABLED, true);
			// Chat is cleared so that game.chat() holds only the confirmation of the second call.
			game.clearChat();
			game.command("/jjkuSukuna J20Sukuna");
			MobEffectInstance spawning = p.m_21124_(JujutsucraftaddonModMobEffects.SUKUNA_SPAWNING.get());
			// With the rule on, the effect is expected with 60 from m_19557_ and 1 from m_19564_.
			assertEquals(60, spawning.m_19557_());
			assertEquals(1, spawning.m_19564_());
			assertEquals(List.of("Sukuna possession applied to J20Sukuna"), game.chat());
		} finally {
			gameRule(JujutsucraftaddonModGameRules.JJKU_SUKUNA_POSSESSION_ENABLED, rule);
		}
	}

	@Test
	void sokaMonaPlaysOnTheNamedPlayerAndSkipEndsItForTheSender() {
		StandInGame game = game();
		ServerPlayer p = operator("J20Soka");
		// The console names the player here, while skip below is typed by that player, so skip
		// acts on the sender's own SOKA_MONA effect.
		game.command("/jjkusokamona J20Soka");
		assertEquals(961, p.m_21124_(JujutsucraftaddonModMobEffects.SOKA_MONA.get()).m_19557_());
		game.commandAs(p, "/jjkusokamona skip");
		assertNull(p.m_21124_(JujutsucraftaddonModMobEffects.SOKA_MONA.get()));
	}

	@Test
	void agitoNeedsTheSpecialGradeAndThenDestroysTheThreeShikigami() {
		StandInGame game = game();
		ServerPlayer p = target("J20Agito");
		// Clearing first leaves chatOf(p) with just the refusal and the success line checked at
		// the end.
		game.clearChat();
		game.commandAs(p, "/jjkuAgito");
		// Without the special-grade advancement the command writes nothing, so the
		// TenShadowsTechnique5 key is still absent.
		assertFalse(p.getPersistentData().m_128441_("TenShadowsTechnique5"));
		award(p, "jujutsucraft:sorcerer_grade_special");
		game.commandAs(p, "/jjkuAgito");
		// After the award, all three keys (5, 9 and 10) read -1.0, matching the chat line that
		// names three destroyed shikigami.
		assertEquals(-1.0, p.getPersistentData().m_128459_("TenShadowsTechnique5"));
		assertEquals(-1.0, p.getPersistentData().m_128459_("TenShadowsTechnique9"));
		assertEquals(-1.0, p.getPersistentData().m_128459_("TenShadowsTechnique10"));
		assertEquals(List.of("You need the Special Grade advancement.",
				"Auto-Made Agito: Great Serpent, Round Deer and Piercing Ox are destroyed."), game.chatOf(p));
	}

	@Test
	void koganeGivesCullingGamePointsOnlyWhileTheCullingGamesAreOn() {
		StandInGame game = game();
		ServerPlayer p = target("J20Kogane");
		// The Culling Games start off so the refusal path runs first; the earlier rule value comes
		// back in finally.
		boolean rule = gameRule(JujutsucraftaddonModGameRules.JJKU_CULLING_GAMES, false);
		try {
			game.clearChat();
			game.commandAs(p, "/jjkuKogane");
			// m_36063_ is asked about a KOGANE_POINTS stack. With the rule off, none is given and
			// the refusal quotes the rule's name and value.
			assertFalse(p.m_150109_().m_36063_(new net.minecraft.world.item.ItemStack(JujutsucraftaddonModItems.KOGANE_POINTS.get())));
			assertEquals(List.of("The Culling Games are off (jjkuCullingGames = false)."), game.chatOf(p));
			gameRule(JujutsucraftaddonModGameRules.JJKU_CULLING_GAMES, true);
			game.commandAs(p, "/jjkuKogane");
			assertTrue(p.m_150109_().m_36063_(new net.minecraft.world.item.ItemStack(JujutsucraftaddonModItems.KOGANE_POINTS.get())));
		} finally {
			gameRule(JujutsucraftaddonModGameRules.JJKU_CULLING_GAMES, rule);
		}
	}

	@Test
	void veilAccessLetsTheNamedPlayerThroughTheSendersVeil() {
		StandInGame game = game();
		ServerPlayer owner = target("J20VeilOwner");
		ServerPlayer guest = target("J20VeilGuest");
		game.clearChat();
		// The owner has no VeilUUID yet, so the first call only reports that there is no veil.
		game.commandAs(owner, "/jjkuVeilAccess J20VeilGuest");
		assertEquals(List.of("You have no veil."), game.chatOf(owner));
		// Once the owner has a VeilUUID, the second call copies that same string into the guest's
		// persistent data.
		owner.getPersistentData().m_128359_("VeilUUID", "J20-veil");
		game.commandAs(owner, "/jjkuVeilAccess J20VeilGuest");
		assertEquals("J20-veil", guest.getPersistentData().m_128461_("VeilUUID"));
		// get(1) is the owner's second line, after the refusal from the first call.
		assertEquals("J20VeilGuest can now pass your veil.", game.chatOf(owner).get(1));
	}

	@Test
	void veilAccessIsOffWithSukunaPvp() {
		StandInGame game = game();
		ServerPlayer owner = target("J20VeilOff");
		ServerPlayer guest = target("J20VeilOffGuest");
		owner.getPersistentData().m_128359_("VeilUUID", "J20-veil-off");
		// With ENABLE_SUKUNA_PVP false, veil access is refused even though the owner has a
		// VeilUUID, so the guest's VeilUUID stays empty.
		boolean rule = gameRule(JujutsucraftaddonModGameRules.ENABLE_SUKUNA_PVP, false);
		try {
			game.clearChat();
			game.commandAs(owner, "/jjkuVeilAccess J20VeilOffGuest");
			assertEquals("", guest.getPersistentData().m_128461_("VeilUUID"));
			assertEquals(List.of("Veil access is disabled (jjkuEnableSukunaPVP = false)."), game.chatOf(owner));
		} finally {
			gameRule(JujutsucraftaddonModGameRules.ENABLE_SUKUNA_PVP, rule);
		}
	}
}
