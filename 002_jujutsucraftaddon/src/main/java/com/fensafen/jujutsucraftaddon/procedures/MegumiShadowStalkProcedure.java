package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes;
import com.fensafen.jujutsucraftaddon.network.ExtensionAnimPlayPacket;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkDirection;

/**
 * Megumi Fushiguro — acecho desde la sombra.
 *
 * El personaje se oculta con efecto invisible, se mueve detrás del objetivo
 * más cercano y reaparece infligiendo daño.
 *
 * Fases:
 *   FASE 1 – Entrada: animación megumi_shadow_stalk_enter, invisibilidad, partículas onduladas
 *   FASE 2 – Loop: animación megumi_shadow_loop a partir del tick 12
 *   FASE 3 – Reaparición (tick 15): teletransporte, animación de salida y daño 3 ticks después
 */
public class MegumiShadowStalkProcedure {

	/**
	 * Everything is scheduled relative to this call: ripples at 0/4/9, base waves at 0/5/10, the
	 * loop animation at 12, reappearance at 15 and the hit at 18. Each task re-checks m_6084_ on
	 * its own, so one that finds it false skips its work while the others still run.
	 */
	public static void execute(ServerPlayer player) {
		if (player == null)
			return;
		if (!(player.m_9236_() instanceof ServerLevel level))
			return;

		// ── FASE 1: Entrada — animación de entrada + efectos de sombra ──────────
		JujutsucraftaddonMod.PACKET_HANDLER.sendTo(new ExtensionAnimPlayPacket("megumi_shadow_stalk_enter", player.m_19879_()),
				player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);

		// Fase 2: cambio a la animación en bucle durante el tránsito
		JujutsucraftaddonMod.queueServerWork(12, () -> {
			if (!player.m_6084_())
				return;
			JujutsucraftaddonMod.PACKET_HANDLER.sendTo(new ExtensionAnimPlayPacket("megumi_shadow_loop", player.m_19879_()),
					player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
		});

		// Invisibilidad y velocidad durante el acecho
		player.m_7292_(new MobEffectInstance(MobEffects.f_19609_, 20, 0, false, false));
		// The first effect lasts 20 ticks and this one 15, so this one ends on the same tick the
		// reappearance task runs.
		player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 15, 2, false, false));

		// Partículas de entrada: ondas de sombra con radio creciente
		int[] rippleTicks = { 0, 4, 9 };
		double[] rippleRadii = { 0.3, 0.7, 1.2 };
		int[] rippleCount = { 8, 12, 16 };
		double[] rippleSpeeds = { 1.2, 1.5, 1.8 };

		for (int r = 0; r < rippleTicks.length; r++) {
			final int count = rippleCount[r];
			final double radius = rippleRadii[r];
			final double speed = rippleSpeeds[r];

			// Each wave captures its own count, radius and speed. With 8 particles the ring step
			// is 2π/8, i.e. 45 degrees. Position is read when the task runs, so later waves follow
			// the player.
			JujutsucraftaddonMod.queueServerWork(rippleTicks[r], () -> {
				if (!player.m_6084_())
					return;
				double px = player.m_20185_();
				double py = player.m_20186_() + 0.05;
				double pz = player.m_20189_();
				// Anillo exterior: partículas onduladas con velocidad hacia fuera
				for (int i = 0; i < count; i++) {
					double angle = 2.0 * Math.PI * i / count;
					double ox = Math.cos(angle) * radius;
					double oz = Math.sin(angle) * radius;
					level.m_8767_(JujutsucraftaddonModParticleTypes.SHADOW_RIPPLE.get(),
							px + ox, py, pz + oz, 1,
							Math.cos(angle) * speed, 0, Math.sin(angle) * speed, 0);
				}
				// Centro: pequeño pulso de partículas onduladas en primera ola
				if (radius < 0.5) {
					// Only the first wave (radius 0.3) passes the check above, so the centre pulse
					// fires once.
					level.m_8767_(JujutsucraftaddonModParticleTypes.SHADOW_RIPPLE.get(),
							px, py, pz, 3, 0.15, 0, 0.15, 0);
				}
			});
		}

		// FASE 1: partículas base en tres oleadas (ticks 0, 5 y 10)
		for (int t = 0; t < 3; t++) {
			// t * 5 gives ticks 0, 5 and 10.
			final int tick = t * 5;
			JujutsucraftaddonMod.queueServerWork(tick, () -> {
				if (!player.m_6084_())
					return;
				level.m_8767_(ParticleTypes.f_123762_,
						player.m_20185_(), player.m_20186_(), player.m_20189_(),
						15, 0.4, 0.05, 0.4, 0.02);
				level.m_8767_(ParticleTypes.f_123755_,
						player.m_20185_(), player.m_20186_() + 0.2, player.m_20189_(),
						8, 0.3, 0.1, 0.3, 0.01);
			});
		}

