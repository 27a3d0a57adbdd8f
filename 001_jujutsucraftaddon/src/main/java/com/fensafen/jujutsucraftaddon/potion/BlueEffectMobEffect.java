/*
 * A neutral effect, coloured 0xFF0000FF (the signed int -16776961), that calls
 * BlueEffectEffectExpiresProcedure with the entity's level, position and the entity itself when
 * the effect is removed.
 */
package com.fensafen.jujutsucraftaddon.potion;

import com.fensafen.jujutsucraftaddon.procedures.BlueEffectEffectExpiresProcedure;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;

public class BlueEffectMobEffect extends MobEffect {
	public BlueEffectMobEffect() {
		super(MobEffectCategory.NEUTRAL, -16776961);
	}

	@Override
	public void m_6386_(LivingEntity entity, AttributeMap attributeMap, int amplifier) {
		super.m_6386_(entity, attributeMap, amplifier);
		// The coordinates are read at removal time, so the procedure gets where the entity stands
		// when the effect ends.
		BlueEffectEffectExpiresProcedure.execute(entity.m_9236_(), entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity);
	}
}
