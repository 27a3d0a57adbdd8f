/*
 * Runs the team commands as joined players and checks the chat each one gets and the team state
 * left behind. Each test joins its own named players, and its finally block has both leave their
 * teams so later tests find no leftover teams. The first test checks three refusals in turn:
 * inviting with no team, inviting oneself, and inviting a player who already has a team. The
 * second test checks that joining needs the player to leave their current team first.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The team rules of IniviteTeamProcedure and JoinTeamProcedure: who may invite whom, and one team at a time. */
class TeamRulesTest {
	private final StandInGame game = ProcedureSteps.game();

	@Test
	void anInviteNeedsATeamAndAnotherPlayerWhoHasNone() {
		ServerPlayer ann = game.joinSecondPlayer("PtAnn");
		ServerPlayer ben = game.joinSecondPlayer("PtBen");
		try {
			game.commandAs(ann, "/jjkuInviteTeam PtBen");
			assertTrue(game.chatOf(ann).contains("You are not in a team. Create one with /jjkuCreateTeam <name>."), game.chatOf(ann).toString());

			game.tick(1);
			game.commandAs(ann, "/jjkuCreateTeam PtRed");
			game.commandAs(ann, "/jjkuInviteTeam PtAnn");
			assertTrue(game.chatOf(ann).contains("You can't invite yourself!"), game.chatOf(ann).toString());

			game.commandAs(ben, "/jjkuCreateTeam PtBlue");
			game.commandAs(ann, "/jjkuInviteTeam PtBen");
			assertTrue(game.chatOf(ann).contains("PtBen is already in a team."), game.chatOf(ann).toString());
			// The refused invite writes nothing to Ben's jjkuTeamInvite entry.
			assertEquals("", ben.getPersistentData().m_128461_("jjkuTeamInvite"));
		} finally {
			game.commandAs(ann, "/jjkuLeaveTeam");
			game.commandAs(ben, "/jjkuLeaveTeam");
		}
	}

	@Test
	void aPlayerInATeamMustLeaveItBeforeJoiningAnother() {
		ServerPlayer cid = game.joinSecondPlayer("PtCid");
		ServerPlayer dee = game.joinSecondPlayer("PtDee");
		try {
			game.tick(1);
			game.commandAs(cid, "/jjkuCreateTeam PtGreen");
			game.commandAs(dee, "/jjkuCreateTeam PtGold");
			// an invite from before Dee made her own team
			dee.getPersistentData().m_128359_("jjkuTeamInvite", "PtGreen");

			game.commandAs(dee, "/jjkuTeamJoin PtGreen");

			assertTrue(game.chatOf(dee).contains("You are already in the team PtGold. Leave it first with /jjkuLeaveTeam."), game.chatOf(dee).toString());
			// The refused join leaves Dee in her own team.
			assertEquals("PtGold", ProcedureSteps.vars(dee).Team);

			game.commandAs(dee, "/jjkuLeaveTeam");
			// After leaving, the same stored invite is enough to join.
			game.commandAs(dee, "/jjkuTeamJoin PtGreen");
			assertEquals("PtGreen", ProcedureSteps.vars(dee).Team);
		} finally {
			game.commandAs(cid, "/jjkuLeaveTeam");
			game.commandAs(dee, "/jjkuLeaveTeam");
		}
	}
}
