/*
 * Each call spawns one black-thunder particle around the entity's body, and only on a server
 * level.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

/**
 * While the Kokusen effect lasts, black sparks crackle around the entity every tick.
 */
public class KokusenEffectOnEffectActiveTickProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		// The particle is spread 0.4, 0.6 and 0.4 around a point one block above the feet, with
		// speed 0.05. A client-side world spawns nothing.
		if (world instanceof ServerLevel _level)
			_level.m_8767_(JujutsucraftaddonModParticleTypes.THUNDER_BLACK.get(), entity.m_20185_(), entity.m_20186_() + 1.0, entity.m_20189_(), 1, 0.4,
					0.6, 0.4, 0.05);
	}
}
