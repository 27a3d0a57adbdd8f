package com.fensafen.jujutsucraftaddon.entity;

import com.fensafen.jujutsucraftaddon.client.JobSteps;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Planks Steve, spawned from the Entity Viewer: his combat tick and his death scene read the registered Wood values, and he fights a player who hits him. */
class PlanksSteveTest {
	@Test
	void aPlanksSteveFromTheEntityViewerTicksAndBeginsItsDeathScene() {
		StandInGame game = StandInGame.start();
		PlanksSteveEntity steve = JobSteps.viewerSpawn(game, "jujutsucraftaddon:planks_steve", PlanksSteveEntity.class);
		ServerPlayer dev = game.player();
		// out of his reach: he hunts the nearest player, and the host is shared with the later tests
		dev.m_6034_(0.5D, 64.0D, -200.5D);
		try {
			game.tick(20);
			assertEquals(2000.0D, steve.cursedEnergy(), 1.0E-9D);
			steve.m_6469_(steve.m_269291_().m_269264_(), 1000.0F);
			assertFalse(steve.deathScene().m_128456_());
			assertEquals(List.of(), game.errors().stream().filter(e -> e.contains("PlanksSteve") || e.contains("Wood")).toList());
			assertTrue(steve.m_213877_());
		} finally {
			steve.m_146870_();
			dev.m_6034_(0.5D, 64.0D, 0.5D);
			game.tick(1);
		}
	}

	@Test
	void planksSteveHitByASurvivalPlayerHurtsHim() {
		StandInGame game = StandInGame.start();
		PlanksSteveEntity steve = JobSteps.viewerSpawn(game, "jujutsucraftaddon:planks_steve", PlanksSteveEntity.class);
		ServerPlayer dev = game.player();
		ServerPlayer bob = game.joinSecondPlayer("P27Bob");
		dev.m_6034_(0.5D, 64.0D, -200.5D);
		try {
			game.attack(bob, steve);
			game.tick(60);
			assertTrue(bob.m_21223_() < 20.0F, "Bob's health " + bob.m_21223_());
			assertEquals(List.of(), game.errors().stream().filter(e -> e.contains("PlanksSteve") || e.contains("Wood")).toList());
		} finally {
			steve.m_146870_();
			StandInGame.disconnect(bob, Component.m_237113_("test over"));
			dev.m_6034_(0.5D, 64.0D, 0.5D);
			game.tick(1);
		}
	}
}
