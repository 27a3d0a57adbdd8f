/*
 * Beneficial mob effect that drives training through three procedures. The start and tick
 * procedures receive only the entity, and the end procedure also gets the level and the entity's
 * coordinates at the moment of removal. Because the start hook runs once and the end hook runs
 * once on removal, work begun in the start procedure has a matching point where it can be undone.
 */
package com.fensafen.jujutsucraftaddon.potion;

import com.fensafen.jujutsucraftaddon.procedures.TrainingEffectExpiresProcedure;
import com.fensafen.jujutsucraftaddon.procedures.TrainingEffectStartedappliedProcedure;
import com.fensafen.jujutsucraftaddon.procedures.TrainingOnEffectActiveTickProcedure;

import javax.annotation.Nonnull;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;

public class TrainingMobEffect extends MobEffect {
	public TrainingMobEffect() {
		// The second argument is the effect's color value, which sets its tint instead of using
		// the plain value the other effects pass.
		super(MobEffectCategory.BENEFICIAL, -13172737);
	}

	@Override
	public void m_6385_(@Nonnull LivingEntity entity, @Nonnull AttributeMap attributeMap, int amplifier) {
		super.m_6385_(entity, attributeMap, amplifier);
		TrainingEffectStartedappliedProcedure.execute(entity);
	}

	@Override
	public void m_6742_(@Nonnull LivingEntity entity, int amplifier) {
		TrainingOnEffectActiveTickProcedure.execute(entity);
	}

	@Override
	public void m_6386_(@Nonnull LivingEntity entity, @Nonnull AttributeMap attributeMap, int amplifier) {
		super.m_6386_(entity, attributeMap, amplifier);
		TrainingEffectExpiresProcedure.execute(entity.m_9236_(), entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity);
	}

	/**
	 * Always true, so the training tick procedure runs on each game tick.
	 */
	@Override
	public boolean m_6584_(int duration, int amplifier) {
		return true;
	}
}
