package com.fensafen.jujutsucraftaddon.util;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.mcreator.jujutsucraft.entity.EntityProjectionSorceryEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side helpers for the limitless run and barrage techniques: particle trails, trail block
 * breaking, ramming, unsticking, and placing projection clones. Tunable values are read through
 * limitlessValue and limitlessInt with the shown default and minimum.
 */
public final class ProjectionSorceryHelper {

    /**
     * Where the user lands in the barrage ring: the ring slot it took, its position, and the yaw
     * that faces the target.
     */
    private record BarragePlacement(int slot, Vec3 position, float yaw) {}

    private static void spawnLimitlessSpeedLines(ServerLevel level, LivingEntity user, Vec3 runDirection, int lineCount) {
        // Horizontal perpendicular: (x, z) becomes (-z, x). For example, run direction (1, 0, 0)
        // gives side (0, 0, 1).
        Vec3 sideDirection = nn(new Vec3(-runDirection.f_82481_, 0.0, runDirection.f_82479_));
        for (int line = 0; line < lineCount; line++) {
            double sideSign = level.m_213780_().m_188499_() ? 1.0 : -1.0;
            // Lines appear on a random side, 0.75–2.35 blocks from the runner's centre line and
            // 0.5–2.9 blocks behind.
            double sideOffset = sideSign * (0.75 + level.m_213780_().m_188500_() * 1.6);
            double behindOffset = 0.5 + level.m_213780_().m_188500_() * 2.4;
            Vec3 base = user.m_20182_().m_82546_(runDirection.m_82490_(behindOffset))
                    .m_82549_(sideDirection.m_82490_(sideOffset));
            for (int point = 0; point < 4; point++) {
                // Four points per line, at 0.18, 0.70, 1.22 and 1.74 above the feet, drifting
                // against the run direction.
                double height = 0.18 + point * 0.52;
                level.m_8767_(nn(ParticleTypes.f_123796_), base.f_82479_, user.m_20186_() + height, base.f_82481_, 0,
                        -runDirection.f_82479_ * 0.035, 0.015, -runDirection.f_82481_ * 0.035, 1.0);
            }
        }
    }

    private static void spawnLimitlessDebris(ServerLevel level, LivingEntity user, Vec3 runDirection, int debrisCount) {
        if (debrisCount <= 0) {
            return;
        }
        // No solid ground in reach, for example in mid-air, means no debris.
        BlockPos groundPos = findLimitlessGround(level, user);
        if (groundPos == null) {
            return;
        }
        BlockState groundState = level.m_8055_(groundPos);
        BlockParticleOption debris = new BlockParticleOption(ParticleTypes.f_123794_, groundState);
        Vec3 sideDirection = nn(new Vec3(-runDirection.f_82481_, 0.0, runDirection.f_82479_));
        // Particles start 0.08 above the top of the ground block's shape. A full block at y 64
        // gives 65.08.
        double groundY = groundPos.m_123342_() + groundState.m_60812_(level, groundPos).m_83297_(Direction.Axis.Y)
                + 0.08;
        for (int particle = 0; particle < debrisCount; particle++) {
            double sideOffset = (level.m_213780_().m_188500_() - 0.5) * 1.8;
            double behindOffset = level.m_213780_().m_188500_() * 1.2;
            double x = user.m_20185_() - runDirection.f_82479_ * behindOffset + sideDirection.f_82479_ * sideOffset;
            double z = user.m_20189_() - runDirection.f_82481_ * behindOffset + sideDirection.f_82481_ * sideOffset;
            double sidewaysVelocity = (level.m_213780_().m_188500_() - 0.5) * 0.18;
            double backwardVelocity = 0.08 + level.m_213780_().m_188500_() * 0.14;
            level.m_8767_(debris, x, groundY, z, 0,
                    -runDirection.f_82479_ * backwardVelocity + sideDirection.f_82479_ * sidewaysVelocity,
                    0.18 + level.m_213780_().m_188500_() * 0.34,
                    -runDirection.f_82481_ * backwardVelocity + sideDirection.f_82481_ * sidewaysVelocity, 1.0);
        }
    }

