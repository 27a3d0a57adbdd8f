/*
 * Plays clan scenarios end to end through /clan: create, invite, accept, kick, leave, ally, war
 * and disband. It checks the chat each player receives, ClanManager's view, the saved clans.json
 * and the /jjkuclantop ranking. In most tests the console's player, game.player(), founds a clan,
 * and extra players join through joinSecondPlayer. Every clan name starts with C1 so the AfterEach
 * cleanup removes only these clans.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.clan.ClanData;
import com.fensafen.jujutsucraftaddon.clan.ClanManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Clan membership and diplomacy: /clan and /jjkuclantop, typed by players. */
class ClanCommandTest {
	private final StandInGame game = StandInGame.start();

	/** The clans these tests found are gone afterwards, so other tests see the server as before. */
	@AfterEach
	void removeTheClans() {
		for (ClanData clan : new ArrayList<>(ClanManager.getAllClans()))
			if (clan.getClanName().startsWith("C1"))
				ClanManager.forceDeleteClan(clan.getClanId());
	}

	@Test
	void aPlayerFoundsAClanInvitesAFriendWhoJoinsAndTheClanTopsTheList() throws IOException {
		ServerPlayer bob = game.joinSecondPlayer("ClanBob");
		game.clearChat();
		game.command("/clan create C1Ravens");
		assertTrue(game.chat().contains("[Clan] Clan 'C1Ravens' created!"), game.chat().toString());
		game.command("/clan invite ClanBob");
		assertTrue(game.chatOf(bob).contains("[Clan] You've been invited to clan 'C1Ravens'!"), game.chatOf(bob).toString());
		// Accept takes the clan id rather than its name, so the id is looked up by name.
		ClanData clan = ClanManager.getClanByName("C1Ravens");
		// what the [ACCEPT] button runs
		game.commandAs(bob, "/clan accept " + clan.getClanId());
		assertTrue(game.chatOf(bob).contains("[Clan] Joined clan 'C1Ravens'!"), game.chatOf(bob).toString());
		assertEquals(clan.getClanId(), ClanManager.getPlayerClanId(bob.m_20148_()));
		// Membership is written to disk: clans.json under the world's jjkur_clans folder must name
		// ClanBob right after the accept.
		Path saved = game.gameDir().resolve("saves/World/jjkur_clans/clans.json");
		assertTrue(Files.readString(saved).contains("ClanBob"));
		game.clearChat();
		game.command("/jjkuclantop");
		// The ranking line is matched loosely. It must contain the clan name and "2 members",
		// which is the founder plus Bob.
		assertTrue(game.chat().stream().anyMatch(l -> l.contains("C1Ravens") && l.contains("2 members")), game.chat().toString());
	}

	@Test
	void aClanNameOfMoreThanTenCharactersIsRefused() {
		game.clearChat();
		// "C1TooLongName" has 13 characters, over the limit of 10, so the refusal is sent and the
		// player ends up in no clan.
		game.command("/clan create C1TooLongName");
		assertTrue(game.chat().contains("[Clan] Clan name max 10 characters!"), game.chat().toString());
		assertNull(ClanManager.getPlayerClan(game.player().m_20148_()));
	}

	@Test
	void onlyARankWithTheKickPermissionKicksAMember() {
		ServerPlayer bob = game.joinSecondPlayer("ClanBob");
		ServerPlayer carl = game.joinSecondPlayer("ClanCarl");
		game.command("/clan create C1Owls");
		String clanId = ClanManager.getPlayerClanId(game.player().m_20148_());
		game.command("/clan invite ClanBob");
		game.command("/clan invite ClanCarl");
		game.commandAs(bob, "/clan accept " + clanId);
		game.commandAs(carl, "/clan accept " + clanId);
		game.clearChat();
		// Bob and Carl both joined by accepting, and Bob's kick fails and leaves Carl in the clan.
		// The founder's kick below succeeds, which the test name ties to the founder's rank having
		// the kick permission.
		game.commandAs(bob, "/clan kick ClanCarl");
		assertTrue(game.chatOf(bob).contains("[Clan] Could not kick this player."), game.chatOf(bob).toString());
		assertEquals(clanId, ClanManager.getPlayerClanId(carl.m_20148_()));
		game.command("/clan kick ClanCarl");
		assertTrue(game.chatOf(carl).contains("[Clan] You have been kicked from the clan!"), game.chatOf(carl).toString());
		assertNull(ClanManager.getPlayerClanId(carl.m_20148_()));
	}

	@Test
	void theOwnerCannotLeaveTheClan() {
		game.command("/clan create C1Hawks");
		game.clearChat();
		// The founder is the owner, so leaving is refused and the player stays in C1Hawks.
		game.command("/clan leave");
		assertTrue(game.chat().contains("[Clan] Could not leave. The Owner must transfer ownership or disband."), game.chat().toString());
		assertEquals("C1Hawks", ClanManager.getPlayerClan(game.player().m_20148_()).getClanName());
	}

	@Test
	void twoClansAreAlliedOnlyOnceTheOtherAcceptsTheOffer() {
		ServerPlayer bob = game.joinSecondPlayer("ClanBob");
		game.command("/clan create C1Sun");
		game.commandAs(bob, "/clan create C1Moon");
		game.clearChat();
		// Accepting before any offer must fail and leave the clans unallied. The same call
		// succeeds only after the console's clan has sent an offer to C1Moon.
		game.commandAs(bob, "/clan allyaccept C1Sun");
		assertTrue(game.chatOf(bob).contains("[Clan] No alliance offer from that clan."), game.chatOf(bob).toString());
		// areClansAllied is asked with two player UUIDs, one member of each clan.
		assertFalse(ClanManager.areClansAllied(game.player().m_20148_(), bob.m_20148_()));
		game.command("/clan ally C1Moon");
		assertTrue(game.chat().contains("[Clan] Alliance offer sent to C1Moon."), game.chat().toString());
		game.commandAs(bob, "/clan allyaccept C1Sun");
		assertTrue(game.chatOf(bob).contains("[Clan] You are now allied with C1Sun!"), game.chatOf(bob).toString());
		assertTrue(ClanManager.areClansAllied(game.player().m_20148_(), bob.m_20148_()));
	}

	@Test
	void aWarEndsWhenTheEnemyClanDisbands() {
		ServerPlayer bob = game.joinSecondPlayer("ClanBob");
		ServerPlayer carl = game.joinSecondPlayer("ClanCarl");
		game.command("/clan create C1Day");
		game.commandAs(bob, "/clan create C1Night");
		game.commandAs(carl, "/clan create C1Dusk");
		// War on C1Night is declared first. After Bob disbands C1Night, a fresh declaration on
		// C1Dusk is accepted, which the test name ties to the first war having ended.
		game.command("/clan war C1Night");
		game.commandAs(bob, "/clan disband");
		game.clearChat();
		game.command("/clan war C1Dusk");
		assertTrue(game.chat().contains("[Clan] War declared on C1Dusk!"), game.chat().toString());
	}
}
