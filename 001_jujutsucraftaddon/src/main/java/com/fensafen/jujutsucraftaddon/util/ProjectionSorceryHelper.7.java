package com.fensafen.jujutsucraftaddon.util;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;
import java.util.Comparator;
import java.util.List;

import net.mcreator.jujutsucraft.entity.EntityProjectionSorceryEntity;
import net.mcreator.jujutsucraft.entity.FrameEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ProjectionSorceryHelper {
   private static final String[] BARRAGE_CLONE_ANIMATIONS = new String[]{"punch_left", "punch_right"};

   private static void startBackPushDash(LivingEntity user) {
      // Old clones and trail state are cleared first, so a restarted dash never mixes in slots or
      // distance from the previous one.
      cleanupProjectionClones(user, "back_push");
      clearBackPushTrailState(user);
      Vec3 look = nn(user.m_20154_());
      // A near-zero look vector cannot be normalised, so the horizontal look is used instead.
      if (look.m_82556_() < 1.0E-8D) {
         look = horizontalLook(user);
      } else {
         look = nn(look.m_82541_());
      }

      user.getPersistentData().m_128405_("JJKU_BackPushPhase", 2);
      // This 15-tick duration matches the phase length that the front-clone animation counts from.
      user.getPersistentData().m_128405_("JJKU_BackPushTicks", 15);
      user.getPersistentData().m_128347_("JJKU_BackPushDirectionX", look.f_82479_);
      user.getPersistentData().m_128347_("JJKU_BackPushDirectionY", look.f_82480_);
      user.getPersistentData().m_128347_("JJKU_BackPushDirectionZ", look.f_82481_);
      user.getPersistentData().m_128347_("JJKU_BackPushPreviousX", user.m_20185_());
      user.getPersistentData().m_128347_("JJKU_BackPushPreviousY", user.m_20186_());
      user.getPersistentData().m_128347_("JJKU_BackPushPreviousZ", user.m_20189_());
      // Removing anchor and start keys makes later ticks take fresh ones for this dash.
      user.getPersistentData().m_128473_("JJKU_BackPushAnchorX");
      user.getPersistentData().m_128473_("JJKU_BackPushAnchorY");
      user.getPersistentData().m_128473_("JJKU_BackPushAnchorZ");
      user.getPersistentData().m_128473_("JJKU_BackPushStartX");
      user.getPersistentData().m_128473_("JJKU_BackPushStartY");
      user.getPersistentData().m_128473_("JJKU_BackPushStartZ");
      user.getPersistentData().m_128347_("skill", 1935.0D);
      // The effect is applied only on the logical server, with no expiry.
      if (!user.m_9236_().f_46443_) {
         user.m_7292_(new MobEffectInstance(nn((MobEffect)JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()), Integer.MAX_VALUE, 0, false, false));
      }

      user.getPersistentData().m_128347_("cnt1", 0.0D);
      user.getPersistentData().m_128347_("cnt2", 0.0D);
      user.getPersistentData().m_128347_("cnt3", 1.0D);
      user.getPersistentData().m_128347_("x_power", look.f_82479_ * 3.0D);
      user.getPersistentData().m_128347_("y_power", look.f_82480_ * 3.0D);
      user.getPersistentData().m_128347_("z_power", look.f_82481_ * 3.0D);
      playProjectionAnimation(user.m_9236_(), user, 15, 5);
      if (user.m_9236_() instanceof ServerLevel level) {
         spawnBackPushFrontClones(level, user, look);
         level.m_5594_((Player)null, user.m_20183_(), nn(SoundEvents.f_12558_), SoundSource.NEUTRAL, 1.0F, 1.0F);
      }

   }

   private static void addBackPushTrailClones(ServerLevel level, LivingEntity user, Vec3 currentPos) {
      Vec3 previousPos = nn(new Vec3(user.getPersistentData().m_128459_("JJKU_BackPushTrailPreviousX"), user.getPersistentData().m_128459_("JJKU_BackPushTrailPreviousY"), user.getPersistentData().m_128459_("JJKU_BackPushTrailPreviousZ")));
      Vec3 movement = nn(currentPos.m_82546_(previousPos));
      double movementLength = movement.m_82553_();
      double travelBefore = Math.max(0.0D, user.getPersistentData().m_128459_("JJKU_BackPushTrailDistance"));
      double travelAfter = travelBefore + movementLength;
      double spacing = limitlessValue("naoya.back_push.back_clone_spacing", 1.0D, 0.1D);
      int maxClones = limitlessInt("naoya.back_push.back_clone_max_count", 12, 1);
      // Slot numbering continues from the number of back-push clones already owned, so each new
      // clone takes the next free slot.
      int spawn = getOwnedBackPushClones(user).size();
      int trailLifetime = 9;
      // The very first trail clone marks the point where this tick's movement began, before any
      // spaced clones.
      if (movementLength > 1.0E-8D && spawn == 0 && maxClones > 0 && spawnProjectionClone(level, user, previousPos, 0, trailLifetime, "back_push")) {
         EntityProjectionSorceryEntity trailClone = (EntityProjectionSorceryEntity)getOwnedBackPushClones(user).stream().filter((clone) -> {
            return clone.getPersistentData().m_128451_("JJKU_LimitlessAccelerationSlot") == 0;
         }).findFirst().orElse(null);
         if (trailClone != null) {
            trailClone.setAnimation("backstep");
            trailClone.getPersistentData().m_128405_("JJKU_BackPushCloneAnimation", 1);
         }

         spawn = 1;
      }

      while(movementLength > 1.0E-8D && spawn < maxClones) {
         // Trail clones sit at fixed intervals of total dash distance, so their spacing stays the
         // same whatever the speed per tick. Example: spacing 1, 2.5 travelled before, 1.5 this
         // tick, 3 clones already present: slot 3 lands at (3 - 2.5) / 1.5 = one third of this
         // tick's segment. Slot 4 at distance 4 is not below 4, so the loop stops.
         double cloneTravelDistance = (double)spawn * spacing;
         if (cloneTravelDistance >= travelAfter - 1.0E-8D) {
            break;
         }

         double cloneProgress = Mth.m_14008_((cloneTravelDistance - travelBefore) / movementLength, 0.0D, 1.0D);
         Vec3 clonePosition = nn(previousPos.m_165921_(currentPos, cloneProgress));
         int trailSlot = spawn;
         if (!spawnProjectionClone(level, user, clonePosition, trailSlot, trailLifetime, "back_push")) {
            // Stop at the first failed spawn, so later slots never appear ahead of a missing one.
            break;
         }

         EntityProjectionSorceryEntity trailClone = (EntityProjectionSorceryEntity)getOwnedBackPushClones(user).stream().filter((clone) -> {
            return clone.getPersistentData().m_128451_("JJKU_LimitlessAccelerationSlot") == trailSlot;
         }).findFirst().orElse(null);
         if (trailClone != null) {
            trailClone.setAnimation("backstep");
            trailClone.getPersistentData().m_128405_("JJKU_BackPushCloneAnimation", 1);
         }

         ++spawn;
      }

      // Distance and position are saved even when the loop stops early, so the next tick measures
      // from here.
      user.getPersistentData().m_128347_("JJKU_BackPushTrailDistance", travelAfter);
      user.getPersistentData().m_128347_("JJKU_BackPushTrailPreviousX", currentPos.f_82479_);
      user.getPersistentData().m_128347_("JJKU_BackPushTrailPreviousY", currentPos.f_82480_);
      user.getPersistentData().m_128347_("JJKU_BackPushTrailPreviousZ", currentPos.f_82481_);
   }

   private static void spawnBackPushFrontClones(ServerLevel level, LivingEntity user, Vec3 direction) {
      cleanupProjectionClones(user, "back_push");
      int frontClones = limitlessInt("naoya.back_push.front_clone_count", 2, 1);

      for(int index = 0; index < frontClones; ++index) {
         // A lifetime of 17 ticks lets the front clones outlast the 15-tick dash phase.
         spawnProjectionClone(level, user, user.m_20182_(), index, 17, "back_push");
      }

      updateBackPushFrontClones(user, direction, 15);
   }

   private static void updateBackPushFrontClones(LivingEntity user, Vec3 direction, int currentPhaseTicks) {
      List<EntityProjectionSorceryEntity> clones = getOwnedBackPushClones(user);
      if (!clones.isEmpty()) {
         // Sorting by slot keeps each clone on the same side from tick to tick.
         clones.sort(Comparator.comparingInt((clone) -> {
            return clone.getPersistentData().m_128451_("JJKU_LimitlessAccelerationSlot");
         }));
         Vec3 lookDirection = nn(direction);
         if (lookDirection.m_82556_() < 1.0E-8D) {
            lookDirection = horizontalLook(user);
         } else {
            lookDirection = nn(lookDirection.m_82541_());
         }

         Vec3 horizontalForward = nn(new Vec3(lookDirection.f_82479_, 0.0D, lookDirection.f_82481_));
         if (horizontalForward.m_82556_() < 1.0E-8D) {
            horizontalForward = horizontalLook(user);
         } else {
            horizontalForward = nn(horizontalForward.m_82541_());
         }

         // Rotating forward a quarter turn in the horizontal plane gives the lateral axis used for
         // the side offsets.
         Vec3 horizontalRight = nn(new Vec3(-horizontalForward.f_82481_, 0.0D, horizontalForward.f_82479_));
         double frontDistance = limitlessValue("naoya.back_push.front_clone_distance", 1.2D, 0.0D);
         double sideSpacing = limitlessValue("naoya.back_push.clone_lateral_spacing", 1.2D, 0.0D);
         // Minecraft yaw 0 faces +Z, hence the 90 degree shift. Forward (0, 0, 1) gives atan2(1,
         // 0) - 90 = 0.
         float cloneYaw = (float)(Math.toDegrees(Math.atan2(horizontalForward.f_82481_, horizontalForward.f_82479_)) - 90.0D);
         // Minecraft pitch is positive when looking down, so the sign flips. Clamping keeps asin
         // away from NaN when y rounds past 1.
         float clonePitch = (float)(-Math.toDegrees(Math.asin(Mth.m_14008_(lookDirection.f_82480_, -1.0D, 1.0D))));
         // Counts up from the 15-tick phase length set when the dash starts.
         int elapsedPhaseTicks = 15 - Math.max(0, currentPhaseTicks);
         int animationCycle = Math.max(0, elapsedPhaseTicks / 5);

         for(int index = 0; index < clones.size(); ++index) {
            EntityProjectionSorceryEntity clone = (EntityProjectionSorceryEntity)clones.get(index);
            int slot = Math.max(0, clone.getPersistentData().m_128451_("JJKU_LimitlessAccelerationSlot"));
            // Centres the row on the forward line. With spacing 1.2, two clones sit at -0.6 and
            // +0.6, and three at -1.2, 0 and 1.2.
            double side = ((double)index - (double)(clones.size() - 1) * 0.5D) * sideSpacing;
            Vec3 clonePosition = nn(user.m_20182_().m_82549_(lookDirection.m_82490_(frontDistance)).m_82549_(horizontalRight.m_82490_(side)));
            clone.m_6034_(clonePosition.f_82479_, clonePosition.f_82480_, clonePosition.f_82481_);
            clone.m_146922_(cloneYaw);
            clone.m_146926_(clonePitch);
            clone.m_5616_(cloneYaw);
            clone.m_5618_(cloneYaw);
            clone.f_19864_ = true;
            // Offset by one so an unset tag (0) never matches, and the first update always sets an
            // animation.
            int desiredAnimationMarker = animationCycle + 1;
            if (clone.getPersistentData().m_128451_("JJKU_BackPushCloneAnimation") != desiredAnimationMarker) {
               // Each clone switches punch side every 5 ticks, and neighbouring slots start on
               // opposite sides.
               String animation = BARRAGE_CLONE_ANIMATIONS[Math.floorMod(slot + animationCycle, BARRAGE_CLONE_ANIMATIONS.length)];
               clone.setAnimation(animation);
               clone.getPersistentData().m_128405_("JJKU_BackPushCloneAnimation", desiredAnimationMarker);
            }
         }

      }
   }

   private static LivingEntity findFirstBackPushHit(LivingEntity user, AABB previousBox, AABB currentBox, Vec3 previousPosition) {
      // The union of the old and new boxes, padded by 0.2, also catches targets passed between
      // ticks, not only those at the end position.
      AABB sweepBox = previousBox.m_82367_(currentBox).m_82400_(0.2D);
      Vec3 currentPosition = nn(user.m_20182_());
      LivingEntity closestTarget = null;
      double closestEntryTime = Double.POSITIVE_INFINITY;

      for(LivingEntity target : user.m_9236_().m_6443_(LivingEntity.class, sweepBox, (entity) -> {
         return isValidProjectionEnemy(user, entity) && JJKURTargeting.hasLineOfSight(user, entity);
      })) {
         // Ranks targets by when the sweep first reaches them, not by distance. A fast dash
         // therefore hits whatever it crosses first. Targets the swept path never touches return
         // infinity and are never chosen.
         double entryTime = sweptAabbHitTime(previousBox, previousPosition, currentPosition, target.m_20191_().m_82400_(0.2D));
         if (entryTime < closestEntryTime) {
            closestTarget = target;
            closestEntryTime = entryTime;
         }
      }

      return closestTarget;
   }

   // Returns the fraction of the start-to-end move at which the moving box first touches the target box,
   // or positive infinity when it never does.
   private static double sweptAabbHitTime(AABB stationaryBox, Vec3 movingBoxStart, Vec3 movingBoxEnd, AABB movingBoxTemplate) {
      // The template box is grown by the other box's extents, measured from the start point. That
      // turns the overlap test into a point-versus-box test for the start position. Because
      // result[0] starts at 0, boxes that already overlap at the start return 0.
      AABB startBox = new AABB(movingBoxTemplate.f_82288_ - (stationaryBox.f_82291_ - movingBoxStart.f_82479_), movingBoxTemplate.f_82289_ - (stationaryBox.f_82292_ - movingBoxStart.f_82480_), movingBoxTemplate.f_82290_ - (stationaryBox.f_82293_ - movingBoxStart.f_82481_), movingBoxTemplate.f_82291_ - (stationaryBox.f_82288_ - movingBoxStart.f_82479_), movingBoxTemplate.f_82292_ - (stationaryBox.f_82289_ - movingBoxStart.f_82480_), movingBoxTemplate.f_82293_ - (stationaryBox.f_82290_ - movingBoxStart.f_82481_));
      Vec3 delta = nn(movingBoxEnd.m_82546_(movingBoxStart));
      double[] result = new double[]{0.0D, 1.0D};
      return clipBackPushSweepAxis(movingBoxStart.f_82479_, delta.f_82479_, startBox.f_82288_, startBox.f_82291_, result) && clipBackPushSweepAxis(movingBoxStart.f_82480_, delta.f_82480_, startBox.f_82289_, startBox.f_82292_, result) && clipBackPushSweepAxis(movingBoxStart.f_82481_, delta.f_82481_, startBox.f_82290_, startBox.f_82293_, result) ? result[0] : Double.POSITIVE_INFINITY;
   }

   // Narrows the [entry, exit] interval to the part of the move that lies within [min, max] on one axis.
   private static boolean clipBackPushSweepAxis(double start, double delta, double min, double max, double[] result) {
      // With no motion on this axis, the start either lies inside the slab for the whole move or
      // never does.
      if (Math.abs(delta) < 1.0E-8D) {
         return start >= min && start <= max;
      } else {
         // Entry and exit fractions along this axis. Example: start 0, delta 4, min 1, max 3 gives
         // 0.25 and 0.75.
         double t1 = (min - start) / delta;
         double t2 = (max - start) / delta;
         // A negative delta yields the exit before the entry, so swap them to keep t1 <= t2.
         if (t1 > t2) {
            double temp = t1;
            t1 = t2;
            t2 = temp;
         }

         result[0] = Math.max(result[0], t1);
         result[1] = Math.min(result[1], t2);
         return result[0] <= result[1];
      }
   }

   private static void hitBackPushTarget(LivingEntity user, LivingEntity target) {
      if (isValidProjectionEnemy(user, target) && JJKURTargeting.hasLineOfSight(user, target)) {
         float damage = (float)user.getPersistentData().m_128459_("JJKU_BackPushDamage") * GameChangeManager.getDamageMult("naoya_back_push_punch");
         // Clearing invulnerability lets hits on consecutive ticks all deal damage.
         target.f_19802_ = 0;
         if (target.m_6469_(nn(target.m_269291_().m_269333_(user)), damage)) {
            String framePayload = safeString(user.getPersistentData().m_128461_("JJKU_BackPushFrame"));
            String frameTargetPayload = safeString(user.getPersistentData().m_128461_("JJKU_BackPushFrameTarget"));
            Entity frameEntity = resolveBackPushEntity(user, framePayload);
            boolean frameFrozenTarget = target.m_20149_().equals(frameTargetPayload) && frameEntity instanceof FrameEntity && frameEntity.m_6084_() && user.m_20149_().equals(frameEntity.getPersistentData().m_128461_("JJKU_BackPushFrameOwner"));
            // A target held by this user's live frame takes the multiplied knockback, and it is
            // stored instead of applied.
            double knockbackMultiplier = frameFrozenTarget ? limitlessValue("naoya.back_push.framed_knockback_multiplier", 2.0D, 0.0D) : 1.0D;
            Vec3 knockback = nn(backPushDirection(user).m_82490_(limitlessValue("naoya.back_push.knockback", 2.0D, 0.0D) * knockbackMultiplier));
            // Only one user's knockback can be held on a target at a time. A second user's
            // knockback is applied at once. A repeat hit from the same user replaces the stored
            // vector rather than adding to it.
            boolean canStoreFrozenKnockback = frameFrozenTarget && (target.getPersistentData().m_128461_("JJKU_BackPushPendingOwner").isEmpty() || user.m_20149_().equals(target.getPersistentData().m_128461_("JJKU_BackPushPendingOwner")));
            if (canStoreFrozenKnockback) {
               target.getPersistentData().m_128359_("JJKU_BackPushPendingOwner", user.m_20149_());
               target.getPersistentData().m_128359_("JJKU_BackPushPendingFrame", framePayload);
               target.getPersistentData().m_128347_("JJKU_BackPushPendingX", knockback.f_82479_);
               target.getPersistentData().m_128347_("JJKU_BackPushPendingY", knockback.f_82480_);
               target.getPersistentData().m_128347_("JJKU_BackPushPendingZ", knockback.f_82481_);
            } else {
               target.m_20256_(target.m_20184_().m_82549_(knockback));
               target.f_19864_ = true;
            }

            // Particles, sound and frame stacks follow only a hit that actually dealt damage.
            if (user.m_9236_() instanceof ServerLevel level) {
               level.m_8767_(nn(ParticleTypes.f_123747_), target.m_20185_(), target.m_20186_() + 1.0D, target.m_20189_(), 1, 0.0D, 0.0D, 0.0D, 0.0D);
               level.m_8767_(nn(ParticleTypes.f_123797_), target.m_20185_(), target.m_20186_() + 1.0D, target.m_20189_(), 28, 0.45D, 0.45D, 0.45D, 0.18D);
               level.m_8767_(nn(ParticleTypes.f_235902_), target.m_20185_(), target.m_20186_() + 1.0D, target.m_20189_(), 1, 0.0D, 0.0D, 0.0D, 0.0D);
               level.m_5594_((Player)null, target.m_20183_(), nn(SoundEvents.f_12313_), SoundSource.PLAYERS, 1.0F, 0.7F);
            }

            grantFrameStack(user);
         }
      }
   }

   private static Vec3 findSafeBackstepDestination(ServerLevel level, ServerPlayer user, Vec3 direction, double flat) {
      Vec3 start = nn(user.m_20182_());
      AABB box = user.m_20191_();

      // Tries shorter distances in 0.25 steps and takes the first clear one. Example: flat 1.1
      // tries 1.1, 0.85, 0.6 and 0.35. A flat of 0 or less skips the loop and returns the start.
      for(double distance = Math.max(0.0D, flat); distance >= 0.25D; distance -= 0.25D) {
         Vec3 near = nn(start.m_82549_(direction.m_82490_(distance)));
         AABB moved = box.m_82383_(near.m_82546_(start));
         AABB swept = box.m_82367_(moved);
         // Both the end box and the whole swept box must be free, so the backstep cannot pass
         // through a wall to reach open space behind it.
         if (level.m_45756_(user, moved) && level.m_45756_(user, swept)) {
            return near;
         }
      }

      return start;
   }

   private static Vec3 backPushDirection(LivingEntity user) {
      Vec3 direction = nn(new Vec3(user.getPersistentData().m_128459_("JJKU_BackPushDirectionX"), user.getPersistentData().m_128459_("JJKU_BackPushDirectionY"), user.getPersistentData().m_128459_("JJKU_BackPushDirectionZ")));
      // Missing direction tags read as zero, which falls back to the user's horizontal look.
      return direction.m_82556_() < 1.0E-8D ? horizontalLook(user) : nn(direction.m_82541_());
   }

   private static void configureBackPushDamage(LivingEntity user) {
      // Non-players always count as rebirth level 0.
      int rebirthLevel = user instanceof Player ? ((JujutsucraftaddonModVariables.PlayerVariables)user.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables())).rebirthLevel : 0;
      rebirthLevel = Mth.m_14045_(rebirthLevel, 0, RebirthManager.getMaxRebirthLevel());
      double rebirthBonus = limitlessValue("naoya.back_push.rebirth_damage_per_level", 0.15D, 0.0D);
      // Example: base 100 at rebirth level 3 with 0.15 per level gives 100 * 1.45 = 145.
      user.getPersistentData().m_128347_("JJKU_BackPushDamage", backPushTotalDamage(user) * (1.0D + (double)rebirthLevel * rebirthBonus));
   }

   private static double backPushTotalDamage(LivingEntity user) {
      // Grades are checked from highest to lowest, and the first match wins. Anything other than a
      // server player gets the grade 4 value.
      if (user instanceof ServerPlayer player) {
         if (hasAdvancement(player, "jujutsucraftaddon:grade_ryomen_sage")) {
            return limitlessValue("naoya.back_push.total_damage_ryomen_sage", 200.0D, 0.0D);
         }

         if (hasAdvancement(player, "jujutsucraftaddon:grade_wu")) {
            return limitlessValue("naoya.back_push.total_damage_wu", 180.0D, 0.0D);
         }

         if (hasAdvancement(player, "jujutsucraftaddon:grade_yin_yang")) {
            return limitlessValue("naoya.back_push.total_damage_yin_yang", 160.0D, 0.0D);
         }

         if (hasAdvancement(player, "jujutsucraftaddon:special_grade_one")) {
            return limitlessValue("naoya.back_push.total_damage_special_grade_one", 140.0D, 0.0D);
         }

         if (hasAdvancement(player, "jujutsucraftaddon:strong_sorcerer_grade")) {
            return limitlessValue("naoya.back_push.total_damage_strong_sorcerer", 120.0D, 0.0D);
         }

         if (hasAdvancement(player, "jujutsucraft:sorcerer_grade_special")) {
            return limitlessValue("naoya.back_push.total_damage_grade_special", 100.0D, 0.0D);
         }

         if (hasAdvancement(player, "jujutsucraft:sorcerer_grade_1")) {
            return limitlessValue("naoya.back_push.total_damage_grade_1", 80.0D, 0.0D);
         }

         if (hasAdvancement(player, "jujutsucraft:sorcerer_grade_1_semi")) {
            return limitlessValue("naoya.back_push.total_damage_grade_1_semi", 65.0D, 0.0D);
         }

         if (hasAdvancement(player, "jujutsucraft:sorcerer_grade_2")) {
            return limitlessValue("naoya.back_push.total_damage_grade_2", 50.0D, 0.0D);
         }

         if (hasAdvancement(player, "jujutsucraft:sorcerer_grade_2_semi")) {
            return limitlessValue("naoya.back_push.total_damage_grade_2_semi", 40.0D, 0.0D);
         }

         if (hasAdvancement(player, "jujutsucraft:sorcerer_grade_3")) {
            return limitlessValue("naoya.back_push.total_damage_grade_3", 30.0D, 0.0D);
         }
      }

      return limitlessValue("naoya.back_push.total_damage_grade_4", 20.0D, 0.0D);
   }

   private static void tickBackPushPendingKnockback(LivingEntity target) {
      String ownerPayload = safeString(target.getPersistentData().m_128461_("JJKU_BackPushPendingOwner"));
      if (!ownerPayload.isEmpty()) {
         LivingEntity owner = resolveOwner(target.m_9236_(), ownerPayload);
         if (target.m_6084_() && owner != null && owner.m_6084_() && isInfusedDomain(owner) && isValidProjectionEnemy(owner, target)) {
            String framePayload = safeString(target.getPersistentData().m_128461_("JJKU_BackPushPendingFrame"));
            Entity frameEntity = target.m_9236_() instanceof ServerLevel level ? resolveEntity(level, framePayload) : null;
            // Stored knockback is released only once the frame is gone, dead or no longer owned by
            // this owner. Until then it waits.
            if (!(frameEntity instanceof FrameEntity) || !frameEntity.m_6084_() || !ownerPayload.equals(frameEntity.getPersistentData().m_128461_("JJKU_BackPushFrameOwner"))) {
               Vec3 knockback = nn(new Vec3(target.getPersistentData().m_128459_("JJKU_BackPushPendingX"), target.getPersistentData().m_128459_("JJKU_BackPushPendingY"), target.getPersistentData().m_128459_("JJKU_BackPushPendingZ")));
               // The pending state is cleared before the push is applied, so each stored knockback
               // fires once.
               clearBackPushPendingKnockback(target, ownerPayload);
               target.m_20256_(target.m_20184_().m_82549_(knockback));
               target.f_19864_ = true;
            }
         } else {
            // If the target or owner is dead, the owner left the infused domain or the target
            // stopped being a valid enemy, the stored push is dropped without being applied.
            clearBackPushPendingKnockback(target, ownerPayload);
         }
      }
   }
}
