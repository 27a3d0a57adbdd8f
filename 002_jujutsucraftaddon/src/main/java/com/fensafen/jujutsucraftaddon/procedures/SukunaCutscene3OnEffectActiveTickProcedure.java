package com.fensafen.jujutsucraftaddon.procedures;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class SukunaCutscene3OnEffectActiveTickProcedure {
	/**
	 * Holds the entity in place while the cutscene plays: a short maximum Slowness is renewed
	 * every tick, so it ends a few ticks after the effect does.
	 */
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 5, 254, false, false));
	}
}
