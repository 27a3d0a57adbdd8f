// Stand-in for Forge: IItemHandlerModifiable, with only what the mod calls.
package net.minecraftforge.items;

public interface IItemHandlerModifiable extends net.minecraftforge.items.IItemHandler {
	void setStackInSlot(int slot, net.minecraft.world.item.ItemStack stack);
}
