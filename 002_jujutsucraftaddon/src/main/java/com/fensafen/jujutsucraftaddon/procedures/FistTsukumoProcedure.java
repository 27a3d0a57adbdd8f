package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

/**
 * Tsukumo's fist: an impact particle burst at x, y, z and a push on the target along the
 * direction sourceentity faces.
 */
public class FistTsukumoProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity, Entity sourceentity) {
		if (entity == null || sourceentity == null)
			return;
		if (world instanceof ServerLevel _level)
			_level.m_8767_(JujutsucraftaddonModParticleTypes.IMPACT.get(), x, y + 1.0, z, 3, 0.2, 0.2, 0.2, 0.1);
		// Horizontal unit vector from the yaw, the same push the Hakari fist uses.
		entity.m_20256_(new Vec3(1.0 * Math.cos((sourceentity.m_146908_() + 90.0F) * 0.017453292519943295), 0.0, 1.0 * Math.sin((sourceentity.m_146908_() + 90.0F) * 0.017453292519943295)));
	}
}
