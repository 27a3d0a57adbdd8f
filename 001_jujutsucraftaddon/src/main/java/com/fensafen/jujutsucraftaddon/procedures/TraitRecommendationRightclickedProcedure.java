package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.util.TraitRerollHelper;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Use the Trait Recommendation item to reroll your trait.
 * Server-only: picks a random trait, applies it to the player and consumes
 * one Trait Recommendation from the hand that holds it. The reroll logic lives in
 * {@link com.fensafen.jujutsucraftaddon.util.TraitRerollHelper}.
 */
public class TraitRecommendationRightclickedProcedure {
	public static void execute(Entity entity) {
		if (!(entity instanceof Player player))
			return;
		if (player.level().isClientSide())
			return;

		// The trait is applied before the item is consumed. Only the server reaches this point.
		String newTrait = TraitRerollHelper.pickRandomTrait();
		TraitRerollHelper.applyTraitReroll(player, newTrait);

		// Always true for a Player. One recommendation is taken from the hand that holds it, the
		// main hand first, as the main hand's use comes first.
		if (entity instanceof LivingEntity le) {
			ItemStack held = le.getMainHandItem();
			if (!held.is(JujutsucraftaddonModItems.TRAIT_RECOMMENDATION.get()))
				held = le.getOffhandItem();
			if (held.is(JujutsucraftaddonModItems.TRAIT_RECOMMENDATION.get()))
				held.shrink(1);
		}
	}
}
