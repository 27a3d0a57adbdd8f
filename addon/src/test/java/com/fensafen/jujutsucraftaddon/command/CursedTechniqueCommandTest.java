/*
 * Covers the operator commands that set a player's cursed technique: jjkuCT with its lowercase
 * alias and its force variant, jjkuCTNum, the three jjkuctslot save slots, the forced CT1 of
 * jjkugamechange, and jjkuApplyCTBase. Each test prepares the player's fields through base(p) and
 * vars(p), sometimes with advancements from award. It runs the command from the console and reads
 * those fields and the chat back. Custom techniques 111 to 122 are gated by grade advancements and
 * a maximum CE, and the tests pin the numbers and messages on both sides of that gate.
 */
package com.fensafen.jujutsucraftaddon.command;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.award;
import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.base;
import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.game;
import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.target;
import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.vars;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** An operator assigns a player's primary cursed technique and CT save slots. */
class CursedTechniqueCommandTest {

	@Test
	void jjkuCTGivesACustomTechniqueToAPlayerWhoMeetsItsGradeAndCe() {
		StandInGame game = game();
		ServerPlayer p = target("J12Zeus");
		// A grade-2 award together with 800 maximum CE is enough for Zeus here.
		award(p, "jujutsucraft:sorcerer_grade_2");
		base(p).PlayerCursePowerMAX = 800;
		game.clearChat();
		game.command("/jjkuCT Zeus J12Zeus");
		// Zeus is written as 111 into both PlayerCurseTechnique and PlayerCurseTechnique2, and
		// success sends no chat to either the player or the console.
		assertEquals(111.0, base(p).PlayerCurseTechnique);
		assertEquals(111.0, base(p).PlayerCurseTechnique2);
		assertEquals("Zeus: Thunderfall Burst", base(p).PlayerSelectCurseTechniqueName);
		assertTrue(game.chatOf(p).isEmpty(), game.chatOf(p).toString());
		assertTrue(game.chat().isEmpty(), game.chat().toString());
	}

	// ---- the unlock policy of custom techniques 111–122 ----

	@Test
	void jjkuCTRefusesAPlayerBelowTheGradeAndCeAndTellsBothWhatIsMissing() {
		StandInGame game = game();
		ServerPlayer p = target("J12Weak");
		try {
			// Starting from technique 5 shows that a refusal leaves the old technique in place.
			base(p).PlayerCurseTechnique = 5;
			// 799.9 appears as 799 against the required 800, so the displayed value is truncated,
			// not rounded, and it still counts as short.
			base(p).PlayerCursePowerMAX = 799.9;
			game.clearChat();
			game.command("/jjkuCT CarrionRequiem J12Weak");
			assertEquals(5.0, base(p).PlayerCurseTechnique);
			assertEquals(List.of("[Bloqueado] Carrion Requiem", " - Grade obrigatoria: Sorcerer Grade 2", " - CE Maximo: 799/800"), game.chatOf(p));
			assertEquals(List.of("CT custom bloqueada para esse jogador (grade/CE maximo insuficiente)."), game.chat());
		} finally {
			// an Okkotsu player online keeps a Rika mist at the spawn, which fights back when the host's area moves hit it
			StandInGame.disconnect(p, Component.m_237113_("test over"));
		}
	}

	@Test
	void gilgameshAlsoNeedsOneOfTheAddonGrades() {
		StandInGame game = game();
		ServerPlayer p = target("J12Gil");
		// Special grade and 1800 CE alone do not unlock Gilgamesh; the refusal names the addon
		// progressions. Awarding grade_ryomen_sage then lets the same command set technique 119.
		award(p, "jujutsucraft:sorcerer_grade_special");
		base(p).PlayerCursePowerMAX = 1800;
		game.clearChat();
		game.command("/jjkuCT Gilgamesh J12Gil");
		assertEquals(List.of("[Bloqueado] Gilgamesh", " - Progressao obrigatoria: Grade Wu / Ryomen Sage / Yin Yang"), game.chatOf(p));
		award(p, "jujutsucraftaddon:grade_ryomen_sage");
		game.command("/jjkuCT Gilgamesh J12Gil");
		assertEquals(119.0, base(p).PlayerCurseTechnique);
	}

