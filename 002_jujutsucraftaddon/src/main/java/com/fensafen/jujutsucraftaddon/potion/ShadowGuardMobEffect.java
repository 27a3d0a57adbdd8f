/*
 * Declares a beneficial effect with two procedures. ShadowGuardTickProcedure is called from
 * m_6742_ with the entity's m_9236_ level and the entity. ShadowGuardExpiresProcedure is called
 * from m_6386_ with the entity alone, after the superclass call. m_6584_ returns true for any
 * duration or amplifier.
 */
package com.fensafen.jujutsucraftaddon.potion;

import com.fensafen.jujutsucraftaddon.procedures.ShadowGuardExpiresProcedure;
import com.fensafen.jujutsucraftaddon.procedures.ShadowGuardTickProcedure;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;

public class ShadowGuardMobEffect extends MobEffect {
	public ShadowGuardMobEffect() {
		super(MobEffectCategory.BENEFICIAL, 1710638);
	}

	@Override
	public void m_6742_(LivingEntity entity, int amplifier) {
		ShadowGuardTickProcedure.execute(entity.m_9236_(), entity);
	}

	@Override
	public void m_6386_(LivingEntity entity, AttributeMap attributeMap, int amplifier) {
		super.m_6386_(entity, attributeMap, amplifier);
		ShadowGuardExpiresProcedure.execute(entity);
	}

	@Override
	public boolean m_6584_(int duration, int amplifier) {
		return true;
	}

}
