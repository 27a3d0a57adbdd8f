/*
 * Declares a beneficial effect that adds no behaviour of its own: m_6742_ is empty, m_6386_ only
 * calls MobEffect's version, and m_6584_ returns false for any duration and amplifier.
 */
package com.fensafen.jujutsucraftaddon.potion;

import javax.annotation.Nonnull;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;

public class AdminGojoMobEffect extends MobEffect {
	public AdminGojoMobEffect() {
		super(MobEffectCategory.BENEFICIAL, 3381759);
	}

	/**
	 * The body is empty, so calls to m_6742_ change nothing.
	 */
	@Override
	public void m_6742_(LivingEntity entity, int amplifier) {
	}

	@Override
	public void m_6386_(@Nonnull LivingEntity entity, @Nonnull AttributeMap attributeMap, int amplifier) {
		super.m_6386_(entity, attributeMap, amplifier);
	}

	@Override
	public boolean m_6584_(int duration, int amplifier) {
		return false;
	}

}
