package com.fensafen.jujutsucraftaddon.procedures;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class SixEyesCutProcedure {
	/**
	 * RCT Cut: every living entity within 8 blocks of the caster, apart from the caster, has its
	 * reverse cursed technique cut the way RCTCutOnEffectActiveTickProcedure cuts it.
	 */
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		Vec3 _center = new Vec3(x, y, z);
		List<LivingEntity> _entfound = world.m_6443_(LivingEntity.class, new AABB(_center, _center).m_82400_(8.0), e -> e != entity);
		for (LivingEntity entityiterator : _entfound)
			RCTCutOnEffectActiveTickProcedure.execute(world, entityiterator);
	}
}
