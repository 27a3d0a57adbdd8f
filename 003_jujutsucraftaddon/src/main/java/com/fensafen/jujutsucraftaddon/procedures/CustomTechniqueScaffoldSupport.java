/*
 * Shared server-side helpers for custom technique skills: reading and clearing the cast state kept
 * in an entity's persistent data, chat and action-bar messages, cooldowns and effects, choosing
 * enemies, dealing damage, knockback, particle and sound effects, and breaking blocks. Range, ray
 * width and damage are scaled by the caster's output level, output and technique mastery, but only
 * while one of the player's two technique slots holds a scaffold technique id. Every target search
 * passes candidates through isValidEnemy. The public sphere, line and cone destroyers all run the
 * private sphere routine, and every block it breaks must first pass canBreakImpactBlock.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.protection.JjkuSpawnProtectionService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static helpers, and the private constructor blocks creating instances.
 */
public final class CustomTechniqueScaffoldSupport {
    private CustomTechniqueScaffoldSupport() {
    }

    // The "skill" value encodes technique id * 100 plus the slot number.
    public static int resolveSkillSlot(Entity entity, double ctId) {
        if (entity == null) return -1;
        double rawSkill = entity.getPersistentData().m_128459_("skill");
        return (int) Math.round(rawSkill - (ctId * 100.0D));
    }

    public static void clearTechniqueCast(Entity entity) {
        if (entity == null) return;
        // Zeroing "skill" and then removing the cursed technique effect ends the cast. Any
        // resolveSkillSlot call made afterwards for that entity gives -ctId * 100, not a valid
        // slot.
        entity.getPersistentData().m_128347_("skill", 0.0D);
        if (entity instanceof LivingEntity living) {
            living.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
        }
    }

    public static void notifyPlaceholder(Entity entity, String ctName, String skillName) {
        // Only a server player gets the message, shown in the action bar because the overlay flag
        // is true.
        if (entity instanceof ServerPlayer player) {
            player.m_5661_(Component.m_237113_(ctName + " - " + skillName + " (scaffold placeholder)"), true);
        }
    }

    public static void send(Entity entity, String message) {
        // Skipped on the client side so the message is sent once, from the server. The false flag
        // puts it in chat.
        if (entity instanceof Player player && !player.m_9236_().m_5776_()) {
            player.m_5661_(Component.m_237113_(message), false);
        }
    }

    public static void sendActionBar(Entity entity, String message) {
        // Same as send, but the true flag shows the message in the action bar instead of chat.
        if (entity instanceof Player player && !player.m_9236_().m_5776_()) {
            player.m_5661_(Component.m_237113_(message), true);
        }
    }

