/*
 * Defines a common-rarity item that stacks to 64 and has a single tooltip line. On right-click the
 * server passes the player to SpecialGrade1RecommendationRightclickedProcedure, and the client
 * only reports success.
 */
package com.fensafen.jujutsucraftaddon.item;

import com.fensafen.jujutsucraftaddon.procedures.SpecialGrade1RecommendationRightclickedProcedure;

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

public class SpecialGrade1RecommendationItem extends Item {
	public SpecialGrade1RecommendationItem() {
		// Unlike most items here this one uses COMMON rarity, so its name is not drawn in the epic
		// colour.
		super(new Item.Properties().m_41487_(64).m_41497_(Rarity.COMMON));
	}

	@Override
	public void m_7373_(ItemStack itemstack, Level level, List<Component> list, TooltipFlag flag) {
		super.m_7373_(itemstack, level, list, flag);
		// A single translated description line is added after the base tooltip.
		list.add(Component.m_237115_("item.jujutsucraftaddon.special_grade_1_recommendation.description_0"));
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level world, Player entity, InteractionHand hand) {
		// Only the server world runs the procedure, which takes the player and no position.
		if (!world.m_5776_())
			SpecialGrade1RecommendationRightclickedProcedure.execute(entity);
		// The result follows the client or server side, SUCCESS or CONSUME. The held stack is not
		// altered here.
		return new InteractionResultHolder<>(InteractionResult.m_19078_(world.m_5776_()), entity.m_21120_(hand));
	}
}
