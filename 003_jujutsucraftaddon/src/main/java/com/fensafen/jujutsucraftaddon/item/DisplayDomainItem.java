/*
 * Defines a common-rarity item whose m_7203_ hands the world and player to
 * DisplayDomainRightclickedProcedure.
 */
package com.fensafen.jujutsucraftaddon.item;

import com.fensafen.jujutsucraftaddon.procedures.DisplayDomainRightclickedProcedure;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;

public class DisplayDomainItem extends Item {
	public DisplayDomainItem() {
		super(new Item.Properties().m_41487_(64).m_41497_(Rarity.COMMON));
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level world, Player entity, InteractionHand hand) {
		// DisplayDomainRightclickedProcedure runs only when world.m_5776_() is false.
		if (!world.m_5776_()) {
			DisplayDomainRightclickedProcedure.execute(world, entity);
		}
		// Whether or not the procedure ran, the method returns the stack in the used hand, with
		// m_19078_ choosing the result from the same flag.
		return new InteractionResultHolder<>(InteractionResult.m_19078_(world.m_5776_()), entity.m_21120_(hand));
	}
}
