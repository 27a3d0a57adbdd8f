/*
 * Builds the storage screen's container: 19 item slots, 36 player inventory slots and an 11-slot
 * copy panel, all over one item handler. The constructor chooses that handler from the open
 * buffer: the held item, an entity, a ring item the player carries, or the block entity at the
 * position. The copy panel reads and writes handler indexes from YutaCopyStorage.FIRST_COPY on,
 * and a DataSlot carries the number of open copy slots to the client. ReadProcedure runs when the
 * menu is built and SaveProcedure when it is closed, while a player tick handler runs
 * ExecuteProcedure every tick the menu is open.
 */
package com.fensafen.jujutsucraftaddon.world.inventory;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMenus;
import com.fensafen.jujutsucraftaddon.network.YutaStorageSlotMessage;
import com.fensafen.jujutsucraftaddon.procedures.ExecuteProcedure;
import com.fensafen.jujutsucraftaddon.procedures.ReadProcedure;
import com.fensafen.jujutsucraftaddon.procedures.SaveProcedure;
import com.fensafen.jujutsucraftaddon.util.YutaCopyStorage;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.items.SlotItemHandler;

@Mod.EventBusSubscriber
public class YutaStorageMenu extends AbstractContainerMenu implements Supplier<Map<Integer, Slot>> {
	/**
	 * Static, so one map is shared by every instance of this menu on the same side rather than
	 * held per menu.
	 */
	public static final HashMap<String, Object> guistate = new HashMap<>();
	/**
	 * Top-left corner of the two-column copy panel; each copy slot is offset from it in steps of
	 * 18 pixels.
	 */
	public static final int COPY_PANEL_X = 213;
	public static final int COPY_PANEL_Y = 28;
	/**
	 * Client-side copy of the open-slot count, written by the DataSlot below; it stays 10 until
	 * the server's first value arrives.
	 */
	private int syncedOpenSlots = 10;

	/**
	 * On the client (m_5776_ true) this returns the synced value, because only the server asks
	 * YutaCopyStorage, so both sides agree on which copy slots accept items.
	 */
	public int openCopySlots() {
		return this.world.m_5776_() ? this.syncedOpenSlots : YutaCopyStorage.openCopySlots();
	}
	@Nonnull
	public final Level world;
	@Nonnull
	public final Player entity;
	public int x, y, z;
	/**
	 * Holds no level or position until a position is read from the buffer; the block-entity
	 * validity check uses it.
	 */
	private ContainerLevelAccess access = ContainerLevelAccess.f_39287_;
	/**
	 * Starts as a fresh 30-slot handler and is replaced when a capability is bound; every slot in
	 * this menu reads from it, or from copyHandler, which may be this same object.
	 */
	private IItemHandler internal;
	/**
	 * Only the 19 storage slots (keys 0 to 18) are recorded here and returned by get(); player and
	 * copy slots are not.
	 */
	private final Map<Integer, Slot> customSlots = new HashMap<>();
	private boolean bound = false;
	/**
	 * Returns true while the bound item is still the same stack object in its hand or inventory
	 * slot; it is compared by identity, not by contents.
	 */
	private Supplier<Boolean> boundItemMatcher = null;
	private Entity boundEntity = null;
	private BlockEntity boundBlockEntity = null;

