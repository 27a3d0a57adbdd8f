/*
 * Defines the Berserker vow. Activation multiplies the player's f_22276_ attribute by 0.8 through
 * a MULTIPLY_TOTAL modifier, and deactivation removes that modifier again by its UUID. The
 * remaining methods supply the vow's ID, red bold name, description and theme colour.
 */
package com.fensafen.jujutsucraftaddon.bindingvow.vows;

import com.fensafen.jujutsucraftaddon.bindingvow.BindingVow;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Berserker's Vow: -20% max HP, +40% damage while below 50% HP.
 */
public class BerserkerVow implements BindingVow {

    public static final String ID = "berserker";
    /**
     * This fixed UUID is the key that remove matches on, so activation and deactivation must use
     * the same constant.
     */
    private static final UUID HP_ID = UUID.fromString("b3a7f1c2-0001-4a00-8000-000000000001");

    @Override public String id() { return ID; }
    @Override public Component displayName() {
        return Component.m_237113_("Vow of the Berserker")
                .m_130944_(net.minecraft.ChatFormatting.RED, net.minecraft.ChatFormatting.BOLD);
    }
    @Override public Component description() {
        return Component.m_237113_("Sacrifice 20% max health. Deal +40% damage while below half health.");
    }
    @Override public int themeColor() { return 0xD23B3B; }

    @Override
    public void applyOnActivate(ServerPlayer p) {
        // MULTIPLY_TOTAL scales the final value by 1 + amount, so a total of 20 drops to 16.
        VowAttributeHelper.addOrReplace(p, Attributes.f_22276_, HP_ID, "berserker_hp", -0.20,
                AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    @Override
    public void applyOnDeactivate(ServerPlayer p) {
        VowAttributeHelper.remove(p, Attributes.f_22276_, HP_ID);
    }
}
