/*
 * When the entity has the infinity effect, gives the source entity domain amplification unless it
 * already has it.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import java.util.Objects;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public class DomainAmplificationDetectProcedure {
	public static void execute(LevelAccessor world, Entity entity, Entity sourceentity) {
		if (entity == null || sourceentity == null)
			return;
		if ((entity instanceof LivingEntity _livEnt7 && _livEnt7.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.INFINITY_EFFECT.get())))) {
			// Because the effect is added only when absent, an active one is never refreshed. Each
			// grant lasts 20 ticks at amplifier 254, with no ambient flag and no visible
			// particles.
			if (!((sourceentity instanceof LivingEntity _livEnt8 && _livEnt8.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get()))))) {
				if (sourceentity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
					_entity.m_7292_(new MobEffectInstance(Objects.requireNonNull(JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get()), 20, 254, false, false));
			}
		}
	}
}
