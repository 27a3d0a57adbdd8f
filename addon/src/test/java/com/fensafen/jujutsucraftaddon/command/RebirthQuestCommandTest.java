/*
 * Exercises /jjkur rebirth, its progress and quest subcommands, /jjkuResetQuest and /yujiTest
 * through the PlayerJobSupport helpers. target and operator supply players, vars and base expose
 * the addon's and the base mod's player fields, and award and has give and check named ids. Each
 * test sets fields directly to meet or miss a gate, runs a command and then compares three things:
 * the return value, the stored fields and the chat. The return value carries the result: the level
 * after a successful set or perform, the stored count for get, and 0 on refusal.
 */
package com.fensafen.jujutsucraftaddon.command;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.award;
import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.base;
import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.game;
import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.has;
import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.operator;
import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.target;
import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.vars;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Rebirth levels, rebirth quest progress, the active quest and the Yuji quest stage. */
class RebirthQuestCommandTest {

	@Test
	void settingARebirthLevelGivesItsHealthBonusAndGetReportsIt() {
		StandInGame game = game();
		ServerPlayer p = target("J18Set");
		game.clearChat();
		// set returns the new level as its command result.
		assertEquals(3, game.command("/jjkur rebirth set J18Set 3"));
		assertEquals(3, vars(p).rebirthLevel);
		// Max health tracks the level: 20 at level 0, 30 at level 1 (see the perform test) and 40
		// at level 3.
		assertEquals(40.0, p.m_21051_(Attributes.f_22276_).m_22135_());
		assertEquals(3, game.command("/jjkur rebirth get J18Set"));
		// The sender's chat holds both replies in order, the set confirmation first and then the
		// get report.
		assertEquals(List.of("Set J18Set rebirth to 3", "J18Set is Rebirth Level 3/7"), game.chat());

		game.command("/jjkur rebirth reset J18Set");
		assertEquals(0, vars(p).rebirthLevel);
		assertEquals(20.0, p.m_21051_(Attributes.f_22276_).m_22135_());
	}

	@Test
	void rebirthSevenGivesSpeedAndLeavingItTakesSpeedAway() {
		StandInGame game = game();
		ServerPlayer p = target("J18Special");
		game.command("/jjkur rebirth set J18Special 7");
		// Level 7 adds the first effect and not the second; dropping to 6 removes the first again.
		assertTrue(p.m_21023_(MobEffects.f_19596_));
		assertFalse(p.m_21023_(MobEffects.f_19606_));
		game.command("/jjkur rebirth set J18Special 6");
		assertFalse(p.m_21023_(MobEffects.f_19596_));
	}

	@Test
	void aLevelAboveTheMaximumIsRefused() {
		StandInGame game = game();
		ServerPlayer p = target("J18Max");
		game.clearChat();
		// The level argument is bounded at 7, so parsing fails with the argument parser's own
		// message before the command runs and the level stays 0.
		assertEquals(0, game.command("/jjkur rebirth set J18Max 8"));
		assertEquals(0, vars(p).rebirthLevel);
		assertEquals("Integer must not be more than 7, found 8", game.chat().get(0));
	}

	@Test
	void performIsRefusedWhileARequirementIsMissing() {
		StandInGame game = game();
		ServerPlayer p = target("J18NotYet");
		award(p, "jujutsucraft:sorcerer_grade_special");
		award(p, "jujutsucraft:black_flash");
		// This matches the passing perform test below except that CursedLevel is left unset and sp
		// is 499 instead of 600.
		base(p).PlayerFame = 30000;
		vars(p).sp = 499;
		game.clearChat();
		assertEquals(0, game.command("/jjkur rebirth perform J18NotYet"));
		assertEquals(0, vars(p).rebirthLevel);
		// A refused rebirth must not spend any sp.
		assertEquals(499.0, vars(p).sp);
		assertEquals(List.of("Rebirth failed for J18NotYet (max level or requirements not met)"), game.chat());
	}

	@Test
	void performRebirthsAPlayerWhoMeetsEveryGateAndResetsTheirProgress() {
		StandInGame game = game();
		ServerPlayer p = target("J18Perform");
		award(p, "jujutsucraft:sorcerer_grade_special");
		award(p, "jujutsucraft:black_flash");
		base(p).PlayerFame = 31000;
		vars(p).sp = 600;
		vars(p).CursedLevel = 5000;
		// Progress is stored as a key=count string; a successful rebirth must empty it.
		vars(p).rebirthQuestProgress = "BlackFlash=3";
		game.clearChat();
		assertEquals(1, game.command("/jjkur rebirth perform J18Perform"));
		assertEquals(1, vars(p).rebirthLevel);
		// A successful perform resets sp, CursedLevel, quest progress and fame, and takes back the
		// black_flash id, while the health bonus rises to the level 1 value of 30.
		assertEquals(0.0, vars(p).sp);
		assertEquals(0.0, vars(p).CursedLevel);
		assertEquals("", vars(p).rebirthQuestProgress);
		assertEquals(0.0, base(p).PlayerFame);
		assertFalse(has(p, "jujutsucraft:black_flash"));
		assertEquals(30.0, p.m_21051_(Attributes.f_22276_).m_22135_());
		// The player's banner line is padded, so it is trimmed before comparing.
		assertTrue(game.chatOf(p).stream().anyMatch(l -> l.trim().equals("R E B I R T H   1  /  7")), game.chatOf(p).toString());
		assertEquals(List.of("Forced rebirth for J18Perform"), game.chat());
	}

