package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Z Target, called while the key is held: keeps the locked target (lockOnCapability) or locks the
 * living entity closest to the crosshair within 32 blocks, and turns the player's view to face it.
 * With nothing to lock the lock is cleared (-1).
 */
public class LockOnHandler {
	private static final double RANGE = 32.0;

	public static void handleLockOn(Player player) {
		if (player == null)
			return;
		JujutsucraftaddonModVariables.PlayerVariables vars = player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
		if (vars == null)
			return;
		Entity locked = vars.lockOnCapability.getTargetEntityId() < 0 ? null : player.m_9236_().m_6815_(vars.lockOnCapability.getTargetEntityId());
		LivingEntity target = locked instanceof LivingEntity living && living.m_6084_() && living.m_20280_(player) <= RANGE * RANGE ? living : findTarget(player);
		if (target == null) {
			vars.lockOnCapability.setTargetEntityId(-1);
			return;
		}
		vars.lockOnCapability.setTargetEntityId(target.m_19879_());
		Vec3 to = target.m_20299_(1f).m_82546_(player.m_20299_(1f));
		double horizontal = Math.sqrt(to.f_82479_ * to.f_82479_ + to.f_82481_ * to.f_82481_);
		float yaw = (float) (Math.atan2(to.f_82481_, to.f_82479_) * 57.29577951308232) - 90.0F;
		float pitch = (float) (-(Math.atan2(to.f_82480_, horizontal) * 57.29577951308232));
		player.m_146922_(yaw);
		player.m_146926_(pitch);
		player.m_5616_(yaw);
	}

	/** The living entity within range whose direction is closest to the look direction, within about 26 degrees. */
	private static LivingEntity findTarget(Player player) {
		Vec3 eye = player.m_20299_(1f);
		Vec3 look = player.m_20252_(1f).m_82541_();
		List<LivingEntity> candidates = player.m_9236_().m_6443_(LivingEntity.class, new AABB(eye, eye).m_82400_(RANGE),
				e -> e != player && e.m_6084_());
		LivingEntity best = null;
		double bestDot = 0.9;
		for (LivingEntity e : candidates) {
			Vec3 to = e.m_20299_(1f).m_82546_(eye);
			double dist = to.m_82553_();
			if (dist < 0.0001 || dist > RANGE)
				continue;
			double dot = look.m_82526_(to.m_82490_(1.0 / dist));
			if (dot > bestDot) {
				bestDot = dot;
				best = e;
			}
		}
		return best;
	}
}