	/**
	 * The buffer holds a block position and then zero, one or more bytes; the count of bytes left
	 * picks the binding, and a null buffer leaves the menu unbound over a throwaway 30-slot
	 * handler.
	 */
	public YutaStorageMenu(int id, Inventory inv, FriendlyByteBuf extraData) {
		super((MenuType) JujutsucraftaddonModMenus.YUTA_STORAGE.get(), id);
		this.entity = Objects.requireNonNull(inv.f_35978_);
		this.world = Objects.requireNonNull(inv.f_35978_.m_9236_());
		this.internal = new ItemStackHandler(30);
		BlockPos pos = null;
		FriendlyByteBuf data = extraData;
		if (data != null) {
			pos = data.m_130135_();
			x = pos.m_123341_();
			y = pos.m_123342_();
			z = pos.m_123343_();
			access = ContainerLevelAccess.m_39289_(world, pos);
		}
		if (pos != null && data != null) {
			// Exactly one byte left names a hand: 0 is the main hand, any other value the off
			// hand.
			if (data.readableBytes() == 1) {
				byte hand = data.readByte();
				ItemStack itemstack = hand == 0 ? this.entity.m_21205_() : this.entity.m_21206_();
				this.boundItemMatcher = () -> itemstack == (hand == 0 ? this.entity.m_21205_() : this.entity.m_21206_());
				itemstack.getCapability(ForgeCapabilities.ITEM_HANDLER, null).ifPresent(capability -> {
					this.internal = capability;
					this.bound = true;
				});
			} else if (data.readableBytes() > 1) {
				// Skips one marker byte, then reads a var-int entity id that is looked up in the
				// current level.
				data.readByte();
				this.boundEntity = this.world.m_6815_(data.m_130242_());
				if (this.boundEntity != null) {
					this.boundEntity.getCapability(ForgeCapabilities.ITEM_HANDLER, null).ifPresent(capability -> {
						this.internal = capability;
						this.bound = true;
					});
				}
			} else if (!tryBindToYutaRing(this.entity)) {
				this.boundBlockEntity = this.world.m_7702_(pos);
				if (this.boundBlockEntity != null) {
					this.boundBlockEntity.getCapability(ForgeCapabilities.ITEM_HANDLER, null).ifPresent(capability -> {
						this.internal = capability;
						this.bound = true;
					});
				}
			}
		}
		// Storage slot 0 refuses every item placed by the player, so it can only be filled by code
		// that writes to the handler.
		this.customSlots
				.put(0,
						this.m_38897_(new SlotItemHandler(this.internal, 0, 93, 94) {
							public boolean m_5857_(ItemStack stack) {
								return false;
							}
						}));
		// Slots 1 to 18 share one pattern: YutaCopyStorage decides what each index accepts, and a
		// non-empty set reports ctype 0 while a non-empty take reports ctype 1, with meta always
		// 0.
		this.customSlots.put(1, this.m_38897_(new SlotItemHandler(this.internal, 1, 11, 50) {

			@Override
			public boolean m_5857_(ItemStack stack) {
				return YutaCopyStorage.allowedInSlot(this.getSlotIndex(), stack);
			}

			// Runs only when the stack put in is not empty, so clearing the slot sends nothing.
			@Override
			public void m_5852_(ItemStack stack) {
				super.m_5852_(stack);
				if (!stack.m_41619_()) {
					YutaStorageMenu.this.slotChanged(1, 0, 0);
				}
			}

			@Override
			public void m_142406_(@Nonnull Player entity, @Nonnull ItemStack stack) {
				super.m_142406_(entity, stack);
				if (!stack.m_41619_()) {
					YutaStorageMenu.this.slotChanged(1, 1, 0);
				}
			}
		}));
		this.customSlots.put(2, this.m_38897_(new SlotItemHandler(this.internal, 2, 38, 50) {

			@Override
			public boolean m_5857_(ItemStack stack) {
				return YutaCopyStorage.allowedInSlot(this.getSlotIndex(), stack);
			}

			@Override
			public void m_5852_(ItemStack stack) {
				super.m_5852_(stack);
				if (!stack.m_41619_()) {
					YutaStorageMenu.this.slotChanged(2, 0, 0);
				}
			}

			@Override
			public void m_142406_(@Nonnull Player entity, @Nonnull ItemStack stack) {
				super.m_142406_(entity, stack);
				if (!stack.m_41619_()) {
					YutaStorageMenu.this.slotChanged(2, 1, 0);
				}
			}
		}));
		this.customSlots.put(3, this.m_38897_(new SlotItemHandler(this.internal, 3, 11, 79) {

			@Override
			public boolean m_5857_(ItemStack stack) {
				return YutaCopyStorage.allowedInSlot(this.getSlotIndex(), stack);
			}

			@Override
			public void m_5852_(ItemStack stack) {
				super.m_5852_(stack);
				if (!stack.m_41619_()) {
					YutaStorageMenu.this.slotChanged(3, 0, 0);
				}
			}

			@Override
			public void m_142406_(@Nonnull Player entity, @Nonnull ItemStack stack) {
				super.m_142406_(entity, stack);
				if (!stack.m_41619_()) {
					YutaStorageMenu.this.slotChanged(3, 1, 0);
				}
			}
		}));
		this.customSlots.put(4, this.m_38897_(new SlotItemHandler(this.internal, 4, 38, 79) {

			@Override
			public boolean m_5857_(ItemStack stack) {
				return YutaCopyStorage.allowedInSlot(this.getSlotIndex(), stack);
			}

			@Override
			public void m_5852_(ItemStack stack) {
				super.m_5852_(stack);
				if (!stack.m_41619_()) {
					YutaStorageMenu.this.slotChanged(4, 0, 0);
				}
			}

			@Override
			public void m_142406_(@Nonnull Player entity, @Nonnull ItemStack stack) {
				super.m_142406_(entity, stack);
				if (!stack.m_41619_()) {
					YutaStorageMenu.this.slotChanged(4, 1, 0);
				}
			}
		}));
		this.customSlots.put(5, this.m_38897_(new SlotItemHandler(this.internal, 5, 119, 50) {

			@Override
			public boolean m_5857_(ItemStack stack) {
				return YutaCopyStorage.allowedInSlot(this.getSlotIndex(), stack);
			}

			@Override
			public void m_5852_(ItemStack stack) {
				super.m_5852_(stack);
				if (!stack.m_41619_()) {
					YutaStorageMenu.this.slotChanged(5, 0, 0);
				}
			}

			@Override
			public void m_142406_(@Nonnull Player entity, @Nonnull ItemStack stack) {
				super.m_142406_(entity, stack);
				if (!stack.m_41619_()) {
					YutaStorageMenu.this.slotChanged(5, 1, 0);
				}
			}
		}));
		this.customSlots.put(6, this.m_38897_(new SlotItemHandler(this.internal, 6, 146, 50) {

			@Override
			public boolean m_5857_(ItemStack stack) {
				return YutaCopyStorage.allowedInSlot(this.getSlotIndex(), stack);
			}

			@Override
			public void m_5852_(ItemStack stack) {
				super.m_5852_(stack);
				if (!stack.m_41619_()) {
					YutaStorageMenu.this.slotChanged(6, 0, 0);
				}
			}

			@Override
			public void m_142406_(@Nonnull Player entity, @Nonnull ItemStack stack) {
				super.m_142406_(entity, stack);
				if (!stack.m_41619_()) {
					YutaStorageMenu.this.slotChanged(6, 1, 0);
				}
			}
		}));
		this.customSlots.put(7, this.m_38897_(new SlotItemHandler(this.internal, 7, 119, 79) {

			@Override
			public boolean m_5857_(ItemStack stack) {
				return YutaCopyStorage.allowedInSlot(this.getSlotIndex(), stack);
			}

			@Override
			public void m_5852_(ItemStack stack) {
				super.m_5852_(stack);
				if (!stack.m_41619_()) {
					YutaStorageMenu.this.slotChanged(7, 0, 0);
				}
			}

			@Override
			public void m_142406_(@Nonnull Player entity, @Nonnull ItemStack stack) {
				super.m_142406_(entity, stack);
				if (!stack.m_41619_()) {
					YutaStorageMenu.this.slotChanged(7, 1, 0);
				}
			}
		}));
		this.customSlots.put(8, this.m_38897_(new SlotItemHandler(this.internal, 8, 146, 79) {

			@Override
			public boolean m_5857_(ItemStack stack) {
				return YutaCopyStorage.allowedInSlot(this.getSlotIndex(), stack);
			}

			@Override
			public void m_5852_(ItemStack stack) {
				super.m_5852_(stack);
				if (!stack.m_41619_()) {
					YutaStorageMenu.this.slotChanged(8, 0, 0);
				}
			}

			@Override
			public void m_142406_(@Nonnull Player entity, @Nonnull ItemStack stack) {
				super.m_142406_(entity, stack);
				if (!stack.m_41619_()) {
					YutaStorageMenu.this.slotChanged(8, 1, 0);
				}
			}
		}));
		this.customSlots.put(9, this.m_38897_(new SlotItemHandler(this.internal, 9, 65, 79) {

			@Override
			public boolean m_5857_(ItemStack stack) {
				return YutaCopyStorage.allowedInSlot(this.getSlotIndex(), stack);
			}

			@Override
			public void m_5852_(ItemStack stack) {
				super.m_5852_(stack);
				if (!stack.m_41619_()) {
					YutaStorageMenu.this.slotChanged(9, 0, 0);
				}
			}

			@Override
			public void m_142406_(@Nonnull Player entity, @Nonnull ItemStack stack) {
				super.m_142406_(entity, stack);
				if (!stack.m_41619_()) {
					YutaStorageMenu.this.slotChanged(9, 1, 0);
				}
			}
		}));
		this.customSlots.put(10, this.m_38897_(new SlotItemHandler(this.internal, 10, 65, 50) {

			@Override
			public boolean m_5857_(ItemStack stack) {
				return YutaCopyStorage.allowedInSlot(this.getSlotIndex(), stack);
			}

			@Override
			public void m_5852_(ItemStack stack) {
				super.m_5852_(stack);
				if (!stack.m_41619_()) {
					YutaStorageMenu.this.slotChanged(10, 0, 0);
				}
			}

			@Override
			public void m_142406_(@Nonnull Player entity, @Nonnull ItemStack stack) {
				super.m_142406_(entity, stack);
				if (!stack.m_41619_()) {
					YutaStorageMenu.this.slotChanged(10, 1, 0);
				}
			}
		}));
		this.customSlots.put(11, this.m_38897_(new SlotItemHandler(this.internal, 11, 173, 79) {

			@Override
			public boolean m_5857_(ItemStack stack) {
				return YutaCopyStorage.allowedInSlot(this.getSlotIndex(), stack);
			}

			@Override
			public void m_5852_(ItemStack stack) {
				super.m_5852_(stack);
				if (!stack.m_41619_()) {
					YutaStorageMenu.this.slotChanged(11, 0, 0);
				}
			}

			@Override
			public void m_142406_(@Nonnull Player entity, @Nonnull ItemStack stack) {
				super.m_142406_(entity, stack);
				if (!stack.m_41619_()) {
					YutaStorageMenu.this.slotChanged(11, 1, 0);
				}
			}
		}));
		this.customSlots.put(12, this.m_38897_(new SlotItemHandler(this.internal, 12, 173, 50) {

			@Override
			public boolean m_5857_(ItemStack stack) {
				return YutaCopyStorage.allowedInSlot(this.getSlotIndex(), stack);
			}

			@Override
			public void m_5852_(ItemStack stack) {
				super.m_5852_(stack);
				if (!stack.m_41619_()) {
					YutaStorageMenu.this.slotChanged(12, 0, 0);
				}
			}

			@Override
			public void m_142406_(@Nonnull Player entity, @Nonnull ItemStack stack) {
				super.m_142406_(entity, stack);
				if (!stack.m_41619_()) {
					YutaStorageMenu.this.slotChanged(12, 1, 0);
				}
			}
		}));
		this.customSlots.put(13, this.m_38897_(new SlotItemHandler(this.internal, 13, 173, 20) {

			@Override
			public boolean m_5857_(ItemStack stack) {
				return YutaCopyStorage.allowedInSlot(this.getSlotIndex(), stack);
			}

			@Override
			public void m_5852_(ItemStack stack) {
				super.m_5852_(stack);
				if (!stack.m_41619_()) {
					YutaStorageMenu.this.slotChanged(13, 0, 0);
				}
			}

			@Override
			public void m_142406_(@Nonnull Player entity, @Nonnull ItemStack stack) {
				super.m_142406_(entity, stack);
				if (!stack.m_41619_()) {
					YutaStorageMenu.this.slotChanged(13, 1, 0);
				}
			}
		}));
		this.customSlots.put(14, this.m_38897_(new SlotItemHandler(this.internal, 14, 146, 20) {

			@Override
			public boolean m_5857_(ItemStack stack) {
				return YutaCopyStorage.allowedInSlot(this.getSlotIndex(), stack);
			}

			@Override
			public void m_5852_(ItemStack stack) {
				super.m_5852_(stack);
				if (!stack.m_41619_()) {
					YutaStorageMenu.this.slotChanged(14, 0, 0);
				}
			}

			@Override
			public void m_142406_(@Nonnull Player entity, @Nonnull ItemStack stack) {
				super.m_142406_(entity, stack);
				if (!stack.m_41619_()) {
					YutaStorageMenu.this.slotChanged(14, 1, 0);
				}
			}
		}));
		this.customSlots.put(15, this.m_38897_(new SlotItemHandler(this.internal, 15, 119, 20) {

			@Override
			public boolean m_5857_(ItemStack stack) {
				return YutaCopyStorage.allowedInSlot(this.getSlotIndex(), stack);
			}

			@Override
			public void m_5852_(ItemStack stack) {
				super.m_5852_(stack);
				if (!stack.m_41619_()) {
					YutaStorageMenu.this.slotChanged(15, 0, 0);
				}
			}

			@Override
			public void m_142406_(@Nonnull Player entity, @Nonnull ItemStack stack) {
				super.m_142406_(entity, stack);
				if (!stack.m_41619_()) {
					YutaStorageMenu.this.slotChanged(15, 1, 0);
				}
			}
		}));
		this.customSlots.put(16, this.m_38897_(new SlotItemHandler(this.internal, 16, 10, 21) {

			@Override
			public boolean m_5857_(ItemStack stack) {
				return YutaCopyStorage.allowedInSlot(this.getSlotIndex(), stack);
			}

			@Override
			public void m_5852_(ItemStack stack) {
				super.m_5852_(stack);
				if (!stack.m_41619_()) {
					YutaStorageMenu.this.slotChanged(16, 0, 0);
				}
			}

			@Override
			public void m_142406_(@Nonnull Player entity, @Nonnull ItemStack stack) {
				super.m_142406_(entity, stack);
				if (!stack.m_41619_()) {
					YutaStorageMenu.this.slotChanged(16, 1, 0);
				}
			}
		}));
		this.customSlots.put(17, this.m_38897_(new SlotItemHandler(this.internal, 17, 38, 21) {

			@Override
			public boolean m_5857_(ItemStack stack) {
				return YutaCopyStorage.allowedInSlot(this.getSlotIndex(), stack);
			}

			@Override
			public void m_5852_(ItemStack stack) {
				super.m_5852_(stack);
				if (!stack.m_41619_()) {
					YutaStorageMenu.this.slotChanged(17, 0, 0);
				}
			}

			@Override
			public void m_142406_(@Nonnull Player entity, @Nonnull ItemStack stack) {
				super.m_142406_(entity, stack);
				if (!stack.m_41619_()) {
					YutaStorageMenu.this.slotChanged(17, 1, 0);
				}
			}
		}));
		this.customSlots.put(18, this.m_38897_(new SlotItemHandler(this.internal, 18, 65, 21) {

			@Override
			public boolean m_5857_(ItemStack stack) {
				return YutaCopyStorage.allowedInSlot(this.getSlotIndex(), stack);
			}

			@Override
			public void m_5852_(ItemStack stack) {
				super.m_5852_(stack);
				if (!stack.m_41619_()) {
					YutaStorageMenu.this.slotChanged(18, 0, 0);
				}
			}

			@Override
			public void m_142406_(@Nonnull Player entity, @Nonnull ItemStack stack) {
				super.m_142406_(entity, stack);
				if (!stack.m_41619_()) {
					YutaStorageMenu.this.slotChanged(18, 1, 0);
				}
			}
		}));
		// Three rows of nine main-inventory slots (inventory indexes 9 to 35) become menu slots 19
		// to 45, 18 pixels apart starting at (21, 117).
		for (int si = 0; si < 3; ++si)
			for (int sj = 0; sj < 9; ++sj)
				this.m_38897_(new Slot(inv, sj + (si + 1) * 9, 21 + sj * 18, 117 + si * 18));
		// Hotbar indexes 0 to 8 become menu slots 46 to 54 on one row at y 175; the quick-move
		// code relies on this order.
		for (int si = 0; si < 9; ++si)
			this.m_38897_(new Slot(inv, si, 21 + si * 18, 175));
		// The copy indexes need a handler with at least 30 slots; a smaller bound handler is
		// replaced by a separate 30-slot handler for the panel.
		IItemHandler copyHandler = (this.internal.getSlots() >= 30) ? this.internal : new ItemStackHandler(30);
		// Copies may be placed only when the panel uses the menu's own handler and no block entity
		// is bound; otherwise every copy slot refuses items.
		boolean realCopyStorage = (copyHandler == this.internal && this.boundBlockEntity == null);
		// Sends the server's openCopySlots() to the client through the menu's data sync, where it
		// lands in syncedOpenSlots.
		this.m_38895_(new DataSlot() {
			public int m_6501_() { return YutaStorageMenu.this.openCopySlots(); }
			public void m_6422_(int value) { YutaStorageMenu.this.syncedOpenSlots = value; }
		});
		// Eleven copy slots (ci 0 to 10) become menu slots 55 to 65 and point at handler indexes
		// FIRST_COPY to FIRST_COPY + 10.
		for (int ci = 0; ci <= 10; ++ci) {
			int index = YutaCopyStorage.FIRST_COPY + ci;
			boolean domain = (index == YutaCopyStorage.DOMAIN);
			// The domain index sits alone at (222, 134); the rest fill two columns left to right,
			// for example ci 3 goes to column 1, row 1, at (231, 46).
			int sx = domain ? 222 : COPY_PANEL_X + (ci % 2) * 18;
			int sy = domain ? 134 : COPY_PANEL_Y + (ci / 2) * 18;
			this.m_38897_(new SlotItemHandler(copyHandler, index, sx, sy) {
				public boolean m_5857_(ItemStack stack) {
					// Anything that is not a copy is refused, and so is every item when
					// realCopyStorage is false.
					if (!realCopyStorage || !YutaCopyStorage.isCopy(stack)) return false;
					// The domain slot ignores the open-slot limit and only refuses adapt copies.
					if (domain) return !YutaCopyStorage.isAdaptCopy(stack);
					// Slot number ci is open only while ci is less than the open count; with 10
					// open, ci 0 to 9 accept items and ci 10 does not.
					return index < YutaCopyStorage.FIRST_COPY + YutaStorageMenu.this.openCopySlots();
				}
				// Both limits are 1, so each copy slot holds at most a single item, whatever the
				// stack's own maximum.
				public int m_6641_() { return 1; }
				public int m_5866_(@Nonnull ItemStack stack) { return 1; }
			});
		}
		// Runs after every slot exists, so whatever it loads can be shown in the full menu.
		ReadProcedure.execute(this.entity);
	}

