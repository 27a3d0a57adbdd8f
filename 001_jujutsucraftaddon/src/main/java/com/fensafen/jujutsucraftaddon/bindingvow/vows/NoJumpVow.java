/*
 * Defines the No Jumping vow's display data and its single attribute effect. Activation adds a
 * multiplicative bonus under a fixed UUID, and deactivation removes it by that same UUID. Nothing
 * in this class stops the player from jumping.
 */
package com.fensafen.jujutsucraftaddon.bindingvow.vows;

import com.fensafen.jujutsucraftaddon.bindingvow.BindingVow;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Vow of No Jumping - you may NO LONGER jump. This class only applies the
 * boon: +25% movement speed for staying grounded.
 */
public class NoJumpVow implements BindingVow {

    public static final String ID = "no_jump";

    /** Movement-speed bonus for the downside (MULTIPLY_TOTAL). */
    private static final double SPEED_BOOST = 0.25;

    /**
     * Keys the modifier so removal finds exactly what activation added; another vow reusing this
     * UUID would overwrite or remove this one's modifier.
     */
    private static final UUID SPEED_MOD = UUID.fromString("a7c3e190-0000-4000-a000-000000000031");

    @Override public String id() { return ID; }

    @Override public Component displayName() {
        return Component.m_237113_("No Jumping").m_130944_(ChatFormatting.GREEN, ChatFormatting.BOLD);
    }

    @Override public Component description() {
        return Component.m_237113_("You can no longer jump. In return +25% movement speed - stay grounded, but swift.");
    }

    @Override public int themeColor() { return 0x43A047; }

    @Override public void applyOnActivate(ServerPlayer player) {
        // With MULTIPLY_TOTAL the final value is multiplied by 1 + 0.25, so 0.1 becomes 0.125.
        VowAttributeHelper.addOrReplace(player, Attributes.f_22279_, SPEED_MOD, "vow_no_jump_speed",
                SPEED_BOOST, AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    @Override public void applyOnDeactivate(ServerPlayer player) {
        // Must use the same attribute and UUID as applyOnActivate, or the bonus stays after the
        // vow ends.
        VowAttributeHelper.remove(player, Attributes.f_22279_, SPEED_MOD);
    }
}
