/*
 * Declares a beneficial effect with a procedure at each of three points: m_6385_ calls
 * OutLinerEffectStartedappliedProcedure, m_6742_ calls OutLinerOnEffectActiveTickProcedure, and
 * m_6386_ calls OutLinerEffectExpiresProcedure. Each procedure receives the entity's m_9236_ level
 * and the entity. m_6584_ returns true for any duration or amplifier.
 */
package com.fensafen.jujutsucraftaddon.potion;

import com.fensafen.jujutsucraftaddon.procedures.OutLinerEffectExpiresProcedure;
import com.fensafen.jujutsucraftaddon.procedures.OutLinerEffectStartedappliedProcedure;
import com.fensafen.jujutsucraftaddon.procedures.OutLinerOnEffectActiveTickProcedure;

import javax.annotation.Nonnull;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;

public class OutLinerMobEffect extends MobEffect {
	public OutLinerMobEffect() {
		super(MobEffectCategory.BENEFICIAL, -1);
	}

	@Override
	public void m_6385_(@Nonnull LivingEntity entity, @Nonnull AttributeMap attributeMap, int amplifier) {
		// Both the start and expiry procedures run after their superclass calls; the tick
		// procedure has no superclass call before it.
		super.m_6385_(entity, attributeMap, amplifier);
		OutLinerEffectStartedappliedProcedure.execute(entity.m_9236_(), entity);
	}

	@Override
	public void m_6742_(@Nonnull LivingEntity entity, int amplifier) {
		OutLinerOnEffectActiveTickProcedure.execute(entity.m_9236_(), entity);
	}

	@Override
	public void m_6386_(@Nonnull LivingEntity entity, @Nonnull AttributeMap attributeMap, int amplifier) {
		super.m_6386_(entity, attributeMap, amplifier);
		OutLinerEffectExpiresProcedure.execute(entity.m_9236_(), entity);
	}

	@Override
	public boolean m_6584_(int duration, int amplifier) {
		return true;
	}

}
