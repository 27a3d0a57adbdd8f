/*
 * Replaces any Strength effect on a living entity, server side only, with a level-IV one lasting
 * 10000 ticks.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class NaoyaAwakeningEffectStartedapplied1Procedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		if (entity instanceof LivingEntity _entity && !_entity.level().isClientSide()) {
			// Removing first makes the new instance replace any existing one instead of being
			// merged with it.
			_entity.removeEffect(MobEffects.DAMAGE_BOOST);
			_entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 10000, 3, false, false));
		}
	}
}
