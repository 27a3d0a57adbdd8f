package com.fensafen.jujutsucraftaddon.util;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.ArrayList;
import java.util.UUID;
import net.mcreator.jujutsucraft.entity.FrameEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side logic for the projection barrage and back-push moves. All per-move state is kept in
 * the entities' persistent NBT under JJKU_ keys.
 */
public final class ProjectionSorceryHelper {

    /**
     * Where the user stands around the target during a barrage: the ring slot index, its position
     * and the yaw to face.
     */
    private record BarragePlacement(
            int slot,
            Vec3 position,
            float yaw
    ) {
    }

    /**
     * Clears the target's pending back-push knockback. An empty ownerId clears it whatever owner
     * is recorded.
     */
    private static void clearBackPushPendingKnockback(
            LivingEntity target,
            String ownerId
    ) {
        String pendingOwner = safeString(
                target.getPersistentData()
                        .m_128461_("JJKU_BackPushPendingOwner")
        );

        // Another owner's pending knockback is left alone, so one user's cleanup cannot cancel
        // someone else's push.
        if (!ownerId.isEmpty() && !ownerId.equals(pendingOwner)) {
            return;
        }

        target.getPersistentData().m_128473_("JJKU_BackPushPendingOwner");
        target.getPersistentData().m_128473_("JJKU_BackPushPendingFrame");
        target.getPersistentData().m_128473_("JJKU_BackPushPendingX");
        target.getPersistentData().m_128473_("JJKU_BackPushPendingY");
        target.getPersistentData().m_128473_("JJKU_BackPushPendingZ");
    }

    /**
     * Forgets the user's back-push frame once it is gone, dead or no longer owned by this user,
     * and removes the matching entry on the target.
     */
    private static void tickTrackedBackPushFrame(LivingEntity user) {
        String frameId = safeString(
                user.getPersistentData().m_128461_("JJKU_BackPushFrame")
        );

        if (frameId.isEmpty()) {
            return;
        }

        Entity frame = resolveBackPushEntity(user, frameId);

        // The frame is still live and still carries this user's UUID as owner, so tracking is
        // kept.
        if (frame instanceof FrameEntity
                && frame.m_6084_()
                && user.m_20149_().equals(
                frame.getPersistentData()
                        .m_128461_("JJKU_BackPushFrameOwner")
        )) {
            return;
        }

        Entity target = resolveBackPushEntity(
                user,
                safeString(
                        user.getPersistentData()
                                .m_128461_("JJKU_BackPushFrameTarget")
                )
        );

        if (target instanceof LivingEntity livingTarget) {
            untrackBackPushFrameOnTarget(
                    livingTarget,
                    user.m_20149_(),
                    frameId
            );
        }

        user.getPersistentData().m_128473_("JJKU_BackPushFrame");
        user.getPersistentData().m_128473_("JJKU_BackPushFrameTarget");
    }

    /**
     * Records on the target which frame each owner has placed, keyed by the owner's UUID string.
     * One owner maps to at most one frame, so a new frame replaces the old entry.
     */
    private static void trackBackPushFrameOnTarget(
            LivingEntity target,
            String ownerId,
            String frameId
    ) {
        CompoundTag frames = target.getPersistentData()
                .m_128469_("JJKU_BackPushTargetFrames");

        frames.m_128359_(ownerId, frameId);
        // The compound read above may be a fresh empty one when the key was absent, so it is
        // written back explicitly.
        target.getPersistentData()
                .m_128365_("JJKU_BackPushTargetFrames", frames);
    }

