/*
 * Defines an epic-rarity item with a keyed description line, whose m_7203_ gives
 * CursedPowerLevelScrollRightclickedProcedure only the player, not the world or position.
 */
package com.fensafen.jujutsucraftaddon.item;

import com.fensafen.jujutsucraftaddon.procedures.CursedPowerLevelScrollRightclickedProcedure;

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
import net.minecraft.world.level.block.state.BlockState;

public class CursedPowerLevelScrollItem extends Item {
	public CursedPowerLevelScrollItem() {
		super(new Item.Properties().m_41487_(64).m_41497_(Rarity.EPIC));
	}

	@Override
	public float m_8102_(ItemStack itemstack, BlockState blockstate) {
		// Constant 0, independent of both arguments.
		return 0F;
	}

	@Override
	public void m_7373_(ItemStack itemstack, Level world, List<Component> list, TooltipFlag flag) {
		super.m_7373_(itemstack, world, list, flag);
		// Placed after whatever the superclass adds to the list.
		list.add(Component.m_237115_("item.jujutsucraftaddon.cursed_power_level_scroll.description_0"));
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level world, Player entity, InteractionHand hand) {
		// The procedure runs only when world.m_5776_() is false, and nothing in this method
		// consumes the stack.
		if (!world.m_5776_()) {
			CursedPowerLevelScrollRightclickedProcedure.execute(entity);
		}
		// The result is chosen by m_19078_ from the same flag, and the holder carries the stack
		// from the used hand.
		return new InteractionResultHolder<>(InteractionResult.m_19078_(world.m_5776_()), entity.m_21120_(hand));
	}
}
