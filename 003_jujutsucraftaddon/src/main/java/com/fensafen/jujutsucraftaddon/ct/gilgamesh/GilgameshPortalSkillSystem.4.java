package com.fensafen.jujutsucraftaddon.ct.gilgamesh;
import com.fensafen.jujutsucraftaddon.procedures.CustomTechniqueScaffoldSupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Server-side state for portal casts, their fired weapons and the weapons left embedded in the
 * ground, all held in static lists and keyed by cast instance id.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class GilgameshPortalSkillSystem {
    private static final List<ActivePortalCast> ACTIVE_CASTS = new ArrayList<>();
    /**
     * Per-caster count of entries in ACTIVE_CASTS. It stays in step only if casts are added
     * through addActiveCast and removed through removeActiveCast.
     */
    private static final Map<UUID, Integer> ACTIVE_CAST_COUNTS = new HashMap<>();
    private static final List<ActiveWeaponProjectile> ACTIVE_WEAPONS = new ArrayList<>();
    private static final List<EmbeddedWeaponRemnant> EMBEDDED_WEAPONS = new ArrayList<>();
    /**
     * One pending cleanup per cast instance id. Entries are removed once they have run.
     */
    private static final Map<Long, PendingCastCleanup> PENDING_CAST_CLEANUPS = new HashMap<>();
    /**
     * The last requested cleanup tick per cast. New remnants read it so they live until their cast
     * is cleaned up.
     */
    private static final Map<Long, Long> CAST_CLEANUP_TICKS = new HashMap<>();
    /**
     * Starts at 1 because ids of 0 or below are treated as "no cast" by the scheduling methods.
     */
    private static long NEXT_CAST_INSTANCE_ID = 1L;

    private enum WeaponArchetype {
        SWORD,
        SPEAR,
        AXE,
        HEAVY_BLADE
    }

    private static final class PendingCastCleanup {
        private final ServerLevel level;
        private final long castInstanceId;
        private long executeTick;

        private PendingCastCleanup(ServerLevel level, long castInstanceId, long executeTick) {
            this.level = level;
            this.castInstanceId = castInstanceId;
            this.executeTick = executeTick;
        }

        /**
         * Only ever moves the deadline later, so a second schedule call cannot cut short an
         * earlier, longer one.
         */
        private void extendTo(long tick) {
            this.executeTick = Math.max(this.executeTick, tick);
        }

        private boolean ready() {
            return level.m_46467_() >= executeTick;
        }
    }

    /**
     * Breaks blocks in a sphere around center, capped by a block budget. Worked example: radius
     * 10, intensity 1, charge 1 gives rr = 10 * 0.42 = 4.2 and maxBreak = round(18 + 100.8 + 18) =
     * 137, which is within the clamp of 18 to 220.
     */
    private static void destroyEaBlocksFallbackSphere(ServerLevel level,
                                                      ServerPlayer caster,
                                                      Vec3 center,
                                                      double radius,
                                                      float charge,
                                                      double intensity) {
        if (level == null || caster == null || center == null || radius <= 0.0D) {
            return;
        }

        // The 1.2 floor keeps a usable sphere when radius or intensity is small.
        double rr = Math.max(1.2D, radius * (0.34D + intensity * 0.08D));
        int ir = Mth.m_14165_(rr);
        double rrSq = rr * rr;
        int maxBreak = Mth.m_14045_((int) Math.round(18.0D + rr * 24.0D + charge * 18.0D), 18, 220);
        int broken = 0;
        // Sized from the budget so the set seldom has to grow while the sphere is scanned.
        Set<Long> visited = new HashSet<>(Math.max(128, maxBreak * 3));

        for (int x = -ir; x <= ir && broken < maxBreak; x++) {
            for (int y = -ir; y <= ir && broken < maxBreak; y++) {
                for (int z = -ir; z <= ir && broken < maxBreak; z++) {
                    // The +0.5 tests the middle of each cell against the sphere, not its corner.
                    double nx = x + 0.5D;
                    double ny = y + 0.5D;
                    double nz = z + 0.5D;
                    if (nx * nx + ny * ny + nz * nz > rrSq) {
                        continue;
                    }
                    BlockPos pos = BlockPos.m_274561_(center.f_82479_ + nx, center.f_82480_ + ny, center.f_82481_ + nz);
                    // Each block is tried at most once. Only breaks that succeed count against
                    // maxBreak.
                    if (!visited.add(pos.m_121878_())) {
                        continue;
                    }
                    if (tryBreakEaBlock(level, caster, pos)) {
                        broken++;
                    }
                }
            }
        }
    }

    // Escalates from a player attack to generic kill damage, then zero health, then a forced kill.
    private static boolean executeEaKill(ServerLevel level, ServerPlayer caster, LivingEntity target) {
        if (level == null || caster == null || target == null || !target.m_6084_()) {
            return false;
        }

        // Invulnerability frames are cleared before each hit so the follow-up damage is not
        // swallowed by the first.
        CustomTechniqueScaffoldSupport.resetIFrames(target);
        target.m_6469_(level.m_269111_().m_269075_(caster), 999999.0F);
        if (target.m_6084_()) {
            CustomTechniqueScaffoldSupport.resetIFrames(target);
            target.m_6469_(level.m_269111_().m_269425_(), 999999.0F);
        }
        if (target.m_6084_()) {
            target.m_21153_(0.0F);
            CustomTechniqueScaffoldSupport.resetIFrames(target);
        }
        if (target.m_6084_()) {
            target.m_6074_();
        }
        // Returns true whenever the target was alive on entry, even if every step failed to kill
        // it.
        return true;
    }

    private static void spawnEaConeParticles(ServerLevel level, Vec3 origin, Vec3 forward, double range, double tanHalfAngle, float charge) {
        if (level == null || origin == null || forward == null) {
            return;
        }

        // Builds a basis perpendicular to forward. When forward is nearly vertical the cross
        // product with world up is near zero, so the x axis is used instead.
        Vec3 right = forward.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        if (right.m_82556_() < 0.0001D) {
            right = new Vec3(1.0D, 0.0D, 0.0D);
        }
        right = right.m_82541_();
        Vec3 up = right.m_82537_(forward);
        if (up.m_82556_() < 0.0001D) {
            up = new Vec3(0.0D, 1.0D, 0.0D);
        } else {
            up = up.m_82541_();
        }

        DustParticleOptions outerRed = new DustParticleOptions(new Vector3f(0.98F, 0.05F, 0.08F), 1.3F + charge * 1.9F);
        DustParticleOptions innerRed = new DustParticleOptions(new Vector3f(1.0F, 0.16F, 0.2F), 0.95F + charge * 1.3F);
        DustParticleOptions voidDark = new DustParticleOptions(new Vector3f(0.05F, 0.01F, 0.01F), 1.1F + charge * 1.2F);

        // At charge 1 this is 82 slices. The loop is inclusive, so there are 83 rings from origin
        // to range.
        int slices = 40 + (int) (charge * 42.0F);
        int arms = 4;
        level.m_8767_(ParticleTypes.f_123747_, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                4 + (int) (charge * 6.0F), 0.15D, 0.15D, 0.15D, 0.0D);
        level.m_8767_(ParticleTypes.f_123812_, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                1 + (int) (charge * 2.0F), 0.18D, 0.18D, 0.18D, 0.0D);
        level.m_8767_(ParticleTypes.f_123777_, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                18 + (int) (charge * 24.0F), 0.25D, 0.18D, 0.25D, 0.03D);
        for (int i = 0; i <= slices; i++) {
            double t = i / (double) slices;
            double dist = range * t;
            // The 0.35 floor keeps the narrow tip of the cone visible.
            double radius = Math.max(0.35D, dist * tanHalfAngle);
            Vec3 center = origin.m_82549_(forward.m_82490_(dist));

            int coreCount = 8 + (int) (charge * 18.0F) + (int) (t * 10.0D);
            int darkCount = 6 + (int) (charge * 14.0F) + (int) (t * 8.0D);
            level.m_8767_(outerRed, center.f_82479_, center.f_82480_, center.f_82481_, coreCount,
                    radius * 0.16D, radius * 0.10D, radius * 0.16D, 0.04D);
            level.m_8767_(voidDark, center.f_82479_, center.f_82480_, center.f_82481_, darkCount,
                    radius * 0.18D, radius * 0.08D, radius * 0.18D, 0.025D);
            level.m_8767_(innerRed, center.f_82479_, center.f_82480_, center.f_82481_, 2 + (int) (charge * 4.0F),
                    0.035D, 0.035D, 0.035D, 0.0D);
            level.m_8767_(ParticleTypes.f_123755_, center.f_82479_, center.f_82480_, center.f_82481_,
                    4 + (int) (charge * 7.0F), radius * 0.14D, radius * 0.08D, radius * 0.14D, 0.015D);

            // Spiral arms are drawn on every other slice only. The four arms are a quarter turn
            // apart and twist more as charge rises.
            if (i % 2 == 0) {
                for (int k = 0; k < arms; k++) {
                    double theta = t * (18.0D + charge * 28.0D) + (Math.PI * 2.0D * k / arms);
                    Vec3 p = center.m_82549_(right.m_82490_(Math.cos(theta) * radius)).m_82549_(up.m_82490_(Math.sin(theta) * radius * 0.95D));
                    level.m_8767_(outerRed, p.f_82479_, p.f_82480_, p.f_82481_, 2, 0.06D, 0.06D, 0.06D, 0.0D);
                    level.m_8767_(ParticleTypes.f_123745_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.01D, 0.01D, 0.01D, 0.0D);
                }
            }

            if (i % 6 == 0) {
                level.m_8767_(ParticleTypes.f_123747_, center.f_82479_, center.f_82480_, center.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
                level.m_8767_(ParticleTypes.f_123813_, center.f_82479_, center.f_82480_, center.f_82481_,
                        1 + (int) (charge * 2.0F), radius * 0.05D, 0.02D, radius * 0.05D, 0.0D);
            }
        }

        double ringRadius = Math.max(1.2D, 2.2D + charge * 5.8D);
        int ringPoints = 22 + (int) (charge * 18.0F);
        for (int i = 0; i < ringPoints; i++) {
            double ang = Math.PI * 2.0D * i / ringPoints;
            // The ring is squashed to 0.75 of its height, so it reads as an ellipse around the
            // origin.
            Vec3 p = origin.m_82549_(right.m_82490_(Math.cos(ang) * ringRadius)).m_82549_(up.m_82490_(Math.sin(ang) * ringRadius * 0.75D));
            level.m_8767_(outerRed, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            if (i % 3 == 0) {
                level.m_8767_(ParticleTypes.f_123745_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            }
        }

        // The burst sits at most 18 + 52 * charge along forward and never beyond range.
        Vec3 burst = origin.m_82549_(forward.m_82490_(Math.min(range, 18.0D + charge * 52.0D)));
        level.m_8767_(ParticleTypes.f_123747_, burst.f_82479_, burst.f_82480_, burst.f_82481_, 2 + (int) (charge * 4.0F),
                0.0D, 0.0D, 0.0D, 0.0D);
        level.m_8767_(ParticleTypes.f_123812_, burst.f_82479_, burst.f_82480_, burst.f_82481_, 2 + (int) (charge * 3.0F),
                0.25D + charge * 0.45D, 0.20D + charge * 0.35D, 0.25D + charge * 0.45D, 0.0D);
        level.m_8767_(outerRed, burst.f_82479_, burst.f_82480_, burst.f_82481_, 32 + (int) (charge * 48.0F),
                0.42D + charge * 0.60D, 0.28D + charge * 0.42D, 0.42D + charge * 0.60D, 0.08D);
        level.m_8767_(ParticleTypes.f_123777_, burst.f_82479_, burst.f_82480_, burst.f_82481_, 20 + (int) (charge * 32.0F),
                0.30D + charge * 0.35D, 0.24D + charge * 0.30D, 0.30D + charge * 0.35D, 0.03D);
        level.m_8767_(ParticleTypes.f_123755_, burst.f_82479_, burst.f_82480_, burst.f_82481_, 16 + (int) (charge * 20.0F),
                0.45D, 0.36D, 0.45D, 0.05D);
    }

    /**
     * Each matching cast is stopped and its cleanup is scheduled before it leaves the active list.
     * Removal goes through the iterator, so the loop can keep going.
     */
    public static void removePlayerCasts(UUID casterId) {
        if (casterId == null || ACTIVE_CASTS.isEmpty()) {
            return;
        }
        Iterator<ActivePortalCast> iterator = ACTIVE_CASTS.iterator();
        while (iterator.hasNext()) {
            ActivePortalCast cast = iterator.next();
            if (!cast.belongsTo(casterId)) {
                continue;
            }
            cast.forceStopAndScheduleCleanup();
            removeActiveCast(iterator, cast);
        }
    }

    private static int activeCastCount(UUID casterId) {
        if (casterId == null) {
            return 0;
        }
        return ACTIVE_CAST_COUNTS.getOrDefault(casterId, 0);
    }

    private static void addActiveCast(ActivePortalCast cast) {
        if (cast == null) {
            return;
        }
        ACTIVE_CASTS.add(cast);
        ACTIVE_CAST_COUNTS.merge(cast.casterId, 1, Integer::sum);
    }

    private static void removeActiveCast(Iterator<ActivePortalCast> iterator, ActivePortalCast cast) {
        if (iterator == null || cast == null) {
            return;
        }
        iterator.remove();
        // The entry is dropped rather than stored as zero, so activeCastCount falls back to its
        // default of 0.
        ACTIVE_CAST_COUNTS.compute(cast.casterId, (id, count) -> {
            if (count == null || count <= 1) {
                return null;
            }
            return count - 1;
        });
    }

    /**
     * On overflow the counter wraps back to 1, so ids stay positive and are still accepted by the
     * schedulers.
     */
    private static synchronized long nextCastInstanceId() {
        long id = NEXT_CAST_INSTANCE_ID++;
        if (NEXT_CAST_INSTANCE_ID <= 0L) {
            NEXT_CAST_INSTANCE_ID = 1L;
        }
        return id;
    }

    private static void scheduleCastCleanup(ServerLevel level, long castInstanceId, int delayTicks) {
        if (level == null || castInstanceId <= 0L) {
            return;
        }
        // The delay is at least one tick, so the cleanup never runs in the same tick it was
        // scheduled.
        long executeTick = level.m_46467_() + Math.max(1, delayTicks);
        PendingCastCleanup existing = PENDING_CAST_CLEANUPS.get(castInstanceId);
        if (existing == null) {
            PENDING_CAST_CLEANUPS.put(castInstanceId, new PendingCastCleanup(level, castInstanceId, executeTick));
        } else {
            existing.extendTo(executeTick);
        }
        CAST_CLEANUP_TICKS.put(castInstanceId, executeTick);
        // Remnants already in the ground are kept alive at least until the cast is cleaned up.
        extendRemnantLifetimeForCast(level, castInstanceId, executeTick);
    }

    /**
     * Replaces any pending entry outright, so the new tick applies even when it is earlier.
     * Remnant lifetimes are not extended here.
     */
    private static void rescheduleCastCleanupSooner(ServerLevel level, long castInstanceId, int delayTicks) {
        if (level == null || castInstanceId <= 0L) {
            return;
        }
        long executeTick = level.m_46467_() + Math.max(1, delayTicks);
        PENDING_CAST_CLEANUPS.put(castInstanceId, new PendingCastCleanup(level, castInstanceId, executeTick));
        CAST_CLEANUP_TICKS.put(castInstanceId, executeTick);
    }

    private static long cleanupTickForCast(long castInstanceId) {
        Long tick = CAST_CLEANUP_TICKS.get(castInstanceId);
        // A result of -1 means no cleanup is scheduled for this cast.
        return tick != null ? tick : -1L;
    }

    private static void extendRemnantLifetimeForCast(ServerLevel level, long castInstanceId, long keepAliveUntilTick) {
        if (level == null || castInstanceId <= 0L || keepAliveUntilTick <= 0L) {
            return;
        }
        for (EmbeddedWeaponRemnant remnant : EMBEDDED_WEAPONS) {
            if (remnant.belongsToCast(level, castInstanceId)) {
                remnant.keepAliveUntil(keepAliveUntilTick);
            }
        }
    }

    private static void processPendingCastCleanups() {
        Iterator<Map.Entry<Long, PendingCastCleanup>> iterator = PENDING_CAST_CLEANUPS.entrySet().iterator();
        while (iterator.hasNext()) {
            PendingCastCleanup cleanup = iterator.next().getValue();
            if (!cleanup.ready()) {
                continue;
            }
            // executeCastCleanup does not touch PENDING_CAST_CLEANUPS, so removing through this
            // iterator afterwards is sound.
            executeCastCleanup(cleanup.level, cleanup.castInstanceId);
            CAST_CLEANUP_TICKS.remove(cleanup.castInstanceId);
            iterator.remove();
        }
    }

    /**
     * Discards every cast, projectile and remnant that matches both the level and the id.
     */
    private static void executeCastCleanup(ServerLevel level, long castInstanceId) {
        if (level == null || castInstanceId <= 0L) {
            return;
        }

        if (!ACTIVE_CASTS.isEmpty()) {
            Iterator<ActivePortalCast> iterator = ACTIVE_CASTS.iterator();
            while (iterator.hasNext()) {
                ActivePortalCast cast = iterator.next();
                if (!cast.belongsToCast(level, castInstanceId)) {
                    continue;
                }
                cast.forceDiscardNow();
                removeActiveCast(iterator, cast);
            }
        }

        if (!ACTIVE_WEAPONS.isEmpty()) {
            Iterator<ActiveWeaponProjectile> iterator = ACTIVE_WEAPONS.iterator();
            while (iterator.hasNext()) {
                ActiveWeaponProjectile projectile = iterator.next();
                if (!projectile.belongsToCast(level, castInstanceId)) {
                    continue;
                }
                projectile.discard();
                iterator.remove();
            }
        }

        if (!EMBEDDED_WEAPONS.isEmpty()) {
            Iterator<EmbeddedWeaponRemnant> iterator = EMBEDDED_WEAPONS.iterator();
            while (iterator.hasNext()) {
                EmbeddedWeaponRemnant remnant = iterator.next();
                if (!remnant.belongsToCast(level, castInstanceId)) {
                    continue;
                }
                remnant.discard();
                iterator.remove();
            }
        }
    }

    private static void spawnEmbeddedWeaponRemnant(ServerLevel level,
                                                   UUID casterId,
                                                   long castInstanceId,
                                                   ItemStack stack,
                                                   Vec3 impactPos,
                                                   Vec3 incomingVelocity,
                                                   GilgameshSkill sourceSkill,
                                                   WeaponArchetype archetype,
                                                   boolean blockHit,
                                                   boolean signatureDrop) {
        if (level == null || stack == null || stack.m_41619_()) {
            return;
        }
        // Trimming first leaves room under the global and per-caster caps for the weapons spawned
        // below.
        trimEmbeddedWeapons(casterId);
        // A zero or missing velocity falls back to pointing straight down.
        Vec3 dir = incomingVelocity == null || incomingVelocity.m_82556_() <= 0.0001D
                ? new Vec3(0.0D, -1.0D, 0.0D)
                : incomingVelocity.m_82541_();
        Vec3 basePos = resolveGroundEmbedPosition(level, impactPos, dir, blockHit);

        boolean playerOwned = isPlayerCaster(level, casterId);
        // Lifetimes in ticks: 560 for a signature drop, 320 for GATE_SHOT or KINGS_ARSENAL, and
        // 240 otherwise. Player casters get another 200.
        int baseLife = signatureDrop ? 28 * 20 : sourceSkill == GilgameshSkill.GATE_SHOT ? 16 * 20 : sourceSkill == GilgameshSkill.KINGS_ARSENAL ? 16 * 20 : 12 * 20;
        int life = playerOwned ? baseLife + 10 * 20 : baseLife;
        long keepAliveUntilTick = cleanupTickForCast(castInstanceId);
        spawnSingleEmbeddedWeapon(level, casterId, castInstanceId, stack, basePos, dir, sourceSkill, archetype, life, true, signatureDrop, keepAliveUntilTick);
        if (signatureDrop) {
            // Ring of six extra copies around the signature weapon
            Vec3 flat = new Vec3(dir.f_82479_, 0.0D, dir.f_82481_);
            if (flat.m_82556_() < 0.0001D) {
                flat = new Vec3(0.0D, 0.0D, 1.0D);
            }
            flat = flat.m_82541_();
            Vec3 right = new Vec3(-flat.f_82481_, 0.0D, flat.f_82479_).m_82541_();
            for (int i = 0; i < 6; i++) {
                double angle = Math.PI * 2.0D * i / 6.0D;
                // Radii alternate between 1.25 and 0.90. Each copy leans outward by a quarter of
                // its offset.
                double r = 0.90D + (i % 2 == 0 ? 0.35D : 0.0D);
                Vec3 offset = right.m_82490_(Math.cos(angle) * r).m_82549_(flat.m_82490_(Math.sin(angle) * r));
                Vec3 p = basePos.m_82549_(offset);
                Vec3 d = new Vec3(offset.f_82479_ * 0.25D, -1.0D, offset.f_82481_ * 0.25D).m_82541_();
                // Each copy gets its own stack copy, so the copies do not share one stack.
                spawnSingleEmbeddedWeapon(level, casterId, castInstanceId, stack.m_41777_(), p, d, sourceSkill, archetype, playerOwned ? 18 * 20 : 12 * 20, false, false, keepAliveUntilTick);
            }
            level.m_8767_(ParticleTypes.f_123812_, basePos.f_82479_, basePos.f_82480_ + 0.05D, basePos.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    private static void trimEmbeddedWeapons(UUID casterId) {
        // The global cap is 420, and the front of the list is discarded first. Using >= brings the
        // list down to 419, so the new remnant still fits.
        while (EMBEDDED_WEAPONS.size() >= 420) {
            EmbeddedWeaponRemnant oldest = EMBEDDED_WEAPONS.remove(0);
            oldest.discard();
        }

        if (casterId == null) {
            return;
        }
        int count = 0;
        for (EmbeddedWeaponRemnant remnant : EMBEDDED_WEAPONS) {
            if (remnant.belongsTo(casterId)) {
                count++;
            }
        }
        // The per-caster cap is 110, handled the same way: this caster's earliest remnants in the
        // list are discarded until there is room for one more.
        while (count >= 110) {
            EmbeddedWeaponRemnant victim = null;
            for (EmbeddedWeaponRemnant remnant : EMBEDDED_WEAPONS) {
                if (remnant.belongsTo(casterId)) {
                    victim = remnant;
                    break;
                }
            }
            if (victim == null) {
                break;
            }
            EMBEDDED_WEAPONS.remove(victim);
            victim.discard();
            count--;
        }
    }

    /**
     * A null impact position falls back to the zero vector.
     */
    private static Vec3 resolveGroundEmbedPosition(ServerLevel level, Vec3 impactPos, Vec3 dir, boolean blockHit) {
        Vec3 p = impactPos == null ? Vec3.f_82478_ : impactPos;
        if (blockHit) {
            // Steps back along the travel direction so the weapon sits at the face of the block it
            // hit.
            return p.m_82546_(dir.m_82490_(0.16D));
        }
        // Casts a ray from 1.25 above down to 2.8 below. On a hit the weapon rests 0.02 above the
        // surface, and on a miss the impact point is kept.
        Vec3 start = p.m_82520_(0.0D, 1.25D, 0.0D);
        Vec3 end = p.m_82520_(0.0D, -2.8D, 0.0D);
        BlockHitResult down = level.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null));
        if (down.m_6662_() != HitResult.Type.MISS) {
            return down.m_82450_().m_82520_(0.0D, 0.02D, 0.0D);
        }
        return p;
    }

    private static void applySignatureGroundDestruction(ServerLevel level, ServerPlayer caster, Vec3 pos) {
        if (level == null || pos == null) {
            return;
        }
        level.m_8767_(ParticleTypes.f_123777_, pos.f_82479_, pos.f_82480_ + 0.06D, pos.f_82481_, 10, 0.38D, 0.06D, 0.38D, 0.015D);
        level.m_8767_(ParticleTypes.f_123797_, pos.f_82479_, pos.f_82480_ + 0.06D, pos.f_82481_, 12, 0.45D, 0.12D, 0.45D, 0.08D);
        BlockPos center = BlockPos.m_274561_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        int broken = 0;
        int radius = 4;
        for (int y = -1; y <= 1 && broken < 26; y++) {
            for (int x = -radius; x <= radius && broken < 26; x++) {
                for (int z = -radius; z <= radius && broken < 26; z++) {
                    // Vertical distance is weighted by 1.8, which flattens the area into a disc
                    // three blocks thick.
                    double dist = Math.sqrt(x * x + z * z + y * y * 1.8D);
                    if (dist > radius + 0.35D) {
                        continue;
                    }
                    BlockPos p = center.m_7918_(x, y, z);
                    BlockState state = level.m_8055_(p);
                    // Skips cells that fail these state checks, including any that hold fluid.
                    if (state.m_60795_() || state.m_155947_() || !state.m_60819_().m_76178_()) {
                        continue;
                    }
                    float hardness = state.m_60800_(level, p);
                    // Negative hardness marks an unbreakable block. Anything above 4.5 is too hard
                    // for this effect.
                    if (hardness < 0.0F || hardness > 4.5F) {
                        continue;
                    }
                    // At most 26 blocks are broken, and only successful breaks count toward that
                    // cap.
                    if (level.m_46953_(p, false, caster)) {
                        broken++;
                    }
                }
            }
        }
    }
}