	@Test
	void aLaterRebirthAlsoNeedsTheBlackFlashesOfTheCycleWhichProgressSetCounts() {
		StandInGame game = game();
		ServerPlayer p = target("J18Second");
		// A second rebirth is gated by special_grade_one instead of sorcerer_grade_special and by
		// a higher fame.
		game.command("/jjkur rebirth set J18Second 1");
		award(p, "jujutsucraftaddon:special_grade_one");
		award(p, "jujutsucraft:black_flash");
		base(p).PlayerFame = 60000;
		vars(p).sp = 1000;
		// The Black Flash count for this cycle comes from the progress counter: 9 is refused, and
		// after it is set to 10 the same perform succeeds.
		game.command("/jjkur rebirth progress set J18Second BlackFlash 9");
		assertEquals(0, game.command("/jjkur rebirth perform J18Second"));
		assertEquals(1, vars(p).rebirthLevel);
		game.command("/jjkur rebirth progress set J18Second BlackFlash 10");
		assertEquals(1, game.command("/jjkur rebirth perform J18Second"));
		assertEquals(2, vars(p).rebirthLevel);
	}

	@Test
	void questProgressIsSetReadAndResetPerKey() {
		StandInGame game = game();
		ServerPlayer p = target("J18Progress");
		game.command("/jjkur rebirth progress set J18Progress BlackFlash 4");
		game.command("/jjkur rebirth progress set J18Progress KillBoss 2");
		game.clearChat();
		// get returns the stored count as the command result, here 4.
		assertEquals(4, game.command("/jjkur rebirth progress get J18Progress BlackFlash"));
		assertEquals(List.of("J18Progress - BlackFlash = 4"), game.chat());
		game.command("/jjkur rebirth progress reset J18Progress");
		// reset clears every key, so KillBoss now reads 0 and the stored string is empty.
		assertEquals(0, game.command("/jjkur rebirth progress get J18Progress KillBoss"));
		assertEquals("", vars(p).rebirthQuestProgress);
	}

	@Test
	void aQuestSetForALevelIsListedAndRemoved() {
		StandInGame game = game();
		try {
			// Quest definitions are per level and not per player, so the finally block removes the
			// level 7 quest again for other tests.
			game.command("/jjkur rebirth setquest 7 J18Trial 12");
			game.clearChat();
			game.command("/jjkur rebirth quests");
			// The listing line shows the level, the quest name and its count: 12 becomes "x12".
			assertTrue(game.chat().contains("  Rebirth 7: J18Trial x12"), game.chat().toString());
			game.command("/jjkur rebirth removequest 7");
			game.clearChat();
			game.command("/jjkur rebirth quests");
			assertFalse(game.chat().stream().anyMatch(l -> l.contains("J18Trial")), game.chat().toString());
		} finally {
			game.command("/jjkur rebirth removequest 7");
		}
	}

	// ---- the active quest and the Yuji quest ----

	@Test
	void anyPlayerMayResetTheirActiveQuest() {
		StandInGame game = game();
		ServerPlayer p = target("J18Quest");
		vars(p).QuestActive = "Exorcise 5 curses";
		vars(p).Description = "Near the school";
		game.clearChat();
		// Issued by the player, so the confirmation lands in their own chat rather than the sender
		// chat.
		game.commandAs(p, "/jjkuResetQuest");
		assertEquals("", vars(p).QuestActive);
		assertEquals("", vars(p).Description);
		assertEquals(List.of("Your active quest was reset."), game.chatOf(p));
	}

	@Test
	void yujiTestStageSetsTheStageTheExtensionAndItadorisTechnique() {
		StandInGame game = game();
		ServerPlayer p = operator("J18Yuji");
		base(p).PlayerCurseTechnique = 6;
		game.clearChat();
		// Stage 5 also turns on InfusedDomain and replaces technique 6 with 21, and the command
		// returns 1.
		assertEquals(1, game.commandAs(p, "/yujiTest stage 5"));
		assertEquals(5.0, vars(p).YujiQuestStage);
		assertTrue(vars(p).InfusedDomain);
		assertEquals(21.0, base(p).PlayerCurseTechnique);
		assertEquals(List.of("Yuji stage set to 5 - all flags synced"), game.chatOf(p));
		// Stage 21 is refused with 0 and the earlier stage 5 stays.
		assertEquals(0, game.commandAs(p, "/yujiTest stage 21"));
		assertEquals(5.0, vars(p).YujiQuestStage);
	}

	@Test
	void yujiTestResetClearsTheBuffTimersButNotTheStage() {
		StandInGame game = game();
		ServerPlayer p = operator("J18YujiReset");
		// max leaves stage 20 and full mastery set; reset must keep both.
		game.commandAs(p, "/yujiTest max");
		// These persistent-data keys are exactly the ones reset is expected to delete.
		p.getPersistentData().m_128405_("jjku_yuji_combo_hits", 4);
		p.getPersistentData().m_128356_("jjku_yuji_flow_until", 1000L);
		game.commandAs(p, "/yujiTest reset");
		assertFalse(p.getPersistentData().m_128441_("jjku_yuji_combo_hits"));
		assertFalse(p.getPersistentData().m_128441_("jjku_yuji_flow_until"));
		assertEquals(20.0, vars(p).YujiQuestStage);
		assertTrue(vars(p).YujiFullMasteryUnlocked);
	}
}
