package com.fensafen.jujutsucraftaddon.procedures;

import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

/**
 * Kokusen: Rampage, the berserker burst: while it lasts the entity keeps Strength III and Speed II
 * (renewed each tick for one second, so they end with it) and bleeds red.
 */
public class ItadoriRampageOnEffectActiveTickProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (!(entity instanceof LivingEntity _entity) || _entity.m_9236_().m_5776_())
			return;
		_entity.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 20, 2, false, false));
		_entity.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 20, 1, false, false));
		if (world instanceof ServerLevel _level)
			_level.m_8767_(JujutsucraftModParticleTypes.PARTICLE_BLOOD_RED.get(), entity.m_20185_(), entity.m_20186_() + 1.0,
					entity.m_20189_(), 1, 0.3, 0.5, 0.3, 0.05);
	}
}
