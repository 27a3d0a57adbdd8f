/*
 * Runs when the effect ends and, on the server, takes Strength and Haste off a living entity.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class OneHundredAndTwentyEffectExpiresProcedure {
	/**
	 * Removes the Strength and Haste that OneHundredAndTwentyEffectStartedappliedProcedure gave.
	 */
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		// Both effects are removed whole, so Strength or Haste from any other source ends here as
		// well.
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
			_entity.m_21195_(MobEffects.f_19600_);
			_entity.m_21195_(MobEffects.f_19598_);
		}
	}
}
