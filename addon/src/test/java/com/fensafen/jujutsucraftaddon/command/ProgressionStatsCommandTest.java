/*
 * Covers the operator commands that change a target player's progression numbers, copying one
 * player's data onto another, the admin player-stats screen, and two commands a player runs on
 * himself. Tests join a target name, preset the variables the outcome depends on, run the command,
 * and compare variables and the exact chat lines of sender and target. The screen tests find an
 * edit box by its label in the screen's widget list and click by position. They rely on the row's
 * ">" and Set buttons following the box at fixed offsets.
 */
package com.fensafen.jujutsucraftaddon.command;

import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.base;
import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.game;
import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.target;
import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.vars;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** An operator edits a player's progression stats. */
class ProgressionStatsCommandTest {

	@Test
	void jjkuSPAddGivesAPlayerSkillPointsAndTellsTheSenderTheBalance() {
		StandInGame game = game();
		ServerPlayer p = target("J14Sp");
		// SP is preset to 10, so adding 50 gives 60, and the sender's reply states that new
		// balance.
		vars(p).sp = 10;
		game.clearChat();
		game.command("/jjkuSPAdd 50 J14Sp");
		assertEquals(60.0, vars(p).sp);
		assertEquals(List.of("SP of J14Sp: 60"), game.chat());
	}

	@Test
	void takingMoreSkillPointsThanThePlayerHasLeavesZero() {
		StandInGame game = game();
		ServerPlayer p = target("J14SpNeg");
		vars(p).sp = 30;
		// 30 − 80 would be −50; the stored SP is held at 0 instead.
		game.command("/jjkuSPAdd -80 J14SpNeg");
		assertEquals(0.0, vars(p).sp);
	}

	@Test
	void eachStatCommandWritesItsOwnVariable() {
		StandInGame game = game();
		ServerPlayer p = target("J14Stats");
		game.command("/jjkuCursedLevel 1234 J14Stats");
		game.command("/jjkuOutput 2.5 J14Stats");
		// jjkuOutput writes Output while jjkuOutput2 writes OutputLevel, so the two values are
		// kept different to tell them apart.
		game.command("/jjkuOutput2 3 J14Stats");
		game.command("/jjkuBlackFlashMastery 12 J14Stats");
		game.command("/jjkuSimpleDomainLevel 4 J14Stats");
		assertEquals(1234.0, vars(p).CursedLevel);
		assertEquals(2.5, vars(p).Output);
		assertEquals(3.0, vars(p).OutputLevel);
		assertEquals(12.0, vars(p).blackflashmastery);
		assertEquals(4.0, vars(p).SimpleDomainLevel);
	}

	@Test
	void blackFlashMasteryForAPlayerWhoIsNotThereTellsTheSender() {
		StandInGame game = game();
		game.clearChat();
		game.command("/jjkuBlackFlashMastery 12 J14Absent");
		assertEquals(List.of("No entity was found"), game.chat());
	}

	@Test
	void anOutputLevelAboveFiveIsRefused() {
		StandInGame game = game();
		ServerPlayer p = target("J14Out");
		game.clearChat();
		// The argument's upper bound is 5.0, so 7 is refused at parsing. The command returns 0,
		// OutputLevel stays 0.0, and the message quotes the bound.
		assertEquals(0, game.command("/jjkuOutput2 7 J14Out"));
		assertEquals(0.0, vars(p).OutputLevel);
		assertEquals("Double must not be more than 5.0, found 7.0", game.chat().get(0));
	}

	@Test
	void professionLevelStoresTheLevelsExperienceAndWarnsWhenThePlayerHasNoProfession() {
		StandInGame game = game();
		ServerPlayer p = target("J14Prof");
		game.clearChat();
		// Level 3 is stored as 900 ProfessionEXP. With no profession set, the name shows as "None"
		// and the sender also gets a note.
		assertEquals(1, game.command("/jjkuProfessionLevel J14Prof 3"));
		assertEquals(900.0, vars(p).ProfessionEXP);
		assertEquals(List.of("✪ Profession Level set: None Lv.3"), game.chatOf(p));
		assertEquals(List.of("Profession level set: None Lv.3 (900 EXP)", "Note: this player has no profession yet — use /jjkuSetProfession first."), game.chat());

		// Levels 6 and 0 both return 0 and leave the 900 EXP in place.
		assertEquals(0, game.command("/jjkuProfessionLevel J14Prof 6"));
		assertEquals(0, game.command("/jjkuProfessionLevel J14Prof 0"));
		assertEquals(900.0, vars(p).ProfessionEXP);
	}