	@Test
	void theLowercaseAliasRunsJjkuCTAndKeepsItsOperatorGate() {
		StandInGame game = game();
		ServerPlayer p = target("J12Alias");
		award(p, "jujutsucraft:sorcerer_grade_special");
		base(p).PlayerCursePowerMAX = 1650;
		// The lowercase alias, given a lowercase technique name, sets 120 and the Tengen name just
		// as jjkuCT would.
		game.command("/jjkuct tengen J12Alias");
		assertEquals(120.0, base(p).PlayerCurseTechnique);
		assertEquals("Tengen: Barrier Mode", base(p).PlayerSelectCurseTechniqueName);

		game.clearChat();
		// Typed by the target, who is no operator, the alias returns 0 and is unknown, so
		// technique 120 stays.
		assertEquals(0, game.commandAs(p, "/jjkuct Zeus J12Alias"));
		assertEquals(120.0, base(p).PlayerCurseTechnique);
		assertTrue(game.chatOf(p).get(0).startsWith("Unknown"), game.chatOf(p).toString());
	}

	@Test
	void jjkuCTForceSkipsTheRequirementsAndSacredGetsItsFixedCost() {
		StandInGame game = game();
		ServerPlayer p = target("J12Force");
		// Both flags start true so the test can see jjkuctforce clear them.
		base(p).SecondTechnique = true;
		base(p).PassiveTechnique = true;
		// No grade is awarded and no CE is set, yet force assigns 122, a
		// PlayerSelectCurseTechniqueCost of 180 and a PlayerSelectCurseTechnique of 3, and the
		// command returns 1.
		assertEquals(1, game.command("/jjkuctforce sacred J12Force"));
		assertEquals(122.0, base(p).PlayerCurseTechnique);
		assertFalse(base(p).SecondTechnique);
		assertFalse(base(p).PassiveTechnique);
		assertEquals(180.0, base(p).PlayerSelectCurseTechniqueCost);
		assertEquals(3.0, base(p).PlayerSelectCurseTechnique);
	}

	// ---- jjkuCTNum: the sender's own technique ----

	@Test
	void jjkuCTNumSetsTheSendersOwnTechnique() {
		StandInGame game = game();
		ServerPlayer dev = game.player();
		// The console's own player carries over into other tests, so both technique fields are
		// saved here and restored in finally.
		double ct1 = base(dev).PlayerCurseTechnique, ct2 = base(dev).PlayerCurseTechnique2;
		try {
			game.clearChat();
			// jjkuCTNum names no target; it sets the sender's techniques 1 and 2 to 13.
			game.command("/jjkuCTNum 13");
			assertEquals(13.0, base(dev).PlayerCurseTechnique);
			assertEquals(13.0, base(dev).PlayerCurseTechnique2);
			assertEquals(List.of("Changed Technique"), game.chat());
		} finally {
			base(dev).PlayerCurseTechnique = ct1;
			base(dev).PlayerCurseTechnique2 = ct2;
		}
	}

	// ---- jjkuctslot: the three CT save slots ----

	@Test
	void settingASlotNamesItsTechniqueAndRaisesTheUnlockedCountButNeverLowersIt() {
		StandInGame game = game();
		ServerPlayer p = target("J12Slot");
		game.clearChat();
		// "set 2 5" puts technique 5 in slot 2, names it Okkotsu and raises CTSaveSlots from 0 to
		// 2. Both the player and the console get a line.
		game.command("/jjkuctslot J12Slot set 2 5");
		assertEquals(5.0, vars(p).CTSlot2);
		assertEquals("Okkotsu", vars(p).CTSlot2Name);
		assertEquals(2, vars(p).CTSaveSlots);
		assertEquals(List.of("An admin planted Okkotsu into your CT save slot 2."), game.chatOf(p));
		assertEquals(List.of("[JJKU] Slot 2 on J12Slot set to 5 (Okkotsu)"), game.chat());

		// After unlock 3, setting slot 1 keeps the count at 3 instead of lowering it to 1, and
		// technique 50 gets the plain name "CT 50".
		game.command("/jjkuctslot J12Slot unlock 3");
		game.command("/jjkuctslot J12Slot set 1 50");
		assertEquals(3, vars(p).CTSaveSlots);
		assertEquals("CT 50", vars(p).CTSlot1Name);
	}

