package com.fensafen.jujutsucraftaddon.bindingvow.vows;

import com.fensafen.jujutsucraftaddon.bindingvow.BindingVow;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Vow of Pacifism — total no-combat bargain: never deal damage, for +200%
 * Domain size and +100% ally healing/buffs.
 * No base-attribute contribution is needed here.
 */
public class PacifistVow implements BindingVow {

    public static final String ID = "pacifist";

    @Override public String id() { return ID; }

    @Override public Component displayName() {
        return Component.m_237113_("Vow of Pacifism").m_130944_(ChatFormatting.GREEN, ChatFormatting.BOLD);
    }

    @Override public Component description() {
        return Component.m_237113_("Vow never to deal damage. +200% Domain size, +100% ally healing/buffs.");
    }

    @Override public int themeColor() { return 0x33CC55; }

    /**
     * This vow only excludes heavenly_restriction. It is not in NeverSwingAgainVow's CONFLICTS.
     */
    @Override public boolean conflictsWith(String otherId) { return "heavenly_restriction".equals(otherId); }

    /**
     * Both hooks are empty. The damage ban and the Domain and ally effects are not applied by this
     * class.
     */
    @Override public void applyOnActivate(ServerPlayer player) { /* attribute-free vow */ }

    @Override public void applyOnDeactivate(ServerPlayer player) { /* attribute-free vow */ }
}
