package com.fensafen.jujutsucraftaddon.util;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

public final class ProjectionSorceryHelper {
	/**
	 * Spawns a run-through clone on its ray lane around the target, facing along the run direction.
	 */
	private static void spawnFrameImpactRunClone(ServerLevel level, LivingEntity user, LivingEntity target, int ray, Vec3 rayDirection, Vec3 runDirection, double distance, int lifetime) {
		//Offsets the clone from the target along its ray lane.
		Vec3 offsetPosition = nn(target.m_20182_().m_82549_(rayDirection.m_82490_(distance)));
		double horizontalLength = Math.sqrt(runDirection.f_82479_ * runDirection.f_82479_ + runDirection.f_82481_ * runDirection.f_82481_);
		// Minecraft yaw 0 faces +Z, so the atan2 angle measured from +X is shifted by 90 degrees.
		// For example, a run along +X gives atan2(0, 1) = 0, which becomes a yaw of -90.
		float cloneYaw = (float)(Math.toDegrees(Math.atan2(runDirection.f_82481_, runDirection.f_82479_)) - 90.0);
		// Pitch is the negated elevation angle because a positive Minecraft pitch looks down.
		float clonePitch = (float)(-Math.toDegrees(Math.atan2(runDirection.f_82480_, horizontalLength)));
		spawnProjectionClone(level, user, offsetPosition, ray, lifetime, "frame_impact", cloneYaw, clonePitch);
	}

	/**
	 * Adds run-direction knockback to the target's pending framed impact knockback, capped in length.
	 */
	private static void addFrameImpactRunKnockback(LivingEntity target, Vec3 runDirection, double baseStrength) {
		// Run knockback is only added on top of a framed impact hit that is still pending. A
		// near-zero run direction is rejected before it would be normalized.
		if (baseStrength <= 0.0 || !target.getPersistentData().m_128441_("JJKU_FramedImpactDamage") || runDirection.m_82556_() < 1.0E-8) {
			return;
		}
		Vec3 existing = nn(new Vec3(target.getPersistentData().m_128459_("JJKU_FramedImpactKnockbackX"), target.getPersistentData().m_128459_("JJKU_FramedImpactKnockbackY"), target.getPersistentData().m_128459_("JJKU_FramedImpactKnockbackZ")));
		Vec3 added = nn(existing.m_82549_(runDirection.m_82541_().m_82490_(baseStrength)));
		// The multiplier never drops below 1.0. With the default of 2.5, the limits are 3.625
		// horizontal and 0.625 vertical, which gives a maximum length of about 3.68.
		double cap = Math.max(1.0, limitlessValue("naoya.frame_impact.knockback_multiplier_cap", 2.5, 1.0));
		double maxHorizontal = 1.45 * cap;
		double maxVertical = 0.25 * cap;
		double maxLength = Math.sqrt(maxHorizontal * maxHorizontal + maxVertical * maxVertical);
		// The cap rescales the whole vector to the allowed length and keeps its direction. It does
		// not clamp each axis separately.
		if (added.m_82553_() > maxLength) {
			added = nn(added.m_82541_().m_82490_(maxLength));
		}
		target.getPersistentData().m_128347_("JJKU_FramedImpactKnockbackX", added.f_82479_);
		target.getPersistentData().m_128347_("JJKU_FramedImpactKnockbackY", added.f_82480_);
		target.getPersistentData().m_128347_("JJKU_FramedImpactKnockbackZ", added.f_82481_);
	}

	/**
	 * Sends one cheap dash spark at a run-through target impact pulse.
	 */
	private static int spawnFrameImpactRunHitSpark(ServerLevel level, LivingEntity target, int role) {
		if (role <= 0) {
			return 0;
		}
		double y = target.m_20186_() + target.m_20206_() * 0.58;
		level.m_8767_(nn((SimpleParticleType) JujutsucraftaddonModParticleTypes.DASH_1.get()), target.m_20185_(), y, target.m_20189_(), 1, 0.12, 0.1, 0.12, 0.01);
		return 1;
	}

