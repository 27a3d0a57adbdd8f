/*
 * Runs a two-phase punch for a server player: a charge phase that starts at once and a release
 * queued 30 ticks later. The charge sends a client animation packet, applies a 30-tick effect at
 * amplifier 1, and schedules six particle bursts at the fist. The release sends a second
 * animation, lunges the player along the look direction, and damages and knocks back nearby living
 * entities, with damage scaled by a server config multiplier. Every queued task captures the
 * player and level and returns early if the player has died.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.network.ExtensionAnimPlayPacket;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkDirection;

public class YujiSoulStrikeProcedure {
	public static void execute(ServerPlayer player) {
		if (player == null || !(player.m_9236_() instanceof ServerLevel level)) return;

		// Tell client to play charge animation
		JujutsucraftaddonMod.PACKET_HANDLER.sendTo(
				new ExtensionAnimPlayPacket("yuji_soul_strike_charge", player.m_19879_()),
				player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);

		// Slow player briefly during charge
		player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 1, false, false));

		// Fist glow — spawn particles around the fist over the charge period
		for (int i = 0; i < 6; i++) {
			// Bursts run at ticks 0, 5, 10, 15, 20 and 25, filling the 30-tick charge before the
			// release.
			final int tick = i * 5;
			JujutsucraftaddonMod.queueServerWork(tick, () -> {
				if (!player.m_6084_()) return;
				// The fist point is 0.8 blocks along the look vector from the feet, raised 1.2
				// blocks.
				Vec3 fistPos = player.m_20182_()
						.m_82549_(player.m_20154_().m_82490_(0.8))
						.m_82520_(0, 1.2, 0);
				level.m_8767_(ParticleTypes.f_123744_,
						fistPos.f_82479_, fistPos.f_82480_, fistPos.f_82481_,
						6, 0.15, 0.15, 0.15, 0.02);
			});
		}

		// After 30 ticks — release animation + AoE damage
		JujutsucraftaddonMod.queueServerWork(30, () -> {
			if (!player.m_6084_()) return;

			// Tell client to play release animation
			JujutsucraftaddonMod.PACKET_HANDLER.sendTo(
					new ExtensionAnimPlayPacket("yuji_soul_strike_release", player.m_19879_()),
					player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);

			// Lunge forward
			Vec3 release = player.m_20154_().m_82541_();
			// The normalised look direction times 1.8 replaces the velocity rather than adding to
			// it, and the flag set next marks the motion for syncing.
			player.m_20256_(release.m_82490_(1.8));
			player.f_19864_ = true;

			// AoE hit — 3-block radius around the player, entities get heavy knockback
			List<LivingEntity> targets = level.m_6443_(LivingEntity.class,
					player.m_20191_().m_82400_(3.0),
					t -> t != player && t.m_6084_());
			for (LivingEntity target : targets) {
				// Clearing the invulnerability timer lets the hit land even on a target damaged
				// moments before.
				target.f_19802_ = 0;
				float _yujiDmg = 25f;
				double _yujiMult = ServerConfigRegistry.getDouble("Damage Multipliers.yuji_divergent_fist");
				// Example: a multiplier of 1.5 gives 25 × 1.5 = 37.5, while zero, a negative value
				// or exactly 1.0 keeps the base 25.
				if (_yujiMult > 0 && _yujiMult != 1.0) _yujiDmg = (float)(_yujiDmg * _yujiMult);
				target.m_6469_(player.m_269291_().m_269075_(player), _yujiDmg);
				// Knockback replaces the target's velocity with 1.6 along the lunge direction plus
				// 0.4 upward.
				Vec3 kb = release.m_82490_(1.6).m_82520_(0, 0.4, 0);
				target.m_20256_(kb);
				target.f_19864_ = true;
				level.m_8767_(ParticleTypes.f_123797_,
						target.m_20185_(), target.m_20186_() + 1, target.m_20189_(),
						12, 0.4, 0.4, 0.4, 0.1);
			}

			// Impact particles at fist position
			double ix = player.m_20185_() + release.f_82479_ * 1.5;
			double iy = player.m_20186_() + 1.0;
			double iz = player.m_20189_() + release.f_82481_ * 1.5;
			level.m_8767_(ParticleTypes.f_123813_,   ix, iy, iz, 5,  0.4, 0.2, 0.4, 0.0);
			level.m_8767_(ParticleTypes.f_123812_,   ix, iy, iz, 1,  0.1, 0.1, 0.1, 0.0);
			level.m_8767_(ParticleTypes.f_123797_,   ix, iy, iz, 20, 0.6, 0.4, 0.6, 0.12);
		});
	}
}
