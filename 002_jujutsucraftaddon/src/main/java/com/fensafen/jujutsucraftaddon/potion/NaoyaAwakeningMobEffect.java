/*
 * Declares a beneficial effect that calls NaoyaAwakeningEffectStartedapplied1Procedure with the
 * entity from m_6385_ and NaoyaAwakeningEffectExpiresProcedure from m_6386_. It has no m_6742_
 * override, and m_6584_ returns true.
 */
package com.fensafen.jujutsucraftaddon.potion;

import com.fensafen.jujutsucraftaddon.procedures.NaoyaAwakeningEffectExpiresProcedure;
import com.fensafen.jujutsucraftaddon.procedures.NaoyaAwakeningEffectStartedapplied1Procedure;

import javax.annotation.Nonnull;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;

public class NaoyaAwakeningMobEffect extends MobEffect {
	public NaoyaAwakeningMobEffect() {
		super(MobEffectCategory.BENEFICIAL, -1);
	}

	@Override
	public void m_6385_(@Nonnull LivingEntity entity, @Nonnull AttributeMap attributeMap, int amplifier) {
		// The superclass call runs before the start procedure.
		super.m_6385_(entity, attributeMap, amplifier);
		NaoyaAwakeningEffectStartedapplied1Procedure.execute(entity);
	}

	@Override
	public void m_6386_(@Nonnull LivingEntity entity, @Nonnull AttributeMap attributeMap, int amplifier) {
		super.m_6386_(entity, attributeMap, amplifier);
		// The expiry procedure takes no arguments, so it receives neither the entity nor the
		// amplifier.
		NaoyaAwakeningEffectExpiresProcedure.execute();
	}

	@Override
	public boolean m_6584_(int duration, int amplifier) {
		return true;
	}

}
