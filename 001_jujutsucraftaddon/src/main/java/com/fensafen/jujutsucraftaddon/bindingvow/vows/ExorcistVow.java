/*
 * Declares the Exorcist vow: its ID, green bold name, description, theme colour and a minimum
 * grade tier of 2.
 */
package com.fensafen.jujutsucraftaddon.bindingvow.vows;

import com.fensafen.jujutsucraftaddon.bindingvow.BindingVow;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Exorcist's Vow: +40% damage to cursed spirits, +25% damage taken from players.
 */
public class ExorcistVow implements BindingVow {

    public static final String ID = "exorcist";

    @Override public String id() { return ID; }
    @Override public Component displayName() {
        return Component.m_237113_("Exorcist's Vow")
                .m_130944_(net.minecraft.ChatFormatting.GREEN, net.minecraft.ChatFormatting.BOLD);
    }
    @Override public Component description() {
        return Component.m_237113_("+40% damage to cursed spirits, but take +25% damage from players.");
    }
    @Override public int themeColor() { return 0x4FD06A; }
    @Override public int minGradeTier() { return 2; }

    /**
     * Both hooks are empty, so activating or releasing this vow changes no attribute or capability
     * in this class.
     */
    @Override public void applyOnActivate(ServerPlayer p) {}
    @Override public void applyOnDeactivate(ServerPlayer p) {}
}
