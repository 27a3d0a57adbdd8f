// Stand-in for Minecraft: Slot, with only what the mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

public class Slot {
	private final int slot;
	/** container */
	public final net.minecraft.world.Container f_40218_;
	/** index: the slot's place in the menu */
	public int f_40219_;
	/** x */
	public final int f_40220_;
	/** y */
	public final int f_40221_;

	public Slot(net.minecraft.world.Container container, int slot, int x, int y) {
		this.f_40218_ = container;
		this.slot = slot;
		this.f_40220_ = x;
		this.f_40221_ = y;
	}

	/** onQuickCraft */
	public void m_40234_(ItemStack oldStack, ItemStack newStack) {
	}

	/** onTake */
	public void m_142406_(net.minecraft.world.entity.player.Player player, ItemStack stack) {
		m_6654_();
	}

	/** mayPlace */
	public boolean m_5857_(ItemStack stack) {
		return true;
	}

	/** mayPickup */
	public boolean m_8010_(net.minecraft.world.entity.player.Player player) {
		return true;
	}

	/** getItem */
	public ItemStack m_7993_() {
		// A missing container reads as an empty stack in this stub, unlike the game's Slot, which
		// has no null check.
		return f_40218_ == null ? ItemStack.f_41583_ : f_40218_.m_8020_(slot);
	}

	/** hasItem */
	public boolean m_6657_() {
		return !m_7993_().m_41619_();
	}

	/** setByPlayer */
	public void m_269060_(ItemStack stack) {
		m_5852_(stack);
	}

	/** set */
	public void m_5852_(ItemStack stack) {
		// This stub skips the write when there is no container.
		if (f_40218_ != null)
			f_40218_.m_6836_(slot, stack);
		m_6654_();
	}

	public void set(ItemStack stack) {
		m_5852_(stack);
	}

	/** setChanged */
	public void m_6654_() {
		if (f_40218_ != null)
			f_40218_.m_6596_();
	}

	/** getMaxStackSize */
	public int m_6641_() {
		return 64;
	}

	/** getMaxStackSize(stack) */
	public int m_5866_(ItemStack stack) {
		return Math.min(m_6641_(), stack.m_41741_());
	}

	/** remove */
	public ItemStack m_6201_(int amount) {
		// This stub shrinks the container's stack in place instead of calling the container's
		// removeItem, as the game's Slot does.
		ItemStack stack = m_7993_();
		if (stack.m_41619_())
			return ItemStack.f_41583_;
		ItemStack taken = stack.m_41777_();
		int n = Math.min(amount, stack.m_41613_());
		taken.m_41764_(n);
		stack.m_41774_(n);
		m_6654_();
		return taken;
	}

	/** getContainerSlot */
	public int m_150661_() {
		return slot;
	}

	public int getSlotIndex() {
		return slot;
	}
}
