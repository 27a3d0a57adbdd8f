/*
 * Declares a beneficial effect that, from m_6742_, hands KokusenEffectOnEffectActiveTickProcedure
 * the level from m_9236_ together with the entity. m_6584_ returns true whatever the duration or
 * amplifier, and the amplifier is not passed on.
 */
package com.fensafen.jujutsucraftaddon.potion;

import com.fensafen.jujutsucraftaddon.procedures.KokusenEffectOnEffectActiveTickProcedure;

import javax.annotation.Nonnull;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public class KokusenEffectMobEffect extends MobEffect {
	public KokusenEffectMobEffect() {
		super(MobEffectCategory.BENEFICIAL, -1);
	}

	@Override
	public void m_6742_(@Nonnull LivingEntity entity, int amplifier) {
		KokusenEffectOnEffectActiveTickProcedure.execute(entity.m_9236_(), entity);
	}

	@Override
	public boolean m_6584_(int duration, int amplifier) {
		return true;
	}

}
