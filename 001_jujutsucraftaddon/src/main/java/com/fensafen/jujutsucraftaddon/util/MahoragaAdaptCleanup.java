/*
 * Clears a player's Mahoraga adaptation state and removes the wheel and body helmet items from the
 * inventory and ender chest, including copies stored inside container items' saved NBT.
 * clearAdaptation zeroes the persistent-data flag and the capability variable, snapshots the
 * inventory, and then scans every slot. A matching stack is replaced outright; any other stack
 * goes to scrubContainerItem, which hands its stored item lists to the recursive scrubItemsList.
 * The two flag resets and the item strip each run in their own try block, so a failure is logged
 * and the next stage still runs.
 */
package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.admin.InventoryBackupStore;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Shared Mahoraga-adaptation clear + inventory strip.
 */
public final class MahoragaAdaptCleanup {

	private MahoragaAdaptCleanup() {}

	/**
	 * Zeros both adaptation flags and strips the Mahoraga wheel and body helmet
	 * items from every inventory slot and the ender chest (including
	 * recursively through stored containers and nested BlockEntityTags).
	 */
	public static void clearAdaptation(Player entity) {
		// A null player returns before any flag is cleared or any backup is taken.
		if (entity == null)
			return;
		try {
			entity.getPersistentData().m_128347_("IsMahoraga", 0.0);
		} catch (Throwable t) {
			JujutsucraftaddonMod.LOGGER.warn("[JJKUR] MahoragaAdaptCleanup: failed to clear IsMahoraga flag", t);
		}
		try {
			// If the capability is absent, ifPresent skips both the reset and the sync.
			entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
				vars.Mahoraga = 0.0;
				vars.syncPlayerVariables(entity);
			});
		} catch (Throwable t) {
			JujutsucraftaddonMod.LOGGER.warn("[JJKUR] MahoragaAdaptCleanup: failed to clear addon.Mahoraga flag", t);
		}
		// Snapshot the inventory before the wheel/body strip below
		// mutates it.
		InventoryBackupStore.backup(entity, "MAHORAGA_CLEANUP");
		// Strip the Mahoraga wheel and body helmet items.
		try {
			Item wheel = JujutsucraftModItems.MAHORAGA_WHEEL_HELMET.get();
			Item body = JujutsucraftModItems.MAHORAGA_BODY_HELMET.get();
			// The three slot lists use identical logic: a wheel or body stack is replaced by the
			// empty stack, and any other stack has its stored contents scrubbed in place.
			for (int i = 0; i < entity.m_150109_().f_35975_.size(); i++) {
				ItemStack s = entity.m_150109_().f_35975_.get(i);
				if (isWheelOrBody(s, wheel, body))
					entity.m_150109_().f_35975_.set(i, ItemStack.f_41583_);
				else
					scrubContainerItem(s, wheel, body);
			}
			for (int i = 0; i < entity.m_150109_().f_35976_.size(); i++) {
				ItemStack s = entity.m_150109_().f_35976_.get(i);
				if (isWheelOrBody(s, wheel, body))
					entity.m_150109_().f_35976_.set(i, ItemStack.f_41583_);
				else
					scrubContainerItem(s, wheel, body);
			}
			for (int i = 0; i < entity.m_150109_().f_35974_.size(); i++) {
				ItemStack s = entity.m_150109_().f_35974_.get(i);
				if (isWheelOrBody(s, wheel, body))
					entity.m_150109_().f_35974_.set(i, ItemStack.f_41583_);
				else
					scrubContainerItem(s, wheel, body);
			}
			// The change call runs once per container, after all of its slots have been edited.
			entity.m_150109_().m_6596_();
			PlayerEnderChestContainer ender = entity.m_36327_();
			if (ender != null) {
				for (int i = 0; i < ender.m_6643_(); i++) {
					ItemStack s = ender.m_8020_(i);
					if (isWheelOrBody(s, wheel, body))
						ender.m_6836_(i, ItemStack.f_41583_);
					else
						scrubContainerItem(s, wheel, body);
				}
				ender.m_6596_();
			}
		} catch (Throwable t) {
			// A failure partway through leaves the slots already visited stripped and the rest
			// untouched.
			JujutsucraftaddonMod.LOGGER.warn("[JJKUR] MahoragaAdaptCleanup: inventory/ender-chest scan failed (wheel/body strip incomplete)", t);
		}
	}

	private static boolean isWheelOrBody(ItemStack s, Item wheel, Item body) {
		if (s == null || s.m_41619_())
			return false;
		Item i = s.m_41720_();
		return i == wheel || i == body;
	}

	/**
	 * Recursively scrubs wheel / body items out of any container item's serialized
	 * storage, checking both BlockEntityTag.Items and tag.Items.
	 */
	private static void scrubContainerItem(ItemStack container, Item wheel, Item body) {
		// A stack without a tag cannot hold stored items, so it is skipped.
		if (container == null || container.m_41619_() || !container.m_41782_())
			return;
		CompoundTag root = container.m_41783_();
		if (root == null)
			return;
		// Type 10 is a compound tag and 9 is a list tag; when both are present,
		// BlockEntityTag.Items and the top-level Items list are each scrubbed.
		CompoundTag bet = root.m_128425_("BlockEntityTag", 10) ? root.m_128469_("BlockEntityTag") : null;
		if (bet != null && bet.m_128425_("Items", 9))
			scrubItemsList(bet.m_128437_("Items", 10), wheel, body);
		if (root.m_128425_("Items", 9))
			scrubItemsList(root.m_128437_("Items", 10), wheel, body);
	}

	private static void scrubItemsList(ListTag items, Item wheel, Item body) {
		if (items == null)
			return;
		// The ids are resolved again at every recursion level. An empty id disables matching for
		// that item, so blank entry ids are never removed.
		String wheelId = RegistryIdSafety.idOf(wheel);
		String bodyId = RegistryIdSafety.idOf(body);
		// Iterating backwards keeps remove(i) from skipping entries. For example, removing index 3
		// of 5 shifts index 4 down to 3, which has already been visited.
		for (int i = items.size() - 1; i >= 0; i--) {
			Tag t = items.get(i);
			if (!(t instanceof CompoundTag entry))
				continue;
			String id = entry.m_128461_("id");
			if ((!wheelId.isEmpty() && wheelId.equals(id)) || (!bodyId.isEmpty() && bodyId.equals(id))) {
				// The whole entry is removed regardless of its stack count, and a removed entry is
				// not descended into.
				items.remove(i);
				continue;
			}
			// Entries that are themselves containers are scrubbed at the same two paths, to any
			// nesting depth.
			if (entry.m_128425_("tag", 10)) {
				CompoundTag innerTag = entry.m_128469_("tag");
				if (innerTag.m_128425_("BlockEntityTag", 10)) {
					CompoundTag innerBet = innerTag.m_128469_("BlockEntityTag");
					if (innerBet.m_128425_("Items", 9))
						scrubItemsList(innerBet.m_128437_("Items", 10), wheel, body);
				}
				if (innerTag.m_128425_("Items", 9))
					scrubItemsList(innerTag.m_128437_("Items", 10), wheel, body);
			}
		}
	}
}
