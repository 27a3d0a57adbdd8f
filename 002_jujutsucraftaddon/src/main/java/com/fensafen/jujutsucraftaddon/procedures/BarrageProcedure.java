/*
 * Schedules all six hit tasks at once. Each task reads the user's position and facing again when
 * it runs, so the barrage follows the user as it moves and turns.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes;
import com.fensafen.jujutsucraftaddon.util.AwakeningTargetFilter;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A punch barrage: six hits, one every 2 ticks, each striking the enemies within 3.5 blocks in
 * front of the entity for 3 damage with fist particles.
 */
public class BarrageProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (!(entity instanceof LivingEntity user) || !(world instanceof ServerLevel level))
			return;
		for (int i = 0; i < 6; i++) {
			// The delays are 0, 2, 4, 6, 8 and 10 ticks. A task whose user has died by then does
			// nothing.
			JujutsucraftaddonMod.queueServerWork(i * 2, () -> {
				if (!user.m_6084_())
					return;
				Vec3 center = user.m_20182_().m_82520_(0, 1.0, 0);
				Vec3 look = user.m_20154_().m_82541_();
				// The search area is a cube of half-width 3.5, not a sphere. A user that is not a
				// player skips the enemy filter and can hit any living entity.
				for (LivingEntity target : level.m_6443_(LivingEntity.class, new AABB(center, center).m_82400_(3.5),
						e -> e != user && e.m_6084_() && (!(user instanceof Player) || AwakeningTargetFilter.isValidEnemyTarget(user, e)))) {
					Vec3 to = target.m_20182_().m_82520_(0, 1.0, 0).m_82546_(center);
					// A dot product under 0.5 means the target is more than 60 degrees off the
					// look direction. A target sitting on the center has no direction, so it skips
					// this test and is hit.
					if (to.m_82553_() > 0.0001 && look.m_82526_(to.m_82541_()) < 0.5)
						continue;
					// Clearing the hurt cooldown lets each hit land even though the hits are only
					// 2 ticks apart.
					target.f_19802_ = 0;
					target.m_6469_(user instanceof Player p ? user.m_269291_().m_269075_(p) : user.m_269291_().m_269333_(user), 3.0f);
					level.m_8767_(JujutsucraftaddonModParticleTypes.FISTS.get(), target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(), 1, 0.2, 0.2,
							0.2, 0.0);
				}
			});
		}
	}
}
