/*
 * Tracks a per-entity and per-item "charge" number stored as a double under CE_CHARGE_KEY, and
 * decides whether an entity carries cursed energy. Item entities never hold the charge themselves:
 * every read, write and clear on one is redirected to its ItemStack, and writes hand the edited
 * stack back to the entity. hasCursedEnergy layers four tests (stored charge, an owner tag, a
 * player's stored power, and the entity type's registry namespace) on top of the charge accessors.
 */
package com.fensafen.jujutsucraftaddon.util;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class JJKURCursedEnergy {
    public static final String CE_CHARGE_KEY = "jjku_ce_charge";
    public static final String IMBUE_KEY = "CursePower";
    private static final String JJC_NAMESPACE = "jujutsucraft";
    private static final String ADDON_NAMESPACE = "jujutsucraftaddon";
    private static final String OWNER_UUID_KEY = "OWNER_UUID";

    private JJKURCursedEnergy() {
    }

    /**
     * Checks run in a fixed order and the first match wins. Players are decided only by their
     * stored power once charge and owner tag fail, so a player never reaches the namespace test.
     */
    public static boolean hasCursedEnergy(Entity entity) {
        if (entity == null) {
            return false;
        }
        if (hasCharge(entity)) {
            return true;
        }
        // Any non-empty string under OWNER_UUID marks the entity as carrying energy, whatever its
        // value.
        if (!entity.getPersistentData().m_128461_(OWNER_UUID_KEY).isEmpty()) {
            return true;
        }
        if (entity instanceof Player player) {
            return playerCursedEnergy(player) > 0.0D;
        }
        return isJujutsuEntity(entity);
    }

    public static boolean isJujutsuEntity(Entity entity) {
        if (entity == null) {
            return false;
        }
        // The namespace comes from the entity type's registry id. A type registered as
        // "jujutsucraft:x" or "jujutsucraftaddon:x" passes; any other namespace fails.
        ResourceLocation id = EntityType.m_20613_(entity.m_6095_());
        String namespace = id.m_135827_();
        return JJC_NAMESPACE.equals(namespace) || ADDON_NAMESPACE.equals(namespace);
    }

    /**
     * Returns the raw CE stored in the player's variables (0 for a null player),
     * without the {@link #hasCursedEnergy} entity fallbacks.
     */
    public static double playerCursedEnergy(Player player) {
        if (player == null) {
            return 0.0D;
        }
        // When the player has no such capability, a freshly built PlayerVariables supplies the
        // value instead of failing.
        return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCursePower;
    }

    public static boolean hasCharge(Entity entity) {
        if (entity == null) {
            return false;
        }
        if (entity instanceof ItemEntity item) {
            return hasCharge(item.m_32055_());
        }
        // Only an exact 0 counts as no charge, so a negative stored value still reports a charge.
        return entity.getPersistentData().m_128459_(CE_CHARGE_KEY) != 0.0D;
    }

    public static boolean hasCharge(ItemStack stack) {
        return getCharge(stack) != 0.0D;
    }

    public static double getCharge(Entity entity) {
        if (entity == null) {
            return 0.0D;
        }
        if (entity instanceof ItemEntity item) {
            return getCharge(item.m_32055_());
        }
        return entity.getPersistentData().m_128459_(CE_CHARGE_KEY);
    }

    public static double getCharge(ItemStack stack) {
        // A stack with no tag yields 0 without a tag being added.
        if (stack == null || stack.m_41619_() || stack.m_41783_() == null) {
            return 0.0D;
        }
        double stored = stack.m_41783_().m_128459_(CE_CHARGE_KEY);
        // CE_CHARGE_KEY wins, and IMBUE_KEY is read only when it is exactly 0. A stack holding
        // only CursePower 5 reports 5, and clearing the charge leaves that value readable.
        if (stored != 0.0D) {
            return stored;
        }
        return stack.m_41783_().m_128459_(IMBUE_KEY);
    }

    public static void setCharge(Entity entity, double amount) {
        if (entity == null) {
            return;
        }
        if (entity instanceof ItemEntity item) {
            ItemStack stack = item.m_32055_();
            setCharge(stack, amount);
            // The edited stack is handed back to the item entity through m_32045_ so the entity
            // picks up the change.
            item.m_32045_(stack);
            return;
        }
        entity.getPersistentData().m_128347_(CE_CHARGE_KEY, amount);
    }

    public static void setCharge(ItemStack stack, double amount) {
        if (stack == null || stack.m_41619_()) {
            return;
        }
        // The amount is stored as given, including 0, which the readers then treat as no charge.
        // Null or empty stacks are left alone.
        stack.m_41784_().m_128347_(CE_CHARGE_KEY, amount);
    }

    public static void clearCharge(Entity entity) {
        if (entity == null) {
            return;
        }
        if (entity instanceof ItemEntity item) {
            ItemStack stack = item.m_32055_();
            clearCharge(stack);
            item.m_32045_(stack);
            return;
        }
        // The key is removed rather than zeroed. getCharge then reads 0 for it.
        entity.getPersistentData().m_128473_(CE_CHARGE_KEY);
    }

    public static void clearCharge(ItemStack stack) {
        if (stack == null || stack.m_41619_() || stack.m_41783_() == null) {
            return;
        }
        // Only CE_CHARGE_KEY is removed; any IMBUE_KEY value stays on the stack.
        stack.m_41783_().m_128473_(CE_CHARGE_KEY);
    }
}
