/*
 * Backs a 27-slot store with an `ItemStackHandler` that is filled from the player's capability tag
 * on construction. On a server-side close, the handler is written back as a fresh tag. Menu slot
 * indices run 0–26 for storage, 27–53 for the main inventory and 54–62 for the hotbar, and
 * shift-moves rely on storage coming first. Shift-moves and plain pickup clicks out of storage
 * work out the withdrawn stack and pass it to `notifyWithdrawal`, which throttles an effect
 * message per player.
 */
package com.fensafen.jujutsucraftaddon.world.inventory;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMenus;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.network.ShadowStorageWithdrawalMessage;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.Objects;

import javax.annotation.Nonnull;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.items.SlotItemHandler;

/**
 * Megumi's shadow storage: a 3x9 (27 slot) personal item container.
 *
 * <p>Items are stored in the player's capability ({@code JujutsucraftaddonModVariables.PlayerVariables.shadowStorageNBT}).
 * The capability is only written on the server when the menu is closed ({@link #m_6877_}).</p>
 */
public class MegumiShadowStorageMenu extends AbstractContainerMenu {
	public static final int STORAGE_SLOTS = 27;

	/**
	 * Toggle read through `GameChangeManager`, defaulting to 1; a value of 0 disables the effect.
	 */
	private static final String WITHDRAWAL_EFFECT_KEY = "megumi.shadow_storage.effect";
	/**
	 * Persistent-data key holding the game time before which further effects are suppressed.
	 */
	private static final String WITHDRAWAL_EFFECT_UNTIL_KEY = "JJKU_ShadowStorageEffectUntil";
	private static final int WITHDRAWAL_EFFECT_WINDOW_TICKS = 19; // 0.95s
	private final ItemStackHandler storageHandler;
	private final Player player;

