package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.util.AwakeningTargetFilter;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A flying kick: the entity leaps along its look direction, and 5 ticks later the enemies within
 * 2.5 blocks of it take 8 damage and are knocked on along the leap.
 */
public class FlyingKickAttack {
	public static void execute(LevelAccessor world, Entity entity) {
		if (!(entity instanceof LivingEntity user) || world.m_5776_())
			return;
		Vec3 look = user.m_20154_().m_82541_();
		user.m_20256_(new Vec3(look.f_82479_ * 1.5, 0.4, look.f_82481_ * 1.5));
		user.f_19864_ = true;
		JujutsucraftaddonMod.queueServerWork(5, () -> {
			if (!user.m_6084_())
				return;
			Vec3 center = user.m_20182_().m_82520_(0, 1.0, 0);
			for (LivingEntity target : world.m_6443_(LivingEntity.class, new AABB(center, center).m_82400_(2.5),
					e -> e != user && e.m_6084_() && (!(user instanceof Player) || AwakeningTargetFilter.isValidEnemyTarget(user, e)))) {
				target.m_6469_(user instanceof Player p ? user.m_269291_().m_269075_(p) : user.m_269291_().m_269333_(user), 8.0f);
				target.m_20256_(new Vec3(look.f_82479_, 0.3, look.f_82481_));
			}
		});
	}
}
