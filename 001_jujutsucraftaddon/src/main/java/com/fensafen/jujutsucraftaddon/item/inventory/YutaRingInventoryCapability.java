/*
 * Exposes a ring's item handler as a Forge capability and saves and loads it as NBT. The handler
 * is created lazily on first use and reused for the provider's lifetime, and its slot rules come
 * from YutaCopyStorage.allowedInSlot.
 */
package com.fensafen.jujutsucraftaddon.item.inventory;

import com.fensafen.jujutsucraftaddon.util.YutaCopyStorage;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.ItemStackHandler;

/**
 * The Yuta Ring's own 30-slot storage (YutaCopyStorage.SIZE). Placement follows
 * YutaCopyStorage.allowedInSlot, so copies only go into the copy and Domain slots.
 */
public class YutaRingInventoryCapability implements ICapabilitySerializable<CompoundTag> {
	private final LazyOptional<ItemStackHandler> inventory = LazyOptional.of(this::createItemHandler);

	@Override
	public <T> LazyOptional<T> getCapability(Capability<T> capability, @Nullable Direction facing) {
		// Only ITEM_HANDLER is exposed, for any side including null; every other capability gets
		// an empty optional.
		return capability == ForgeCapabilities.ITEM_HANDLER ? this.inventory.cast() : LazyOptional.empty();
	}

	@Override
	public CompoundTag serializeNBT() {
		return getItemHandler().serializeNBT();
	}

	@Override
	public void deserializeNBT(CompoundTag nbt) {
		getItemHandler().deserializeNBT(nbt);
	}

	private ItemStackHandler createItemHandler() {
		return new ItemStackHandler(YutaCopyStorage.SIZE) {
			@Override
			public boolean isItemValid(int slot, ItemStack stack) {
				return YutaCopyStorage.allowedInSlot(slot, stack);
			}

			// Left empty so that deserializeNBT cannot resize the handler: a saved tag recording
			// another size still loads into SIZE slots.
			@Override
			public void setSize(int size) {
			}
		};
	}

	private ItemStackHandler getItemHandler() {
		// Never empty here, because the optional is built from a supplier and nothing in this
		// class invalidates it.
		return this.inventory.orElseThrow(RuntimeException::new);
	}
}
