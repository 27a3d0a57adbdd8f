/*
 * On the server side only, gives a living entity three infinite-duration (-1) effects at
 * amplifiers 9, 3 and 30, each with the ambient and visible flags off. Null or non-living entities
 * get nothing.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import java.util.Objects;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class YutaCullingSpawnProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		// Amplifiers count from zero, so 9 here is level 10 and 30 below is level 31.
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(Objects.requireNonNull(MobEffects.f_19596_), -1, 9, (false), (false)));
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(Objects.requireNonNull(MobEffects.f_19606_), -1, 3, (false), (false)));
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(Objects.requireNonNull(MobEffects.f_19600_), -1, 30, (false), (false)));
	}
}
