package com.fensafen.jujutsucraftaddon.systems;

import static com.fensafen.jujutsucraftaddon.systems.Sys.*;
import static org.junit.jupiter.api.Assertions.*;

import com.fensafen.jujutsucraftaddon.clan.ClanData;
import com.fensafen.jujutsucraftaddon.clan.ClanManager;
import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.events.JjkuEventManager;
import com.fensafen.jujutsucraftaddon.network.ClanActionPacket;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInGame;

/** Timed server events (JjkuEventManager). */
class ServerEventTest {
	private final StandInGame game = StandInGame.start();

	@AfterEach
	void endTheEvent() {
		if (JjkuEventManager.isActive() || JjkuEventManager.isCountdownActive())
			game.command("/jjkuevent end");
	}

	@Test
	void theCullingGamesCountKillsAndEndAfterTheirDurationNamingTheWinner() {
		ServerPlayer killer = game.joinSecondPlayer("E24Killer");
		ServerPlayer victim = game.joinSecondPlayer("E24Victim");
		int minutes = ServerConfigRegistry.getInt("Event Settings.culling_duration_min");
		ServerConfigRegistry.set("Event Settings.culling_duration_min", 1);
		try {
			game.clearChat();
			game.command("/jjkuevent culling_games");
			assertEquals(JjkuEventManager.EventType.CULLING_GAMES, JjkuEventManager.current());
			victim.m_6469_(killer.m_269291_().m_269075_(killer), 1000);
			game.respawn(victim);
			assertTrue(game.chat().contains("\u2620 E24Killer scored a kill! (1)"), game.chat().toString());
			game.tick(1199);
			assertTrue(JjkuEventManager.isActive());
			game.tick(1);
		} finally {
			ServerConfigRegistry.set("Event Settings.culling_duration_min", minutes);
		}
		assertFalse(JjkuEventManager.isActive());
		assertTrue(game.chat().contains("\u2620 WINNER: E24Killer with 1 kill!"), game.chat().toString());
		assertTrue(game.chat().contains("\u25fc Event ENDED \u2014 all rules restored. (CULLING_GAMES)"), game.chat().toString());
	}

	@Test
	void duringAClanWarOnlyPlayersOfOtherClansHurtEachOther() {
		ServerPlayer a = game.joinSecondPlayer("E24Ally");
		ServerPlayer b = game.joinSecondPlayer("E24Mate");
		ServerPlayer c = game.joinSecondPlayer("E24Rival");
		sendFrom(a, new ClanActionPacket(ClanActionPacket.CREATE, "E24War", ""));
		ClanData clan = ClanManager.getPlayerClan(a.m_20148_());
		try {
			clan.setFriendlyFire(true);
			ClanManager.invitePlayer(clan.getClanId(), a.m_20148_(), b.m_20148_());
			ClanManager.acceptInvite(clan.getClanId(), b.m_20148_(), "E24Mate");
			game.command("/jjkuevent clan_war");
			assertFalse(game.attack(a, b));
			assertTrue(game.attack(c, b));
		} finally {
			ClanManager.forceDeleteClan(clan.getClanId());
		}
	}
}