	/**
	 * Draws the center vortex around the target with a capped particle budget.
	 */
	private static int spawnFrameImpactVortex(ServerLevel level, LivingEntity target, double radius, double speed, int role) {
		// The budget is clamped to 0..20, and every sub-pattern below draws from what remains of
		// it.
		int budget = Mth.m_14045_(role, 0, 20);
		if (budget <= 0) {
			return 0;
		}
		Vec3 center = nn(new Vec3(target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.58, target.m_20189_()));
		double phase = level.m_46467_() * speed;
		Vec3 spinA = nn(new Vec3(Math.cos(phase), 0.0, Math.sin(phase)));
		// The second spin turns the opposite way at 1.17 times the speed and starts a third of pi
		// (60 degrees) ahead, so the two rings never line up.
		Vec3 spinB = nn(new Vec3(Math.cos(-phase * 1.17 + 1.0471975511965976), 0.0, Math.sin(-phase * 1.17 + 1.0471975511965976)));
		int used = 0;
		// Each call receives budget minus what has already been used, so the total can never
		// exceed the budget. With a budget of 5, the first ring takes 3, the second takes 2, and
		// the traces get nothing.
		used += spawnFrameImpactVortexRing(level, center, radius, -0.06, spinA, budget - used);
		used += spawnFrameImpactVortexRing(level, center, radius * 0.76, 0.18, spinB, budget - used);
		used += spawnFrameImpactVortexBlueTrace(level, center, radius * 0.9, 0.07, spinA, 1, budget - used);
		used += spawnFrameImpactVortexBlueTrace(level, center, radius * 0.62, 0.23, spinB, 4, budget - used);
		// The ground ring is only drawn on every third game tick, and it only gets whatever budget
		// the rings and traces left over.
		if (level.m_46467_() % 3L == 0L) {
			used += spawnFrameImpactTopSpeedGroundRing(level, target, radius, phase, budget - used);
		}
		return used;
	}

	/**
	 * Draws a thin configured ground ring for the top-speed presentation.
	 */
	private static int spawnFrameImpactTopSpeedGroundRing(ServerLevel level, LivingEntity target, double radius, double phase, int role) {
		int budget = Mth.m_14045_(role, 0, 20);
		int configuredParticles = Mth.m_14107_(limitlessValue("naoya.frame_impact.top_speed_particles", 16.0, 0.0));
		// The configured count is limited by the remaining budget. With a full budget of 20 after
		// the 8 vortex particles, the default of 16 is cut to 12.
		int particles = Mth.m_14045_(configuredParticles, 0, budget);
		if (particles <= 0) {
			return 0;
		}
		double configuredSurfaceOffset = Mth.m_14008_(limitlessValue("naoya.frame_impact.top_speed_ring_height", 0.1, 0.0), 0.0, 3.0);
		// The ground ring is 4.5 times wider than the vortex and never narrower than 0.1.
		double ringRadius = Math.max(0.1, radius * 4.5);
		double y = target.m_20186_() + configuredSurfaceOffset;
		for (int i = 0; i < particles; i++) {
			// Adding the phase makes the ring rotate from tick to tick. Dividing by the particle
			// count spaces the particles evenly around it.
			double angle = phase + (Math.PI * 2.0) * i / particles;
			double x = target.m_20185_() + Math.cos(angle) * ringRadius;
			double z = target.m_20189_() + Math.sin(angle) * ringRadius;
			level.m_8767_(nn(ParticleTypes.f_123796_), x, y, z, 1, 0.015, 0.0, 0.015, 0.04);
		}
		return particles;
	}

	/**
	 * Spawns up to three dash particles in a rotating ring around the vortex center.
	 */
	private static int spawnFrameImpactVortexRing(ServerLevel level, Vec3 center, double radius, double yOffset, Vec3 spin, int role) {
		int spawned = 0;
		int clusters = 3;
		// The loop stops early once the spawn count reaches the given limit, so a limit below 3
		// yields fewer clusters.
		for (int clusterIndex = 0; clusterIndex < clusters && spawned < role; clusterIndex++) {
			Vec3 tangent = frameImpactVortexDirection(clusterIndex, clusters, spin);
			double x = center.f_82479_ + tangent.f_82479_ * radius;
			double z = center.f_82481_ + tangent.f_82481_ * radius;
			level.m_8767_(nn((SimpleParticleType) JujutsucraftaddonModParticleTypes.DASH_1.get()), x, center.f_82480_ + yOffset, z, 1, 0.02, 0.02, 0.02, 0.0);
			spawned++;
		}
		return spawned;
	}

