package com.fensafen.jujutsucraftaddon.util;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModSounds;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.jujutsucraft.entity.EntityProjectionSorceryEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class ProjectionSorceryHelper {

	private static void tickBarrageLandingFx(LivingEntity target) {
		long expiry = target.getPersistentData().m_128454_("JJKU_BarrageLandingFxExpiry");
		// An expiry of zero or less means no landing effect is pending.
		if (expiry <= 0L || target.m_9236_().m_5776_()) {
			return;
		}
		// Dead targets or expired windows drop the key without any effect.
		if (!target.m_6084_() || target.m_9236_().m_46467_() > expiry) {
			target.getPersistentData().m_128473_("JJKU_BarrageLandingFxExpiry");
			return;
		}
		// wait until the target touches the ground
		if (!target.m_20096_()) {
			return;
		}
		if (target.m_9236_() instanceof ServerLevel level) {
			level.m_8767_((SimpleParticleType) JujutsucraftaddonModParticleTypes.SMOKE_WHITE.get(),
					target.m_20185_(), target.m_20186_() + 0.08, target.m_20189_(), 24, 0.7, 0.16, 0.7, 0.025);
			level.m_5594_(null, target.m_20183_(), (SoundEvent) JujutsucraftaddonModSounds.TSUKUMOGROUND.get(),
					SoundSource.PLAYERS, 0.9F, 0.8F);
		}
		// Removed after playing, so each pending landing plays at most once.
		target.getPersistentData().m_128473_("JJKU_BarrageLandingFxExpiry");
	}

	public static boolean startLimitlessAcceleration(LevelAccessor world, LivingEntity user) {
		if (world instanceof ServerLevel serverLevel) {
			if (!user.m_9236_().m_5776_()) {
				limitlessDenied(user, "Limitless Acceleration is work in progress and currently disabled.");
			}
		}
		// Always returns false; the only effect is the denial message.
		return false;
	}

	public static boolean isLimitlessAccelerationActive(Entity entity) {
		// Active means a positive remaining tick count.
		return entity != null && entity.getPersistentData().m_128451_("JJKU_ProjectionMaxTicks") > 0;
	}

	public static boolean isProjectionVisualClone(Entity entity) {
		return entity instanceof EntityProjectionSorceryEntity && entity.getPersistentData().m_128471_("JJKU_LimitlessAccelerationClone");
	}

	public static boolean isLimitlessAccelerationClone(Entity entity) {
		return isProjectionVisualClone(entity) && hasClonePurpose(entity, "limitless");
	}

	public static float getLimitlessAccelerationMeleeMultiplier(LivingEntity user) {
		if (!isLimitlessAccelerationActive(user)) {
			return 1.0F;
		}
		// Takes the larger of the stored per-tick displacement and the current motion, so a hit
		// still scores if either one lags.
		double storedSpeed = user.getPersistentData().m_128459_("JJKU_ProjectionMaxCurrentSpeed");
		Vec3 motion = user.m_20184_();
		double motionSpeed = Math.sqrt(motion.f_82479_ * motion.f_82479_ + motion.f_82481_ * motion.f_82481_);
		double factor = limitlessValue("naoya.limitless.melee_damage_speed_factor", 2.0, 0.0);
		double cap = limitlessValue("naoya.limitless.melee_damage_bonus_cap", 1.5, 0.0);
		// With the default factor 2.0, cap 1.5 and a multiplier of 1, a speed of 0.5 gives a bonus
		// of 1.0 (x2.0 damage), while a speed of 1.0 gives 2.0, capped to 1.5 (x2.5). The bonus is
		// floored at zero, so the result never drops below 1.0.
		double bonus = Math.min(cap, Math.max(storedSpeed, motionSpeed) * factor * GameChangeManager.getDamageMult("naoya_limitless_acceleration"));
		return (float) (1.0 + Math.max(0.0, bonus));
	}

	public static void stopLimitlessAcceleration(Entity entity) {
		if (entity == null) {
			return;
		}
		// Read before the counter is zeroed below, since activity is judged from that counter; the
		// closing puff only plays if a run was really going.
		boolean wasRunning = isLimitlessAccelerationActive(entity);
		// Zeroing the tick counter is what makes isLimitlessAccelerationActive report false from
		// here on.
		entity.getPersistentData().m_128405_("JJKU_ProjectionMaxTicks", 0);
		entity.getPersistentData().m_128405_("JJKU_ProjectionMaxRunTime", 0);
		entity.getPersistentData().m_128347_("JJKU_ProjectionMaxCurrentSpeed", 0.0);
		entity.getPersistentData().m_128473_("JJKU_ProjectionMaxPendingCooldown");
		entity.getPersistentData().m_128473_("JJKU_ProjectionMaxLastTrailCloneSpawn");
		entity.getPersistentData().m_128473_("JJKU_ProjectionMaxRammed");
		entity.getPersistentData().m_128473_("JJKU_ProjectionMaxCeCost");
		entity.getPersistentData().m_128473_("JJKU_ProjectionMaxCooldown");
		entity.getPersistentData().m_128473_("JJKU_ProjectionMaxSpeed");
		entity.getPersistentData().m_128473_("JJKU_ProjectionMaxX");
		entity.getPersistentData().m_128473_("JJKU_ProjectionMaxZ");
		entity.getPersistentData().m_128473_("JJKU_ProjectionMaxTarget");
		entity.getPersistentData().m_128473_("JJKU_ProjectionMaxPhase");
		entity.getPersistentData().m_128473_("JJKU_ProjectionMaxAngle");
		if (entity instanceof LivingEntity living) {
			removeProjectionAnimation(living, 0);
			removeLimitlessSpeedModifier(living);
			cleanupProjectionClones(living, "limitless");
			cleanupProjectionClones(living, "limitless_trail");
		}
		if (wasRunning && entity.m_9236_() instanceof ServerLevel serverLevel) {
			serverLevel.m_8767_(nn(ParticleTypes.f_123796_), entity.m_20185_(), entity.m_20186_() + 0.1, entity.m_20189_(), 8, 0.35, 0.08, 0.35, 0.02);
		}
	}

	public static void onLimitlessAccelerationDimensionChanged(LivingEntity user) {
		if (user.m_9236_().m_5776_()) {
			return;
		}
		if (isLimitlessAccelerationActive(user)) {
			stopLimitlessAcceleration(user);
		}
		discardBackPushFramesTargeting(user);
		clearBackPushPendingKnockback(user, "");
		clearFramed(user);
		stopProjectionActions(user);
		cleanupProjectionClones(user);
	}

	public static void onProjectionEntityDeath(LivingEntity living) {
		if (living.m_9236_().m_5776_()) {
			return;
		}
		discardBackPushFramesTargeting(living);
		clearFramed(living);
		if (isLimitlessAccelerationActive(living)) {
			stopLimitlessAcceleration(living);
		}
		clearBackPushPendingKnockback(living, "");
		stopProjectionActions(living);
		cleanupProjectionClones(living);
		// Cleared so no landing effect stays pending on a dead entity.
		living.getPersistentData().m_128473_("JJKU_BarrageLandingFxExpiry");
	}

	public static void tickProjectionClone(LivingEntity living) {
		if (!isProjectionVisualClone(living)) {
			return;
		}
		if (living.m_9236_().m_5776_()) {
			return;
		}
		// Reasserted every tick, with motion zeroed, so the clone stays where it was placed.
		living.f_19794_ = true;
		living.m_20242_(true);
		living.m_20331_(true);
		living.m_20256_(Vec3.f_82478_);
		if (hasClonePurpose(living, "limitless") || hasClonePurpose(living, "limitless_trail")) {
			living.m_6858_(true);
		}
		living.getPersistentData().m_128347_("cnt1", 0.0);
		living.getPersistentData().m_128347_("cnt2", 1.0);
		living.getPersistentData().m_128347_("cnt5", 1000000.0);
		long expires = living.getPersistentData().m_128454_("JJKU_LimitlessAccelerationExpire");
		LivingEntity owner = resolveOwner(living.m_9236_(), safeString(living.getPersistentData().m_128461_("JJKU_LimitlessAccelerationOwner")));
		// A clone survives only while its expiry lies ahead and its owner is alive in the same
		// level with an infused domain. The owner's phase for each purpose the clone carries must
		// also still be running. Limitless and trail clones also need the owner to still be
		// accelerating.
		boolean ownerStillReady = expires > living.m_9236_().m_46467_()
				&& owner != null && owner.m_6084_() && owner.m_9236_() == living.m_9236_()
				&& isInfusedDomain(owner)
				&& ((!isLimitlessAccelerationClone(living) && !hasClonePurpose(living, "limitless_trail")) || isLimitlessAccelerationActive(owner))
				&& (!hasClonePurpose(living, "barrage") || owner.getPersistentData().m_128451_("JJKU_BarrageTick") > 0)
				&& (!hasClonePurpose(living, "frame_dash") || isFrameDashChargeActive(owner))
				&& (!hasClonePurpose(living, "frame_impact") || owner.getPersistentData().m_128451_("JJKU_FrameImpactSequenceTicks") > 0)
				&& (!hasClonePurpose(living, "back_push") || owner.getPersistentData().m_128451_("JJKU_BackPushPhase") > 0);
		if (!ownerStillReady) {
			discardProjectionClone(living);
			return;
		}
		if (hasClonePurpose(living, "barrage")) {
			LivingEntity target = resolveOwner(owner.m_9236_(), safeString(owner.getPersistentData().m_128461_("JJKU_BarrageTarget")));
			if (target != null && target.m_9236_() == living.m_9236_()) {
				// Negative slot values are treated as slot 0.
				int cloneIndex = Math.max(0, living.getPersistentData().m_128451_("JJKU_LimitlessAccelerationSlot"));
				moveBarrageClone(living, owner.m_20148_(), cloneIndex, target, living.m_9236_().m_46467_());
			}
		}
	}

	public static void onProjectionMeleeHit(LevelAccessor world, Entity targetEntity, Entity sourceEntity) {
		if (!(sourceEntity instanceof LivingEntity user) || !(targetEntity instanceof LivingEntity target)) {
			return;
		}
		if (!isProjectionUser(user)) {
			return;
		}
		boolean infusedDomain = user.getCapability(nn(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY),
				null).orElse(new JujutsucraftaddonModVariables.PlayerVariables()).InfusedDomain;
		if (!infusedDomain) {
			return;
		}
		long now = user.m_9236_().m_46467_();
		// At most one frame stack per 8 ticks. A hit inside that window neither grants a stack nor
		// moves the timestamp.
		if (now - user.getPersistentData().m_128454_("JJKU_ProjectionLastHitStack") >= 8L) {
			user.getPersistentData().m_128356_("JJKU_ProjectionLastHitStack", now);
			grantFrameStack(user);
		}
		// Only framed targets that are not rooted, and not the user's current barrage target, are
		// nudged along the user's look (0.35 sideways, 0.12 up).
		if (isFramed(target) && !isFrameRooted(target) && !isActiveBarrageTarget(user, target)) {
			Vec3 look = horizontalLook(user);
			target.m_5997_(look.f_82479_ * 0.35, 0.12, look.f_82481_ * 0.35);
			target.f_19864_ = true;
		}
		if (world instanceof ServerLevel sl) {
			sl.m_8767_(nn(ParticleTypes.f_123810_), target.m_20185_(), target.m_20186_() + 1.0,
					target.m_20189_(), 4, 0.15, 0.2, 0.15, 0.0);
			sl.m_8767_(nn(ParticleTypes.f_175830_), target.m_20185_(), target.m_20186_() + 0.9,
					target.m_20189_(), 3, 0.1, 0.1, 0.1, 0.02);
		}
	}

	private static void tickMaximumTechnique(LivingEntity user) {
		int ticks = user.getPersistentData().m_128451_("JJKU_ProjectionMaxTicks");
		if (ticks <= 0 || user.m_9236_().m_5776_()) {
			return;
		}
		if (!user.m_6084_() || !isProjectionUser(user) || !isInfusedDomain(user)) {
			stopLimitlessAcceleration(user);
			return;
		}
		MobEffectInstance runningAnimation = user.m_21124_(nn(JujutsucraftaddonModMobEffects.PROJECTION_ANIM.get()));
		if (runningAnimation == null || runningAnimation.m_19564_() != 0 || runningAnimation.m_19557_() <= 1) {
			playProjectionAnimation(user.m_9236_(), user, 12, 0);
		}
		unstickLimitlessRunner(user);
		long now = user.m_9236_().m_46467_();
		double previousX = user.getPersistentData().m_128459_("JJKU_ProjectionMaxPreviousX");
		double previousZ = user.getPersistentData().m_128459_("JJKU_ProjectionMaxPreviousZ");
		Vec3 previousPosition = nn(new Vec3(previousX, user.m_20186_(), previousZ));
		double dx = user.m_20185_() - previousX;
		double dz = user.m_20189_() - previousZ;
		double currentSpeed = Math.sqrt(dx * dx + dz * dz);
		user.getPersistentData().m_128347_("JJKU_ProjectionMaxPreviousX", user.m_20185_());
		user.getPersistentData().m_128347_("JJKU_ProjectionMaxPreviousZ", user.m_20189_());
		user.getPersistentData().m_128347_("JJKU_ProjectionMaxCurrentSpeed", currentSpeed);
		int progressMax = limitlessInt("naoya.limitless.run_progress_max", 160, 1);
		// The stored value is clamped again in case the configured maximum was lowered mid-run.
		int progress = Mth.m_14045_(user.getPersistentData().m_128451_("JJKU_ProjectionMaxRunTime"), 0, progressMax);
		double movementThreshold = limitlessValue("naoya.limitless.movement_threshold", 0.015, 0.001);
		// Progress gains 1 per moving tick and loses 6 per still tick by default. Filling 0 to 160
		// takes 160 moving ticks, while emptying it takes 27 still ticks.
		if (currentSpeed >= movementThreshold) {
			int gain = limitlessInt("naoya.limitless.run_progress_gain", 1, 1);
			progress = Math.min(progressMax, progress + gain);
		} else {
			int decay = limitlessInt("naoya.limitless.run_progress_decay", 6, 1);
			progress = Math.max(0, progress - decay);
		}

		double pickupRadius = limitlessValue("naoya.limitless.clone_pickup_radius", 1.1, 0.1);
		// Twenty particles per tick are shared between pickup bursts and the running effects. Each
		// pickup takes up to 8, so a third pickup gets 4 and later ones get none, though their
		// sound still plays.
		int runningParticleBudget = 20;
		// Walks a copy of the owned clones, so discarding a picked-up clone inside the loop cannot
		// disturb the iteration.
		for (EntityProjectionSorceryEntity clone : new ArrayList<>(getOwnedLimitlessClones(user))) {
			if (user.m_20280_(clone) <= pickupRadius * pickupRadius) {
				int boost = limitlessInt("naoya.limitless.clone_boost", 20, 0);
				progress = Math.min(progressMax, progress + boost);
				if (user.m_9236_() instanceof ServerLevel serverLevel) {
					int pickupParticles = Math.min(8, runningParticleBudget);
					if (pickupParticles > 0) {
						serverLevel.m_8767_(nn(ParticleTypes.f_175830_), clone.m_20185_(), clone.m_20186_() + 0.9, clone.m_20189_(), pickupParticles, 0.2, 0.35, 0.2, 0.04);
						runningParticleBudget -= pickupParticles;
					}
					serverLevel.m_5594_(null, clone.m_20183_(), nn(SoundEvents.f_11871_), SoundSource.PLAYERS, 0.35F, 1.7F);
				}
				discardProjectionClone(clone);
			}
		}
		user.getPersistentData().m_128405_("JJKU_ProjectionMaxRunTime", progress);
		applyLimitlessSpeedModifier(user, progress, progressMax);
		if (currentSpeed >= movementThreshold && user.m_9236_() instanceof ServerLevel serverLevel) {
			Vec3 runDirection = nn(new Vec3(dx, 0.0, dz).m_82541_());
			spawnLimitlessRunningEffects(serverLevel, user, runDirection, progress, progressMax, now, runningParticleBudget);
			tickLimitlessTrailClones(serverLevel, user, runDirection, progress, progressMax, now);
			destroyLimitlessTrail(serverLevel, user, runDirection, progress);
			// A successful ram returns before clone spawning and before the tick countdown, so the
			// remaining tick count is not lowered on that tick.
			if (tryLimitlessRam(serverLevel, user, previousPosition, runDirection, currentSpeed, progress)) {
				return;
			}
		}

		int maxClones = limitlessInt("naoya.limitless.max_clones", 7, 1);
		// Defaults 7 and 160: progress 0 wants 1 clone, 80 wants 1 + floor(6 * 0.5) = 4, and 160
		// wants all 7.
		int desiredClones = 1 + (int) Math.floor((maxClones - 1) * ((double) progress / progressMax));
		int slowInterval = limitlessInt("naoya.limitless.spawn_interval_slow", 14, 1);
		int fastInterval = limitlessInt("naoya.limitless.spawn_interval_fast", 4, 1);
		// Rounded and kept at one tick or more.
		int spawnInterval = Math.max(1, (int) Math.round(Mth.m_14139_((double) progress / progressMax, slowInterval, fastInterval)));
		if (user.m_9236_() instanceof ServerLevel serverLevel1 && now - user.getPersistentData().m_128454_("JJKU_ProjectionMaxLastCloneSpawn") >= spawnInterval) {
			List<EntityProjectionSorceryEntity> clones = getOwnedLimitlessClones(user);
			int slot = findFreeCloneSlot(clones, desiredClones);
			// With no free slot and the clone count already at the target, the clone with the
			// earliest born time is replaced. Its slot is clamped below desiredClones, because the
			// target shrinks when progress decays.
			if (slot < 0 && clones.size() >= desiredClones) {
				EntityProjectionSorceryEntity oldest = clones.stream()
						.min((left, right) -> Long.compare(left.getPersistentData().m_128454_("JJKU_LimitlessAccelerationBorn"),
								right.getPersistentData().m_128454_("JJKU_LimitlessAccelerationBorn")))
						.orElse(null);
				if (oldest != null) {
					slot = Mth.m_14045_(oldest.getPersistentData().m_128451_("JJKU_LimitlessAccelerationSlot"), 0, desiredClones - 1);
					discardProjectionClone(oldest);
				}
			}
			if (slot >= 0) {
				spawnLimitlessClone(serverLevel1, user, slot);
				user.getPersistentData().m_128356_("JJKU_ProjectionMaxLastCloneSpawn", now);
			}
		}
		// Decremented only after this tick's work; reaching zero runs the full stop, which also
		// clears the clones.
		user.getPersistentData().m_128405_("JJKU_ProjectionMaxTicks", ticks - 1);
		if (ticks - 1 <= 0) {
			stopLimitlessAcceleration(user);
		}
	}

	private static void spawnLimitlessStartEffects(ServerLevel level, LivingEntity user) {
		double radius = limitlessValue("naoya.limitless.burst_radius", 3.0, 0.0);
		int particleCount = limitlessInt("naoya.limitless.burst_particles", 30, 0);
		BlockPos groundPos = findLimitlessGround(level, user);
		BlockState groundState = groundPos == null ? null : level.m_8055_(groundPos);
		BlockParticleOption groundParticle = groundState == null ? null : new BlockParticleOption(ParticleTypes.f_123794_, groundState);
		// Sits just above the found ground block, or just above the user's position when no ground
		// is found.
		double groundY = groundPos == null
				? user.m_20186_() + 0.08
				: groundPos.m_123342_() + groundState.m_60812_(level, groundPos).m_83297_(Direction.Axis.Y) + 0.05;
		// golden-angle spiral spreads the burst evenly over the disc
		double goldenAngle = Math.PI * (3.0 - Math.sqrt(5.0));
		for (int particle = 0; particle < particleCount; particle++) {
			double angle = particle * goldenAngle;
			// The square root spreads particles evenly by area rather than by radius. With radius
			// 3 and 30 particles, the first lands about 0.91 out and the last about 2.98 out, the
			// 0.2 floor keeping all of them off the centre.
			double fill = Math.sqrt((particle + 0.5) / Math.max(1.0, particleCount));
			double distance = radius * (0.2 + 0.8 * fill);
			double directionX = Math.cos(angle);
			double directionZ = Math.sin(angle);
			double x = user.m_20185_() + directionX * distance;
			double z = user.m_20189_() + directionZ * distance;
			double outwardSpeed = 0.05 + 0.07 * fill;
			// Kinds rotate by index modulo 3. Without a ground block, the first kind falls through
			// to the last branch. A count of zero makes the three offsets act as the particle's
			// velocity.
			if (groundParticle != null && particle % 3 == 0) {
				level.m_8767_(groundParticle, x, groundY, z, 0,
						directionX * outwardSpeed, 0.16 + 0.12 * fill, directionZ * outwardSpeed, 1.0);
			} else if (particle % 3 == 1) {
				level.m_8767_(nn(ParticleTypes.f_123759_), x, groundY + 0.06, z, 0,
						directionX * outwardSpeed, 0.04, directionZ * outwardSpeed, 1.0);
			} else {
				level.m_8767_(nn(ParticleTypes.f_123796_), x, groundY + 0.10, z, 0,
						directionX * outwardSpeed, 0.025, directionZ * outwardSpeed, 1.0);
			}
		}
		level.m_5594_(null, user.m_20183_(), nn(SoundEvents.f_11893_), SoundSource.PLAYERS, 0.9F, 0.6F);
	}

	private static void spawnLimitlessRunningEffects(ServerLevel level, LivingEntity user, Vec3 runDirection, int progress, int progressMax, long gameTime, int particleBudget) {
		// Speed lines cost 4 from the budget each. With a full budget of 20 and the default
		// maximum of 4 lines, 16 are spent and 4 remain; debris then takes min(4, 3) = 3. A budget
		// under 4 allows no lines at all.
		int remainingBudget = Mth.m_14045_(particleBudget, 0, 20);
		int speedlineInterval = limitlessInt("naoya.limitless.speedline_interval_ticks", 2, 1);
		int configuredLineMax = limitlessInt("naoya.limitless.speedline_count_max", 4, 0);
		// Speed lines follow game time, so they appear once every speedlineInterval ticks.
		if (configuredLineMax > 0 && gameTime % speedlineInterval == 0L) {
			double progressRatio = Mth.m_14008_((double) progress / progressMax, 0.0, 1.0);
			int lineCount = Math.min(configuredLineMax, Math.max(1, Mth.m_14165_(configuredLineMax * progressRatio)));
			lineCount = Math.min(lineCount, remainingBudget / 4);
			spawnLimitlessSpeedLines(level, user, runDirection, lineCount);
			remainingBudget -= lineCount * 4;
		}
		int debrisThreshold = limitlessInt("naoya.limitless.debris_progress_min", 60, 0);
		// Debris only starts once progress reaches the threshold (60 by default).
		if (progress >= debrisThreshold && remainingBudget > 0) {
			int debrisCount = Math.min(remainingBudget, limitlessInt("naoya.limitless.debris_per_tick", 3, 0));
			spawnLimitlessDebris(level, user, runDirection, debrisCount);
		}
	}

}
