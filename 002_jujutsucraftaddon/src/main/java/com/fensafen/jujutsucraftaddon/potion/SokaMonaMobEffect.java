/*
 * Beneficial mob effect that hands its holder to three procedures: one when the effect is applied,
 * one on each game tick while it lasts, and one when it ends. The apply and end hooks also pass
 * the entity's level and current coordinates, while the tick hook passes only the level and the
 * entity.
 */
package com.fensafen.jujutsucraftaddon.potion;

import com.fensafen.jujutsucraftaddon.procedures.SokaMonaEffectExpiresProcedure;
import com.fensafen.jujutsucraftaddon.procedures.SokaMonaEffectStartedappliedProcedure;
import com.fensafen.jujutsucraftaddon.procedures.SokaMonaOnEffectActiveTickProcedure;

import javax.annotation.Nonnull;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;

public class SokaMonaMobEffect extends MobEffect {
	public SokaMonaMobEffect() {
		super(MobEffectCategory.BENEFICIAL, -1);
	}

	@Override
	public void m_6385_(@Nonnull LivingEntity entity, @Nonnull AttributeMap attributeMap, int amplifier) {
		// The base attribute handling runs first, and then the start procedure receives the
		// entity's position at the moment the effect is applied.
		super.m_6385_(entity, attributeMap, amplifier);
		SokaMonaEffectStartedappliedProcedure.execute(entity.m_9236_(), entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity);
	}

	@Override
	public void m_6742_(@Nonnull LivingEntity entity, int amplifier) {
		SokaMonaOnEffectActiveTickProcedure.execute(entity.m_9236_(), entity);
	}

	@Override
	public void m_6386_(@Nonnull LivingEntity entity, @Nonnull AttributeMap attributeMap, int amplifier) {
		// This runs when the effect is removed for any reason, expiry included, and the base
		// attribute cleanup happens before the end procedure.
		super.m_6386_(entity, attributeMap, amplifier);
		SokaMonaEffectExpiresProcedure.execute(entity.m_9236_(), entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity);
	}

	@Override
	public boolean m_6584_(int duration, int amplifier) {
		return true;
	}
}
