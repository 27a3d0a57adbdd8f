// Stand-in for Minecraft: Inventory, with only what the mod calls.
package net.minecraft.world.entity.player;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public class Inventory implements net.minecraft.world.Container {
	/** items: the 36 main slots (0-8 the hotbar) */
	public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_);
	/** armor: feet, legs, chest, head */
	public final NonNullList<ItemStack> f_35975_ = NonNullList.m_122780_(4, ItemStack.f_41583_);
	/** offhand */
	public final NonNullList<ItemStack> f_35976_ = NonNullList.m_122780_(1, ItemStack.f_41583_);
	private final List<NonNullList<ItemStack>> compartments = List.of(f_35974_, f_35975_, f_35976_);
	/** selected hotbar slot */
	public int f_35977_;
	/** player */
	public final Player f_35978_;

	/** tick: each stack that is not empty gets its item's inventoryTick (slot index in its compartment; selected for the selected hotbar slot). */
	public void m_36068_() {
		for (NonNullList<ItemStack> list : compartments)
			for (int i = 0; i < list.size(); i++) {
				ItemStack stack = list.get(i);
				if (!stack.m_41619_()) {
					int slot = i;
					boolean selected = list == f_35974_ && f_35977_ == i;
					standin.StandInGame.run("inventory tick of " + stack, () -> stack.m_41720_().m_6883_(stack, f_35978_.m_9236_(), f_35978_, slot, selected));
				}
			}
	}

	public Inventory(Player player) {
		this.f_35978_ = player;
	}

	/** getSelected */
	public ItemStack m_36056_() {
		return f_35977_ >= 0 && f_35977_ < 9 ? f_35974_.get(f_35977_) : ItemStack.f_41583_;
	}

	/** getSelectionSize */
	public static int m_36059_() {
		return 9;
	}

	/** getFreeSlot: the first empty main slot, or -1. */
	public int m_36062_() {
		for (int i = 0; i < f_35974_.size(); i++)
			if (f_35974_.get(i).m_41619_())
				return i;
		return -1;
	}

	/** getSlotWithRemainingSpace: the first main slot holding the same item and tags with room left, or -1. */
	public int m_36050_(ItemStack stack) {
		for (int i = 0; i < f_35974_.size(); i++) {
			ItemStack held = f_35974_.get(i);
			if (!held.m_41619_() && ItemStack.m_150942_(held, stack) && held.m_41753_() && held.m_41613_() < held.m_41741_())
				return i;
		}
		return -1;
	}

	public int getFreeSlot() {
		return m_36062_();
	}

	public int getSlotWithRemainingSpace(ItemStack stack) {
		return m_36050_(stack);
	}

	/** add: puts the stack into the first free main slot. */
	public boolean m_36054_(ItemStack stack) {
		if (stack.m_41619_())
			return false;
		int slot = m_36062_();
		if (slot < 0)
			return false;
		f_35974_.set(slot, stack.m_41777_());
		stack.m_41764_(0);
		return true;
	}

	/** placeItemBackInInventory */
	public void m_150079_(ItemStack stack) {
		if (!m_36054_(stack) && !stack.m_41619_())
			f_35978_.m_36176_(stack, false);
	}

	/** load: the inventory becomes what the list (as save writes it) holds. */
	public void m_36035_(net.minecraft.nbt.ListTag tag) {
		for (NonNullList<ItemStack> list : compartments)
			for (int i = 0; i < list.size(); i++)
				list.set(i, ItemStack.f_41583_);
		for (int i = 0; i < tag.size(); i++) {
			net.minecraft.nbt.CompoundTag item = tag.m_128728_(i);
			int slot = item.m_128445_("Slot") & 255;
			ItemStack stack = ItemStack.m_41712_(item);
			if (stack.m_41619_())
				continue;
			if (slot < f_35974_.size())
				f_35974_.set(slot, stack);
			else if (slot >= 100 && slot < 100 + f_35975_.size())
				f_35975_.set(slot - 100, stack);
			else if (slot >= 150 && slot < 150 + f_35976_.size())
				f_35976_.set(slot - 150, stack);
		}
	}

	/** save: each stack that is not empty, with its "Slot" byte (main 0-35, armor 100-103, offhand 150), added to the list. */
	public net.minecraft.nbt.ListTag m_36026_(net.minecraft.nbt.ListTag tag) {
		int[] base = { 0, 100, 150 };
		for (int c = 0; c < compartments.size(); c++) {
			NonNullList<ItemStack> list = compartments.get(c);
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).m_41619_())
					continue;
				net.minecraft.nbt.CompoundTag item = new net.minecraft.nbt.CompoundTag();
				item.m_128344_("Slot", (byte) (base[c] + i));
				list.get(i).m_41739_(item);
				tag.add(item);
			}
		}
		return tag;
	}

	/** countItem */
	public int m_18947_(net.minecraft.world.item.Item item) {
		int count = 0;
		for (NonNullList<ItemStack> list : compartments)
			for (ItemStack s : list)
				if (s.m_150930_(item))
					count += s.m_41613_();
		return count;
	}

	/** contains */
	public boolean m_36063_(ItemStack stack) {
		for (NonNullList<ItemStack> list : compartments)
			for (ItemStack s : list)
				if (!s.m_41619_() && s.m_150930_(stack.m_41720_()))
					return true;
		return false;
	}

	/** clearOrCountMatchingItems: removes up to max matching items (all when max is below 0) and returns how many. */
	public int m_36022_(Predicate<ItemStack> test, int max, net.minecraft.world.Container craftSlots) {
		int removed = 0;
		for (NonNullList<ItemStack> list : compartments) {
			for (ItemStack s : list) {
				if (s.m_41619_() || !test.test(s))
					continue;
				int take = max < 0 ? s.m_41613_() : Math.min(max - removed, s.m_41613_());
				removed += take;
				if (max != 0)
					s.m_41774_(take);
				if (max > 0 && removed >= max)
					return removed;
			}
		}
		return removed;
	}

	@Override
	public int m_6643_() {
		return f_35974_.size() + f_35975_.size() + f_35976_.size();
	}

	@Override
	public ItemStack m_8020_(int slot) {
		for (NonNullList<ItemStack> list : compartments) {
			if (slot < list.size())
				return list.get(slot);
			slot -= list.size();
		}
		return ItemStack.f_41583_;
	}

	@Override
	public void m_6836_(int slot, ItemStack stack) {
		for (NonNullList<ItemStack> list : compartments) {
			if (slot < list.size()) {
				list.set(slot, stack);
				return;
			}
			slot -= list.size();
		}
	}

	@Override
	public void m_6211_() {
		for (NonNullList<ItemStack> list : compartments)
			list.clear();
	}

	public boolean add(ItemStack stack) {
		return m_36054_(stack);
	}

	public int clearOrCountMatchingItems(Predicate<ItemStack> test, int max, net.minecraft.world.Container craftSlots) {
		return m_36022_(test, max, craftSlots);
	}

	public boolean contains(ItemStack stack) {
		return m_36063_(stack);
	}

	public int countItem(net.minecraft.world.item.Item item) {
		return m_18947_(item);
	}
}
