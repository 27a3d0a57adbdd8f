/*
 * Handles a single-stack sealing item. Using it on a living entity calls PrisonRealmSeal.beginSeal
 * on the server with the held stack. Sneak-using it calls PrisonRealmSeal.releaseFrom. The tooltip
 * reads the stack tag's SealedName and Howling entries, where an empty name means nothing is
 * sealed. Client rendering comes from PrisonRealmRenderer.extensions.
 */
package com.fensafen.jujutsucraftaddon.item;

import com.fensafen.jujutsucraftaddon.client.renderer.PrisonRealmRenderer;
import com.fensafen.jujutsucraftaddon.util.PrisonRealmSeal;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public class PrisonRealmItem extends Item {
	public PrisonRealmItem() {
		super(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC));
	}

	@Override
	public void initializeClient(Consumer<IClientItemExtensions> consumer) {
		consumer.accept(PrisonRealmRenderer.extensions());
	}

	@Override
	public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
		// The client always reports success, and the server alone decides whether a seal happens.
		if (player.m_9236_().m_5776_())
			return InteractionResult.SUCCESS;
		// A holder that is not a ServerPlayer, or a seal attempt that beginSeal rejects, yields
		// PASS so other interactions with the target can still run.
		boolean sealed = player instanceof ServerPlayer holder
				&& PrisonRealmSeal.beginSeal(holder, player.m_21120_(hand), target);
		return sealed ? InteractionResult.CONSUME : InteractionResult.PASS;
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.m_21120_(hand);
		// Using the item without sneaking does nothing and passes.
		if (!player.m_6144_())
			return InteractionResultHolder.m_19098_(stack);
		// Success is returned only when the server-side release reports true. The client and any
		// failed release fall through to pass.
		if (!level.m_5776_() && player instanceof ServerPlayer holder
				&& PrisonRealmSeal.releaseFrom(holder, stack))
			return InteractionResultHolder.m_19096_(stack);
		return InteractionResultHolder.m_19098_(stack);
	}

	@Override
	public void m_7373_(ItemStack itemstack, @Nullable Level level, List<Component> list, TooltipFlag flag) {
		super.m_7373_(itemstack, level, list, flag);
		// A stack without a tag, or a tag without the key, both give "" here, and that is treated
		// as empty.
		String sealed = itemstack.m_41782_() ? itemstack.m_41783_().m_128461_("SealedName") : "";
		if (sealed.isEmpty()) {
			list.add(Component.m_237113_("Empty. Use on a player or mob to seal it.")
					.m_130940_(ChatFormatting.GRAY));
			return;
		}
		list.add(Component.m_237113_("Sealed: " + sealed).m_130940_(ChatFormatting.DARK_RED));
		// The Howling flag only adds the warning line. The release hint is still shown after it.
		if (itemstack.m_41783_().m_128471_("Howling"))
			list.add(Component.m_237113_("It is shaking. It cannot be moved yet.")
					.m_130940_(ChatFormatting.RED));
		list.add(Component.m_237113_("Sneak and use to release.").m_130940_(ChatFormatting.GRAY));
	}
}
