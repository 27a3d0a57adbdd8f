package com.fensafen.jujutsucraftaddon.procedures;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class OneHundredAndTwentyEffectStartedappliedProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
			// Fixed Strength III and Haste III: removing first means a re-trigger replaces the
			// buffs instead of stacking them.
			_entity.m_21195_(MobEffects.f_19600_);
			_entity.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 10000, 2, false, false));
			_entity.m_21195_(MobEffects.f_19598_);
			_entity.m_7292_(new MobEffectInstance(MobEffects.f_19598_, 10000, 2, false, false));
		}
	}
}
