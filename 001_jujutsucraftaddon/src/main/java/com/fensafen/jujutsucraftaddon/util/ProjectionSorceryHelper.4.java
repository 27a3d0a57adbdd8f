package com.fensafen.jujutsucraftaddon.util;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ProjectionSorceryHelper {
   /**
    * Phase lengths in ticks, in play order. cloneTicks takes any slack.
    */
   private record FrameImpactPhasePlan(int frameTicks, int particlesTicks, int raysTicks, int cloneTicks,
         int finishTicks) {
   }

   /**
    * Absolute tick offsets from the sequence start.
    */
   private record FrameImpactPhaseState(int frameEnd, int particlesEnd, int raysEnd, int finishStart) {
   }

   private static void startFrameImpactCloneSequence(ServerLevel level, LivingEntity living, LivingEntity target,
         int duration, Vec3 snapshotDirection, int stacksSnapshot) {
      // Clear any leftover clones before starting this sequence.
      cleanupProjectionClones(living, "frame_impact");

      CompoundTag data = living.getPersistentData();
      // At least one tick, so the phase plan and the progress maths never get a zero total.
      int safeDuration = Math.max(1, duration);
      FrameImpactPhasePlan phasePlan = frameImpactPhasePlan(safeDuration);
      int rays = Mth.m_14045_(limitlessInt("naoya.frame_impact.burst_rays", 8, 6), 6, 12);
      double spacing = limitlessValue("naoya.frame_impact.clone_spacing", 4.5D, 0.0D);
      double runStep = limitlessValue("naoya.frame_impact.run_step", 2.25D, 0.1D);
      int maxFirstRunLanes = Math.min(rays, 12);
      int startLanes = Mth.m_14045_(limitlessInt("naoya.frame_impact.run_lanes_start", 1, 1), 1,
            maxFirstRunLanes);
      int endLanes = Mth.m_14045_(limitlessInt("naoya.frame_impact.run_lanes_end", 5, 1), startLanes,
            maxFirstRunLanes);
      int startWaveInterval = limitlessInt("naoya.frame_impact.run_wave_interval_start", 7, 1);
      int endWaveInterval = Math.min(startWaveInterval,
            limitlessInt("naoya.frame_impact.run_wave_interval_end", 2, 1));
      int cloneLifetime = limitlessInt("naoya.frame_impact.run_clone_lifetime_ticks", 3, 1);
      double cloneKnockback = limitlessValue("naoya.frame_impact.run_clone_knockback", 0.25D, 0.0D);
      int burstRefreshInterval = limitlessInt("naoya.frame_impact.burst_refresh_ticks", 2, 1);
      double vortexRadius = limitlessValue("naoya.frame_impact.vortex_radius", 1.1D, 0.1D);
      double vortexSpeed = limitlessValue("naoya.frame_impact.vortex_speed", 0.9D, 0.0D);
      int vortexInterval = limitlessInt("naoya.frame_impact.vortex_interval_ticks", 1, 1);

      Vec3 snapshot = snapshotDirection;
      // A near-zero snapshot falls back to the look direction. Otherwise it is flattened to the
      // horizontal plane before normalising.
      if (snapshot.m_82556_() < 1.0E-8D) {
         snapshot = horizontalLook(living);
      } else {
         snapshot = nn(new Vec3(snapshot.f_82479_, 0.0D, snapshot.f_82481_).m_82541_());
      }

      data.m_128405_("JJKU_FrameImpactSequenceTicks", safeDuration);
      data.m_128405_("JJKU_FrameImpactSequenceTotalTicks", safeDuration);
      data.m_128359_("JJKU_FrameImpactSequenceTarget", target.m_20149_());
      data.m_128347_("JJKU_FrameImpactCloneDirectionX", snapshot.f_82479_);
      data.m_128347_("JJKU_FrameImpactCloneDirectionZ", snapshot.f_82481_);
      data.m_128405_("JJKU_FrameImpactRayCount", rays);
      data.m_128405_("JJKU_FrameImpactStacksSnapshot", Math.max(0, stacksSnapshot));
      data.m_128347_("JJKU_FrameImpactCloneSpacing", spacing);
      data.m_128347_("JJKU_FrameImpactRunStep", runStep);
      data.m_128405_("JJKU_FrameImpactRunLanesStart", startLanes);
      data.m_128405_("JJKU_FrameImpactRunLanesEnd", endLanes);
      data.m_128405_("JJKU_FrameImpactRunWaveIntervalStart", startWaveInterval);
      data.m_128405_("JJKU_FrameImpactRunWaveIntervalEnd", endWaveInterval);
      data.m_128405_("JJKU_FrameImpactRunCloneLifetime", cloneLifetime);
      data.m_128347_("JJKU_FrameImpactRunCloneKnockback", cloneKnockback);
      data.m_128405_("JJKU_FrameImpactBurstRefreshInterval", burstRefreshInterval);
      data.m_128347_("JJKU_FrameImpactVortexRadius", vortexRadius);
      data.m_128347_("JJKU_FrameImpactVortexSpeed", vortexSpeed);
      data.m_128405_("JJKU_FrameImpactVortexInterval", vortexInterval);
      // Phase boundaries are stored as cumulative tick offsets. A 60-tick duration with defaults
      // gives 10, 22, 32 and 48, and the clone phase fills 32 to 48.
      int particlesEnd = phasePlan.frameTicks() + phasePlan.particlesTicks();
      int raysEnd = particlesEnd + phasePlan.raysTicks();
      int finishStart = safeDuration - phasePlan.finishTicks();
      data.m_128405_("JJKU_FrameImpactPhaseFrameEnd", phasePlan.frameTicks());
      data.m_128405_("JJKU_FrameImpactPhaseParticlesEnd", particlesEnd);
      data.m_128405_("JJKU_FrameImpactPhaseRaysEnd", raysEnd);
      data.m_128405_("JJKU_FrameImpactPhaseFinishStart", finishStart);

      // Game time at which leftover clones get cleaned up as a backup.
      data.m_128356_("JJKU_FrameImpactCloneCleanup", level.m_46467_() + safeDuration + cloneLifetime + 2L);
   }

   private static void tickFrameImpactCloneSequence(LivingEntity living) {
      CompoundTag data = living.getPersistentData();
      int remaining = data.m_128451_("JJKU_FrameImpactSequenceTicks");
      if (remaining <= 0) {
         return;
      }

      Level level = living.m_9236_();
      if (!(level instanceof ServerLevel) || !living.m_6084_() || !isInfusedDomain(living)) {
         stopFrameImpact(living);
         return;
      }
      ServerLevel server = (ServerLevel) level;

      LivingEntity target = resolveOwner(living.m_9236_(),
            safeString(living.getPersistentData().m_128461_("JJKU_FrameImpactSequenceTarget")));
      boolean finishStarted = living.getPersistentData().m_128471_("JJKU_FrameImpactFinishStarted");
      // Once the finale has begun, the framed-owner and damage tags on the target are no longer
      // required.
      if (target == null || !target.m_6084_() || target.m_9236_() != living.m_9236_()
            || !isValidProjectionEnemy(living, target)
            || !(finishStarted
                  || (living.m_20149_().equals(target.getPersistentData().m_128461_("JJKU_FramedOwner"))
                        && target.getPersistentData().m_128441_("JJKU_FramedImpactDamage")))) {
         stopFrameImpact(living);
         return;
      }

      spawnFrameImpactSequenceTick(server, living, target, remaining);

      remaining--;
      // Natural end of the sequence uses the two-argument stop. Every early abort above uses the
      // one-argument form.
      if (remaining <= 0) {
         stopFrameImpact(living, false);
      } else {
         living.getPersistentData().m_128405_("JJKU_FrameImpactSequenceTicks", remaining);
      }
   }

   private static void spawnFrameImpactSequenceTick(ServerLevel level, LivingEntity living, LivingEntity target, int remaining) {
      CompoundTag data = living.getPersistentData();
      int total = Math.max(1, data.m_128451_("JJKU_FrameImpactSequenceTotalTicks"));
      // Remaining counts down from total, so the first tick has elapsed 0 and the last has
      // total-1.
      int elapsed = Math.max(0, total - Math.max(0, remaining));
      FrameImpactPhaseState phaseState = frameImpactPhaseState(data, total);

      // From finishStart on, every tick stops here. The finale starts once, on the first such
      // tick.
      if (elapsed >= phaseState.finishStart()) {
         if (!data.m_128471_("JJKU_FrameImpactFinishStarted")) {
            startFrameImpactFinale(level, living, target);
         }
         return;
      }
      // Nothing spawns during the frame phase.
      if (elapsed < phaseState.frameEnd()) {
         return;
      }

      int rays = Mth.m_14045_(data.m_128451_("JJKU_FrameImpactRayCount"), 6, 12);
      double spacing = Math.max(0.0D, data.m_128459_("JJKU_FrameImpactCloneSpacing"));
      double step = Math.max(0.1D, data.m_128459_("JJKU_FrameImpactRunStep"));
      int cloneLifetime = Math.max(1, data.m_128451_("JJKU_FrameImpactRunCloneLifetime"));
      double hitKnockback = Math.max(0.0D, data.m_128459_("JJKU_FrameImpactRunCloneKnockback"));
      // Defaults give ceil(4.5/2.25) = 2 ticks. Long runs are capped at 8 ticks and the step is
      // widened so the clone still covers the full spacing: spacing 30 with step 2.25 would need
      // 14 ticks, so the step becomes 3.75.
      int lifetimeTicks = Math.max(1, Mth.m_14165_(spacing / step));
      if (lifetimeTicks > 8) {
         lifetimeTicks = 8;
         step = spacing / lifetimeTicks;
      }
      Vec3 direction = storedFrameImpactHitDirection(living);
      // Per-tick particle budget. The initial burst takes at most half, the vortex takes what
      // remains, the refresh takes a third of the rest, and the run clones get whatever is left.
      int maxParticles = 20;
      int particlesUsed = 0;
      if (elapsed >= phaseState.particlesEnd() && !data.m_128471_("JJKU_FrameImpactRaysStarted")) {
         int burstParticleCap = Math.max(1, maxParticles / 2);
         particlesUsed += spawnFrameImpactStarBurst(level, target, data.m_128451_("JJKU_FrameImpactStacksSnapshot"),
               direction, burstParticleCap);
         data.m_128379_("JJKU_FrameImpactRaysStarted", true);
         // The aftermath begins when the star burst launches.
         scheduleFrameImpactAftermath(level, target);
      }

      int vortexInterval = Math.max(1, data.m_128451_("JJKU_FrameImpactVortexInterval"));
      if (elapsed % vortexInterval == 0) {
         particlesUsed += spawnFrameImpactVortex(level, target,
               Math.max(0.1D, data.m_128459_("JJKU_FrameImpactVortexRadius")),
               Math.max(0.0D, data.m_128459_("JJKU_FrameImpactVortexSpeed")),
               maxParticles - particlesUsed);
      }

      int burstRefreshInterval = Math.max(1, data.m_128451_("JJKU_FrameImpactBurstRefreshInterval"));
      // The strict check keeps the refresh off the tick where the initial burst has just set
      // RaysStarted.
      if (elapsed >= phaseState.particlesEnd() && data.m_128471_("JJKU_FrameImpactRaysStarted")
            && elapsed > phaseState.particlesEnd() && elapsed % burstRefreshInterval == 0) {
         int refreshParticleCap = Math.max(1, (maxParticles - particlesUsed) / 3);
         particlesUsed += spawnFrameImpactStarBurstRefresh(level, target,
               data.m_128451_("JJKU_FrameImpactStacksSnapshot"), rays, direction, refreshParticleCap);
      }

      particlesUsed += spawnFrameImpactRunClones(level, living, target, elapsed, total, rays, spacing, step,
            lifetimeTicks, cloneLifetime, hitKnockback, phaseState.raysEnd(), phaseState.finishStart(), direction,
            maxParticles - particlesUsed);
   }

   private static int spawnFrameImpactRunClones(ServerLevel level, LivingEntity living, LivingEntity target,
         int elapsed, int total, int rays, double spacing, double step, int lifetimeTicks,
         int cloneLifetime, double hitKnockback, int runStart, int finishStart, Vec3 direction, int particleBudget) {
      // Rebuilds the whole wave schedule from the run start on every tick instead of storing it.
      // Waves start at 0, then keep starting one interval after the previous start, and each wave
      // lives for lifetimeTicks + 1 ticks.
      int local = elapsed - runStart;
      int lifetime = Math.max(1, finishStart - runStart);
      if (local < 0) {
         return 0;
      }
      CompoundTag data = living.getPersistentData();

      int particlesUsed = 0;
      int rayCursor = 0;
      int nextStart = 0;
      int waveIndex = 0;
      // Loop guard only. Intervals are at least 1, so no more than local+1 waves can start anyway.
      int maxWaves = Math.max(lifetime + 8 + 1, 1);
      while (nextStart <= local && waveIndex <= maxWaves) {
         double progress = frameImpactFreezeProgress(nextStart, lifetime);
         int clonesPerStart = frameImpactRunLanesForProgress(data, progress, rays);
         int age = local - nextStart;
         int rayStep = frameImpactRayStep(waveIndex, rays);
         // Before its last tick, a wave places clones that close in by step each tick. On age ==
         // lifetimeTicks it hits instead, with knockback and a spark.
         if (age <= lifetimeTicks) {
            for (int lane = 0; lane < clonesPerStart; lane++) {
               int ray = Math.floorMod(rayCursor + (lane * rayStep), rays);
               Vec3 rayDirection = frameImpactRayDirection(ray, rays, direction);
               // Clones sit out along the ray and run back toward the target, so the knockback
               // pushes along the inward direction.
               Vec3 runDirection = nn(rayDirection.m_82490_(-1.0D).m_82541_());
               if (age >= lifetimeTicks) {
                  addFrameImpactRunKnockback(target, runDirection, hitKnockback);
                  particlesUsed += spawnFrameImpactRunHitSpark(level, target, particleBudget - particlesUsed);
               } else {
                  double distance = Math.max(0.0D, spacing - age * step);
                  spawnFrameImpactRunClone(level, living, target, ray, rayDirection, runDirection, distance,
                        cloneLifetime);
               }
            }
         }
         // Moves the starting ray forward by the lanes used, so consecutive waves begin on
         // different rays.
         rayCursor = Math.floorMod(rayCursor + clonesPerStart, rays);
         int waveInterval = frameImpactRunWaveIntervalForProgress(data, progress);
         nextStart += waveInterval;
         waveIndex++;
      }
      return particlesUsed;
   }

   private static double frameImpactFreezeProgress(int elapsed, int total) {
      // Uses total-1 so the last start tick reaches 1.0. With 16 clone ticks, a start at tick 15
      // gives progress 1.0.
      int span = Math.max(1, total - 1);
      return Mth.m_14008_(elapsed / (double) span, 0.0D, 1.0D);
   }

   private static int frameImpactRunLanesForProgress(CompoundTag data, double progress, int rays) {
      int safeRays = Math.max(1, rays);
      int maxParallel = Math.min(safeRays, 12);
      int start = Mth.m_14045_(data.m_128451_("JJKU_FrameImpactRunLanesStart"), 1, maxParallel);
      int end = Mth.m_14045_(data.m_128451_("JJKU_FrameImpactRunLanesEnd"), start, maxParallel);
      // Quadratic ease-in: lanes grow slowly at first and faster later. With defaults 1 to 5 at
      // progress 0.5, this gives 1+4*0.25 = 2 lanes.
      double eased = progress * progress;
      double value = start + ((end - start) * eased);
      return Mth.m_14045_(Mth.m_14165_(value), 1, maxParallel);
   }

   private static int frameImpactRunWaveIntervalForProgress(CompoundTag data, double progress) {
      int start = Math.max(1, data.m_128451_("JJKU_FrameImpactRunWaveIntervalStart"));
      // End is capped at start, so waves only ever come faster. With defaults 7 to 2 at progress
      // 0.5, the interval is ceil(7-5*0.25) = 6 ticks.
      int end = Math.max(1, Math.min(start, data.m_128451_("JJKU_FrameImpactRunWaveIntervalEnd")));
      double eased = progress * progress;
      double interval = start + ((end - start) * eased);
      return Math.max(1, Mth.m_14165_(interval));
   }

   /**
    * Splits the duration into phase lengths. When the configured phases fit, all spare ticks go to
    * the clone phase: defaults 10+12+10+12 = 44, so a 60-tick duration gives 16 clone ticks. When
    * they don't fit, the clone phase gets 0, and the finish phase keeps at least 1 tick because
    * one tick is held back before scaling and added to it afterwards.
    */
   private static FrameImpactPhasePlan frameImpactPhasePlan(int duration) {
      int safeDuration = Math.max(1, duration);
      int baseFrame = limitlessInt("naoya.frame_impact.phase_frame_ticks", 10, 0);
      int baseParticles = limitlessInt("naoya.frame_impact.phase_particles_ticks", 12, 0);
      int baseRunway = limitlessInt("naoya.frame_impact.phase_rays_ticks", 10, 0);
      int baseFinish = limitlessInt("naoya.frame_impact.phase_finish_ticks", 12, 1);
      int configuredTotal = baseFrame + baseParticles + baseRunway + baseFinish;

      if (configuredTotal <= safeDuration) {
         int slack = safeDuration - configuredTotal;
         return new FrameImpactPhasePlan(baseFrame, baseParticles, baseRunway, slack, baseFinish);
      }

      int authoredDuration = Math.max(0, safeDuration - 1);
      int[] scaled = scaleFrameImpactPhaseParts(authoredDuration, baseFrame, baseParticles, baseRunway,
            Math.max(0, baseFinish - 1));
      return new FrameImpactPhasePlan(scaled[0], scaled[1], scaled[2], 0, scaled[3] + 1);
   }

   /**
    * Shares target ticks among the parts in proportion to their sizes, using largest remainders,
    * so the result always sums to target. Example: target 22 over 10,12,10,11 floors to 5,6,5,5 =
    * 21, and the extra tick goes to the last part (remainder .63), giving 5,6,5,6. Each part gains
    * at most one tick, and ties go to the lowest index.
    */
   private static int[] scaleFrameImpactPhaseParts(int target, int... baseParts) {
      int[] scaled = new int[baseParts.length];
      if (target <= 0) {
         return scaled;
      }
      int total = 0;
      for (int value : baseParts) {
         total += Math.max(0, value);
      }
      if (total <= 0) {
         return scaled;
      }

      double multiplier = target / (double) total;
      double[] remainders = new double[baseParts.length];
      int assigned = 0;
      for (int i = 0; i < baseParts.length; i++) {
         double exact = Math.max(0, baseParts[i]) * multiplier;
         scaled[i] = Mth.m_14107_(exact);
         remainders[i] = exact - scaled[i];
         assigned += scaled[i];
      }

      while (assigned < target) {
         int best = 0;
         for (int i = 1; i < remainders.length; i++) {
            if (remainders[i] > remainders[best]) {
               best = i;
            }
         }
         scaled[best]++;
         // Marks this part as used so it cannot receive a second extra tick.
         remainders[best] = -1.0D;
         assigned++;
      }

      return scaled;
   }

   /**
    * Clamps the stored offsets so that frameEnd <= particlesEnd <= raysEnd <= finishStart <=
    * total-1. Elapsed only reaches total-1, so the finale is always reached.
    */
   private static FrameImpactPhaseState frameImpactPhaseState(CompoundTag data, int total) {
      int safeTotal = Math.max(1, total);
      int frameEnd = Mth.m_14045_(data.m_128451_("JJKU_FrameImpactPhaseFrameEnd"), 0, safeTotal);
      int particlesEnd = Mth.m_14045_(data.m_128451_("JJKU_FrameImpactPhaseParticlesEnd"), frameEnd, safeTotal);
      int finishStart = Mth.m_14045_(data.m_128451_("JJKU_FrameImpactPhaseFinishStart"), particlesEnd, safeTotal - 1);
      int runEnd = Mth.m_14045_(data.m_128451_("JJKU_FrameImpactPhaseRaysEnd"), particlesEnd, finishStart);
      return new FrameImpactPhaseState(frameEnd, particlesEnd, runEnd, finishStart);
   }

   private static void startFrameImpactFinale(ServerLevel level, LivingEntity living, LivingEntity target) {
      CompoundTag data = living.getPersistentData();
      // Set first, so later ticks skip a second finale and stop requiring the framed tags.
      data.m_128379_("JJKU_FrameImpactFinishStarted", true);
      cleanupProjectionClones(living, "frame_impact");
      releaseFrameImpactInvisibility(living);
      approachFrameImpactFinale(level, living, target);
      startFrameImpactTopSpeedPunch(living);
      releaseDelayedFrameImpact(target, living);
   }

   private static void approachFrameImpactFinale(ServerLevel level, LivingEntity living, LivingEntity target) {
      double desiredDistance = limitlessValue("naoya.frame_impact.finish_approach_distance", 2.5D, 0.0D);
      Vec3 direction = storedFrameImpactHitDirection(living);
      if (direction.m_82556_() < 1.0E-8D) {
         direction = horizontalLookTo(living, target);
      }
      // Places the user desiredDistance back along the hit direction at the target's height. If
      // that spot is blocked, or the distance is 0, the user only turns to face the target.
      Vec3 destination = nn(target.m_20182_().m_82546_(direction.m_82541_().m_82490_(desiredDistance)));
      AABB destinationBox = living.m_20191_().m_82386_(
            destination.f_82479_ - living.m_20185_(),
            target.m_20186_() - living.m_20186_(),
            destination.f_82481_ - living.m_20189_());
      if (desiredDistance <= 0.0D || !level.m_45756_(living, destinationBox)) {
         faceFrameImpactTarget(living, target);
      } else {
         moveFrameImpactUser(living, destination.f_82479_, target.m_20186_(), destination.f_82481_, target);
      }
      // Clears motion and fall distance. The hurt-marked flag makes the zeroed velocity get sent
      // out.
      living.m_20256_(Vec3.f_82478_);
      living.f_19789_ = 0.0F;
      living.f_19864_ = true;
   }

   private static void moveFrameImpactUser(LivingEntity living, double x, double y, double z, LivingEntity target) {
      // Passes the eye height the user will have at the destination by keeping the current eye
      // offset.
      float[] rotation = frameImpactLookRotation(x, living.m_20188_() + (y - living.m_20186_()), z, target);
      // Players are moved through their connection so the client receives the new position and
      // rotation. Other entities are set directly.
      if (living instanceof ServerPlayer) {
         ServerPlayer player = (ServerPlayer) living;
         player.f_8906_.m_9774_(x, y, z, rotation[0], rotation[1]);
      } else {
         living.m_6034_(x, y, z);
         living.m_146922_(rotation[0]);
         living.m_146926_(rotation[1]);
      }
      living.m_5616_(rotation[0]);
      living.m_5618_(rotation[0]);
   }

   private static void faceFrameImpactTarget(LivingEntity living, LivingEntity target) {
      float[] rotation = frameImpactLookRotation(living.m_20185_(), living.m_20188_(), living.m_20189_(), target);
      living.m_146922_(rotation[0]);
      living.m_146926_(rotation[1]);
      living.m_5616_(rotation[0]);
      living.m_5618_(rotation[0]);
      if (living instanceof ServerPlayer) {
         ServerPlayer player = (ServerPlayer) living;
         player.f_8906_.m_9774_(player.m_20185_(), player.m_20186_(), player.m_20189_(), rotation[0], rotation[1]);
      }
   }

   private static float[] frameImpactLookRotation(double sourceX, double sourceEyeY, double sourceZ, LivingEntity target) {
      // Aims at 55% of the target's height. Yaw follows the game convention of atan2(dz,dx) minus
      // 90 degrees, and pitch is negative when looking up.
      Vec3 aim = nn(new Vec3(target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.55D, target.m_20189_()));
      Vec3 delta = nn(aim.m_82492_(sourceX, sourceEyeY, sourceZ));
      double horizontal = Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_);
      float yaw = (float) (Math.toDegrees(Math.atan2(delta.f_82481_, delta.f_82479_)) - 90.0D);
      float pitch = (float) -Math.toDegrees(Math.atan2(delta.f_82480_, horizontal));
      return new float[] {yaw, pitch};
   }

   private static void startFrameImpactTopSpeedPunch(LivingEntity living) {
      // Only the server sets up the punch state.
      if (living.m_9236_().m_5776_()) {
         return;
      }
      CompoundTag data = living.getPersistentData();
      Vec3 direction = nn(living.m_20154_());
      if (direction.m_82556_() < 1.0E-8D) {
         direction = horizontalLook(living);
      } else {
         direction = nn(direction.m_82541_());
      }
      data.m_128379_("JJKU_FrameImpactTopSpeedSkill", true);
      data.m_128347_("skill", 1907.0D);
      data.m_128347_("cnt10", 20.0D);
      data.m_128347_("cnt6", 5.0D);
      data.m_128379_("PRESS_Z", false);
      // The power vector is the look direction scaled by 9. A zero look falls back to the
      // horizontal look.
      data.m_128347_("x_power", direction.f_82479_ * 9.0D);
      data.m_128347_("y_power", direction.f_82480_ * 9.0D);
      data.m_128347_("z_power", direction.f_82481_ * 9.0D);
      data.m_128347_("yaw", living.m_146908_());
      data.m_128347_("pitch", living.m_146909_());
      living.m_7292_(new MobEffectInstance(nn((MobEffect) JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()), Integer.MAX_VALUE, 0, false, false));
   }

   // Picks a step that is coprime with the ray count so each wave visits every ray.
   private static int frameImpactRayStep(int waveIndex, int rays) {
      int safeRays = Math.max(1, rays);
      int candidate = 1 + Math.floorMod((waveIndex * 2) + 1, Math.max(1, safeRays - 1));
      if ((candidate & 1) == 0) {
         candidate++;
      }
      candidate = Math.floorMod(candidate, safeRays);
      if (candidate == 0) {
         candidate = 1;
      }
      // Steps by 2 until a coprime value turns up. If none is found, 1 is returned, which is
      // coprime with any count.
      for (int i = 0; i < safeRays; i++) {
         if (gcd(candidate, safeRays) == 1) {
            return candidate;
         }
         candidate = Math.floorMod(candidate + 2, safeRays);
         if (candidate == 0) {
            candidate = 1;
         }
      }
      return 1;
   }

   private static int gcd(int a, int b) {
      int x = Math.abs(a);
      int y = Math.abs(b);
      while (y != 0) {
         int t = x % y;
         x = y;
         y = t;
      }
      // Never returns 0, so gcd(0,0) counts as 1.
      return Math.max(1, x);
   }

}
