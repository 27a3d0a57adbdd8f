/*
 * Declares the Glass Cannon vow's ID, aqua bold name, description text and theme colour, and
 * overrides no grade or CT restriction.
 */
package com.fensafen.jujutsucraftaddon.bindingvow.vows;

import com.fensafen.jujutsucraftaddon.bindingvow.BindingVow;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Glass Cannon Vow: +30% outgoing damage, +30% incoming damage.
 * Kills faster but dies faster.
 */
public class GlassCannonVow implements BindingVow {

    public static final String ID = "glass_cannon";

    @Override public String id() { return ID; }

    @Override
    public Component displayName() {
        return Component.m_237113_("Glass Cannon Vow")
                .m_130944_(net.minecraft.ChatFormatting.AQUA, net.minecraft.ChatFormatting.BOLD);
    }
    @Override
    public Component description() {
        return Component.m_237113_("Take +30% damage, but deal +30% damage. All-out offense.");
    }
    @Override public int themeColor() { return 0x3BC9D2; }

    /**
     * Both hooks are empty, so turning the vow on or off adds or removes no modifier, and
     * releasing it needs no cleanup.
     */
    @Override public void applyOnActivate(ServerPlayer player) {}
    @Override public void applyOnDeactivate(ServerPlayer player) {}
}
