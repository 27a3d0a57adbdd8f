/*
 * Builds a 19-slot storage menu whose items come from an item handler picked when the menu opens:
 * a YUTA_RING stack in a hand or the inventory, an entity, a block entity, or a new in-memory
 * handler if none of these offers one. The constructor reads a block position and an optional
 * binding tail from the open buffer, picks the handler, then adds the 19 storage slots and the
 * player's 36 inventory slots. That order makes menu indices 0–18 storage, 19–45 the main
 * inventory and 46–54 the hotbar, and the shift-click and merge code depends on those ranges. Slot
 * puts and takes go through slotChanged as a network message plus a local call. ReadProcedure runs
 * when the menu is built, SaveProcedure when it closes, and a static tick handler runs
 * ExecuteProcedure while this menu is open.
 */
package com.fensafen.jujutsucraftaddon.world.inventory;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMenus;
import com.fensafen.jujutsucraftaddon.network.YutaStorageSlotMessage;
import com.fensafen.jujutsucraftaddon.procedures.ExecuteProcedure;
import com.fensafen.jujutsucraftaddon.procedures.ReadProcedure;
import com.fensafen.jujutsucraftaddon.procedures.SaveProcedure;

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

/**
 * Registering the class on the event bus is what lets the static onPlayerTick method receive
 * player tick events; instances of the menu take no part in that.
 */
@Mod.EventBusSubscriber
public class YutaStorageMenu extends AbstractContainerMenu implements Supplier<Map<Integer, Slot>> {
	public static final HashMap<String, Object> guistate = new HashMap<>();
	@Nonnull
	public final Level world;
	@Nonnull
	public final Player entity;
	/**
	 * Block position read from the open buffer; it stays 0,0,0 when the buffer is null, and it
	 * goes out with every slot message.
	 */
	public int x, y, z;
	/**
	 * Starts as the no-position access and is replaced only once a position has been read; the
	 * block-entity validity check uses it.
	 */
	private ContainerLevelAccess access = ContainerLevelAccess.f_39287_;
	/**
	 * Starts as a private handler and is replaced by a capability when binding succeeds. Each
	 * storage slot wraps whatever handler this field holds when the slot is created, so a later
	 * reassignment would not reach the slots.
	 */
	private IItemHandler internal;
	private final Map<Integer, Slot> customSlots = new HashMap<>();
	/**
	 * True only when a capability from an item, entity or block entity was adopted; it gates the
	 * validity check and the item-returning code on close.
	 */
	private boolean bound = false;
	/**
	 * At most one of these three decides validity, checked in the order matcher, block entity,
	 * entity.
	 */
	private Supplier<Boolean> boundItemMatcher = null;
	private Entity boundEntity = null;
	private BlockEntity boundBlockEntity = null;

