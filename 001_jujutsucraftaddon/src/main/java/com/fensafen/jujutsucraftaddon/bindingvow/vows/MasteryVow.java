/*
 * Registers the Mastery vow: display text and color, plus one multiplicative modifier that
 * activation puts on an attribute and deactivation takes off again by the same UUID. Nothing in
 * this class applies the mastery-gain half of the trade described in its text.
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
 * Vow of Mastery — -50% movement speed in exchange for +50% Cursed Technique
 * mastery gain. This class applies the speed penalty.
 */
public class MasteryVow implements BindingVow {

    /**
     * Public so other code can match this vow by id; id() returns this same value.
     */
    public static final String ID = "mastery";

    // Stable UUID for the speed modifier — replaced-by-id, never stacks.
    private static final UUID SPEED_MOD = UUID.fromString("a1b2c3d4-e5f6-7890-abcd-ef1234567893");

    @Override public String id() { return ID; }

    @Override public Component displayName() {
        return Component.m_237113_("Vow of Mastery").m_130944_(ChatFormatting.YELLOW, ChatFormatting.BOLD);
    }

    @Override public Component description() {
        return Component.m_237113_("Slow your body for deeper focus. -50% movement speed, +50% Cursed Technique mastery gain.");
    }

    @Override public int themeColor() { return 0xCCAA00; }

    @Override public void applyOnActivate(ServerPlayer player) {
        // MULTIPLY_TOTAL scales the final value by 1 + amount, so -0.5 halves it: a final value of
        // 0.1 ends at 0.05.
        VowAttributeHelper.addOrReplace(player, Attributes.f_22279_, SPEED_MOD, "vow_mastery_speed",
                -0.5, AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    @Override public void applyOnDeactivate(ServerPlayer player) {
        // Removal looks up SPEED_MOD only, so it must stay the UUID used on activation or the
        // penalty would outlive the vow.
        VowAttributeHelper.remove(player, Attributes.f_22279_, SPEED_MOD);
    }
}