	/**
	 * Spawns a single blue trace particle on the vortex at the given ray.
	 */
	private static int spawnFrameImpactVortexBlueTrace(ServerLevel level, Vec3 center, double radius, double yOffset, Vec3 spin, int clusterIndex, int role) {
		if (role <= 0) {
			return 0;
		}
		// The angle is taken from a six-way split, so index 1 sits at 60 degrees and index 4 at
		// 240 degrees from the spin direction.
		Vec3 tangent = frameImpactVortexDirection(clusterIndex, 6, spin);
		double x = center.f_82479_ + tangent.f_82479_ * radius;
		double z = center.f_82481_ + tangent.f_82481_ * radius;
		level.m_8767_(nn((SimpleParticleType) JujutsucraftaddonModParticleTypes.BLUEE.get()), x, center.f_82480_ + yOffset, z, 1, 0.015, 0.015, 0.015, 0.0);
		return 1;
	}

	/**
	 * Converts shared ray geometry to a horizontal tangent direction for the vortex presentation.
	 */
	private static Vec3 frameImpactVortexDirection(int index, int rays, Vec3 spin) {
		Vec3 ray = frameImpactRayDirection(index, rays, spin);
		Vec3 horizontal = nn(new Vec3(ray.f_82479_, 0.0, ray.f_82481_));
		return horizontal.m_82556_() < 1.0E-8 ? horizontalLookFromAngle(spin) : nn(horizontal.m_82541_());
	}

	/**
	 * Returns the normalized horizontal part of a direction, or +X when it has none.
	 */
	private static Vec3 horizontalLookFromAngle(Vec3 direction) {
		Vec3 horizontal = nn(new Vec3(direction.f_82479_, 0.0, direction.f_82481_));
		return horizontal.m_82556_() < 1.0E-8 ? nn(new Vec3(1.0, 0.0, 0.0)) : nn(horizontal.m_82541_());
	}

	/**
	 * Returns the stored horizontal clone direction, falling back to the user's horizontal look.
	 */
	private static Vec3 storedFrameImpactHitDirection(LivingEntity user) {
		Vec3 storedHitDirection = nn(new Vec3(user.getPersistentData().m_128459_("JJKU_FrameImpactCloneDirectionX"), 0.0, user.getPersistentData().m_128459_("JJKU_FrameImpactCloneDirectionZ")));
		if (storedHitDirection.m_82556_() < 1.0E-8) {
			return horizontalLook(user);
		}
		return nn(storedHitDirection.m_82541_());
	}

	/**
	 * Distributes projected rays around the locked look direction.
	 */
	private static Vec3 frameImpactRayDirection(int ray, int rays, Vec3 hitDirection) {
		// A zero hit direction falls back to +X so that the normalize and atan2 calls below stay
		// defined.
		Vec3 lock = hitDirection.m_82556_() < 1.0E-8 ? nn(new Vec3(1.0, 0.0, 0.0)) : nn(hitDirection.m_82541_());
		double baseAngle = Math.atan2(lock.f_82481_, lock.f_82479_);
		// The ray count is clamped to at least 1 to avoid dividing by zero.
		double angle = baseAngle + (Math.PI * 2.0) * ray / Math.max(1, rays);
		// Rays cycle through tilts of -0.1, 0 and +0.1 before normalization, so neighbouring lanes
		// sit at slightly different heights.
		double vertical = ((ray % 3) - 1) * 0.10;
		return nn(new Vec3(Math.cos(angle), vertical, Math.sin(angle)).m_82541_());
	}