    /**
     * Removes the owner's entry from the target's frame map. An empty expectedFrameId removes the
     * entry whatever frame it names.
     */
    private static void untrackBackPushFrameOnTarget(
            LivingEntity target,
            String ownerId,
            String expectedFrameId
    ) {
        CompoundTag frames = target.getPersistentData()
                .m_128469_("JJKU_BackPushTargetFrames");

        if (!frames.m_128441_(ownerId)) {
            return;
        }

        String trackedFrameId = safeString(frames.m_128461_(ownerId));

        // A mismatch means the owner has since placed a newer frame, and that entry must survive.
        if (!expectedFrameId.isEmpty()
                && !expectedFrameId.equals(trackedFrameId)) {
            return;
        }

        frames.m_128473_(ownerId);

        // An emptied map is removed entirely, which lets discardBackPushFramesTargeting return
        // early on the next call.
        if (frames.m_128456_()) {
            target.getPersistentData()
                    .m_128473_("JJKU_BackPushTargetFrames");
        } else {
            target.getPersistentData()
                    .m_128365_("JJKU_BackPushTargetFrames", frames);
        }
    }

    /**
     * Tears down every back-push frame aimed at this target. It removes the frames, stops their
     * owners' punches and clears pending knockback.
     */
    private static void discardBackPushFramesTargeting(LivingEntity target) {
        CompoundTag frames = target.getPersistentData()
                .m_128469_("JJKU_BackPushTargetFrames");

        if (frames.m_128456_()) {
            return;
        }

        String targetId = target.m_20149_();

        // Keys are copied so that edits to the map during the loop cannot disturb iteration.
        for (String ownerId : new ArrayList<>(frames.m_128431_())) {
            String frameId = safeString(frames.m_128461_(ownerId));
            Entity frame = resolveBackPushEntity(target, frameId);

            // The frame is discarded only if it still names this owner and is frozen on this
            // target. A stale entry whose frame now belongs elsewhere is skipped.
            if (frame instanceof FrameEntity
                    && ownerId.equals(frame.getPersistentData()
                    .m_128461_("JJKU_BackPushFrameOwner"))
                    && targetId.equals(frame.getPersistentData()
                    .m_128461_("FREEZE_UUID"))) {
                frame.m_146870_();
            }

            Entity owner = resolveBackPushEntity(target, ownerId);

            // The owner's punch is stopped only while it is still tied to this very frame. The
            // argument false avoids discarding the frame a second time.
            if (owner instanceof LivingEntity livingOwner
                    && frameId.equals(livingOwner.getPersistentData()
                    .m_128461_("JJKU_BackPushFrame"))) {
                stopBackPushPunch(livingOwner, false);
                livingOwner.getPersistentData()
                        .m_128473_("JJKU_BackPushFrame");
                livingOwner.getPersistentData()
                        .m_128473_("JJKU_BackPushFrameTarget");
            }

            clearBackPushPendingKnockback(target, ownerId);
        }

        target.getPersistentData()
                .m_128473_("JJKU_BackPushTargetFrames");
    }

    /**
     * Looks the UUID up in every loaded server level, because the entity may be in another
     * dimension. Returns null on the client, for an empty string or for a malformed UUID.
     */
    private static Entity resolveBackPushEntity(
            LivingEntity context,
            String entityId
    ) {
        if (!(context.m_9236_() instanceof ServerLevel contextLevel)
                || entityId.isEmpty()) {
            return null;
        }

        try {
            UUID uuid = UUID.fromString(entityId);

            // Search every loaded dimension for the entity.
            for (ServerLevel level
                    : contextLevel.m_7654_().m_129785_()) {

                Entity entity = level.m_8791_(uuid);

                if (entity != null) {
                    return entity;
                }
            }
        } catch (IllegalArgumentException ignored) {
            return null;
        }

        return null;
    }

