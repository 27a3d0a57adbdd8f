/*
 * Deals 12 damage to every living entity except the caster inside the caster's bounding box grown
 * 4 blocks each way, credited to the caster as a player attack. It then draws four particle rings
 * around the caster.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public class MahitoSoulBurstProcedure {

	public static void execute(ServerPlayer player) {
		if (player == null || !(player.m_9236_() instanceof ServerLevel level))
			return;

		// AoE torment: deal damage to all living entities within 4 blocks
		List<LivingEntity> targets = level.m_6443_(
				LivingEntity.class,
				player.m_20191_().m_82400_(4.0),
				t -> t != player && t.m_6084_());

		for (LivingEntity target : targets) {
			float _mahitoDmg = 12f;
			double _mahitoMult = ServerConfigRegistry.getDouble("Damage Multipliers.mahito_idle_transfig");
			// The multiplier applies only when it is positive and not 1: for example, 1.5 gives
			// 18, while 0 or a negative value leaves 12.
			if (_mahitoMult > 0 && _mahitoMult != 1.0)
				_mahitoDmg = (float) (_mahitoDmg * _mahitoMult);
			target.m_6469_(player.m_269291_().m_269075_(player), _mahitoDmg);
		}

		// Visual burst ring around player
		for (int r = 1; r <= 4; r++) {
			for (int i = 0; i < 16; i++) {
				// Sixteen steps of π/8 (22.5°) go once round the circle, so the rings of radius 1
				// to 4 use 64 particles in all.
				double angle = (Math.PI / 8.0) * i;
				double px = player.m_20185_() + Math.cos(angle) * r;
				double pz = player.m_20189_() + Math.sin(angle) * r;
				level.m_8767_(ParticleTypes.f_235898_,
						px, player.m_20186_() + 1, pz,
						1, 0, 0, 0, 0.02);
			}
		}
	}
}
