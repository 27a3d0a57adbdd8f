/*
 * Only on the server side, deals one point of generic damage to the living entity and spawns one
 * particle at the middle of its bounding box, drifting upward at speed 0.1.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public class RedEffectOnEffectActiveTickProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, LivingEntity entity) {
		if (entity == null)
			return;
		if (!entity.m_9236_().m_5776_()) {
			entity.m_6469_(entity.m_269291_().m_269264_(), (float) 1);
			world.m_7106_(ParticleTypes.f_123756_, entity.m_20185_(), (entity.m_20186_() + entity.m_20206_() / 2), entity.m_20189_(), 0, 0.1, 0);
		}
	}
}
