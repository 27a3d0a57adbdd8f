/*
 * Defines a common-rarity item whose m_7203_ gives DisplaySkillRightclickedProcedure the world,
 * the player's coordinates from m_20185_, m_20186_ and m_20189_, and the player.
 */
package com.fensafen.jujutsucraftaddon.item;

import com.fensafen.jujutsucraftaddon.procedures.DisplaySkillRightclickedProcedure;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;

public class DisplaySkillItem extends Item {
	public DisplaySkillItem() {
		super(new Item.Properties().m_41487_(64).m_41497_(Rarity.COMMON));
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level world, Player entity, InteractionHand hand) {
		// Skipped entirely when world.m_5776_() is true.
		if (!world.m_5776_()) {
			DisplaySkillRightclickedProcedure.execute(world, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity);
		}
		// Returns the used hand's stack untouched, with the result coming from m_19078_ on that
		// same flag.
		return new InteractionResultHolder<>(InteractionResult.m_19078_(world.m_5776_()), entity.m_21120_(hand));
	}
}