    public static void applyCooldown(Player player, int ticks) {
        // A zero or negative tick count does nothing. The effect uses amplifier 0, and both
        // trailing flags are false, so it is not ambient and shows no particles.
        if (player == null || ticks <= 0 || player.m_9236_().m_5776_()) return;
        player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), ticks, 0, false, false));
    }

    /**
     * Keeps its own per-tag timestamp in persistent data, separate from the cooldown effect, and
     * records the new time only when the call succeeds.
     */
    public static boolean tryTaggedCooldown(Player player, String tag, long minTicks) {
        if (player == null || tag == null || tag.isEmpty()) return false;
        long now = player.m_9236_().m_46467_();
        // A tag that was never written reads as 0. The first call therefore passes only once the
        // world's game time is at least minTicks.
        long last = player.getPersistentData().m_128454_(tag);
        // Example: now 500, last 480, minTicks 40 gives 20 < 40, so the call is refused and the
        // stored time stays unchanged.
        if (now - last < minTicks) return false;
        player.getPersistentData().m_128356_(tag, now);
        return true;
    }

    public static void addEffect(LivingEntity living, MobEffect effect, int duration, int amplifier) {
        // Does nothing for null input, a duration of zero or less, or on the client side. The
        // effect is added with ambient and particles both off.
        if (living == null || effect == null || duration <= 0 || living.m_9236_().m_5776_()) return;
        living.m_7292_(new MobEffectInstance(effect, duration, amplifier, false, false));
    }

    /**
     * Returns enemies in a cube centred on the player, sorted nearest first by squared distance. A
     * null player or a radius of zero or less gives an empty list.
     */
    public static List<LivingEntity> nearbyLiving(Player player, double radius) {
        List<LivingEntity> out = new ArrayList<>();
        if (player == null || radius <= 0.0D) return out;
        double scaledRadius = scaleScaffoldRange(player, radius);

        Level level = player.m_9236_();
        Vec3 center = player.m_20182_();
        // The box starts as a single point and is inflated by the scaled radius on every axis, so
        // the search area is a cube, not a sphere.
        AABB box = new AABB(center, center).m_82400_(scaledRadius);
        out.addAll(level.m_6443_(LivingEntity.class, box, living -> isValidEnemy(player, living)));
        out.sort(Comparator.comparingDouble(living -> living.m_20280_(player)));
        return out;
    }

    /**
     * Same as nearbyLiving, but the cube is centred on an arbitrary point and the results are
     * sorted by distance to that point, not to the player.
     */
    public static List<LivingEntity> livingAroundPoint(Player player, Vec3 center, double radius) {
        List<LivingEntity> out = new ArrayList<>();
        if (player == null || center == null || radius <= 0.0D) return out;
        double scaledRadius = scaleScaffoldRange(player, radius);

        Level level = player.m_9236_();
        AABB box = new AABB(center, center).m_82400_(scaledRadius);
        out.addAll(level.m_6443_(LivingEntity.class, box, living -> isValidEnemy(player, living)));
        out.sort(Comparator.comparingDouble(living -> living.m_20238_(center)));
        return out;
    }

    /**
     * Picks a target in three stages: a locked-on target, then the enemy nearest the view ray,
     * then the best enemy inside a view cone. Returns null when none of them finds a match.
     */
    public static LivingEntity findLookTarget(Player player, double range, double maxDistanceFromRay) {
        if (player == null || range <= 0.0D) return null;
        double scaledRange = scaleScaffoldRange(player, range);
        // The ray half-width is never below 1 block. Example: a base of 2 with a range multiplier
        // of 1.4 gives 2 * 1.45 + 0.35 = 3.25.
        double scaledRayWidth = Math.max(1.0D, scaleScaffoldTargetWidth(player, maxDistanceFromRay));

        LivingEntity locked = getLockedTarget(player, scaledRange);
        if (locked != null) {
            return locked;
        }

        Vec3 eye = player.m_20299_(1.0F);
        Vec3 view = player.m_20252_(1.0F).m_82541_();
        // Sweeps the player's bounding box forward along the look direction for the full range,
        // then pads it by the ray width plus 1.35. This covers every entity the ray test could
        // accept.
        AABB searchBox = player.m_20191_().m_82369_(view.m_82490_(scaledRange)).m_82400_(scaledRayWidth + 1.35D);

        LivingEntity best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        double maxSideSq = scaledRayWidth * scaledRayWidth;

        for (LivingEntity candidate : player.m_9236_().m_6443_(LivingEntity.class, searchBox, living -> isValidEnemy(player, living))) {
            // Enemies hidden from line of sight are skipped in both passes.
            if (!player.m_142582_(candidate)) continue;
            Vec3 center = candidate.m_20191_().m_82399_();
            Vec3 rel = center.m_82546_(eye);
            // along is the distance from the eye along the view direction. Negative means behind
            // the player, and beyond the range means too far.
            double along = rel.m_82526_(view);
            if (along < 0.0D || along > scaledRange) continue;

            Vec3 closestPoint = eye.m_82549_(view.m_82490_(along));
            // Squared distance from the enemy's centre to its nearest point on the ray. It is
            // compared with the squared width, so no square root is needed for the reject.
            double sideSq = center.m_82557_(closestPoint);
            if (sideSq > maxSideSq) continue;
            // Lower score wins. Example: along 10 and side 1 gives 10 + 1.1 = 11.1.
            double score = along + Math.sqrt(sideSq) * 1.1D;
            if (best == null || score < bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        if (best != null) return best;

        // Fallback: pick the best candidate inside a view cone when nothing lies near the ray.
        double minDot = 0.78D;
        double bestDotScore = Double.NEGATIVE_INFINITY;
        // The box is a full range wide horizontally, and vertically half-height is at least 4
        // blocks or 0.6 of the range. The cone test below does the actual filtering.
        AABB coneBox = player.m_20191_().m_82377_(scaledRange, Math.max(4.0D, scaledRange * 0.6D), scaledRange);
        for (LivingEntity candidate : player.m_9236_().m_6443_(LivingEntity.class, coneBox, living -> isValidEnemy(player, living))) {
            if (!player.m_142582_(candidate)) continue;
            // Aims slightly above the box centre, by 15% of the entity's height.
            Vec3 center = candidate.m_20191_().m_82399_().m_82520_(0.0D, candidate.m_20206_() * 0.15D, 0.0D);
            Vec3 rel = center.m_82546_(eye);
            double distSq = rel.m_82556_();
            // Enemies almost exactly at the eye are dropped to avoid normalizing a zero vector.
            // Enemies beyond the range sphere are dropped as well.
            if (distSq <= 1.0E-6D || distSq > scaledRange * scaledRange) continue;

            Vec3 dir = rel.m_82541_();
            double dot = dir.m_82526_(view);
            // A dot of 0.78 allows about 39 degrees off the view direction.
            if (dot < minDot) continue;
            // Alignment counts most, but distance breaks ties. Example: dot 0.9 at 10 blocks
            // scores 3.6 - 1.1 = 2.5, and dot 0.8 at 2 blocks scores 3.2 - 0.22 = 2.98, so the
            // nearer, less centred enemy wins.
            double score = dot * 4.0D - Math.sqrt(distSq) * 0.11D;
            if (score > bestDotScore) {
                bestDotScore = score;
                best = candidate;
            }
        }

        return best;
    }

    public static boolean isValidEnemy(Player player, LivingEntity living) {
        // Rejects the caster itself, dead entities, and players in creative or spectator mode.
        if (player == null || living == null || living == player || !living.m_6084_()) return false;
        if (living instanceof Player targetPlayer && (targetPlayer.m_7500_() || targetPlayer.m_5833_())) return false;

        double ownerFriend = player.getPersistentData().m_128459_("friend_num");
        double targetFriend = living.getPersistentData().m_128459_("friend_num");
        // friend_num works as a team number: matching positive values are allies. Zero or a
        // missing value on either side means no team, so the target counts as an enemy.
        if (ownerFriend > 0.0D && targetFriend > 0.0D && ownerFriend == targetFriend) return false;
        return true;
    }

    /**
     * Returns whether damage landed. It always returns false on the client or when the target is
     * already dead.
     */
    public static boolean hurtWithFallback(Player player, LivingEntity target, float damage) {
        if (player == null || target == null || damage <= 0.0F || !target.m_6084_()) return false;
        if (player.m_9236_() instanceof ServerLevel serverLevel) {
            float scaledDamage = scaleScaffoldDamage(player, damage);
            // Invulnerability frames are cleared first so repeated skill hits in quick succession
            // are not swallowed.
            resetIFrames(target);
            boolean hit = target.m_6469_(serverLevel.m_269111_().m_269075_(player), scaledDamage);
            if (!hit) {
                resetIFrames(target);
                // If the player-attack damage is refused, it retries with a generic damage source
                // at 90% of the scaled amount, with a minimum of 1. Frames are reset again before
                // the retry.
                hit = target.m_6469_(serverLevel.m_269111_().m_269425_(), Math.max(1.0F, scaledDamage * 0.9F));
            }
            return hit;
        }
        return false;
    }

    public static void resetIFrames(LivingEntity target) {
        if (target == null) return;
        // Zeroes both the invulnerability timer and the hurt animation timer.
        target.f_19802_ = 0;
        target.f_20916_ = 0;
    }

    /**
     * Pushes the target horizontally away from the source with the given strength.
     */
    public static void knockbackFrom(Player source, LivingEntity target, double strength, double yBoost) {
        if (source == null || target == null) return;
        Vec3 delta = target.m_20182_().m_82546_(source.m_20182_());
        Vec3 horizontal = new Vec3(delta.f_82479_, 0.0D, delta.f_82481_);
        // When the target is almost directly above or below the source there is no horizontal
        // direction. The source's look vector is used instead.
        if (horizontal.m_82556_() < 1.0E-4D) {
            horizontal = source.m_20252_(1.0F);
        }
        Vec3 push = horizontal.m_82541_().m_82490_(strength);
        // Only the horizontal parts of push are used. The vertical speed is the larger of yBoost
        // and the target's current vertical speed, so an existing upward motion is not reduced.
        target.m_20334_(push.f_82479_, Math.max(target.m_20184_().f_82480_, yBoost), push.f_82481_);
        // Marks the target so the new velocity is sent to clients.
        target.f_19864_ = true;
    }

    public static void spawnParticles(Level level, ParticleOptions particle, Vec3 pos, int count, double dx, double dy, double dz, double speed) {
        if (level instanceof ServerLevel serverLevel) {
            // Does nothing unless called on a server level.
            serverLevel.m_8767_(particle, pos.f_82479_, pos.f_82480_, pos.f_82481_, count, dx, dy, dz, speed);
        }
    }

    public static void playSound(Level level, Vec3 pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        if (level == null || sound == null) return;
        // Passing null as the player means no nearby player is left out of hearing the sound. The
        // position is rounded down to its containing block.
        level.m_5594_(null, BlockPos.m_274561_(pos.f_82479_, pos.f_82480_, pos.f_82481_), sound, source, volume, pitch);
    }

    public static void spawnLineBurst(Level level, Vec3 start, Vec3 end, ParticleOptions primary, ParticleOptions secondary, int steps, double spread, double speed) {
        if (!(level instanceof ServerLevel serverLevel) || start == null || end == null || primary == null) return;

        Vec3 delta = end.m_82546_(start);
        // Uses at least 2 steps. The loop runs from 0 to safeSteps inclusive, so steps 10 draws 11
        // points that include both endpoints.
        int safeSteps = Math.max(2, steps);
        for (int i = 0; i <= safeSteps; i++) {
            double progress = i / (double) safeSteps;
            Vec3 point = start.m_82549_(delta.m_82490_(progress));
            serverLevel.m_8767_(primary, point.f_82479_, point.f_82480_, point.f_82481_, 2, spread, spread, spread, speed);
            // The secondary particle appears on even steps and always on the final point, with a
            // tighter spread and half the speed.
            if (secondary != null && (i % 2 == 0 || i == safeSteps)) {
                serverLevel.m_8767_(secondary, point.f_82479_, point.f_82480_, point.f_82481_, 1, spread * 0.65D, spread * 0.65D, spread * 0.65D, speed * 0.5D);
            }
        }
    }

    public static void spawnImpactBurst(Level level, Vec3 center, ParticleOptions primary, ParticleOptions secondary, double radius, int density) {
        if (!(level instanceof ServerLevel serverLevel) || center == null || primary == null) return;

        // Spread grows with radius but never drops below 0.12. Example: radius 2 gives 0.48, and
        // density 4 is raised to 6, which gives 4 secondary particles.
        double spread = Math.max(0.12D, radius * 0.24D);
        int safeDensity = Math.max(6, density);
        serverLevel.m_8767_(primary, center.f_82479_, center.f_82480_, center.f_82481_, safeDensity, spread, spread * 0.7D, spread, 0.03D);
        if (secondary != null) {
            serverLevel.m_8767_(secondary, center.f_82479_, center.f_82480_, center.f_82481_, Math.max(4, safeDensity / 2), spread * 0.8D, spread * 0.55D, spread * 0.8D, 0.01D);
        }
    }

    public static void spawnShockwave(Level level, Vec3 center, ParticleOptions edgeParticle, ParticleOptions accentParticle, double radius, int samples) {
        if (!(level instanceof ServerLevel serverLevel) || center == null || edgeParticle == null || radius <= 0.0D) return;

        // At least 10 points around the ring. Example: 12 samples places a particle every 30
        // degrees.
        int safeSamples = Math.max(10, samples);
        for (int i = 0; i < safeSamples; i++) {
            double angle = (Math.PI * 2.0D * i) / safeSamples;
            double ox = Math.cos(angle) * radius;
            double oz = Math.sin(angle) * radius;
            // Heights cycle through +0.08, +0.12 and +0.16 so the ring looks uneven. The accent
            // particles mark every third point.
            double y = center.f_82480_ + 0.08D + ((i % 3) * 0.04D);
            serverLevel.m_8767_(edgeParticle, center.f_82479_ + ox, y, center.f_82481_ + oz, 1, 0.04D, 0.04D, 0.04D, 0.0D);
            if (accentParticle != null && i % 3 == 0) {
                serverLevel.m_8767_(accentParticle, center.f_82479_ + ox, y + 0.05D, center.f_82481_ + oz, 1, 0.06D, 0.05D, 0.06D, 0.005D);
            }
        }
        if (accentParticle != null) {
            // A final accent puff at the centre, with horizontal spread scaled to the ring radius.
            serverLevel.m_8767_(accentParticle, center.f_82479_, center.f_82480_, center.f_82481_, Math.max(4, safeSamples / 3), radius * 0.16D, 0.18D, radius * 0.16D, 0.01D);
        }
    }

    public static int destroyBlocksSphere(Level level, Vec3 center, double radius, Entity actor) {
        // A fresh set is passed, so this single sphere checks each block once and shares no state
        // with other calls.
        return destroyBlocksSphere(level, center, radius, actor, new HashSet<>());
    }

    /**
     * Breaks a vertical column: a circle of the given radius from below blocks under the centre to
     * above blocks over it. Negative below or above values are treated as 0.
     */
    public static int destroyBlocksCylinder(Level level, Vec3 center, double radius, int below, int above, Entity actor) {
        if (!(level instanceof ServerLevel serverLevel) || center == null || radius <= 0.0D) return 0;
        int ir = Mth.m_14165_(radius);
        int baseX = Mth.m_14107_(center.f_82479_);
        int baseY = Mth.m_14107_(center.f_82480_);
        int baseZ = Mth.m_14107_(center.f_82481_);
        // The 0.30 slack takes in cells whose centres lie just outside the exact radius, which
        // rounds out the circle's edge.
        double radiusSq = radius * radius + 0.30D;
        int destroyed = 0;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        for (int dx = -ir; dx <= ir; dx++) {
            for (int dz = -ir; dz <= ir; dz++) {
                double cx = (baseX + dx + 0.5D) - center.f_82479_;
                double cz = (baseZ + dz + 0.5D) - center.f_82481_;
                // The circle test uses only X and Z, so each column is accepted or rejected once
                // for its whole height.
                if (cx * cx + cz * cz > radiusSq) continue;

                for (int dy = -Math.max(0, below); dy <= Math.max(0, above); dy++) {
                    cursor.m_122178_(baseX + dx, baseY + dy, baseZ + dz);
                    BlockState state = serverLevel.m_8055_(cursor);
                    if (!canBreakImpactBlock(serverLevel, cursor, state, actor)) continue;
                    // false means the broken block drops no items. The returned count includes
                    // only blocks the level actually removed.
                    if (serverLevel.m_46953_(cursor, false, actor)) {
                        destroyed++;
                    }
                }
            }
        }

        return destroyed;
    }

    /**
     * Breaks a tube along a segment by running overlapping spheres along it. A segment of 0.25 or
     * shorter is treated as a single sphere at the start.
     */
    public static int destroyBlocksAlongLine(Level level, Vec3 start, Vec3 end, double radius, Entity actor) {
        if (start == null || end == null) return 0;
        double distance = start.m_82554_(end);
        if (distance <= 0.25D) {
            return destroyBlocksSphere(level, start, radius, actor);
        }

        // About 1.3 samples per block of length. Example: distance 10 gives ceil(13) = 13 steps,
        // which means 14 spheres.
        int steps = Math.max(2, Mth.m_14165_(distance * 1.3D));
        // One set shared by all the spheres along the segment stops overlapping spheres from
        // checking or counting the same block twice.
        Set<Long> seen = new HashSet<>();
        int destroyed = 0;
        for (int i = 0; i <= steps; i++) {
            double progress = i / (double) steps;
            Vec3 point = start.m_82549_(end.m_82546_(start).m_82490_(progress));
            destroyed += destroyBlocksSphere(level, point, radius, actor, seen);
        }
        return destroyed;
    }

    public static int destroyBlocksCone(Level level, Vec3 origin, Vec3 direction, double length, double startRadius, double endRadius, Entity actor) {
        if (origin == null || direction == null || length <= 0.0D) return 0;
        // A near-zero direction falls back to +Z instead of normalizing a zero vector.
        Vec3 dir = direction.m_82556_() <= 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D) : direction.m_82541_();
        // At least 3 samples, about 1.6 per block. Example: length 5 gives ceil(8) = 8 samples,
        // which means 9 spheres.
        int samples = Math.max(3, Mth.m_14165_(length * 1.6D));
        Set<Long> seen = new HashSet<>();
        int destroyed = 0;

        for (int i = 0; i <= samples; i++) {
            double progress = i / (double) samples;
            Vec3 point = origin.m_82549_(dir.m_82490_(length * progress));
            // The radius is interpolated linearly from the start radius to the end radius, with
            // negative inputs clamped to 0. Example: 1 to 3 at the halfway point gives 2. A sample
            // with radius 0 breaks nothing.
            double radius = Mth.m_14139_(progress, Math.max(0.0D, startRadius), Math.max(0.0D, endRadius));
            destroyed += destroyBlocksSphere(level, point, radius, actor, seen);
        }

        return destroyed;
    }

    /**
     * Tells the caster the skill is unfinished, then ends the cast.
     */
    public static void finishPlaceholder(Entity entity, String ctName, String skillName) {
        notifyPlaceholder(entity, ctName, skillName);
        clearTechniqueCast(entity);
    }

    // "seen" holds packed block positions already visited so overlapping spheres skip them.
    private static int destroyBlocksSphere(Level level, Vec3 center, double radius, Entity actor, Set<Long> seen) {
        if (!(level instanceof ServerLevel serverLevel) || center == null || radius <= 0.0D) return 0;
        // Scans the cube of whole blocks around the floored centre, then keeps only those whose
        // block centre lies within the radius plus the 0.30 slack.
        int ir = Mth.m_14165_(radius);
        int baseX = Mth.m_14107_(center.f_82479_);
        int baseY = Mth.m_14107_(center.f_82480_);
        int baseZ = Mth.m_14107_(center.f_82481_);
        double radiusSq = radius * radius + 0.30D;
        int destroyed = 0;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        for (int dx = -ir; dx <= ir; dx++) {
            for (int dy = -ir; dy <= ir; dy++) {
                for (int dz = -ir; dz <= ir; dz++) {
                    cursor.m_122178_(baseX + dx, baseY + dy, baseZ + dz);
                    long key = cursor.m_121878_();

                    double cx = (cursor.m_123341_() + 0.5D) - center.f_82479_;
                    double cy = (cursor.m_123342_() + 0.5D) - center.f_82480_;
                    double cz = (cursor.m_123343_() + 0.5D) - center.f_82481_;
                    if (cx * cx + cy * cy + cz * cz > radiusSq) continue;
                    // A position is claimed in the set before the break check, so a block that
                    // could not be broken is not tried again by a later overlapping sphere.
                    if (seen != null && !seen.add(key)) continue;

                    BlockState state = serverLevel.m_8055_(cursor);
                    if (!canBreakImpactBlock(serverLevel, cursor, state, actor)) continue;
                    if (serverLevel.m_46953_(cursor, false, actor)) {
                        destroyed++;
                    }
                }
            }
        }

        return destroyed;
    }

    // Skips air, protected areas, block entities, unbreakable or very hard blocks and a fixed set of excluded blocks.
    private static boolean canBreakImpactBlock(ServerLevel level, BlockPos pos, BlockState state, Entity actor) {
        // A null input or air always fails.
        if (level == null || pos == null || state == null || state.m_60795_()) return false;
        // Checked before any block property, so blocks in protected areas are never broken no
        // matter what they are.
        if (!JjkuSpawnProtectionService.canModifyBlock(level, pos, actor)) return false;
        if (state.m_155947_()) return false;

        float hardness = state.m_60800_(level, pos);
        // Negative hardness means the block cannot be broken at all. Anything above 45 is also
        // left alone.
        if (hardness < 0.0F || hardness > 45.0F) return false;

        return !state.m_60713_(Blocks.f_50752_)
                && !state.m_60713_(Blocks.f_50375_)
                && !state.m_60713_(Blocks.f_50258_)
                && !state.m_60713_(Blocks.f_50257_)
                && !state.m_60713_(Blocks.f_50142_)
                && !state.m_60713_(Blocks.f_220863_)
                && !state.m_60713_(Blocks.f_50272_)
                && !state.m_60713_(Blocks.f_50448_)
                && !state.m_60713_(Blocks.f_50447_)
                && !state.m_60713_(Blocks.f_50677_)
                && !state.m_60713_(Blocks.f_50678_);
    }

    /**
     * Tries the Z-target system first, then the lock-on capability. Either target must still be a
     * valid enemy within maxRange, compared in squared distance.
     */
    private static LivingEntity getLockedTarget(Player player, double maxRange) {
        Entity zTarget = ZTargetSystem.getTarget(player);
        if (zTarget instanceof LivingEntity living
                && isValidEnemy(player, living)
                && player.m_20280_(living) <= maxRange * maxRange) {
            return living;
        }

        JujutsucraftaddonModVariables.PlayerVariables addonVars = player
                .getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        LockOnCapability lockOn = addonVars.lockOnCapability;
        // A negative entity id means nothing is locked on.
        if (lockOn == null || lockOn.getTargetEntityId() < 0) return null;

        // The id is looked up in the player's current level, so an entity that has unloaded or
        // been removed gives null and is not returned.
        Entity lockTarget = player.m_9236_().m_6815_(lockOn.getTargetEntityId());
        if (lockTarget instanceof LivingEntity lockedLiving
                && isValidEnemy(player, lockedLiving)
                && player.m_20280_(lockedLiving) <= maxRange * maxRange) {
            return lockedLiving;
        }
        return null;
    }

    private static float scaleScaffoldDamage(Player player, float baseDamage) {
        // The flat bonus is added before the multiplier. Example: base 6 with a bonus of 9.2 and a
        // multiplier of 1.78 gives 15.2 * 1.78 = 27.056.
        if (player == null || baseDamage <= 0.0F) return baseDamage;
        if (!isScaffoldCustomCtEquipped(player)) return baseDamage;
        double boostedBase = baseDamage + scaffoldFlatBaseDamageBonus(player);
        return (float) (boostedBase * scaffoldDamageMultiplier(player));
    }

    private static double scaleScaffoldRange(Player player, double baseRange) {
        if (player == null || baseRange <= 0.0D) return baseRange;
        if (!isScaffoldCustomCtEquipped(player)) return baseRange;
        return baseRange * scaffoldRangeMultiplier(player);
    }

    private static double scaleScaffoldTargetWidth(Player player, double baseWidth) {
        if (player == null || baseWidth <= 0.0D) return baseWidth;
        double width = baseWidth;
        if (isScaffoldCustomCtEquipped(player)) {
            // The width factor follows the range multiplier at three quarters of its rate and
            // stays between 1.15 and 2.40. The final +0.35 is added whether or not a scaffold
            // technique is equipped.
            width = baseWidth * Mth.m_14008_(1.15D + ((scaffoldRangeMultiplier(player) - 1.0D) * 0.75D), 1.15D, 2.40D);
        }
        return width + 0.35D;
    }

    private static double scaffoldDamageMultiplier(Player player) {
        JujutsucraftaddonModVariables.PlayerVariables addonVars = player
                .getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        // Negative inputs are treated as zero, and an output level below 1 is treated as 1.
        double outputLevel = Math.max(1.0D, addonVars.OutputLevel);
        double outputValue = Math.max(0.0D, addonVars.Output);
        double masteryValue = Math.max(0.0D, addonVars.TechniqueMastery);
        double levelBonus = Math.max(0.0D, outputLevel - 1.0D) * 0.10D;
        double outputBonus = Math.min(0.85D, outputValue * 0.014D);
        double masteryBonus = Math.min(0.50D, masteryValue * 0.001D);
        // Example: output level 3, output 20 and mastery 200 give 1.10 + 0.20 + 0.28 + 0.20 =
        // 1.78. The result stays between 1.10 and 3.20.
        return Mth.m_14008_(1.10D + levelBonus + outputBonus + masteryBonus, 1.10D, 3.20D);
    }

    private static double scaffoldFlatBaseDamageBonus(Player player) {
        JujutsucraftaddonModVariables.PlayerVariables addonVars = player
                .getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        double outputLevel = Math.max(1.0D, addonVars.OutputLevel);
        double outputValue = Math.max(0.0D, addonVars.Output);
        double masteryValue = Math.max(0.0D, addonVars.TechniqueMastery);
        double levelBonus = Math.max(0.0D, outputLevel - 1.0D) * 1.25D;
        double outputBonus = Math.min(5.50D, outputValue * 0.065D);
        double masteryBonus = Math.min(3.50D, masteryValue * 0.0045D);
        // Same inputs give 4.50 + 2.50 + 1.30 + 0.90 = 9.20. The bonus stays between 4.50 and
        // 18.00, so an equipped caster always gains at least 4.5 flat damage.
        return Mth.m_14008_(4.50D + levelBonus + outputBonus + masteryBonus, 4.50D, 18.00D);
    }

    private static double scaffoldRangeMultiplier(Player player) {
        JujutsucraftaddonModVariables.PlayerVariables addonVars = player
                .getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        double outputLevel = Math.max(1.0D, addonVars.OutputLevel);
        double outputValue = Math.max(0.0D, addonVars.Output);
        double masteryValue = Math.max(0.0D, addonVars.TechniqueMastery);
        double levelBonus = Math.max(0.0D, outputLevel - 1.0D) * 0.085D;
        double outputBonus = Math.min(1.10D, outputValue * 0.016D);
        double masteryBonus = Math.min(0.42D, masteryValue * 0.00085D);
        // Same inputs give 1.00 + 0.17 + 0.32 + 0.17 = 1.66. The result stays between 1.00 and
        // 2.90, so range is never reduced.
        return Mth.m_14008_(1.00D + levelBonus + outputBonus + masteryBonus, 1.00D, 2.90D);
    }

    private static boolean isScaffoldCustomCtEquipped(Player player) {
        if (player == null) return false;
        JujutsucraftModVariables.PlayerVariables jjcVars = player
                .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables());
        double ct1 = jjcVars.PlayerCurseTechnique;
        double ct2 = jjcVars.PlayerCurseTechnique2;
        // Either of the two technique slots holding a scaffold id is enough.
        return isScaffoldCtId(ct1) || isScaffoldCtId(ct2);
    }

    // Technique ids 112 to 122 are the custom scaffold techniques.
    private static boolean isScaffoldCtId(double ctId) {
        return ctId >= 112.0D && ctId <= 122.0D;
    }
}
