package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.util.TechniqueVectorHelper;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Area nuke — pulls all nearby entities toward the player,
 * then after 1 second a single explosion deals 80 damage to everything within 20 blocks.
 */
public class AdminCursedBombProcedure {

	public static void execute(ServerPlayer player) {
		if (player == null) return;
		if (!(player.m_9236_() instanceof ServerLevel serverLevel)) return;

		// These coordinates are captured once. The detonation visuals use them 20 ticks later even
		// if the player has moved, while the blast query re-reads the player's current box.
		double px = player.m_20185_();
		double py = player.m_20186_() + 1;
		double pz = player.m_20189_();

		// === PHASE 1: Pull all nearby enemies toward player (immediate) ===
		List<LivingEntity> pullTargets = serverLevel.m_6443_(
			LivingEntity.class,
			player.m_20191_().m_82400_(20.0),
			t -> t != player && t.m_6084_()
		);

		// Each target is pulled along the target-to-player line. The look vector is passed as the
		// fallback direction.
		for (LivingEntity target : pullTargets) {
			Vec3 toPlayer = TechniqueVectorHelper.normalizeOrFallback(
				player.m_20182_().m_82546_(target.m_20182_()),
				player.m_20154_()
			);
			// 1.5 blocks/tick toward the player plus 0.3 upward lift.
			target.m_20256_(toPlayer.m_82490_(1.5).m_82520_(0, 0.3, 0));
			// Marks the entity so the new velocity is sent to clients.
			target.f_19864_ = true;
		}

		// Visual: pull implosion particles at player position
		serverLevel.m_8767_(ParticleTypes.f_123789_, px, py, pz, 60, 2.5, 1.5, 2.5, 0.1);

		// === PHASE 2: After 1 second, detonate ===
		JujutsucraftaddonMod.queueServerWork(20, () -> {
			// Re-scan since entities may have moved
			List<LivingEntity> blastTargets = serverLevel.m_6443_(
				LivingEntity.class,
				player.m_20191_().m_82400_(20.0),
				t -> t != player && t.m_6084_()
			);

			for (LivingEntity target : blastTargets) {
				// Clearing invulnerability ticks keeps recent hits, including this cast, from
				// cancelling the 80 damage.
				target.f_19802_ = 0; // Reset i-frames
				target.m_6469_(
					player.m_269291_().m_269075_(player), 80.0f
				);
				// Strong knockback outward
				Vec3 fromPlayer = TechniqueVectorHelper.normalizeOrFallback(
					target.m_20182_().m_82546_(player.m_20182_()),
					player.m_20154_()
				);
				// Set after the damage call so this outward push replaces any knockback from the
				// hit.
				target.m_20256_(fromPlayer.m_82490_(1.8).m_82520_(0, 0.5, 0));
				target.f_19864_ = true;
				serverLevel.m_8767_(ParticleTypes.f_123813_,
					target.m_20185_(), target.m_20186_() + 1, target.m_20189_(),
					4, 0.3, 0.3, 0.3, 0);
			}

			// Detonation visuals
			serverLevel.m_8767_(ParticleTypes.f_123812_, px, py, pz, 5, 1.0, 0.5, 1.0, 0);
			serverLevel.m_8767_(ParticleTypes.f_123813_, px, py, pz, 30, 2.0, 1.0, 2.0, 0);
		});
	}
}
