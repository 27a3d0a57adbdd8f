/*
 * Applies a random curse strike to the given entity: about one call in twenty spawns four addon
 * particles one block above the position, on server levels only, and deals 60 damage.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes;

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
		double r = 0;
		double curve = 0;
		double deg = 0;
		double yoff = 0;
		// 0.05000000074505806 is the float 0.05 widened to double, so the chance is about 5
		// percent per call.
		if (Math.random() < 0.05000000074505806) {
			if (world instanceof ServerLevel _level)
				_level.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.HORIZONTAL_SLASH_1.get()), x, y + 1, z, (int) 0, 0.0, 0.0, 0.0, 1);
			if (world instanceof ServerLevel _level)
				_level.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.BLOOD_RED.get()), x, y + 1, z, (int) 0, 0.0, 0.0, 0.0, 1);
			if (world instanceof ServerLevel _level)
				_level.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.KAI.get()), x, y + 1, z, (int) 0, 0.0, 0.0, 0.0, 1);
			if (world instanceof ServerLevel _level)
				_level.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.HAITI.get()), x, y + 1, z, (int) 0, 0.0, 0.0, 0.0, 1);
			// The damage type is looked up by key in the world's registry, and this hit applies
			// whether or not the world is a server level.
			entity.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("jujutsucraft:damage_curse")))), (float) 60);
		}
	}
}
