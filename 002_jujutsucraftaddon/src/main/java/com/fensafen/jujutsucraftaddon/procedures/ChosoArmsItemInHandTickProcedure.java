/*
 * Keeps the holder under the death painting blood effect while the item is in hand, and reapplies
 * it only once it is gone.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public class ChosoArmsItemInHandTickProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		if ((!(entity instanceof LivingEntity _livEnt8 && _livEnt8.m_21023_(JujutsucraftModMobEffects.DEATH_PAINTING_BLOOD.get())))) {
			// This branch only runs when the effect is absent, so the ternary always yields 0 and
			// the amplifier is 1. The effect lasts 400 ticks, is not ambient, and shows no
			// particles.
			if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
				_entity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.DEATH_PAINTING_BLOOD.get(), 400, (int) ((entity instanceof LivingEntity _livEnt9 && _livEnt9.m_21023_(JujutsucraftModMobEffects.DEATH_PAINTING_BLOOD.get()))
						? _livEnt9.m_21124_(JujutsucraftModMobEffects.DEATH_PAINTING_BLOOD.get()).m_19564_()
						: 0) + 1, false, false));
		}
	}
}
