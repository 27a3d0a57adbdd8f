/*
 * Creates a 10-second zone around the caster. The caster gets one level II effect lasting the
 * whole duration, and ten queued pulses reapply a 40-tick effect to valid enemies and redraw a
 * particle ring. The enemy search uses the caster's position at each pulse, but the ring stays
 * centred on the spot captured in cx, cy and cz at cast time.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.util.AwakeningTargetFilter;
import com.fensafen.jujutsucraftaddon.util.ProtectedRegionRegistry;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

public class MegumiShadowGardenProcedure {
	public static void execute(ServerPlayer player) {
		if (player == null || !(player.m_9236_() instanceof ServerLevel level))
			return;

		// --- Protection check: is the caster inside a protected region? ---
		if (ProtectedRegionRegistry.isProtected(level, player.m_20185_(), player.m_20186_(), player.m_20189_())) {
			return;
		}

		double cx = player.m_20185_();
		double cy = player.m_20186_();
		double cz = player.m_20189_();
		double radius = 5.0;
		int duration = 200; // 10 seconds total
		int pulseInterval = 20; // refresh every 1 second

		// Self-buff (level II) for the lifetime of the garden
		player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, duration, 1, false, false));

		// Refresh the debuff on nearby enemies every second; particle ring
		for (int pulse = 0; pulse < (duration / pulseInterval); pulse++) {
			// Pulses run at 0, 20, …, 180. Each 40-tick effect outlasts the 20-tick gap, so
			// enemies who stay in range keep it without a break until about 220.
			final int tick = pulse * pulseInterval;
			JujutsucraftaddonMod.queueServerWork(tick, () -> {
				List<LivingEntity> targets = level.m_6443_(
						LivingEntity.class,
						player.m_20191_().m_82400_(radius),
						t -> t != player && t.m_6084_() && AwakeningTargetFilter.isValidEnemyTarget(player, t));

				for (LivingEntity target : targets) {
					double dist = target.m_20270_(player);
					// The search box is a cube, so this trims its corners. An enemy 4 blocks off
					// on both x and z is inside the box but about 5.66 away, so it is skipped.
					if (dist <= radius) {
						target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 40, 0, false, false));
					}
				}

				// Shadow ring particle perimeter around the cast point
				for (int i = 0; i < 12; i++) {
					// Twelve points 30 degrees apart on a circle with the same 5-block radius.
					double angle = (2 * Math.PI / 12) * i;
					double px = cx + Math.cos(angle) * radius;
					double pz = cz + Math.sin(angle) * radius;
					level.m_8767_(ParticleTypes.f_123755_,
							px, cy + 0.1, pz,
							2, 0.2, 0.05, 0.2, 0.01);
				}
			});
		}
	}
}
