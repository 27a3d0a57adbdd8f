/*
 * A neutral white mob effect with two hooks: while active, each tick runs the Manifestation tick
 * procedure on the holder; when the effect ends or is removed, the base removal step runs and then
 * the expiry procedure gets the holder's level, position and the holder.
 */
package com.fensafen.jujutsucraftaddon.potion;

import com.fensafen.jujutsucraftaddon.procedures.ManifestationEffectExpiresProcedure;
import com.fensafen.jujutsucraftaddon.procedures.ManifestationOnEffectActiveTickProcedure;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;

public class ManifestationMobEffect extends MobEffect {
	public ManifestationMobEffect() {
		super(MobEffectCategory.NEUTRAL, -1);
	}

	@Override
	public void m_6742_(LivingEntity entity, int amplifier) {
		ManifestationOnEffectActiveTickProcedure.execute(entity);
	}

	@Override
	public void m_6386_(LivingEntity entity, AttributeMap attributeMap, int amplifier) {
		super.m_6386_(entity, attributeMap, amplifier);
		// The position is read at removal time, so the expiry procedure works at wherever the
		// holder stands when the effect ends, not where it started.
		ManifestationEffectExpiresProcedure.execute(entity.m_9236_(), entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity);
	}

	@Override
	public boolean m_6584_(int duration, int amplifier) {
		return true;
	}
}
