/*
 * Performs a charged straight rush. The charge is clamped and scaled by a star-rage multiplier,
 * and the technique helper must accept the cast before cursed energy is spent and the caster is
 * buffed. Living entities near the segment from the caster's chest along its forward vector take
 * damage, debuffs and knockback. Entities near the segment's end that the path missed take a
 * weaker burst. Blocks around the end are broken when a game rule allows it, and particles and
 * sounds mark the launch point, the path and the impact.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModSounds;
import com.fensafen.jujutsucraftaddon.util.JJKURAnimHelper;
import com.fensafen.jujutsucraftaddon.util.TechniqueVectorHelper;
import com.fensafen.jujutsucraftaddon.util.TsukumoExtensionTechniqueHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/** 「ガルーダ強打」— 砲弾のように猛烈な直線突進、進路上の敵を巻き込んで巨大な衝突爆発。 */
public class TsukumoGarudaCannonballProcedure {
	/**
	 * Fixed-charge entry point. The value 0.4 lies inside the clamp, so every charge-based value
	 * below uses 0.4; for example, the path is 18 + 10 × 0.4 = 22 blocks long.
	 */
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		executeCharged(world, x, y, z, entity, 0.4);
	}

	public static void executeCharged(LevelAccessor world, double x, double y, double z, Entity entity, double chargeRatio) {
		// Nothing happens unless the caster is a LivingEntity, the world is a Level and the level
		// check is false.
		if (!(entity instanceof LivingEntity caster) || !(world instanceof Level level) || level.m_5776_())
			return;

		// Clamps the charge to [0.25, 1.0]: 0.1 becomes 0.25, 1.5 becomes 1.0, and 0.4 stays 0.4.
		double charge = Math.max(0.25, Math.min(1.0, chargeRatio));
		MobEffectInstance starRage = caster.m_21124_(JujutsucraftModMobEffects.STAR_RAGE.get());
		// Without STAR_RAGE the multiplier is 1.0. Otherwise it adds 0.08 per amplifier level plus
		// one, capped at 2.0: amplifier 0 gives 1.08, 11 gives 1.96, and 12 would give 2.04 but is
		// capped at 2.0.
		double awakening = starRage != null ? Math.min(2.0, 1.0 + (starRage.m_19564_() + 1) * 0.08) : 1.0;

		entity.getPersistentData().m_128347_("skill", 0.0);
		caster.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());

		Vec3 start = new Vec3(x, y + 1.0, z);
		Vec3 look = TechniqueVectorHelper.forward(caster);

		// The skill reset and the CURSED_TECHNIQUE removal above are already applied when this check
		// fails and the method returns, but no CE is spent, no buff is given and nothing is hit.
		if (!TsukumoExtensionTechniqueHelper.beginTechnique(world, caster, 160 + (int) Math.round(60.0 * charge), 32 + (int) Math.round(12.0 * charge), "Garuda Cannonball"))
			return;

		// The cursed-energy cost grows with charge: 180 at charge 0.4 and 240 at full charge. The
		// begin call's two numeric arguments also scale with charge and are rounded: 184 and 37 at
		// charge 0.4.
		TsukumoExtensionTechniqueHelper.consumeCE(caster, 140.0 + 100.0 * charge);
		caster.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 20, 1, false, false));
		caster.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 16, 1, false, false));
		caster.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 12, 0, false, false));
		caster.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 12, 0, false, false));
		JJKURAnimHelper.playAnimation(world, caster, 1706.0);

		// ---- 大砲発射音 ----
		level.m_6263_(null, x, y, z, JujutsucraftaddonModSounds.GARUDASTRIKE.get(), SoundSource.PLAYERS, 1.8f, 0.65f);
		level.m_6263_(null, x, y, z, JujutsucraftaddonModSounds.TSUKUMOPUNCH.get(), SoundSource.PLAYERS, 1.4f, 0.75f);
		level.m_6263_(null, x, y, z, SoundEvents.f_11893_, SoundSource.PLAYERS, 0.8f, 0.9f);
		level.m_6263_(null, x, y, z, SoundEvents.f_11668_, SoundSource.PLAYERS, 0.5f, 1.2f);
		level.m_6263_(null, x, y, z, SoundEvents.f_12057_, SoundSource.PLAYERS, 0.9f, 0.6f);

		// This sound is looked up by id at cast time and is played only when the registry returns
		// a value.
		SoundEvent thunder = ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("jujutsucraft", "electric_shock"));
		if (thunder != null)
			level.m_6263_(null, x, y, z, thunder, SoundSource.PLAYERS, 1.6f, 0.7f);

		// ---- 猛烈な直線突進ダメージ ----
		double pathLength = 18.0 + 10.0 * charge;
		// At charge 0.4 the path is 22 blocks long and 2.48 blocks wide. At full charge it is 28
		// long and 3.2 wide.
		double pathWidth = 2.0 + 1.2 * charge;
		Vec3 pathEnd = start.m_82549_(look.m_82490_(pathLength));

		// When the caster is a Player the damage source is tied to that player; for any other
		// caster it is tied to the caster as a mob.
		DamageSource ds = entity instanceof Player p
			? level.m_269111_().m_269075_(p)
			: level.m_269111_().m_269333_(caster);

		// 進路上の敵に猛烈ダメージ
		Set<Integer> hitIds = new HashSet<>();
		// The box is a coarse pre-filter: it spans start to end, padded by the path width sideways
		// and 2 blocks vertically. The exact segment-distance test in the loop then decides each
		// hit.
		AABB pathAABB = new AABB(start, pathEnd).m_82377_(pathWidth, 2.0, pathWidth);
		List<LivingEntity> pathTargets = level.m_6443_(LivingEntity.class, pathAABB,
			e -> e != caster);

		// Only entities that pass the width test are recorded in hitIds, so one skipped by that
		// test can still be caught by the end-point burst.
		for (LivingEntity target : pathTargets) {
			double dist = distanceToLine(target.m_20182_(), start, look, pathLength);
			if (dist > pathWidth)
				continue;
			hitIds.add(target.m_19879_());

			// 中心ほど強い猛烈ダメージ
			float dmg;
			// Two damage tiers split at 40% of the width. At charge 0.4 (width 2.48) a target
			// closer than 0.992 takes 34 × awakening, and any other target takes 18.8 × awakening.
			if (dist < pathWidth * 0.4)
				dmg = (float) ((26.0 + 20.0 * charge) * awakening);
			else
				dmg = (float) ((14.0 + 12.0 * charge) * awakening);

			double multPath = ServerConfigRegistry.getDouble("Damage Multipliers.tsukumo_charge");
			// The configured multiplier applies only when it is positive and not 1.0, so a value
			// of 0 or below leaves the damage unchanged.
			if (multPath > 0 && multPath != 1.0) dmg = (float) (dmg * multPath);
			target.f_19802_ = 0;
			target.m_6469_(ds, dmg);
			target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 2, false, false));
			target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 22, 1, false, false));
			target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 16, 0, false, false));
			Vec3 pushDir = TechniqueVectorHelper.direction(start, target.m_20182_(), look);
			// Horizontal knockback follows the helper's direction from the start to the target,
			// scaled by 1.8 + 1.5 × charge, with a fixed upward part of 0.35 + 0.25 × charge; at
			// charge 0.4 these are 2.4 and 0.45.
			target.m_20334_(pushDir.f_82479_ * (1.8 + 1.5 * charge), 0.35 + 0.25 * charge, pushDir.f_82481_ * (1.8 + 1.5 * charge));
			target.f_19864_ = true;
		}

		// ---- 終点での巨大衝突爆発 ----
		double burstRadius = 4.0 + 2.5 * charge;
		// Entities already hit on the path are excluded, so no target takes both path and burst
		// damage in one cast.
		List<LivingEntity> burstTargets = level.m_6443_(LivingEntity.class,
			new AABB(pathEnd, pathEnd).m_82377_(burstRadius, 3.0, burstRadius),
			e -> e != caster && !hitIds.contains(e.m_19879_()));

		// The burst uses its own two tiers, split at half the burst radius. At charge 0.4 the
		// radius is 5, so a target closer than 2.5 takes 26.4 × awakening and the rest take 16 ×
		// awakening, before the same config multiplier.
		for (LivingEntity target : burstTargets) {
			Vec3 fromCenter = pathEnd.m_82546_(target.m_20182_());
			double dist = Math.max(0.6, fromCenter.m_82553_());
			Vec3 push = TechniqueVectorHelper.normalizeOrFallback(fromCenter, look.m_82490_(-1.0));
			float dmg;
			if (dist < burstRadius * 0.5)
				dmg = (float) ((20.0 + 16.0 * charge) * awakening);
			else
				dmg = (float) ((12.0 + 10.0 * charge) * awakening);
			double multExp = ServerConfigRegistry.getDouble("Damage Multipliers.tsukumo_charge");
			if (multExp > 0 && multExp != 1.0) dmg = (float) (dmg * multExp);
			target.f_19802_ = 0;
			target.m_6469_(ds, dmg);
			target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 24, 1, false, false));
			target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 18, 0, false, false));
			// fromCenter points from the target toward the centre, so the negated vector pushes
			// targets outward. The fallback passed to the helper is the reversed look, which after
			// negation points along look.
			target.m_20334_(-push.f_82479_ * (1.5 + 1.0 * charge), 0.3 + 0.2 * charge, -push.f_82481_ * (1.5 + 1.0 * charge));
			target.f_19864_ = true;
		}

		// ---- 終点地形破壊 ----
		if (world instanceof ServerLevel sl && level.m_46469_().m_46207_(GameRules.f_46132_)) {
			// The radius is 3 at charge 0.4, since (int) 0.8 is 0, and 5 at full charge. Columns
			// outside that circle are skipped, and each kept column breaks three layers from one
			// below to one above the end block.
			int breakRadius = 3 + (int) (charge * 2.0);
			for (int dx = -breakRadius; dx <= breakRadius; dx++) {
				for (int dz = -breakRadius; dz <= breakRadius; dz++) {
					if (dx * dx + dz * dz > breakRadius * breakRadius) continue;
					for (int dy = -1; dy <= 1; dy++) {
						// The coordinates are floored, so the break centre is the block that
						// contains pathEnd on negative coordinates as well.
						BlockPos pos = new BlockPos((int) Math.floor(pathEnd.f_82479_) + dx, (int) Math.floor(pathEnd.f_82480_) + dy, (int) Math.floor(pathEnd.f_82481_) + dz);
						BlockState state = level.m_8055_(pos);
						float hardness = state.m_60800_(level, pos);
						// Air is skipped, as is any block whose hardness is negative or 50 and
						// above, so only blocks below that hardness are destroyed.
						if (!state.m_60795_() && hardness >= 0f && hardness < 50f)
							level.m_46961_(pos, true);
					}
				}
			}
		}

		// ---- 大迫力パーティクル ----
		if (world instanceof ServerLevel sl) {
			SimpleParticleType blueFlame = JujutsucraftaddonModParticleTypes.CURSE_POWER_BLUE_DARK.get();

			// 発射地点 — ガルーダの翼
			Vec3 right = new Vec3(-look.f_82481_, 0, look.f_82479_);
			// Eight points per side form two wings. t runs from 0 to 1, so the sideways spread
			// shrinks from 3 to 0 and the height falls from y + 1.8 to y + 0.8. right is look
			// turned a quarter in the horizontal plane.
			for (int wing = 0; wing < 8; wing++) {
				double t = wing / 7.0;
				double spread = (1.0 - t) * 3.0;
				sl.m_8767_(ParticleTypes.f_123810_,
					x - right.f_82479_ * spread, y + 0.8 + (1.0 - t) * 1.0, z - right.f_82481_ * spread,
					1, 0.03, 0.04, 0.03, 0.02);
				sl.m_8767_(ParticleTypes.f_123810_,
					x + right.f_82479_ * spread, y + 0.8 + (1.0 - t) * 1.0, z + right.f_82481_ * spread,
					1, 0.03, 0.04, 0.03, 0.02);
			}
			// 発射口
			sl.m_8767_(ParticleTypes.f_123747_,
				x + look.f_82479_ * 1.5, y + 1.0, z + look.f_82481_ * 1.5,
				2, 0.08, 0.08, 0.08, 0.0);
			sl.m_8767_(blueFlame, x, y + 1.0, z, 8, 0.3, 0.35, 0.3, 0.05);
			for (int i = 0; i < 10; i++) {
				double a = 2.0 * Math.PI * i / 10;
				sl.m_8767_(ParticleTypes.f_123745_, x + Math.cos(a) * 0.8, y + 0.6, z + Math.sin(a) * 0.8,
					1, 0.03, 0.08, 0.03, 0.025);
			}

			// 突進軌道 — 圧倒的存在感
			int trailSteps = 24 + (int) (charge * 12);
			// t reaches exactly 1 on the last step, so the trail ends at the path length: 28 steps
			// at charge 0.4. It uses only the x and z of look and adds a sine arc of at most 0.4
			// above y + 1.
			for (int i = 0; i < trailSteps; i++) {
				double t = (double) i / (trailSteps - 1);
				double px = x + look.f_82479_ * (t * pathLength);
				double py = y + 1.0 + Math.sin(t * Math.PI) * 0.4;
				double pz = z + look.f_82481_ * (t * pathLength);

				// ガルーダの翼の軌道
				sl.m_8767_(ParticleTypes.f_123810_, px, py, pz, 1, 0.04, 0.05, 0.04, 0.03);
				// Effects are layered by step index: a spiral on every 2nd step, a ground puff on
				// every 3rd, and a six-point ring of radius 1.2 on every 6th step except step 0.
				if (i % 2 == 0) {
					// 渦巻く雷撃
					double spiralA = t * Math.PI * 8;
					double spiralR = 0.5 + (1.0 - t) * 0.3;
					sl.m_8767_(ParticleTypes.f_123799_,
						px + Math.cos(spiralA) * spiralR, py + Math.sin(spiralA) * spiralR * 0.5,
						pz + Math.sin(spiralA) * spiralR, 1, 0.03, 0.04, 0.03, 0.01);
				}
				if (i % 3 == 0) {
					sl.m_8767_(ParticleTypes.f_123796_, px, y + 0.3, pz, 1, 0.08, 0.04, 0.08, 0.0);
				}
				if (i % 6 == 0 && i > 0) {
					for (int r = 0; r < 6; r++) {
						double ra = 2.0 * Math.PI * r / 6;
						sl.m_8767_(ParticleTypes.f_123797_,
							px + Math.cos(ra) * 1.2, py, pz + Math.sin(ra) * 1.2,
							1, 0.04, 0.05, 0.04, 0.04);
					}
				}
			}

			// 衝突爆発 — 圧倒的な破壊
			sl.m_8767_(ParticleTypes.f_123812_, pathEnd.f_82479_, pathEnd.f_82480_, pathEnd.f_82481_, 3, 0.3, 0.2, 0.3, 0.0);
			sl.m_8767_(ParticleTypes.f_123747_, pathEnd.f_82479_, pathEnd.f_82480_ + 0.5, pathEnd.f_82481_, 3, 0.15, 0.15, 0.15, 0.0);
			sl.m_8767_(ParticleTypes.f_123755_, pathEnd.f_82479_, pathEnd.f_82480_ + 0.3, pathEnd.f_82481_, 25, 2.0, 0.5, 2.0, 0.03);

			// 爆発リング
			double[] rings = {3.0, 5.0, 7.0, 9.0};
			int[] ringPts = {12, 18, 24, 30};
			// Four rings widen from radius 3 to 9 with 12 to 30 points each, and each ring sits
			// 0.15 higher than the one before it.
			for (int ring = 0; ring < rings.length; ring++) {
				for (int i = 0; i < ringPts[ring]; i++) {
					double a = 2.0 * Math.PI * i / ringPts[ring];
					sl.m_8767_(ParticleTypes.f_123799_,
						pathEnd.f_82479_ + Math.cos(a) * rings[ring], pathEnd.f_82480_ + 0.3 + ring * 0.15, pathEnd.f_82481_ + Math.sin(a) * rings[ring],
						1, 0.04, 0.06, 0.04, 0.02);
				}
			}

			// ガルーダの翼の広がり
			for (int w = 0; w < 8; w++) {
				double a = 2.0 * Math.PI * w / 8;
				// Eight rays of five points each, spaced 1.5 apart, reach 7.5 blocks from the end
				// point and rise 0.1 per step.
				for (int s = 1; s <= 5; s++) {
					double wingX = pathEnd.f_82479_ + Math.cos(a) * s * 1.5;
					double wingZ = pathEnd.f_82481_ + Math.sin(a) * s * 1.5;
					double wingY = pathEnd.f_82480_ + 0.5 + s * 0.1;
					sl.m_8767_(ParticleTypes.f_123810_, wingX, wingY, wingZ, 1, 0.03, 0.04, 0.03, 0.02);
				}
			}

			sl.m_8767_(blueFlame, pathEnd.f_82479_, pathEnd.f_82480_ + 1.0, pathEnd.f_82481_, 16, 0.6, 0.7, 0.6, 0.08);
			for (int i = 0; i < 12; i++) {
				double angle = 2.0 * Math.PI * i / 12;
				sl.m_8767_(ParticleTypes.f_123745_, pathEnd.f_82479_ + Math.cos(angle) * 2.0, pathEnd.f_82480_ + 0.4, pathEnd.f_82481_ + Math.sin(angle) * 2.0, 1, 0.04, 0.1, 0.04, 0.03);
			}

			// 衝突音
			level.m_6263_(null, pathEnd.f_82479_, pathEnd.f_82480_, pathEnd.f_82481_, SoundEvents.f_11913_, SoundSource.PLAYERS, 1.5f, 0.6f);
			level.m_6263_(null, pathEnd.f_82479_, pathEnd.f_82480_, pathEnd.f_82481_, JujutsucraftaddonModSounds.INFINITEMASS.get(), SoundSource.PLAYERS, 1.2f, 0.5f);
		}
	}

	/** 点と直線（有限長）の最短距離 */
	private static double distanceToLine(Vec3 point, Vec3 lineStart, Vec3 lineDir, double lineLength) {
		Vec3 toPoint = point.m_82546_(lineStart);
		double proj = toPoint.f_82479_ * lineDir.f_82479_ + toPoint.f_82480_ * lineDir.f_82480_ + toPoint.f_82481_ * lineDir.f_82481_;
		// The projection is clamped to [0, lineLength], so points behind the start are measured to
		// the start and points past the end are measured to the end. With a unit direction, a
		// point 3 along the line and 1 to the side is at distance 1.
		proj = Math.max(0, Math.min(lineLength, proj));
		Vec3 closest = lineStart.m_82549_(lineDir.m_82490_(proj));
		return point.m_82554_(closest);
	}
}
