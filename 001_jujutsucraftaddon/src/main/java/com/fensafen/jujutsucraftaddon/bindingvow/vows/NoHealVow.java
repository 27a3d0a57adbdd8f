package com.fensafen.jujutsucraftaddon.bindingvow.vows;

import com.fensafen.jujutsucraftaddon.bindingvow.BindingVow;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * No Healing - you may NO LONGER heal at all. In return you deal +30%
 * outgoing damage ({@link #DMG_MULT}) while the vow is active.
 */
public class NoHealVow implements BindingVow {

    /**
     * This id appears in NeverSwingAgainVow's CONFLICTS. Renaming it silently removes that
     * exclusion.
     */
    public static final String ID = "no_heal";

    /** Outgoing-damage multiplier while the vow is active. */
    public static final float DMG_MULT = 1.30f;

    @Override public String id() { return ID; }

    @Override public Component displayName() {
        return Component.m_237113_("No Healing").m_130944_(ChatFormatting.RED, ChatFormatting.BOLD);
    }

    @Override public Component description() {
        return Component.m_237113_("You can no longer heal at all (no regen/potions/RCT). In return +30% outgoing damage.");
    }

    @Override public int themeColor() { return 0xC62828; }

    /**
     * No state is set. The healing ban and DMG_MULT are left to whoever checks this vow.
     */
    @Override public void applyOnActivate(ServerPlayer player) { /* conditional - no attribute */ }

    @Override public void applyOnDeactivate(ServerPlayer player) { /* nothing to remove */ }
}
