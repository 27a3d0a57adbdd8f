// Stand-in for Minecraft: SimpleContainer, with only what the mod calls.
package net.minecraft.world;

public class SimpleContainer implements Container {
	private final net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> items;

	public SimpleContainer(int size) {
		this.items = net.minecraft.core.NonNullList.m_122780_(size, net.minecraft.world.item.ItemStack.f_41583_);
	}

	@Override
	public int m_6643_() {
		return items.size();
	}

	@Override
	public net.minecraft.world.item.ItemStack m_8020_(int slot) {
		return slot >= 0 && slot < items.size() ? items.get(slot) : net.minecraft.world.item.ItemStack.f_41583_;
	}

	@Override
	public void m_6836_(int slot, net.minecraft.world.item.ItemStack stack) {
		// Skips Minecraft's trim to the stack-size limit and its setChanged call.
		items.set(slot, stack);
	}

	@Override
	public void m_6211_() {
		items.clear();
	}
}
