/*
 * A neutral mob effect that, on each active tick, runs the Fuga tick procedure with the holder's
 * level, its current x, y and z position, and the holder itself.
 */
package com.fensafen.jujutsucraftaddon.potion;

import com.fensafen.jujutsucraftaddon.procedures.FugaOnEffectActiveTickProcedure;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public class FugaMobEffect extends MobEffect {
	public FugaMobEffect() {
		// -39424 is 0xFFFF6600 as ARGB, so the effect's color is orange (red 255, green 102, blue
		// 0).
		super(MobEffectCategory.NEUTRAL, -39424);
	}

	@Override
	public void m_6742_(LivingEntity entity, int amplifier) {
		FugaOnEffectActiveTickProcedure.execute(entity.m_9236_(), entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity);
	}

	@Override
	public boolean m_6584_(int duration, int amplifier) {
		return true;
	}
}
