// Stand-in for Forge: IItemHandler, with only what the mod calls.
package net.minecraftforge.items;

import net.minecraft.world.item.ItemStack;

public interface IItemHandler {
	int getSlots();

	ItemStack getStackInSlot(int slot);

	ItemStack insertItem(int slot, ItemStack stack, boolean simulate);

	ItemStack extractItem(int slot, int amount, boolean simulate);

	default int getSlotLimit(int slot) {
		return 64;
	}

	default boolean isItemValid(int slot, ItemStack stack) {
		return true;
	}
}
