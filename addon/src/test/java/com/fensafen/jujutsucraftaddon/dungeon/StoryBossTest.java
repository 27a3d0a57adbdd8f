package com.fensafen.jujutsucraftaddon.dungeon;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.entity.boss.SukunaHeianBossEntity;
import com.fensafen.jujutsucraftaddon.network.SpawnViewerEntityMessage;

import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Story wind bosses: the Heian Sukuna boss, spawned from the Entity Viewer, breaks the Infinity of the player it hits. */
class StoryBossTest {
	@Test
	void theHeianSukunaBossSpawnedFromTheEntityViewerBreaksInfinity() {
		StandInGame game = StandInGame.start();
		JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new SpawnViewerEntityMessage("jujutsucraftaddon:sukuna_heian_boss"));
		game.tick(1);
		ServerPlayer player = game.player();
		List<SukunaHeianBossEntity> bosses = game.overworld().m_45976_(SukunaHeianBossEntity.class, player.m_20191_().m_82400_(8.0D));
		assertEquals(1, bosses.size(), game.actionBar().toString());
		SukunaHeianBossEntity boss = bosses.get(0);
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
}
