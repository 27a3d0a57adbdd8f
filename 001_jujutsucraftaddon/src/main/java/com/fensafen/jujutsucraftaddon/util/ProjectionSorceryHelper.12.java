package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModSounds;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.mcreator.jujutsucraft.entity.EntityProjectionSorceryEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.mcreator.jujutsucraft.init.JujutsucraftModSounds;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class ProjectionSorceryHelper {
	private static final String[] BARRAGE_CLONE_ANIMATIONS = new String[]{"punch_left", "punch_right"};

	private static void moveBarrageClone(LivingEntity clone, UUID ownerUuid, int cloneIndex, LivingEntity target, long gameTime) {
		// Clones are only moved on the server; on any other level this does nothing.
		if (clone.m_9236_() instanceof ServerLevel level) {
			Vec3 position = barrageRingPosition(level, ownerUuid, cloneIndex, target, gameTime, clone);
			if (position == null) {
				return;
			}

			clone.m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
			// atan2 gives the angle from +X. Subtracting 90 converts it to yaw, where 0 faces +Z,
			// so the clone faces the target.
			float inwardYaw = (float)(Math.toDegrees(Math.atan2(target.m_20189_() - position.f_82481_, target.m_20185_() - position.f_82479_)) - 90.0);
			clone.m_146922_(inwardYaw);
			clone.m_5616_(inwardYaw);
			clone.m_5618_(inwardYaw);
			clone.f_19864_ = true;
		} else {
			return;
		}
	}

	private static Vec3 barrageRingPosition(
			ServerLevel level,
			UUID ownerUuid,
			int cloneIndex,
			LivingEntity target,
			long gameTime,
			LivingEntity occupant
	) {
		double configuredMinRadius = limitlessValue("naoya.barrage.clone_min_radius", 0.8, 0.7);
		double configuredMaxRadius = Math.max(configuredMinRadius, limitlessValue("naoya.barrage.clone_radius", 1.5, configuredMinRadius));
		double sizeScale = barrageTargetSizeScale(target);
		double minRadius = configuredMinRadius * sizeScale;
		double maxRadius = configuredMaxRadius * sizeScale;
		double minHeight = limitlessValue("naoya.barrage.clone_min_height_offset", 0.0, 0.0);
		double maxHeight = Math.max(minHeight, limitlessValue("naoya.barrage.clone_max_height_offset", 0.4, minHeight));
		// Each parameter uses its own salt, so angle, radius, height, phase and speed vary
		// independently while staying fixed for one owner and clone index. Each clone therefore
		// keeps its slot on the ring from tick to tick.
		double baseAngle = deterministicUnit(ownerUuid, cloneIndex, 336103168321L) * Math.PI * 2.0;
		double baseRadius = Mth.m_14139_(deterministicUnit(ownerUuid, cloneIndex, 18649170286036805L), minRadius, maxRadius);
		double baseHeight = Mth.m_14139_(deterministicUnit(ownerUuid, cloneIndex, 289043076420L), minHeight, maxHeight);
		double phase = deterministicUnit(ownerUuid, cloneIndex, 95937796131909L) * Math.PI * 2.0;
		double speed = Mth.m_14139_(deterministicUnit(ownerUuid, cloneIndex, 357829002564L), 0.11, 0.19);
		double time = gameTime * speed + phase;
		// The angle only sways ±0.1 rad around the clone's fixed base angle, so clones do not
		// orbit into each other.
		double angle = baseAngle + Math.sin(time) * 0.1;
		// Radius wobbles by up to ±0.16 blocks times the size scale and is clamped back into
		// range. For example, with min 0.8, max 1.5 and scale 1, a base of 1.45 peaks at 1.5, not
		// 1.61.
		double radius = Mth.m_14008_(baseRadius + Math.sin(time * 1.37 + phase * 0.5) * 0.16 * sizeScale, minRadius, maxRadius);
		double x = target.m_20185_() + Math.cos(angle) * radius;
		double z = target.m_20189_() + Math.sin(angle) * radius;
		// The clone's Y always snaps to the ground found below, so the height offset only raises
		// where the downward search starts.
		Double groundY = findBarrageGroundY(level, x, target.m_20186_() + baseHeight, z);
		if (groundY == null) {
			return null;
		}

		// Moves the clone's current box to the candidate spot. The clone is placed only if that
		// box is free of collisions; otherwise null leaves it where it is.
		AABB destination = occupant.m_20191_().m_82386_(
				x - occupant.m_20185_(),
				groundY - occupant.m_20186_(),
				z - occupant.m_20189_()
		);
		return level.m_45756_(occupant, destination) ? nn(new Vec3(x, groundY, z)) : null;
	}

	private static Double findBarrageGroundY(ServerLevel level, double x, double startY, double z) {
		// Starting 0.01 below a height that lies exactly on a block top puts depth 0 inside the
		// block being stood on, not the air above it.
		BlockPos start = BlockPos.m_274561_(x, startY - 0.01, z);
		int searchDepth = limitlessInt("naoya.barrage.ground_search_depth", 12, 1);
		// The search is inclusive, so a depth of 12 checks 13 blocks. No solid block within that
		// depth means no placement.
		for (int depth = 0; depth <= searchDepth; depth++) {
			BlockPos groundPos = start.m_6625_(depth);
			BlockState state = level.m_8055_(groundPos);
			VoxelShape collision = state.m_60812_(level, groundPos);
			// Air, blocks holding fluid and blocks without collision are passed over, so clones
			// never stand in water or on plants.
			if (!state.m_60795_() && state.m_60819_().m_76178_() && !collision.m_83281_()) {
				// Uses the top of the collision shape, so a bottom slab yields y + 0.5 rather than
				// a full block.
				return groundPos.m_123342_() + collision.m_83297_(Direction.Axis.Y);
			}
		}

		return null;
	}

	// Hashes owner, clone index and salt into a stable value in [0, 1).
	private static double deterministicUnit(UUID ownerUuid, int cloneIndex, long salt) {
		long value = ownerUuid.getMostSignificantBits()
				^ Long.rotateLeft(ownerUuid.getLeastSignificantBits(), 23)
				^ ((long)cloneIndex * -7046029254386353131L)
				^ salt;
		// The xor-shift-multiply rounds spread every input bit over the whole word, so
		// neighbouring clone indices or salts give unrelated values.
		value = (value ^ (value >>> 30)) * -4658895280553007687L;
		value = (value ^ (value >>> 27)) * -7723592293110705685L;
		value ^= value >>> 31;
		// Keeps the top 53 bits and scales them by 2^-53, so the result is always in [0, 1) and
		// never reaches 1.
		return (value >>> 11) * 1.1102230246251565E-16;
	}

	private static void animateBarrageClones(ServerLevel level, LivingEntity user, LivingEntity target, int barrageFrame) {
		List<EntityProjectionSorceryEntity> clones = getOwnedBarrageClones(user);
		if (clones.isEmpty()) {
			return;
		}

		// Sorting by slot makes the strike rotation below visit clones in the same order every
		// frame.
		clones.sort(Comparator.comparingInt(clone -> clone.getPersistentData().m_128451_("JJKU_LimitlessAccelerationSlot")));
		int staggerTicks = limitlessInt("naoya.barrage.clone_stagger_ticks", 3, 1);
		int punchInterval = limitlessInt("naoya.barrage.clone_punch_interval_ticks", 5, 2);
		EntityProjectionSorceryEntity strikeClone = clones.get(Math.floorMod(barrageFrame, clones.size()));
		// A missing slot tag reads as 0, and negative slots are raised to 0.
		int strikeIndex = Math.max(0, strikeClone.getPersistentData().m_128451_("JJKU_LimitlessAccelerationSlot"));
		for (EntityProjectionSorceryEntity clone : clones) {
			int cloneIndex = Math.max(0, clone.getPersistentData().m_128451_("JJKU_LimitlessAccelerationSlot"));
			// Staggering by slot offsets the punches. With stagger 3 and interval 5 at frame 0,
			// slots 0 and 1 (phase 0 and 3) throw punch_left, while slot 2 (phase 6) throws
			// punch_right.
			int phaseFrame = barrageFrame + cloneIndex * staggerTicks;
			int animationCycle = Math.floorDiv(phaseFrame, punchInterval);
			String animation = BARRAGE_CLONE_ANIMATIONS[Math.floorMod(animationCycle, BARRAGE_CLONE_ANIMATIONS.length)];
			clone.setAnimation(animation);
		}

		level.m_8767_((SimpleParticleType)JujutsucraftaddonModParticleTypes.FISTS.get(), target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.58, target.m_20189_(), 1, 0.08, 0.12, 0.08, 0.0);
		// Pitch alternates between 0.95 and 0.99 with the parity of the striking slot.
		float pitch = 0.95F + (strikeIndex % BARRAGE_CLONE_ANIMATIONS.length) * 0.04F;
		level.m_5594_(null, target.m_20183_(), (SoundEvent)JujutsucraftaddonModSounds.PUNCH.get(), SoundSource.PLAYERS, 0.18F, pitch);
	}

	private static void spawnFrameImpactWindup(ServerLevel level, LivingEntity user, int elapsedTicks, int totalTicks) {
		int particles = Mth.m_14045_(limitlessInt("naoya.frame_impact.windup_particles_per_tick", 3, 1), 1, 8);
		double radius = limitlessValue("naoya.frame_impact.windup_radius", 0.75, 0.1);
		double baseAngle = elapsedTicks * 0.95;
		double heightStep = user.m_20206_() * 0.24;
		for (int i = 0; i < particles; i++) {
			double angle = baseAngle + Math.PI * 2.0 * i / particles;
			double particleX = user.m_20185_() + Math.cos(angle) * radius;
			double particleY = user.m_20186_() + 0.35 + heightStep * (i % 3);
			double particleZ = user.m_20189_() + Math.sin(angle) * radius;
			SimpleParticleType particle = (i & 1) == 0
					? nn((SimpleParticleType)JujutsucraftaddonModParticleTypes.CURSE_POWER_BLUE_DARK.get())
					: nn((SimpleParticleType)JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_BLUE.get());
			level.m_8767_(particle, particleX, particleY, particleZ, 1, 0.015, 0.025, 0.015, 0.02);
		}
	}

	private static void spawnFrameImpactCastFlash(ServerLevel level, LivingEntity user) {
		double centerY = user.m_20186_() + user.m_20206_() * 0.58;
		level.m_8767_(nn((SimpleParticleType)JujutsucraftaddonModParticleTypes.THUNDER_BLUE.get()), user.m_20185_(), centerY, user.m_20189_(), 1, 0.03, 0.03, 0.03, 0.0);
		level.m_8767_(nn((SimpleParticleType)JujutsucraftaddonModParticleTypes.BLUE_PUNCH.get()), user.m_20185_(), centerY, user.m_20189_(), 3, 0.16, 0.14, 0.16, 0.02);
		level.m_8767_(nn((SimpleParticleType)JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_BLUE.get()), user.m_20185_(), centerY, user.m_20189_(), 6, 0.25, 0.25, 0.25, 0.03);
		level.m_5594_(null, user.m_20183_(), nn((SoundEvent)JujutsucraftModSounds.FRAME_SET.get()), SoundSource.PLAYERS, 0.75F, 1.35F);
		level.m_5594_(null, user.m_20183_(), nn((SoundEvent)JujutsucraftaddonModSounds.DASH.get()), SoundSource.PLAYERS, 0.55F, 1.45F);
	}

	private static void spawnFrameImpactTravelTrail(ServerLevel level, LivingEntity user, Vec3 from, Vec3 to) {
		Vec3 segment = nn(to.m_82546_(from));
		double length = segment.m_82553_();
		if (length < 0.05) {
			return;
		}

		Vec3 horizontal = nn(new Vec3(segment.f_82479_, 0.0, segment.f_82481_));
		// A purely vertical segment has no horizontal heading, so the user's look direction is
		// used instead.
		if (horizontal.m_82556_() < 1.0E-8) {
			horizontal = horizontalLook(user);
		} else {
			horizontal = nn(horizontal.m_82541_());
		}

		// This is the heading turned 90° in the XZ plane and is used for sideways lane offsets.
		Vec3 side = nn(new Vec3(-horizontal.f_82481_, 0.0, horizontal.f_82479_));
		Vec3 center = nn(from.m_82549_(to).m_82490_(0.5));
		double step = limitlessValue("naoya.frame_impact.travel_step", 0.4, 0.15);
		int parallelLanes = Mth.m_14045_(limitlessInt("naoya.frame_impact.travel_parallel_lanes", 3, 0), 0, 4);
		double offsetMin = limitlessValue("naoya.frame_impact.travel_offset_min", 0.3, 0.0);
		double offsetMax = Math.max(offsetMin, limitlessValue("naoya.frame_impact.travel_offset_max", 0.55, offsetMin));
		double angleSpread = Math.toRadians(limitlessValue("naoya.frame_impact.travel_angle_spread_degrees", 8.0, 0.0));
		spawnFrameImpactTrailLane(level, user, center, horizontal, side, 0.0, length, step, true);

		// Lanes are paired into bands, with odd lanes on the + side and even lanes on the − side.
		// With 3 lanes and offsets 0.3–0.55, lanes 1 and 2 sit at ±0.3 and lane 3 sits at +0.55. A
		// single band uses the maximum offset.
		int bands = Math.max(1, (parallelLanes + 1) / 2);
		for (int lane = 1; lane <= parallelLanes; lane++) {
			int band = (lane + 1) / 2;
			double fraction = bands <= 1 ? 1.0 : (band - 1.0) / (bands - 1.0);
			double offset = Mth.m_14139_(fraction, offsetMin, offsetMax);
			double sign = (lane & 1) == 1 ? 1.0 : -1.0;
			// Outer bands also fan out more, from 35% of the angle spread for the first band up to
			// 100% for the last.
			Vec3 laneDirection = rotateHorizontal(horizontal, sign * angleSpread * (0.35 + 0.65 * fraction));
			spawnFrameImpactTrailLane(level, user, center, laneDirection, side, sign * offset, length, step, false);
		}
	}

	private static void spawnFrameImpactTrailLane(
			ServerLevel level,
			LivingEntity user,
			Vec3 center,
			Vec3 direction,
			Vec3 side,
			double sideOffset,
			double length,
			double step,
			boolean coreLane
	) {
		int index = 0;
		// Points run from −length/2 to +length/2 around the midpoint. Because step is added
		// repeatedly, the far end may be missed by rounding.
		for (double distance = -length * 0.5; distance <= length * 0.5; distance += step) {
			Vec3 point = nn(center.m_82549_(direction.m_82490_(distance)).m_82549_(side.m_82490_(sideOffset)));
			level.m_8767_(nn((SimpleParticleType)JujutsucraftaddonModParticleTypes.DASH_1.get()), point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
			if (coreLane || (index & 1) == 0) {
				level.m_8767_(nn((SimpleParticleType)JujutsucraftaddonModParticleTypes.BLUEE.get()), point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
			}

			if (!coreLane && index % 3 == 0) {
				// These dark particles sit just above the user's feet height rather than on the
				// lane, marking the ground under side lanes every third point.
				level.m_8767_(nn((SimpleParticleType)JujutsucraftaddonModParticleTypes.CURSE_POWER_BLUE_DARK.get()), point.f_82479_, user.m_20186_() + 0.08, point.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
			}

			index++;
		}
	}

	private static Vec3 rotateHorizontal(Vec3 direction, double angle) {
		double cos = Math.cos(angle);
		double sin = Math.sin(angle);
		Vec3 rotated = nn(new Vec3(
				direction.f_82479_ * cos - direction.f_82481_ * sin,
				0.0,
				direction.f_82479_ * sin + direction.f_82481_ * cos
		));
		// Falls back to the unrotated direction if rotation produced a near-zero vector.
		return rotated.m_82556_() < 1.0E-8 ? direction : nn(rotated.m_82541_());
	}

	private static int spawnFrameImpactStarBurst(
			ServerLevel level,
			LivingEntity target,
			int stacks,
			Vec3 hitDirection,
			int particleBudget
	) {
		// The budget is capped at 20 particles per call. Zero or less spawns nothing and plays no
		// sound.
		int budget = Mth.m_14045_(particleBudget, 0, 20);
		if (budget <= 0) {
			return 0;
		}

		Vec3 center = nn(new Vec3(target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.55, target.m_20189_()));
		int rays = Mth.m_14045_(limitlessInt("naoya.frame_impact.burst_rays", 8, 6), 6, 12);
		double length = limitlessValue("naoya.frame_impact.burst_length", 5.5, 0.35)
				+ Math.max(0, stacks) * limitlessValue("naoya.frame_impact.burst_length_per_stack", 0.2, 0.0);
		double spacing = limitlessValue("naoya.frame_impact.burst_step", 0.35, 0.15);
		int used = 0;
		int centerParticles = Math.min(3, budget);
		level.m_8767_(nn((SimpleParticleType)JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_BLUE.get()), center.f_82479_, center.f_82480_, center.f_82481_, centerParticles, 0.16, 0.12, 0.16, 0.02);
		used += centerParticles;
		if (used < budget) {
			level.m_8767_(nn((SimpleParticleType)JujutsucraftaddonModParticleTypes.BLUE_PUNCH.get()), center.f_82479_, center.f_82480_, center.f_82481_, 1, 0.12, 0.1, 0.12, 0.01);
			used++;
		}

		// Whatever the centre particles leave of the budget is spread ray by ray. Bands sit at
		// spacing × 1, 3, 5… and are capped at the burst length. For example, a budget of 20 with
		// 8 rays gives 4 centre particles plus 16 ray points, at 0.35 and 1.05 when spacing is
		// 0.35.
		int pointIndex = 0;
		while (used < budget) {
			int ray = pointIndex % rays;
			int band = pointIndex / rays;
			double distance = Math.min(length, spacing * (1 + band * 2));
			Vec3 point = nn(center.m_82549_(frameImpactRayDirection(ray, rays, hitDirection).m_82490_(distance)));
			SimpleParticleType particle = (pointIndex & 1) == 0
					? nn((SimpleParticleType)JujutsucraftaddonModParticleTypes.BLUEE.get())
					: nn((SimpleParticleType)JujutsucraftaddonModParticleTypes.THUNDER_BLUE.get());
			level.m_8767_(particle, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.012, 0.012, 0.012, 0.0);
			used++;
			pointIndex++;
		}

		level.m_5594_(null, target.m_20183_(), nn((SoundEvent)JujutsucraftModSounds.GLASS_CRASH.get()), SoundSource.PLAYERS, 1.15F, 1.25F);
		level.m_5594_(null, target.m_20183_(), nn((SoundEvent)JujutsucraftModSounds.THUNDER_IMPACT.get()), SoundSource.PLAYERS, 0.55F, 1.55F);
		// This always equals the clamped budget, since the loop fills it exactly.
		return used;
	}

	private static int spawnFrameImpactStarBurstRefresh(
			ServerLevel level,
			LivingEntity target,
			int stacks,
			int rays,
			Vec3 hitDirection,
			int particleBudget
	) {
		int budget = Mth.m_14045_(particleBudget, 0, 20);
		if (budget <= 0) {
			return 0;
		}

		int originalBudget = budget;
		Vec3 center = nn(new Vec3(target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.55, target.m_20189_()));
		double length = limitlessValue("naoya.frame_impact.burst_length", 5.5, 0.35)
				+ Math.max(0, stacks) * limitlessValue("naoya.frame_impact.burst_length_per_stack", 0.2, 0.0);
		int centerParticles = Math.min(2, budget);
		level.m_8767_(nn((SimpleParticleType)JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_BLUE.get()), center.f_82479_, center.f_82480_, center.f_82481_, centerParticles, 0.14, 0.12, 0.14, 0.01);
		budget -= centerParticles;
		int rayCount = Mth.m_14045_(rays, 6, 12);
		// Even bands sit at 55% of the length and odd bands at the full length. For example, a
		// budget of 20 with 8 rays puts 8 points at 0.55L, 8 at L and 2 more at 0.55L.
		for (int pointIndex = 0; pointIndex < budget; pointIndex++) {
			int ray = pointIndex % rayCount;
			int band = pointIndex / rayCount;
			double fraction = (band & 1) == 0 ? 0.55 : 1.0;
			Vec3 point = nn(center.m_82549_(frameImpactRayDirection(ray, rayCount, hitDirection).m_82490_(length * fraction)));
			level.m_8767_(nn((SimpleParticleType)JujutsucraftaddonModParticleTypes.BLUEE.get()), point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.015, 0.015, 0.015, 0.0);
		}

		// Reports the whole clamped budget as used, including the centre particles.
		return originalBudget;
	}

	private static void spawnFrameImpactReleaseBurst(ServerLevel level, LivingEntity target) {
		double centerY = target.m_20186_() + target.m_20206_() * 0.58;
		level.m_8767_(nn((SimpleParticleType)JujutsucraftaddonModParticleTypes.BLUE_PUNCH.get()), target.m_20185_(), centerY, target.m_20189_(), 1, 0.08, 0.08, 0.08, 0.01);
		level.m_8767_(nn((SimpleParticleType)JujutsucraftaddonModParticleTypes.THUNDER_BLUE.get()), target.m_20185_(), centerY, target.m_20189_(), 5, 0.22, 0.18, 0.22, 0.03);
		level.m_8767_(nn((SimpleParticleType)JujutsucraftaddonModParticleTypes.BLUEE.get()), target.m_20185_(), centerY, target.m_20189_(), 10, 0.32, 0.24, 0.32, 0.02);
		level.m_8767_(nn((SimpleParticleType)JujutsucraftModParticleTypes.PARTICLE_BLUE.get()), target.m_20185_(), centerY, target.m_20189_(), 4, 0.28, 0.2, 0.28, 0.02);
		level.m_5594_(null, target.m_20183_(), nn((SoundEvent)JujutsucraftModSounds.CRUSH.get()), SoundSource.PLAYERS, 0.85F, 1.25F);
	}

	private static void scheduleFrameImpactAftermath(ServerLevel level, LivingEntity target) {
		int aftermathTicks = limitlessInt("naoya.frame_impact.aftermath_ticks", 14, 0);
		if (aftermathTicks <= 0) {
			return;
		}

		// A floor of 1 keeps the scheduling loop from never advancing.
		int interval = Math.max(1, limitlessInt("naoya.frame_impact.aftermath_interval_ticks", 2, 1));
		// Only the UUID is captured. Each delayed task looks the target up again and does nothing
		// once it is gone or dead.
		UUID targetId = target.m_20148_();
		// With 14 ticks and an interval of 2, seven tasks run at ticks 2, 4, … 14.
		for (int delay = interval; delay <= aftermathTicks; delay += interval) {
			// A per-iteration copy is needed because the lambda cannot capture the changing loop
			// variable.
			int age = delay;
			JujutsucraftaddonMod.queueServerWork(delay, () -> {
				Entity entity = level.m_8791_(targetId);
				if (entity instanceof LivingEntity living && living.m_6084_()) {
					spawnFrameImpactAftermath(level, living, age, aftermathTicks, interval);
				}
			});
		}
	}

	private static void spawnFrameImpactAftermath(ServerLevel level, LivingEntity target, int ageTicks, int totalTicks, int intervalTicks) {
		double fade = 1.0 - Mth.m_14008_((double)ageTicks / Math.max(1, totalTicks), 0.0, 1.0);
		// The count fades with age but never drops below 1. At age 2 of 14, fade is about 0.86 and
		// gives 3 particles; at age 14 it gives 1.
		int blueCount = Math.max(1, Mth.m_14165_(3.0 * fade));
		double centerY = target.m_20186_() + target.m_20206_() * 0.45;
		level.m_8767_(nn((SimpleParticleType)JujutsucraftaddonModParticleTypes.CURSED_ENERGY.get()), target.m_20185_(), centerY, target.m_20189_(), blueCount, 0.45, 0.26, 0.45, 0.01);
		// With an interval of 2, the dark ground particle appears only at ages 4, 8 and 12.
		if (ageTicks % Math.max(1, intervalTicks * 2) == 0) {
			level.m_8767_(nn((SimpleParticleType)JujutsucraftaddonModParticleTypes.CURSE_POWER_BLUE_DARK.get()), target.m_20185_(), target.m_20186_() + 0.15, target.m_20189_(), 1, 0.5, 0.05, 0.5, 0.0);
		}
	}
}
