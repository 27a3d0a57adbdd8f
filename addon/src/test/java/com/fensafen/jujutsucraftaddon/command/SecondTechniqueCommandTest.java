/*
 * Covers the commands that store a second cursed technique and switch it on or off. vars holds the
 * permission (SecondAllowed) and the stored technique id (SecondTechnique); base holds the active
 * flag and PlayerCurseTechnique2. Catalog names map to ids: Gojo 2, Okkotsu 5, Kashimo 7 and
 * Smallpox Deity 25. The target player's chat and the sender's chat are checked separately.
 */
package com.fensafen.jujutsucraftaddon.command;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.base;
import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.game;
import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.target;
import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.vars;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** An operator assigns, switches on and off a player's second technique. */
class SecondTechniqueCommandTest {

	@Test
	void jjkuSecondCTGivesAPlayerASecondTechnique() {
		StandInGame game = game();
		ServerPlayer p = target("J13Give");
		game.clearChat();
		// Granting stores the id and the permission together and returns 1.
		assertEquals(1, game.command("/jjkuSecondCT Okkotsu J13Give"));
		assertTrue(vars(p).SecondAllowed);
		assertEquals(5.0, vars(p).SecondTechnique);
		assertEquals(List.of("You received a second technique: Okkotsu"), game.chatOf(p));
		assertEquals(List.of("J13Give now has the second technique Okkotsu (CT 5)"), game.chat());
	}

	@Test
	void removeTakesAwayThePermissionButKeepsTheStoredId() {
		StandInGame game = game();
		ServerPlayer p = target("J13Remove");
		game.command("/jjkuSecondCT Gojo J13Remove");
		game.clearChat();
		// remove clears only the permission; the id 2 stored by the Gojo grant stays in vars.
		game.command("/jjkuSecondCT remove J13Remove");
		assertFalse(vars(p).SecondAllowed);
		assertEquals(2.0, vars(p).SecondTechnique);
		assertEquals(List.of("Your second technique was removed."), game.chatOf(p));
	}

	// ---- jjkuSecondTechnique <Player> <bool>: switching the stored one on and off ----

	@Test
	void switchingOnWithNothingStoredSwitchesOff() {
		StandInGame game = game();
		ServerPlayer p = target("J13Empty");
		game.clearChat();
		// With no id stored (0), asking to switch on leaves both flags false and tells the player
		// why.
		game.command("/jjkuSecondTechnique J13Empty true");
		assertFalse(vars(p).SecondAllowed);
		assertFalse(base(p).SecondTechnique);
		assertEquals(List.of("Nao ha 2a tecnica salva para ativar."), game.chatOf(p));
	}

	@Test
	void switchingOnPutsTheStoredTechniqueIntoTheBaseModAndOffMirrorsThePrimary() {
		StandInGame game = game();
		ServerPlayer p = target("J13Switch");
		base(p).PlayerCurseTechnique = 6;
		// /jjkuCT2 stores the id 7 in vars only; base stays inactive until the switch command
		// runs.
		game.command("/jjkuCT2 Kashimo J13Switch");
		assertEquals(7.0, vars(p).SecondTechnique);
		assertFalse(base(p).SecondTechnique);

		game.clearChat();
		// The all-lowercase command name is accepted the same as the mixed-case one.
		game.command("/jjkusecondtechnique J13Switch true");
		assertTrue(vars(p).SecondAllowed);
		assertTrue(base(p).SecondTechnique);
		assertEquals(7.0, base(p).PlayerCurseTechnique2);
		assertEquals(List.of("2a tecnica ativada: Kashimo"), game.chatOf(p));

		// Switching off copies the primary technique 6 into PlayerCurseTechnique2, while the
		// stored 7 in vars is kept.
		game.command("/jjkuSecondTechnique J13Switch false");
		assertFalse(vars(p).SecondAllowed);
		assertFalse(base(p).SecondTechnique);
		assertEquals(6.0, base(p).PlayerCurseTechnique2);
		assertEquals(7.0, vars(p).SecondTechnique);

		game.clearChat();
		// Without the boolean the command only reports the stored technique and whether it is
		// active.
		game.command("/jjkuSecondTechnique J13Switch");
		assertEquals(List.of("2a tecnica de J13Switch: Kashimo | ativa: false"), game.chat());
	}

	// ---- jjkuCT2: storing one from the technique catalog ----

	@Test
	void storingWhileEnabledGoesStraightToTheBaseMod() {
		StandInGame game = game();
		ServerPlayer p = target("J13Active");
		game.command("/jjkuSecondCT Sukuna J13Active");
		game.command("/jjkuSecondTechnique J13Active true");
		game.clearChat();
		// While the second technique is active, storing a new one writes id 25 into both vars and
		// base, and the player's reply is marked [ativa].
		assertEquals(1, game.command("/jjkuct2 smallpoxdeity J13Active"));
		assertEquals(25.0, vars(p).SecondTechnique);
		assertEquals(25.0, base(p).PlayerCurseTechnique2);
		assertEquals(List.of("2a tecnica salva: Smallpox Deity [ativa]"), game.chatOf(p));
		assertEquals(List.of("2a tecnica de J13Active: Smallpox Deity"), game.chat());
	}

	@Test
	void aLockedCustomTechniqueIsNotStoredAndTheSenderIsTold() {
		StandInGame game = game();
		ServerPlayer p = target("J13Locked");
		game.clearChat();
		// A locked custom technique returns 0; the player gets the reason as their last line and
		// the sender gets a generic failure.
		assertEquals(0, game.command("/jjkuCT2 Sagrado J13Locked"));
		assertEquals(0.0, vars(p).SecondTechnique);
		assertEquals("CT custom bloqueada para esse jogador.", game.chatOf(p).get(game.chatOf(p).size() - 1));
		assertEquals(List.of("Nao foi possivel salvar a 2a tecnica para J13Locked."), game.chat());
	}

	@Test
	void aNameOutsideTheCatalogIsRefused() {
		StandInGame game = game();
		ServerPlayer p = target("J13Unknown");
		game.clearChat();
		// An unknown name fails argument parsing for both commands, so neither runs and the id
		// stays 0.
		assertEquals(0, game.command("/jjkuCT2 Foo J13Unknown"));
		assertEquals(0, game.command("/jjkuSecondCT Foo J13Unknown"));
		assertEquals(0.0, vars(p).SecondTechnique);
		assertEquals("Incorrect argument for command", game.chat().get(0));
	}

	// ---- jjkugamechange ct2: the forced CT2 ----

	@Test
	void aForcedCt2IsPutBackEveryTickUntilCleared() {
		StandInGame game = game();
		ServerPlayer p = target("J13Force2");
		game.clearChat();
		// A forced CT2 is re-applied on the next tick after being overwritten with 1; after clear,
		// the 1 survives the tick.
		game.command("/jjkugamechange ct2 set J13Force2 4");
		assertEquals(List.of("[GameChange] J13Force2 CT2 forced to 4"), game.chat());
		base(p).PlayerCurseTechnique2 = 1;
		game.tick(1);
		assertEquals(4.0, base(p).PlayerCurseTechnique2);

		game.command("/jjkugamechange ct2 clear J13Force2");
		base(p).PlayerCurseTechnique2 = 1;
		game.tick(1);
		assertEquals(1.0, base(p).PlayerCurseTechnique2);
	}
}
