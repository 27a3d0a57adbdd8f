/*
 * Runs when the OUTLINE1 effect ends and, on the server, takes Glowing off a living entity.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public class OUTLINE1EffectExpiresProcedure {
	/**
	 * Removes the Glowing that OUTLINE1OnEffectActiveTickProcedure kept up.
	 */
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		// This removes Glowing as a whole, so Glowing from any other source ends here too.
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_21195_(MobEffects.f_19619_);
	}
}
