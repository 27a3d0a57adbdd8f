package com.fensafen.jujutsucraftaddon.combat;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Black Flash: /jjkurForceBlackFlash puts the player in the zone (Kokusen, mastery, a sure next flash). */
class BlackFlashTest {
	@Test
	void forcingABlackFlashPutsThePlayerInTheZone() {
		StandInGame game = StandInGame.start();
		ServerPlayer player = game.player();
		game.clearChat();
		assertEquals(1, game.command("/jjkurForceBlackFlash Dev"));
		assertTrue(player.m_21023_(JujutsucraftaddonModMobEffects.KOKUSEN_EFFECT.get()));
		assertEquals(3, player.m_21124_(MobEffects.f_19600_).m_19564_());
		assertTrue(KitTestSupport.addon(player).blackflashmastery >= 10.0D);
		assertEquals(100.0D, KitTestSupport.addon(player).BlackFlashBonusChance, 0.001D);
		assertTrue(game.actionBar().contains("✦ BLACK FLASH ✦"), game.actionBar().toString());
		player.m_21195_(JujutsucraftaddonModMobEffects.KOKUSEN_EFFECT.get());
		player.m_21195_(MobEffects.f_19600_);
		player.m_21195_(MobEffects.f_19596_);
		KitTestSupport.addon(player).BlackFlashBonusChance = 0;
	}
}
