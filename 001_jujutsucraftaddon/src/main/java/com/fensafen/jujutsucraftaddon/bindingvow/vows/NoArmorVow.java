package com.fensafen.jujutsucraftaddon.bindingvow.vows;

import com.fensafen.jujutsucraftaddon.bindingvow.BindingVow;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * No Armor - while you wear no armor you deal +35% outgoing damage.
 *
 * <p>The bonus is conditional on the CURRENT loadout (you must be armorless),
 * so it is not an attribute modifier; callers check {@link #wearsNoArmor} and
 * apply {@link #DMG_MULT}.</p>
 */
public class NoArmorVow implements BindingVow {

    public static final String ID = "no_armor";

    /** Outgoing-damage multiplier while fully unarmored. */
    public static final float DMG_MULT = 1.35f;

    @Override public String id() { return ID; }

    @Override public Component displayName() {
        return Component.m_237113_("No Armor").m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD);
    }

    @Override public Component description() {
        return Component.m_237113_("With no armor worn: +35% outgoing damage. No bonus while wearing armor.");
    }

    @Override public int themeColor() { return 0xE65100; }

    /**
     * Nothing is applied here, because armor can change between hits. The check has to happen per
     * hit.
     */
    @Override public void applyOnActivate(ServerPlayer player) { /* conditional - no attribute */ }

    @Override public void applyOnDeactivate(ServerPlayer player) { /* nothing to remove */ }

    /** True when every armor slot is empty. */
    public static boolean wearsNoArmor(LivingEntity entity) {
        // Any non-empty stack in an armor slot cancels the bonus. An entity with no armor slots at
        // all counts as unarmored.
        for (ItemStack slot : entity.m_6168_()) {
            if (!slot.m_41619_()) return false;
        }
        return true;
    }
}
