/*
 * A harmful mob effect that runs the fatigue tick procedure on its holder for every tick it is
 * active, because the tick check below accepts every duration and amplifier.
 */
package com.fensafen.jujutsucraftaddon.potion;

import com.fensafen.jujutsucraftaddon.procedures.FatigueOnEffectActiveTickProcedure;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public class FatigueMobEffect extends MobEffect {
	public FatigueMobEffect() {
		super(MobEffectCategory.HARMFUL, -1);
	}

	@Override
	public void m_6742_(LivingEntity entity, int amplifier) {
		FatigueOnEffectActiveTickProcedure.execute(entity);
	}

	@Override
	public boolean m_6584_(int duration, int amplifier) {
		return true;
	}
}
