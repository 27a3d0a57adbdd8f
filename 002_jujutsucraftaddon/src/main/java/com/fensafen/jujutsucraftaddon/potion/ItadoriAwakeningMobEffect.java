/*
 * Declares a neutral effect that calls ItadoriAwakeningEffectStartedappliedProcedure from m_6385_.
 * It overrides neither m_6742_ nor m_6386_, and m_6584_ returns true.
 */
package com.fensafen.jujutsucraftaddon.potion;

import com.fensafen.jujutsucraftaddon.procedures.ItadoriAwakeningEffectStartedappliedProcedure;

import javax.annotation.Nonnull;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;

public class ItadoriAwakeningMobEffect extends MobEffect {
	public ItadoriAwakeningMobEffect() {
		super(MobEffectCategory.NEUTRAL, -1);
	}

	@Override
	public void m_6385_(@Nonnull LivingEntity entity, @Nonnull AttributeMap attributeMap, int amplifier) {
		// The superclass call runs first; the procedure then receives only the entity, not the
		// amplifier.
		super.m_6385_(entity, attributeMap, amplifier);
		ItadoriAwakeningEffectStartedappliedProcedure.execute(entity);
	}

	@Override
	public boolean m_6584_(int duration, int amplifier) {
		return true;
	}

}
