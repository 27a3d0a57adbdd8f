/*
 * Declares a beneficial effect that calls ShadowCounterExpiresProcedure with the entity from
 * m_6386_, after the superclass call. It has no m_6742_ override, and m_6584_ returns true.
 */
package com.fensafen.jujutsucraftaddon.potion;

import com.fensafen.jujutsucraftaddon.procedures.ShadowCounterExpiresProcedure;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;

public class ShadowCounterMobEffect extends MobEffect {
	public ShadowCounterMobEffect() {
		super(MobEffectCategory.BENEFICIAL, 3021390);
	}

	@Override
	public void m_6386_(LivingEntity entity, AttributeMap attributeMap, int amplifier) {
		super.m_6386_(entity, attributeMap, amplifier);
		ShadowCounterExpiresProcedure.execute(entity);
	}

	@Override
	public boolean m_6584_(int duration, int amplifier) {
		return true;
	}

}
