/*
 * Declares a beneficial effect that passes the entity's m_9236_ level and the entity to
 * OUTLINE1OnEffectActiveTickProcedure from m_6742_ and to OUTLINE1EffectExpiresProcedure from
 * m_6386_. m_6584_ returns true for any duration or amplifier.
 */
package com.fensafen.jujutsucraftaddon.potion;

import com.fensafen.jujutsucraftaddon.procedures.OUTLINE1EffectExpiresProcedure;
import com.fensafen.jujutsucraftaddon.procedures.OUTLINE1OnEffectActiveTickProcedure;

import javax.annotation.Nonnull;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;

public class OUTLINE1MobEffect extends MobEffect {
	public OUTLINE1MobEffect() {
		super(MobEffectCategory.BENEFICIAL, -1);
	}

	@Override
	public void m_6742_(@Nonnull LivingEntity entity, int amplifier) {
		OUTLINE1OnEffectActiveTickProcedure.execute(entity.m_9236_(), entity);
	}

	@Override
	public void m_6386_(@Nonnull LivingEntity entity, @Nonnull AttributeMap attributeMap, int amplifier) {
		// MobEffect's own handling runs first, then the expiry procedure.
		super.m_6386_(entity, attributeMap, amplifier);
		OUTLINE1EffectExpiresProcedure.execute(entity.m_9236_(), entity);
	}

	@Override
	public boolean m_6584_(int duration, int amplifier) {
		return true;
	}

}
