/*
 * Declares a beneficial effect bracketed by two procedures:
 * OneHundredAndTwentyEffectStartedappliedProcedure from m_6385_ and
 * OneHundredAndTwentyEffectExpiresProcedure from m_6386_, each given only the entity. It has no
 * m_6742_ override, and m_6584_ returns true for any duration or amplifier.
 */
package com.fensafen.jujutsucraftaddon.potion;

import com.fensafen.jujutsucraftaddon.procedures.OneHundredAndTwentyEffectExpiresProcedure;
import com.fensafen.jujutsucraftaddon.procedures.OneHundredAndTwentyEffectStartedappliedProcedure;

import javax.annotation.Nonnull;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;

public class OneHundredAndTwentyMobEffect extends MobEffect {
	public OneHundredAndTwentyMobEffect() {
		super(MobEffectCategory.BENEFICIAL, -1);
	}

	@Override
	public void m_6385_(@Nonnull LivingEntity entity, @Nonnull AttributeMap attributeMap, int amplifier) {
		// Each procedure runs after the matching superclass call, so MobEffect's own handling
		// always comes first.
		super.m_6385_(entity, attributeMap, amplifier);
		OneHundredAndTwentyEffectStartedappliedProcedure.execute(entity);
	}

	@Override
	public void m_6386_(@Nonnull LivingEntity entity, @Nonnull AttributeMap attributeMap, int amplifier) {
		super.m_6386_(entity, attributeMap, amplifier);
		OneHundredAndTwentyEffectExpiresProcedure.execute(entity);
	}

	@Override
	public boolean m_6584_(int duration, int amplifier) {
		return true;
	}

}
