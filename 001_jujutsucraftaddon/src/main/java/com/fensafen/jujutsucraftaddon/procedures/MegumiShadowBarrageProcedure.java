/*
 * Fires a five-hit attack at the single nearest valid enemy around the caster, or plays a fizzle
 * effect when there is none. The target is chosen once at cast time. Each hit and a closing burst
 * are then queued through JujutsucraftaddonMod.queueServerWork at staggered delays, and every
 * queued task captures the same player, level and target. Damage per hit is the base constant
 * scaled by the multiplier GameChangeManager returns for the "megumi_shadow_barrage" key.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.util.AwakeningTargetFilter;
import com.fensafen.jujutsucraftaddon.util.ProtectedRegionRegistry;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class MegumiShadowBarrageProcedure {
	/**
	 * Added to every side of the caster's bounding box for the target search. The box is a cube,
	 * so an enemy in a corner can be picked while farther than 5 blocks away.
	 */
	private static final double RANGE = 5.0;
	private static final float DAMAGE_PER_HIT = 6.0f;
	private static final int HIT_COUNT = 5;
	/**
	 * Hits are queued at delays 0, 3, 6, 9 and 12, and the finale at 5 × 3 = 15.
	 */
	private static final int TICKS_BETWEEN_HITS = 3;

	public static void execute(ServerPlayer player) {
		if (player == null || !(player.m_9236_() instanceof ServerLevel level))
			return;

		// --- Protection check: is the caster inside a protected region? ---
		if (ProtectedRegionRegistry.isProtected(level, player.m_20185_(), player.m_20186_(), player.m_20189_())) {
			return;
		}

		Vec3 look = player.m_20154_();
		List<LivingEntity> nearby = level.m_6443_(
				LivingEntity.class,
				player.m_20191_().m_82400_(RANGE),
				t -> t != player && t.m_6084_() && AwakeningTargetFilter.isValidEnemyTarget(player, t));

		// Homing: pick nearest enemy in range
		LivingEntity target = nearby.stream()
				.min(Comparator.comparingDouble(t -> t.m_20270_(player)))
				.orElse(null);

		// With no enemy nothing is queued. The fizzle is offset 2 blocks along only the horizontal
		// x and z of the look vector.
		if (target == null) {
			// No target — fizzle in the look direction
			level.m_8767_(ParticleTypes.f_123762_,
					player.m_20185_() + look.f_82479_ * 2.0,
					player.m_20186_() + 1.0,
					player.m_20189_() + look.f_82481_ * 2.0,
					10, 0.3, 0.3, 0.3, 0.02);
			level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
					SoundEvents.f_215770_, SoundSource.PLAYERS, 0.7F, 1.8f);
			return;
		}

		// Sound at cast
		level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
				SoundEvents.f_215770_, SoundSource.PLAYERS, 0.7F, 1.8f);

		// Muzzle flash
		for (int i = 0; i < 5; i++) {
			// Five points at distances 0, 0.6, 1.2, 1.8 and 2.4 along the horizontal look
			// direction.
			double r = i * 0.6;
			level.m_8767_(ParticleTypes.f_123762_,
					player.m_20185_() + look.f_82479_ * r,
					player.m_20186_() + 1.0,
					player.m_20189_() + look.f_82481_ * r,
					2, 0.1, 0.1, 0.1, 0.01);
		}

		// --- Staggered bullet hits ---
		for (int hit = 0; hit < HIT_COUNT; hit++) {
			final int hitNum = hit;
			JujutsucraftaddonMod.queueServerWork(hitNum * TICKS_BETWEEN_HITS, () -> {
				// The target is fixed at cast time, so a hit is dropped rather than retargeted
				// once either side has died.
				if (!player.m_6084_() || !target.m_6084_()) return;

				float _sb_dmg = DAMAGE_PER_HIT;
				// Example: a multiplier of 1.5 gives 9 per hit, and 45 if all five land.
				_sb_dmg *= GameChangeManager.getDamageMult("megumi_shadow_barrage");
				// Clearing the invulnerability timer lets hits only 3 apart each register, instead
				// of being absorbed by the post-hurt immunity window.
				target.f_19802_ = 0;
				target.m_6469_(player.m_269291_().m_269075_(player), _sb_dmg);

				// Shadow bullet impact particle burst
				level.m_8767_(ParticleTypes.f_123746_,
						target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(),
						5, 0.25, 0.4, 0.25, 0.04);

				// Dark shadow sparks
				level.m_8767_(ParticleTypes.f_123762_,
						target.m_20185_(), target.m_20186_() + 0.5, target.m_20189_(),
						4, 0.2, 0.3, 0.2, 0.01);

				// Impact sound — each hit pitches subtly higher
				level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
						SoundEvents.f_215763_, SoundSource.PLAYERS, 0.5F, 1.8f + hitNum * 0.1f);
			});
		}

		// Finale burst after all hits (HIT_COUNT * TICKS_BETWEEN_HITS)
		JujutsucraftaddonMod.queueServerWork(HIT_COUNT * TICKS_BETWEEN_HITS, () -> {
			// Only the caster is checked here, so the burst plays at the target's last position
			// even after the target has died.
			if (!player.m_6084_()) return;
			level.m_8767_(ParticleTypes.f_123755_,
					target.m_20185_(), target.m_20186_() + 0.5, target.m_20189_(),
					15, 0.4, 0.5, 0.4, 0.03);
			level.m_8767_(ParticleTypes.f_123745_,
					target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(),
					8, 0.3, 0.4, 0.3, 0.03);
			level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
					SoundEvents.f_215771_, SoundSource.PLAYERS, 0.6F, 1.6f);
		});
	}
}
