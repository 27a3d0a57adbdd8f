package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes;

import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class AttackedProcedureProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// Math.random returns values in [0, 1), so about one call in twenty passes.
		if (Math.random() < 0.05f) {
			// Particles are sent only on a ServerLevel, but the damage below is applied on any
			// level.
			if (world instanceof ServerLevel _level)
				_level.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.HORIZONTAL_SLASH_1.get()), x, (y + 1), z, 0, 0, 0, 0, 1);
			if (world instanceof ServerLevel _level)
				_level.m_8767_((SimpleParticleType) (JujutsucraftModParticleTypes.PARTICLE_BLOOD_RED.get()), x, (y + 1), z, 0, 0, 0, 0, 1);
			if (world instanceof ServerLevel _level)
				_level.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.KAI.get()), x, (y + 1), z, 0, 0, 0, 0, 1);
			if (world instanceof ServerLevel _level)
				_level.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.HAITI.get()), x, (y + 1), z, 0, 0, 0, 0, 1);
			float damage = 60.0f;
			double multiplier = ServerConfigRegistry.getDouble("Damage Multipliers.domain_global");
			// Only a positive multiplier other than 1 changes the damage. For example, 1.5 gives
			// 90, while 0 or a negative value leaves 60.
			if (multiplier > 0.0 && multiplier != 1.0) {
				damage = (float) (damage * multiplier);
			}
			// The damage type holder is looked up by resource key from the level's registry access
			// on every hit.
			entity.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("jujutsucraft:damage_curse")))), damage);
		}
	}
}
