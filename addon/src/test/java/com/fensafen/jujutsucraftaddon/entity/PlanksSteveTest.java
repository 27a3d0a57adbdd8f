package com.fensafen.jujutsucraftaddon.entity;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.SpawnViewerEntityMessage;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Planks Steve, spawned from the Entity Viewer: his combat tick and his death scene read the registered Wood values. */
class PlanksSteveTest {
	@Test
	void aPlanksSteveFromTheEntityViewerTicksAndBeginsItsDeathScene() {
		StandInGame game = StandInGame.start();
		JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new SpawnViewerEntityMessage("jujutsucraftaddon:planks_steve"));
		game.tick(1);
		ServerPlayer player = game.player();
		List<PlanksSteveEntity> steves = game.overworld().m_45976_(PlanksSteveEntity.class, player.m_20191_().m_82400_(8.0D));
		assertEquals(1, steves.size(), game.actionBar().toString());
		PlanksSteveEntity steve = steves.get(0);
		try {
			game.tick(20);
			assertEquals(2000.0D, steve.cursedEnergy(), 1.0E-9D);
			steve.m_6469_(steve.m_269291_().m_269264_(), 1000.0F);
			assertFalse(steve.deathScene().m_128456_());
			assertEquals(List.of(), game.errors().stream().filter(e -> e.contains("PlanksSteve") || e.contains("Wood")).toList());
			assertTrue(steve.m_213877_());
		} finally {
			steve.m_146870_();
			game.tick(1);
		}
	}
}
