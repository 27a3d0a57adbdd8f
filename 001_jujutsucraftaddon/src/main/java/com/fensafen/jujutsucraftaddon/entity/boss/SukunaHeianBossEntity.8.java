package com.fensafen.jujutsucraftaddon.entity.boss;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class SukunaHeianBossEntity extends AbstractWindBossEntity {
    /**
     * Shared by spiderweb and dismantle. Each cast clears it at t 1.
     */
    private final Set<UUID> cutVictims = new HashSet<>();
    private final Set<UUID> crossCleaveFirstVictims = new HashSet<>();
    private final Set<UUID> crossCleaveSecondVictims = new HashSet<>();
    private final Set<UUID> cleaveFlameVictims = new HashSet<>();
    private final Set<UUID> dismantleFanVictims = new HashSet<>();
    private final Map<UUID, Vec3> cleaveMarks = new LinkedHashMap<>();
    @Nullable private Vec3 dismantleOrigin;
    @Nullable private Vec3 lockedAim;
    private Vec3 dismantleDirection = Vec3.f_82478_;
    private boolean dismantleBlocked;
    private double dismantleRange, dismantleWidth;

    @Nullable private Vec3 fireAim;
    @Nullable private Vec3 crossCleaveAim;
    @Nullable private Vec3 cleaveFlameCutAim;
    @Nullable private Vec3 dismantleFanAim;

    private void tickCleaveStorm(ServerLevel level, int t) {
        double range = tuning("boss.heian.cleave_range", 16.0);
        // Marks are placed at 6 and 16 and resolved at 10 and 20, with at most 12 per volley.
        // Clearing them on each placement and resolution keeps the two volleys separate.
        if (t == 6 || t == 16) {
            cleaveMarks.clear();
            for (LivingEntity enemy : visibleEnemies(range)) {
                if (cleaveMarks.size() >= 12) break;
                Vec3 point = enemy.m_20191_().m_82399_();
                cleaveMarks.put(enemy.m_20148_(), point);
                BossCleaveVisualEntity.spawn(level, point, m_146908_(), 90f, t == 6 ? -40f : 40f, .18f);
            }
            level.m_5594_(null, m_20183_(), SoundEvents.f_12317_,
                    SoundSource.HOSTILE, .7f, .6f);
        }
        if (t == 10 || t == 20) {
            for (Map.Entry<UUID, Vec3> mark : cleaveMarks.entrySet()) {
                Vec3 point = mark.getValue();
                BossCleaveVisualEntity.spawn(level, point, m_146908_(), 90f,
                        t == 10 ? -40f : 40f, .75f);
                // A victim is hit only if it is still within one block of its marked point
                // (squared distance at most 1.0), inside range and in sight. Moving off the mark
                // dodges the strike.
                if (level.m_8791_(mark.getKey()) instanceof LivingEntity victim
                        && victim.m_20191_().m_82399_().m_82557_(point) <= 1.0
                        && m_20270_(victim) <= range && m_142582_(victim)) {
                    // The last argument is 0 on the first strike and .9 on the second.
                    damageTargetInCombo(victim, abilityDamage("boss_sukuna_heian_cleave_storm"), t == 20 ? .9 : 0);
                }
            }
            cleaveMarks.clear();
            level.m_5594_(null, m_20183_(), SoundEvents.f_12317_,
                    SoundSource.HOSTILE, 1.1f, .9f);
        }
    }

    private void tickSpiderweb(ServerLevel level, int t) {
        if (t == 1) {
            cutVictims.clear();
            level.m_5594_(null, m_20183_(), SoundEvents.f_12554_,
                    SoundSource.HOSTILE, .8f, .8f);
        }
        double range = tuning("boss.heian.spiderweb_range", 14.0);
        if (t == 12) {
            for (int i = 0; i < 12; i++) {
                double angle = i * Math.PI / 6.0;
                Vec3 candidate = m_20182_().m_82520_(Math.cos(angle) * range, 0,
                        Math.sin(angle) * range);
                Vec3 grounded = groundedPoint(level, candidate);
                if (grounded != null) spawnGroundChip(level, grounded);
            }
        }
        // Rings fire at t 18, 22 and 26 at 40%, 70% and 100% of range. Range 14 gives 5.6, 9.8 and
        // 14. Each ring has twelve spokes 30 degrees apart.
        if (t != 18 && t != 22 && t != 26) return;
        double radius = range * (t == 18 ? .4 : t == 22 ? .7 : 1.0);
        Vec3 center = groundedPoint(level, m_20182_());
        // With no ground under the boss, the whole ring is skipped, sound included.
        if (center == null) return;
        for (int i = 0; i < 12; i++) {
            double angle = i * Math.PI / 6.0;
            Vec3 direction = new Vec3(Math.cos(angle), 0, Math.sin(angle));
            Vec3 point = groundedPoint(level, center.m_82549_(direction.m_82490_(radius)));
            if (point != null && !(Math.abs(point.f_82480_ - center.f_82480_) > 1.6)) {
                BossCleaveVisualEntity.spawn(level, point,
                        (float) -Math.toDegrees(angle), 0f, 0f, .55f);
                spawnGroundChip(level, point);
            }
        }
        for (LivingEntity enemy : nearbyEnemies(radius)) {
            // Only grounded targets within 1.6 vertically of the center are cut. A target enters
            // the set only when damage lands, so a failed hit can be tried again on a later ring.
            if (cutVictims.contains(enemy.m_20148_()) || !enemy.m_20096_()) continue;
            double dx = enemy.m_20185_() - center.f_82479_;
            double dz = enemy.m_20189_() - center.f_82481_;
            if (dx * dx + dz * dz > radius * radius
                    || Math.abs(enemy.m_20186_() - center.f_82480_) > 1.6) continue;
            if (damageTarget(enemy, abilityDamage("boss_sukuna_heian_cleave_spiderweb"), 1.1)) {
                cutVictims.add(enemy.m_20148_());
            }
        }
        level.m_5594_(null, m_20183_(), SoundEvents.f_12555_,
                SoundSource.HOSTILE, 1f, 1f);
    }

    private void tickDismantle(ServerLevel level, int t, @Nullable LivingEntity target, boolean world) {
        String clip = world ? "world_cut_boss" : "dismantle_boss";
        // The world cut samples hand positions 30 ticks further into its own clip than t.
        int offset = world ? 30 : 0;
        if (t == 1) {
            cutVictims.clear();
            dismantleOrigin = null;
            lockedAim = null;
            dismantleBlocked = false;
            dismantleRange = world
                    ? tuning("boss.heian.world_range", 48.0)
                    : tuning("boss.heian.dismantle_range", 32.0);
            dismantleWidth = tuning("boss.heian.dismantle_half_width", 4.0)
                    * (world ? 1.25 : 1.0);
            level.m_5594_(null, m_20183_(), SoundEvents.f_12317_,
                    SoundSource.HOSTILE, .8f, .55f);
        }
        // The aim is locked once, at t 5. The world cut passes 4.0 to predictedAim, the plain cut
        // 2.0.
        if (t == 5 && target != null) lockedAim = predictedAim(target, world ? 4.0 : 2.0);
        if (t == 6) {
            Vec3 origin = contactPoint(clip, "main_hand_right", t + offset);
            Vec3 aim = lockedAim == null
                    ? origin.m_82549_(Vec3.m_82498_(0, m_146908_()).m_82490_(dismantleRange))
                    : lockedAim;
            spawnCleavePreview(level, origin, aim, dismantleRange, 0, .08f, .2f);
        }
        if (t == 8) {
            dismantleOrigin = contactPoint(clip, "main_hand_right", t + offset);
            Vec3 towardAim = lockedAim == null
                    ? Vec3.m_82498_(0, m_146908_())
                    : lockedAim.m_82546_(dismantleOrigin);
            // When the locked aim sits on the hand, this falls back to the facing yaw instead of
            // normalising a zero vector.
            dismantleDirection = towardAim.m_82556_() < .001
                    ? Vec3.m_82498_(0, m_146908_())
                    : towardAim.m_82541_();
            level.m_5594_(null, m_20183_(), SoundEvents.f_12317_,
                    SoundSource.HOSTILE, 1.3f, .75f);
        }
        // The cut advances one step per tick from t 8 through 23, so sixteen steps of range/16
        // cover the full range. With range 32 the step is 2, and at t 23 the segment spans 30 to
        // 32 blocks out. Once a block stops it, every later tick returns here.
        if (t < 8 || t > 23 || dismantleOrigin == null || dismantleBlocked) return;
        double step = dismantleRange / 16.0;
        Vec3 from = dismantleOrigin.m_82549_(dismantleDirection.m_82490_((t - 8) * step));
        Vec3 to = from.m_82549_(dismantleDirection.m_82490_(step));
        BlockHitResult hit = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        // The segment is cut short at the block face, and the latched flag ends the cut for the
        // rest of the cast.
        if (hit.m_6662_() != HitResult.Type.MISS) { to = hit.m_82450_(); dismantleBlocked = true; }
        float yaw = (float) Math.toDegrees(Math.atan2(-dismantleDirection.f_82479_, dismantleDirection.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.asin(dismantleDirection.f_82480_));
        BossCleaveVisualEntity.spawnWave(level, to, yaw, 90f - pitch,
                (float) (dismantleWidth * .5));
        // Sideways axis of the cut. When the direction is straight up or down the cross product
        // collapses, so the X axis keeps the basis defined.
        Vec3 right = dismantleDirection.m_82537_(new Vec3(0, 1, 0));
        if (right.m_82556_() < .001) right = new Vec3(1, 0, 0);
        right = right.m_82541_();
        Vec3 up = right.m_82537_(dismantleDirection).m_82541_();
        // How far along the direction this tick's segment got. It is less than one step when a
        // block stopped it.
        double reached = to.m_82546_(from).m_82526_(dismantleDirection);
        for (LivingEntity enemy : level.m_6443_(LivingEntity.class,
                new AABB(from, to).m_82400_(dismantleWidth), this::isHostileTo)) {
            if (cutVictims.contains(enemy.m_20148_()) || !m_142582_(enemy)) continue;
            Vec3 center = enemy.m_20191_().m_82399_();
            Vec3 relative = center.m_82546_(from);
            AABB hitbox = enemy.m_20191_();
            double hx = hitbox.m_82362_() / 2, hy = hitbox.m_82376_() / 2, hz = hitbox.m_82385_() / 2;
            double ahead = relative.m_82526_(dismantleDirection);
            // Rejects bodies behind the hand's starting point, not only those behind this tick's
            // segment.
            if (center.m_82546_(dismantleOrigin).m_82526_(dismantleDirection) < 0) continue;
            // Letting ahead go down to minus the box extent still catches a body straddling the
            // segment start. Capping it at reached keeps the slice from landing past a wall.
            if (ahead < -projectionExtent(dismantleDirection, hx, hy, hz)
                    || ahead > reached) continue;
            // The half-width grows by the target's own extent across the cut, so wide hitboxes are
            // caught at the edges.
            double projectedHalfWidth = dismantleWidth
                    + projectionExtent(right, hx, hy, hz);
            if (Math.abs(relative.m_82526_(right)) > projectedHalfWidth) continue;
            double projectedHalfHeight = .35 + projectionExtent(up, hx, hy, hz);
            if (Math.abs(relative.m_82526_(up)) > projectedHalfHeight) continue;
            // Any block between the hand's starting point and the body center cancels the hit,
            // even when the slice itself reached the body.
            BlockHitResult wall = level.m_45547_(new ClipContext(dismantleOrigin, center,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            if (wall.m_6662_() != HitResult.Type.MISS) continue;
            // The victim is recorded before damage, so each target is hit at most once per cast
            // even if the damage call fails.
            cutVictims.add(enemy.m_20148_());
            damageTarget(enemy, abilityDamage(world ? "boss_sukuna_heian_world_dismantle" : "boss_sukuna_heian_dismantle")
                    * (world ? (float) tuning("boss.heian.world_chant_bonus", 1.5) : 1f), 1.2);
        }
    }

    private void tickCrossCleave(ServerLevel level, int t, @Nullable LivingEntity target) {
        if (t == 1) {
            crossCleaveAim = null;
            crossCleaveFirstVictims.clear();
            crossCleaveSecondVictims.clear();
            level.m_5594_(null, m_20183_(), SoundEvents.f_12317_,
                    SoundSource.HOSTILE, .85f, .6f);
        }
        if (t == 5 && target != null) crossCleaveAim = predictedAim(target, 2.0);
        if (t == 6) {
            double range = tuning("boss.heian.cross_cleave_range", 20.0);
            Vec3 rightStart = contactPoint("dismantle_boss", "main_hand_right", 8);
            Vec3 leftStart = contactPoint("dismantle_boss", "lower_hand_left", 12);
            Vec3 aim = crossCleaveAim == null
                    ? m_20182_().m_82549_(Vec3.m_82498_(0, m_146908_()).m_82490_(range))
                    : crossCleaveAim;
            spawnCleavePreview(level, rightStart, aim, range, 35, .07f, .2f);
            spawnCleavePreview(level, leftStart, aim, range, -35, .07f, .2f);
        }
        // Right hand at 8, lower left hand at 12. Each has its own victim set, so one target can
        // be hit once by each line.
        if (t != 8 && t != 12) return;
        String hand = t == 8 ? "main_hand_right" : "lower_hand_left";
        Vec3 start = contactPoint("dismantle_boss", hand, t);
        Vec3 aim = crossCleaveAim == null
                ? start.m_82549_(Vec3.m_82498_(0, m_146908_())
                .m_82490_(tuning("boss.heian.cross_cleave_range", 20.0))) : crossCleaveAim;
        fireCleaveLine(level, start, aim,
                tuning("boss.heian.cross_cleave_range", 20.0),
                tuning("boss.heian.cross_cleave_radius", .35), "boss_sukuna_heian_cross_cleave",
                t == 8 ? crossCleaveFirstVictims : crossCleaveSecondVictims,
                t == 8 ? 35f : -35f, 0);
        level.m_5594_(null, m_20183_(), SoundEvents.f_12317_,
                SoundSource.HOSTILE, 1.1f, t == 8 ? .78f : .92f);
    }

    private void tickCleaveToFlame(ServerLevel level, int t, @Nullable LivingEntity target) {
        int cutTicks = clipTicks("dismantle_boss");
        if (t == 1) {
            cleaveFlameCutAim = null;
            fireAim = null;
            cleaveFlameVictims.clear();
            level.m_5594_(null, m_20183_(), SoundEvents.f_12317_,
                    SoundSource.HOSTILE, .8f, .72f);
        }
        if (t == 5 && target != null) cleaveFlameCutAim = predictedAim(target, 2.0);
        if (t == 8) {
            Vec3 start = contactPoint("dismantle_boss", "main_hand_right", t);
            Vec3 aim = cleaveFlameCutAim == null
                    ? start.m_82549_(Vec3.m_82498_(0, m_146908_())
                    .m_82490_(tuning("boss.heian.cleave_flame_range", 30.0))) : cleaveFlameCutAim;
            fireCleaveLine(level, start, aim,
                    tuning("boss.heian.cleave_flame_range", 30.0),
                    tuning("boss.heian.cleave_flame_slash_radius", .4), "boss_sukuna_heian_cleave_flame",
                    cleaveFlameVictims, 12f, 20);
            level.m_5594_(null, m_20183_(), SoundEvents.f_12317_,
                    SoundSource.HOSTILE, 1f, .84f);
        }
        // Everything after the cut is timed from the cut clip's length. drawTick counts ticks into
        // the bow clip.
        if (t == cutTicks) {
            // Once the cut clip ends, switch to the bow clip and lock the arrow's aim.
            selectActionClip("divine_flame_bow_boss");
            fireAim = target == null ? null : predictedAim(target, 5.0);
            level.m_5594_(null, m_20183_(), SoundEvents.f_11874_,
                    SoundSource.HOSTILE, 1f, .65f);
        }
        int drawTick = t - cutTicks;
        // Flame bursts land on drawTicks 9, 12, 15, 18, 21 and 24: seven points from the drawing
        // hand to the nock, with sparks at both ends and the middle.
        if (drawTick >= 8 && drawTick <= 25 && drawTick % 3 == 0) {
            Vec3 nock = contactPoint("divine_flame_bow_boss", "main_hand_left", drawTick);
            Vec3 drawHand = contactPoint("divine_flame_bow_boss", "main_hand_right", drawTick);
            for (int i = 0; i <= 6; i++) {
                Vec3 point = drawHand.m_165921_(nock, i / 6.0);
                level.m_8767_((SimpleParticleType) JujutsucraftModParticleTypes.PARTICLE_FLAME.get(),
                        point.f_82479_, point.f_82480_, point.f_82481_, 1, 0, 0, 0, 0);
                if (i % 3 == 0) level.m_8767_(
                        (SimpleParticleType) JujutsucraftModParticleTypes.PARTICLE_FIRE_SPARK.get(),
                        point.f_82479_, point.f_82480_, point.f_82481_, 1, 0, 0, 0, 0);
            }
        }
        if (drawTick == 26) {
            Vec3 muzzle = contactPoint("divine_flame_bow_boss", "main_hand_left", drawTick);
            // With no target at the clip switch, the arrow flies 40 blocks along the facing yaw.
            Vec3 aim = fireAim == null
                    ? muzzle.m_82549_(Vec3.m_82498_(0, m_146908_()).m_82490_(40)) : fireAim;
            BossTechniqueProjectile.shoot(this, muzzle, aim, true, "boss_sukuna_heian_cleave_flame");
        }
    }

    private void tickDismantleFan(ServerLevel level, int t, @Nullable LivingEntity target) {
        final int releaseTick = 8;
        // The clamp to 1..6 puts the preview between t 2 and 7, always after t 1 has set the aim
        // and before the release.
        int warningTicks = Math.max(1, Math.min(6,
                (int) Math.round(tuning("boss.heian.dismantle_fan_warning_ticks", 6.0))));
        if (t == 1) {
            dismantleFanVictims.clear();
            dismantleFanAim = target == null ? null : predictedAim(target, 2.0);
            level.m_5594_(null, m_20183_(), SoundEvents.f_12317_,
                    SoundSource.HOSTILE, .65f, .52f);
        }
        if (t == releaseTick - warningTicks) spawnDismantleFan(level, releaseTick, true);
        if (t == releaseTick) {
            spawnDismantleFan(level, releaseTick, false);
            level.m_5594_(null, m_20183_(), SoundEvents.f_12317_,
                    SoundSource.HOSTILE, 1.25f, .82f);
        }
    }

    private void spawnDismantleFan(ServerLevel level, int contactTick, boolean preview) {
        Vec3 center = contactPoint("dismantle_boss", "main_hand_right", contactTick);
        Vec3 aim = dismantleFanAim == null
                ? center.m_82549_(Vec3.m_82498_(0, m_146908_())) : dismantleFanAim;
        Vec3 baseDirection = aim.m_82546_(center);
        baseDirection = baseDirection.m_82556_() < .00001
                ? Vec3.m_82498_(0, m_146908_())
                : baseDirection.m_82541_();
        double range = tuning("boss.heian.dismantle_fan_range", 18.0);
        // The hit radius is capped at .25 and the step is at least 20 degrees. The five lines, i
        // from -2 to 2, span at least -40 to 40 degrees about the vertical axis.
        double radius = Math.min(.25, tuning("boss.heian.dismantle_fan_tolerance", .25));
        double spread = Math.max(20.0, tuning("boss.heian.dismantle_fan_angle_step", 20.0));
        for (int i = -2; i <= 2; i++) {
            Vec3 direction = baseDirection.m_82524_((float) Math.toRadians(i * spread));
            // The endpoint sits range - 3 out, at least 1. The length rule in the line helpers
            // adds 3 back, so range 18 gives a 15-block endpoint and an 18-block line.
            Vec3 endpoint = center.m_82549_(direction.m_82490_(Math.max(1.0, range - 3.0)));
            if (preview) {
                spawnCleavePreview(level, center, endpoint, range, i * 9f, .055f, .18f);
            } else {
                fireCleaveLine(level, center, endpoint, range, radius,
                        "boss_sukuna_heian_dismantle_fan", dismantleFanVictims, i * 9f, 0);
            }
        }
    }

    private void spawnCleavePreview(ServerLevel level, Vec3 origin, Vec3 endpoint, double range,
            float roll, float width, float alpha) {
        Vec3 delta = endpoint.m_82546_(origin);
        Vec3 direction = delta.m_82556_() < .00001
                ? Vec3.m_82498_(0, m_146908_()) : delta.m_82541_();
        // Endpoint distance plus 3, at least 4, at most range + 4. With range 20: aim 10 away
        // gives 13, aim 30 away gives 24, aim .5 away gives 4.
        double requestedLength = Math.min(range + 4, Math.max(4, delta.m_82553_() + 3));
        Vec3 intended = origin.m_82549_(direction.m_82490_(requestedLength));
        BlockHitResult hit = level.m_45547_(new ClipContext(origin, intended,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        Vec3 end = hit.m_6662_() == HitResult.Type.MISS ? intended : hit.m_82450_();
        double length = origin.m_82554_(end);
        // Nothing is drawn when a block sits right at the origin.
        if (length < .05) return;
        float yaw = (float) Math.toDegrees(Math.atan2(-direction.f_82479_, direction.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.asin(direction.f_82480_));
        BossCleaveVisualEntity.spawnLine(level, origin.m_165921_(end, .5), yaw, 90f - pitch,
                roll, (float) length, width, alpha);
    }

    private void fireCleaveLine(ServerLevel level, Vec3 origin, Vec3 endpoint, double range,
            double radius, String abilityId, Set<UUID> victims, float roll, int slowTicks) {
        Vec3 delta = endpoint.m_82546_(origin);
        Vec3 direction = delta.m_82556_() < .00001
                ? Vec3.m_82498_(0, m_146908_()) : delta.m_82541_();
        double requestedLength = Math.min(range + 4, Math.max(4, delta.m_82553_() + 3));
        Vec3 intended = origin.m_82549_(direction.m_82490_(requestedLength));
        BlockHitResult wall = level.m_45547_(new ClipContext(origin, intended,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        Vec3 end = wall.m_6662_() == HitResult.Type.MISS ? intended : wall.m_82450_();
        double length = origin.m_82554_(end);
        if (length < .05) return;
        float yaw = (float) Math.toDegrees(Math.atan2(-direction.f_82479_, direction.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.asin(direction.f_82480_));
        BossCleaveVisualEntity.spawnLine(level, origin.m_165921_(end, .5), yaw, 90f - pitch,
                roll, (float) length, .22f);
        for (LivingEntity enemy : level.m_6443_(LivingEntity.class,
                new AABB(origin, end).m_82400_(radius), this::isHostileTo)) {
            if (victims.contains(enemy.m_20148_())) continue;
            AABB bounds = enemy.m_20191_().m_82400_(radius);
            // The target's box is inflated by radius. It counts if the origin is inside it or the
            // segment crosses it.
            if (!(bounds.m_82390_(origin) || bounds.m_82371_(origin, end).isPresent())) continue;
            // Blocks between the origin and the body center cancel the hit, separately from where
            // the line itself ended.
            BlockHitResult blocked = level.m_45547_(new ClipContext(origin, enemy.m_20191_().m_82399_(),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            if (blocked.m_6662_() != HitResult.Type.MISS) continue;
            victims.add(enemy.m_20148_());
            // Slowness is applied only when damage landed and slowTicks is positive. Only the
            // cleave-to-flame line passes a positive value.
            if (damageTargetInCombo(enemy, abilityDamage(abilityId), .2) && slowTicks > 0) {
                enemy.m_7292_(new MobEffectInstance(MobEffects.f_19597_, slowTicks, 0));
            }
        }
    }

    /**
     * Half-length of an axis-aligned box's shadow on a unit axis: the sum of each |axis component|
     * times the matching half size. For half sizes .3, .9, .3, axis (1,0,0) gives .3 and axis
     * (.6,0,.8) gives .18 + .24 = .42.
     */
    private static double projectionExtent(Vec3 axis, double halfX, double halfY, double halfZ) {
        return Math.abs(axis.f_82479_) * halfX + Math.abs(axis.f_82480_) * halfY + Math.abs(axis.f_82481_) * halfZ;
    }

}
