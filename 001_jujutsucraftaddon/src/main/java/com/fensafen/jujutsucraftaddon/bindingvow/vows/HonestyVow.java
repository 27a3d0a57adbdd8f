/*
 * Declares the Honesty vow's ID, gold bold name, description and theme colour.
 */
package com.fensafen.jujutsucraftaddon.bindingvow.vows;

import com.fensafen.jujutsucraftaddon.bindingvow.BindingVow;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Vow of Honesty: cannot damage players, +100% damage to mobs.
 */
public class HonestyVow implements BindingVow {

    public static final String ID = "honesty";

    @Override public String id() { return ID; }

    @Override
    public Component displayName() {
        return Component.m_237113_("Vow of Honesty")
                .m_130944_(net.minecraft.ChatFormatting.GOLD, net.minecraft.ChatFormatting.BOLD);
    }
    @Override
    public Component description() {
        return Component.m_237113_("Vow never to harm other players. Gain +100% damage against mobs.");
    }
    @Override public int themeColor() { return 0xFFAA00; }

    /**
     * Both hooks are empty, so activating or releasing this vow has no side effects within this
     * class.
     */
    @Override public void applyOnActivate(ServerPlayer player) {}
    @Override public void applyOnDeactivate(ServerPlayer player) {}
}
