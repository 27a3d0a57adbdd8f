/*
 * Supplies only the display data for the solitude vow (id, blue bold name, description text and
 * theme color), while the clan and regeneration effects its description names are not set anywhere
 * in this class.
 */
package com.fensafen.jujutsucraftaddon.bindingvow.vows;

import com.fensafen.jujutsucraftaddon.bindingvow.BindingVow;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Vow of Solitude. Activation and deactivation change nothing on the player
 * directly.
 */
public class SolitudeVow implements BindingVow {
    /**
     * Public and static so the vow can be matched by id without an instance.
     */
    public static final String ID = "solitude";
    @Override public String id() { return ID; }
    @Override public Component displayName() {
        return Component.m_237113_("Vow of Solitude")
                .m_130944_(ChatFormatting.BLUE, ChatFormatting.BOLD);
    }
    @Override public Component description() {
        return Component.m_237113_("Renounce clan bonuses. Gain +30% Cursed Energy regeneration.");
    }
    /**
     * RGB value, a mid blue matching the name's color.
     */
    @Override public int themeColor() { return 0x3366CC; }
    @Override public void applyOnActivate(ServerPlayer player) {}
    @Override public void applyOnDeactivate(ServerPlayer player) {}
}
