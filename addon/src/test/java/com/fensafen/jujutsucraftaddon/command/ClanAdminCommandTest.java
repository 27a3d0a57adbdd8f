/*
 * Exercises /clanadmin, typed from the console, against a clan that a player founded with /clan,
 * and checks the chat and ClanManager's state. The game comes from StandInGame.start() in a field.
 * An AfterEach step force-deletes every clan whose name starts with C2, the prefix of all clans
 * made here, so that later tests do not meet them.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.clan.ClanData;
import com.fensafen.jujutsucraftaddon.clan.ClanManager;

import java.util.ArrayList;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Clan administration: /clanadmin, typed by an operator; and the operator gate of the commands. */
class ClanAdminCommandTest {
	private final StandInGame game = StandInGame.start();

	@AfterEach
	void removeTheClans() {
		// The loop runs over a copy of getAllClans, so deletions made by forceDeleteClan do not
		// touch the collection being iterated.
		for (ClanData clan : new ArrayList<>(ClanManager.getAllClans()))
			if (clan.getClanName().startsWith("C2"))
				ClanManager.forceDeleteClan(clan.getClanId());
	}

	@Test
	void anOperatorRenamesAPlayersClanAndThenDeletesIt() {
		ServerPlayer bob = game.joinSecondPlayer("AdminBob");
		game.commandAs(bob, "/clan create C2Wolves");
		// The admin commands address a clan by its id, so the id is read back from Bob's
		// membership.
		String clanId = ClanManager.getPlayerClanId(bob.m_20148_());
		game.clearChat();
		game.command("/clanadmin list");
		assertTrue(game.chat().stream().anyMatch(l -> l.contains("[" + clanId + "] C2Wolves")), game.chat().toString());
		game.command("/clanadmin edit " + clanId + " name C2Foxes");
		assertTrue(game.chat().contains("[Clan Admin] Clan name changed to 'C2Foxes'!"), game.chat().toString());
		assertEquals("C2Foxes", ClanManager.getClanById(clanId).getClanName());
		game.command("/clanadmin delete " + clanId);
		assertTrue(game.chat().contains("[Clan Admin] Clan " + clanId + " deleted!"), game.chat().toString());
		assertNull(ClanManager.getClanById(clanId));
		// Deleting the clan also drops Bob's membership, so looking up his clan id gives null.
		assertNull(ClanManager.getPlayerClanId(bob.m_20148_()));
	}

	/** The operator gate, tested once for all commands: an op-only command does not exist for a player who is no operator. */
	@Test
	void aPlayerWhoIsNoOperatorCannotUseClanAdmin() {
		ServerPlayer bob = game.joinSecondPlayer("AdminBob");
		game.command("/clan create C2Bears");
		String clanId = ClanManager.getPlayerClanId(game.player().m_20148_());
		game.clearChat();
		// The clan belongs to the console's player, not Bob, so only the operator gate stands
		// between Bob and the deletion.
		assertEquals(0, game.commandAs(bob, "/clanadmin delete " + clanId));
		assertTrue(game.chatOf(bob).contains("Unknown command"), game.chatOf(bob).toString());
		assertNotNull(ClanManager.getClanById(clanId));
	}
}
