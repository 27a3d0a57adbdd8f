package com.fensafen.jujutsucraftaddon.procedures;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Cuts down every projectile within 6 blocks that the entity did not fire itself, with a sweep
 * particle where each one was.
 */
public class CutProjectilesAround {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null || world.m_5776_())
			return;
		Vec3 center = new Vec3(x, y + 1.0, z);
		for (Projectile projectile : world.m_6443_(Projectile.class, new AABB(center, center).m_82400_(6.0), p -> p.m_19749_() != entity)) {
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123766_, projectile.m_20185_(), projectile.m_20186_(), projectile.m_20189_(), 1, 0.0, 0.0, 0.0, 0.0);
			projectile.m_146870_();
		}
	}
}
