/*
 * Runs a charged dash-punch for a server player. The player is slowed and a charge animation is
 * sent, and six particle bursts are scheduled across the charge. After the charge delay, the
 * player is launched along their look direction, and nearby valid enemies are damaged and knocked
 * back. All delayed work goes through JujutsucraftaddonMod.queueServerWork, and each task first
 * checks that the player is still alive.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.ExtensionAnimPlayPacket;
import com.fensafen.jujutsucraftaddon.util.AwakeningTargetFilter;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

// ─── Yuji_SoulStrike (주먹 후려치기) ───
// 6단계 차징 후 빠르게 전방으로 대쉬하며 주변 적을 주먹으로 후려침.
public class YujiSoulStrikeProcedure {
	public static void execute(ServerPlayer player) {
		if (player == null) return;
		if (!(player.m_9236_() instanceof ServerLevel level)) return;

		ExtensionAnimPlayPacket.sendToTrackers(player, "yuji_soul_strike_charge");

		// 30틱 차징 — GameChangeManager 배율 적용
		int totalChargeTicks = Math.max(1, Math.round(30f * GameChangeManager.getChargeTimeMult("yuji_soul_strike")));
		// Division floors, so with 30 ticks each step is 5 and bursts fire at ticks 0 to 25; with
		// 3 ticks the step clamps to 1, so bursts at ticks 4 and 5 come after the release at tick
		// 3.
		int stepTicks = Math.max(1, totalChargeTicks / 6);

		// 차징 중 구속 효과
		player.m_7292_(new MobEffectInstance(
				MobEffects.f_19597_, totalChargeTicks, 1, false, false));

		// 차징 파티클
		for (int step = 0; step < 6; step++) {
			final int currentStep = step;
			JujutsucraftaddonMod.queueServerWork(currentStep * stepTicks, () -> {
				if (!player.m_6084_()) return;
				Vec3 look = player.m_20154_();
				Vec3 stance = player.m_20182_().m_82549_(look.m_82490_(0.8)).m_82520_(0.0, 1.2, 0.0);
				level.m_8767_(ParticleTypes.f_123744_, stance.f_82479_, stance.f_82480_, stance.f_82481_,
						6, 0.15, 0.15, 0.15, 0.02);
			});
		}

		// 차징 후 대쉬 + 타격
		JujutsucraftaddonMod.queueServerWork(totalChargeTicks, () -> {
			if (!player.m_6084_()) return;

			ExtensionAnimPlayPacket.sendToTrackers(player, "yuji_soul_strike_release");

			Vec3 look = player.m_20154_();
			Vec3 dashVel = look.m_82541_().m_82542_(1.8, 1.8, 1.8);
			player.m_20256_(dashVel);
			// Marking the player as hurt makes the server send the new velocity to the client.
			player.f_19864_ = true;

			// 타격: 주변 3블록 범위의 적
			AABB hitBox = player.m_20191_().m_82400_(3.0);
			// Setting velocity does not move the player this tick, so the box is still around the
			// starting position when targets are gathered.
			List<LivingEntity> targets = level.m_6443_(LivingEntity.class, hitBox,
					e -> e != player && e.m_6084_() && AwakeningTargetFilter.isValidEnemyTarget(player, e));
			for (LivingEntity target : targets) {
				// Clearing the invulnerability timer lets the hit land even if the target was
				// damaged moments ago.
				target.f_19802_ = 0;
				float dmg = 25.0f;
				dmg *= GameChangeManager.getDamageMult("yuji_soul_strike");
				target.m_6469_(player.m_269291_().m_269075_(player), dmg);
				// Knockback reuses the release-time look: 1.6 times the unit vector plus 0.4
				// upward, e.g. looking level gives 1.6 horizontal and 0.4 vertical speed.
				Vec3 kb = look.m_82541_().m_82542_(1.6, 1.6, 1.6).m_82520_(0, 0.4, 0);
				target.m_20256_(kb);
				target.f_19864_ = true;
				level.m_8767_(ParticleTypes.f_123797_,
						target.m_20185_(), target.m_20186_() + 1, target.m_20189_(),
						12, 0.4, 0.4, 0.4, 0.1);
			}

			// 분쇄 임팩트 파티클
			Vec3 impactPos = player.m_20182_().m_82520_(look.f_82479_ * 1.5, 1.0, look.f_82481_ * 1.5);
			// Only the look's x and z are scaled by 1.5, with a fixed 1 block up, so a steep pitch
			// pulls the impact point closer to the player.
			level.m_8767_(ParticleTypes.f_123813_, impactPos.f_82479_, impactPos.f_82480_, impactPos.f_82481_,
					5, 0.4, 0.2, 0.4, 0.0);
			level.m_8767_(ParticleTypes.f_123812_, impactPos.f_82479_, impactPos.f_82480_, impactPos.f_82481_,
					1, 0.1, 0.1, 0.1, 0);
			level.m_8767_(ParticleTypes.f_123797_, impactPos.f_82479_, impactPos.f_82480_, impactPos.f_82481_,
					20, 0.6, 0.4, 0.6, 0.12);
		});
	}
}