	/**
	 * An unbound menu is always valid; a bound one stays valid only while its source does.
	 */
	@Override
	public boolean m_6875_(@Nonnull Player player) {
		if (this.bound) {
			if (this.boundItemMatcher != null)
				return this.boundItemMatcher.get();
			// For a block entity, the vanilla distance check is made against the block's type at
			// the stored position.
			if (this.boundBlockEntity != null)
				return AbstractContainerMenu.m_38889_(Objects.requireNonNull(this.access), Objects.requireNonNull(player),
						Objects.requireNonNull(this.boundBlockEntity.m_58900_().m_60734_()));
			if (this.boundEntity != null)
				return this.boundEntity.m_6084_();
		}
		return true;
	}

	/**
	 * Shift-click: moves the whole stack and returns a copy of what was in the slot, or the empty
	 * stack when nothing moved, which stops the caller from repeating.
	 */
	@Override
	public ItemStack m_7648_(@Nonnull Player playerIn, int index) {
		ItemStack itemstack = ItemStack.f_41583_;
		Slot slot = this.f_38839_.get(index);
		if (slot != null && slot.m_6657_()) {
			ItemStack itemstack1 = Objects.requireNonNull(slot.m_7993_());
			itemstack = itemstack1.m_41777_();
			// Menu slots 19 to 54 are the player's inventory; 0 to 18 are storage and 55 to 65 the
			// copy panel.
			int playerEnd = 55;
			// Copies try menu slots 55 to 64 and other items try storage 0 to 18; the end index is
			// exclusive in both cases.
			if (index >= 19 && index < playerEnd) {
				// Copies go to the copy panel, anything else to the storage slots; failing that, swap between inventory and hotbar
				if (YutaCopyStorage.isCopy(itemstack1) ? !this.m_38903_(itemstack1, 55, 65, false)
						: !this.m_38903_(itemstack1, 0, 19, false)) {
					// The fallback sends main inventory (19 to 45) to the hotbar (46 to 54),
					// filling from the end, and the hotbar back to the main inventory.
					if (index < playerEnd - 9) {
						if (!this.m_38903_(itemstack1, playerEnd - 9, playerEnd, true))
							return ItemStack.f_41583_;
					} else if (!this.m_38903_(itemstack1, 19, playerEnd - 9, false)) {
						return ItemStack.f_41583_;
					}
				}
			} else {
				// Storage and copy items go back to the player, hotbar first, since the search
				// runs backwards from 54.
				if (!this.m_38903_(itemstack1, 19, playerEnd, true))
					return ItemStack.f_41583_;
				// Lets the slot react to the amount that left it, based on the stack before and
				// after the move.
				slot.m_40234_(Objects.requireNonNull(itemstack1), Objects.requireNonNull(itemstack));
			}
			// An emptied source is set to the empty stack so the slot's own set logic runs;
			// otherwise it is only marked changed.
			if (itemstack1.m_41613_() == 0) {
				slot.m_5852_(Objects.requireNonNull(ItemStack.f_41583_));
			} else {
				slot.m_6654_();
			}

			// If no items moved, it returns empty so the click is not repeated forever.
			if (itemstack1.m_41613_() == itemstack.m_41613_()) {
				return ItemStack.f_41583_;
			}
			// Fires the slot's take logic, so storage slots 1 to 18 also report a ctype 1 change
			// here.
			slot.m_142406_(Objects.requireNonNull(playerIn), itemstack1);
		}
		return itemstack;
	}

