/*
 * Mirrors stored player items into the player's open menu, which is reached by treating the menu
 * as a Supplier of a Map of slot indexes to Slot objects. Slot 0 always gets a single-item copy of
 * the stored slot0 stack. Slot 18 depends on the "RikaRing" persistent value and
 * YutaRingHelper.hasYutaCt. With RikaRing 0 the stored ring is moved into the inventory. With
 * RikaRing 1 and a ring already carried, or without hasYutaCt, slot 18 is emptied. Every menu
 * write is followed by broadcastChanges so clients see it.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.YutaRingHelper;

import java.util.Map;
import java.util.function.Supplier;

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
		boolean hasYutaCt = YutaRingHelper.hasYutaCt(entity);
		// Restore the stored slot 0 item into the open menu
		if (entity instanceof Player _player && _player.containerMenu instanceof Supplier _current
				&& _current.get() instanceof Map _slots) {
			// The copy keeps the menu slot from sharing the stack object held in slot0. The count
			// of 1 then changes only the copy, so the stored stack keeps its own count.
			ItemStack readStack = (((entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).slot0)).copy();
			readStack.setCount(1);
			((Slot) _slots.get(0)).set(readStack);
			_player.containerMenu.broadcastChanges();
		}
		if(hasYutaCt) {
			// getDouble returns 0 for a missing key, so a player who never had "RikaRing" set
			// takes this branch. Values other than 0 or 1 leave slot 18 untouched.
			if (entity.getPersistentData().getDouble("RikaRing") == 0) {
				boolean hasOPRing = false;
				// hasOwnedRika needs a ServerPlayer. For any other entity hasOPRing stays false,
				// so the ring restore below is still attempted.
				if (entity instanceof ServerPlayer sp) {
					hasOPRing = YutaRingHelper.hasOwnedRika(sp);
				}
		
				if (!hasOPRing && entity instanceof Player _player) {
					// The restore runs only when no YUTA_RING is already carried.
					if (!_player.getInventory().contains(new ItemStack(JujutsucraftaddonModItems.YUTA_RING.get()))
							&& _player.containerMenu instanceof Supplier _current
							&& _current.get() instanceof Map _slots) {
							
						ItemStack restoredRing = YutaRingHelper.extractStoredRing(
								(entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
										.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).slot18);
		
						// Inventory.add shrinks the stack it is given, so isEmpty confirms the
						// whole ring went in. If only part fits, or nothing does, slot 18 and
						// slot18 are left as they are.
						if (restoredRing != null && _player.getInventory().add(restoredRing) && restoredRing.isEmpty()) {
							((Slot) _slots.get(18)).set(new ItemStack(Blocks.AIR));
							_player.containerMenu.broadcastChanges();
							// Clearing the stored slot18 and syncing it means a later call finds
							// no ring to extract. A second ring can then not be handed out.
							entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY,
									null)
									.ifPresent(vars -> {
										vars.slot18 = ItemStack.EMPTY;
										vars.syncPlayerVariables(entity);
									});
						}
					}
				}
			} 
			
			else if (entity.getPersistentData().getDouble("RikaRing") == 1) {
				// When the player already carries the ring, slot 18 is emptied so the ring does
				// not also show there.
				if (entity instanceof Player _player
						&& (_player.getInventory().contains(new ItemStack(JujutsucraftaddonModItems.YUTA_RING.get()))
								&& entity instanceof Player _player2)) {
					if (_player2.containerMenu instanceof Supplier _current
							&& _current.get() instanceof Map _slots) {
						// An ItemStack of air counts as empty, so setting it clears the slot.
						ItemStack retval = new ItemStack(Blocks.AIR).copy();
						retval.setCount(1);
						((Slot) _slots.get(18)).set(retval);
						_player2.containerMenu.broadcastChanges();
					}
				}
		
			}
			
			
			
		}else {
			if (entity instanceof Player _player && _player.containerMenu instanceof Supplier _current
					&& _current.get() instanceof Map _slots) {
				ItemStack retval = new ItemStack(Blocks.AIR).copy();
				retval.setCount(1);
				((Slot) _slots.get(18)).set(retval);
				_player.containerMenu.broadcastChanges();
			}
		}
		

	}
}
