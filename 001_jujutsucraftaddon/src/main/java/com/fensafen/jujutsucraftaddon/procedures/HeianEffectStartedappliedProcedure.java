package com.fensafen.jujutsucraftaddon.procedures;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Heian form start: Regeneration II and Haste VII with no time limit. The effect's end removes
 * exactly these (infinite, same amplifiers), so other sources are kept.
 */
public class HeianEffectStartedappliedProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
			_entity.m_7292_(new MobEffectInstance(MobEffects.f_19605_, -1, 1, false, false));
			_entity.m_7292_(new MobEffectInstance(MobEffects.f_19598_, -1, 6, false, false));
		}
	}
}
