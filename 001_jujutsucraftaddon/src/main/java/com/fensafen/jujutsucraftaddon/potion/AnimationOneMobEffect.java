/*
 * A neutral effect with no per-tick work. Its only behaviour is to call
 * AnimationOneEffectExpiresProcedure with the entity when the effect is removed from it.
 */
package com.fensafen.jujutsucraftaddon.potion;

import com.fensafen.jujutsucraftaddon.procedures.AnimationOneEffectExpiresProcedure;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;

public class AnimationOneMobEffect extends MobEffect {
	public AnimationOneMobEffect() {
		super(MobEffectCategory.NEUTRAL, -1);
	}

	@Override
	public void m_6386_(LivingEntity entity, AttributeMap attributeMap, int amplifier) {
		// The base removal logic runs first, and only then does the procedure run.
		super.m_6386_(entity, attributeMap, amplifier);
		AnimationOneEffectExpiresProcedure.execute(entity);
	}
}