	/*
	 * Honours each slot's placement check and maximum stack size while merging
	 */
	@Override
	protected boolean m_38903_(@Nonnull ItemStack stack, int startIndex, int endIndex, boolean reverseDirection) {
		boolean flag = false;
		int i = startIndex;
		if (reverseDirection) {
			i = endIndex - 1;
		}
		// First pass, only for stackable items: top up existing matching stacks, with the slot
		// checking the stack already in it, not the incoming one.
		if (stack.m_41753_()) {
			while (!stack.m_41619_() && (reverseDirection ? i >= startIndex : i < endIndex)) {
				Slot slot = this.f_38839_.get(i);
				ItemStack itemstack = Objects.requireNonNull(slot.m_7993_());
				if (slot.m_5857_(itemstack) && !itemstack.m_41619_() && ItemStack.m_150942_(stack, itemstack)) {
					int j = itemstack.m_41613_() + stack.m_41613_();
					// The cap is the lower of the slot's limit and the item's limit, so a copy
					// slot caps at 1 even for items that stack to 64.
					int maxSize = Math.min(slot.m_6641_(), stack.m_41741_());
					// Example: 40 added to 30 with a cap of 64 gives 70, which is over 64, so the
					// slot is set to 64 and 6 remain in the incoming stack.
					if (j <= maxSize) {
						stack.m_41764_(0);
						itemstack.m_41764_(j);
						slot.m_5852_(Objects.requireNonNull(itemstack));
						flag = true;
					} else if (itemstack.m_41613_() < maxSize) {
						stack.m_41774_(maxSize - itemstack.m_41613_());
						itemstack.m_41764_(maxSize);
						slot.m_5852_(Objects.requireNonNull(itemstack));
						flag = true;
					}
				}
				if (reverseDirection) {
					--i;
				} else {
					++i;
				}
			}
		}
		// Second pass: the first empty slot that accepts the stack takes as much as its limit
		// allows.
		if (!stack.m_41619_()) {
			if (reverseDirection) {
				i = endIndex - 1;
			} else {
				i = startIndex;
			}
			while (reverseDirection ? i >= startIndex : i < endIndex) {
				Slot slot1 = this.f_38839_.get(i);
				ItemStack itemstack1 = Objects.requireNonNull(slot1.m_7993_());
				if (itemstack1.m_41619_() && slot1.m_5857_(stack)) {
					// Example: 3 copies into an empty copy slot with limit 1 puts 1 there and
					// leaves 2 in the source stack.
					if (stack.m_41613_() > slot1.m_6641_()) {
						slot1.m_269060_(Objects.requireNonNull(stack.m_41620_(slot1.m_6641_())));
					} else {
						slot1.m_269060_(Objects.requireNonNull(stack.m_41620_(stack.m_41613_())));
					}
					slot1.m_6654_();
					flag = true;
					// Stops after one empty slot is filled, so any rest stays in the source stack.
					return flag;
				}
				if (reverseDirection) {
					--i;
				} else {
					++i;
				}
			}
		}
		return flag;
	}

