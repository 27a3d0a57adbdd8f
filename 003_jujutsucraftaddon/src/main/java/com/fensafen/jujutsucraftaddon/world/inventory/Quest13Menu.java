/*
 * Backs the QUEST_13 menu type as a container menu without item slots, built from the opening
 * player's inventory and an optional buffer. When the buffer is present, the constructor reads a
 * block position into x, y and z and ties access to that level and position. The validity check
 * always passes and shift-click always returns an empty stack, so distance never closes the menu
 * and no items move.
 */
package com.fensafen.jujutsucraftaddon.world.inventory;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMenus;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class Quest13Menu extends AbstractContainerMenu implements Supplier<Map<Integer, Slot>> {
	/**
	 * Static, so one map is shared by every instance of this menu.
	 */
	public static final HashMap<String, Object> guistate = new HashMap<>();
	@Nonnull
	public final Level world;
	@Nonnull
	public final Player entity;
	public int x, y, z;
	private ContainerLevelAccess access = ContainerLevelAccess.f_39287_;
	private final Map<Integer, Slot> customSlots = new HashMap<>();
	private final boolean bound = false;
	private final Supplier<Boolean> boundItemMatcher = null;
	private final Entity boundEntity = null;
	private final BlockEntity boundBlockEntity = null;

	/**
	 * Without extra data, x, y and z stay 0 and access keeps its default.
	 */
	public Quest13Menu(int id, @Nonnull Inventory inv, FriendlyByteBuf extraData) {
		super(JujutsucraftaddonModMenus.QUEST_13.get(), id);
		this.entity = Objects.requireNonNull(inv.f_35978_);
		this.world = Objects.requireNonNull(inv.f_35978_.m_9236_());
		BlockPos pos = null;
		if (extraData != null) {
			// Reads the block position that the opener must write first in the buffer.
			pos = extraData.m_130135_();
			this.x = pos.m_123341_();
			this.y = pos.m_123342_();
			this.z = pos.m_123343_();
			this.access = ContainerLevelAccess.m_39289_(this.world, pos);
		}
	}

	@Override
	public boolean m_6875_(@Nonnull Player player) {
		return true;
	}

	@Override
	public ItemStack m_7648_(@Nonnull Player playerIn, int index) {
		// The empty stack tells the shift-click loop there is nothing to move.
		return ItemStack.f_41583_;
	}

	@Override
	public Map<Integer, Slot> get() {
		return this.customSlots;
	}
}
