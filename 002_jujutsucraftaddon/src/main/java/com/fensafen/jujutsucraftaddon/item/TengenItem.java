/*
 * TengenItem is a stackable, epic-rarity food item with one tooltip line. When m_5922_ is called,
 * it runs super and then passes the entity to TengenPlayerFinishesUsingItemProcedure.
 */
package com.fensafen.jujutsucraftaddon.item;

import com.fensafen.jujutsucraftaddon.procedures.TengenPlayerFinishesUsingItemProcedure;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class TengenItem extends Item {
	public TengenItem() {
		super(new Item.Properties().m_41487_(64).m_41497_(Rarity.EPIC).m_41489_(new FoodProperties.Builder().m_38760_(4).m_38758_(0.3F).m_38765_().m_38767_()));
	}

	@Override
	public void m_7373_(ItemStack itemstack, @Nullable Level level, List<Component> list, TooltipFlag flag) {
		super.m_7373_(itemstack, level, list, flag);
		list.add(Component.m_237115_("item.jujutsucraftaddon.tengen.description_0"));
	}

	@Override
	public ItemStack m_5922_(ItemStack itemstack, Level world, LivingEntity entity) {
		// There is no gate here, so every entity reaches the procedure. It runs after super, and
		// the caller gets super's stack back.
		ItemStack retval = super.m_5922_(itemstack, world, entity);
		TengenPlayerFinishesUsingItemProcedure.execute(entity);
		return retval;
	}
}
