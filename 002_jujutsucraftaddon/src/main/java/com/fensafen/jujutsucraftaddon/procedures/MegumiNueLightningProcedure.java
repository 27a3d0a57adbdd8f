/*
 * Casts a delayed lightning strike for a server player. It sends the caster's client an animation
 * packet and shows charge particles. It then walks the look ray in 2-block steps to choose a
 * strike point: the first non-air block, or else the first live entity near a step, or else 20
 * blocks out. Ten ticks later, if the caster is still alive, it spawns a lightning bolt there. It
 * then damages and slows every other living entity in an 8-block cube around that point, with
 * particles and a sound.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.network.ExtensionAnimPlayPacket;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkDirection;

public class MegumiNueLightningProcedure {

	public static void execute(ServerPlayer player) {
		if (player == null) return;
		if (!(player.m_9236_() instanceof ServerLevel level)) return;

		// === ANIMATION ===
		JujutsucraftaddonMod.PACKET_HANDLER.sendTo(
				new ExtensionAnimPlayPacket("megumi_nue_lightning", player.m_19879_()),
				player.f_8906_.f_9742_,
				NetworkDirection.PLAY_TO_CLIENT);

		// Charge-up particles above player
		level.m_8767_(ParticleTypes.f_175830_,
				player.m_20185_(), player.m_20186_() + 3, player.m_20189_(),
				30, 1.0, 0.5, 1.0, 0.15);

		// Find lightning strike position (up to 20 blocks)
		Vec3 eyePos = player.m_146892_();
		// The look vector is normalized so that a scale factor of i puts the point exactly i
		// blocks from the eyes.
		Vec3 lookVec = player.m_20154_().m_82541_();
		// This is the default when the loop finds nothing, so a clear path strikes the point 20
		// blocks ahead.
		Vec3 strikePos = eyePos.m_82549_(lookVec.m_82490_(20));

		// Simple collision check — stop at first entity or block
		for (int i = 2; i <= 20; i += 2) {
			// The ray is sampled at 2, 4, … 20 blocks (ten samples), so objects between samples
			// can be skipped over.
			Vec3 checkPos = eyePos.m_82549_(lookVec.m_82490_(i));
			BlockPos blockPos = BlockPos.m_274446_(checkPos);
			// The block test runs before the entity test at each sample, so a wall wins over a mob
			// standing at the same distance.
			if (!level.m_8055_(blockPos).m_60795_()) {
				strikePos = checkPos;
				break;
			}
			// Check for entities at this point
			AABB checkBox = new AABB(checkPos.m_82492_(2, 2, 2), checkPos.m_82520_(2, 2, 2));
			// The box is 4 blocks wide on each axis around the sample point, which makes entity
			// hits forgiving.
			List<LivingEntity> nearby = level.m_6443_(LivingEntity.class, checkBox,
					e -> e != player && e.m_6084_());
			if (!nearby.isEmpty()) {
				// It takes the first entity the query returns, not the closest one, and strikes at
				// that entity's feet position.
				strikePos = nearby.get(0).m_20182_();
				break;
			}
		}

		// strikePos is reassigned inside the loop, so the lambda needs this effectively-final
		// copy.
		final Vec3 finalStrikePos = strikePos;

		// 0.5 second delay before lightning hits
		JujutsucraftaddonMod.queueServerWork(10, () -> {
			// The bolt fires even if the caster has moved, and it is skipped only when the caster
			// has died during the delay.
			if (!player.m_6084_()) return;

			// Spawn actual lightning bolt
			LightningBolt lightning = EntityType.f_20465_.m_20615_(level);
			// Creation can return null, and the area damage below still runs without the bolt.
			if (lightning != null) {
				lightning.m_6027_(finalStrikePos.f_82479_, finalStrikePos.f_82480_, finalStrikePos.f_82481_);
				lightning.m_20874_(true); // No fire from lightning
				level.m_7967_(lightning);
			}

			// AoE Damage + Paralysis around strike point
			AABB dmgBox = new AABB(finalStrikePos.m_82492_(4, 4, 4), finalStrikePos.m_82520_(4, 4, 4));
			List<LivingEntity> targets = level.m_6443_(LivingEntity.class, dmgBox,
					t -> t != player && t.m_6084_());

			for (LivingEntity target : targets) {
				float _nue_dmg = 22f;
				double _nue_mult = ServerConfigRegistry.getDouble("Damage Multipliers.megumi_shadows");
				// Zero or negative config values keep the base 22. Example: a multiplier of 1.5
				// gives 33.
				if (_nue_mult > 0 && _nue_mult != 1.0) _nue_dmg = (float)(_nue_dmg * _nue_mult);
				// Zeroing this counter lets the hit land even if the target was hurt moments ago,
				// for example by the bolt itself.
				target.f_19802_ = 0;
				// Unlike the shadow and Orochi hits, no entity is passed when this damage source
				// is built.
				target.m_6469_(player.m_269291_().m_269548_(), _nue_dmg);

				// Paralysis — Slowness
				target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 2));

				// Electric sparks on hit
				level.m_8767_(ParticleTypes.f_175830_,
						target.m_20185_(), target.m_20186_() + 1, target.m_20189_(),
						15, 0.3, 0.5, 0.3, 0.2);
			}

			// Explosion particles at strike point
			level.m_8767_(ParticleTypes.f_175830_,
					finalStrikePos.f_82479_, finalStrikePos.f_82480_ + 0.5, finalStrikePos.f_82481_,
					40, 1.5, 0.5, 1.5, 0.3);
			level.m_8767_(ParticleTypes.f_123747_,
					finalStrikePos.f_82479_, finalStrikePos.f_82480_ + 1, finalStrikePos.f_82481_,
					3, 0.1, 0.1, 0.1, 0);

			level.m_6263_(null, finalStrikePos.f_82479_, finalStrikePos.f_82480_, finalStrikePos.f_82481_,
					SoundEvents.f_12090_, SoundSource.PLAYERS, 1.5f, 1.2f);
		});
	}
}
