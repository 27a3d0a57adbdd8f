/*
 * Handles a vow-slot talisman item that stacks to 16 and does nothing yet. Using it makes the
 * server tell the player it is not available and returns a failing result on both sides, so the
 * stack is never consumed. The tooltip adds one translated description line.
 */
package com.fensafen.jujutsucraftaddon.item;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Placeholder item for the vow-slot system, which is not available yet.
 */
public class VowSlotTalismanItem extends Item {
	/** Marks the item as unfinished. */
	public static final boolean WIP = true;

	public VowSlotTalismanItem() {
		super(new Item.Properties().m_41487_(16).m_41497_(Rarity.EPIC));
	}

	@Override
	public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
		super.m_7373_(stack, level, tooltip, flag);
		tooltip.add(Component.m_237115_("item.jujutsucraftaddon.vow_slot_talisman.description_0"));
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level world, Player player, InteractionHand hand) {
		ItemStack stack = player.m_21120_(hand);
		if (!world.m_5776_()) {
			// The message is sent only from the server, so the player sees it once rather than
			// once per side.
			player.m_213846_(Component.m_237113_("Vow Slot Talisman (WIP) is not available yet."));
		}
		// Fail is returned without shrinking the stack, so the talisman stays in the hand.
		return InteractionResultHolder.m_19100_(stack);
	}

	/** Unused unlock logic for the vow-slot feature. */
	private static void unlockVowSlot(ServerPlayer serverPlayer, ItemStack stack, JujutsucraftaddonModVariables.PlayerVariables cap) {
		if (cap.extraVowSlots >= 2) {
			serverPlayer.m_213846_(Component.m_237113_("Maximum vow slots reached."));
			return;
		}
		if (cap.sp < 500.0D) {
			serverPlayer.m_213846_(Component.m_237113_("Requires 500 SP."));
			return;
		}
		cap.sp -= 500.0D;
		cap.extraVowSlots++;
		cap.syncPlayerVariables(serverPlayer);
		stack.m_41774_(1);
		serverPlayer.m_213846_(Component.m_237113_("Vow slot unlocked! (" + (1 + cap.extraVowSlots) + "/3)"));
	}
}
