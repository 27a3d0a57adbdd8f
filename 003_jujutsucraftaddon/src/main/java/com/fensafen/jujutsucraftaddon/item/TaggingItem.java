/*
 * Defines a common item that stacks to 64 and has no tooltip. On right-click the server passes the
 * player to PrintVarProcedure.
 */
package com.fensafen.jujutsucraftaddon.item;

import com.fensafen.jujutsucraftaddon.procedures.PrintVarProcedure;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;

public class TaggingItem extends Item {
	public TaggingItem() {
		// 64 per stack and common rarity, with no other properties set.
		super(new Item.Properties().m_41487_(64).m_41497_(Rarity.COMMON));
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level world, Player entity, InteractionHand hand) {
		// Server only. The procedure gets just the player.
		if (!world.m_5776_())
			PrintVarProcedure.execute(entity);
		// The result is the usual sided SUCCESS or CONSUME, returning the stack untouched.
		return new InteractionResultHolder<>(InteractionResult.m_19078_(world.m_5776_()), entity.m_21120_(hand));
	}
}
