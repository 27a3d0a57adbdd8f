/*
 * Defines an epic scroll that stacks to 64 and gives no mining speed. It adds one translated
 * tooltip line. On right-click the server passes only the player to
 * ReverseLevelScrollRightclickedProcedure, and the client just reports success.
 */
package com.fensafen.jujutsucraftaddon.item;

import com.fensafen.jujutsucraftaddon.procedures.ReverseLevelScrollRightclickedProcedure;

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

public class ReverseLevelScrollItem extends Item {
	public ReverseLevelScrollItem() {
		// Stack size is capped at 64 and the rarity is epic.
		super(new Item.Properties().m_41487_(64).m_41497_(Rarity.EPIC));
	}

	@Override
	public float m_8102_(ItemStack itemstack, BlockState blockstate) {
		// Zero for every block, lower than the base value of 1, so the scroll never speeds up
		// breaking.
		return 0f;
	}

	@Override
	public void m_7373_(ItemStack itemstack, Level level, List<Component> list, TooltipFlag flag) {
		super.m_7373_(itemstack, level, list, flag);
		// The single description line is added below the base tooltip entries.
		list.add(Component.m_237115_("item.jujutsucraftaddon.reverse_level_scroll.description_0"));
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level world, Player entity, InteractionHand hand) {
		// The procedure takes only the player, with no world or position, and is skipped on the
		// client.
		if (!world.m_5776_())
			ReverseLevelScrollRightclickedProcedure.execute(entity);
		// The client gets SUCCESS and the server CONSUME; the held stack is returned unchanged by
		// this method.
		return new InteractionResultHolder<>(InteractionResult.m_19078_(world.m_5776_()), entity.m_21120_(hand));
	}
}
