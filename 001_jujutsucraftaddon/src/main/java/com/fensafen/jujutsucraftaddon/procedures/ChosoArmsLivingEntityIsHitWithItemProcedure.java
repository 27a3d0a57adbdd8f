/*
 * Applies a hit's debuffs to the struck living entity on the server. The two stacking jujutsu
 * effects gain one level per hit up to a cap, and fixed Weakness and Poison effects are added.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public class ChosoArmsLivingEntityIsHitWithItemProcedure {

	/**
	 * Amplifier cap for the stacking effects; amplifier 14 shows as level 15.
	 */
	private static final int MAX_AMP = 14;

	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;

		// --- BLOOD (max 15 = amp 14) ---
		int bloodAmp = 0;
		if (entity instanceof LivingEntity _mLvEnt && _mLvEnt.m_21023_(JujutsucraftModMobEffects.DEATH_PAINTING_BLOOD.get())) {
			MobEffectInstance _mEf = _mLvEnt.m_21124_(JujutsucraftModMobEffects.DEATH_PAINTING_BLOOD.get());
			if (_mEf != null)
				bloodAmp = _mEf.m_19564_();
		}
		// An absent effect counts as 0, so the first hit already gives amplifier 1. For example,
		// 13 becomes 14, and 14 stays 14 on later hits.
		int newBloodAmp = Math.min(bloodAmp + 1, MAX_AMP);
		// Reapplied with a 50-tick duration, so the stack lasts only while hits keep landing about
		// every 2.5 seconds.
		if ((entity instanceof LivingEntity _livEnt2) && (!_livEnt2.m_9236_().m_5776_()))
			_livEnt2.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.DEATH_PAINTING_BLOOD.get(), 50, newBloodAmp, false, false));

		// --- UNSTABLE (max 15 = amp 14) ---
		int unstableAmp = 0;
		if (entity instanceof LivingEntity _mLvEnt && _mLvEnt.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get())) {
			MobEffectInstance _mEf = _mLvEnt.m_21124_(JujutsucraftModMobEffects.UNSTABLE.get());
			if (_mEf != null)
				unstableAmp = _mEf.m_19564_();
		}
		int newUnstableAmp = Math.min(unstableAmp + 1, MAX_AMP);
		if ((entity instanceof LivingEntity _livEnt5) && (!_livEnt5.m_9236_().m_5776_()))
			_livEnt5.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.UNSTABLE.get(), 50, newUnstableAmp, false, false));

		// --- Weakness 4 for 3 seconds ---
		if ((entity instanceof LivingEntity _livEnt7) && (!_livEnt7.m_9236_().m_5776_()))
			_livEnt7.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 60, 3, false, false));

		// --- Poison 2 for 4 seconds ---
		if ((entity instanceof LivingEntity _livEnt10) && (!_livEnt10.m_9236_().m_5776_()))
			_livEnt10.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 80, 1, false, false));
	}
}
