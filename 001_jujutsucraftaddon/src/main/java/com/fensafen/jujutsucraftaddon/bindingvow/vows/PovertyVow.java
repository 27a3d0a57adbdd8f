/*
 * Declares the Poverty vow's id, name, description and color. Both hooks are empty, so activating
 * it changes nothing on the player. Nothing in this class enforces the no-points rule or the
 * damage bonus in its text.
 */
package com.fensafen.jujutsucraftaddon.bindingvow.vows;

import com.fensafen.jujutsucraftaddon.bindingvow.BindingVow;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Vow of Poverty — you earn no Cursed Points from kills, in exchange for +25%
 * outgoing damage.
 */
public class PovertyVow implements BindingVow {

    /**
     * Public so other code can test for this vow by id.
     */
    public static final String ID = "poverty";

    @Override public String id() { return ID; }

    @Override public Component displayName() {
        return Component.m_237113_("Vow of Poverty").m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD);
    }

    @Override public Component description() {
        return Component.m_237113_("Earn no Cursed Points from kills, but deal +25% damage.");
    }

    @Override public int themeColor() { return 0xE0A030; }

    /**
     * No attribute is touched here, so deactivation has nothing to undo.
     */
    @Override public void applyOnActivate(ServerPlayer player) { /* attribute-free vow */ }

    @Override public void applyOnDeactivate(ServerPlayer player) { /* attribute-free vow */ }
}
