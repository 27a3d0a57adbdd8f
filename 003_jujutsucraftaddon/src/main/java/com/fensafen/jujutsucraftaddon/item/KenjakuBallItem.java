/*
 * Defines an epic-rarity item whose m_7203_ hands KenjakuBallRightclickedProcedure both the player
 * and the stack read from the used hand.
 */
package com.fensafen.jujutsucraftaddon.item;

import com.fensafen.jujutsucraftaddon.procedures.KenjakuBallRightclickedProcedure;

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

public class KenjakuBallItem extends Item {
	public KenjakuBallItem() {
		super(new Item.Properties().m_41487_(64).m_41497_(Rarity.EPIC));
	}

	@Override
	public void m_7373_(ItemStack itemstack, Level world, List<Component> list, TooltipFlag flag) {
		super.m_7373_(itemstack, world, list, flag);
		// Placed after the superclass entries.
		list.add(Component.m_237115_("item.jujutsucraftaddon.kenjaku_ball.description_0"));
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level world, Player entity, InteractionHand hand) {
		if (!world.m_5776_()) {
			// Called only when world.m_5776_() is false; m_21120_(hand) is read here and again
			// below.
			KenjakuBallRightclickedProcedure.execute(entity, entity.m_21120_(hand));
		}
		// Because the stack is read again after the procedure, the holder carries whatever the
		// used hand holds at that point.
		return new InteractionResultHolder<>(InteractionResult.m_19078_(world.m_5776_()), entity.m_21120_(hand));
	}
}
