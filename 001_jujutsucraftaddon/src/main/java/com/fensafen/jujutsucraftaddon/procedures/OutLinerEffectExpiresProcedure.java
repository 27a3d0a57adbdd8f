/*
 * Runs when the outliner effect ends. It shuts the shader down through JjkuClientProxy, then gives
 * a living entity a brief EXPIRED effect.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.util.JjkuClientProxy;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public class OutLinerEffectExpiresProcedure {
	public static void execute(LevelAccessor world, Entity entity) {

		if (entity == null)
			return;
		// This runs for every non-null entity, before and regardless of the m_5776_() check below.
		JjkuClientProxy.shutdownShader();
		// Apply the "EXPIRED" effect for 20 ticks
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
			// Amplifier 1 with both flags false, so the effect is neither ambient nor visible.
			_entity.m_7292_(new MobEffectInstance(JujutsucraftaddonModMobEffects.EXPIRED.get(), 20, 1, false, false));
		}
	}
}
