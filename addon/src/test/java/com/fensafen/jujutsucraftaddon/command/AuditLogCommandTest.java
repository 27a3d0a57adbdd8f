/*
 * Checks the audit and CT history commands against the game's chat. A config change sent as a
 * ServerConfigUpdateMessage must reach the admin's chat as a [CFG] line once notify is on. The
 * same entry must be found later by /jjkuaudit search. An unknown category is refused with a list
 * of valid ones. The CT tracker records a player's technique within 20 ticks, /jjkuctlog shows it,
 * and /jjkuctlog clear empties it in CtHistoryStorage.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.network.ServerConfigUpdateMessage;
import com.fensafen.jujutsucraftaddon.util.CtHistoryStorage;

import java.util.Map;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Audit and history logs: /jjkuaudit and /jjkuctlog. */
class AuditLogCommandTest {
	/**
	 * A "section.key" config id. Its value is raised by one and later put back.
	 */
	private static final String BOSS_COUNT = "Event Settings.boss_count";

	private final StandInGame game = StandInGame.start();

	@Test
	void anAdminWatchingTheAuditLogSeesAConfigChangeAndFindsItLater() {
		// Reads the current value so the change is real (old + 1) and can be undone in finally.
		int old = ServerConfigRegistry.getInt(BOSS_COUNT);
		game.command("/jjkuaudit notify on");
		game.clearChat();
		try {
			// what the server config screen sends when its changes are saved
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new ServerConfigUpdateMessage(Map.of(BOSS_COUNT, old + 1)));
			// The notify line must end with the actor (Dev), the action and the changed key.
			assertTrue(game.chat().stream().anyMatch(l -> l.endsWith("[CFG] Dev → CONFIG_UPDATE : 1 changed: " + BOSS_COUNT)), game.chat().toString());
			game.clearChat();
			game.command("/jjkuaudit search boss_count");
			assertTrue(game.chat().stream().anyMatch(l -> l.startsWith("=== JJKU Audit: search=\"boss_count\"")), game.chat().toString());
			assertTrue(game.chat().stream().anyMatch(l -> l.contains("Dev → CONFIG_UPDATE : 1 changed: " + BOSS_COUNT)), game.chat().toString());
		} finally {
			game.command("/jjkuaudit notify off");
			// Sends the old value back through the same packet path. Note that this is itself an
			// audited change.
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new ServerConfigUpdateMessage(Map.of(BOSS_COUNT, old)));
		}
	}

	@Test
	void anUnknownAuditCategoryIsRefusedWithTheValidOnes() {
		game.clearChat();
		game.command("/jjkuaudit category NOPE");
		assertTrue(game.chat().stream().anyMatch(l -> l.startsWith("Unknown category 'NOPE'. Valid: ADMIN, SECURITY")), game.chat().toString());
	}

	@Test
	void theCtHistoryShowsATechniqueAPlayerHeld() {
		game.command("/adminset on");
		try {
			// the tracker samples each player once a second
			game.tick(20);
			game.clearChat();
			game.command("/jjkuctlog Dev");
			assertTrue(game.chat().contains("=== Dev CT History ==="), game.chat().toString());
			// CT 888 comes from /adminset on, and (active) marks the entry the player still holds.
			assertTrue(game.chat().stream().anyMatch(l -> l.contains(" CT 888 [") && l.contains("(active)")), game.chat().toString());
		} finally {
			game.command("/adminset off");
		}
	}

	@Test
	void clearingAPlayersCtHistoryEmptiesIt() {
		ServerPlayer bob = game.joinSecondPlayer("AuditBob");
		try {
			// the player got Okkotsu's technique; the tracker records it within a second
			bob.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null).PlayerCurseTechnique = 5.0D;
			game.tick(20);
			assertFalse(CtHistoryStorage.get(game.overworld()).getHistory(bob.m_20148_()).isEmpty());
			game.clearChat();
			game.command("/jjkuctlog clear AuditBob");
			assertTrue(game.chat().contains("Cleared CT history for AuditBob"), game.chat().toString());
			assertTrue(CtHistoryStorage.get(game.overworld()).getHistory(bob.m_20148_()).isEmpty());
		} finally {
			// an Okkotsu player online keeps a Rika mist at the spawn, which fights back when the host's area moves hit it
			StandInGame.disconnect(bob, Component.m_237113_("test over"));
		}
	}
}
