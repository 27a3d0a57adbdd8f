/*
 * Beneficial mob effect that runs a tick procedure with the entity's level and coordinates while
 * active, then an end procedure that receives only the entity. Nothing extra happens when the
 * effect is first applied.
 */
package com.fensafen.jujutsucraftaddon.potion;

import com.fensafen.jujutsucraftaddon.procedures.TojiEffectEffectExpiresProcedure;
import com.fensafen.jujutsucraftaddon.procedures.TojiEffectOnEffectActiveTickProcedure;

import javax.annotation.Nonnull;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;

public class TojiEffectMobEffect extends MobEffect {
	public TojiEffectMobEffect() {
		super(MobEffectCategory.BENEFICIAL, -1);
	}

	@Override
	public void m_6742_(@Nonnull LivingEntity entity, int amplifier) {
		TojiEffectOnEffectActiveTickProcedure.execute(entity.m_9236_(), entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity);
	}

	/**
	 * This is reached when the effect expires or is removed early, and the base attribute cleanup
	 * finishes before the end procedure runs.
	 */
	@Override
	public void m_6386_(@Nonnull LivingEntity entity, @Nonnull AttributeMap attributeMap, int amplifier) {
		super.m_6386_(entity, attributeMap, amplifier);
		TojiEffectEffectExpiresProcedure.execute(entity);
	}

	/**
	 * Returning true for any duration makes the tick procedure run on each game tick.
	 */
	@Override
	public boolean m_6584_(int duration, int amplifier) {
		return true;
	}
}