	/**
	 * extraData may be null, and then no position is read, nothing is bound and the new handler is
	 * used. The bytes left after the position choose the binding: exactly one byte means a hand,
	 * more than one means a skipped byte followed by a varint entity id, and none means the ring
	 * search and then the block entity at the position.
	 */
	public YutaStorageMenu(int id, Inventory inv, FriendlyByteBuf extraData) {
		super(JujutsucraftaddonModMenus.YUTA_STORAGE.get(), id);
		this.entity = Objects.requireNonNull(inv.f_35978_);
		this.world = Objects.requireNonNull(inv.f_35978_.m_9236_());
		// Nineteen slots, matching the 19 storage slots added below, so indices 0–18 exist even
		// when no capability is adopted.
		this.internal = new ItemStackHandler(19);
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
			// The sender's tail length has to fit these cases exactly, because a wrong count sends
			// the read down another branch.
			if (data.readableBytes() == 1) {
				byte hand = data.readByte();
				// Byte 0 picks the main hand; any other value picks the off hand.
				ItemStack itemstack = hand == 0 ? entity.m_21205_() : entity.m_21206_();
				// The comparison is by reference, so the match holds only while that same stack
				// object stays in that hand. It is set even if the capability turns out to be
				// missing, but it is only consulted when bound is true.
				this.boundItemMatcher = () -> itemstack == (hand == 0 ? entity.m_21205_() : entity.m_21206_());
				itemstack.getCapability(ForgeCapabilities.ITEM_HANDLER, null)
						.ifPresent(capability -> {
							this.internal = capability;
							this.bound = true;
						});
			} else if (data.readableBytes() > 1) {
				// This first byte is read and discarded so that the varint entity id comes next.
				data.readByte();
				// If no entity has that id, nothing is bound and the new handler stays in use.
				boundEntity = world.m_6815_(data.m_130242_());
				if (boundEntity != null)
					boundEntity.getCapability(ForgeCapabilities.ITEM_HANDLER, null)
							.ifPresent(capability -> {
								this.internal = capability;
								this.bound = true;
							});
			} else {
				// si no viene bound por hand/slot, intentar localizar el anillo Yuta
				// en inventario
				if (!tryBindToYutaRing(entity)) {
					// Reached only when no YUTA_RING stack with a handler capability was bound.
					boundBlockEntity = world.m_7702_(pos);
					if (boundBlockEntity != null)
						boundBlockEntity.getCapability(ForgeCapabilities.ITEM_HANDLER, null)
								.ifPresent(capability -> {
									this.internal = capability;
									this.bound = true;
								});
				}
			}
		}
		// Slot 0 refuses every stack placed into it and, unlike the others, has no change
		// callbacks.
		this.customSlots.put(0, this.m_38897_(new SlotItemHandler(internal, 0, 93, 94) {
			@Override
			public boolean m_5857_(@Nonnull ItemStack stack) {
				return false;
			}
		}));
		// Slots 1–18 accept any stack. After a non-empty set they report type 0, and after a
		// non-empty take type 1, each with meta 0, through slotChanged.
		this.customSlots.put(1, this.m_38897_(new SlotItemHandler(internal, 1, 11, 50) {
			@Override
			public boolean m_5857_(@Nonnull ItemStack stack) {
				return true;
			}

			@Override
			public void m_5852_(@Nonnull ItemStack stack) {
				// The parent write happens first, so the handler already holds the new stack when
				// slotChanged is reached.
				super.m_5852_(stack);
				if (!stack.m_41619_())
					slotChanged(1, 0, 0);
			}

			@Override
			public void m_142406_(@Nonnull Player entity, @Nonnull ItemStack stack) {
				// The empty check means that taking nothing sends no message.
				super.m_142406_(entity, stack);
				if (!stack.m_41619_())
					slotChanged(1, 1, 0);
			}
		}));
		this.customSlots.put(2, this.m_38897_(new SlotItemHandler(internal, 2, 38, 50) {
			@Override
			public boolean m_5857_(@Nonnull ItemStack stack) {
				return true;
			}

			@Override
			public void m_5852_(@Nonnull ItemStack stack) {
				super.m_5852_(stack);
				if (!stack.m_41619_())
					slotChanged(2, 0, 0);
			}

			@Override
			public void m_142406_(@Nonnull Player entity, @Nonnull ItemStack stack) {
				super.m_142406_(entity, stack);
				if (!stack.m_41619_())
					slotChanged(2, 1, 0);
			}
		}));
		this.customSlots.put(3, this.m_38897_(new SlotItemHandler(internal, 3, 11, 79) {
			@Override
			public boolean m_5857_(@Nonnull ItemStack stack) {
				return true;
			}

			@Override
			public void m_5852_(@Nonnull ItemStack stack) {
				super.m_5852_(stack);
				if (!stack.m_41619_())
					slotChanged(3, 0, 0);
			}

			@Override
			public void m_142406_(@Nonnull Player entity, @Nonnull ItemStack stack) {
				super.m_142406_(entity, stack);
				if (!stack.m_41619_())
					slotChanged(3, 1, 0);
			}
		}));
		this.customSlots.put(4, this.m_38897_(new SlotItemHandler(internal, 4, 38, 79) {
			@Override
			public boolean m_5857_(@Nonnull ItemStack stack) {
				return true;
			}

			@Override
			public void m_5852_(@Nonnull ItemStack stack) {
				super.m_5852_(stack);
				if (!stack.m_41619_())
					slotChanged(4, 0, 0);
			}

			@Override
			public void m_142406_(@Nonnull Player entity, @Nonnull ItemStack stack) {
				super.m_142406_(entity, stack);
				if (!stack.m_41619_())
					slotChanged(4, 1, 0);
			}
		}));
		this.customSlots.put(5, this.m_38897_(new SlotItemHandler(internal, 5, 119, 50) {
			@Override
			public boolean m_5857_(@Nonnull ItemStack stack) {
				return true;
			}

			@Override
			public void m_5852_(@Nonnull ItemStack stack) {
				super.m_5852_(stack);
				if (!stack.m_41619_())
					slotChanged(5, 0, 0);
			}

			@Override
			public void m_142406_(@Nonnull Player entity, @Nonnull ItemStack stack) {
				super.m_142406_(entity, stack);
				if (!stack.m_41619_())
					slotChanged(5, 1, 0);
			}
		}));
		this.customSlots.put(6, this.m_38897_(new SlotItemHandler(internal, 6, 146, 50) {
			@Override
			public boolean m_5857_(@Nonnull ItemStack stack) {
				return true;
			}

			@Override
			public void m_5852_(@Nonnull ItemStack stack) {
				super.m_5852_(stack);
				if (!stack.m_41619_())
					slotChanged(6, 0, 0);
			}

			@Override
			public void m_142406_(@Nonnull Player entity, @Nonnull ItemStack stack) {
				super.m_142406_(entity, stack);
				if (!stack.m_41619_())
					slotChanged(6, 1, 0);
			}
		}));
		this.customSlots.put(7, this.m_38897_(new SlotItemHandler(internal, 7, 119, 79) {
			@Override
			public boolean m_5857_(@Nonnull ItemStack stack) {
				return true;
			}

			@Override
			public void m_5852_(@Nonnull ItemStack stack) {
				super.m_5852_(stack);
				if (!stack.m_41619_())
					slotChanged(7, 0, 0);
			}

			@Override
			public void m_142406_(@Nonnull Player entity, @Nonnull ItemStack stack) {
				super.m_142406_(entity, stack);
				if (!stack.m_41619_())
					slotChanged(7, 1, 0);
			}
		}));
		this.customSlots.put(8, this.m_38897_(new SlotItemHandler(internal, 8, 146, 79) {
			@Override
			public boolean m_5857_(@Nonnull ItemStack stack) {
				return true;
			}

			@Override
			public void m_5852_(@Nonnull ItemStack stack) {
				super.m_5852_(stack);
				if (!stack.m_41619_())
					slotChanged(8, 0, 0);
			}

			@Override
			public void m_142406_(@Nonnull Player entity, @Nonnull ItemStack stack) {
				super.m_142406_(entity, stack);
				if (!stack.m_41619_())
					slotChanged(8, 1, 0);
			}
		}));
		this.customSlots.put(9, this.m_38897_(new SlotItemHandler(internal, 9, 65, 79) {
			@Override
			public boolean m_5857_(@Nonnull ItemStack stack) {
				return true;
			}

			@Override
			public void m_5852_(@Nonnull ItemStack stack) {
				super.m_5852_(stack);
				if (!stack.m_41619_())
					slotChanged(9, 0, 0);
			}

			@Override
			public void m_142406_(@Nonnull Player entity, @Nonnull ItemStack stack) {
				super.m_142406_(entity, stack);
				if (!stack.m_41619_())
					slotChanged(9, 1, 0);
			}
		}));
		this.customSlots.put(10, this.m_38897_(new SlotItemHandler(internal, 10, 65, 50) {
			@Override
			public boolean m_5857_(@Nonnull ItemStack stack) {
				return true;
			}

			@Override
			public void m_5852_(@Nonnull ItemStack stack) {
				super.m_5852_(stack);
				if (!stack.m_41619_())
					slotChanged(10, 0, 0);
			}

			@Override
			public void m_142406_(@Nonnull Player entity, @Nonnull ItemStack stack) {
				super.m_142406_(entity, stack);
				if (!stack.m_41619_())
					slotChanged(10, 1, 0);
			}
		}));
		this.customSlots.put(11, this.m_38897_(new SlotItemHandler(internal, 11, 173, 79) {
			@Override
			public boolean m_5857_(@Nonnull ItemStack stack) {
				return true;
			}

			@Override
			public void m_5852_(@Nonnull ItemStack stack) {
				super.m_5852_(stack);
				if (!stack.m_41619_())
					slotChanged(11, 0, 0);
			}

			@Override
			public void m_142406_(@Nonnull Player entity, @Nonnull ItemStack stack) {
				super.m_142406_(entity, stack);
				if (!stack.m_41619_())
					slotChanged(11, 1, 0);
			}
		}));
		this.customSlots.put(12, this.m_38897_(new SlotItemHandler(internal, 12, 173, 50) {
			@Override
			public boolean m_5857_(@Nonnull ItemStack stack) {
				return true;
			}

			@Override
			public void m_5852_(@Nonnull ItemStack stack) {
				super.m_5852_(stack);
				if (!stack.m_41619_())
					slotChanged(12, 0, 0);
			}

			@Override
			public void m_142406_(@Nonnull Player entity, @Nonnull ItemStack stack) {
				super.m_142406_(entity, stack);
				if (!stack.m_41619_())
					slotChanged(12, 1, 0);
			}
		}));
		this.customSlots.put(13, this.m_38897_(new SlotItemHandler(internal, 13, 173, 20) {
			@Override
			public boolean m_5857_(@Nonnull ItemStack stack) {
				return true;
			}

			@Override
			public void m_5852_(@Nonnull ItemStack stack) {
				super.m_5852_(stack);
				if (!stack.m_41619_())
					slotChanged(13, 0, 0);
			}

			@Override
			public void m_142406_(@Nonnull Player entity, @Nonnull ItemStack stack) {
				super.m_142406_(entity, stack);
				if (!stack.m_41619_())
					slotChanged(13, 1, 0);
			}
		}));
		this.customSlots.put(14, this.m_38897_(new SlotItemHandler(internal, 14, 146, 20) {
			@Override
			public boolean m_5857_(@Nonnull ItemStack stack) {
				return true;
			}

			@Override
			public void m_5852_(@Nonnull ItemStack stack) {
				super.m_5852_(stack);
				if (!stack.m_41619_())
					slotChanged(14, 0, 0);
			}

			@Override
			public void m_142406_(@Nonnull Player entity, @Nonnull ItemStack stack) {
				super.m_142406_(entity, stack);
				if (!stack.m_41619_())
					slotChanged(14, 1, 0);
			}
		}));
		this.customSlots.put(15, this.m_38897_(new SlotItemHandler(internal, 15, 119, 20) {
			@Override
			public boolean m_5857_(@Nonnull ItemStack stack) {
				return true;
			}

			@Override
			public void m_5852_(@Nonnull ItemStack stack) {
				super.m_5852_(stack);
				if (!stack.m_41619_())
					slotChanged(15, 0, 0);
			}

			@Override
			public void m_142406_(@Nonnull Player entity, @Nonnull ItemStack stack) {
				super.m_142406_(entity, stack);
				if (!stack.m_41619_())
					slotChanged(15, 1, 0);
			}
		}));
		this.customSlots.put(16, this.m_38897_(new SlotItemHandler(internal, 16, 10, 21) {
			@Override
			public boolean m_5857_(@Nonnull ItemStack stack) {
				return true;
			}

			@Override
			public void m_5852_(@Nonnull ItemStack stack) {
				super.m_5852_(stack);
				if (!stack.m_41619_())
					slotChanged(16, 0, 0);
			}

			@Override
			public void m_142406_(@Nonnull Player entity, @Nonnull ItemStack stack) {
				super.m_142406_(entity, stack);
				if (!stack.m_41619_())
					slotChanged(16, 1, 0);
			}
		}));
		this.customSlots.put(17, this.m_38897_(new SlotItemHandler(internal, 17, 38, 21) {
			@Override
			public boolean m_5857_(@Nonnull ItemStack stack) {
				return true;
			}

			@Override
			public void m_5852_(@Nonnull ItemStack stack) {
				super.m_5852_(stack);
				if (!stack.m_41619_())
					slotChanged(17, 0, 0);
			}

			@Override
			public void m_142406_(@Nonnull Player entity, @Nonnull ItemStack stack) {
				super.m_142406_(entity, stack);
				if (!stack.m_41619_())
					slotChanged(17, 1, 0);
			}
		}));
		this.customSlots.put(18, this.m_38897_(new SlotItemHandler(internal, 18, 65, 21) {
			@Override
			public boolean m_5857_(@Nonnull ItemStack stack) {
				return true;
			}

			@Override
			public void m_5852_(@Nonnull ItemStack stack) {
				super.m_5852_(stack);
				if (!stack.m_41619_())
					slotChanged(18, 0, 0);
			}

			@Override
			public void m_142406_(@Nonnull Player entity, @Nonnull ItemStack stack) {
				super.m_142406_(entity, stack);
				if (!stack.m_41619_())
					slotChanged(18, 1, 0);
			}
		}));
		// Player main inventory, inventory indices 9–35, becomes menu indices 19–45 in rows 18
		// pixels apart. For example, si=1, sj=2 is inventory index 20, drawn at x 57, y 135.
		for (int si = 0; si < 3; ++si)
			for (int sj = 0; sj < 9; ++sj)
				this.m_38897_(new Slot(inv, sj + (si + 1) * 9, 21 + sj * 18, 117 + si * 18));
		// The hotbar, inventory indices 0–8, becomes menu indices 46–54 on a single row at y 175.
		for (int si = 0; si < 9; ++si)
			this.m_38897_(new Slot(inv, si, 21 + si * 18, 175));
		// Runs only after every slot is in place, with the player who opened the menu.
		ReadProcedure.execute(entity);
	}

	/**
	 * An unbound menu is always valid. A bound one defers to whatever it was bound to; a
	 * hand-bound menu, for example, stops being valid as soon as that hand holds a different stack
	 * object.
	 */
	@Override
	public boolean m_6875_(@Nonnull Player player) {
		if (bound) {
			// si está vinculado a item/entidad/bloque, verificar que siga disponible
			if (boundItemMatcher != null)
				return boundItemMatcher.get();
			else if (boundBlockEntity != null)
				return AbstractContainerMenu.m_38889_(
						Objects.requireNonNull(access),
						Objects.requireNonNull(player),
						Objects.requireNonNull(boundBlockEntity.m_58900_().m_60734_()));
			else if (boundEntity != null)
				return boundEntity.m_6084_();
		}
		// Also reached when the menu is bound through a ring found in the inventory, because that
		// path sets no matcher, entity or block entity.
		return true;
	}

	/**
	 * Returns empty when nothing more should move, and otherwise a copy of the stack as it was
	 * before the move. Storage slots push into the player slots, filled from the last one
	 * backwards. A player slot first tries storage and, if storage takes nothing, moves between
	 * the main inventory and the hotbar.
	 */
	@Override
	public @Nonnull ItemStack m_7648_(@Nonnull Player playerIn, int index) {
		ItemStack itemstack = ItemStack.f_41583_;
		Slot slot = (Slot) this.f_38839_.get(index);
		if (slot != null && slot.m_6657_()) {
			ItemStack itemstack1 = Objects.requireNonNull(slot.m_7993_());
			itemstack = itemstack1.m_41777_();
			if (index < 19) {
				if (!this.m_38903_(itemstack1, 19, this.f_38839_.size(), true))
					return ItemStack.f_41583_;
				slot.m_40234_(Objects.requireNonNull(itemstack1), Objects.requireNonNull(itemstack));
			} else if (!this.m_38903_(itemstack1, 0, 19, false)) {
				// For example, index 30 is in the main inventory, so when storage refuses it the
				// stack goes into indices 46 to the end, starting from the back.
				if (index < 46) {
					if (!this.m_38903_(itemstack1, 46, this.f_38839_.size(), true))
						return ItemStack.f_41583_;
				} else {
					if (!this.m_38903_(itemstack1, 19, 46, false))
						return ItemStack.f_41583_;
				}
				// After a swap between the main inventory and the hotbar, the result is empty
				// however much moved, and the count checks below are skipped.
				return ItemStack.f_41583_;
			}
			// A fully moved stack leaves the slot set to empty; a partly moved one only marks the
			// slot changed.
			if (itemstack1.m_41613_() == 0)
				slot.m_5852_(Objects.requireNonNull(ItemStack.f_41583_));
			else
				slot.m_6654_();
			// An unchanged count means nothing moved, and that is reported as empty.
			if (itemstack1.m_41613_() == itemstack.m_41613_())
				return ItemStack.f_41583_;
			slot.m_142406_(Objects.requireNonNull(playerIn), itemstack1);
		}
		return itemstack;
	}

	/**
	 * Moves as much of the given stack as it can into slots from start (inclusive) to end
	 * (exclusive), walking backwards when the flag is set, and returns whether any slot changed.
	 * The first pass tops up matching stacks, and the second fills at most one empty slot.
	 */
	@Override
	protected boolean m_38903_(@Nonnull ItemStack p_38904_, int p_38905_, int p_38906_, boolean p_38907_) {
		boolean flag = false;
		int i = p_38905_;
		if (p_38907_)
			i = p_38906_ - 1;
		if (p_38904_.m_41753_()) {
			while (!p_38904_.m_41619_() && (p_38907_ ? i >= p_38905_ : i < p_38906_)) {
				Slot slot = (Slot) this.f_38839_.get(i);
				ItemStack itemstack = Objects.requireNonNull(slot.m_7993_());
				if (slot.m_5857_(itemstack) && !itemstack.m_41619_() && ItemStack.m_150942_(p_38904_, itemstack)) {
					int j = itemstack.m_41613_() + p_38904_.m_41613_();
					// Capacity is the smaller of the slot limit and the stack's own maximum.
					// Example: 40 incoming onto 50 with a capacity of 64 gives j = 90, so 14 move,
					// the slot reaches 64 and 26 stay in the source.
					int maxSize = Math.min(slot.m_6641_(), p_38904_.m_41741_());
					if (j <= maxSize) {
						p_38904_.m_41764_(0);
						itemstack.m_41764_(j);
						slot.m_5852_(Objects.requireNonNull(itemstack));
						flag = true;
					} else if (itemstack.m_41613_() < maxSize) {
						p_38904_.m_41774_(maxSize - itemstack.m_41613_());
						itemstack.m_41764_(maxSize);
						slot.m_5852_(Objects.requireNonNull(itemstack));
						flag = true;
					}
				}
				if (p_38907_)
					--i;
				else
					++i;
			}
		}
		// Whatever the first pass left goes into the first empty slot that accepts it, and the
		// walk then stops, so any remainder stays in the source stack.
		if (!p_38904_.m_41619_()) {
			if (p_38907_)
				i = p_38906_ - 1;
			else
				i = p_38905_;
			while (p_38907_ ? i >= p_38905_ : i < p_38906_) {
				Slot slot1 = this.f_38839_.get(i);
				ItemStack itemstack1 = Objects.requireNonNull(slot1.m_7993_());
				if (itemstack1.m_41619_() && slot1.m_5857_(p_38904_)) {
					// For example, 64 items offered to an empty slot limited to 16 place 16 and
					// leave 48 in the source.
					if (p_38904_.m_41613_() > slot1.m_6641_())
						slot1.m_269060_(Objects.requireNonNull(p_38904_.m_41620_(slot1.m_6641_())));
					else
						slot1.m_269060_(Objects.requireNonNull(p_38904_.m_41620_(p_38904_.m_41613_())));
					slot1.m_6654_();
					flag = true;
					break;
				}
				if (p_38907_)
					--i;
				else
					++i;
			}
		}
		return flag;
	}

	/**
	 * Calls the parent first and then SaveProcedure with the menu's player, on every close, bound
	 * or not.
	 */
	@Override
	public void m_6877_(@Nonnull Player playerIn) {
		super.m_6877_(playerIn);
		SaveProcedure.execute(this.entity);
		// al cerrar, NO soltar items si está vinculado
		if (bound == false && playerIn instanceof ServerPlayer serverPlayer) {
			// The player's state picks the loop: one puts extracted stacks back into the
			// inventory, the other drops them.
			if (serverPlayer.m_6084_() && !serverPlayer.m_9232_()) {
				for (int i = 0; i < internal.getSlots(); ++i) {
					if (i != 0 && i != 1 && i != 2 && i != 3 && i != 4 && i != 5 && i != 6 && i != 7 && i != 8
							&& i != 9 && i != 10 && i != 11 && i != 12 && i != 13 && i != 14 && i != 15 && i != 16
							&& i != 17 && i != 18) {
						playerIn.m_150109_().m_150079_(Objects.requireNonNull(
								internal.extractItem(i, internal.getStackInSlot(i).m_41613_(), false)));
					}
				}
			} else {
				for (int j = 0; j < internal.getSlots(); ++j) {
					if (j != 0 && j != 1 && j != 2 && j != 3 && j != 4 && j != 5 && j != 6 && j != 7 && j != 8
							&& j != 9 && j != 10 && j != 11 && j != 12 && j != 13 && j != 14 && j != 15 && j != 16
							&& j != 17 && j != 18) {
						playerIn.m_36176_(Objects.requireNonNull(
								internal.extractItem(j, internal.getStackInSlot(j).m_41613_(), false)), false);
					}
				}
			}
		}
	}

	/**
	 * ctype 0 means a stack was set and 1 that one was taken, as the slot overrides pass it, and
	 * meta is always 0. The same values, with the stored position, go both into the message for
	 * the server and into the local handleSlotAction call, and only when the world's side check
	 * passes.
	 */
	private void slotChanged(int slotid, int ctype, int meta) {
		if (this.world != null && this.world.m_5776_()) {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new YutaStorageSlotMessage(slotid, x, y, z, ctype, meta));
			YutaStorageSlotMessage.handleSlotAction(entity, slotid, ctype, meta, x, y, z);
		}
	}

	/**
	 * Exposes only the 19 storage slots, keyed 0–18, and none of the player inventory slots.
	 */
	@Override
	public Map<Integer, Slot> get() {
		return customSlots;
	}

	/**
	 * Searches the main hand, then the off hand, then the inventory list in order, binding the
	 * first YUTA_RING stack that offers an item handler. A ring held in a hand that lacks the
	 * capability ends the search with false, and the caller then falls back to the block entity.
	 */
	private boolean tryBindToYutaRing(Player player) {
		// 1) Mano principal
		ItemStack main = player.m_21205_();
		if (main.m_41720_() == JujutsucraftaddonModItems.YUTA_RING.get()) {
			this.boundItemMatcher = () -> main == player.m_21205_();
			main.getCapability(ForgeCapabilities.ITEM_HANDLER, null)
					.ifPresent(capability -> {
						this.internal = capability;
						this.bound = true;
					});
			return this.bound;
		}
		// 2) Mano secundaria
		ItemStack off = player.m_21206_();
		if (off.m_41720_() == JujutsucraftaddonModItems.YUTA_RING.get()) {
			// As with the main hand, the match is by reference to this exact off-hand stack.
			this.boundItemMatcher = () -> off == player.m_21206_();
			off.getCapability(ForgeCapabilities.ITEM_HANDLER, null)
					.ifPresent(capability -> {
						this.internal = capability;
						this.bound = true;
					});
			return this.bound;
		}
		// 3) Inventario (primer match)
		for (ItemStack stack : player.m_150109_().f_35974_) {
			if (stack.m_41720_() == JujutsucraftaddonModItems.YUTA_RING.get()) {
				stack.getCapability(ForgeCapabilities.ITEM_HANDLER, null)
						.ifPresent(capability -> {
							this.internal = capability;
							this.bound = true;
						});
				if (this.bound)
					return true;
			}
		}
		return false;
	}

	// Event handler to call the Execute procedure every player tick while the
	// Yuta Storage is open
	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		// Only run on the END phase
		if (event.phase == TickEvent.Phase.END) {
			Player entity = event.player;
			// Check that the open container is a YutaStorageMenu
			if (entity.f_36096_ instanceof YutaStorageMenu) {
				// Called with the player's own level and the player, on each tick where this menu
				// is the open container.
				ExecuteProcedure.execute(entity.m_9236_(), entity);
			}
		}
	}
}