	@Test
	void clearingASlotEmptiesItButKeepsItUnlockedAndLoweringTheCountLocksTheRest() {
		StandInGame game = game();
		ServerPlayer p = target("J12Clear");
		game.command("/jjkuctslot J12Clear set 3 2");
		// clear sets the CT to 0 and the name to "None" but leaves CTSaveSlots at 3.
		game.command("/jjkuctslot J12Clear clear 3");
		assertEquals(0.0, vars(p).CTSlot3);
		assertEquals("None", vars(p).CTSlot3Name);
		assertEquals(3, vars(p).CTSaveSlots);

		game.command("/jjkuctslot J12Clear set 2 2");
		// unlock 1 lowers the count from 3 to 1. The listing then shows slots 2 and 3 as locked
		// but still holding their CT and names, while slot 1, never set, shows empty with "—".
		game.command("/jjkuctslot J12Clear unlock 1");
		game.clearChat();
		game.command("/jjkuctslot J12Clear");
		assertEquals(List.of("=== CT Save Slots: J12Clear ===", "Unlocked: 1 / 3",
				"Slot 1: [unlocked]  CT=empty  name=—",
				"Slot 2: [locked]  CT=2 (Gojo)  name=Gojo",
				"Slot 3: [locked]  CT=empty  name=None"), game.chat());
	}

	@Test
	void aSlotOutsideOneToThreeIsRefused() {
		StandInGame game = game();
		ServerPlayer p = target("J12Bound");
		game.clearChat();
		// Slot 4 fails the 1 to 3 bound and CT 1000 is refused too. Both calls return 0,
		// CTSaveSlots stays 0, and the first chat line is the bound error.
		assertEquals(0, game.command("/jjkuctslot J12Bound set 4 5"));
		assertEquals(0, game.command("/jjkuctslot J12Bound set 1 1000"));
		assertEquals(0, vars(p).CTSaveSlots);
		assertEquals("Integer must not be more than 3, found 4", game.chat().get(0));
	}

	// ---- jjkugamechange ct1 / clearct: the forced CT1 ----

	@Test
	void aForcedCt1IsPutBackEveryTickIsSavedAndClearctRemovesIt() throws Exception {
		StandInGame game = game();
		ServerPlayer p = target("J12Force1");
		base(p).PlayerCurseTechnique = 6;
		game.clearChat();
		// The console forces CT1 to 9 for the named player. The player's own value of 6 is what
		// the override has to overwrite.
		game.command("/jjkugamechange ct1 set J12Force1 9");
		assertEquals(List.of("[GameChange] J12Force1 CT1 forced to 9"), game.chat());
		// The override lives in jjku_ct_overrides.json under the server's serverconfig folder, and
		// it must contain the player's UUID as soon as the command returns.
		Path saved = game.server().m_129843_(LevelResource.f_78182_).resolve("serverconfig").resolve("jjku_ct_overrides.json");
		assertTrue(Files.readString(saved).contains(p.m_20148_().toString()));
		game.tick(1);
		assertEquals(9.0, base(p).PlayerCurseTechnique);
		// A hand-made change back to 6 is undone on the next tick while the override stands.
		base(p).PlayerCurseTechnique = 6;
		game.tick(1);
		assertEquals(9.0, base(p).PlayerCurseTechnique);

		// After clearct, a change to 6 survives the tick and the player's UUID is gone from the
		// file.
		game.command("/jjkugamechange clearct J12Force1");
		base(p).PlayerCurseTechnique = 6;
		game.tick(1);
		assertEquals(6.0, base(p).PlayerCurseTechnique);
		assertFalse(Files.readString(saved).contains(p.m_20148_().toString()));
	}

	// ---- jjkuApplyCTBase: rebasing cursed energy ----

	@Test
	void applyCtBaseKeepsTheBonusesAboveTheOldBaseAndClampsCurrentCe() {
		StandInGame game = game();
		ServerPlayer p = target("J12Base");
		// Rebasing from 1000 to 500: Former 1500 keeps its 500 above the old base and becomes
		// 1000, MAX 1800 drops by the same 500 to 1300, and current CE 1700 is clamped down to
		// that new MAX of 1300.
		vars(p).CEFormer = 1000;
		base(p).PlayerCursePowerFormer = 1500;
		base(p).PlayerCursePowerMAX = 1800;
		base(p).PlayerCursePower = 1700;
		game.command("/jjkuApplyCTBase 500 J12Base");
		assertEquals(500.0, vars(p).CEFormer);
		assertEquals(1000.0, base(p).PlayerCursePowerFormer);
		assertEquals(1300.0, base(p).PlayerCursePowerMAX);
		assertEquals(1300.0, base(p).PlayerCursePower);

		// A negative base returns 0 and leaves CEFormer at 500.
		assertEquals(0, game.command("/jjkuApplyCTBase -5 J12Base"));
		assertEquals(500.0, vars(p).CEFormer);
	}
}
