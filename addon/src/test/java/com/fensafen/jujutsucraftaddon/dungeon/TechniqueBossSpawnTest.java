package com.fensafen.jujutsucraftaddon.dungeon;

import com.fensafen.jujutsucraftaddon.NoNaturalBosses;
import com.fensafen.jujutsucraftaddon.client.JobSteps;
import com.fensafen.jujutsucraftaddon.entity.DarknessBossEntity;
import com.fensafen.jujutsucraftaddon.entity.SpecialGradeTechniqueBossEntity;
import com.fensafen.jujutsucraftaddon.entity.TengenBossEntity;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Special-grade technique bosses: the server's spawn attempt (CustomTechniqueBossSpawnEvents) puts one near a player, at most one per area; one spawned from the Entity Viewer fights. */
class TechniqueBossSpawnTest {
	/** Runs ticks up to the next spawn attempt (every 300 server ticks) and that tick with a level random that always rolls low. */
	static void runSpawnAttempt(StandInGame game) {
		while (game.server().m_129921_() % 300 != 0)
			game.tick(1);
		ServerLevel level = game.overworld();
		RandomSource random = level.f_46441_;
		level.f_46441_ = new RandomSource() {
		};
		NoNaturalBosses.naturalSpawns = true;
		try {
			game.tick(1);
		} finally {
			level.f_46441_ = random;
			NoNaturalBosses.naturalSpawns = false;
		}
	}

	static List<SpecialGradeTechniqueBossEntity> bossesAround(StandInGame game) {
		return game.overworld().m_6443_(SpecialGradeTechniqueBossEntity.class, null, e -> true);
	}

	/** The distance from the boss to the nearest player (the one it was placed for). */
	static double nearestPlayer(StandInGame game, SpecialGradeTechniqueBossEntity boss) {
		double best = Double.MAX_VALUE;
		for (ServerPlayer p : game.overworld().m_6907_())
			best = Math.min(best, Math.sqrt(boss.m_20280_(p)));
		return best;
	}

	@Test
	void aSpawnAttemptPutsOneSpecialGradeBossFarFromThePlayerAndNoSecond() {
		StandInGame game = StandInGame.start();
		for (SpecialGradeTechniqueBossEntity old : bossesAround(game))
			old.m_146870_();
		game.tick(1);
		// every player stands at the spawn (wherever other tests left them), so the nearest one is the one the boss was placed for
		List<ServerPlayer> players = game.overworld().m_6907_();
		List<Vec3> places = players.stream().map(ServerPlayer::m_20182_).toList();
		players.forEach(p -> p.m_6034_(0.5D, 64.0D, 0.5D));
		try {
			runSpawnAttempt(game);
			List<SpecialGradeTechniqueBossEntity> bosses = bossesAround(game);
			assertEquals(1, bosses.size());
			SpecialGradeTechniqueBossEntity boss = bosses.get(0);
			assertInstanceOf(DarknessBossEntity.class, boss);
			double distance = nearestPlayer(game, boss);
			assertTrue(distance >= 47.0D && distance <= 89.0D, "distance " + distance);
			// it stays where it was placed and drops the player it took for target while the next attempt comes
			boss.m_21557_(true);
			boss.m_6710_(null);
			// the area already holds a boss: the next attempt adds none
			runSpawnAttempt(game);
			assertEquals(1, bossesAround(game).size());
		} finally {
			for (SpecialGradeTechniqueBossEntity boss : bossesAround(game))
				boss.m_146870_();
			game.tick(1);
			for (int i = 0; i < players.size(); i++)
				players.get(i).m_6034_(places.get(i).f_82479_, places.get(i).f_82480_, places.get(i).f_82481_);
		}
	}

	@Test
	void aTengenBossFromTheEntityViewerClosesInOnItsTargetAndHitsIt() {
		StandInGame game = StandInGame.start();
		ServerPlayer player = game.player();
		TengenBossEntity boss = JobSteps.viewerSpawn(game, "jujutsucraftaddon:tengen_boss", TengenBossEntity.class);
		try {
			// its only damage is melee at 1.2 blocks; the domain and technique casts are kept out
			boss.getPersistentData().m_128405_("jjkuBossDomainCooldown", 900);
			boss.getPersistentData().m_128405_("jjkuBossSkillCooldown", 900);
			boss.m_6034_(player.m_20185_() + 6.0D, player.m_20186_(), player.m_20189_());
			game.tick(1);
			LivingEntity target = boss.m_5448_();
			float health = target.m_21223_();
			for (int i = 0; i < 60 && target.m_21223_() >= health; i++)
				game.tick(1);
			assertTrue(target.m_21223_() < health, "distance " + boss.m_20270_(target));
		} finally {
			boss.m_146870_();
			game.overworld().m_6907_().forEach(p -> p.m_21153_(p.m_21233_()));
			game.tick(1);
		}
	}
}
