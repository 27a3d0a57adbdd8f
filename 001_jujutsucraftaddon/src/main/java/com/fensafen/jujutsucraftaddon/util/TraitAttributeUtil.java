/*
 * Manages a single additive attack-speed modifier keyed by a fixed UUID, so it can be replaced or
 * removed without touching any other modifier. Entities without the attack-speed attribute are
 * left unchanged.
 */
package com.fensafen.jujutsucraftaddon.util;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class TraitAttributeUtil {
	public static final UUID VESSEL_ONE_ATK_SPEED_UUID = UUID.fromString("0b7f8d3c-6f6d-4a6f-9f9c-1f3f7e5f4a21");

	public static void clearTraitAttackSpeed(LivingEntity e) {
		AttributeInstance inst = e.m_21051_(Objects.requireNonNull(Attributes.f_22283_));
		if (inst != null) {
			inst.m_22120_(Objects.requireNonNull(VESSEL_ONE_ATK_SPEED_UUID));
		}
	}

	public static void applyVesselOneAttackSpeed(LivingEntity e, double amount) {
		AttributeInstance inst = e.m_21051_(Objects.requireNonNull(Attributes.f_22283_));
		if (inst == null) {
			return;
		}
		// Removing the modifier first stops a second add from failing on a duplicate UUID and
		// makes each call replace the amount instead of stacking it.
		inst.m_22120_(Objects.requireNonNull(VESSEL_ONE_ATK_SPEED_UUID));
		inst.m_22125_(new AttributeModifier(Objects.requireNonNull(VESSEL_ONE_ATK_SPEED_UUID),
				"jjku_vessel_one_attack_speed", amount, AttributeModifier.Operation.ADDITION));
	}
}
