// Stand-in for Minecraft: AbstractContainerMenu, with only what the mod calls.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
	/** slots */
	public final NonNullList<Slot> f_38839_ = NonNullList.m_122779_();
	private final java.util.List<DataSlot> dataSlots = new java.util.ArrayList<>();
	private net.minecraft.world.inventory.MenuType<?> standInMenuType;
	/** containerId */
	public final int f_38840_;

	protected AbstractContainerMenu(net.minecraft.world.inventory.MenuType<?> menuType, int containerId) {
		this.standInMenuType = menuType;
		this.f_38840_ = containerId;
	}

	/** getType */
	public net.minecraft.world.inventory.MenuType<?> m_6772_() {
		return standInMenuType;
	}

	/** addSlot */
	protected Slot m_38897_(Slot slot) {
		slot.f_40219_ = f_38839_.size();
		f_38839_.add(slot);
		return slot;
	}

	/** addDataSlot */
	protected DataSlot m_38895_(DataSlot dataSlot) {
		dataSlots.add(dataSlot);
		return dataSlot;
	}

	/** getSlot */
	public Slot m_38853_(int index) {
		return f_38839_.get(index);
	}

	/** broadcastChanges */
	public void m_38946_() {
	}

	/** sendAllDataToRemote */
	public void m_150429_() {
	}

	/** stillValid */
	public boolean m_6875_(Player player) {
		return true;
	}

	/** stillValid(access, player, block) */
	protected static boolean m_38889_(ContainerLevelAccess access, Player player, net.minecraft.world.level.block.Block block) {
		return access.m_39299_((level, pos) -> level.m_8055_(pos).m_60713_(block) && player.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D) <= 64.0D, true);
	}

	/** quickMoveStack */
	public ItemStack m_7648_(Player player, int index) {
		return ItemStack.f_41583_;
	}

	/** The stack on the pointer (carried between clicks). */
	private ItemStack standInCarried = ItemStack.f_41583_;

	/** getCarried */
	public ItemStack m_142621_() {
		return standInCarried;
	}

	/** setCarried */
	public void m_142503_(ItemStack stack) {
		standInCarried = stack == null ? ItemStack.f_41583_ : stack;
	}

	/**
	 * clicked: a click on a slot. PICKUP (button 0 all, 1 half or one) takes the slot's stack onto the pointer, puts the
	 * pointer's stack down, merges or swaps them; QUICK_MOVE (shift-click) moves the slot's stack with quickMoveStack as
	 * long as it moves something. Other kinds of click and clicks outside a slot do nothing here.
	 */
	public void m_150399_(int slotId, int button, ClickType clickType, Player player) {
		if (slotId < 0 || slotId >= f_38839_.size())
			return;
		Slot slot = f_38839_.get(slotId);
		if (clickType == ClickType.QUICK_MOVE) {
			if (!slot.m_8010_(player))
				return;
			for (ItemStack moved = m_7648_(player, slotId); !moved.m_41619_() && !slot.m_7993_().m_41619_() && slot.m_7993_().m_41720_() == moved.m_41720_(); moved = m_7648_(player, slotId)) {
			}
			return;
		}
		if (clickType != ClickType.PICKUP || button != 0 && button != 1)
			return;
		ItemStack inSlot = slot.m_7993_();
		ItemStack carried = m_142621_();
		if (inSlot.m_41619_()) {
			if (!carried.m_41619_() && slot.m_5857_(carried)) {
				int n = Math.min(button == 0 ? carried.m_41613_() : 1, slot.m_5866_(carried));
				slot.m_5852_(carried.m_41620_(n));
			}
		} else if (slot.m_8010_(player)) {
			if (carried.m_41619_()) {
				int n = button == 0 ? inSlot.m_41613_() : (inSlot.m_41613_() + 1) / 2;
				ItemStack taken = slot.m_6201_(n);
				m_142503_(taken);
				slot.m_142406_(player, taken);
			} else if (slot.m_5857_(carried)) {
				if (ItemStack.m_150942_(inSlot, carried)) {
					int n = Math.min(button == 0 ? carried.m_41613_() : 1, slot.m_5866_(carried) - inSlot.m_41613_());
					if (n > 0) {
						inSlot.m_41764_(inSlot.m_41613_() + n);
						carried.m_41774_(n);
						slot.m_6654_();
					}
				} else if (carried.m_41613_() <= slot.m_5866_(carried)) {
					slot.m_5852_(carried);
					m_142503_(inSlot);
				}
			}
		}
		slot.m_6654_();
	}

	/** removed */
	public void m_6877_(Player player) {
	}

	/** slotsChanged */
	public void m_6199_(net.minecraft.world.Container container) {
		m_38946_();
	}

	/** getCraftSlots (the player's inventory menu has them) */
	public net.minecraft.world.Container m_39730_() {
		return new net.minecraft.world.SimpleContainer(0);
	}

	public net.minecraft.world.Container getCraftSlots() {
		return m_39730_();
	}

	/** moveItemStackTo: merges the stack into the slots from start (included) to end (left out). */
	protected boolean m_38903_(ItemStack stack, int startIndex, int endIndex, boolean reverseDirection) {
		boolean moved = false;
		int i = reverseDirection ? endIndex - 1 : startIndex;
		if (stack.m_41753_()) {
			while (!stack.m_41619_() && (reverseDirection ? i >= startIndex : i < endIndex)) {
				Slot slot = f_38839_.get(i);
				ItemStack there = slot.m_7993_();
				if (!there.m_41619_() && ItemStack.m_150942_(stack, there)) {
					int total = there.m_41613_() + stack.m_41613_();
					int max = slot.m_5866_(stack);
					if (total <= max) {
						stack.m_41764_(0);
						there.m_41764_(total);
						slot.m_6654_();
						moved = true;
					} else if (there.m_41613_() < max) {
						stack.m_41774_(max - there.m_41613_());
						there.m_41764_(max);
						slot.m_6654_();
						moved = true;
					}
				}
				i += reverseDirection ? -1 : 1;
			}
		}
		if (!stack.m_41619_()) {
			i = reverseDirection ? endIndex - 1 : startIndex;
			while (reverseDirection ? i >= startIndex : i < endIndex) {
				Slot slot = f_38839_.get(i);
				if (slot.m_7993_().m_41619_() && slot.m_5857_(stack)) {
					int max = slot.m_5866_(stack);
					if (stack.m_41613_() > max)
						slot.m_5852_(stack.m_41620_(max));
					else
						slot.m_5852_(stack.m_41620_(stack.m_41613_()));
					slot.m_6654_();
					moved = true;
					break;
				}
				i += reverseDirection ? -1 : 1;
			}
		}
		return moved;
	}

	public void broadcastChanges() {
		m_38946_();
	}

	public void slotsChanged(net.minecraft.world.Container container) {
		m_6199_(container);
	}
}
