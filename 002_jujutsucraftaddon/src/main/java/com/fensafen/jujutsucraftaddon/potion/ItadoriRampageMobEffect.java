/*
 * Declares a neutral effect whose m_6742_ passes the entity's m_9236_ level and the entity itself
 * to ItadoriRampageOnEffectActiveTickProcedure. m_6584_ returns true for any duration or
 * amplifier, and the amplifier is not passed on.
 */
package com.fensafen.jujutsucraftaddon.potion;

import com.fensafen.jujutsucraftaddon.procedures.ItadoriRampageOnEffectActiveTickProcedure;

import javax.annotation.Nonnull;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public class ItadoriRampageMobEffect extends MobEffect {
	public ItadoriRampageMobEffect() {
		super(MobEffectCategory.NEUTRAL, -1);
	}

	@Override
	public void m_6742_(@Nonnull LivingEntity entity, int amplifier) {
		ItadoriRampageOnEffectActiveTickProcedure.execute(entity.m_9236_(), entity);
	}

	@Override
	public boolean m_6584_(int duration, int amplifier) {
		return true;
	}

}
