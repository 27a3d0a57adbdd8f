/*
 * Defines an epic-rarity item with one keyed description line, whose m_7203_ passes just the
 * player to ElementRestRightclickedProcedure.
 */
package com.fensafen.jujutsucraftaddon.item;

import com.fensafen.jujutsucraftaddon.procedures.ElementRestRightclickedProcedure;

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

public class ElementRestItem extends Item {
	public ElementRestItem() {
		super(new Item.Properties().m_41487_(64).m_41497_(Rarity.EPIC));
	}

	@Override
	public void m_7373_(ItemStack itemstack, Level world, List<Component> list, TooltipFlag flag) {
		super.m_7373_(itemstack, world, list, flag);
		// Follows the superclass entries in the list.
		list.add(Component.m_237115_("item.jujutsucraftaddon.element_rest.description_0"));
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level world, Player entity, InteractionHand hand) {
		// The procedure runs only while world.m_5776_() is false, and this method does not shrink
		// or replace the stack.
		if (!world.m_5776_()) {
			ElementRestRightclickedProcedure.execute(entity);
		}
		// Returns the stack from the used hand, with m_19078_ deriving the result from the same
		// flag.
		return new InteractionResultHolder<>(InteractionResult.m_19078_(world.m_5776_()), entity.m_21120_(hand));
	}
}
