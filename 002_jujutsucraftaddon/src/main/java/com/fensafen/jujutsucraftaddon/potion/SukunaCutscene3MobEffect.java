/*
 * Beneficial mob effect whose only behavior is to pass the affected entity to the cutscene tick
 * procedure, with no level or position and nothing done on apply or removal.
 */
package com.fensafen.jujutsucraftaddon.potion;

import com.fensafen.jujutsucraftaddon.procedures.SukunaCutscene3OnEffectActiveTickProcedure;

import javax.annotation.Nonnull;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public class SukunaCutscene3MobEffect extends MobEffect {
	public SukunaCutscene3MobEffect() {
		super(MobEffectCategory.BENEFICIAL, -1);
	}

	@Override
	public void m_6742_(@Nonnull LivingEntity entity, int amplifier) {
		SukunaCutscene3OnEffectActiveTickProcedure.execute(entity);
	}

	/**
	 * Always true, so the tick procedure fires on each game tick for the whole duration.
	 */
	@Override
	public boolean m_6584_(int duration, int amplifier) {
		return true;
	}
}
