/*
 * Fires a charged Pulling Garuda strike in a straight line from the caster's eye level, for
 * server-side levels only. executeCharged clamps the charge, derives damage multipliers from the
 * Star Rage amplifier and an overload end tick stored in persistent data, and passes the ability
 * gate. It then summons a short-lived Garuda and, 18 ticks later, damages targets along the path
 * and in a blast at its end. The two damage passes share hitIds, so no target is hit by both.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModSounds;
import com.fensafen.jujutsucraftaddon.network.ExtensionAnimPlayPacket;
import com.fensafen.jujutsucraftaddon.util.AwakeningTargetFilter;
import com.fensafen.jujutsucraftaddon.util.TechniqueVectorHelper;
import com.fensafen.jujutsucraftaddon.util.TsukumoExtensionTechniqueHelper;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class TsukumoPullingGarudaProcedure {
	/**
	 * Uses a fixed charge of 0.35, which falls inside the clamp range and is passed through
	 * unchanged.
	 */
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		executeCharged(world, x, y, z, entity, 0.35);
	}

	public static void executeCharged(LevelAccessor world, double x, double y, double z, Entity entity, double chargeRatio) {
		if (!(entity instanceof LivingEntity caster))
			return;
		if (!(world instanceof Level level) || level.m_5776_())
			return;
		// Clamps the charge to 0.25..1.0, so 0.1 becomes 0.25 and 1.4 becomes 1.0.
		double finalCharge = Math.max(0.25, Math.min(1.0, chargeRatio));

		// Star Rage amplification
		MobEffectInstance srEffect = caster.m_21124_(JujutsucraftModMobEffects.STAR_RAGE.get());
		// Amplifier 0 gives 1.08 and amplifier 4 gives 1.4; amplifier 12 would give 2.04, which is
		// capped to 2.0.
		double srMult = (srEffect != null) ? Math.min(2.0, 1.0 + (srEffect.m_19564_() + 1) * 0.08) : 1.0;

		// Overload temporary boost
		long overloadEnd = caster.getPersistentData().m_128454_("TsukumoOverloadEnd");
		// An end tick more than 7200 ticks in the future is discarded, so the 1.5 boost only
		// applies inside that window.
		if (overloadEnd > level.m_46467_() + 7200L)
			overloadEnd = 0L;
		double overloadDamageMult = (level.m_46467_() < overloadEnd) ? 1.5 : 1.0;

		// These state changes run before tryAbilityCast, so they still apply when the
		// cast is rejected.
		entity.getPersistentData().m_128347_("skill", 0);

		// This removal and the skill reset both happen before the cast check.
		caster.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());

		Vec3 start = new Vec3(x, y + 1.0, z);
		Vec3 look = TechniqueVectorHelper.forward(caster);

		// Cooldown and the next cost argument both scale with charge: 0.35 gives 90+round(14)=104
		// and 100+28=128, while 1.0 gives 130 and 180.
		int cooldown = 90 + (int) Math.round(40.0 * finalCharge);
		if (!TsukumoExtensionTechniqueHelper.tryAbilityCast(world, caster, cooldown, 100.0 + 80.0 * finalCharge, "Pulling Garuda")) {
			return;
		}
		// These self-effects apply only after the cast has been accepted.
		caster.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 24, 1, false, false));
		caster.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 18, 1, false, false));
		caster.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 14, 0, false, false));

		if (caster instanceof ServerPlayer serverPlayer)
			ExtensionAnimPlayPacket.sendToTrackers(serverPlayer, "yuki_pulling_garuda");

		// Spawn Garuda slightly in front of the caster
		if (level instanceof ServerLevel pullLevel) {
			// The Garuda spawns two blocks along the look vector from start, which is one block
			// above the given y.
			Vec3 frontPos = start.m_82549_(look.m_82490_(2.0));
			float yaw = caster.m_146908_();
			Entity bird = JujutsucraftModEntities.GARUDA.get().m_262496_(pullLevel,
					BlockPos.m_274561_(frontPos.f_82479_, frontPos.f_82480_, frontPos.f_82481_),
					MobSpawnType.MOB_SUMMONED);
			if (bird != null) {
				// Turns the bird 180 degrees from the caster's yaw and tags it with the caster's
				// owner UUID and friend_num data.
				bird.m_146922_(yaw + 180.0f);
				bird.m_20242_(true);
				bird.m_20331_(true);
				bird.m_20334_(0.0, 0.02, 0.0);
				bird.getPersistentData().m_128359_("OWNER_UUID", caster.m_20149_());
				bird.getPersistentData().m_128347_("friend_num", caster.getPersistentData().m_128459_("friend_num"));
				bird.getPersistentData().m_128347_("friend_num_worker", caster.getPersistentData().m_128459_("friend_num"));
				bird.getPersistentData().m_128379_("Player", caster instanceof Player);
				bird.getPersistentData().m_128379_("Shikigami", true);
				bird.getPersistentData().m_128347_("skill", 0);
				// Removal falls on the same 18-tick delay as the strike, so the bird exists only
				// through the wind-up.
				JujutsucraftaddonMod.queueServerWork(18, bird::m_146870_);
			}
		}

		level.m_6263_(null, x, y, z, JujutsucraftaddonModSounds.GARUDASTRIKE.get(), SoundSource.PLAYERS, 1.4f, 0.7f);
		level.m_6263_(null, x, y, z, SoundEvents.f_11893_, SoundSource.PLAYERS, 0.8f, 1.0f);

		// Only a ServerLevel can send particles; the particle blocks below are skipped when this
		// is null.
		ServerLevel serverLevel = (level instanceof ServerLevel sl) ? sl : null;
		// Charge 0.35 gives a 25.5-block path and a 2.15-block hit width; charge 1.0 gives 32 and
		// 2.8.
		double pathLength = 22.0 + 10.0 * finalCharge;
		double hitWidth = 1.8 + 1.0 * finalCharge;
		Vec3 pathEnd = start.m_82549_(look.m_82490_(pathLength));
		final DamageSource source = (entity instanceof Player player)
				? level.m_269111_().m_269075_(player)
				: level.m_269111_().m_269333_(caster);

		// The strike uses x, y, z, start and look captured at cast time, so moving during the
		// 18-tick delay does not redirect it.
		JujutsucraftaddonMod.queueServerWork(18, () -> {
			level.m_6263_(null, x, y, z, JujutsucraftaddonModSounds.TSUKUMOPUNCH.get(), SoundSource.PLAYERS, 1.6f, 0.8f);
			level.m_6263_(null, x, y, z, SoundEvents.f_11913_, SoundSource.PLAYERS, 1.2f, 0.5f);
			level.m_6263_(null, x, y, z, SoundEvents.f_11668_, SoundSource.PLAYERS, 0.5f, 1.3f);

			if (serverLevel != null) {
				// t runs from 0 to 23/24, so the last burst lands just short of pathEnd.
				for (int seg = 0; seg < 24; seg++) {
					double t = (double) seg / 24.0;
					double px = start.f_82479_ + look.f_82479_ * t * pathLength;
					double py = start.f_82480_ + look.f_82480_ * t * pathLength;
					double pz = start.f_82481_ + look.f_82481_ * t * pathLength;
					serverLevel.m_8767_(ParticleTypes.f_123813_, px, py, pz, 1, 0.3, 0.3, 0.3, 0.0);
					serverLevel.m_8767_(ParticleTypes.f_123755_, px, py, pz, 5, 0.4, 0.4, 0.4, 0.04);
				}
			}

			// Every entity returned by the path query is recorded, including those later skipped
			// by the width check, so those are also left out of the blast.
			Set<Integer> hitIds = new HashSet<>();
			// The box only roughly covers the diagonal path; distanceToLine below makes the
			// precise width test.
			List<LivingEntity> pathTargets = level.m_6443_(LivingEntity.class,
					new AABB(start, pathEnd).m_82377_(hitWidth, 2.0, hitWidth),
					candidate -> candidate != caster
							&& (!(entity instanceof Player p) || AwakeningTargetFilter.isValidEnemyTarget(p, candidate)));
			for (LivingEntity target : pathTargets) {
				hitIds.add(target.m_19879_());
				double distFromLine = distanceToLine(target.m_20182_(), start, look, pathLength);
				if (distFromLine > hitWidth)
					continue;

				// At charge 0.35 the base is 38.75; with Star Rage amplifier 0 (1.08) and overload
				// (1.5) it becomes about 62.8.
				float damage = (float) ((30.0 + 25.0 * finalCharge) * srMult * overloadDamageMult);
				double mult = GameChangeManager.getDamageMult("tsukumo_charge");
				// A multiplier of zero or below, or exactly 1.0, leaves the damage unchanged.
				if (mult > 0 && mult != 1.0)
					damage = (float) (damage * mult);
				// Clearing this timer lets the hit register even if the target was damaged just
				// before.
				target.f_19802_ = 0;
				TsukumoExtensionTechniqueHelper.trueDamage(target, caster, damage);
				target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 32, 2, false, false));
				target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 24, 1, false, false));
				target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 18, 0, false, false));
				// Pushes the target horizontally away from start, with look as the fallback
				// direction.
				Vec3 pushDir = TechniqueVectorHelper.direction(start, target.m_20182_(), look);
				target.m_20334_(pushDir.f_82479_ * (2.0 + 1.5 * finalCharge), 0.35 + 0.25 * finalCharge,
						pushDir.f_82481_ * (2.0 + 1.5 * finalCharge));
				// Marks the velocity change so it is sent to clients.
				target.f_19864_ = true;
			}

			// Charge 0.35 gives a 4.2-block horizontal radius around pathEnd, with 3 blocks
			// vertically.
			double explosionRadius = 3.5 + 2.0 * finalCharge;
			List<LivingEntity> explosionTargets = level.m_6443_(LivingEntity.class,
					new AABB(pathEnd, pathEnd).m_82377_(explosionRadius, 3.0, explosionRadius),
					candidate -> candidate != caster
							&& !hitIds.contains(candidate.m_19879_())
							&& (!(entity instanceof Player p) || AwakeningTargetFilter.isValidEnemyTarget(p, candidate)));
			for (LivingEntity target : explosionTargets) {
				Vec3 delta = pathEnd.m_82546_(target.m_20182_());
				double distance = Math.max(0.6, delta.m_82553_());
				// delta points from the target toward pathEnd, so the negated push throws targets
				// outward. A target exactly at pathEnd gets -look, which negates to a forward
				// push.
				Vec3 pushDir = TechniqueVectorHelper.normalizeOrFallback(delta, look.m_82490_(-1.0));
				// At charge 0.35 the blast base is 22.9, before the same multipliers as the line
				// hit.
				float damage = (float) ((18.0 + 14.0 * finalCharge) * srMult * overloadDamageMult);
				double mult = GameChangeManager.getDamageMult("tsukumo_charge");
				if (mult > 0 && mult != 1.0)
					damage = (float) (damage * mult);
				target.f_19802_ = 0;
				TsukumoExtensionTechniqueHelper.trueDamage(target, caster, damage);
				target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 24, 1, false, false));
				target.m_20334_(-pushDir.f_82479_ * (1.4 + 1.0 * finalCharge), 0.30 + 0.20 * finalCharge,
						-pushDir.f_82481_ * (1.4 + 1.0 * finalCharge));
				target.f_19864_ = true;
			}

			if (serverLevel != null) {
				SimpleParticleType cursePowerBlue = JujutsucraftaddonModParticleTypes.CURSE_POWER_BLUE_DARK.get();
				int trailSteps = 20;
				for (int i = 0; i < trailSteps; i++) {
					// Divides by trailSteps-1 so t reaches exactly 1.0. The trail uses only look's
					// horizontal parts and arcs up to 0.4 blocks at its middle.
					double t = (double) i / (trailSteps - 1);
					double tx = x + look.f_82479_ * (t * pathLength);
					double ty = y + 1.0 + Math.sin(t * Math.PI) * 0.4;
					double tz = z + look.f_82481_ * (t * pathLength);
					serverLevel.m_8767_(ParticleTypes.f_123810_, tx, ty, tz, 1, 0.04, 0.05, 0.04, 0.03);
					if (i % 3 == 0)
						serverLevel.m_8767_(ParticleTypes.f_123799_, tx, ty, tz, 1, 0.06, 0.06, 0.06, 0.02);
				}
				serverLevel.m_8767_(ParticleTypes.f_123812_, pathEnd.f_82479_, pathEnd.f_82480_, pathEnd.f_82481_, 2, 0.3, 0.2, 0.3, 0.0);
				serverLevel.m_8767_(ParticleTypes.f_123747_, pathEnd.f_82479_, pathEnd.f_82480_ + 0.5, pathEnd.f_82481_, 2, 0.15, 0.15, 0.15, 0.0);
				serverLevel.m_8767_(ParticleTypes.f_123755_, pathEnd.f_82479_, pathEnd.f_82480_ + 0.3, pathEnd.f_82481_, 18, 1.5, 0.4, 1.5, 0.03);
				serverLevel.m_8767_(cursePowerBlue, pathEnd.f_82479_, pathEnd.f_82480_ + 1.0, pathEnd.f_82481_, 14, 0.5, 0.6, 0.5, 0.07);
				// Eight spokes 45 degrees apart, each with four particles 1.4 blocks apart,
				// reaching 5.6 blocks out.
				for (int spoke = 0; spoke < 8; spoke++) {
					double a = Math.PI * 2.0 * spoke / 8.0;
					for (int step = 1; step <= 4; step++) {
						serverLevel.m_8767_(ParticleTypes.f_123810_,
								pathEnd.f_82479_ + Math.cos(a) * step * 1.4,
								pathEnd.f_82480_ + 0.5 + step * 0.1,
								pathEnd.f_82481_ + Math.sin(a) * step * 1.4,
								1, 0.03, 0.04, 0.03, 0.02);
					}
				}
			}
		});
	}

	/**
	 * Distance from a point to a segment: the dot product projects the point onto lineDir, which
	 * is treated as unit length. The projection is clamped to 0..lineLength. For example, a point
	 * 3 blocks ahead and 1 to the side is 1 away, and a point behind start is measured to start.
	 */
	private static double distanceToLine(Vec3 point, Vec3 lineStart, Vec3 lineDir, double lineLength) {
		Vec3 toPoint = point.m_82546_(lineStart);
		double projection = toPoint.f_82479_ * lineDir.f_82479_ + toPoint.f_82480_ * lineDir.f_82480_ + toPoint.f_82481_ * lineDir.f_82481_;
		projection = Math.max(0, Math.min(lineLength, projection));
		Vec3 closest = lineStart.m_82549_(lineDir.m_82490_(projection));
		return point.m_82554_(closest);
	}
}
