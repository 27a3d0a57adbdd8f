/*
 * Defines an epic scroll-like item that stacks to 64, has no mining speed and has one tooltip
 * line. A server-side right-click sends the world, the player's coordinates and the player to
 * RaceChangerRightclickedProcedure. Nothing else happens on the client beyond the success result.
 */
package com.fensafen.jujutsucraftaddon.item;

import com.fensafen.jujutsucraftaddon.procedures.RaceChangerRightclickedProcedure;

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

public class RaceChangerItem extends Item {
	public RaceChangerItem() {
		// Up to 64 per stack, shown with epic rarity.
		super(new Item.Properties().m_41487_(64).m_41497_(Rarity.EPIC));
	}

	@Override
	public float m_8102_(ItemStack itemstack, BlockState blockstate) {
		// A fixed 0 for every block state, against the default 1, so holding this item gives no
		// extra speed when breaking blocks.
		return 0f;
	}

	@Override
	public void m_7373_(ItemStack itemstack, Level level, List<Component> list, TooltipFlag flag) {
		super.m_7373_(itemstack, level, list, flag);
		// One translated line is added beneath whatever the base tooltip supplies.
		list.add(Component.m_237115_("item.jujutsucraftaddon.race_changer.description_0"));
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level world, Player entity, InteractionHand hand) {
		// The client check keeps the procedure to the server. It receives the player's x, y and z
		// at the moment of use.
		if (!world.m_5776_())
			RaceChangerRightclickedProcedure.execute(world, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity);
		// sidedSuccess picks SUCCESS on the client and CONSUME on the server, and the held stack
		// passes through untouched.
		return new InteractionResultHolder<>(InteractionResult.m_19078_(world.m_5776_()), entity.m_21120_(hand));
	}
}
