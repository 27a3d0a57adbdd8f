/*
 * On each hit with the item, two addon effects are stacked on the target and two vanilla effects
 * with fixed levels are applied, all on the server only.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public class ChosoArmsLivingEntityIsHitWithItemProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		// The new amplifier is the current one plus 14, so hits inside the 50-tick window stack. A
		// first hit gives 14 and a second gives 28, and each hit resets the duration to 50.
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.DEATH_PAINTING_BLOOD.get(), 50, (int) ((entity instanceof LivingEntity _livEnt3 && _livEnt3.m_21023_(JujutsucraftModMobEffects.DEATH_PAINTING_BLOOD.get()))
					? _livEnt3.m_21124_(JujutsucraftModMobEffects.DEATH_PAINTING_BLOOD.get()).m_19564_()
					: 0) + 14, false, false));
		// UNSTABLE stacks by the same rule, reading its own current amplifier.
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.UNSTABLE.get(), 50,
					(int) ((entity instanceof LivingEntity _livEnt7 && _livEnt7.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get())) ? _livEnt7.m_21124_(JujutsucraftModMobEffects.UNSTABLE.get()).m_19564_() : 0) + 14, false, false));
		// These vanilla effects use fixed levels, amplifier 3 for 60 ticks and amplifier 1 for 80
		// ticks, so they do not grow with repeated hits.
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 60, 3, false, false));
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 80, 1, false, false));
	}
}
