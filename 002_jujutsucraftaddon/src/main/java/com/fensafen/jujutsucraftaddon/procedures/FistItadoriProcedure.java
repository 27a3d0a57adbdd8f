package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes;

import net.minecraft.core.Direction;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

/**
 * Cursed energy particle pair on Itadori's fists, placed by sourceentity's facing.
 */
public class FistItadoriProcedure {
	public static void execute(LevelAccessor world, Entity sourceentity) {
		if (sourceentity == null)
			return;
		// Same placement as the other fist procedures: NORTH and SOUTH use ±0.35 on x and -0.2 on
		// z, WEST and EAST use ±0.5 on z, one block up; other facings spawn nothing.
		SimpleParticleType particle = JujutsucraftaddonModParticleTypes.CURSED_ENERGY.get();
		if (world instanceof ServerLevel _level) {
			if (sourceentity.m_6350_() == Direction.NORTH || sourceentity.m_6350_() == Direction.SOUTH) {
				_level.m_8767_(particle, sourceentity.m_20185_() + 0.35, sourceentity.m_20186_() + 1.0, sourceentity.m_20189_() - 0.2, 0, 0.0, 0.0, 0.0, 1.0);
				_level.m_8767_(particle, sourceentity.m_20185_() - 0.35, sourceentity.m_20186_() + 1.0, sourceentity.m_20189_() - 0.2, 0, 0.0, 0.0, 0.0, 1.0);
			} else if (sourceentity.m_6350_() == Direction.WEST || sourceentity.m_6350_() == Direction.EAST) {
				_level.m_8767_(particle, sourceentity.m_20185_(), sourceentity.m_20186_() + 1.0, sourceentity.m_20189_() + 0.5, 0, 0.0, 0.0, 0.0, 1.0);
				_level.m_8767_(particle, sourceentity.m_20185_(), sourceentity.m_20186_() + 1.0, sourceentity.m_20189_() - 0.5, 0, 0.0, 0.0, 0.0, 1.0);
			}
		}
	}
}
