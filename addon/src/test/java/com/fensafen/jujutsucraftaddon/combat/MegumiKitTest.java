/*
 * Gives the host Megumi's technique (6) before each test, and afterwards resets technique, cursed
 * energy, both Shadow Counter effects, the helmet and health. The counter tests press the counter
 * key with a set amount of energy: 100 leaves 40 and arms the counter, 59 is refused with an
 * action-bar message, and a running cooldown blocks it with nothing spent. The wheel tests put the
 * Mahoraga wheel helmet on, let a second player hit the host, and read the adaptation progress.
 */
package com.fensafen.jujutsucraftaddon.combat;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.util.gamechange.ValueRegistry;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Megumi kit: the Counter key readies Shadow Counter for 60 cursed energy; the next hit is turned back on the attacker. The wheel counts adaptation to a hit. */
class MegumiKitTest {
	/**
	 * Both fields are filled again before each test by megumi(), so each test starts with
	 * technique 6.
	 */
	StandInGame game;
	ServerPlayer player;

	@BeforeEach
	void megumi() {
		game = StandInGame.start();
		player = game.player();
		KitTestSupport.technique(game, 6);
	}

	@AfterEach
	void reset() {
		KitTestSupport.technique(game, 0);
		KitTestSupport.jjc(player).PlayerCursePower = 0;
		player.m_21195_(JujutsucraftaddonModMobEffects.SHADOW_COUNTER.get());
		player.m_21195_(JujutsucraftaddonModMobEffects.SHADOW_COUNTER_CD.get());
		player.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
		player.m_21153_(player.m_21233_());
	}

	/** The host puts the wheel on, Bob hits him with no error: the progress the wheel keeps for that damage (its first slot). */
	private double wheelProgressAfterAHit() {
		game.use("jujutsucraft:mahoraga_wheel_helmet");
		ServerPlayer bob = game.joinSecondPlayer("Bob");
		game.clearChat();
		game.attack(bob, player);
		// No error may be logged during the hit; the progress read below is only checked after
		// that.
		assertEquals(List.of(), game.errors());
		CompoundTag wheel = player.m_6844_(EquipmentSlot.HEAD).m_41784_();
		// DATA1 holds the name of another tag, and the progress is the number stored under that
		// name, so the read takes two lookups.
		return wheel.m_128459_(wheel.m_128461_("DATA1"));
	}

	@Test
	void aHitOnMahoragaCountsAdaptationOnTheWheel() {
		// Technique 16 replaces Megumi's 6 for this test only; both wheel tests expect one damage
		// step, the registry default.
		KitTestSupport.technique(game, 16);
		assertEquals(ValueRegistry.find("mahoraga.adapt.damage_step").def(), wheelProgressAfterAHit(), 0.001D);
	}

	@Test
	void aHitOnMegumiWearingTheWheelCountsAdaptation() {
		assertEquals(ValueRegistry.find("mahoraga.adapt.damage_step").def(), wheelProgressAfterAHit(), 0.001D);
	}

	@Test
	void theCounterKeyTurnsTheNextHitBackOnTheAttacker() {
		KitTestSupport.jjc(player).PlayerCursePower = 100;
		game.key("counter");
		assertTrue(player.m_21023_(JujutsucraftaddonModMobEffects.SHADOW_COUNTER.get()));
		// 100 - 60 = 40: the cost is taken as soon as the key is pressed.
		assertEquals(40.0D, KitTestSupport.jjc(player).PlayerCursePower, 0.001D);
		LivingEntity attacker = KitTestSupport.spawn(game, JujutsucraftaddonModEntities.ADJUCHA.get(), 4, -4);
		try {
			float health = player.m_21223_();
			float attackerHealth = attacker.m_21223_();
			player.m_6469_(attacker.m_269291_().m_269333_(attacker), 4.0F);
			// The 4-point hit is fully blocked while the counter is up.
			assertEquals(health, player.m_21223_(), 0.001F);
			// the counter strikes back with one and a half times the blocked hit (and Megumi's own damage bonuses)
			assertTrue(attackerHealth - attacker.m_21223_() >= 6.0F, "attacker lost " + (attackerHealth - attacker.m_21223_()));
			// One hit uses up the counter and starts its cooldown.
			assertFalse(player.m_21023_(JujutsucraftaddonModMobEffects.SHADOW_COUNTER.get()));
			assertTrue(player.m_21023_(JujutsucraftaddonModMobEffects.SHADOW_COUNTER_CD.get()));
		} finally {
			attacker.m_146870_();
		}
	}

	@Test
	void withoutSixtyCursedEnergyTheCounterIsRefused() {
		KitTestSupport.jjc(player).PlayerCursePower = 59;
		game.clearChat();
		game.key("counter");
		assertFalse(player.m_21023_(JujutsucraftaddonModMobEffects.SHADOW_COUNTER.get()));
		// 59 is one short of the cost of 60, so nothing is spent.
		assertEquals(59.0D, KitTestSupport.jjc(player).PlayerCursePower, 0.001D);
		assertTrue(game.actionBar().contains("Not enough Cursed Energy!"), game.actionBar().toString());
	}

	@Test
	void theCounterWaitsForItsCooldown() {
		KitTestSupport.jjc(player).PlayerCursePower = 100;
		// The 160-tick cooldown is still running when the key is pressed below, so energy stays at
		// 100.
		player.m_7292_(new MobEffectInstance(JujutsucraftaddonModMobEffects.SHADOW_COUNTER_CD.get(), 160, 0));
		game.key("counter");
		assertFalse(player.m_21023_(JujutsucraftaddonModMobEffects.SHADOW_COUNTER.get()));
		assertEquals(100.0D, KitTestSupport.jjc(player).PlayerCursePower, 0.001D);
	}
}
