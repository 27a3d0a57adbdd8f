/*
 * Defines an item built with m_41487_(1) and common rarity, whose m_7203_ passes the world and
 * player to ItemDomainSizeSetRightclickedProcedure.
 */
package com.fensafen.jujutsucraftaddon.item;

import com.fensafen.jujutsucraftaddon.procedures.ItemDomainSizeSetRightclickedProcedure;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;

public class ItemDomainSizeSetItem extends Item {
	public ItemDomainSizeSetItem() {
		super(new Item.Properties().m_41487_(1).m_41497_(Rarity.COMMON));
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level world, Player entity, InteractionHand hand) {
		// The procedure is reached only when world.m_5776_() is false.
		if (!world.m_5776_()) {
			ItemDomainSizeSetRightclickedProcedure.execute(world, entity);
		}
		// Returns the used hand's stack, with the result chosen by m_19078_ on the same flag.
		return new InteractionResultHolder<>(InteractionResult.m_19078_(world.m_5776_()), entity.m_21120_(hand));
	}
}
