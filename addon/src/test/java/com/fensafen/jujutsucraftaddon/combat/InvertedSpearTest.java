/*
 * Compares two weapons against an Adjucha that is given 200 ticks of Infinity. The chain must
 * strip the Infinity and leave the cancel-technique and unstable effects while still dealing
 * damage. The Inverted Spear of Heaven only has to deal damage, and the target keeps its Infinity.
 * Both tests put the weapon in the host's hand, attack once and empty the hand in finally.
 */
package com.fensafen.jujutsucraftaddon.combat;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Inverted Spear of Heaven (chain): a hit with it cancels the target's Infinity and technique. */
class InvertedSpearTest {
	@Test
	void aHitWithTheSpearChainCancelsTheTargetsInfinity() {
		StandInGame game = StandInGame.start();
		ServerPlayer player = game.player();
		LivingEntity target = KitTestSupport.spawn(game, JujutsucraftaddonModEntities.ADJUCHA.get(), 2, 3);
		player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(JujutsucraftaddonModItems.INVERTED_SPEAR_CHAIN.get()));
		try {
			// 200 ticks is far longer than the test runs, so if the effect is gone, the hit
			// removed it.
			target.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.INFINITY_EFFECT.get(), 200, 0));
			float health = target.m_21223_();
			game.attack(target);
			assertFalse(target.m_21023_(JujutsucraftModMobEffects.INFINITY_EFFECT.get()));
			assertTrue(target.m_21023_(JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get()));
			assertTrue(target.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get()));
			// The health check shows the hit landed even though the target had Infinity.
			assertTrue(target.m_21223_() < health);
		} finally {
			player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
			target.m_146870_();
		}
	}

	@Test
	void aHitWithTheInvertedSpearOfHeavenLandsAndTheTargetKeepsItsInfinity() {
		StandInGame game = StandInGame.start();
		ServerPlayer player = game.player();
		LivingEntity target = KitTestSupport.spawn(game, JujutsucraftaddonModEntities.ADJUCHA.get(), 2, 3);
		player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(JujutsucraftModItems.INVERTED_SPEAR_OF_HEAVEN.get()));
		try {
			target.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.INFINITY_EFFECT.get(), 200, 0));
			float health = target.m_21223_();
			game.attack(target);
			assertTrue(target.m_21223_() < health);
			// With this weapon the Infinity effect is still there after a hit that landed.
			assertTrue(target.m_21023_(JujutsucraftModMobEffects.INFINITY_EFFECT.get()));
		} finally {
			player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
			target.m_146870_();
		}
	}
}
