/*
 * A beneficial effect whose colour -6750208 is 0xFF990000 as a signed int. When the effect is
 * removed, it passes the entity and its level to BerserkEffectExpiresProcedure.
 */
package com.fensafen.jujutsucraftaddon.potion;

import com.fensafen.jujutsucraftaddon.procedures.BerserkEffectExpiresProcedure;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;

public class BerserkMobEffect extends MobEffect {
	public BerserkMobEffect() {
		super(MobEffectCategory.BENEFICIAL, -6750208);
	}

	@Override
	public void m_6386_(LivingEntity entity, AttributeMap attributeMap, int amplifier) {
		// The base method runs before the procedure, so inherited removal work is done first.
		super.m_6386_(entity, attributeMap, amplifier);
		BerserkEffectExpiresProcedure.execute(entity.m_9236_(), entity);
	}
}