	/**
	 * Spawns one of the frame impact sequence clones facing the target.
	 */
	private static void spawnFrameImpactSequenceClone(ServerLevel level, LivingEntity user, LivingEntity target, int ray, int rays, double distance, int lifetime) {
		Vec3 lock = nn(new Vec3(user.getPersistentData().m_128459_("JJKU_FrameImpactCloneDirectionX"), 0.0, user.getPersistentData().m_128459_("JJKU_FrameImpactCloneDirectionZ")));
		if (lock.m_82556_() < 1.0E-8) {
			lock = horizontalLook(user);
		} else {
			lock = nn(lock.m_82541_());
		}
		Vec3 direction = frameImpactRayDirection(ray, Math.max(1, rays), lock);
		//Offsets the clone from the target along its ray lane.
		Vec3 offsetPosition = nn(target.m_20182_().m_82549_(direction.m_82490_(distance)));
		double dx = target.m_20185_() - offsetPosition.f_82479_;
		double dz = target.m_20189_() - offsetPosition.f_82481_;
		double horizontal = Math.sqrt(dx * dx + dz * dz);
		// The vertical aim runs from the clone's mid-height, which uses the user's height, to the
		// target's mid-height.
		double dy = target.m_20186_() + target.m_20206_() * 0.5 - (offsetPosition.f_82480_ + user.m_20206_() * 0.5);
		float cloneYaw = (float)(Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
		float clonePitch = (float)(-Math.toDegrees(Math.atan2(dy, horizontal)));
		spawnProjectionClone(level, user, offsetPosition, ray, lifetime, "frame_impact", cloneYaw, clonePitch);
	}

	/**
	 * Gives the user a hidden invisibility effect when none is active and records that this ability owns it.
	 */
	private static void applyFrameImpactInvisibility(LivingEntity user, int durationTicks) {
		// Effects and ownership flags are only managed on the server.
		if (user.m_9236_().m_5776_()) {
			return;
		}
		CompoundTag tag = user.getPersistentData();
		// Ownership from an earlier use is cleared first, so an invisibility from another source
		// is never claimed as this ability's.
		tag.m_128473_("JJKU_FrameImpactOwnInvisibility");
		tag.m_128473_("JJKU_FrameImpactInvisibilityExpiry");
		MobEffectInstance existing = user.m_21124_(nn(MobEffects.f_19609_));
		int duration = Math.max(1, durationTicks);
		// The effect is only added when the user has no invisibility at all, and it is hidden: not
		// ambient, no particles, no icon. Ownership is recorded only if the effect was actually
		// applied.
		if (existing == null && user.m_7292_(new MobEffectInstance(nn(MobEffects.f_19609_), duration, 0, false, false, false))) {
			tag.m_128379_("JJKU_FrameImpactOwnInvisibility", true);
			tag.m_128356_("JJKU_FrameImpactInvisibilityExpiry", user.m_9236_().m_46467_() + duration);
		}
	}

	/**
	 * Removes the invisibility only if it still looks like the one this ability applied.
	 */
	private static void releaseFrameImpactInvisibility(LivingEntity user) {
		if (user.getPersistentData().m_128471_("JJKU_FrameImpactOwnInvisibility")) {
			MobEffectInstance current = user.m_21124_(nn(MobEffects.f_19609_));
			long remaining = Math.max(0L, user.getPersistentData().m_128454_("JJKU_FrameImpactInvisibilityExpiry") - user.m_9236_().m_46467_());
			// The effect is removed only if it still has amplifier 0 and no more time left than
			// this ability gave it. For example, if 40 ticks were applied at tick 100 (expiry
			// 140), then at tick 120 a duration of 20 or less is removed, while a refreshed 200 is
			// left alone.
			if (current != null && current.m_19564_() == 0 && current.m_19557_() <= remaining + 1L) {
				user.m_21195_(nn(MobEffects.f_19609_));
			}
		}
		// The ownership keys are dropped whether or not the effect was removed.
		user.getPersistentData().m_128473_("JJKU_FrameImpactOwnInvisibility");
		user.getPersistentData().m_128473_("JJKU_FrameImpactInvisibilityExpiry");
	}

	/**
	 * Stops pending frame impact work and removes clones that were already registered.
	 */
	private static void stopFrameImpact(LivingEntity user) {
		stopFrameImpact(user, true);
	}

	/**
	 * Stops frame impact work while optionally preserving the active top-speed skill state.
	 */
	private static void stopFrameImpact(LivingEntity user, boolean clearTopSpeedSkill) {
		// Activity is read before the keys are removed, because afterwards every counter reads as
		// 0.
		boolean wasActive = user.getPersistentData().m_128451_("JJKU_FrameImpactTicks") > 0 || user.getPersistentData().m_128451_("JJKU_FrameImpactWindupTicks") > 0 || user.getPersistentData().m_128451_("JJKU_FrameImpactSequenceTicks") > 0;
		user.getPersistentData().m_128473_("JJKU_FrameImpactWindupTicks");
		user.getPersistentData().m_128473_("JJKU_FrameImpactTicks");
		user.getPersistentData().m_128473_("JJKU_FrameImpactTarget");
		user.getPersistentData().m_128473_("JJKU_FrameImpactDirectionX");
		user.getPersistentData().m_128473_("JJKU_FrameImpactDirectionZ");
		user.getPersistentData().m_128473_("JJKU_FrameImpactPreviousX");
		user.getPersistentData().m_128473_("JJKU_FrameImpactPreviousY");
		user.getPersistentData().m_128473_("JJKU_FrameImpactPreviousZ");
		user.getPersistentData().m_128473_("JJKU_FrameImpactDistance");
		user.getPersistentData().m_128473_("JJKU_FrameImpactBaseDamage");
		user.getPersistentData().m_128473_("JJKU_FrameImpactSequenceTicks");
		user.getPersistentData().m_128473_("JJKU_FrameImpactSequenceTotalTicks");
		user.getPersistentData().m_128473_("JJKU_FrameImpactSequenceTarget");
		user.getPersistentData().m_128473_("JJKU_FrameImpactCloneDirectionX");
		user.getPersistentData().m_128473_("JJKU_FrameImpactCloneDirectionZ");
		user.getPersistentData().m_128473_("JJKU_FrameImpactCloneNextIndex");
		user.getPersistentData().m_128473_("JJKU_FrameImpactCloneNextTick");
		user.getPersistentData().m_128473_("JJKU_FrameImpactCloneCount");
		user.getPersistentData().m_128473_("JJKU_FrameImpactCloneInterval");
		user.getPersistentData().m_128473_("JJKU_FrameImpactCloneSpacing");
		user.getPersistentData().m_128473_("JJKU_FrameImpactRayCount");
		user.getPersistentData().m_128473_("JJKU_FrameImpactStacksSnapshot");
		user.getPersistentData().m_128473_("JJKU_FrameImpactRunStep");
		user.getPersistentData().m_128473_("JJKU_FrameImpactRunLanesStart");
		user.getPersistentData().m_128473_("JJKU_FrameImpactRunLanesEnd");
		user.getPersistentData().m_128473_("JJKU_FrameImpactRunWaveIntervalStart");
		user.getPersistentData().m_128473_("JJKU_FrameImpactRunWaveIntervalEnd");
		user.getPersistentData().m_128473_("JJKU_FrameImpactRunCloneLifetime");
		user.getPersistentData().m_128473_("JJKU_FrameImpactRunCloneKnockback");
		user.getPersistentData().m_128473_("JJKU_FrameImpactBurstRefreshInterval");
		user.getPersistentData().m_128473_("JJKU_FrameImpactVortexRadius");
		user.getPersistentData().m_128473_("JJKU_FrameImpactVortexSpeed");
		user.getPersistentData().m_128473_("JJKU_FrameImpactVortexInterval");
		user.getPersistentData().m_128473_("JJKU_FrameImpactPhaseFrameEnd");
		user.getPersistentData().m_128473_("JJKU_FrameImpactPhaseParticlesEnd");
		user.getPersistentData().m_128473_("JJKU_FrameImpactPhaseRaysEnd");
		user.getPersistentData().m_128473_("JJKU_FrameImpactPhaseFinishStart");
		user.getPersistentData().m_128473_("JJKU_FrameImpactRaysStarted");
		user.getPersistentData().m_128473_("JJKU_FrameImpactFinishStarted");
		// Clones are removed while the cleanup key still exists, and only then is the key cleared.
		cleanupProjectionClones(user, "frame_impact");
		user.getPersistentData().m_128473_("JJKU_FrameImpactCloneCleanup");
		releaseFrameImpactInvisibility(user);
		if (clearTopSpeedSkill) {
			releaseFrameImpactTopSpeedSkill(user);
		}
		// Motion is only zeroed when a windup, run or sequence was actually in progress. The flag
		// makes the zeroed motion get sent to the client.
		if (wasActive) {
			user.m_20256_(Vec3.f_82478_);
			user.f_19864_ = true;
		}
	}

	/**
	 * Keeps the top-speed skill state active only for valid infused domains and cursed technique state.
	 */
	private static void tickFrameImpactTopSpeedSkill(LivingEntity user) {
		CompoundTag tag = user.getPersistentData();
		if (!tag.m_128471_("JJKU_FrameImpactTopSpeedSkill")) {
			return;
		}
		if (user.m_9236_().m_5776_()) {
			return;
		}
		// Losing life, the projection technique or the infused domain, or becoming unstable, ends
		// the top-speed state and clears its skill id and effect.
		if (!user.m_6084_() || !isProjectionUser(user) || !isInfusedDomain(user) || user.m_21023_(nn(((MobEffect)JujutsucraftModMobEffects.UNSTABLE.get())))) {
			releaseFrameImpactTopSpeedSkill(user);
			return;
		}
		// If the skill id or the cursed technique effect has already changed, only the ownership
		// flag is dropped. This leaves whatever else set them untouched.
		if (tag.m_128459_("skill") != 1907.0 || !user.m_21023_(nn(((MobEffect)JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())))) {
			tag.m_128473_("JJKU_FrameImpactTopSpeedSkill");
		}
	}

	/**
	 * Clears the top-speed skill id and its cursed technique effect when this ability set them.
	 */
	private static void releaseFrameImpactTopSpeedSkill(LivingEntity user) {
		CompoundTag tag = user.getPersistentData();
		// The skill id is reset only while it still holds this ability's value, so a skill chosen
		// since then is not overwritten.
		if (tag.m_128471_("JJKU_FrameImpactTopSpeedSkill") && tag.m_128459_("skill") == 1907.0) {
			tag.m_128347_("skill", 0.0);
			if (!user.m_9236_().m_5776_()) {
				user.m_21195_(nn(((MobEffect)JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())));
			}
		}
		// The flag is always removed, even when the skill id had already changed.
		tag.m_128473_("JJKU_FrameImpactTopSpeedSkill");
	}

	public static boolean performFrameDash(LevelAccessor world, LivingEntity user) {
		if (!(world instanceof ServerLevel level) || !(user instanceof ServerPlayer player)) {
			return false;
		}
		//Frame dash needs an infused projection domain, no instability and no other projection action running.
		if (!isProjectionUser(player) || !isInfusedDomain(player) || player.m_21023_(nn((MobEffect) JujutsucraftModMobEffects.UNSTABLE.get())) || hasActiveProjectionAction(player)) {
			return false;
		}
		long now = level.m_46467_();
		// A missing ready time reads as 0, so the first use is never blocked.
		if (now < player.getPersistentData().m_128454_("JJKU_FrameDashReadyAt")) {
			player.m_5661_(Component.m_237113_("Frame Dash is still recharging"), true);
			return false;
		}
		// The base cost of 220 is scaled by the game-change cost multiplier for this ability.
		double cost = 220.0 * GameChangeManager.getCECostMult("naoya_frame_dash");
		if (!hasEnoughCE(player, cost)) {
			return false;
		}
		//Clear leftover frame dash clones before a new charge starts.
		cleanupProjectionClones(player, "frame_dash");
		//Clones are cleaned up 40 ticks after the longest possible charge.
		int maxChargeTicks = limitlessInt("naoya.frame_dash.max_charge_ticks", 40, 1);
		//Starts charge tracking for this dash.
		player.getPersistentData().m_128379_("JJKU_FrameDashChargeActive", true);
		player.getPersistentData().m_128405_("JJKU_FrameDashChargeTicks", 0);
		player.getPersistentData().m_128405_("JJKU_FrameDashChargeCloneCount", 0);
		// The dimension id is stored as a string in the form namespace:path.
		player.getPersistentData().m_128359_("JJKU_FrameDashChargeDimension", level.m_46472_().m_135782_().toString());
		player.getPersistentData().m_128356_("JJKU_FrameDashCloneCleanup", now + maxChargeTicks + 40L);
		level.m_8767_(nn(ParticleTypes.f_123796_), player.m_20185_(), player.m_20186_() + 0.3, player.m_20189_(), 4, 0.08, 0.04, 0.08, 0.01);
		return true;
	}

}
