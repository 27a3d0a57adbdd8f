/*
 * Checks the server-wide soundtrack game rules and one player's own BGM variable, which the music
 * commands change. Each test saves the current values first and writes them back in finally, so
 * the overworld rules and the player's capability end as they began.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.world.level.GameRules;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Music toggles: /jjkumobOST, /jjkuostplayer, /jjkuBGM. */
class MusicCommandTest {
	private final StandInGame game = StandInGame.start();

	/**
	 * Reads a boolean rule from the overworld's game rules.
	 */
	private boolean rule(GameRules.Key<GameRules.BooleanValue> key) {
		return game.overworld().m_46469_().m_46207_(key);
	}

	@Test
	void anOperatorTurnsOffTheMobAndPlayerSoundtracks() {
		boolean mob = rule(JujutsucraftaddonModGameRules.JJKU_MOB_OSTS);
		boolean player = rule(JujutsucraftaddonModGameRules.JJKU_OST_PLAYER);
		try {
			game.clearChat();
			// Explicit false arguments set both rules whatever their current state, and each
			// command confirms in chat.
			game.command("/jjkumobOST false");
			game.command("/jjkuostplayer false");
			assertTrue(game.chat().contains("JJKU Mob OST disabled."), game.chat().toString());
			assertTrue(game.chat().contains("JJKU OST Player disabled."), game.chat().toString());
			assertFalse(rule(JujutsucraftaddonModGameRules.JJKU_MOB_OSTS));
			assertFalse(rule(JujutsucraftaddonModGameRules.JJKU_OST_PLAYER));
		} finally {
			// Concatenating the saved boolean gives "true" or "false", restoring the rule through
			// the same command.
			game.command("/jjkumobOST " + mob);
			game.command("/jjkuostplayer " + player);
		}
	}

	@Test
	void theBareCommandFlipsTheSoundtrackRule() {
		boolean mob = rule(JujutsucraftaddonModGameRules.JJKU_MOB_OSTS);
		try {
			// With no argument the command inverts the rule, so two calls bring it back to the
			// saved value.
			game.command("/jjkumobOST");
			assertEquals(!mob, rule(JujutsucraftaddonModGameRules.JJKU_MOB_OSTS));
			game.command("/jjkumobOST");
			assertEquals(mob, rule(JujutsucraftaddonModGameRules.JJKU_MOB_OSTS));
		} finally {
			game.command("/jjkumobOST " + mob);
		}
	}

	@Test
	void aPlayerSwitchesHisOwnBackgroundMusicOffAndOn() {
		JujutsucraftaddonModVariables.PlayerVariables vars = game.player().getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
		boolean old = vars.BGM;
		try {
			vars.BGM = false;
			game.clearChat();
			// The command flips BGM: the first call, from false, reports "Disabled BGM" and leaves
			// true; the second reports "Enabled BGM" and leaves false.
			game.command("/jjkuBGM");
			assertTrue(game.chat().contains("Disabled BGM"), game.chat().toString());
			assertTrue(vars.BGM);
			game.command("/jjkuBGM");
			assertTrue(game.chat().contains("Enabled BGM"), game.chat().toString());
			assertFalse(vars.BGM);
		} finally {
			vars.BGM = old;
		}
	}
}
