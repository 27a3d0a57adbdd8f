/*
 * Defines an epic-rarity item built with m_41487_(1), whose m_7203_ forwards the world, the
 * player's coordinates and the player to KoganePointsRightclickedProcedure.
 */
package com.fensafen.jujutsucraftaddon.item;

import com.fensafen.jujutsucraftaddon.procedures.KoganePointsRightclickedProcedure;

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

public class KoganePointsItem extends Item {
	public KoganePointsItem() {
		super(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC));
	}

	@Override
	public void m_7373_(ItemStack itemstack, Level world, List<Component> list, TooltipFlag flag) {
		super.m_7373_(itemstack, world, list, flag);
		// Appended after the superclass entries.
		list.add(Component.m_237115_("item.jujutsucraftaddon.kogane_points.description_0"));
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level world, Player entity, InteractionHand hand) {
		if (!world.m_5776_()) {
			// The coordinates are read from m_20185_, m_20186_ and m_20189_ at the moment of use,
			// and only when world.m_5776_() is false.
			KoganePointsRightclickedProcedure.execute(world, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity);
		}
		// Returns the used hand's stack with the result from m_19078_ on that flag; this method
		// makes no change to the stack.
		return new InteractionResultHolder<>(InteractionResult.m_19078_(world.m_5776_()), entity.m_21120_(hand));
	}
}
