/*
 * Applies short status effects and spawns aura particles around a living entity while the addon's
 * InfusedDomain flag is set. Everything is gated by legacyExtensionBuffEnabled, which returns
 * false as written, so execute returns before any of it runs.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiParticleBudget;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public class ModuleYujiExtensionProcedure {
	private static boolean legacyExtensionBuffEnabled() {
		return false;
	}

	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		// With the gate false, none of the code below this line runs.
		if (!legacyExtensionBuffEnabled()) return;
		if (entity instanceof LivingEntity living) {
			// Gate: only applies while the InfusedDomain flag is set
			if (!(entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).InfusedDomain) return;
		// effects
		if (!living.m_9236_().m_5776_()) {
			// The 30- and 20-tick durations are short, so the effects lapse soon unless execute is
			// called again.
			living.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 30, 1, false, false));
			living.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 30, 0, false, false));
			living.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 20, 0, false, false));
		}

		// ── Particles ───────────────────────────────────────────────────
		if (world instanceof ServerLevel serverLevel) {
			// Game time sets the cadence: a burst every 6 ticks, the ring every 4 and a spark
			// every 8.
			long gameTime = serverLevel.m_46467_();

			// ── Burst around the body ────────────────────────────────────
			if (gameTime % 6 == 0) {
				ModuleYujiParticleBudget.send(serverLevel, ParticleTypes.f_123797_,
					x, y + 1.0, z, 3, 0.28, 0.45, 0.28, 0.02);
				ModuleYujiParticleBudget.send(serverLevel, ParticleTypes.f_123762_,
					x, y + 0.9, z, 2, 0.20, 0.20, 0.20, 0.005);
			}

			// ── Rotating ring of six particles around the body ───────────
			if (gameTime % 4 == 0) {
				// The ring turns 0.15 radians per game tick and places six points 60 degrees apart
				// at radius 1.1, with the height bobbing by up to 0.05.
				double rotAngle = gameTime * 0.15;
				for (int i = 0; i < 6; i++) {
					double angle = rotAngle + (2 * Math.PI * i / 6.0);
					ModuleYujiParticleBudget.send(serverLevel, ParticleTypes.f_123745_,
						x + Math.cos(angle) * 1.1, y + 0.7 + Math.sin(gameTime * 0.1) * 0.05, z + Math.sin(angle) * 1.1,
						1, 0.02, 0.04, 0.02, 0.0);
				}
			}

			// ── Occasional spark at a random angle ───────────────────────
			if (gameTime % 8 == 0) {
				// A random angle puts one spark on a circle of radius 0.6 around the body.
				double spark = Math.random() * Math.PI * 2;
				ModuleYujiParticleBudget.send(serverLevel, ParticleTypes.f_123809_,
					x + Math.cos(spark) * 0.6, y + 0.85, z + Math.sin(spark) * 0.6,
					1, 0.0, 0.0, 0.0, 0.03);
			}
		}
		} // end instanceof LivingEntity
	}
}
