/*
 * A beneficial effect that brackets its lifetime with two procedures: one when the effect is
 * applied to an entity and one when it is removed. Neither procedure gets the level or the
 * amplifier, only the entity.
 */
package com.fensafen.jujutsucraftaddon.potion;

import com.fensafen.jujutsucraftaddon.procedures.BindingVowEffectExpiresProcedure;
import com.fensafen.jujutsucraftaddon.procedures.BindingVowEffectStartedappliedProcedure;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;

public class BindingVowMobEffect extends MobEffect {
	public BindingVowMobEffect() {
		super(MobEffectCategory.BENEFICIAL, -1);
	}

	@Override
	public void m_6385_(LivingEntity entity, AttributeMap attributeMap, int amplifier) {
		// The base method runs first so the inherited work on application happens before the start
		// procedure.
		super.m_6385_(entity, attributeMap, amplifier);
		BindingVowEffectStartedappliedProcedure.execute(entity);
	}

	@Override
	public void m_6386_(LivingEntity entity, AttributeMap attributeMap, int amplifier) {
		// On removal the base method again runs first, then the expiry procedure.
		super.m_6386_(entity, attributeMap, amplifier);
		BindingVowEffectExpiresProcedure.execute(entity);
	}
}