    /**
     * Unlike resolveBackPushEntity, this searches only the given level.
     */
    private static Entity resolveEntity(
            ServerLevel level,
            String entityId
    ) {
        if (entityId.isEmpty()) {
            return null;
        }

        try {
            return level.m_8791_(UUID.fromString(entityId));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Removes the user's tracked frame and the target's references to it. The target side is
     * cleared first because both steps read keys removed at the end.
     */
    private static void discardTrackedBackPushFrame(LivingEntity user) {
        String ownerId = user.m_20149_();

        Entity target = resolveBackPushEntity(
                user,
                safeString(
                        user.getPersistentData()
                                .m_128461_("JJKU_BackPushFrameTarget")
                )
        );

        if (target instanceof LivingEntity livingTarget) {
            clearBackPushPendingKnockback(livingTarget, ownerId);

            // The expected frame id is passed so only the entry for this frame is dropped.
            untrackBackPushFrameOnTarget(
                    livingTarget,
                    ownerId,
                    safeString(
                            user.getPersistentData()
                                    .m_128461_("JJKU_BackPushFrame")
                    )
            );
        }

        Entity frame = resolveBackPushEntity(
                user,
                safeString(
                        user.getPersistentData()
                                .m_128461_("JJKU_BackPushFrame")
                )
        );

        // The frame is discarded only if it carries this user's UUID as owner.
        if (frame instanceof FrameEntity
                && ownerId.equals(frame.getPersistentData()
                .m_128461_("JJKU_BackPushFrameOwner"))) {
            frame.m_146870_();
        }

        user.getPersistentData().m_128473_("JJKU_BackPushFrame");
        user.getPersistentData()
                .m_128473_("JJKU_BackPushFrameTarget");
    }

    /**
     * Cancels the back-push punch and clears all of its state. discardFrame also removes the
     * placed frame and the target's tracking of it.
     */
    private static void stopBackPushPunch(
            LivingEntity user,
            boolean discardFrame
    ) {
        // Read before the phase key is removed. Velocity is zeroed below only if a punch was
        // really in progress.
        boolean wasActive = user.getPersistentData()
                .m_128451_("JJKU_BackPushPhase") > 0;

        removeProjectionAnimation(user, 4);
        removeProjectionAnimation(user, 5);

        user.getPersistentData().m_128473_("JJKU_BackPushPhase");
        user.getPersistentData().m_128473_("JJKU_BackPushTicks");

        user.getPersistentData().m_128473_("JJKU_BackPushAnchorX");
        user.getPersistentData().m_128473_("JJKU_BackPushAnchorY");
        user.getPersistentData().m_128473_("JJKU_BackPushAnchorZ");

        user.getPersistentData().m_128473_("JJKU_BackPushStartX");
        user.getPersistentData().m_128473_("JJKU_BackPushStartY");
        user.getPersistentData().m_128473_("JJKU_BackPushStartZ");

        user.getPersistentData()
                .m_128473_("JJKU_BackPushDirectionX");
        user.getPersistentData()
                .m_128473_("JJKU_BackPushDirectionY");
        user.getPersistentData()
                .m_128473_("JJKU_BackPushDirectionZ");

        user.getPersistentData()
                .m_128473_("JJKU_BackPushPreviousX");
        user.getPersistentData()
                .m_128473_("JJKU_BackPushPreviousY");
        user.getPersistentData()
                .m_128473_("JJKU_BackPushPreviousZ");

        user.getPersistentData()
                .m_128473_("JJKU_BackPushHitDone");

        clearBackPushTrailState(user);
        user.getPersistentData()
                .m_128473_("JJKU_BackPushDamage");

        // The skill slot is reset only while it still holds 1935.0; any other skill value is left
        // untouched.
        if (user.getPersistentData().m_128459_("skill") == 1935.0) {
            user.getPersistentData().m_128347_("skill", 0.0);
        }
        cleanupProjectionClones(user, "back_push");

        if (discardFrame) {
            discardTrackedBackPushFrame(user);
        }

        if (wasActive) {
            user.m_20256_(Vec3.f_82478_);
            // Marks the velocity change for sending to the client.
            user.f_19864_ = true;
        }
    }

    /**
     * Starts the 24-frame barrage. Returns false with no state written if any check fails, if no
     * target is found or if no ring placement is available.
     */
    public static boolean performTwentyFourFrameBarrage(
            LevelAccessor world,
            LivingEntity user
    ) {
        if (!(world instanceof ServerLevel serverLevel)
                || !(user instanceof ServerPlayer serverPlayer)) {
            return false;
        }

        if (!isProjectionUser(serverPlayer)
                || !isInfusedDomain(serverPlayer)
                || hasTechniqueCooldown(serverPlayer)
                || hasActiveProjectionAction(serverPlayer)) {
            return false;
        }

        // Base cost 360 scaled by the technique multiplier; for example, a multiplier of 1.5 gives
        // 540.
        double ceCost = 360.0
                * GameChangeManager.getCECostMult(
                "naoya_projection_sorcery"
        );
        if (!hasEnoughCE(serverPlayer, ceCost)) {
            return false;
        }

        LivingEntity target = findFirstTarget(
                serverPlayer,
                5.0,
                1.8
        );

        // A target that is already framed, or already held by another barrage, is refused.
        if (target == null
                || isFramed(target)
                || target.getPersistentData()
                .m_128471_("JJKU_BarrageHoldActive")) {

            return false;
        }

        int visibleFigureCount =
                barrageVisibleFigureCount(target);

        BarragePlacement playerPlacement =
                findBarragePlayerPlacement(
                        serverLevel,
                        serverPlayer,
                        target,
                        visibleFigureCount,
                        serverLevel.m_46467_()
                );

        if (playerPlacement == null) {
            return false;
        }

        // Countdown read by tickBarrage: 24 ticks, one strike per tick.
        user.getPersistentData().m_128405_(
                "JJKU_BarrageTick",
                24
        );

        user.getPersistentData().m_128359_(
                "JJKU_BarrageTarget",
                safeString(target.m_20149_())
        );

        user.getPersistentData().m_128347_(
                "JJKU_BarrageOriginX",
                user.m_20185_()
        );

        user.getPersistentData().m_128347_(
                "JJKU_BarrageOriginY",
                user.m_20186_()
        );

        user.getPersistentData().m_128347_(
                "JJKU_BarrageOriginZ",
                user.m_20189_()
        );
        // The dimension is stored so the return teleport happens only while the user is still in
        // this dimension.
        user.getPersistentData().m_128359_(
                "JJKU_BarrageOriginDimension",
                user.m_9236_()
                        .m_46472_()
                        .m_135782_()
                        .toString()
        );

        user.getPersistentData()
                .m_128347_(
                        "JJKU_BarrageRingX",
                        playerPlacement.position().f_82479_
                );

        user.getPersistentData()
                .m_128347_(
                        "JJKU_BarrageRingY",
                        playerPlacement.position().f_82480_
                );

        user.getPersistentData()
                .m_128347_(
                        "JJKU_BarrageRingZ",
                        playerPlacement.position().f_82481_
                );

        user.getPersistentData()
                .m_128350_(
                        "JJKU_BarrageRingYaw",
                        playerPlacement.yaw()
                );

        user.getPersistentData()
                .m_128405_(
                        "JJKU_BarragePlayerSlot",
                        playerPlacement.slot()
                );
        user.getPersistentData().m_128379_(
                "JJKU_BarrageMovementLock",
                true
        );

        configureBarrageDamage(user);

        // Undoes the state written above if the user cannot be held in place.
        if (!holdBarrageUser(user)) {
            stopBarrage(user);
            return false;
        }

        playProjectionAnimation(
                serverLevel,
                user,
                24,
                3
        );

        applyFramed(
                target,
                user,
                24,
                nn(Vec3.f_82478_),
                0.0F
        );

        applyBarrageStun(target, 24);
        startBarrageTargetHold(
                serverLevel,
                user,
                target
        );
        target.m_20256_(Vec3.f_82478_);
        target.f_19864_ = true;

        // Leftover barrage clones are removed before the new cloud is spawned, so none are
        // duplicated.
        cleanupProjectionClones(
                user,
                "barrage"
        );

        spawnBarrageCloneCloud(
                serverLevel,
                user,
                target,
                visibleFigureCount,
                playerPlacement.slot()
        );
        serverLevel.m_8767_(
                nn(ParticleTypes.f_123747_),
                user.m_20185_(),
                user.m_20186_() + 1.0D,
                user.m_20189_(),
                1,
                0.0D,
                0.0D,
                0.0D,
                0.0D
        );

        if (!user.m_9236_().m_5776_()) {
            user.m_9236_().m_5594_(
                    null,
                    nn(BlockPos.m_274561_(
                            user.m_20185_(),
                            user.m_20186_(),
                            user.m_20189_()
                    )),
                    nn(SoundEvents.f_215772_),
                    SoundSource.PLAYERS,
                    0.6F,
                    1.5F
            );
        }

        grantFrameStack(user);
        // Cooldown is 140 ticks scaled and rounded, never below 1. A multiplier of 0.5 gives 70;
        // 0.003 rounds to 0 and is raised to 1.
        applyCooldown(
                user,
                Math.max(
                        1,
                        Math.round(
                                140.0F
                                        * GameChangeManager.getCooldownMult(
                                        "naoya_projection_sorcery"
                                )
                        )
                ),
                ceCost
        );

        return true;
    }

    /**
     * Runs one barrage frame: stuns, pins and damages the target, then animates the clones.
     */
    private static void tickBarrage(LivingEntity user) {
        int barrageTick = user.getPersistentData()
                .m_128451_("JJKU_BarrageTick");

        // No active barrage; only a leftover movement lock is released.
        if (barrageTick <= 0) {
            releaseBarrageMovement(user);
            return;
        }

        LivingEntity target = resolveOwner(
                user.m_9236_(),
                safeString(
                        user.getPersistentData()
                                .m_128461_("JJKU_BarrageTarget")
                )
        );

        // The target must still be alive, hostile and framed by this user. Otherwise the barrage
        // ends early, and finishBarrage repeats the same checks before any finisher.
        if (target == null
                || !target.m_6084_()
                || !isValidProjectionEnemy(user, target)
                || !user.m_20149_().equals(
                target.getPersistentData()
                        .m_128461_("JJKU_FramedOwner")
        )) {
            finishBarrage(user, target);
            return;
        }

        if (!holdBarrageUser(user)) {
            stopBarrage(user);
            return;
        }

        applyBarrageStun(target, barrageTick);

        // Frame index 0 on the first tick (tick 24) up to 23 on the last (tick 1).
        int frame = 24 - barrageTick;

        user.getPersistentData()
                .m_128405_("JJKU_BarrageTick", barrageTick - 1);

        target.m_20256_(Vec3.f_82478_);
        target.f_19864_ = true;

        // For example, a stored strike damage of 2.0 with a 1.5 multiplier deals 3.0 per frame.
        float perFrameDamage = (float) user.getPersistentData()
                .m_128459_("JJKU_BarrageCloneStrikeDamage")
                * GameChangeManager.getDamageMult(
                "naoya_projection_sorcery"
        );

        // Resets the hurt cooldown so each tick's strike lands, rather than being absorbed by the
        // previous hit's invulnerability.
        target.f_19802_ = 0;

        target.m_6469_(
                nn(target.m_269291_()
                        .m_269333_(user)),
                perFrameDamage
        );

        if (user.m_9236_()
                instanceof ServerLevel serverLevel) {

            animateBarrageClones(
                    serverLevel,
                    user,
                    target,
                    frame
            );

            // Frame 12 is the midpoint of the 24 frames.
            if (frame == 12) {
                serverLevel.m_8767_(
                        nn(ParticleTypes.f_123747_),
                        target.m_20185_(),
                        target.m_20186_() + 1.0D,
                        target.m_20189_(),
                        1,
                        0.0D,
                        0.0D,
                        0.0D,
                        0.0D
                );
            }
        }

        // The finisher runs on the same tick as the last strike, once the stored counter has
        // reached 0.
        if (barrageTick - 1 <= 0) {
            finishBarrage(user, target);
        }
    }

    /**
     * Ends the barrage normally: returns the user to the origin and applies the finisher with
     * either a frame or knockback. The damage value is read first because clearBarrageDamage
     * removes it at the end.
     */
    private static void finishBarrage(
            LivingEntity user,
            LivingEntity target
    ) {
        float playerFinisherDamage = (float) user.getPersistentData().m_128459_("JJKU_BarragePlayerFinisherDamage")
                * GameChangeManager.getDamageMult("naoya_projection_sorcery");

        user.getPersistentData()
                .m_128473_("JJKU_BarrageTick");

        user.getPersistentData()
                .m_128473_("JJKU_BarrageTarget");

        releaseBarrageInvisibility(user);

        removeProjectionAnimation(user, 3);

        cleanupProjectionClones(user, "barrage");
        user.getPersistentData()
                .m_128473_("JJKU_BarrageCloneCleanup");

        double ox = user.getPersistentData()
                .m_128459_("JJKU_BarrageOriginX");
        double oy = user.getPersistentData()
                .m_128459_("JJKU_BarrageOriginY");
        double oz = user.getPersistentData()
                .m_128459_("JJKU_BarrageOriginZ");

        if (isBarrageOriginInCurrentDimension(user)) {
            user.m_6021_(ox, oy, oz);
            // Fall distance is reset so the teleport back does not cause fall damage.
            user.f_19789_ = 0.0F;
        }

        releaseBarrageMovement(user);
        user.f_19864_ = true;

        if (target != null
                && target.m_6084_()
                && isValidProjectionEnemy(user, target)
                && user.m_20149_().equals(target.getPersistentData().m_128461_("JJKU_FramedOwner"))) {
            // Knockback is 1.6 times the horizontal direction from user to target, plus 0.45
            // upward.
            Vec3 finisherMotion = nn(horizontalLookTo(user, target));

            target.f_19802_ = 0;
            boolean damaged = target.m_6469_(nn(target.m_269291_().m_269333_(user)), playerFinisherDamage);

            boolean frameFinish = target.m_6084_()
                    && isBarrageFrameFinishEnabled();

            // The hold is released and the framed state cleared before the finisher frame spawns,
            // so the new frame does not meet the barrage's own state.
            if (frameFinish) {
                releaseBarrageTargetHold(target, user, false);
                clearFramed(target);

                boolean frameSpawned =
                        user.m_9236_() instanceof ServerLevel serverLevel
                                && spawnBarrageFinisherFrame(
                                serverLevel,
                                target
                        );

                // Knockback is used only when the hit landed and no finisher frame could be
                // spawned.
                if (damaged && !frameSpawned) {
                    target.m_5997_(
                            finisherMotion.f_82479_ * 1.6,
                            0.45,
                            finisherMotion.f_82481_ * 1.6
                    );
                    target.f_19864_ = true;
                }
            } else {
                if (damaged) {
                    target.m_5997_(
                            finisherMotion.f_82479_ * 1.6,
                            0.45,
                            finisherMotion.f_82481_ * 1.6
                    );
                    target.f_19864_ = true;
                }

                releaseBarrageTargetHold(
                        target,
                        user,
                        target.m_6084_()
                );
                clearFramed(target);
            }

            if (user.m_9236_() instanceof ServerLevel serverLevel) {
                serverLevel.m_8767_(nn(ParticleTypes.f_123747_), target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(), 2, 0, 0, 0, 0);
                serverLevel.m_8767_(nn(ParticleTypes.f_123797_), target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(), 40, 0.6, 0.6, 0.6, 0.2);
                serverLevel.m_8767_(nn(ParticleTypes.f_123810_), target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(), 25, 0.8, 0.7, 0.8, 0.08);
                serverLevel.m_8767_(nn(ParticleTypes.f_123796_), target.m_20185_(), target.m_20186_() + 0.5, target.m_20189_(), 15, 0.5, 0.3, 0.5, 0.04);
                serverLevel.m_8767_(nn(ParticleTypes.f_235902_), target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(), 1, 0, 0, 0, 0);
                serverLevel.m_8767_(nn(ParticleTypes.f_175830_), target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(), 16, 0.5, 0.5, 0.5, 0.1);
            }

            if (!user.m_9236_().m_5776_()) {
                user.m_9236_().m_5594_(null, nn(BlockPos.m_274561_(target.m_20185_(), target.m_20186_(), target.m_20189_())), nn(SoundEvents.f_12313_), SoundSource.PLAYERS, 1.0F, 0.7F);
                user.m_9236_().m_5594_(null, nn(BlockPos.m_274561_(target.m_20185_(), target.m_20186_(), target.m_20189_())), nn(SoundEvents.f_215771_), SoundSource.PLAYERS, 0.5F, 1.5F);
            }
        } else if (target != null) {
            // The target is no longer valid, so it is only released. Its framed state is cleared
            // only if it still names this user.
            releaseBarrageTargetHold(target, user, false);

            if (user.m_20149_().equals(target.getPersistentData().m_128461_("JJKU_FramedOwner"))) {
                clearFramed(target);
            }
        }

        clearBarrageOrigin(user);
        clearBarrageDamage(user);
    }

    /**
     * Aborts a barrage without a finisher. The target is searched across dimensions because the
     * user or target may have changed dimension mid-barrage.
     */
    private static void stopBarrage(LivingEntity user) {
        LivingEntity target = resolveBarrageTargetAcrossDimensions(user);

        if (target != null) {
            releaseBarrageTargetHold(target, user, false);

            if (user.m_20149_().equals(target.getPersistentData()
                    .m_128461_("JJKU_FramedOwner"))) {
                clearFramed(target);
            }
        }

        user.getPersistentData().m_128473_("JJKU_BarrageTick");
        user.getPersistentData().m_128473_("JJKU_BarrageTarget");

        removeProjectionAnimation(user, 3);
        cleanupProjectionClones(user, "barrage");
        user.getPersistentData()
                .m_128473_("JJKU_BarrageCloneCleanup");

        releaseBarrageInvisibility(user);

        // The user returns to the origin only while alive and in the origin's dimension.
        if (user.m_6084_()
                && isBarrageOriginInCurrentDimension(user)) {
            user.m_6021_(
                    user.getPersistentData()
                            .m_128459_("JJKU_BarrageOriginX"),
                    user.getPersistentData()
                            .m_128459_("JJKU_BarrageOriginY"),
                    user.getPersistentData()
                            .m_128459_("JJKU_BarrageOriginZ")
            );

            user.f_19789_ = 0.0F;
        }

        releaseBarrageMovement(user);

        clearBarrageOrigin(user);
        clearBarrageDamage(user);
    }
    private static void releaseBarrageInvisibility(LivingEntity user) {
        if (user.getPersistentData()
                .m_128471_("JJKU_BarrageOwnInvisibility")) {

            MobEffectInstance effect = user.m_21124_(
                    nn(MobEffects.f_19609_)
            );

            // Ticks left before the stored expiry, never negative. For example, expiry 1000 at
            // game time 990 gives 10.
            long remaining = Math.max(
                    0L,
                    user.getPersistentData()
                            .m_128454_("JJKU_BarrageInvisibilityExpiry")
                            - user.m_9236_().m_46467_()
            );

            // Only remove the invisibility this barrage applied itself.
            if (effect != null
                    && effect.m_19564_() == 0
                    && effect.m_19557_() <= remaining + 1L) {

                user.m_21195_(nn(MobEffects.f_19609_));
            }
        }

        // The flags are cleared whether or not the effect was removed.
        user.getPersistentData()
                .m_128473_("JJKU_BarrageOwnInvisibility");

        user.getPersistentData()
                .m_128473_("JJKU_BarrageInvisibilityExpiry");
    }

    private static void releaseBarrageMovement(LivingEntity user) {
        // Velocity is zeroed only if this barrage set the lock, so other movement is not
        // cancelled.
        if (user.getPersistentData()
                .m_128471_("JJKU_BarrageMovementLock")) {

            user.m_20256_(Vec3.f_82478_);
            user.f_19864_ = true;
        }

        user.getPersistentData()
                .m_128473_("JJKU_BarrageMovementLock");
    }

}
