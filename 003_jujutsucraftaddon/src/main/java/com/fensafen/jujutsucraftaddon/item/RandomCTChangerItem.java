/*
 * Defines an epic item that stacks to 64 and has a single tooltip line. Its right-click hands the
 * world, the player's position and the player to RandomCTChangerRightclickedProcedure, on the
 * server side only.
 */
package com.fensafen.jujutsucraftaddon.item;

import com.fensafen.jujutsucraftaddon.procedures.RandomCTChangerRightclickedProcedure;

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

public class RandomCTChangerItem extends Item {
	public RandomCTChangerItem() {
		// Settings for a 64-stack and epic rarity.
		super(new Item.Properties().m_41487_(64).m_41497_(Rarity.EPIC));
	}

	@Override
	public void m_7373_(ItemStack itemstack, Level level, List<Component> list, TooltipFlag flag) {
		super.m_7373_(itemstack, level, list, flag);
		// Adds one translated description line after the base tooltip.
		list.add(Component.m_237115_("item.jujutsucraftaddon.random_ct_changer.description_0"));
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level world, Player entity, InteractionHand hand) {
		// Runs only when the world is not the client. The player's x, y and z are sampled when the
		// click happens.
		if (!world.m_5776_())
			RandomCTChangerRightclickedProcedure.execute(world, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity);
		// The result is SUCCESS on the client and CONSUME on the server, and the stack from the
		// used hand is returned without change here.
		return new InteractionResultHolder<>(InteractionResult.m_19078_(world.m_5776_()), entity.m_21120_(hand));
	}
}