	@Test
	void jjkurCopyCopiesTheTechniqueAndBuildButNotTheRest() {
		StandInGame game = game();
		ServerPlayer from = target("J14From");
		ServerPlayer to = target("J14To");
		// The source gets distinct values, and the target's sp and PlayerCursePowerMAX are preset
		// apart from the source's, so the checks show which fields were copied.
		base(from).PlayerCurseTechnique = 29;
		base(from).PlayerCursePower = 640;
		base(from).PlayerCursePowerMAX = 2000;
		vars(from).Style = 5;
		vars(from).Trait = "Gifted";
		vars(from).awakening.unlockCache = true;
		vars(from).sp = 99;
		vars(to).sp = 7;
		base(to).PlayerCursePowerMAX = 300;
		game.clearChat();
		game.command("/jjkurCopy J14From J14To");
		// Technique, current cursed power, style and trait come from the source, while sp (7) and
		// PlayerCursePowerMAX (300) keep the target's own values.
		assertEquals(29.0, base(to).PlayerCurseTechnique);
		assertEquals(640.0, base(to).PlayerCursePower);
		assertEquals(5.0, vars(to).Style);
		assertEquals("Gifted", vars(to).Trait);
		assertEquals(7.0, vars(to).sp);
		assertEquals(300.0, base(to).PlayerCursePowerMAX);
		assertEquals(List.of("Player data copied from J14From"), game.chatOf(to));
		assertEquals(List.of("Copied data from J14From to J14To"), game.chat());
	}

	@Test
	void theStatsScreenEditsTheChosenPlayer() {
		StandInGame game = game();
		ServerPlayer p = target("J14Screen");
		game.command("/jjkuchangeplayerstats J14Screen");
		// lastScreen names the screen that was opened.
		assertEquals("AdminPlayerStatsScreen", game.lastScreen());
		List<? extends GuiEventListener> parts = game.screen().m_6702_();
		int box = -1;
		// The loop keeps the last matching index; box stays -1 when no box carries the label,
		// which the assert below reports.
		for (int i = 0; i < parts.size(); i++)
			if (parts.get(i) instanceof EditBox e && "Skill points".equals(e.m_6035_().getString()))
				box = i;
		assertTrue(box >= 0, "no Skill points box");
		clickMiddle(game, (AbstractWidget) parts.get(box));
		game.type("42");
		// In the Skill points row the Set button is the very next widget, with no ">" button in
		// between as the CT row has.
		clickMiddle(game, (AbstractWidget) parts.get(box + 1));
		// One tick applies the Set before SP is read.
		game.tick(1);
		assertEquals(42.0, vars(p).sp);
		game.escape();
	}

	@Test
	void theStatsScreenFillsInTheServersCtChoice() {
		StandInGame game = game();
		ServerPlayer p = target("J14ScreenCt");
		try {
			game.command("/jjkuchangeplayerstats J14ScreenCt");
			List<? extends GuiEventListener> parts = game.screen().m_6702_();
			int box = -1;
			for (int i = 0; i < parts.size(); i++)
				if (parts.get(i) instanceof EditBox e && "CT".equals(e.m_6035_().getString()))
					box = i;
			clickMiddle(game, (AbstractWidget) parts.get(box));
			game.type("Ok");
			clickMiddle(game, (AbstractWidget) parts.get(box + 1)); // ">": the server's choice after "Ok"
			// Pressing ">" after typing "Ok" replaces the box text with "Okkotsu", read back from
			// the box.
			assertEquals("Okkotsu", ((EditBox) parts.get(box)).m_94155_());
			clickMiddle(game, (AbstractWidget) parts.get(box + 2)); // Set
			game.tick(1);
			// Okkotsu is stored as technique 5.0.
			assertEquals(5.0, base(p).PlayerCurseTechnique);
			game.escape();
		} finally {
			// an Okkotsu player online keeps a Rika mist at the spawn, which fights back when the host's area moves hit it
			StandInGame.disconnect(p, Component.m_237113_("test over"));
		}
	}

	@Test
	void theBareFormListsTheOnlinePlayersToChooseFrom() {
		StandInGame game = game();
		target("J14Listed");
		// Without a name, the screen offers the online players, so a widget labelled with the
		// joined name must be present.
		game.command("/jjkuchangeplayerstats");
		assertEquals("AdminPlayerStatsScreen", game.lastScreen());
		assertNotNull(game.screen().m_6702_().stream().filter(w -> w instanceof AbstractWidget a && "J14Listed".equals(a.m_6035_().getString())).findFirst().orElse(null));
		game.escape();
	}

	// ---- commands on the sender itself ----

	@Test
	void removeBrokenBrainClearsTheSendersBrokenBrain() {
		StandInGame game = game();
		ServerPlayer dev = game.player();
		// The host's brokenBrain is set to 3 so the command has something to clear to 0.
		dev.getPersistentData().m_128347_("brokenBrain", 3);
		game.command("/jjkuRemoveBrokenBrain");
		assertEquals(0.0, dev.getPersistentData().m_128459_("brokenBrain"));
	}

	@Test
	void anyPlayerMayResetTheirOwnSubrace() {
		StandInGame game = game();
		ServerPlayer p = target("J14Subrace");
		vars(p).Subrace = "Vessel";
		// The target has no operator level, because target() does not op him, so this checks the
		// reset works for an ordinary player on his own Subrace.
		game.commandAs(p, "/jjkuResetSubrace");
		assertEquals("", vars(p).Subrace);
	}

	/**
	 * Clicks each axis at its start plus half its extent, landing in the widget's middle.
	 */
	private static void clickMiddle(StandInGame game, AbstractWidget w) {
		game.click(w.m_252754_() + w.m_5711_() / 2.0, w.m_252907_() + w.m_93694_() / 2.0);
	}
}
