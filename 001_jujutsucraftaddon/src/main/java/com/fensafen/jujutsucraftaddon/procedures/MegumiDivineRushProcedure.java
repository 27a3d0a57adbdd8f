/*
 * Sweeps eight hit boxes along the player's look direction, one queued task per step at delays 2,
 * 4, ..., 16 ticks. Each task damages and pushes valid enemies inside its box, then draws
 * particles; the shared hit set allows one hit per entity per cast.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.util.AwakeningTargetFilter;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Divine Rush: hits enemies along a straight line in front of Megumi,
 * one step further every two ticks, each enemy at most once.
 */
public class MegumiDivineRushProcedure {

	public static void execute(ServerPlayer player) {
		if (player == null || !(player.m_9236_() instanceof ServerLevel level)) return;

		final Vec3 dir = player.m_20154_();
		// Start and direction are fixed at cast time, so the boxes do not follow the player
		// afterwards.
		final Vec3 start = player.m_20182_().m_82520_(0, 1, 0);
		final Set<LivingEntity> hit = new HashSet<>();

		// Sweep forward along the look direction
		for (int step = 1; step <= 8; step++) {
			final Vec3 pos = start.m_82549_(dir.m_82490_(step));
			final int ticks = step * 2;

			JujutsucraftaddonMod.queueServerWork(ticks, () -> {
				// Example: start (0, 65, 0), dir (0, 0, 1), step 3 gives pos (0, 65, 3) and a box
				// spanning x -1.5..1.5, y 64..67, z 1.5..4.5, checked at tick 6; boxes 3 wide
				// spaced 1 apart overlap, so an enemy can fall in several.
				List<LivingEntity> targets = level.m_6443_(
						LivingEntity.class,
						new AABB(pos.f_82479_ - 1.5, pos.f_82480_ - 1, pos.f_82481_ - 1.5, pos.f_82479_ + 1.5, pos.f_82480_ + 2, pos.f_82481_ + 1.5),
						t -> t != player && t.m_6084_() && AwakeningTargetFilter.isValidEnemyTarget(player, t)
				);

				for (var t : targets) {
					// add returns false for an entity hit in an earlier step, so overlapping boxes
					// do not strike it again.
					if (!hit.add(t)) continue;
					float divineDamage = 18f; // base damage
					divineDamage *= GameChangeManager.getDamageMult("megumi_divine_rush");
					t.m_6469_(player.m_269291_().m_269075_(player), divineDamage);
					// Example: dir (0, 0, 1) gives a push of (0, 0.3, 0.8).
					Vec3 push = dir.m_82490_(0.8).m_82520_(0, 0.3, 0);
					t.m_20256_(push);
					t.f_19864_ = true;
				}

				// Trail particles
				level.m_8767_(ParticleTypes.f_123762_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 5, 0.3, 0.3, 0.3, 0.02);
				level.m_8767_(ParticleTypes.f_123746_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 3, 0.2, 0.2, 0.2, 0.05);
			});
		}
	}
}
