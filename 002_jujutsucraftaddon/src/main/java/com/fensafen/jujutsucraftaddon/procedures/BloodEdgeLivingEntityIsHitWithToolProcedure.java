/*
 * Applies the effects of a Blood Edge hit. The struck entity loses REVERSE_CURSED_TECHNIQUE and
 * gains CANCEL_CURSED_TECHNIQUE, plus a stronger DEATH_PAINTING_BLOOD. The attacker gains a short
 * vanilla effect, and a blood particle is sent at the hit point.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public class BloodEdgeLivingEntityIsHitWithToolProcedure {

	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity, Entity sourceentity) {
		if (entity == null || sourceentity == null)
			return;
		if (entity instanceof LivingEntity _livingEntity) {
			// Removing the reverse technique happens on both sides, while the effects added below
			// are added only on the server.
			_livingEntity.m_21195_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get());
		}
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
			_entity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get(), 60, 1, false, false));
		}
		{
			// The target's current DEATH_PAINTING_BLOOD level is read so that each hit builds on
			// it: with no effect it becomes amplifier 4, and from amplifier 2 it becomes 6. The
			// duration restarts at 60 ticks.
			MobEffectInstance _ei = entity instanceof LivingEntity _livingEntity && _livingEntity.m_21023_(JujutsucraftModMobEffects.DEATH_PAINTING_BLOOD.get())
					? _livingEntity.m_21124_(JujutsucraftModMobEffects.DEATH_PAINTING_BLOOD.get())
					: null;
			int amplifier = _ei != null ? _ei.m_19564_() : 0;
			if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
				_entity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.DEATH_PAINTING_BLOOD.get(), 60, amplifier + 4, false, true));
			}
		}
		if (sourceentity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
			_entity.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 60, 1, false, false));
		}
		if (world instanceof ServerLevel _level)
			_level.m_8767_(JujutsucraftModParticleTypes.PARTICLE_BLOOD_RED.get(), x, y + 1, z, 0, 0, 0, 0, 1);
	}

}
