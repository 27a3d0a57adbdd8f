/*
 * Refreshes an open menu from stored player data: menu slot 0 gets a single copy of the stored
 * slot0 item, and slot 18 follows Yuta ring rules. With Yuta's technique and a RikaRing value of
 * 0, a ring found in stored slot18 moves to the player's inventory when they neither own Rika nor
 * carry a ring. With RikaRing 1 and a ring carried, slot 18 is emptied. Without the technique slot
 * 18 is emptied. Menus are reached through a Supplier returning a map of slots keyed by index.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.YutaRingHelper;

import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

public class ReadProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		boolean yuta_ct = false;
		yuta_ct = YutaRingHelper.hasYutaCt(entity);
		if ((entity) instanceof Player _plrCldCheck1 && _plrCldCheck1.containerMenu instanceof Supplier _current && _current.get() instanceof Map _slots) {
			// Falls back to a new PlayerVariables when the capability is absent; copying first
			// leaves the stored stack's count untouched when this one is set to 1.
			ItemStack _setstack = (entity
					.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).slot0.copy();
			_setstack.setCount(1);
			((Slot) _slots.get(0)).set(_setstack);
			_plrCldCheck1.containerMenu.broadcastChanges();
		}
		if (yuta_ct) {
			// RikaRing is read from a fresh save of the entity's ForgeData; a missing key reads as
			// 0, so entities that never set it take this branch.
			if (new Object() {
				public double getValue() {
					CompoundTag _compound = new CompoundTag();
					entity.saveWithoutId(_compound);
					return _compound.getCompound("ForgeData").getDouble("RikaRing");
				}
			}.getValue() == 0) {
				// Only a ServerPlayer can count as owning Rika; for any other entity this is false
				// and the inventory check alone decides.
				boolean served_ring_ready = entity instanceof ServerPlayer serverPlayer && YutaRingHelper.hasOwnedRika(serverPlayer);
				if (!served_ring_ready
						&& !(entity instanceof Player _playerHasItem ? _playerHasItem.getInventory().contains(new ItemStack(JujutsucraftaddonModItems.YUTA_RING.get())) : false)) {
					if ((entity) instanceof Player _plrCldCheck5 && _plrCldCheck5.containerMenu instanceof Supplier _current && _current.get() instanceof Map _slots) {
						ItemStack stored_ring = YutaRingHelper.extractStoredRing((entity
								.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
								.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).slot18);
						// A null result means no ring was extracted from stored slot18 and nothing
						// changes; otherwise the menu slot is cleared before the ring is added to
						// the inventory.
						if (stored_ring != null) {
							((Slot) _slots.get(18)).set(new ItemStack(Blocks.AIR));
							_plrCldCheck5.containerMenu.broadcastChanges();
							if (entity instanceof Player _player)
								_player.getInventory().add(stored_ring);
						}
					}
				}
			} else if (new Object() {
				public double getValue() {
					CompoundTag _compound = new CompoundTag();
					entity.saveWithoutId(_compound);
					return _compound.getCompound("ForgeData").getDouble("RikaRing");
				}
			}.getValue() == 1) {
				if ((entity instanceof Player _playerHasItem ? _playerHasItem.getInventory().contains(new ItemStack(JujutsucraftaddonModItems.YUTA_RING.get())) : false)) {
					if ((entity) instanceof Player _plrCldCheck8 && _plrCldCheck8.containerMenu instanceof Supplier _current && _current.get() instanceof Map _slots) {
						// An air stack stays empty at any count, so this clears slot 18.
						ItemStack _setstack = new ItemStack(Blocks.AIR).copy();
						_setstack.setCount(1);
						((Slot) _slots.get(18)).set(_setstack);
						_plrCldCheck8.containerMenu.broadcastChanges();
					}
				}
			}
		} else if ((entity) instanceof Player _plrCldCheck20 && _plrCldCheck20.containerMenu instanceof Supplier _current && _current.get() instanceof Map _slots) {
			ItemStack _setstack = new ItemStack(Blocks.AIR).copy();
			_setstack.setCount(1);
			((Slot) _slots.get(18)).set(_setstack);
			_plrCldCheck20.containerMenu.broadcastChanges();
		}
	}
}
