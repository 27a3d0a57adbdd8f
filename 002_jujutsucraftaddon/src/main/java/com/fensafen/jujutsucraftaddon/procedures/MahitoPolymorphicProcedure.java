/*
 * Grants one server-side player four effects for 200 ticks (10 s at 20 ticks per second) and shows
 * two particle bursts one block above the player's feet.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

public class MahitoPolymorphicProcedure {

	public static void execute(ServerPlayer player) {
		if (player == null || !(player.m_9236_() instanceof ServerLevel level))
			return;

		// Apply polymorphic buffs: strength, speed, resistance, absorption
		int duration = 200; // 10 s
		// Amplifiers are zero-based: 2 here and on f_19617_ gives level III, 1 gives level II, and
		// 0 gives level I.
		player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, duration, 2, false, false));
		player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, duration, 1, false, false));
		player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, duration, 0, false, false));
		player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, duration, 2, false, false));

		// Visual: aura around the player
		level.m_8767_(ParticleTypes.f_235898_,
				player.m_20185_(), player.m_20186_() + 1, player.m_20189_(),
				30, 0.8, 1.0, 0.8, 0.08);
		// Only 3 of these particles, with zero speed, against 30 of the first kind.
		level.m_8767_(ParticleTypes.f_123813_,
				player.m_20185_(), player.m_20186_() + 1, player.m_20189_(),
				3, 0.5, 0.5, 0.5, 0.0);
	}
}
