/*
 * Releases a shockwave around the caster. Three particle rings are queued at growing radii; after
 * a short delay every valid enemy nearby takes a fixed 8 damage, is pushed outward and up, and
 * gets a 40-tick effect. Each queued task reads the caster's position when it runs, so the rings
 * and the hit follow a caster who moves.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.util.AwakeningTargetFilter;
import com.fensafen.jujutsucraftaddon.util.ProtectedRegionRegistry;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class MegumiShadowKnockbackProcedure {
	private static final double RANGE = 5.0;
	private static final float DAMAGE = 8.0f;
	/**
	 * This is the push at zero distance. It falls off linearly with distance and is never allowed
	 * below 0.6.
	 */
	private static final double KNOCKBACK_STRENGTH = 1.8;

	public static void execute(ServerPlayer player) {
		if (player == null || !(player.m_9236_() instanceof ServerLevel level))
			return;

		// --- Protection check: is the caster inside a protected region? ---
		if (ProtectedRegionRegistry.isProtected(level, player.m_20185_(), player.m_20186_(), player.m_20189_())) {
			return;
		}

		// Expanding shadow wave (ring particle effect)
		for (int ring = 0; ring < 3; ring++) {
			// Rings run at delays 0, 2 and 4 with radii 1.0, 2.5 and 4.0. Each ring has 24 points
			// spaced 15 degrees apart.
			final int delay = ring * 2; // 0, 2, 4 ticks
			final double radius = 1.0 + ring * 1.5;
			JujutsucraftaddonMod.queueServerWork(delay, () -> {
				if (!player.m_6084_())
					return;

				// Ring of particles expanding outward
				for (int angle = 0; angle < 360; angle += 15) {
					double rad = Math.toRadians(angle);
					double px = player.m_20185_() + Math.cos(rad) * radius;
					double pz = player.m_20189_() + Math.sin(rad) * radius;
					level.m_8767_(ParticleTypes.f_123762_,
							px, player.m_20186_() + 0.1, pz,
							1, 0.05, 0.2, 0.05, 0.0);
					level.m_8767_(ParticleTypes.f_123746_,
							px, player.m_20186_() + 0.3, pz,
							1, 0.05, 0.15, 0.05, 0.02);
				}
			});
		}

		// Shadow wave sound
		level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
				SoundEvents.f_215781_, SoundSource.PLAYERS, 1.0F, 0.9f);

		// Hit effect applied once the wave has reached max radius
		JujutsucraftaddonMod.queueServerWork(5, () -> {
			if (!player.m_6084_())
				return;

			// This task is queued at 5, one step after the last ring. The search box is a cube
			// inflated by 5, so its corners reach beyond 5 blocks.
			List<LivingEntity> targets = level.m_6443_(
					LivingEntity.class,
					player.m_20191_().m_82400_(RANGE),
					t -> t != player && t.m_6084_() && AwakeningTargetFilter.isValidEnemyTarget(player, t));

			for (LivingEntity target : targets) {
				Vec3 dir = target.m_20182_().m_82546_(player.m_20182_());
				double dist = dir.m_82553_();
				// A target standing on the caster has no direction, so it is pushed along +x
				// instead of normalising a zero vector.
				if (dist < 1.0E-3) {
					dir = new Vec3(1, 0, 0);
				} else {
					dir = dir.m_82541_();
				}

				// Clearing the invulnerability timer lets this hit land even on a target hurt
				// moments before. Unlike the barrage, no game-change multiplier is applied to the
				// damage.
				target.f_19802_ = 0;
				target.m_6469_(player.m_269291_().m_269075_(player), DAMAGE);

				// Strong horizontal knockback, weaker with distance
				double strength = KNOCKBACK_STRENGTH * (1.0 - dist / (RANGE + 1));
				// Example: dist 0 gives 1.8, dist 3 gives 0.9, and dist 5 gives 0.3, which is
				// raised to 0.6. A corner target farther than 6 would give a negative value and is
				// also raised to 0.6.
				strength = Math.max(0.6, strength);
				// The push points away from the caster, with a fixed upward speed of 0.45 whatever
				// the distance.
				target.m_20334_(dir.f_82479_ * strength, 0.45, dir.f_82481_ * strength);
				// Flags the target so the new velocity is sent to clients.
				target.f_19864_ = true;

				// Brief debuff
				target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 40, 0));

				// Particles at target
				level.m_8767_(ParticleTypes.f_123755_,
						target.m_20185_(), target.m_20186_() + 0.5, target.m_20189_(),
						6, 0.3, 0.3, 0.3, 0.02);
			}

			// Shadow explosion center burst
			level.m_8767_(ParticleTypes.f_123745_,
					player.m_20185_(), player.m_20186_(), player.m_20189_(),
					20, (float) RANGE / 2, 0.2, (float) RANGE / 2, 0.02);
			level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
					SoundEvents.f_215771_, SoundSource.PLAYERS, 0.6F, 1.4f);
		});
	}
}
