/*
 * Manages one attribute modifier keyed by a fixed UUID on a living entity. The apply method passes
 * that UUID to the instance before adding a fresh ADDITION modifier, and the clear method passes
 * only the UUID. Both look up the same attribute instance and do nothing when it is null.
 */
package com.fensafen.jujutsucraftaddon.util;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class TraitAttributeUtil {

    // Fixed UUID so repeated applications replace the modifier instead of stacking
    public static final UUID VESSEL_ONE_ATK_SPEED_UUID =
            UUID.fromString("0b7f8d3c-6f6d-4a6f-9f9c-1f3f7e5f4a21");

    public static void clearTraitAttackSpeed(LivingEntity entity) {
        // An entity without this attribute gives null, which is skipped.
        AttributeInstance inst = entity.m_21051_(Attributes.f_22283_);
        if (inst != null) {
            inst.m_22120_(VESSEL_ONE_ATK_SPEED_UUID);
        }
    }

    /**
     * Apply a permanent ATTACK_SPEED modifier, replacing any previous one.
     */
    public static void applyVesselOneAttackSpeed(LivingEntity entity, double amount) {
        AttributeInstance inst = entity.m_21051_(Attributes.f_22283_);
        // Returning here drops the amount rather than keeping it for later.
        if (inst == null) return;

        inst.m_22120_(VESSEL_ONE_ATK_SPEED_UUID);
        // ADDITION adds amount to the base value, so a negative amount lowers it. For example, a
        // base of 4.0 with an amount of -1.5 gives 2.5.
        inst.m_22125_(new AttributeModifier(
                VESSEL_ONE_ATK_SPEED_UUID,
                "jjku_vessel_one_attack_speed",
                amount,
                AttributeModifier.Operation.ADDITION
        ));
    }
}
