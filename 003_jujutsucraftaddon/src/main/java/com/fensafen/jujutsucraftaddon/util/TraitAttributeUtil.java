/*
 * Sets or clears the single modifier keyed by VESSEL_ONE_ATK_SPEED_UUID on an entity's f_22283_
 * attribute; entities lacking that attribute are skipped.
 */
package com.fensafen.jujutsucraftaddon.util;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class TraitAttributeUtil {
	// UUID estável para o modificador de velocidade de ataque do Vessel One
	public static final UUID VESSEL_ONE_ATK_SPEED_UUID = UUID.fromString("0b7f8d3c-6f6d-4a6f-9f9c-1f3f7e5f4a21");

	public static void clearTraitAttackSpeed(LivingEntity entity) {
		AttributeInstance inst = entity.m_21051_(Attributes.f_22283_);
		if (inst != null) {
			inst.m_22120_(VESSEL_ONE_ATK_SPEED_UUID);
		}
	}

	public static void applyVesselOneAttackSpeed(LivingEntity entity, double amount) {
		AttributeInstance inst = entity.m_21051_(Attributes.f_22283_);
		if (inst != null) {
			// Removing by the same UUID first makes repeated calls replace the modifier instead of
			// stacking another; amount is added to the base value.
			inst.m_22120_(VESSEL_ONE_ATK_SPEED_UUID);
			inst.m_22125_(new AttributeModifier(VESSEL_ONE_ATK_SPEED_UUID,
					"jjku_vessel_one_attack_speed",
					amount,
					AttributeModifier.Operation.ADDITION));
		}
	}
}