	/**
	 * Runs when the menu closes; the handler is saved before unbound contents are handed back.
	 */
	@Override
	public void m_6877_(@Nonnull Player playerIn) {
		super.m_6877_(playerIn);
		SaveProcedure.execute(this.entity);
		// Only an unbound menu returns items, because its handler exists only for this menu; bound
		// sources keep their contents.
		if (!this.bound && playerIn instanceof ServerPlayer serverPlayer) {
			// A dead or disconnected player gets the items dropped in the world; a live one has
			// them put back in the inventory.
			if (!serverPlayer.m_6084_() || serverPlayer.m_9232_()) {
				for (int i = 0; i < this.internal.getSlots(); i++) {
					// Slot 0 is skipped; every other slot of the handler is emptied, including the
					// copy indexes when they share it.
					if (i == 0)
						continue;
					ItemStack _st = this.internal.getStackInSlot(i);
					if (!_st.m_41619_())
						playerIn.m_36176_(
								Objects.requireNonNull(this.internal.extractItem(i, _st.m_41613_(), false)), false);
				}
			} else {
				for (int i = 0; i < this.internal.getSlots(); i++) {
					if (i == 0)
						continue;
					ItemStack _st = this.internal.getStackInSlot(i);
					if (!_st.m_41619_())
						playerIn.m_150109_()
								.m_150079_(
										Objects.requireNonNull(this.internal.extractItem(i, _st.m_41613_(), false)));
				}
			}
		}
	}

