/*
 * Stores a copy of the given item stack into one of seventeen numbered slot fields of a player's
 * capability, then syncs it. A non-Player or null entity is ignored. A missing item handler, or a
 * stack that fails the guard, prints an error and changes nothing. For slots 1 to 4 it also stores
 * a number read from the stack's "skill" or "Copied" tag in the matching Copy field.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;

public class ChangeSlotProcedure {
	public static void execute(LevelAccessor world, int slot, ItemStack itemstack, Entity entity) {
		if (entity == null || !(entity instanceof Player))
			return;
		// Using AtomicReference to hold the values
		AtomicReference<IItemHandler> itemHandler = new AtomicReference<>();
		// The stack is read inside a lambda, and lambdas can only capture effectively final
		// locals, so mutable holders carry the values across.
		AtomicReference<ItemStack> copiedItemStack = new AtomicReference<>();

		// Look up the player's item handler
		entity.getCapability(ForgeCapabilities.ITEM_HANDLER, null).ifPresent(itemHandlerValue -> itemHandler.set(itemHandlerValue));
		// Ensure the item handler and item stack are not null or empty
		if (itemHandler.get() == null || itemstack.m_41619_()) {
			System.err.println("Item handler not found or provided item stack is empty.");
		} else {
			// Copy the provided ItemStack and its NBT
			ItemStack provided = itemstack.m_41777_();
			CompoundTag nbtClone = itemstack.m_41783_();
			if (nbtClone != null) {
				provided.m_41751_(nbtClone.m_6426_());
			}
			copiedItemStack.set(provided);

			// Update the player's capability
			entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
				ItemStack finalCopiedItemStack = copiedItemStack.get();
				// Set slot value based on the slot parameter
				switch (slot) {
					// A slot outside 1 to 17 matches no case, so no slot field changes, yet the
					// capability is still synced below.
					case 1 -> capability.slot1 = finalCopiedItemStack;
					case 2 -> capability.slot2 = finalCopiedItemStack;
					case 3 -> capability.slot3 = finalCopiedItemStack;
					case 4 -> capability.slot4 = finalCopiedItemStack;
					case 5 -> capability.slot5 = finalCopiedItemStack;
					case 6 -> capability.slot6 = finalCopiedItemStack;
					case 7 -> capability.slot7 = finalCopiedItemStack;
					case 8 -> capability.slot8 = finalCopiedItemStack;
					case 9 -> capability.slot9 = finalCopiedItemStack;
					case 10 -> capability.slot10 = finalCopiedItemStack;
					case 11 -> capability.slot11 = finalCopiedItemStack;
					case 12 -> capability.slot12 = finalCopiedItemStack;
					case 13 -> capability.slot13 = finalCopiedItemStack;
					case 14 -> capability.slot14 = finalCopiedItemStack;
					case 15 -> capability.slot15 = finalCopiedItemStack;
					case 16 -> capability.slot16 = finalCopiedItemStack;
					case 17 -> capability.slot17 = finalCopiedItemStack;
				}

				if (slot >= 1 && slot <= 4) {
					double copyValue = 0;
					CompoundTag getItemStackTag = finalCopiedItemStack.m_41784_();
					double copied = getItemStackTag.m_128459_("skill");
					// A positive "skill" value wins; otherwise a present "Copied" value is used.
					// Example: skill 0 and Copied 5 give 5; skill 3 gives 3 whatever Copied is;
					// skill 0 with no Copied key, or any non-positive result, gives 0.
					if (copied <= 0 && getItemStackTag.m_128441_("Copied")) {
						copied = getItemStackTag.m_128459_("Copied");
					}
					copyValue = copied > 0 ? copied : 0;
						// Update Copy1-Copy4 based on the slot parameter
						switch (slot) {
							case 1 -> capability.Copy1 = copyValue;
							case 2 -> capability.Copy2 = copyValue;
							case 3 -> capability.Copy3 = copyValue;
							case 4 -> capability.Copy4 = copyValue;
						}
				}


				// Runs for every slot value once the capability is present; an entity without the
				// capability gets no update at all.
				capability.syncPlayerVariables(entity);
			});
		}
	}
}
