/*
 * Defines a binding vow that, while active, scales one player attribute (the one its description
 * calls max health) with a single modifier keyed by a fixed UUID; activation adds or replaces that
 * modifier through VowAttributeHelper and deactivation removes it by the same UUID.
 */
package com.fensafen.jujutsucraftaddon.bindingvow.vows;

import com.fensafen.jujutsucraftaddon.bindingvow.BindingVow;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class SacrificeVow implements BindingVow {
    public static final String ID = "sacrifice";

    /**
     * Fixed so reactivation replaces rather than stacks and removal finds the saved modifier;
     * changing it would strand modifiers already stored on players.
     */
    private static final UUID HP_ID = UUID.fromString("b3a7f1c2-0002-4a00-8000-000000000002");

    @Override public String id() { return ID; }
    @Override public Component displayName() {
        return Component.m_237113_("Vow of Sacrifice")
                .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD);
    }
    @Override public Component description() {
        return Component.m_237113_("Sacrifice 30% max health. Deal +25% damage at all times.");
    }
    @Override public int themeColor() { return 0xA02828; }
    @Override public int minGradeTier() { return 2; }

    @Override public void applyOnActivate(ServerPlayer player) {
        // MULTIPLY_TOTAL with -0.30 multiplies the final value by 0.70, so a base of 20 with no
        // other modifiers becomes 14.
        VowAttributeHelper.addOrReplace(player, Attributes.f_22276_, HP_ID,
                "sacrifice_hp", -0.30, AttributeModifier.Operation.MULTIPLY_TOTAL);
    }
    @Override public void applyOnDeactivate(ServerPlayer player) {
        // Does nothing if the modifier is absent, so repeated deactivation is harmless.
        VowAttributeHelper.remove(player, Attributes.f_22276_, HP_ID);
    }
}