		// ── FASE 2→3: Reaparición al tick 15:
		//   (1) teletransporte detrás del objetivo, (2) animación de salida, (3) partículas, (4) ataque a los 18 ──
		JujutsucraftaddonMod.queueServerWork(15, () -> {
			if (!player.m_6084_())
				return;

			// Buscar objetivo más cercano en 12 bloques
			List<LivingEntity> targets = level.m_6443_(
					LivingEntity.class,
					player.m_20191_().m_82400_(12.0),
					e -> e != player && e.m_6084_()
							&& !(e instanceof ServerPlayer sp && sp.m_7500_()));

			// Candidates exclude the caster, entities failing m_6084_, and ServerPlayers for which
			// m_7500_ is true. The search area is the player's box inflated by 12, a box rather
			// than a sphere. The scan keeps only a strictly smaller distance, so on a tie the
			// earlier entity in the list wins.
			LivingEntity target = null;
			double closestDist = Double.MAX_VALUE;
			for (LivingEntity e : targets) {
				double dist = player.m_20270_(e);
				if (dist < closestDist) {
					closestDist = dist;
					target = e;
				}
			}

			if (target != null) {
				// Posicionarse detrás del objetivo (dirección opuesta a su mirada)
				Vec3 targetLook = target.m_20154_().m_82541_();
				// Offsets 1.5 blocks against the target's normalized look on X and Z only; Y is
				// the target's own. A target at x=10 facing +X (look 1,0,0) puts the player at
				// x=8.5.
				double tx = target.m_20185_() - targetLook.f_82479_ * 1.5;
				double ty = target.m_20186_();
				double tz = target.m_20189_() - targetLook.f_82481_ * 1.5;

				// Teletransporte instantáneo
				player.m_6021_(tx, ty, tz);

				// Animación de salida al reaparecer
				JujutsucraftaddonMod.PACKET_HANDLER.sendTo(new ExtensionAnimPlayPacket("megumi_shadow_stalk_exit", player.m_19879_()),
						player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);

				// Partículas en la posición de reaparición
				level.m_8767_(ParticleTypes.f_123762_,
						tx, ty, tz, 20, 0.5, 0.3, 0.5, 0.05);
				level.m_8767_(ParticleTypes.f_123746_,
						tx, ty + 0.5, tz, 8, 0.3, 0.3, 0.3, 0.03);

				// Daño diferido tras 3 ticks
				LivingEntity finalTarget = target;
				// Runs 3 ticks after the teleport (tick 18) and is dropped if either the player or
				// the target fails m_6084_ by then.
				JujutsucraftaddonMod.queueServerWork(3, () -> {
					if (!player.m_6084_() || !finalTarget.m_6084_())
						return;
					// 18 de daño base, escalado por el multiplicador de la configuración del servidor
					float _stalk_dmg = 18.0f;
					double _stalk_mult = ServerConfigRegistry.getDouble("Damage Multipliers.megumi_shadows");
					// Only a positive multiplier other than 1.0 changes the damage: 1.5 gives 27,
					// while 0 or a negative value keeps 18.
					if (_stalk_mult > 0 && _stalk_mult != 1.0)
						_stalk_dmg = (float) (_stalk_dmg * _stalk_mult);
					finalTarget.f_19802_ = 0;
					finalTarget.m_6469_(player.m_269291_().m_269075_(player), _stalk_dmg);
					// Aplicar Debilidad al objetivo
					finalTarget.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 60, 0));
					// Partículas de impacto
					level.m_8767_(ParticleTypes.f_123797_,
							finalTarget.m_20185_(), finalTarget.m_20186_() + 1.0, finalTarget.m_20189_(),
							12, 0.3, 0.3, 0.3, 0.1);
					level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
							SoundEvents.f_12313_, SoundSource.PLAYERS,
							1.0f, 0.8f);
				});

			} else {
				// Sin objetivo: avanzar 6 bloques en la dirección de la mirada
				Vec3 look = player.m_20154_().m_82541_();
				// Moves 6 blocks along the look vector's X and Z parts with Y unchanged. Looking
				// up or down shortens the horizontal step; looking straight up moves nowhere.
				player.m_6021_(
						player.m_20185_() + look.f_82479_ * 6.0,
						player.m_20186_(),
						player.m_20189_() + look.f_82481_ * 6.0);

				// Animación de salida incluso sin objetivo
				JujutsucraftaddonMod.PACKET_HANDLER.sendTo(new ExtensionAnimPlayPacket("megumi_shadow_stalk_exit", player.m_19879_()),
						player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);

				level.m_8767_(ParticleTypes.f_123762_,
						player.m_20185_(), player.m_20186_(), player.m_20189_(),
						15, 0.4, 0.2, 0.4, 0.03);
			}
		});
	}
}
