/*
 * Defines an epic-rarity ring whose stack carries its own item storage capability and which, when
 * used, calls OpenYutaStorageProcedure for the player. The storage lives in the stack's
 * capability, and the share-tag overrides copy it into and out of the synced tag under the
 * "Inventory" key.
 */
package com.fensafen.jujutsucraftaddon.item;

import com.fensafen.jujutsucraftaddon.item.inventory.YutaRingInventoryCapability;
import com.fensafen.jujutsucraftaddon.procedures.OpenYutaStorageProcedure;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.items.ItemStackHandler;

/**
 * Yuta's ring. It carries its own storage (YutaRingInventoryCapability, 30 slots, copies in 19-29)
 * and right-click opens it through OpenYutaStorageProcedure, which only lets Yuta's technique in.
 */
public class YutaRingItem extends Item {
	public YutaRingItem() {
		super(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC));
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level world, Player entity, InteractionHand hand) {
		// The parent result is computed first and returned unchanged, so the outcome reported is
		// the default one whatever the procedure does.
		InteractionResultHolder<ItemStack> ar = super.m_7203_(world, entity, hand);
		OpenYutaStorageProcedure.execute(world, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity);
		return ar;
	}

	@Override
	public ICapabilityProvider initCapabilities(ItemStack stack, @Nullable CompoundTag compound) {
		// Each stack gets its own provider, so two rings never share slots.
		return new YutaRingInventoryCapability();
	}

	@Override
	public CompoundTag getShareTag(ItemStack stack) {
		// The storage is sent with the stack so the client menu sees the same slots.
		CompoundTag nbt = super.getShareTag(stack);
		// The storage is added only when the stack already has a tag; with a null tag nothing is
		// attached and null is returned.
		if (nbt != null)
			stack.getCapability(ForgeCapabilities.ITEM_HANDLER, null).ifPresent(capability -> nbt.m_128365_("Inventory", ((ItemStackHandler) capability).serializeNBT()));
		return nbt;
	}

	@Override
	public void readShareTag(ItemStack stack, @Nullable CompoundTag nbt) {
		super.readShareTag(stack, nbt);
		// With a null tag the slots stay as they were; otherwise the "Inventory" entry is read
		// back into the handler, mirroring getShareTag.
		if (nbt != null)
			stack.getCapability(ForgeCapabilities.ITEM_HANDLER, null).ifPresent(capability -> ((ItemStackHandler) capability).deserializeNBT((CompoundTag) nbt.m_128423_("Inventory")));
	}
}
