/*
 * A neutral mob effect with color -1 (all bits set, so white) that, on every tick it is active,
 * runs the domain-break tick procedure with the holder's level and the holder.
 */
package com.fensafen.jujutsucraftaddon.potion;

import com.fensafen.jujutsucraftaddon.procedures.DomainBreakOnEffectActiveTickProcedure;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public class DomainBreakMobEffect extends MobEffect {
	public DomainBreakMobEffect() {
		super(MobEffectCategory.NEUTRAL, -1);
	}

	@Override
	public void m_6742_(LivingEntity entity, int amplifier) {
		DomainBreakOnEffectActiveTickProcedure.execute(entity.m_9236_(), entity);
	}

	@Override
	public boolean m_6584_(int duration, int amplifier) {
		// True for any duration and amplifier, so the tick hook above runs on every game tick the
		// effect lasts.
		return true;
	}
}
