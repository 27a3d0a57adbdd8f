/*
 * Defines a common-rarity item whose m_7203_ passes the world and player to
 * DisplayCTNumberRightclickedProcedure.
 */
package com.fensafen.jujutsucraftaddon.item;

import com.fensafen.jujutsucraftaddon.procedures.DisplayCTNumberRightclickedProcedure;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;

public class DisplayCTNumberItem extends Item {
	public DisplayCTNumberItem() {
		super(new Item.Properties().m_41487_(64).m_41497_(Rarity.COMMON));
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level world, Player entity, InteractionHand hand) {
		// The procedure call is skipped whenever world.m_5776_() is true.
		if (!world.m_5776_()) {
			DisplayCTNumberRightclickedProcedure.execute(world, entity);
		}
		// Both branches end here, returning the used hand's stack with a result from m_19078_ on
		// the same flag.
		return new InteractionResultHolder<>(InteractionResult.m_19078_(world.m_5776_()), entity.m_21120_(hand));
	}
}
