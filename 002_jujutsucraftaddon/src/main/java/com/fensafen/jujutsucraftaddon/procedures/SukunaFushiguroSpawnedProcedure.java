/*
 * Gives a spawned living entity four effects that never expire (duration -1) and then raises its
 * SUKUNA_EFFECT level by 14 above whatever it already had. Entities that are not LivingEntity get
 * nothing.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public class SukunaFushiguroSpawnedProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		// Each effect sits behind the same LivingEntity and m_5776_ check. The guard is repeated
		// because a pattern variable only lives for one if statement. The amplifiers are fixed at
		// 19, 9, 3, plus 3 for ANIMATION_ONE.
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(MobEffects.f_19600_, -1, 19, (false), false));
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(MobEffects.f_19596_, -1, 9, (false), false));
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(MobEffects.f_19606_, -1, 3, (false), false));
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(JujutsucraftaddonModMobEffects.ANIMATION_ONE.get(), -1, 3, (false), false));
		// Looks up the current SUKUNA_EFFECT instance only when one is present. Otherwise the
		// level defaults to 0.
		MobEffectInstance _shsl308 = entity instanceof LivingEntity _livEnt307 && _livEnt307.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get()) ? _livEnt307.m_21124_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get()) : null;
		int sukunalv1 = (int) (_shsl308 != null ? _shsl308.m_19564_() : 0);
		// Replaces SUKUNA_EFFECT with level sukunalv1 + 14. With no prior effect this gives 14,
		// and a prior level of 2 gives 16. A second call adds another 14 on top.
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.SUKUNA_EFFECT.get(), -1, sukunalv1 + 14, (false), false));
	}
}
