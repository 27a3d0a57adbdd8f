package com.fensafen.jujutsucraftaddon.util;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;
import java.util.Comparator;
import java.util.List;

import net.mcreator.jujutsucraft.entity.EntityProjectionSorceryEntity;
import net.mcreator.jujutsucraft.entity.FrameEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ProjectionSorceryHelper {

    public static boolean releaseFrameDash(LivingEntity user) {
        if (!(user instanceof ServerPlayer serverPlayer)
                || !(serverPlayer.m_9236_() instanceof ServerLevel level)) return false;
        if (!isFrameDashChargeActive(serverPlayer)) return false;
        if (!serverPlayer.m_6084_()
                || !isProjectionUser(serverPlayer)
                || !isInfusedDomain(serverPlayer)
                || serverPlayer.m_21023_(nn(JujutsucraftModMobEffects.UNSTABLE.get()))) {
            resetFrameDashCharge(serverPlayer);
            return false;
        }
        long now = level.m_46467_();
        if (now < serverPlayer.getPersistentData()
                .m_128454_("JJKU_FrameDashReadyAt")) {
            resetFrameDashCharge(serverPlayer);
            serverPlayer.m_5661_(Component.m_237113_("Frame Dash is still recharging"), true);
            return false;
        }
        if (serverPlayer.m_21023_(nn(JujutsucraftModMobEffects.COOLDOWN_TIME.get()))
                || serverPlayer.m_21023_(nn(
                JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()))) {
            resetFrameDashCharge(serverPlayer);
            return false;
        }
        double ce = 220.0 * GameChangeManager.getCECostMult("naoya_frame_dash");
        if (!hasEnoughCE(serverPlayer, ce)) {
            resetFrameDashCharge(serverPlayer);
            return false;
        }
        int maxCharge = limitlessInt("naoya.frame_dash.max_charge_ticks", 40, 1);
        int charge = Mth.m_14045_(serverPlayer.getPersistentData()
                .m_128451_("JJKU_FrameDashChargeTicks"), 0, maxCharge);
        // Worked example with the defaults: a max charge of 40 and 20 stored ticks give
        // chargeAmount 0.5. With a scale of 30 the multiplier is 1 + 0.5 * 30 = 16. It stays
        // between 1 (no charge) and 31 (full charge).
        double chargeAmount = Mth.m_14008_(charge / (double) maxCharge, 0.0, 1.0);
        double maxTakaba = limitlessValue("naoya.frame_dash.kick_charge_scale", 30.0, 0.0);
        double takabaMultiplier = Mth.m_14008_(1.0 + chargeAmount * maxTakaba, 1.0,
                1.0 + maxTakaba);
        // The cooldown is never below one tick, even with a zero multiplier. A multiplier of 0.5
        // gives round(40.0) = 40 ticks.
        int cooldown = Math.max(1, Math.round(80.0F
                * GameChangeManager.getCooldownMult("naoya_frame_dash")));
        Vec3 look = frameDashLook(serverPlayer);
        // The charge must be reset before skill is set to 1940, because resetFrameDashCharge
        // clears skill whenever it already equals 1940. Swapping the two would cancel the dash
        // that was just started. The look vector is read before this reset.
        resetFrameDashCharge(serverPlayer);
        stopFrameDash(serverPlayer);
        serverPlayer.getPersistentData().m_128347_("skill", 1940.0);
        serverPlayer.m_7292_(new MobEffectInstance(
                nn(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()),
                Integer.MAX_VALUE, 0, false, false));
        serverPlayer.getPersistentData().m_128347_("cnt1", 5.0);
        serverPlayer.getPersistentData().m_128347_("cnt6", takabaMultiplier);
        // Each power component is the look component times 3 times the multiplier. Looking
        // straight along x at full charge with defaults gives an x_power of 3 * 31 = 93.
        serverPlayer.getPersistentData().m_128347_("x_power",
                look.f_82479_ * 3.0 * takabaMultiplier);
        serverPlayer.getPersistentData().m_128347_("y_power",
                look.f_82480_ * 3.0 * takabaMultiplier);
        serverPlayer.getPersistentData().m_128347_("z_power",
                look.f_82481_ * 3.0 * takabaMultiplier);
        serverPlayer.getPersistentData().m_128347_("yaw", serverPlayer.m_146908_());
        serverPlayer.getPersistentData().m_128347_("pitch", serverPlayer.m_146909_());
        applyCooldown(serverPlayer, cooldown, ce);
        syncFrameDashCombatLock(serverPlayer, 12);
        // The ready time is stored in level game time, and the check above compares the current
        // time against it. It is written only after a successful release.
        serverPlayer.getPersistentData().m_128356_("JJKU_FrameDashReadyAt",
                now + cooldown);
        playCastEffects(level, serverPlayer, nn(SoundEvents.f_12317_));
        level.m_5594_(null, serverPlayer.m_20183_(),
                nn(SoundEvents.f_11932_), SoundSource.PLAYERS, 0.6F, 1.6F);
        grantFrameStack(serverPlayer);
        return true;
    }

    public static boolean isFrameDashChargeActive(LivingEntity living) {
        return living != null
                && living.m_6084_()
                && living.getPersistentData().m_128471_("JJKU_FrameDashChargeActive");
    }

    public static void resetFrameDashCharge(LivingEntity user) {
        if (user == null) return;
        user.getPersistentData().m_128473_("JJKU_FrameDashChargeActive");
        user.getPersistentData().m_128473_("JJKU_FrameDashChargeTicks");
        user.getPersistentData().m_128473_("JJKU_FrameDashChargeCloneCount");
        user.getPersistentData().m_128473_("JJKU_FrameDashChargeDimension");
        user.getPersistentData().m_128473_("JJKU_FrameDashCloneCleanup");
        // Skill is cleared only while it still marks a frame dash, so a different technique that
        // is running is left alone.
        if (user.getPersistentData().m_128459_("skill") == 1940.0) {
            user.getPersistentData().m_128347_("skill", 0.0);
        }
        if (!user.m_9236_().m_5776_()) {
            cleanupProjectionClones(user, "frame_dash");
        }
    }

    private static void tickFrameDashCharge(LivingEntity user) {
        if (!isFrameDashChargeActive(user)) return;
        if (user.m_9236_().m_5776_()) return;
        String chargeDimension = safeString(user.getPersistentData()
                .m_128461_("JJKU_FrameDashChargeDimension"));
        // The charge is cancelled once the user leaves the dimension it was started in
        if (!user.m_6084_()
                || !isProjectionUser(user)
                || !isInfusedDomain(user)
                || user.m_21023_(nn(JujutsucraftModMobEffects.UNSTABLE.get()))
                || !chargeDimension.equals(user.m_9236_().m_46472_().m_135782_().toString())) {
            resetFrameDashCharge(user);
            return;
        }
        int maxCharge = limitlessInt("naoya.frame_dash.max_charge_ticks", 40, 1);
        // Each tick adds one to the stored charge, treats a negative stored value as zero and caps
        // the result at maxCharge.
        int charge = Math.min(maxCharge, Math.max(0, user.getPersistentData()
                .m_128451_("JJKU_FrameDashChargeTicks")) + 1);
        user.getPersistentData().m_128405_("JJKU_FrameDashChargeTicks", charge);
        if (user.m_9236_() instanceof ServerLevel level) {
            updateFrameDashChargeClones(level, user, charge, maxCharge);
        }
    }

    private static void updateFrameDashChargeClones(ServerLevel level, LivingEntity user,
                                                    int charge, int maxCharge) {
        int maxClones = limitlessInt("naoya.frame_dash.charge_clone_max", 5, 0);
        if (maxClones <= 0) return;
        int interval = limitlessInt("naoya.frame_dash.charge_clone_interval_ticks", 8, 1);
        // Worked example with an interval of 8: charge 7 gives 0 clones, charge 16 gives 2, and
        // charge 40 gives 5, which is also the default maximum.
        int targetClones = Math.min(maxClones, charge / interval);
        int currentClones = Math.max(0, user.getPersistentData()
                .m_128451_("JJKU_FrameDashChargeCloneCount"));
        if (targetClones > currentClones) {
            // With the default max charge of 40 the lifetime is 40 + 12 + 40 = 92 ticks, and it is
            // never under 40.
            int lifetime = Math.max(40, maxCharge + 12 + 40);
            // Only the slots from the stored count up to the target are spawned. Storing the new
            // count afterwards stops later ticks from spawning duplicates.
            for (int slot = currentClones; slot < targetClones; slot++) {
                spawnProjectionClone(level, user, user.m_20182_(), slot, lifetime,
                        "frame_dash");
            }
            user.getPersistentData().m_128405_("JJKU_FrameDashChargeCloneCount", targetClones);
        }
        List<EntityProjectionSorceryEntity> clones = getOwnedFrameDashClones(user);
        if (clones.isEmpty()) return;
        clones.sort(Comparator.comparingInt(clone ->
                clone.getPersistentData().m_128451_("JJKU_LimitlessAccelerationSlot")));
        Vec3 look = frameDashLook(user);
        Vec3 horizontal = nn(new Vec3(look.f_82479_, 0.0, look.f_82481_));
        // When looking almost straight up or down, the flattened vector has close to zero length
        // and cannot be normalised, so the plain horizontal look is used.
        if (horizontal.m_82556_() < 1.0E-8) {
            horizontal = horizontalLook(user);
        } else {
            horizontal = nn(horizontal.m_82541_());
        }
        double spacing = limitlessValue("naoya.frame_dash.charge_clone_spacing", 1.6, 0.1);
        // Worked example: a horizontal direction of (0, 0, 1) gives atan2(1, 0) = 90 degrees, so
        // the yaw is 0.
        float yaw = (float) (Math.toDegrees(Math.atan2(horizontal.f_82481_, horizontal.f_82479_)) - 90.0);
        // The y value is clamped so that asin never gets an argument outside [-1, 1], which would
        // produce NaN.
        float pitch = (float) -Math.toDegrees(Math.asin(Mth.m_14008_(look.f_82480_, -1.0, 1.0)));
        // Every charge tick moves the expiry 40 ticks further on. Clones outlive the charge by
        // about that long once ticks stop.
        long expiresAt = level.m_46467_() + 40L;
        // Line the clones up in front of the user along the look direction, one per slot
        for (EntityProjectionSorceryEntity clone : clones) {
            int slot = Math.max(0, clone.getPersistentData().m_128451_("JJKU_LimitlessAccelerationSlot"));
            // A clone whose slot is at or beyond the current target is removed. This covers, for
            // example, a clone cap that was lowered.
            if (slot >= targetClones) {
                discardProjectionClone(clone);
                continue;
            }
            // Slot 0 sits one spacing ahead of the user and slot 1 sits two spacings ahead. With
            // the default of 1.6 that is 1.6 and 3.2 blocks.
            Vec3 position = nn(user.m_20182_().m_82549_(look.m_82490_((slot + 1) * spacing)));
            clone.m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
            clone.m_146922_(yaw);
            clone.m_146926_(pitch);
            clone.m_5616_(yaw);
            clone.m_5618_(yaw);
            clone.f_19864_ = true;
            clone.getPersistentData().m_128356_("JJKU_LimitlessAccelerationExpire", expiresAt);
        }
        user.getPersistentData().m_128356_("JJKU_FrameDashCloneCleanup", expiresAt);
    }

    private static void tickFrameDash(LivingEntity user) {
        if (user.getPersistentData().m_128459_("skill") != 1940.0) return;
        if (user.m_9236_().m_5776_()) return;

        if (!user.m_6084_() || !isProjectionUser(user)
                || !isInfusedDomain(user)
                || user.m_21023_(nn(JujutsucraftModMobEffects.UNSTABLE.get()))) {
            stopFrameDash(user);
        }
    }

    private static void stopFrameDash(LivingEntity user) {
        if (user == null || user.getPersistentData().m_128459_("skill") != 1940.0) return;
        user.getPersistentData().m_128347_("skill", 0.0);
    }

    public static boolean performBackPushPunch(LevelAccessor world, LivingEntity user) {
        if (!(world instanceof ServerLevel level)) return false;
        if (!(user instanceof ServerPlayer serverPlayer)) return false;

        if (!isBackPushPunchSelected(serverPlayer)
                || !isInfusedDomain(serverPlayer)
                || hasTechniqueCooldown(serverPlayer)
                || hasActiveProjectionAction(serverPlayer)) {
            return false;
        }
        // Another technique with a non-zero skill value blocks the punch while the cursed
        // technique effect is on.
        if (serverPlayer.m_21023_(nn(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()))
                && serverPlayer.getPersistentData().m_128459_("skill") != 0.0) {
            return false;
        }

        double range = getBackPushTargetRange();
        LivingEntity target = findBackPushLookTarget(serverPlayer, range);
        if (target == null || !JJKURTargeting.hasLineOfSight(serverPlayer, target)) return false;

        double ce = 180.0 * GameChangeManager.getCECostMult("naoya_back_push_punch");
        if (!hasEnoughCE(serverPlayer, ce)) return false;

        // Any frame left from an earlier punch is discarded first, so a user tracks only one
        // back-push frame.
        discardTrackedBackPushFrame(serverPlayer);
        int frameDuration = limitlessInt("naoya.back_push.frame_duration_ticks", 60, 1);
        FrameEntity frame = spawnProjectionFrame(level, target, frameDuration);
        // This return comes before the cooldown is applied and before any punch state is written.
        if (frame == null) return false;
        frame.getPersistentData().m_128359_("JJKU_BackPushFrameOwner", serverPlayer.m_20149_());
        serverPlayer.getPersistentData().m_128359_("JJKU_BackPushFrame", frame.m_20149_());
        serverPlayer.getPersistentData().m_128359_("JJKU_BackPushFrameTarget", target.m_20149_());
        trackBackPushFrameOnTarget(target, serverPlayer.m_20149_(), frame.m_20149_());
        configureBackPushDamage(serverPlayer);

        // The user first steps back from the framed target, then dashes at it (phase 1, then phase 2)
        Vec3 backward = nn(horizontalLook(serverPlayer).m_82490_(-1.0));
        double requestedDistance = limitlessValue("naoya.back_push.backstep_distance", 6.0, 0.0);
        Vec3 start = nn(serverPlayer.m_20182_());
        Vec3 anchor = findSafeBackstepDestination(level, serverPlayer, backward, requestedDistance);
        serverPlayer.getPersistentData().m_128347_("JJKU_BackPushStartX", start.f_82479_);
        serverPlayer.getPersistentData().m_128347_("JJKU_BackPushStartY", start.f_82480_);
        serverPlayer.getPersistentData().m_128347_("JJKU_BackPushStartZ", start.f_82481_);
        serverPlayer.getPersistentData().m_128347_("JJKU_BackPushAnchorX", anchor.f_82479_);
        serverPlayer.getPersistentData().m_128347_("JJKU_BackPushAnchorY", anchor.f_82480_);
        serverPlayer.getPersistentData().m_128347_("JJKU_BackPushAnchorZ", anchor.f_82481_);
        serverPlayer.getPersistentData().m_128347_("JJKU_BackPushTrailDistance", 0.0);
        serverPlayer.getPersistentData().m_128347_("JJKU_BackPushTrailPreviousX", start.f_82479_);
        serverPlayer.getPersistentData().m_128347_("JJKU_BackPushTrailPreviousY", start.f_82480_);
        serverPlayer.getPersistentData().m_128347_("JJKU_BackPushTrailPreviousZ", start.f_82481_);
        // Phase 1 runs for 7 ticks, which matches totalTicks in advanceBackPushBackstep. When it
        // ends, startBackPushDash moves the punch on to phase 2.
        serverPlayer.getPersistentData().m_128405_("JJKU_BackPushPhase", 1);
        serverPlayer.getPersistentData().m_128405_("JJKU_BackPushTicks", 7);
        serverPlayer.m_20256_(Vec3.f_82478_);
        serverPlayer.f_19864_ = true;
        applyCooldown(serverPlayer, Math.max(1, Math.round(70.0F
                * GameChangeManager.getCooldownMult("naoya_back_push_punch"))), ce);
        playProjectionAnimation(level, serverPlayer, 7, 4);
        playCastEffects(level, serverPlayer, nn(SoundEvents.f_11932_));
        grantFrameStack(serverPlayer);
        return true;
    }

    private static void tickBackPushPunch(LivingEntity user) {
        // The tracked frame is ticked even when no punch phase is active, so a frame outlives the
        // punch itself.
        tickTrackedBackPushFrame(user);
        int phase = user.getPersistentData().m_128451_("JJKU_BackPushPhase");
        if (phase <= 0) return;
        if (!user.m_6084_()) {
            stopBackPushPunch(user, true);
            return;
        }

        int ticks = user.getPersistentData().m_128451_("JJKU_BackPushTicks");
        if (phase == 1) {
            if (!(user instanceof ServerPlayer)
                    || !(user.m_9236_() instanceof ServerLevel)) {
                stopBackPushPunch(user, true);
                return;
            }
            if (!advanceBackPushBackstep(user, ticks)) {
                startBackPushDash(user);
                return;
            }
            int next = ticks - 1;
            if (next <= 0) {
                startBackPushDash(user);
            } else {
                user.getPersistentData().m_128405_("JJKU_BackPushTicks", next);
            }
            return;
        }
        // Any phase other than 1 or 2, or a phase 2 with no ticks left, ends the punch.
        if (phase != 2 || ticks <= 0) {
            stopBackPushPunch(user, true);
            return;
        }
        // If skill no longer holds the dash value 1935, something else has taken over and the dash
        // stops.
        if (user.getPersistentData().m_128459_("skill") != 1935.0) {
            stopBackPushPunch(user, false);
            return;
        }

        updateBackPushFrontClones(user, backPushDirection(user), ticks);
        double previousX = user.getPersistentData().m_128459_("JJKU_BackPushPreviousX");
        double previousY = user.getPersistentData().m_128459_("JJKU_BackPushPreviousY");
        double previousZ = user.getPersistentData().m_128459_("JJKU_BackPushPreviousZ");
        // This box is the current hitbox moved back to the previous tick's position. Together with
        // the current box it lets a hit be found along the whole path moved this tick.
        AABB previousBox = user.m_20191_().m_82386_(
                previousX - user.m_20185_(),
                previousY - user.m_20186_(),
                previousZ - user.m_20189_());
        Vec3 previousPosition = nn(new Vec3(previousX, previousY, previousZ));
        // Once a main hit has landed, no further target is searched for during this dash.
        LivingEntity mainHit = user.getPersistentData().m_128471_("JJKU_BackPushHitDone") ? null
                : findFirstBackPushHit(user, previousBox, user.m_20191_(), previousPosition);
        if (mainHit != null) {
            hitBackPushTarget(user, mainHit);
            user.getPersistentData().m_128379_("JJKU_BackPushHitDone", true);
        }

        user.getPersistentData().m_128347_("JJKU_BackPushPreviousX", user.m_20185_());
        user.getPersistentData().m_128347_("JJKU_BackPushPreviousY", user.m_20186_());
        user.getPersistentData().m_128347_("JJKU_BackPushPreviousZ", user.m_20189_());
        double dirY = user.getPersistentData().m_128459_("JJKU_BackPushDirectionY");
        // The first collision flag always ends the dash. The second one ends it only when the dash
        // has a vertical component above 0.05.
        boolean blocked = user.f_19862_
                || (Math.abs(dirY) > 0.05 && user.f_19863_);
        int next = ticks - 1;
        if (!blocked && next > 0) {
            user.getPersistentData().m_128405_("JJKU_BackPushTicks", next);
            return;
        }
        stopBackPushPunch(user, false);
    }

    private static boolean advanceBackPushBackstep(LivingEntity user, int ticksRemaining) {
        if (!(user instanceof ServerPlayer player)
                || !(user.m_9236_() instanceof ServerLevel level)) return false;
        Vec3 start = nn(new Vec3(
                user.getPersistentData().m_128459_("JJKU_BackPushStartX"),
                user.getPersistentData().m_128459_("JJKU_BackPushStartY"),
                user.getPersistentData().m_128459_("JJKU_BackPushStartZ")));
        Vec3 anchor = nn(new Vec3(
                user.getPersistentData().m_128459_("JJKU_BackPushAnchorX"),
                user.getPersistentData().m_128459_("JJKU_BackPushAnchorY"),
                user.getPersistentData().m_128459_("JJKU_BackPushAnchorZ")));
        int totalTicks = 7;
        // Worked example: 7 ticks remaining gives 1 elapsed tick and progress 1/7, and 1 tick
        // remaining gives progress 1.0. Values of zero or below count as 1 remaining tick.
        int elapsedTicks = totalTicks - Math.max(1, ticksRemaining) + 1;
        double progress = Mth.m_14008_(elapsedTicks / (double) totalTicks, 0.0, 1.0);
        Vec3 position = nn(start.m_165921_(anchor, progress));
        AABB nextBox = user.m_20191_().m_82386_(
                position.f_82479_ - user.m_20185_(),
                position.f_82480_ - user.m_20186_(),
                position.f_82481_ - user.m_20189_());
        // If the next position would collide, this returns false and the caller starts the dash at
        // once.
        if (!level.m_45756_(user, nextBox)) return false;

        // The connection teleport is used only when the position really changes. A squared
        // distance of 1.0E-8 or less just sets the position.
        if (player.m_20238_(position) > 1.0E-8) {
            player.f_8906_.m_9774_(position.f_82479_, position.f_82480_, position.f_82481_,
                    player.m_146908_(), player.m_146909_());
        } else {
            player.m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
        }
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        player.f_19864_ = true;
        addBackPushTrailClones(level, player, position);
        return true;
    }

}
