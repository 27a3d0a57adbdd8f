/*
 * Clears one of the player's stored storage entries while they have the YutaStorageMenu open. It
 * reads the item in the menu slot chosen by test, and only when that slot holds an item does it
 * set the matching capability field slot1 to slot17 to an empty stack. It also sets Copy1 to Copy4
 * to 0 for slots 1 to 4, then syncs. The menu slot itself is only read and never changed.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.world.inventory.YutaStorageMenu;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

public class ClearSlotProcedure {
   public static void execute(LevelAccessor world, double test, Entity entity) {
      if (entity != null) {
         // Does nothing unless the player's open container menu is a YutaStorageMenu.
         if (entity instanceof Player _plrCldCheck1 && _plrCldCheck1.f_36096_ instanceof YutaStorageMenu) {
            HashMap guistate = YutaStorageMenu.guistate;
            // The double is cast to an int, which truncates it, so a test of 3.7 selects slot 3.
            int slot = (int)test;

            ItemStack slotItem;
            // Reads the slot map that the menu exposes as a Supplier, and uses the slot only if
            // the map has that index.
            if (entity instanceof Player _pc && _pc.f_36096_ instanceof Supplier<?> containerSupplier
                  && containerSupplier.get() instanceof Map<?, ?> slots && slots.containsKey(slot)) {
               slotItem = ((Slot) slots.get(slot)).m_7993_();
            } else {
               // A missing slot or a menu with a different shape falls back to the empty stack,
               // which the check below then rejects.
               slotItem = ItemStack.f_41583_;
            }

            // Prints the slot index and stack to standard output on every call, before the empty
            // check.
            System.out.println("Storing ItemStack from Slot " + slot + ": " + slotItem);
            // Only a non-empty menu slot triggers clearing. Clicking an empty slot leaves every
            // stored field unchanged and sends no sync.
            if (!slotItem.m_41619_()) {
               entity
					.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.ifPresent(capability -> {
                  // Each slot index from 1 to 17 has its own field, and any other index matches no
                  // case, so no field is cleared. Each case stores a fresh copy of the empty
                  // stack.
                  switch (slot) {
                     case 1:
                        capability.slot1 = ItemStack.f_41583_.m_41777_();
                        break;
                     case 2:
                        capability.slot2 = ItemStack.f_41583_.m_41777_();
                        break;
                     case 3:
                        capability.slot3 = ItemStack.f_41583_.m_41777_();
                        break;
                     case 4:
                        capability.slot4 = ItemStack.f_41583_.m_41777_();
                        break;
                     case 5:
                        capability.slot5 = ItemStack.f_41583_.m_41777_();
                        break;
                     case 6:
                        capability.slot6 = ItemStack.f_41583_.m_41777_();
                        break;
                     case 7:
                        capability.slot7 = ItemStack.f_41583_.m_41777_();
                        break;
                     case 8:
                        capability.slot8 = ItemStack.f_41583_.m_41777_();
                        break;
                     case 9:
                        capability.slot9 = ItemStack.f_41583_.m_41777_();
                        break;
                     case 10:
                        capability.slot10 = ItemStack.f_41583_.m_41777_();
                        break;
                     case 11:
                        capability.slot11 = ItemStack.f_41583_.m_41777_();
                        break;
                     case 12:
                        capability.slot12 = ItemStack.f_41583_.m_41777_();
                        break;
                     case 13:
                        capability.slot13 = ItemStack.f_41583_.m_41777_();
                        break;
                     case 14:
                        capability.slot14 = ItemStack.f_41583_.m_41777_();
                        break;
                     case 15:
                        capability.slot15 = ItemStack.f_41583_.m_41777_();
                        break;
                     case 16:
                        capability.slot16 = ItemStack.f_41583_.m_41777_();
                        break;
                     case 17:
                        capability.slot17 = ItemStack.f_41583_.m_41777_();
                  }

                  // Only slots 1 to 4 also have a Copy flag. For example, slot 3 resets slot3 and
                  // Copy3, while slot 5 resets only slot5.
                  switch (slot) {
                     case 1:
                        capability.Copy1 = 0.0;
                        break;
                     case 2:
                        capability.Copy2 = 0.0;
                        break;
                     case 3:
                        capability.Copy3 = 0.0;
                        break;
                     case 4:
                        capability.Copy4 = 0.0;
                  }

				  // Syncs once after both switches, and does so even when the index matched no
				  // case.
				  capability.syncPlayerVariables(entity);
               });
            }
         }
      }
   }
}
