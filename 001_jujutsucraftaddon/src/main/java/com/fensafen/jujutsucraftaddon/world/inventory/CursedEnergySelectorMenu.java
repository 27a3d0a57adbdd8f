/*
 * Menu with no slots of its own, opened for a player and optionally tied to a block position read
 * from the opening buffer. On the server, each `m_38946_` call compares the main-hand item with a
 * saved copy and pushes a slot packet only when the two differ.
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
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class CursedEnergySelectorMenu extends AbstractContainerMenu implements Supplier<Map<Integer, Slot>> {
	/**
	 * Static and shared by every instance and player.
	 */
	public static final HashMap<String, Object> guistate = new HashMap<>();
	@Nonnull
	public final Level world;

	@Nonnull
	public final Player entity;
	/**
	 * Starts empty, so the first server `m_38946_` call with a non-empty held item sends a packet.
	 */
	private ItemStack lastHand;

	public int x, y, z;
	/**
	 * Stays at this default unless the constructor receives extra data.
	 */
	private ContainerLevelAccess access = ContainerLevelAccess.f_39287_;
	private final Map<Integer, Slot> customSlots = new HashMap<>();
	private final boolean bound = false;
	private final Supplier<Boolean> boundItemMatcher = null;
	private final Entity boundEntity = null;
	private final BlockEntity boundBlockEntity = null;

	/**
	 * With null `extraData`, `x`, `y` and `z` stay 0 and `access` keeps its default.
	 */
	public CursedEnergySelectorMenu(int id, @Nonnull Inventory inv, FriendlyByteBuf extraData) {
		super((MenuType) JujutsucraftaddonModMenus.CURSED_ENERGY_SELECTOR.get(), id);
		this.lastHand = ItemStack.f_41583_;
		this.entity = Objects.requireNonNull(inv.f_35978_); // Jangan Null!!
		this.world = Objects.requireNonNull(inv.f_35978_.m_9236_()); // Jangan Null!!
		BlockPos pos = null;
		if (extraData != null) {
			pos = extraData.m_130135_();
			this.x = pos.m_123341_();
			this.y = pos.m_123342_();
			this.z = pos.m_123343_();
			access = ContainerLevelAccess.m_39289_(world, pos);
		}

	}

	@Override
	public void m_38946_() {
		super.m_38946_();
		if (this.entity instanceof ServerPlayer player) {
			// Returns early when the held item matches the saved copy, so a packet goes out only
			// on change.
			if (ItemStack.m_41728_(player.m_21205_(), this.lastHand)) {
				return;
			}
			// Stores a copy, so later edits to the held stack cannot make the comparison match
			// falsely.
			this.lastHand = player.m_21205_().m_41777_();
			// Uses container id -2, the slot index from `f_35977_` and the saved copy.
			player.f_8906_.m_9829_((Packet) new ClientboundContainerSetSlotPacket(-2, 0, player.m_150109_().f_35977_, this.lastHand));
		}
	}

	@Override
	public boolean m_6875_(@Nonnull Player player) {
		// Accepts every player unconditionally.
		return true;
	}

	@Override
	public ItemStack m_7648_(@Nonnull Player playerIn, int index) {
		// Returns an empty stack for any index.
		return ItemStack.f_41583_;
	}

	@Override
	public Map<Integer, Slot> get() {
		// Returns the live map, not a copy.
		return customSlots;
	}
}
