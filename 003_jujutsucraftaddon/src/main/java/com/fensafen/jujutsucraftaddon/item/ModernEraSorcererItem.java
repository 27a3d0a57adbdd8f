/*
 * Defines a single-stack, epic-rarity item that always glints and carries one translated tooltip
 * line. Right-clicking on the server passes the player to ModernEraSorcererRightclickedProcedure.
 * The client gets only the success result.
 */
package com.fensafen.jujutsucraftaddon.item;

import com.fensafen.jujutsucraftaddon.procedures.ModernEraSorcererRightclickedProcedure;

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
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

public class ModernEraSorcererItem extends Item {
	public ModernEraSorcererItem() {
		// m_41487_(1) keeps every copy in its own slot, unlike the 64-stack scrolls.
		super(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC));
	}

	@OnlyIn(Dist.CLIENT)
	@Override
	public boolean m_5812_(ItemStack itemstack) {
		// Always true, so every stack draws the enchantment glint whatever its tag holds; the
		// OnlyIn marker limits this override to the client distribution.
		return true;
	}

	@Override
	public void m_7373_(ItemStack itemstack, Level level, List<Component> list, TooltipFlag flag) {
		super.m_7373_(itemstack, level, list, flag);
		// The tooltip is the base lines plus this single translated description.
		list.add(Component.m_237115_("item.jujutsucraftaddon.modern_era_sorcerer.description_0"));
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level world, Player entity, InteractionHand hand) {
		// Skipped on the client, so the procedure only changes the player in the server world.
		if (!world.m_5776_())
			ModernEraSorcererRightclickedProcedure.execute(entity);
		// The client gets SUCCESS and the server CONSUME from sidedSuccess, and the stack in the
		// used hand goes back unchanged by this method.
		return new InteractionResultHolder<>(InteractionResult.m_19078_(world.m_5776_()), entity.m_21120_(hand));
	}
}
