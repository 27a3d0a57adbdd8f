package com.fensafen.jujutsucraftaddon.procedures;

import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

/**
 * Flame particle pair on Jogo's fists, placed by sourceentity's facing, and the target is set on
 * fire for 3 seconds.
 */
public class FistJogoProcedure {
	public static void execute(LevelAccessor world, Entity entity, Entity sourceentity) {
		if (entity == null || sourceentity == null)
			return;
		// Same placement as the other fist procedures: NORTH and SOUTH use ±0.35 on x and -0.2 on
		// z, WEST and EAST use ±0.5 on z, one block up; other facings spawn nothing.
		SimpleParticleType particle = ParticleTypes.f_123744_;
		if (world instanceof ServerLevel _level) {
			if (sourceentity.m_6350_() == Direction.NORTH || sourceentity.m_6350_() == Direction.SOUTH) {
				_level.m_8767_(particle, sourceentity.m_20185_() + 0.35, sourceentity.m_20186_() + 1.0, sourceentity.m_20189_() - 0.2, 0, 0.0, 0.0, 0.0, 1.0);
				_level.m_8767_(particle, sourceentity.m_20185_() - 0.35, sourceentity.m_20186_() + 1.0, sourceentity.m_20189_() - 0.2, 0, 0.0, 0.0, 0.0, 1.0);
			} else if (sourceentity.m_6350_() == Direction.WEST || sourceentity.m_6350_() == Direction.EAST) {
				_level.m_8767_(particle, sourceentity.m_20185_(), sourceentity.m_20186_() + 1.0, sourceentity.m_20189_() + 0.5, 0, 0.0, 0.0, 0.0, 1.0);
				_level.m_8767_(particle, sourceentity.m_20185_(), sourceentity.m_20186_() + 1.0, sourceentity.m_20189_() - 0.5, 0, 0.0, 0.0, 0.0, 1.0);
			}
		}
		if (!entity.m_9236_().m_5776_())
			entity.m_20254_(3);
	}
}
