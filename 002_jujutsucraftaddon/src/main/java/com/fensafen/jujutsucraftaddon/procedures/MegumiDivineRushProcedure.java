package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Megumi Divine Dog Rush.
 * 
 * A rush travels 8 blocks in the direction the player is looking,
 * dealing heavy damage along the line and knocking targets forward.
 * Each target is hit at most once.
 */
public class MegumiDivineRushProcedure {

	public static void execute(ServerPlayer player) {
		if (player == null) return;
		if (!(player.m_9236_() instanceof ServerLevel level)) return;

		Vec3 look = player.m_20154_();
		Vec3 start = player.m_20182_().m_82520_(0, 1, 0);

		// Charges 8 blocks in a line with staggered timing
		final Set<LivingEntity> hit = new HashSet<>();

		// Steps 1 to 8 land one look-length apart, starting one block above the player's feet, at
		// delays of 2 to 16 ticks.
		for (int step = 1; step <= 8; step++) {
			final Vec3 pos = start.m_82549_(look.m_82490_(step));
			final int delay = step * 2; // 2 ticks between steps

			JujutsucraftaddonMod.queueServerWork(delay, () -> {
				// Each box is 3 wide and reaches from 1 below the point to 2 above it, so boxes
				// from neighbouring steps overlap.
				var targets = level.m_6443_(LivingEntity.class,
					new AABB(
						pos.f_82479_ - 1.5, pos.f_82480_ - 1.0, pos.f_82481_ - 1.5,
						pos.f_82479_ + 1.5, pos.f_82480_ + 2.0, pos.f_82481_ + 1.5),
					t -> t != player && t.m_6084_());
				for (var target : targets) {
					// add returns false for a target already struck, so the overlap never hits
					// anyone twice.
					if (hit.add(target)) {
						float _divine_dmg = 18.0f;
						double _divine_mult = ServerConfigRegistry.getDouble("Damage Multipliers.megumi_shadows");
						// The multiplier follows the same rule as the bull: 1.5 turns 18 into 27.
						if (_divine_mult > 0 && _divine_mult != 1.0) _divine_dmg = (float) (_divine_dmg * _divine_mult);
						target.m_6469_(player.m_269291_().m_269075_(player), _divine_dmg);
						Vec3 kb = look.m_82490_(0.8).m_82520_(0, 0.3, 0);
						target.m_20256_(kb);
						target.f_19864_ = true;
					}
				}

				// Divine dog particles
				level.m_8767_(ParticleTypes.f_123762_, pos.f_82479_, pos.f_82480_, pos.f_82481_,
					5, 0.3, 0.3, 0.3, 0.02);
				level.m_8767_(ParticleTypes.f_123746_, pos.f_82479_, pos.f_82480_, pos.f_82481_,
					3, 0.2, 0.2, 0.2, 0.05);
			});
		}
	}
}
