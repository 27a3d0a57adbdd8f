/*
 * Performs a quick shadow strike. It gathers live living entities within 6 blocks of the player's
 * box and keeps those whose direction from the player has a dot product above 0.4 with the look.
 * It picks the nearest of these. A fan of particles and a sound play whether or not a target
 * exists. When there is a target, a task queued for 3 ticks later deals config-scaled damage and
 * slowness with impact particles, if both the player and the target are still alive.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.util.TechniqueVectorHelper;

import java.util.Comparator;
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

public class MegumiShadowAttackProcedure {

	/**
	 * RANGE sets both the search box inflation and the length of the particle fan.
	 */
	private static final double RANGE = 6.0;
	private static final float DAMAGE = 14f;

	/**
	 * Quick shadow strike on the nearest target in front of the player.
	 */
	public static void execute(ServerPlayer player) {
		if (player == null) return;
		if (!(player.m_9236_() instanceof ServerLevel level)) return;

		Vec3 look = player.m_20154_();
		AABB hitBox = player.m_20191_().m_82400_(RANGE);
		List<LivingEntity> nearby = level.m_6443_(LivingEntity.class, hitBox,
				t -> t != player && t.m_6084_());

		// Find best target in front of player
		LivingEntity target = nearby.stream()
				.filter(t -> {
					Vec3 toTarget = TechniqueVectorHelper.normalizeOrFallback(t.m_20182_().m_82546_(player.m_20182_()), look);
					// The direction is taken feet to feet and includes height, so a target high
					// above can fall outside the cone even when it is close.
					return toTarget.m_82526_(look) > 0.4; // Within ~65 degree cone
				})
				.min(Comparator.comparingDouble(t -> t.m_20270_(player)))
				.orElse(null);

		// Dark slash particles forward
		for (int i = -2; i <= 2; i++) {
			// There are five lanes 0.4 apart, so the fan spans ±0.8 blocks sideways.
			double spread = i * 0.4;
			// The samples fall at 1.0, 1.8, … 5.8, which is 7 points per lane and 35 particles in
			// total.
			for (double d = 1.0; d <= RANGE; d += 0.8) {
				// (-look.z, look.x) is perpendicular to the look in the horizontal plane. Its
				// length shrinks as the pitch steepens, which narrows the fan.
				double px = player.m_20185_() + look.f_82479_ * d + (-look.f_82481_) * spread;
				double pz = player.m_20189_() + look.f_82481_ * d + look.f_82479_ * spread;
				level.m_8767_(ParticleTypes.f_123762_,
						px, player.m_20186_() + 1.0, pz,
						1, 0.05, 0.1, 0.05, 0.0);
			}
		}
		level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
				SoundEvents.f_215770_, SoundSource.PLAYERS, 0.8f, 1.6f);

		// With no target in the cone, the cast stays purely visual.
		if (target == null) return;

		LivingEntity finalTarget = target;
		// Deal damage after 0.15 seconds delay (3 ticks)
		JujutsucraftaddonMod.queueServerWork(3, () -> {
			// Both are checked when the task runs, because either may have died during the 3-tick
			// wait.
			if (!player.m_6084_() || !finalTarget.m_6084_()) return;
			float _sa_dmg = 14f;
			double _sa_mult = ServerConfigRegistry.getDouble("Damage Multipliers.megumi_shadows");
			// Zero or negative config values keep the base 14. Example: a multiplier of 0.5 gives
			// 7.
			if (_sa_mult > 0 && _sa_mult != 1.0) _sa_dmg = (float)(_sa_dmg * _sa_mult);
			finalTarget.f_19802_ = 0;
			finalTarget.m_6469_(player.m_269291_().m_269075_(player), _sa_dmg);
			// Slowness is applied for 20 ticks at amplifier 3, which is shorter but stronger than
			// the lightning's 40 ticks at amplifier 2.
			finalTarget.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 20, 3));

			// Impact particles
			level.m_8767_(ParticleTypes.f_123746_,
					finalTarget.m_20185_(), finalTarget.m_20186_() + 1.0, finalTarget.m_20189_(),
					10, 0.3, 0.3, 0.3, 0.04);
			level.m_8767_(ParticleTypes.f_123755_,
					finalTarget.m_20185_(), finalTarget.m_20186_() + 0.5, finalTarget.m_20189_(),
					8, 0.2, 0.2, 0.2, 0.02);
			level.m_6263_(null, finalTarget.m_20185_(), finalTarget.m_20186_(), finalTarget.m_20189_(),
					SoundEvents.f_215771_, SoundSource.PLAYERS, 0.5f, 2.0f);
		});
	}
}
