/*
 * Declares a beneficial effect whose m_6742_ sends the m_9236_ level and the entity to
 * ShrineEffectOnEffectActiveTickProcedure. m_6584_ returns true regardless of duration or
 * amplifier, and the amplifier is not passed on.
 */
package com.fensafen.jujutsucraftaddon.potion;

import com.fensafen.jujutsucraftaddon.procedures.ShrineEffectOnEffectActiveTickProcedure;

import javax.annotation.Nonnull;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public class ShrineEffectMobEffect extends MobEffect {
	public ShrineEffectMobEffect() {
		super(MobEffectCategory.BENEFICIAL, -1);
	}

	@Override
	public void m_6742_(@Nonnull LivingEntity entity, int amplifier) {
		ShrineEffectOnEffectActiveTickProcedure.execute(entity.m_9236_(), entity);
	}

	@Override
	public boolean m_6584_(int duration, int amplifier) {
		return true;
	}

}
