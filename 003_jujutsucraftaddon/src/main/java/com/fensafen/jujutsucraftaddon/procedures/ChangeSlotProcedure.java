/*
 * Stores a copy of an item stack in one of seventeen numbered slots of the addon's player
 * variables and, for slots 1 to 4, derives a matching Copy value from the stack's "skill" or
 * "Copied" tag. The item-handler capability acts only as a gate: it must be present and the stack
 * non-empty, or a message goes to standard error and nothing changes. The copy passes into the
 * player-variables lambda through an AtomicReference, and the variables are synced once at the
 * end.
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
    /**
     * Copies the provided ItemStack into the player's capability slot corresponding
     * to the selected `slotIndex`. If the slot is 1..4 the procedure also extracts a
     * skill/copied value from the item NBT and stores it in the matching Copy1..Copy4
     * field.
     *
     * If the item handler capability is not present or the provided ItemStack is
     * empty, an error is printed and no slot update is performed.
     *
     * @param world     the world context (unused)
     * @param slotIndex target slot index (1..17)
     * @param itemStack ItemStack to copy into the slot
     * @param entity    the player entity (Player instance expected)
     */
    public static void execute(LevelAccessor world, int slotIndex, ItemStack itemStack, Entity entity) {
        // Null and non-player entities return at once with no message.
        if (entity == null || !(entity instanceof Player _player))
            return;
        // Lambdas can only capture effectively final locals, so the handler and the copied stack
        // travel in AtomicReference holders that the lambdas fill and read.
        AtomicReference<IItemHandler> supplierRef = new AtomicReference<>();
        AtomicReference<ItemStack> copiedItemStackRef = new AtomicReference<>();
        entity.getCapability(ForgeCapabilities.ITEM_HANDLER, null).ifPresent(supplierRef::set);
        // The handler is not used after this check; its presence and a non-empty stack are the
        // preconditions for any write.
        if (supplierRef.get() != null && !itemStack.m_41619_()) {
            ItemStack copiedItemStack = itemStack.m_41777_();
            // When the source stack has a tag, the copy is given the result of m_6426_ on that
            // tag; a stack without a tag skips this step.
            CompoundTag nbtData = itemStack.m_41783_();
            if (nbtData != null) {
                copiedItemStack.m_41751_(nbtData.m_6426_());
            }
            copiedItemStackRef.set(copiedItemStack);
            entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
                ItemStack stackToCopy = copiedItemStackRef.get();
                // Indices outside 1..17 match no case, so no slot changes, yet the variables are
                // still synced below.
                switch (slotIndex) {
                    case 1:
                        capability.slot1 = stackToCopy;
                        break;
                    case 2:
                        capability.slot2 = stackToCopy;
                        break;
                    case 3:
                        capability.slot3 = stackToCopy;
                        break;
                    case 4:
                        capability.slot4 = stackToCopy;
                        break;
                    case 5:
                        capability.slot5 = stackToCopy;
                        break;
                    case 6:
                        capability.slot6 = stackToCopy;
                        break;
                    case 7:
                        capability.slot7 = stackToCopy;
                        break;
                    case 8:
                        capability.slot8 = stackToCopy;
                        break;
                    case 9:
                        capability.slot9 = stackToCopy;
                        break;
                    case 10:
                        capability.slot10 = stackToCopy;
                        break;
                    case 11:
                        capability.slot11 = stackToCopy;
                        break;
                    case 12:
                        capability.slot12 = stackToCopy;
                        break;
                    case 13:
                        capability.slot13 = stackToCopy;
                        break;
                    case 14:
                        capability.slot14 = stackToCopy;
                        break;
                    case 15:
                        capability.slot15 = stackToCopy;
                        break;
                    case 16:
                        capability.slot16 = stackToCopy;
                        break;
                    case 17:
                        capability.slot17 = stackToCopy;
                        break;
                }
                // The Copy value is read from the stored stack: "skill" is used when it is above
                // zero, otherwise "Copied" if that key exists, and any result not above zero (NaN
                // included) becomes 0. Examples: skill 5 gives 5; skill 0 with Copied 3 gives 3;
                // skill -2 without Copied gives 0; skill 0 with Copied -4 gives 0.
                if (slotIndex >= 1 && slotIndex <= 4) {
                    CompoundTag tag = stackToCopy.m_41784_();
                    double skillValue = tag.m_128459_("skill");
                    if (skillValue <= 0 && tag.m_128441_("Copied")) {
                        skillValue = tag.m_128459_("Copied");
                    }
                    skillValue = skillValue > 0 ? skillValue : 0;
                    switch (slotIndex) {
                        case 1:
                            capability.Copy1 = skillValue;
                            break;
                        case 2:
                            capability.Copy2 = skillValue;
                            break;
                        case 3:
                            capability.Copy3 = skillValue;
                            break;
                        case 4:
                            capability.Copy4 = skillValue;
                            break;
                    }
                }
                // One sync covers both the slot and the Copy field; if the capability is absent,
                // nothing is assigned or synced.
                capability.syncPlayerVariables(entity);
            });
        } else {
            // Reached when the handler capability is missing or the stack is empty; no slot or
            // Copy value is touched.
            System.err.println("Item handler not found or provided item stack is empty.");
        }
    }
}