	/**
	 * Runs only on the client: the change is sent to the server and also applied at once on the
	 * client with the same arguments and the menu's position.
	 */
	private void slotChanged(int slotid, int ctype, int meta) {
		if (this.world != null && this.world.m_5776_()) {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new YutaStorageSlotMessage(slotid, x, y, z, ctype, meta));
			YutaStorageSlotMessage.handleSlotAction(this.entity, slotid, ctype, meta, this.x, this.y, this.z);
		}
	}

	/**
	 * Hands out the live map of storage slots 0 to 18, not a copy.
	 */
	@Override
	public Map<Integer, Slot> get() {
		return this.customSlots;
	}

	/**
	 * Checks the main hand, then the off hand, then each main-inventory slot in order, and binds
	 * to the first ring found.
	 */
	private boolean tryBindToYutaRing(Player player) {
		ItemStack main = player.m_21205_();
		// A ring in the main hand ends the search even when it has no handler capability, in which
		// case false is returned and the off hand is not checked.
		if (main.m_41720_() == JujutsucraftaddonModItems.YUTA_RING.get()) {
			this.boundItemMatcher = () -> main == player.m_21205_();
			main.getCapability(ForgeCapabilities.ITEM_HANDLER, null).ifPresent(capability -> {
				this.internal = capability;
				this.bound = true;
			});
			return this.bound;
		}
		ItemStack off = player.m_21206_();
		if (off.m_41720_() == JujutsucraftaddonModItems.YUTA_RING.get()) {
			this.boundItemMatcher = () -> off == player.m_21206_();
			off.getCapability(ForgeCapabilities.ITEM_HANDLER, null).ifPresent(capability -> {
				this.internal = capability;
				this.bound = true;
			});
			return this.bound;
		}
		// In the inventory search, a ring without a handler is skipped and the loop goes on to
		// later slots.
		for (int i = 0; i < player.m_150109_().f_35974_.size(); i++) {
			ItemStack stack = player.m_150109_().f_35974_.get(i);
			if (stack.m_41720_() == JujutsucraftaddonModItems.YUTA_RING.get()) {
				final int idx = i;
				// The stack is checked by its slot index, so moving the ring to another slot makes
				// the menu invalid.
				this.boundItemMatcher = () -> player.m_150109_().f_35974_.get(idx) == stack;
				stack.getCapability(ForgeCapabilities.ITEM_HANDLER, null).ifPresent(capability -> {
					this.internal = capability;
					this.bound = true;
				});
				if (this.bound)
					return true;
			}
		}
		return false;
	}

	/**
	 * Runs on whichever side raises the player tick; the open menu is read from the player each
	 * time.
	 */
	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		Player entity = event.player;
		// Only the END phase is used, so the procedure runs once per tick, after the player's own
		// update.
		if (event.phase == TickEvent.Phase.END) {
			if (entity.f_36096_ instanceof YutaStorageMenu) {
				ExecuteProcedure.execute(entity.m_9236_(), entity);
			}
		}
	}
}
