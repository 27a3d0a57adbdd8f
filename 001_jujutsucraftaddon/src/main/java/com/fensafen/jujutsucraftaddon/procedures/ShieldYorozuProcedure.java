/*
 * Spawns a sphere of liquid-metal particles of radius 1.5 centred one block above the given
 * position, plus one extra particle two blocks below it. The two angles are kept in the entity's
 * persistent data as Tag2 and Tag3, so those keys are overwritten and remain afterwards.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class ShieldYorozuProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		entity.getPersistentData().m_128347_("Tag1", 1.5);
		entity.getPersistentData().m_128347_("Tag2", 0);
		entity.getPersistentData().m_128347_("Tag3", 90);
		for (int index0 = 0; index0 < 30; index0++) {
			// Tag3 runs from 90 to 270 degrees in 16 steps of 12. At 90 the point sits at y-0.5,
			// at 180 it lies 1.5 out at y+1, and at 270 it reaches y+2.5, tracing a half circle.
			// The outer loop turns Tag2 through 360 degrees in 30 steps, giving 480 particles in
			// all.
			for (int index1 = 0; index1 < 16; index1++) {
				if (world instanceof ServerLevel _level)
					_level.m_8767_((SimpleParticleType) (JujutsucraftModParticleTypes.PARTICLE_LIQUID_METAL.get()),
							x - entity.getPersistentData().m_128459_("Tag1") * Math.cos(Math.toRadians(entity.getPersistentData().m_128459_("Tag3")))
									* Math.sin(Math.toRadians(entity.getPersistentData().m_128459_("Tag2"))),
							y + 1 - 1.5 * Math.sin(Math.toRadians(entity.getPersistentData().m_128459_("Tag3"))),
							z + entity.getPersistentData().m_128459_("Tag1") * Math.cos(Math.toRadians(entity.getPersistentData().m_128459_("Tag3")))
									* Math.cos(Math.toRadians(entity.getPersistentData().m_128459_("Tag2"))),
							1, 0, 0, 0, 1);
				entity.getPersistentData().m_128347_("Tag3", (entity.getPersistentData().m_128459_("Tag3") + 12));
			}
			entity.getPersistentData().m_128347_("Tag2", (entity.getPersistentData().m_128459_("Tag2") + 12));
			entity.getPersistentData().m_128347_("Tag3", 90);
		}
		if (world instanceof ServerLevel _level)
			_level.m_8767_(ParticleTypes.f_123765_, x, y - 2, z, 1, 0, 0, 0, 1);
	}
}