	public MegumiShadowStorageMenu(int containerId, Inventory playerInventory, FriendlyByteBuf extraData) {
		super((MenuType) JujutsucraftaddonModMenus.MEGUMI_SHADOW_STORAGE.get(), containerId);
		this.player = Objects.requireNonNull(playerInventory.f_35978_);
		// Created empty; `loadFromCapability` fills it before any slot wraps it.
		this.storageHandler = new ItemStackHandler(STORAGE_SLOTS);
		loadFromCapability();
		// Shadow storage slots (3 rows x 9 columns = 27 slots)
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 9; col++) {
				int slotIndex = row * 9 + col;
				// Example: row 1, col 2 gives handler index 11 at x 44, y 36.
				this.m_38897_(new SlotItemHandler(storageHandler, slotIndex, 8 + col * 18, 18 + row * 18));
			}
		}
		// Player inventory (standard 3 rows x 9)
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 9; col++) {
				// Inventory indices 9–35 skip the hotbar's 0–8, which the next loop adds last.
				this.m_38897_(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, 85 + row * 18));
			}
		}
		// Player hotbar
		for (int col = 0; col < 9; col++) {
			this.m_38897_(new Slot(playerInventory, col, 8 + col * 18, 143));
		}
	}

	private void loadFromCapability() {
		player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
			net.minecraft.nbt.CompoundTag nbt = cap.shadowStorageNBT;
			if (nbt != null && nbt.m_128425_("Items", net.minecraft.nbt.Tag.TAG_LIST)) {
				net.minecraft.nbt.ListTag items = nbt.m_128437_("Items", net.minecraft.nbt.Tag.TAG_COMPOUND);
				for (int i = 0; i < items.size(); i++) {
					net.minecraft.nbt.CompoundTag itemTag = items.m_128728_(i);
					// Masking reads the byte as 0–255. Indices from 27 up are ignored, and a tag
					// without "Items" leaves every slot empty.
					int slot = itemTag.m_128445_("Slot") & 255;
					if (slot < STORAGE_SLOTS) {
						storageHandler.setStackInSlot(slot, ItemStack.m_41712_(itemTag));
					}
				}
			}
		});
	}

	private void saveToCapability() {
		player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
			// Writes only non-empty slots, each tagged with its index, then replaces the whole tag
			// and syncs it.
			net.minecraft.nbt.CompoundTag nbt = new net.minecraft.nbt.CompoundTag();
			net.minecraft.nbt.ListTag items = new net.minecraft.nbt.ListTag();
			for (int i = 0; i < STORAGE_SLOTS; i++) {
				ItemStack stack = storageHandler.getStackInSlot(i);
				if (!stack.m_41619_()) {
					net.minecraft.nbt.CompoundTag itemTag = new net.minecraft.nbt.CompoundTag();
					itemTag.m_128344_("Slot", (byte) i);
					stack.m_41739_(itemTag);
					items.add(itemTag);
				}
			}
			nbt.m_128365_("Items", items);
			cap.shadowStorageNBT = nbt;
			cap.syncPlayerVariables(player);
		});
	}

	@Override
	public boolean m_6875_(@Nonnull Player player) {
		return player.m_6084_();
	}

	@Nonnull
	@Override
	public ItemStack m_7648_(@Nonnull Player player, int index) {
		// Returning an empty stack means nothing was moved. Otherwise the return is a copy of the
		// stack as it was before the move.
		ItemStack result = ItemStack.f_41583_;
		Slot slot = this.f_38839_.get(index);
		if (slot != null && slot.m_6657_()) {
			ItemStack current = slot.m_7993_();
			result = current.m_41777_();
			// Copied before merging, because `m_38903_` shrinks `current` in place. That same
			// shrinking lets the count check below detect a failed move.
			ItemStack storageBefore = index < STORAGE_SLOTS ? current.m_41777_() : ItemStack.f_41583_;
			// Storage slots (index < STORAGE_SLOTS) -> player inventory
			// Player inventory -> storage slots
			if (index < STORAGE_SLOTS) {
				// Storage goes into menu indices 27 and up with the reverse flag set. Player slots
				// go into 0–26 going forward.
				if (!this.m_38903_(current, STORAGE_SLOTS, this.f_38839_.size(), true)) {
					return ItemStack.f_41583_;
				}
			} else {
				if (!this.m_38903_(current, 0, STORAGE_SLOTS, false)) {
					return ItemStack.f_41583_;
				}
			}
			if (current.m_41619_()) {
				slot.m_5852_(ItemStack.f_41583_);
			} else {
				slot.m_6654_();
			}
			// Count unchanged means nothing moved.
			if (current.m_41613_() == result.m_41613_()) {
				return ItemStack.f_41583_;
			}
			slot.m_142406_(player, current);
			// Only moves out of storage count as withdrawals, measured against what is left in the
			// slot.
			if (index < STORAGE_SLOTS)
				notifyWithdrawal(player, removedPart(storageBefore, slot.m_7993_()));
		}
		return result;
	}

	@Override
	public void m_150399_(int slotId, int button, @Nonnull ClickType clickType, @Nonnull Player player) {
		// Watches only server-side `PICKUP` clicks on storage indices. Shift-moves are covered in
		// `m_7648_`.
		boolean watchStoragePickup = !player.m_9236_().m_5776_() && clickType == ClickType.PICKUP && slotId >= 0 && slotId < STORAGE_SLOTS;
		ItemStack storageBefore = watchStoragePickup ? this.f_38839_.get(slotId).m_7993_().m_41777_() : ItemStack.f_41583_;
		super.m_150399_(slotId, button, clickType, player);
		if (watchStoragePickup)
			notifyWithdrawal(player, removedPart(storageBefore, this.f_38839_.get(slotId).m_7993_()));
	}

	@Nonnull
	private static ItemStack removedPart(@Nonnull ItemStack before, @Nonnull ItemStack after) {
		if (before.m_41619_())
			return ItemStack.f_41583_;
		if (after.m_41619_() || !ItemStack.m_150942_(before, after))
			return before.m_41777_();
		int removedCount = before.m_41613_() - after.m_41613_();
		if (removedCount <= 0)
			return ItemStack.f_41583_;
		ItemStack removed = before.m_41777_();
		removed.m_41764_(removedCount);
		return removed;
	}

	private static void notifyWithdrawal(@Nonnull Player player, @Nonnull ItemStack withdrawn) {
		// Continues only for a server player, a non-empty stack and the toggle not equal to 0.
		if (!(player instanceof ServerPlayer serverPlayer) || withdrawn.m_41619_() || GameChangeManager.getValueInt(WITHDRAWAL_EFFECT_KEY, 1) == 0)
			return;
		long now = serverPlayer.m_9236_().m_46467_();
		net.minecraft.nbt.CompoundTag persistentData = serverPlayer.getPersistentData();
		// Example: a withdrawal at time 1000 sets 1019, and later withdrawals before 1019 send no
		// effect.
		if (now < persistentData.m_128454_(WITHDRAWAL_EFFECT_UNTIL_KEY))
			return; // still inside the cooldown window of the previous effect
		persistentData.m_128356_(WITHDRAWAL_EFFECT_UNTIL_KEY, now + WITHDRAWAL_EFFECT_WINDOW_TICKS);
		ShadowStorageWithdrawalMessage.sendToTrackers(serverPlayer, withdrawn);
	}

	@Override
	public void m_6877_(@Nonnull Player player) {
		super.m_6877_(player);
		// Saves only on the server, after the superclass close has run.
		if (!player.m_9236_().m_5776_()) {
			saveToCapability();
		}
	}
}
