/*
 * Defines an epic-rarity item whose m_7203_ passes the player to
 * SpecialGrade2RecommendationProcedure and whose description adds one keyed line.
 */
package com.fensafen.jujutsucraftaddon.item;

import com.fensafen.jujutsucraftaddon.procedures.SpecialGrade2RecommendationProcedure;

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

public class FamousGradeRecommendationItem extends Item {
	public FamousGradeRecommendationItem() {
		super(new Item.Properties().m_41487_(64).m_41497_(Rarity.EPIC));
	}

	@Override
	public void m_7373_(ItemStack itemstack, Level world, List<Component> list, TooltipFlag flag) {
		super.m_7373_(itemstack, world, list, flag);
		// Appended after the superclass lines, using the famous_grade_recommendation key.
		list.add(Component.m_237115_("item.jujutsucraftaddon.famous_grade_recommendation.description_0"));
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level world, Player entity, InteractionHand hand) {
		// The procedure is called only when world.m_5776_() is false, and the world and position
		// are not passed to it.
		if (!world.m_5776_()) {
			SpecialGrade2RecommendationProcedure.execute(entity);
		}
		// The used hand's stack is returned unchanged here, with the result picked by m_19078_ on
		// the same flag.
		return new InteractionResultHolder<>(InteractionResult.m_19078_(world.m_5776_()), entity.m_21120_(hand));
	}
}
