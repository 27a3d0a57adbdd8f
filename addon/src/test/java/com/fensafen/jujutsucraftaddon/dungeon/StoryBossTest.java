package com.fensafen.jujutsucraftaddon.dungeon;

import com.fensafen.jujutsucraftaddon.client.JobSteps;
import com.fensafen.jujutsucraftaddon.entity.boss.AbstractWindBossEntity;
import com.fensafen.jujutsucraftaddon.entity.boss.SukunaHeianBossEntity;
import com.fensafen.jujutsucraftaddon.entity.boss.VoidDevourerBossEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Story wind bosses, spawned from the Entity Viewer: they fight the player through their clips and their domain, and the Heian Sukuna boss breaks the Infinity of the player it hits. */
class StoryBossTest {
	@Test
	void theHeianSukunaBossSpawnedFromTheEntityViewerBreaksInfinity() {
		StandInGame game = StandInGame.start();
		SukunaHeianBossEntity boss = JobSteps.viewerSpawn(game, "jujutsucraftaddon:sukuna_heian_boss", SukunaHeianBossEntity.class);
		ServerPlayer player = game.player();
		try {
			player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.INFINITY_EFFECT.get(), 200, 0));
			float health = player.m_21223_();
			player.m_6469_(boss.m_269291_().m_269333_(boss), 2.0F);
			assertFalse(player.m_21023_(JujutsucraftModMobEffects.INFINITY_EFFECT.get()));
			assertTrue(player.m_21023_(JujutsucraftModMobEffects.NEUTRALIZATION.get()));
			assertEquals(health - 2.0F, player.m_21223_(), 0.001F);
		} finally {
			boss.m_146870_();
			player.m_21153_(player.m_21233_());
			player.m_21195_(JujutsucraftModMobEffects.NEUTRALIZATION.get());
			game.tick(1);
		}
	}

	@Test
	void aWindBossesDomainHurtsAPlayerInIt() {
		StandInGame game = StandInGame.start();
		VoidDevourerBossEntity boss = JobSteps.viewerSpawn(game, "jujutsucraftaddon:void_devourer_boss", VoidDevourerBossEntity.class);
		ServerPlayer player = game.player();
		List<Float> domainHits = new ArrayList<>();
		Consumer<LivingHurtEvent> listener = event -> {
			if (event.getEntity() == player && boss.getPersistentData().m_128471_("DomainAttack"))
				domainHits.add(event.getAmount());
		};
		MinecraftForge.EVENT_BUS.addListener(listener);
		try {
			// at 60% of its health the boss is in its second phase, where it opens its domain
			boss.m_21153_(boss.m_21233_() * 0.6F);
			boss.m_6710_(player);
			for (int i = 0; i < 600 && domainHits.isEmpty(); i++) {
				player.m_21153_(player.m_21233_());
				game.tick(1);
			}
			assertFalse(domainHits.isEmpty());
		} finally {
			MinecraftForge.EVENT_BUS.unregister(listener);
			boss.m_146870_();
			player.m_21153_(player.m_21233_());
			player.m_21195_(JujutsucraftModMobEffects.NEUTRALIZATION.get());
			game.tick(1);
		}
	}

	/** Spawns a wind boss through the Entity Viewer and lets it fight the player for up to 100 ticks; returns the clips it played. */
	private static Set<String> fight(StandInGame game, String id, Class<? extends AbstractWindBossEntity> type) {
		AbstractWindBossEntity boss = JobSteps.viewerSpawn(game, id, type);
		ServerPlayer player = game.player();
		Set<String> clips = new HashSet<>();
		try {
			float health = player.m_21223_();
			boss.m_6710_(player);
			for (int i = 0; i < 100 && player.m_21223_() >= health; i++) {
				game.tick(1);
				clips.add(boss.activeClip());
			}
			assertEquals(List.of(), game.errors().stream().filter(e -> e.contains(type.getSimpleName()) || e.contains(".entity.boss.")).toList());
			assertTrue(player.m_21223_() < health, "clips " + clips);
		} finally {
			boss.m_146870_();
			player.m_21153_(player.m_21233_());
			game.tick(1);
		}
		return clips;
	}

	@Test
	void theHeianSukunaBossFightsThePlayerThroughItsClips() {
		// Its other close moves are the base mod's own skills; the boss's test switch keeps it to its punch string.
		System.setProperty("jjkur.boss.only", "four_arm_combo");
		try {
			Set<String> clips = fight(StandInGame.start(), "jujutsucraftaddon:sukuna_heian_boss", SukunaHeianBossEntity.class);
			assertTrue(clips.contains("jjc_punch_right"), clips.toString());
		} finally {
			System.clearProperty("jjkur.boss.only");
		}
	}

	@Test
	void theVoidDevourerBossFightsThePlayerThroughItsClips() {
		Set<String> clips = fight(StandInGame.start(), "jujutsucraftaddon:void_devourer_boss", VoidDevourerBossEntity.class);
		assertTrue(clips.stream().anyMatch(clip -> !clip.isEmpty()), clips.toString());
	}
}
