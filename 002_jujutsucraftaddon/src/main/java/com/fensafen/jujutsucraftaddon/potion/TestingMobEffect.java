/*
 * Beneficial mob effect that passes the entity and its level to the testing tick procedure and
 * adds no apply or removal behavior.
 */
package com.fensafen.jujutsucraftaddon.potion;

import com.fensafen.jujutsucraftaddon.procedures.TestingOnEffectActiveTickProcedure;

import javax.annotation.Nonnull;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public class TestingMobEffect extends MobEffect {
	public TestingMobEffect() {
		super(MobEffectCategory.BENEFICIAL, -1);
	}

	@Override
	public void m_6742_(@Nonnull LivingEntity entity, int amplifier) {
		TestingOnEffectActiveTickProcedure.execute(entity.m_9236_(), entity);
	}

	/**
	 * Always true, so that procedure is called on each game tick while the effect is active.
	 */
	@Override
	public boolean m_6584_(int duration, int amplifier) {
		return true;
	}
}
