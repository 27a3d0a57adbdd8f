package com.fensafen.jujutsucraftaddon.procedures;

import java.util.List;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Round Deer's healing aura: every 20 calls, living entities within 8 blocks that share the deer's
 * non-zero friend_num (its owner and the owner's allies) get Regeneration I for 3 seconds.
 */
public class DeerBuffedProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null || world.m_5776_())
			return;
		double friendNum = entity.getPersistentData().m_128459_("friend_num");
		// A friend_num of 0 means none and never matches.
		if (friendNum == 0)
			return;
		double t = entity.getPersistentData().m_128459_("deer_buff_tick") + 1;
		if (t < 20) {
			entity.getPersistentData().m_128347_("deer_buff_tick", t);
			return;
		}
		entity.getPersistentData().m_128347_("deer_buff_tick", 0);
		Vec3 center = new Vec3(x, y, z);
		List<LivingEntity> allies = world.m_6443_(LivingEntity.class, new AABB(center, center).m_82400_(8.0),
				e -> e != entity && e.getPersistentData().m_128459_("friend_num") == friendNum);
		for (LivingEntity ally : allies)
			ally.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 60, 0, false, false));
	}
}
