package com.fensafen.jujutsucraftaddon.bindingvow.vows;

import com.fensafen.jujutsucraftaddon.bindingvow.BindingVow;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Vow of No Retreat — sprint-lock trade: no sprinting, for -25% incoming and
 * +15% outgoing damage.
 * No base-attribute contribution is needed here.
 */
public class NoRetreatVow implements BindingVow {

    /**
     * This id appears in NeverSwingAgainVow's CONFLICTS. Renaming it removes that exclusion.
     */
    public static final String ID = "no_retreat";

    @Override public String id() { return ID; }

    @Override public Component displayName() {
        return Component.m_237113_("Vow of No Retreat").m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD);
    }

    @Override public Component description() {
        return Component.m_237113_("You cannot sprint. Take -25% damage and deal +15% damage.");
    }

    @Override public int themeColor() { return 0xC8922E; }

    /**
     * Both hooks are empty. The sprint lock and the damage changes are not applied by this class.
     */
    @Override public void applyOnActivate(ServerPlayer player) { /* attribute-free vow */ }

    @Override public void applyOnDeactivate(ServerPlayer player) { /* attribute-free vow */ }
}
