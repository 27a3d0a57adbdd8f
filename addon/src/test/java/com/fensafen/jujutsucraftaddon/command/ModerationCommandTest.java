/*
 * Runs the ban and mute commands against players who join this test's game. It checks the server's
 * BanRegistry, who is still online, the server output and both chats. Tests that leave a ban or
 * mute in place remove it in a finally block, so a failed assertion does not leave that player
 * blocked.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.moderation.BanRegistry;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Moderation: /jjkuban, /jjkuunban, /jjkumute, /jjkuunmute, and how bans and mutes hold. */
class ModerationCommandTest {
	/**
	 * JUnit makes one instance per test method by default, so each test calls start() through this
	 * field.
	 */
	private final StandInGame game = StandInGame.start();

	private BanRegistry registry() {
		return BanRegistry.get(game.server());
	}

	/**
	 * A player counts as online when the server's player list finds that name.
	 */
	private boolean online(String name) {
		return game.server().m_6846_().m_11255_(name) != null;
	}

	@Test
	void anOperatorBansAPlayerWhoIsKickedAndLaterUnbansHim() {
		ServerPlayer bob = game.joinSecondPlayer("ModBob");
		game.clearChat();
		// A duration of 0 makes the ban permanent, as both the chat reply and the kick reason
		// show.
		game.command("/jjkuban ModBob 0 griefing");
		assertTrue(game.chat().contains("Banned 1 player(s) — permanent"), game.chat().toString());
		assertTrue(registry().isBanned(bob.m_20148_()));
		assertFalse(online("ModBob"));
		assertTrue(game.output().contains("[server] ModBob was disconnected: Banned: griefing (permanent)"), game.output().toString());
		game.command("/jjkuunban ModBob");
		assertTrue(game.chat().contains("Unbanned 1 player(s)"), game.chat().toString());
		assertFalse(registry().isBanned(bob.m_20148_()));
		// Rejoining after the unban must leave him online, which shows the join check reads the
		// registry.
		game.joinSecondPlayer("ModBob");
		assertTrue(online("ModBob"));
	}

	@Test
	void aBannedPlayerWhoJoinsAgainIsKickedAtOnce() {
		ServerPlayer carl = game.joinSecondPlayer("ModCarl");
		try {
			// A non-zero duration of 10 makes the kick reason show time left instead of
			// "permanent".
			game.command("/jjkuban ModCarl 10 spam");
			game.clearChat();
			game.joinSecondPlayer("ModCarl");
			assertFalse(online("ModCarl"));
			// Only the prefix is compared, because the remaining time in the rest of the line
			// changes with the clock.
			assertTrue(game.output().stream().anyMatch(l -> l.startsWith("[server] ModCarl was disconnected: Banned: spam (expires in ")), game.output().toString());
		} finally {
			// Unbans by UUID even when an assertion failed, so the name can join again.
			registry().unban(carl.m_20148_());
		}
	}

	@Test
	void aMutedPlayersChatReachesNobodyUntilHeIsUnmuted() {
		ServerPlayer dan = game.joinSecondPlayer("ModDan");
		try {
			game.command("/jjkumute ModDan 5 flooding");
			assertNotNull(registry().getMute(dan.m_20148_()));
			// he speaks after the mute, not within the same millisecond (the time left is read from the wall clock)
			long mutedAt = registry().getMute(dan.m_20148_()).expiresAtMillis - 5 * 60000L;
			// The mute time is the expiry minus its 5 minutes (5 × 60000 = 300000 ms). The loop
			// spins until the wall clock is past that moment.
			while (System.currentTimeMillis() <= mutedAt)
				Thread.onSpinWait();
			game.clearChat();
			// say returns false when the message is blocked and true when it is broadcast; the
			// muted player gets the time-left notice instead.
			assertFalse(game.say(dan, "hello all"));
			assertTrue(game.chatOf(dan).contains("You are muted for 5 more minute(s)."), game.chatOf(dan).toString());
			assertFalse(game.chat().contains("<ModDan> hello all"), game.chat().toString());
			game.command("/jjkuunmute ModDan");
			assertNull(registry().getMute(dan.m_20148_()));
			assertTrue(game.say(dan, "hello again"));
			assertTrue(game.chat().contains("<ModDan> hello again"), game.chat().toString());
		} finally {
			registry().unmute(dan.m_20148_());
		}
	}
}
