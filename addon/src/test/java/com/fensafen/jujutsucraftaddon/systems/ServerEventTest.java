/*
 * Starts timed events with /jjkuevent and checks three of them. Culling games must count kills and
 * name a winner at the end. In a clan war only players of different clans may hurt each other, and
 * a boss event must raise a boss from a pool of config flags. Config values and clans the tests
 * change are restored in finally, and the hook ends any event still running or counting down.
 */
package com.fensafen.jujutsucraftaddon.systems;

import static com.fensafen.jujutsucraftaddon.systems.Sys.*;
import static org.junit.jupiter.api.Assertions.*;

import com.fensafen.jujutsucraftaddon.clan.ClanData;
import com.fensafen.jujutsucraftaddon.clan.ClanManager;
import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.events.JjkuEventManager;
import com.fensafen.jujutsucraftaddon.network.ClanActionPacket;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import java.util.List;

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
		// The duration is set to 1 minute and restored in finally; clearing chat next keeps older
		// lines out of the checks.
		int minutes = ServerConfigRegistry.getInt("Event Settings.culling_duration_min");
		ServerConfigRegistry.set("Event Settings.culling_duration_min", 1);
		try {
			game.clearChat();
			game.command("/jjkuevent culling_games");
			assertEquals(JjkuEventManager.EventType.CULLING_GAMES, JjkuEventManager.current());
			victim.m_6469_(killer.m_269291_().m_269075_(killer), 1000);
			game.respawn(victim);
			assertTrue(game.chat().contains("\u2620 E24Killer scored a kill! (1)"), game.chat().toString());
			// 1 minute is 1200 ticks: after 1199 the event still runs, and the 1200th tick ends
			// it.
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
			// Friendly fire is on, yet during the war a still cannot hurt clanmate b, while c, in
			// no clan, can.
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

	@Test
	void theBossEventRaisesABaseModBossFromItsPool() {
		String[] pool = {"jogo", "mahito", "hanami", "sukuna", "gojo", "kashimo", "yorozu", "shadow_progeny"};
		boolean[] was = new boolean[pool.length];
		for (int i = 0; i < pool.length; i++) {
			was[i] = ServerConfigRegistry.getBool("Event Settings.boss_" + pool[i]);
			// Only yorozu is left on, so the pool has a single possible boss; each flag's old
			// value is kept in was.
			ServerConfigRegistry.set("Event Settings.boss_" + pool[i], pool[i].equals("yorozu"));
		}
		// Starts empty so that finally's discard loop has a list even if the command throws.
		List<LivingEntity> bosses = List.of();
		try {
			game.command("/jjkuevent boss");
			// Only a box grown by 6 blocks around the first player is searched, so the boss must
			// appear near that player.
			bosses = game.overworld().m_6443_(LivingEntity.class, game.player().m_20191_().m_82400_(6.0D),
					e -> e.m_6095_() == JujutsucraftModEntities.YOROZU.get());
			assertEquals(1, bosses.size(), game.chat().toString());
			// Amplifier 2 of effect f_19600_ is level III.
			assertEquals(2, bosses.get(0).m_21124_(MobEffects.f_19600_).m_19564_());
		} finally {
			for (int i = 0; i < pool.length; i++)
				ServerConfigRegistry.set("Event Settings.boss_" + pool[i], was[i]);
			bosses.forEach(LivingEntity::m_146870_);
		}
	}
}
