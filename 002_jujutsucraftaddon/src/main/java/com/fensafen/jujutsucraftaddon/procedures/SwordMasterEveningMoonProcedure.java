/*
 * Server-side area attack that hits every living entity inside a sphere around the player. The
 * charge ratio is clamped to 0–1 and scales the radius, damage, sound and particle counts
 * linearly. Each target takes damage attributed to the player and gets a slash effect, and a ring
 * of extra slashes is spawned around the centre. Returns false without side effects on a null
 * player, on the client, or while the persistent cooldown key holds a positive value. Otherwise it
 * writes the cooldown and returns true.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Evening Moon: brief circular AoE bash damage around player.
 * Cooldown is managed server-side via persistent player data.
 */
public class SwordMasterEveningMoonProcedure {
	/**
	 * Written to the persistent-data key after a successful use; any positive value stored there
	 * makes tryUse refuse.
	 */
	private static final int COOLDOWN = 1000;
	private static final double BASE_RADIUS = 24.0;
	private static final double MAX_RADIUS = 52.0;
	private static final float BASE_DAMAGE = 38.0f;
	private static final float MAX_DAMAGE = 95.0f;

	public static boolean tryUse(Player player) {
		// A ratio of 1.0 gives the maximum radius of 52 and base damage of 95.
		return tryUse(player, 1.0);
	}

	public static boolean tryUse(Player player, double chargeRatio) {
		if (player == null) return false;
		if (player.m_9236_().f_46443_) return false;
		// Out-of-range input is clamped rather than rejected, so 1.5 acts as 1.0 and -0.2 acts as
		// 0.0.
		chargeRatio = Math.max(0.0, Math.min(1.0, chargeRatio));
		if (player.getPersistentData().m_128451_("jjku_sm_moon_cd") > 0) return false;

		Vec3 center = player.m_20182_();
		// Linear interpolation: at ratio 0.5, radius is 24 + 28 × 0.5 = 38 and damage is 38 + 57 ×
		// 0.5 = 66.5.
		double radius = BASE_RADIUS + (MAX_RADIUS - BASE_RADIUS) * chargeRatio;
		float damage = (float) (BASE_DAMAGE + (MAX_DAMAGE - BASE_DAMAGE) * chargeRatio);
		double makiMult = ServerConfigRegistry.getDouble("Damage Multipliers.maki_physical");
		// The config multiplier applies only when positive; zero or a negative value leaves the
		// damage unscaled.
		if (makiMult > 0.0 && makiMult != 1.0) {
			damage *= makiMult;
		}

		player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12317_, SoundSource.PLAYERS,
				(float) (1.0 + 0.4F * chargeRatio), (float) (0.85F - 0.2F * chargeRatio));

		if (player.m_9236_() instanceof ServerLevel serverLevel) {
			serverLevel.m_8767_(ParticleTypes.f_123766_,
					center.f_82479_, center.f_82480_ + 1.0, center.f_82481_,
					24 + (int) Math.round(28 * chargeRatio), 1.8 + (radius * 0.08), 0.6, 1.8 + (radius * 0.08), 0.0);
			serverLevel.m_8767_(ParticleTypes.f_123797_,
					center.f_82479_, center.f_82480_ + 1.0, center.f_82481_,
					34 + (int) Math.round(52 * chargeRatio), 2.5 + (radius * 0.08), 1.0, 2.5 + (radius * 0.08), 0.08);
		}

		// The cube only narrows the search. The filter below compares squared distance to radius²
		// to keep a true sphere, and excludes the player and dead entities.
		AABB box = new AABB(center.f_82479_ - radius, center.f_82480_ - radius, center.f_82481_ - radius, center.f_82479_ + radius, center.f_82480_ + radius, center.f_82481_ + radius);
		List<Entity> targets = player.m_9236_().m_6249_(player, box, candidate -> candidate instanceof LivingEntity living
				&& living.m_6084_() && candidate != player && candidate.m_20280_(player) <= radius * radius);
		for (Entity entity : targets) {
			LivingEntity target = (LivingEntity) entity;
			// The damage source names the player as attacker.
			target.m_6469_(player.m_9236_().m_269111_().m_269075_(player), damage);
			KusakabeSlashesProcedure.execute(player.m_9236_(), target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(), player);
			if (player.m_9236_() instanceof ServerLevel serverLevel) {
				serverLevel.m_8767_(ParticleTypes.f_123766_, target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(), 4, 0.3, 0.3, 0.3, 0.0);
			}
		}

		if (player.m_9236_() instanceof ServerLevel serverLevel) {
			// Ring count runs from 12 at no charge to 24 at full charge. Each cut's distance
			// cycles through 4, 6 and 8 plus 5% of the radius, so at radius 52 they sit at 6.6,
			// 8.6 and 10.6.
			int ringCuts = 12 + (int) Math.round(12 * chargeRatio);
			for (int i = 0; i < ringCuts; i++) {
				double ang = (Math.PI * 2.0) * (i / (double) ringCuts);
				double r = 4.0 + (i % 3) * 2.0 + (radius * 0.05);
				double px = center.f_82479_ + Math.cos(ang) * r;
				double pz = center.f_82481_ + Math.sin(ang) * r;
				KusakabeSlashesProcedure.execute(player.m_9236_(), px, center.f_82480_ + 1.0, pz, player);
				serverLevel.m_8767_(ParticleTypes.f_123797_, px, center.f_82480_ + 1.0, pz, 3, 0.2, 0.2, 0.2, 0.02);
			}
		}

		// The cooldown is set only after all effects, so every early return leaves it untouched.
		player.getPersistentData().m_128405_("jjku_sm_moon_cd", COOLDOWN);
		return true;
	}
}
