/*
 * Runs a 25-tick forward charge for a server player, scheduling one task per tick that pushes the
 * player along a fixed direction and damages and flings living entities nearby. All tasks share
 * one set of hit entity ids, so each target is struck once per charge. A final task at tick 28
 * stops the player.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.network.ExtensionAnimPlayPacket;

import java.util.HashSet;
import java.util.Set;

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
 * Megumi Bull Stampede — continuous shadow charge.
 * 
 * Megumi charges in the direction they're looking.
 * Stampedes through enemies dealing damage and flinging them.
 * Lasts 25 ticks, then the charge stops.
 */
public class MegumiBullStampedeProcedure {

	/**
	 * A null player, or one outside a ServerLevel, makes this return before the animation packet
	 * is sent.
	 */
	public static void execute(ServerPlayer player) {
		if (player == null) return;
		if (!(player.m_9236_() instanceof ServerLevel level)) return;

		// Send stampede animation
		JujutsucraftaddonMod.PACKET_HANDLER.sendTo(
			new ExtensionAnimPlayPacket("megumi_bull_stampede", player.m_19879_()),
			player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT
		);

		// The direction is captured and normalized once, so turning during the charge does not
		// steer it.
		Vec3 chargeDir = player.m_20154_().m_82541_();

		// Brief damage resistance
		player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 30, 1, false, false));
		level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
			SoundEvents.f_12363_, SoundSource.PLAYERS, 1.2F, 0.6F);

		// Charge sequence: 25 ticks, each target hit at most once
		final Set<Integer> hitEntities = new HashSet<>();

		// Schedules 25 tasks at delays 3 through 27, one per tick.
		for (int i = 0; i < 25; i++) {
			final int t = i;
			JujutsucraftaddonMod.queueServerWork(3 + i, () -> {
				// A dead player skips that tick's movement and hits; later ticks still run their
				// own check.
				if (!player.m_6084_()) return;

				// Move player forward during bull form
				player.m_20256_(chargeDir.m_82490_(1.4));
				// Marks the velocity change so it is sent to clients.
				player.f_19864_ = true;

				// Shadow bull particles
				level.m_8767_(ParticleTypes.f_123777_, player.m_20185_(), player.m_20186_(),
					player.m_20189_(), 3, 0.4, 0.05, 0.4, 0.01);
				// True for t = 0, 3, …, 24, so these extra particles appear nine times.
				if (t % 3 == 0) {
					level.m_8767_(ParticleTypes.f_123755_, player.m_20185_(), player.m_20186_() + 1.5,
						player.m_20189_(), 5, 0.6, 0.4, 0.6, 0.02);
					// Hoof prints
					level.m_8767_(ParticleTypes.f_123762_, player.m_20185_() - chargeDir.f_82479_ * 0.5,
						player.m_20186_() + 0.5, player.m_20189_() - chargeDir.f_82481_ * 0.5,
						8, 0.3, 0.2, 0.3, 0.03);
				}

				// Stomp sound every 5 ticks
				if (t % 5 == 0) {
					// A stomp plays at t = 0, 5, 10, 15 and 20, five times in all.
					level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
						SoundEvents.f_12361_, SoundSource.PLAYERS, 0.8F, 0.7F);
				}

				// Hit detection
				var nearby = level.m_6443_(LivingEntity.class,
					player.m_20191_().m_82400_(2.0),
					e -> e != player && e.m_6084_() && !hitEntities.contains(e.m_19879_()));

				// Ids are added before damage, so a target caught again by later ticks' filter is
				// skipped.
				for (var target : nearby) {
					hitEntities.add(target.m_19879_());
					float _bull_dmg = 20.0f;
					double _bull_mult = ServerConfigRegistry.getDouble("Damage Multipliers.megumi_shadows");
					// The multiplier applies only when positive and not 1.0: 1.5 gives 30 damage,
					// while 0 or a negative value leaves 20.
					if (_bull_mult > 0 && _bull_mult != 1.0) _bull_dmg = (float) (_bull_dmg * _bull_mult);
					// Clearing the invulnerability timer lets this hit land even right after other
					// damage.
					target.f_19802_ = 0;
					target.m_6469_(player.m_269291_().m_269075_(player), _bull_dmg);

					// Launch target upward and forward (fling)
					Vec3 kb = chargeDir.m_82490_(2.0).m_82520_(0, 0.8, 0);
					// The fling is 2 blocks per tick along the charge direction plus 0.8 upward.
					target.m_20256_(kb);
					target.f_19864_ = true;

					// Slow on impact
					target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1));

					level.m_8767_(ParticleTypes.f_123813_, target.m_20185_(),
						target.m_20186_() + 1.0, target.m_20189_(), 3, 0.3, 0.3, 0.3, 0);
					level.m_8767_(ParticleTypes.f_123797_, target.m_20185_(),
						target.m_20186_() + 1.0, target.m_20189_(), 15, 0.4, 0.4, 0.4, 0.12);

					level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
						SoundEvents.f_12346_, SoundSource.PLAYERS, 1.0F, 0.5F);
				}
			});
		}

		// End charge
		JujutsucraftaddonMod.queueServerWork(28, () -> {
			// Runs one tick after the last charge tick and zeroes velocity so the player does not
			// keep sliding.
			if (!player.m_6084_()) return;
			player.m_20256_(Vec3.f_82478_);
			player.f_19864_ = true;
			level.m_8767_(ParticleTypes.f_123777_, player.m_20185_(), player.m_20186_(),
				player.m_20189_(), 20, 1.0, 0.3, 1.0, 0.05);
		});
	}
}
