/*
 * Defines an epic item that stacks to 64 and has one tooltip line. A server-side right-click hands
 * the player to StrongestOfHistoryRecommendationRightclickedProcedure, and the client gets a plain
 * success.
 */
package com.fensafen.jujutsucraftaddon.item;

import com.fensafen.jujutsucraftaddon.procedures.StrongestOfHistoryRecommendationRightclickedProcedure;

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

public class StrongestOfHistoryRecommendationItem extends Item {
	public StrongestOfHistoryRecommendationItem() {
		// The stack cap is 64 and the rarity is epic.
		super(new Item.Properties().m_41487_(64).m_41497_(Rarity.EPIC));
	}

	@Override
	public void m_7373_(ItemStack itemstack, Level level, List<Component> list, TooltipFlag flag) {
		super.m_7373_(itemstack, level, list, flag);
		// Adds one translated description beneath the base tooltip lines.
		list.add(Component.m_237115_("item.jujutsucraftaddon.strongest_of_history_recommendation.description_0"));
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level world, Player entity, InteractionHand hand) {
		// The client check keeps this call to the server copy of the world. Only the player is
		// passed.
		if (!world.m_5776_())
			StrongestOfHistoryRecommendationRightclickedProcedure.execute(entity);
		// The client receives SUCCESS and the server CONSUME, and the stack from the hand used is
		// returned unchanged.
		return new InteractionResultHolder<>(InteractionResult.m_19078_(world.m_5776_()), entity.m_21120_(hand));
	}
}