    private static BlockPos findLimitlessGround(ServerLevel level, LivingEntity user) {
        BlockPos start = BlockPos.m_274561_(user.m_20185_(), user.m_20186_() + 0.1, user.m_20189_());
        // Checks the start block and the three below it. Returns the first one that is not air,
        // holds no fluid and has a non-empty shape, or null.
        for (int depth = 0; depth <= 3; depth++) {
            BlockPos candidate = start.m_6625_(depth);
            BlockState state = level.m_8055_(candidate);
            if (!state.m_60795_() && state.m_60819_().m_76178_() && !state.m_60812_(level, candidate).m_83281_()) {
                return candidate;
            }
        }
        return null;
    }

    private static void destroyLimitlessTrail(ServerLevel level, LivingEntity user, Vec3 runDirection, int progress) {
        int threshold = limitlessInt("naoya.limitless.destruction_speed_threshold", 80, 0);
        double radius = limitlessValue("naoya.limitless.destruction_radius", 3.0, 0.0);
        if (progress >= threshold && !(radius <= 0.0)) {
            // Breaking also needs this game rule to be on.
            if (!level.m_46469_().m_46207_(GameRules.f_46132_)) {
                return;
            }
            double reach = limitlessValue("naoya.limitless.destruction_reach", 4.0, 0.0);
            double resistanceLimit = limitlessValue("naoya.limitless.destruction_blast_resistance", 10.0, 0.0);
            int blockLimit = limitlessInt("naoya.limitless.destruction_blocks_per_tick", 192, 1);
            // Clamped to 0..8 whatever the config says.
            int flyingBlockLimit = Mth.m_14045_(limitlessInt("naoya.limitless.flying_blocks_per_tick", 6, 0), 0, 8);
            // These are ceilings of the configured values. The checks against radius and reach
            // below drop the overshoot. For example, radius 2.5 gives a range of 3, and side ±3 is
            // skipped.
            int lateralRange = Mth.m_14165_(radius);
            int verticalRange = Mth.m_14165_(radius);
            int forwardRange = Mth.m_14165_(reach);
            Vec3 sideDirection = nn(new Vec3(-runDirection.f_82481_, 0.0, runDirection.f_82479_));
            // With diagonal run directions, different forward and side steps round to the same
            // block. The set makes each block be tried only once per call, so the counters are
            // never raised twice for one block.
            Set<BlockPos> checked = new HashSet<>();
            BlockPos lastBroken = null;
            int broken = 0;
            int flyingBlocks = 0;
            for (int distance = 1; distance <= forwardRange && broken < blockLimit; distance++) {
                if (!(distance > reach)) {
                    for (int side = -lateralRange; side <= lateralRange && broken < blockLimit; side++) {
                        if (!(Math.abs(side) > radius)) {
                            // Starts at -1 so the layer just under the feet is included.
                            for (int vertical = -1; vertical <= verticalRange && broken < blockLimit; vertical++) {
                                if (!(vertical > radius)) {
                                    // Checks the block ahead of the runner, then the one behind.
                                    for (int directionSign = 1; directionSign >= -1 && broken < blockLimit; directionSign -= 2) {
                                        int forward = distance * directionSign;
                                        double x = user.m_20185_() + runDirection.f_82479_ * forward
                                                + sideDirection.f_82479_ * side;
                                        double z = user.m_20189_() + runDirection.f_82481_ * forward
                                                + sideDirection.f_82481_ * side;
                                        BlockPos pos = BlockPos.m_274561_(x, user.m_20186_() + vertical, z).m_7949_();
                                        // Protected positions are still added to checked, so they
                                        // are not retested this call.
                                        if (checked.add(pos) && !ProtectedRegionRegistry.isProtected(level, pos)) {
                                            BlockState state = level.m_8055_(pos);
                                            if (canLimitlessTrailBreak(level, pos, state, resistanceLimit)
                                                    && level.m_46961_(pos, false)) {
                                                broken++;
                                                lastBroken = pos;
                                                // The flying-block count rises only when the entity
                                                // was really added.
                                                if (flyingBlocks < flyingBlockLimit && spawnLimitlessFlyingBlock(level,
                                                        user, runDirection, pos, state)) {
                                                    flyingBlocks++;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // One sound at the last broken block, not one per block.
            if (lastBroken != null) {
                level.m_5594_(null, lastBroken, nn(SoundEvents.f_11913_), SoundSource.BLOCKS, 0.35F, 0.65F);
            }
            return;
        }
    }

    private static boolean spawnLimitlessFlyingBlock(ServerLevel level, LivingEntity user, Vec3 runDirection,
            BlockPos sourcePos, BlockState state) {
        FallingBlockEntity fallingBlock = (FallingBlockEntity) EntityType.f_20450_.m_20615_(level);
        // If the entity cannot be created, nothing is spawned and the caller does not count it.
        if (fallingBlock == null) {
            return false;
        }
        // Block state and drop and damage flags are applied by a save, edit, load round trip of
        // the entity's data.
        CompoundTag fallingBlockData = new CompoundTag();
        fallingBlock.m_20240_(fallingBlockData);
        fallingBlockData.m_128365_("BlockState", NbtUtils.m_129202_(state));
        fallingBlockData.m_128379_("DropItem", false);
        fallingBlockData.m_128379_("CancelDrop", true);
        fallingBlockData.m_128379_("HurtEntities", false);
        fallingBlock.m_20258_(fallingBlockData);
        double spawnX = sourcePos.m_123341_() + 0.5;
        double spawnY = sourcePos.m_123342_() + 0.15;
        double spawnZ = sourcePos.m_123343_() + 0.5;
        fallingBlock.f_19850_ = true;
        fallingBlock.m_6034_(spawnX, spawnY, spawnZ);
        fallingBlock.f_19854_ = spawnX;
        fallingBlock.f_19855_ = spawnY;
        fallingBlock.f_19856_ = spawnZ;
        fallingBlock.m_31959_(sourcePos);
        fallingBlock.m_272001_();
        fallingBlock.f_31943_ = false;
        Vec3 away = nn(new Vec3(sourcePos.m_123341_() + 0.5 - user.m_20185_(), 0.0,
                sourcePos.m_123343_() + 0.5 - user.m_20189_()));
        // A block straight under the user gives a zero-length vector. The opposite of the run
        // direction is used instead, so normalising never meets zero length.
        if (away.m_82556_() < 1.0E-6) {
            away = runDirection.m_82490_(-1.0);
        } else {
            away = nn(away.m_82541_());
        }
        Vec3 side = nn(new Vec3(-away.f_82481_, 0.0, away.f_82479_));
        // Outward speed is 0.24–0.42, sideways ±0.09, and upward 0.35–0.60.
        double outwardSpeed = 0.24 + level.m_213780_().m_188500_() * 0.18;
        double sideSpeed = (level.m_213780_().m_188500_() - 0.5) * 0.18;
        double upwardSpeed = 0.35 + level.m_213780_().m_188500_() * 0.25;
        fallingBlock.m_20334_(away.f_82479_ * outwardSpeed + side.f_82479_ * sideSpeed, upwardSpeed,
                away.f_82481_ * outwardSpeed + side.f_82481_ * sideSpeed);
        fallingBlock.f_19812_ = true;
        return level.m_7967_(fallingBlock);
    }

    private static boolean canLimitlessTrailBreak(ServerLevel level, BlockPos pos, BlockState state,
            double resistanceLimit) {
        // A block breaks only if it is not air, holds no fluid, and has no block entity by either
        // check. It must also not be one of the six listed blocks.
        if (!state.m_60795_() && state.m_60819_().m_76178_() && !state.m_155947_() && level.m_7702_(pos) == null) {
            if (!state.m_60713_(Blocks.f_50752_) && !state.m_60713_(Blocks.f_50080_) && !state.m_60713_(Blocks.f_50723_)
                    && !state.m_60713_(Blocks.f_220863_) && !state.m_60713_(Blocks.f_50258_)
                    && !state.m_60713_(Blocks.f_50085_)) {
                // A negative hardness excludes the block. Explosion resistance must be below the
                // limit, which defaults to 10.
                return state.m_60800_(level, pos) >= 0.0F && state.m_60734_().m_7325_() < resistanceLimit;
            }
            return false;
        }
        return false;
    }

    private static boolean tryLimitlessRam(ServerLevel level, LivingEntity user, Vec3 previousPosition,
            Vec3 runDirection, double currentSpeed, int progress) {
        int threshold = limitlessInt("naoya.limitless.ram_speed_threshold", 120, 0);
        // Only runs past the speed threshold (default 120) and only for player users.
        if (progress >= threshold && !user.getPersistentData().m_128471_("JJKU_ProjectionMaxRammed")
                && user instanceof Player player) {
            double hitRadius = limitlessValue("naoya.limitless.ram_hit_radius", 0.9, 0.0);
            double fullEffectSpeed = limitlessValue("naoya.limitless.ram_full_effect_speed", 0.5, 0.001);
            AABB currentBox = user.m_20191_();
            // Shifts the current box back horizontally to last tick's position. The union with the
            // current box covers the whole path of this tick, so a fast runner cannot pass a
            // target between two checks.
            AABB previousBox = currentBox.m_82386_(previousPosition.f_82479_ - user.m_20185_(), 0.0,
                    previousPosition.f_82481_ - user.m_20189_());
            AABB searchBox = nn(previousBox.m_82367_(currentBox).m_82400_(hitRadius));
            LivingEntity ramTarget = null;
            double firstProjection = Double.MAX_VALUE;
            for (LivingEntity target : level.m_6443_(LivingEntity.class, searchBox,
                    other -> other != user && other.m_6084_())) {
                // Skips projection clones, creative or spectator players, and targets that are not
                // valid enemies.
                if (isProjectionVisualClone(target)
                        || target instanceof Player targetPlayer && (targetPlayer.m_7500_() || targetPlayer.m_5833_())
                        || !AwakeningTargetFilter.isValidEnemyTarget(player, target)) {
                    continue;
                }
                Vec3 toTarget = nn(target.m_20182_().m_82546_(previousPosition));
                // Splits the offset into distance along the run direction and distance across it.
                // A target counts only if it lies across within collisionWidth and along between
                // -collisionWidth and currentSpeed + collisionWidth. For example, two entities of
                // width 0.6 with the default 0.9 radius give a width of 1.5.
                double forwardDistance = toTarget.f_82479_ * runDirection.f_82479_
                        + toTarget.f_82481_ * runDirection.f_82481_;
                double collisionWidth = (user.m_20205_() + target.m_20205_()) / 2.0 + hitRadius;
                if (!(forwardDistance < -collisionWidth) && !(forwardDistance > currentSpeed + collisionWidth)) {
                    double lateralDistance = Math.abs(toTarget.f_82479_ * -runDirection.f_82481_
                            + toTarget.f_82481_ * runDirection.f_82479_);
                    // Keeps the target with the smallest forward distance, which is the first one
                    // the runner would reach.
                    if (lateralDistance > collisionWidth || !(forwardDistance < firstProjection)) {
                        continue;
                    }
                    firstProjection = forwardDistance;
                    ramTarget = target;
                }
            }
            if (ramTarget == null) {
                return false;
            }
            // The flag is set before damage is applied, and it is checked at the top of the
            // method, so a run rams at most once while the flag stays set.
            user.getPersistentData().m_128379_("JJKU_ProjectionMaxRammed", true);
            // Effects scale linearly with speed up to fullEffectSpeed. With the default 0.5, a
            // speed of 0.25 gives half: 30 damage times the game-change multiplier, and 1.6
            // knockback.
            double impactScale = Mth.m_14008_(currentSpeed / fullEffectSpeed, 0.0, 1.0);
            double damageCap = limitlessValue("naoya.limitless.ram_damage", 60.0, 0.0)
                    * GameChangeManager.getDamageMult("naoya_limitless_acceleration");
            double knockbackCap = limitlessValue("naoya.limitless.ram_knockback", 3.2, 0.0);
            float damage = (float) (damageCap * impactScale);
            double knockback = knockbackCap * impactScale;
            ramTarget.f_19802_ = 0;
            ramTarget.m_6469_(nn(ramTarget.m_269291_().m_269333_(user)), damage);
            // Replaces the horizontal velocity with knockback along the run direction and keeps
            // the target's own vertical velocity.
            ramTarget.m_20334_(runDirection.f_82479_ * knockback, ramTarget.m_20184_().f_82480_,
                    runDirection.f_82481_ * knockback);
            ramTarget.f_19864_ = true;
            level.m_8767_(nn(ParticleTypes.f_123813_), ramTarget.m_20185_(), ramTarget.m_20186_() + 0.9,
                    ramTarget.m_20189_(), 4, 0.25, 0.35, 0.25, 0.0);
            level.m_8767_(nn(ParticleTypes.f_123797_), ramTarget.m_20185_(), ramTarget.m_20186_() + 1.0,
                    ramTarget.m_20189_(), 32, 0.55, 0.55, 0.55, 0.18);
            level.m_8767_(nn(ParticleTypes.f_123796_), ramTarget.m_20185_(), ramTarget.m_20186_() + 0.2,
                    ramTarget.m_20189_(), 18, 0.65, 0.15, 0.65, 0.08);
            level.m_8767_(nn(ParticleTypes.f_235902_), ramTarget.m_20185_(), ramTarget.m_20186_() + 1.0,
                    ramTarget.m_20189_(), 1, 0.0, 0.0, 0.0, 0.0);
            level.m_5594_(null, ramTarget.m_20183_(), nn(SoundEvents.f_215771_), SoundSource.PLAYERS, 0.8F, 0.8F);
            level.m_5594_(null, ramTarget.m_20183_(), nn(SoundEvents.f_11913_), SoundSource.PLAYERS, 0.9F, 0.65F);
            // A successful ram ends the acceleration.
            stopLimitlessAcceleration(user);
            return true;
        }
        return false;
    }

    private static void unstickLimitlessRunner(LivingEntity user) {
        if (user.m_9236_() instanceof ServerLevel level && (!user.f_19794_ && !user.m_5833_())) {
            if (level.m_45756_(user, user.m_20191_())) {
                return;
            }
            // Tries lifts of 0.5 to 3.0 in half-block steps and takes the first free one. If none
            // is free, the runner stays put.
            for (double lift = 0.5; lift <= 3.0; lift += 0.5) {
                if (level.m_45756_(user, user.m_20191_().m_82386_(0.0, lift, 0.0))) {
                    user.m_6034_(user.m_20185_(), user.m_20186_() + lift, user.m_20189_());
                    // Players are also moved through their connection so the client follows the
                    // new position.
                    if (user instanceof ServerPlayer player) {
                        player.f_8906_.m_9774_(player.m_20185_(), player.m_20186_(), player.m_20189_(),
                                player.m_146908_(), player.m_146909_());
                    }
                    user.f_19789_ = 0.0F;
                    return;
                }
            }
            return;
        }
    }

    private static void spawnLimitlessClone(ServerLevel level, LivingEntity user, int slot) {
        Vec3 look = horizontalLook(user);
        // Each slot sits further out. With the defaults, slot 2 is 3.5 + 2 × 1.8 = 7.1 blocks
        // ahead.
        double distance = limitlessValue("naoya.limitless.clone_distance", 3.5, 0.5)
                + slot * limitlessValue("naoya.limitless.clone_spacing", 1.8, 0.0);
        Vec3 spawn = user.m_20182_().m_82549_(look.m_82490_(distance));
        int lifetime = limitlessInt("naoya.limitless.clone_lifetime_ticks", 80, 1);
        if (!spawnProjectionClone(level, user, spawn, slot, lifetime, "limitless")) {
            limitlessDenied(user, "clone could not be created or added to the world");
        }
    }

    private static void tickLimitlessTrailClones(ServerLevel level, LivingEntity user, Vec3 runDirection, int progress,
            int progressMax, long gameTime) {
        int maxClones = limitlessInt("naoya.limitless.trail_clone_max", 7, 0);
        // A maximum of zero removes any existing trail clones.
        if (maxClones <= 0) {
            cleanupProjectionClones(user, "limitless_trail");
            return;
        }
        int baseInterval = limitlessInt("naoya.limitless.trail_clone_interval_ticks", 3, 1);
        // The interval shrinks linearly from the base interval to 1 as progress nears the maximum.
        // With base 3 at half progress, it is round(2.0) = 2 ticks.
        double progressRatio = Mth.m_14008_((double) progress / progressMax, 0.0, 1.0);
        int spawnInterval = Math.max(1, (int) Math.round(Mth.m_14139_(progressRatio, baseInterval, 1.0)));
        // The last-spawn time is stored only when a spawn succeeds, so a failed spawn is retried
        // on the next tick.
        if (gameTime - user.getPersistentData().m_128454_("JJKU_ProjectionMaxLastTrailCloneSpawn") < spawnInterval) {
            return;
        }
        List<EntityProjectionSorceryEntity> trailClones = getOwnedLimitlessTrailClones(user);
        // Drops the oldest trail clones until there is room for a new one.
        while (trailClones.size() >= maxClones) {
            EntityProjectionSorceryEntity oldest = (EntityProjectionSorceryEntity) trailClones.stream()
                    .min(Comparator.comparingLong(clone -> clone.getPersistentData()
                    .m_128454_("JJKU_LimitlessAccelerationBorn"))).orElse(null);
            if (oldest == null) {
                break;
            }
            discardProjectionClone(oldest);
            trailClones.remove(oldest);
        }
        double distance = limitlessValue("naoya.limitless.trail_clone_distance", 2.0, 0.0);
        int lifetime = limitlessInt("naoya.limitless.trail_clone_lifetime_ticks", 25, 1);
        Vec3 spawn = user.m_20182_().m_82546_(runDirection.m_82490_(distance));
        // The new clone takes the slot equal to the count left after trimming.
        if (spawnProjectionClone(level, user, spawn, trailClones.size(), lifetime, "limitless_trail")) {
            user.getPersistentData().m_128356_("JJKU_ProjectionMaxLastTrailCloneSpawn", gameTime);
        }
    }

    private static int barrageVisibleFigureCount(LivingEntity target) {
        int baseCount = Math.min(16, limitlessInt("naoya.barrage.clone_count", 12, 2));
        int countPerSize = limitlessInt("naoya.barrage.clone_count_per_size", 4, 0);
        // Scale is width / 0.6, at least 1. A target 1.2 wide has scale 2 and adds 4 figures with
        // the defaults, giving 16. The result is always kept between 2 and 16.
        long sizeBonus = Math.round((barrageTargetSizeScale(target) - 1.0) * countPerSize);
        return (int) Math.min(16L, Math.max(2L, baseCount + sizeBonus));
    }

    private static double barrageTargetSizeScale(LivingEntity target) {
        return Math.max(1.0, target.m_20205_() / 0.6);
    }

    private static BarragePlacement findBarragePlayerPlacement(ServerLevel level, LivingEntity user,
            LivingEntity target, int visibleFigureCount, long gameTime) {
        // Tries the ring slots from the last one backwards until the user fits.
        for (int attempt = 0; attempt < visibleFigureCount; attempt++) {
            // Slots run from visibleFigureCount - 1 down to 0.
            int slot = Math.floorMod(visibleFigureCount - 1 - attempt, visibleFigureCount);
            Vec3 position = barrageRingPosition(level, user.m_20148_(), slot, target, gameTime, user);
            if (position != null) {
                AABB destination = user.m_20191_()
                        .m_82386_(position.f_82479_ - user.m_20185_(), position.f_82480_ - user.m_20186_(),
                        position.f_82481_ - user.m_20189_());
                if (level.m_45756_(user, destination)) {
                    // Minus 90 turns the atan2 angle into a yaw that faces the target.
                    float inwardYaw = (float) (Math.toDegrees(Math.atan2(target.m_20189_() - position.f_82481_,
                            target.m_20185_() - position.f_82479_)) - 90.0);
                    return new BarragePlacement(slot, position, inwardYaw);
                }
            }
        }
        return null;
    }

    private static void spawnBarrageCloneCloud(ServerLevel level, LivingEntity user, LivingEntity target,
            int visibleFigureCount, int playerSlot) {
        int punchInterval = limitlessInt("naoya.barrage.clone_punch_interval_ticks", 5, 2);
        // Clones live 24 ticks plus one punch interval.
        int lifetime = 24 + punchInterval;
        for (int cloneIndex = 0; cloneIndex < visibleFigureCount; cloneIndex++) {
            // The user's own slot gets no clone. Slots whose ring position is null are skipped.
            if (cloneIndex != playerSlot) {
                Vec3 spawn = barrageRingPosition(level, user.m_20148_(), cloneIndex, target, level.m_46467_(), user);
                if (spawn != null) {
                    float inwardYaw = (float) (Math.toDegrees(Math.atan2(target.m_20189_() - spawn.f_82481_,
                            target.m_20185_() - spawn.f_82479_)) - 90.0);
                    spawnProjectionClone(level, user, spawn, cloneIndex, lifetime, "barrage", inwardYaw, 0.0F);
                }
            }
        }
    }

}
