package com.fensafen.jujutsucraftaddon.procedures;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

/**
 * Takaba's Ultimate: Boogie Woogie Bogus Bomb.
 * Applies two strong, short status effects to every living entity nearby.
 */
public class TakabaBoogieBombProcedure {

	public static void execute(ServerPlayer player) {
		// Entities within 6 blocks of the player's box, excluding the player, each get both
		// effects.
		if (player == null || !(player.m_9236_() instanceof ServerLevel level)) return;

		double x = player.m_20185_();
		double y = player.m_20186_() + 1.0;
		double z = player.m_20189_();

		// Effect on nearby entities (radius 6)
		List<LivingEntity> targets = level.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(6.0),
			t -> t != player && t.m_6084_());

		for (LivingEntity target : targets) {
			// 80 ticks is 4 seconds. Amplifier 126 is level 127, and both effects are non-ambient
			// with particles hidden.
			target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 126, false, false));
			target.m_7292_(new MobEffectInstance(MobEffects.f_19599_, 80, 126, false, false));
		}

		// Particle burst around the player
		level.m_8767_(ParticleTypes.f_123758_, x, y + 1, z, 20, 0.6, 0.4, 0.6, 1.0);
		level.m_8767_(ParticleTypes.f_123758_, x, y + 1.5, z, 15, 0.8, 0.3, 0.8, 1.0);
		level.m_8767_(ParticleTypes.f_123813_, x, y, z, 3, 0.5, 0.2, 0.5, 0.0);
	}
}
