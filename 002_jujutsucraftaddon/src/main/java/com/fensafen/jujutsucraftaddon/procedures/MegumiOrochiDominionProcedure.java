/*
 * Runs a timed shadow cone attack. It sends an animation packet, then queues three visual waves
 * and three damage bursts on the mod's server work queue. Each wave draws a ring of particles a
 * little farther along the look direction that was captured at cast time. Each burst re-reads the
 * caster's current look and hits every live entity within 6 blocks inside a 60° half-angle cone. A
 * burst deals config-scaled damage, pushes the target away and adds a short effect on the last
 * burst. Every queued task does nothing if the caster has died.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.network.ExtensionAnimPlayPacket;
import com.fensafen.jujutsucraftaddon.util.TechniqueVectorHelper;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkDirection;

public class MegumiOrochiDominionProcedure {

	public static void execute(ServerPlayer player) {
		if (player == null) return;
		if (!(player.m_9236_() instanceof ServerLevel level)) return;

		// === ANIMATION ===
		JujutsucraftaddonMod.PACKET_HANDLER.sendTo(
				new ExtensionAnimPlayPacket("megumi_orochi_dominion", player.m_19879_()),
				player.f_8906_.f_9742_,
				NetworkDirection.PLAY_TO_CLIENT);

		// Pre-cast shadow tendrils
		Vec3 look = player.m_20154_().m_82541_();
		// Wave 0 runs at tick 0 with its ring 2 blocks ahead, wave 1 at tick 4 and 4 blocks, and
		// wave 2 at tick 8 and 6 blocks.
		for (int wave = 0; wave < 3; wave++) {
			final int delay = wave * 4;
			final double dist = 2.0 + wave * 2.0;
			JujutsucraftaddonMod.queueServerWork(delay, () -> {
				if (!player.m_6084_()) return;
				// The position is read when the wave runs but the direction was fixed at cast
				// time, so the rings follow the caster's movement but not a later turn.
				Vec3 center = player.m_20182_().m_82549_(look.m_82490_(dist));
				// Shadow tendrils rising from ground
				for (int i = 0; i < 360; i += 30) {
					// Steps of 30° give 12 points on a circle of radius 1.5 around the wave
					// center.
					double angle = Math.toRadians(i);
					double r = 1.5;
					double px = center.f_82479_ + Math.cos(angle) * r;
					double pz = center.f_82481_ + Math.sin(angle) * r;
					level.m_8767_(ParticleTypes.f_123762_, px, center.f_82480_, pz,
							3, 0.2, 0.05, 0.2, 0.01);
				}
				// Rising wave particles
				level.m_8767_(ParticleTypes.f_123746_,
						center.f_82479_, center.f_82480_ + 0.3, center.f_82481_,
						6, 0.8, 0.2, 0.8, 0.02);
			});
		}

		// Damage bursts
		for (int strike = 0; strike < 3; strike++) {
			// The bursts land at ticks 10, 14 and 18, after all the visual waves.
			final int strikeDelay = 10 + strike * 4;
			final int strikeNum = strike;
			JujutsucraftaddonMod.queueServerWork(strikeDelay, () -> {
				if (!player.m_6084_()) return;
				Vec3 currentLook = player.m_20154_().m_82541_();
				// The center is 3.0, 4.5 and 6.0 blocks out. It only places particles and sound,
				// because the hit test below is centered on the caster.
				Vec3 strikeCenter = player.m_20182_().m_82549_(currentLook.m_82490_(3.0 + strikeNum * 1.5));

				// AoE damage in cone
				AABB hitBox = player.m_20191_().m_82400_(6.0);
				// The inflated box is a coarse prefilter, and isInCone applies the real 6-block
				// distance and angle limits.
				List<LivingEntity> targets = level.m_6443_(LivingEntity.class, hitBox,
						t -> t != player && t.m_6084_() && isInCone(player, t, currentLook, 6.0, 0.5));

				for (LivingEntity target : targets) {
					float _orochi_dmg = 10f;
					double _orochi_mult = ServerConfigRegistry.getDouble("Damage Multipliers.megumi_shadows");
					// Zero or negative config values keep the base 10. Example: a multiplier of 2
					// gives 20 per burst, or 60 if all three bursts hit.
					if (_orochi_mult > 0 && _orochi_mult != 1.0) _orochi_dmg = (float)(_orochi_dmg * _orochi_mult);
					target.f_19802_ = 0;
					target.m_6469_(player.m_269291_().m_269075_(player), _orochi_dmg);
					// Extra effect on the last strike
					if (strikeNum == 2) {
						// Only the third burst (strikeNum 2) applies this 80-tick effect.
						target.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 80, 0));
					}
					// Knockback outward
					Vec3 kb = TechniqueVectorHelper.normalizeOrFallback(target.m_20182_().m_82546_(player.m_20182_()), currentLook).m_82490_(0.5)
							.m_82520_(0, 0.2, 0);
					// The push adds to the target's existing motion: 0.5 along the
					// away-from-caster direction (or along the current look when positions
					// coincide) plus 0.2 upward.
					target.m_20256_(target.m_20184_().m_82549_(kb));
					// This flag marks the velocity change so that clients pick it up.
					target.f_19864_ = true;

					// Crushing effect visuals
					level.m_8767_(ParticleTypes.f_123797_,
							target.m_20185_(), target.m_20186_() + 1, target.m_20189_(),
							8, 0.3, 0.3, 0.3, 0.08);
				}

				// Strike ground particles
				level.m_8767_(ParticleTypes.f_123755_,
						strikeCenter.f_82479_, strikeCenter.f_82480_ + 0.5, strikeCenter.f_82481_,
						12, 0.6, 0.3, 0.6, 0.05);
				level.m_8767_(ParticleTypes.f_123746_,
						strikeCenter.f_82479_, strikeCenter.f_82480_ + 1, strikeCenter.f_82481_,
						5, 0.4, 0.4, 0.4, 0.03);
				level.m_6263_(null, strikeCenter.f_82479_, strikeCenter.f_82480_, strikeCenter.f_82481_,
						SoundEvents.f_12228_, SoundSource.PLAYERS, 0.9f, 0.7f + strikeNum * 0.15f);
			});
		}
	}

	/**
	 * Because the dot product is a cosine only when both vectors are unit length, direction must
	 * be normalized. The caller passes a normalized look.
	 */
	private static boolean isInCone(ServerPlayer origin, LivingEntity target, Vec3 direction, double maxDist, double cosHalfAngle) {
		Vec3 diff = target.m_20182_().m_82546_(origin.m_20182_());
		// A target standing on the origin has no direction, so it counts as inside.
		if (diff.m_82556_() < 1.0E-6) return true;
		Vec3 toTarget = diff.m_82541_();
		// The test is three-dimensional, so a target well above or below the look line can fail
		// even when it is close.
		double dot = direction.m_82526_(toTarget);
		double dist = origin.m_20270_(target);
		// With cosHalfAngle 0.5, a target passes when it is within 60° of the direction and within
		// maxDist of the origin.
		return dot >= cosHalfAngle && dist <= maxDist;
	}
}
