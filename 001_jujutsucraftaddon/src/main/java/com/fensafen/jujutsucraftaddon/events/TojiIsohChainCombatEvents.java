/*
 * Gives a player extra entity reach while they hold an InvertedSpearChainItem, and changes what
 * happens when something is hit by the inverted spear chain. Each tick, on the side where the
 * level flag f_46443_ is unset, updateReachModifier works out the bonus from the held stack and
 * keeps one modifier with a fixed ID in step with it. On each hurt event from a living attacker
 * holding the chain, the target loses Infinity and gets two short effects.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.item.InvertedSpearChainItem;

import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TojiIsohChainCombatEvents {
	/**
	 * Tolerance for comparing the stored modifier amount with the new one, so tiny floating-point
	 * differences don't cause a remove and re-add every tick.
	 */
	private static final double EPSILON = 0.0001;
	/**
	 * A fixed ID lets each tick find, compare and remove the same modifier instead of stacking new
	 * ones.
	 */
	private static final UUID REACH_MODIFIER_ID = UUID.fromString("15c332b9-8674-42ab-bb8d-f0f6d42f49a1");

	private TojiIsohChainCombatEvents() {
	}

	@SubscribeEvent
	public static void onLivingTick(LivingEvent.LivingTickEvent event) {
		if (!(event.getEntity() instanceof Player player))
			return;
		if (player.m_9236_().f_46443_)
			return;
		updateReachModifier(player);
	}

	@SubscribeEvent
	public static void onLivingHurt(LivingHurtEvent event) {
		LivingEntity target = event.getEntity();
		if (target.m_9236_().f_46443_)
			return;
		var source = event.getSource().m_7639_();
		if (!(source instanceof LivingEntity attacker))
			return;
		if (!attacker.m_21205_().m_150930_(JujutsucraftaddonModItems.INVERTED_SPEAR_CHAIN.get()))
			return;
		// Infinity is removed first. Then CANCEL_CURSED_TECHNIQUE is added for 1 tick and UNSTABLE
		// for 10 ticks, both with the ambient and visible flags false.
		target.m_21195_(JujutsucraftModMobEffects.INFINITY_EFFECT.get());
		target.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get(), 1, 0, false, false));
		target.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.UNSTABLE.get(), 10, 0, false, false));
	}

	private static void updateReachModifier(Player player) {
		AttributeInstance reach = player.m_21051_(ForgeMod.ENTITY_REACH.get());
		if (reach == null)
			return;
		AttributeModifier current = reach.m_22111_(REACH_MODIFIER_ID);
		ItemStack stack = player.m_21205_();
		// The bonus is the item's reach minus 3, never below zero. For example, 5.0 gives 2.0, 2.5
		// gives 0, and any other item gives 0.
		double amount = stack.m_41720_() instanceof InvertedSpearChainItem ? Math.max(0.0, InvertedSpearChainItem.getReachBlocks(stack) - 3.0) : 0.0;
		// If the stored amount has drifted by more than EPSILON (say 2.0 stored, 4.0 wanted), the
		// modifier is removed and current is cleared so the code below adds it again at the new
		// value.
		if (current != null && Math.abs(current.m_22218_() - amount) > EPSILON) {
			reach.m_22120_(REACH_MODIFIER_ID);
			current = null;
		}
		// A zero bonus leaves no modifier behind.
		if (amount <= EPSILON) {
			if (current != null)
				reach.m_22120_(REACH_MODIFIER_ID);
			return;
		}
		// The modifier is added only when none is present, so an unchanged one stays in place.
		if (current == null) {
			reach.m_22118_(new AttributeModifier(REACH_MODIFIER_ID, "Toji chain stage reach", amount, AttributeModifier.Operation.ADDITION));
		}
	}
}
