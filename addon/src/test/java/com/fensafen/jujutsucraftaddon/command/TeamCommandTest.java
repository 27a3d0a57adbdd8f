/*
 * Drives the team, friend and PvP base commands with the host and a second joined player. Team
 * names and friend numbers are read from the addon's player variables through the capability, and
 * the PvP base from its map variables. Tests that change the host undo it in finally blocks.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Teams, friends and PvP teams: /jjkuCreateTeam, /jjkuInviteTeam, /jjkuTeamJoin, /jjkuLeaveTeam, /jjkuFriend, /jjkuSetPVPBase. */
class TeamCommandTest {
	private final StandInGame game = StandInGame.start();

	private static JujutsucraftaddonModVariables.PlayerVariables vars(Player player) {
		// orElse(null) gives null when the capability is absent, so the assertions would then fail
		// with a NullPointerException.
		return player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
	}

	@Test
	void aPlayerCreatesATeamInvitesAFriendWhoJoinsAndLaterLeaves() {
		ServerPlayer bob = game.joinSecondPlayer("TeamBob");
		game.clearChat();
		try {
			game.command("/jjkuCreateTeam T3Alpha");
			assertEquals("T3Alpha", vars(game.player()).Team);
			game.command("/jjkuInviteTeam TeamBob");
			assertTrue(game.chat().contains("Invited TeamBob to the team T3Alpha."), game.chat().toString());
			// what the [JOIN] button runs
			game.commandAs(bob, "/jjkuTeamJoin T3Alpha");
			assertTrue(game.chatOf(bob).contains("You joined the team T3Alpha."), game.chatOf(bob).toString());
			assertEquals("T3Alpha", vars(bob).Team);
			game.commandAs(bob, "/jjkuLeaveTeam");
			assertTrue(game.chatOf(bob).contains("You left the team T3Alpha."), game.chatOf(bob).toString());
			assertEquals("", vars(bob).Team);
		} finally {
			// The host leaves the team in finally so later tests start him without one.
			game.command("/jjkuLeaveTeam");
		}
	}

	@Test
	void joiningATeamWithoutAnInviteIsRefused() {
		ServerPlayer carl = game.joinSecondPlayer("TeamCarl");
		game.clearChat();
		game.commandAs(carl, "/jjkuTeamJoin T3Gamma");
		// Without an invite the join is refused and the player's team stays empty.
		assertTrue(game.chatOf(carl).contains("You have no invite to the team T3Gamma."), game.chatOf(carl).toString());
		assertEquals("", vars(carl).Team);
	}

	@Test
	void aNewTeamWithinThirtySecondsOfTheLastIsRefused() {
		ServerPlayer dan = game.joinSecondPlayer("TeamDan");
		// the world has been running a moment (game time 0 counts as no team made yet)
		game.tick(1);
		game.commandAs(dan, "/jjkuCreateTeam T3Delta");
		game.commandAs(dan, "/jjkuLeaveTeam");
		game.clearChat();
		// A second team within thirty seconds of the first is refused; the message carries the
		// remaining seconds, so only its start and end are checked.
		game.commandAs(dan, "/jjkuCreateTeam T3Echo");
		assertTrue(game.chatOf(dan).stream().anyMatch(l -> l.startsWith("Wait ") && l.endsWith(" seconds before creating a new team.")), game.chatOf(dan).toString());
		assertEquals("", vars(dan).Team);
	}

	@Test
	void befriendingAPlayerGivesBothTheSameFriendNumber() {
		ServerPlayer erin = game.joinSecondPlayer("TeamErin");
		ServerPlayer host = game.player();
		// The friend number is kept in persistent data as well as in the variables, so both are
		// saved here and restored in finally.
		double oldNum = host.getPersistentData().m_128459_("friend_num");
		game.clearChat();
		try {
			game.command("/jjkuFriend TeamErin");
			assertTrue(game.chat().contains("TeamErin is now your ally."), game.chat().toString());
			assertTrue(game.chatOf(erin).contains("Dev made you their ally."), game.chatOf(erin).toString());
			assertNotEquals(0.0, vars(host).friend_num);
			// Both players end up with the same non-zero friend number, which is what marks them
			// as allies.
			assertEquals(vars(host).friend_num, vars(erin).friend_num);
		} finally {
			host.getPersistentData().m_128347_("friend_num", oldNum);
			vars(host).friend_num = oldNum;
		}
	}

	@Test
	void befriendingAPlayerWhoIsNotOnlineTellsTheSender() {
		game.clearChat();
		game.command("/jjkuFriend TeamNobody");
		// An offline name fails the player argument's lookup, giving its standard "No player was
		// found" message.
		assertTrue(game.chat().contains("No player was found"), game.chat().toString());
	}

	@Test
	void anOperatorSetsTheTeamOneBaseWhereHeStands() {
		ServerPlayer host = game.player();
		double x = host.m_20185_(), y = host.m_20186_(), z = host.m_20189_();
		JujutsucraftaddonModVariables.MapVariables map = JujutsucraftaddonModVariables.MapVariables.get(game.overworld());
		double oldX = map.PVPBase1X, oldY = map.PVPBase1Y, oldZ = map.PVPBase1Z;
		try {
			host.m_6034_(120.5D, 70.0D, -33.5D);
			game.clearChat();
			game.command("/jjkuSetPVPBase Team1");
			// The reply shows whole block coordinates: 120.5 becomes 120 and -33.5 becomes -34,
			// while the map keeps the exact 120.5 and -33.5.
			assertTrue(game.chat().contains("Team1 base set to 120, 70, -34"), game.chat().toString());
			assertEquals(120.5D, map.PVPBase1X);
			assertEquals(-33.5D, map.PVPBase1Z);
		} finally {
			host.m_6034_(x, y, z);
			map.PVPBase1X = oldX;
			map.PVPBase1Y = oldY;
			map.PVPBase1Z = oldZ;
		}
	}
}
