/*
 * Runs a timed forward charge for a server player. execute plays an animation for trackers and
 * captures the look direction once. It then queues 25 tasks at delays 3 to 27 that each set the
 * player's velocity along that direction, spawn trail particles and damage nearby valid enemies,
 * plus a task at delay 28 that zeroes velocity. All tasks share the hitEntities id set, so a
 * target is struck at most once per cast.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.ExtensionAnimPlayPacket;
import com.fensafen.jujutsucraftaddon.util.AwakeningTargetFilter;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Bull Stampede: Megumi charges forward, hitting all enemies in a line.
 * - Dash forward rapidly with particles trail
 * - Hit every entity near the path, once each
 * - Knockback & damage
 * - 25 tick duration
 */
public class MegumiBullStampedeProcedure {

	public static void execute(ServerPlayer player) {
		if (player == null || !(player.m_9236_() instanceof ServerLevel level)) return;

		// Play animation to all tracking players
		ExtensionAnimPlayPacket.sendToTrackers(player, "megumi_bull_stampede");

		// Captured once, so turning during the charge does not steer it; its vertical part is
		// kept, so looking up or down tilts the dash.
		final Vec3 chargeDir = player.m_20154_().m_82541_();

		// Effect applied during the charge
		player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 30, 1, false, false));

		// Sound
		level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
				SoundEvents.f_12363_, SoundSource.PLAYERS, 1.2f, 0.6f);

		final Set<Integer> hitEntities = new HashSet<>();

		// Dash forward over 25 ticks, checking collisions each tick
		for (int tick = 0; tick < 25; tick++) {
			final int t = tick;
			// Delay 3 + tick gives one task per tick from 3 to 27; each task checks on its own
			// that the player is alive, so a death mid-charge ends the remaining steps.
			JujutsucraftaddonMod.queueServerWork(3 + tick, () -> {
				if (!player.m_6084_()) return;

				// Move player forward
				player.m_20256_(chargeDir.m_82490_(1.4));
				player.f_19864_ = true;

				// Trail particles
				level.m_8767_(ParticleTypes.f_123777_, player.m_20185_(), player.m_20186_(), player.m_20189_(),
						3, 0.4, 0.05, 0.4, 0.01);

				// Energy trail every few ticks
				if (t % 3 == 0) {
					level.m_8767_(ParticleTypes.f_123755_, player.m_20185_(), player.m_20186_() + 1.5, player.m_20189_(),
							5, 0.6, 0.4, 0.6, 0.02);
					// Particles behind the player
					level.m_8767_(ParticleTypes.f_123762_,
							player.m_20185_() - chargeDir.f_82479_ * 0.5, player.m_20186_() + 0.5, player.m_20189_() - chargeDir.f_82481_ * 0.5,
							8, 0.3, 0.2, 0.3, 0.03);
				}

				// Impact sound every few ticks
				if (t % 5 == 0) {
					level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
							SoundEvents.f_12361_, SoundSource.PLAYERS, 0.8f, 0.7f);
				}

				// AOE damage around player's path
				List<LivingEntity> targets = level.m_6443_(LivingEntity.class,
						player.m_20191_().m_82400_(2.0),
						e -> e != player && e.m_6084_() && !hitEntities.contains(e.m_19879_())
						     && AwakeningTargetFilter.isValidEnemyTarget(player, e));

				for (LivingEntity target : targets) {
					// Recorded before the damage, so later ticks skip this target even if the hit
					// does not land.
					hitEntities.add(target.m_19879_());

					float bullDamage = 20F;
					// Scaled by this ability's GameChangeManager multiplier, e.g. 1.5 gives 30.
					bullDamage *= GameChangeManager.getDamageMult("megumi_bull_stampede");
					target.f_19802_ = 0;
					target.m_6469_(player.m_269291_().m_269075_(player), bullDamage);
					// With chargeDir (1, 0, 0) the launch vector is (2, 0.8, 0).
					Vec3 kb = chargeDir.m_82490_(2.0).m_82520_(0, 0.8, 0);
					target.m_20256_(kb);
					target.f_19864_ = true;
					target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1));

					level.m_8767_(ParticleTypes.f_123813_, target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(),
							3, 0.3, 0.3, 0.3, 0.0);
					level.m_8767_(ParticleTypes.f_123797_, target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(),
							15, 0.4, 0.4, 0.4, 0.12);
					level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
							SoundEvents.f_12346_, SoundSource.PLAYERS, 1f, 0.5f);
				}
			});
		}

		// Stop player after dash
		JujutsucraftaddonMod.queueServerWork(28, () -> {
			if (!player.m_6084_()) return;
			player.m_20256_(Vec3.f_82478_);
			player.f_19864_ = true;
			level.m_8767_(ParticleTypes.f_123777_, player.m_20185_(), player.m_20186_(), player.m_20189_(),
					20, 1.0, 0.3, 1.0, 0.05);
		});
	}
}
