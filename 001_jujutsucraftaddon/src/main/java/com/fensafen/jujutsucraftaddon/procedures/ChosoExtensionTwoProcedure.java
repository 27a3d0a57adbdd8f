package com.fensafen.jujutsucraftaddon.procedures;

import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

/**
 * Choso's Extension slot 30, Blood Senketsu: the blood runs faster through the body, giving
 * Strength II and Speed II for 10 seconds, with a burst of blood particles. The caller pays the CE
 * and sets the cooldown.
 */
public class ChosoExtensionTwoProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (!(entity instanceof LivingEntity _entity) || _entity.m_9236_().m_5776_())
			return;
		_entity.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 200, 1, false, false));
		_entity.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 200, 1, false, false));
		if (world instanceof ServerLevel _level)
			_level.m_8767_(JujutsucraftModParticleTypes.PARTICLE_BLOOD_RED.get(), x, y + 1, z, 20, 0.4, 0.8, 0.4, 0.1);
	}
}
