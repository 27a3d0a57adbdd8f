/*
 * Defines an epic item that stacks to 64 and has one translated tooltip line. On right-click the
 * player is handed to TraitRecommendationRightclickedProcedure in the server world.
 */
package com.fensafen.jujutsucraftaddon.item;

import com.fensafen.jujutsucraftaddon.procedures.TraitRecommendationRightclickedProcedure;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class TraitRecommendationItem extends Item {
	public TraitRecommendationItem() {
		// Stacks to 64 and shows as epic rarity.
		super(new Item.Properties().m_41487_(64).m_41497_(Rarity.EPIC));
	}

	@Override
	public void m_7373_(ItemStack itemstack, Level level, List<Component> list, TooltipFlag flag) {
		super.m_7373_(itemstack, level, list, flag);
		// The tooltip is the base lines plus this one description key.
		list.add(Component.m_237115_("item.jujutsucraftaddon.trait_recommendation.description_0"));
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level world, Player entity, InteractionHand hand) {
		// The procedure receives the player. It runs only off the client.
		if (!world.m_5776_())
			TraitRecommendationRightclickedProcedure.execute(entity);
		// sidedSuccess yields SUCCESS on the client and CONSUME on the server, and the held stack
		// is returned without change here.
		return new InteractionResultHolder<>(InteractionResult.m_19078_(world.m_5776_()), entity.m_21120_(hand));
	}
}
