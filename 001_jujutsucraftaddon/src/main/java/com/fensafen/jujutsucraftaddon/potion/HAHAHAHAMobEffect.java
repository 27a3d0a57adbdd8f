/*
 * A neutral white mob effect with no tick behavior: when it ends or is removed, the base removal
 * step runs, then the HAHAHAHA expiry procedure with the holder's level and the holder.
 */
package com.fensafen.jujutsucraftaddon.potion;

import com.fensafen.jujutsucraftaddon.procedures.HAHAHAHAEffectExpiresProcedure;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;

public class HAHAHAHAMobEffect extends MobEffect {
	public HAHAHAHAMobEffect() {
		super(MobEffectCategory.NEUTRAL, -1);
	}

	@Override
	public void m_6386_(LivingEntity entity, AttributeMap attributeMap, int amplifier) {
		// The base class's removal step runs before the procedure, so the procedure sees the
		// holder after the standard cleanup.
		super.m_6386_(entity, attributeMap, amplifier);
		HAHAHAHAEffectExpiresProcedure.execute(entity.m_9236_(), entity);
	}
}
