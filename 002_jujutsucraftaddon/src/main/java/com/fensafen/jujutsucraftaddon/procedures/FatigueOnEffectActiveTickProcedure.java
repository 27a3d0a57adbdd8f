/*
 * Gives the entity a hidden 60-tick effect on the server side, at the same amplifier as the
 * addon's FATIGUE effect, or at 0 when FATIGUE is absent. Each call renews that effect.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class FatigueOnEffectActiveTickProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 60, _entity.m_21023_(JujutsucraftaddonModMobEffects.FATIGUE.get()) ? _entity.m_21124_(JujutsucraftaddonModMobEffects.FATIGUE.get()).m_19564_() : 0, (false), (false)));
	}
}
