package com.fensafen.jujutsucraftaddon.ct.gilgamesh;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonModNetworkHandler;
import com.fensafen.jujutsucraftaddon.network.EaBeamVisualPacket;
import com.fensafen.jujutsucraftaddon.procedures.CustomTechniqueScaffoldSupport;
import com.fensafen.jujutsucraftaddon.protection.JjkuSpawnProtectionService;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import net.mcreator.jujutsucraft.procedures.BlockDestroyAllDirectionProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class GilgameshPortalSkillSystem {
    private static int breakBlocksInCone(ServerLevel level, ServerPlayer player, Vec3 origin, Vec3 forward,
            double range, double tanHalfAngle, int maxBlocks, float charge) {
        if (level == null || player == null || origin == null || forward == null || range <= 0.0D || maxBlocks <= 0)
            return 0;
        // When forward is straight up or down, this horizontal side vector has no length. The x
        // axis is used instead so the basis stays defined.
        Vec3 side = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        if (side.m_82556_() < 1.0E-4D) {
            side = new Vec3(1.0D, 0.0D, 0.0D);
        } else {
            side = side.m_82541_();
        }
        Vec3 up = forward.m_82537_(side);
        if (up.m_82556_() < 1.0E-4D) {
            up = new Vec3(0.0D, 1.0D, 0.0D);
        } else {
            up = up.m_82541_();
        }
        // charge 0 gives 220 rays and charge 1 gives 980. The floor of 140 only applies when
        // charge is negative.
        int rayCount = Math.max(140, (int) Math.round(220.0D + charge * 760.0D));
        // The step shrinks from 0.94 at charge 0 to 0.70 at charge 1. The 0.62 floor is reached
        // only at charge 1.33 or above.
        double step = Mth.m_14008_(0.94D - charge * 0.24D, 0.62D, 0.94D);
        // The initial capacity is kept between 2048 and 280000 whatever maxBlocks is.
        Set<Long> seen = new HashSet<>(Math.max(2048, Math.min(maxBlocks * 2, 280000)));
        int broken = 0;
        int samples = 0;
        // The budget caps work even when few blocks break. For example, maxBlocks 1000 gives 36000
        // samples and 2000 gives 48000. Once it is exceeded the count so far is returned.
        int sampleBudget = Math.max(36000, maxBlocks * 24);
        // The golden angle, π(3 − √5) ≈ 2.39996 rad (about 137.5°). Stepping theta by it spreads
        // successive samples without lining up into spokes.
        double goldenAngle = Math.PI * (3.0D - Math.sqrt(5.0D));
        for (int i = 0; i < rayCount && broken < maxBlocks; i++) {
            Vec3 dir = sampleConeDirection(forward, side, up, tanHalfAngle, i, rayCount, goldenAngle);
            // Sampling starts 0.8 blocks out, so the block at the origin itself is skipped.
            for (double t = 0.8D; t <= range && broken < maxBlocks; t += step) {
                samples++;
                if (samples > sampleBudget)
                    return broken;
                Vec3 sample = origin.m_82549_(dir.m_82490_(t));
                BlockPos pos = BlockPos.m_274561_(sample.f_82479_, sample.f_82480_, sample.f_82481_);
                long key = pos.m_121878_();
                if (!seen.add(key))
                    continue;
                if (tryBreakEaBlock(level, player, pos))
                    broken++;
            }
        }
        return broken;
    }
    private static int breakBlocksInCylinder(ServerLevel level, ServerPlayer player, Vec3 origin, Vec3 forward,
            double range, double radius, int maxBlocks, float charge) {
        if (level == null || player == null || origin == null || forward == null || range <= 0.0D || radius <= 0.0D
                || maxBlocks <= 0)
            return 0;
        // The cross product with world-up vanishes for a vertical forward, so the x axis is the
        // fallback.
        Vec3 side = forward.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        if (side.m_82556_() < 1.0E-4D) {
            side = new Vec3(1.0D, 0.0D, 0.0D);
        } else {
            side = side.m_82541_();
        }
        Vec3 up = side.m_82537_(forward);
        if (up.m_82556_() < 1.0E-4D) {
            up = new Vec3(0.0D, 1.0D, 0.0D);
        } else {
            up = up.m_82541_();
        }
        int sampleCount = Math.max(36, (int) Math.round(64.0D + charge * 180.0D + radius * 10.0D));
        double step = Mth.m_14008_(0.86D - charge * 0.18D, 0.38D, 0.86D);
        Set<Long> seen = new HashSet<>(Math.max(2048, Math.min(maxBlocks * 2, 320000)));
        int broken = 0;
        int samples = 0;
        int sampleBudget = Math.max(42000, maxBlocks * 22);
        double goldenAngle = Math.PI * (3.0D - Math.sqrt(5.0D));
        for (double t = 0.8D; t <= range && broken < maxBlocks; t += step) {
            Vec3 center = origin.m_82549_(forward.m_82490_(t));
            for (int i = 0; i < sampleCount && broken < maxBlocks; i++) {
                samples++;
                if (samples > sampleBudget)
                    return broken;
                // i + 0.5 keeps u strictly inside (0, 1), so no sample lands exactly on the axis.
                // The sqrt gives equal density per area: with 64 samples, i = 0 sits at about
                // 0.088 × radius.
                double u = (i + 0.5D) / sampleCount;
                double rr = Math.sqrt(u) * radius;
                double theta = i * goldenAngle;
                Vec3 point = center.m_82549_(side.m_82490_(Math.cos(theta) * rr))
                        .m_82549_(up.m_82490_(Math.sin(theta) * rr));
                BlockPos pos = BlockPos.m_274561_(point.f_82479_, point.f_82480_, point.f_82481_);
                long key = pos.m_121878_();
                if (!seen.add(key))
                    continue;
                if (tryBreakEaBlock(level, player, pos))
                    broken++;
            }
        }
        return broken;
    }
    private static int breakBlocksInCylinderLayer(ServerLevel level, ServerPlayer player, Vec3 origin, Vec3 forward,
            Vec3 side, Vec3 up, double minT, double maxT, double innerRadius, double outerRadius, int maxBlocks,
            float charge) {
        if (level == null || player == null || origin == null || forward == null || side == null || up == null
                || maxT <= 0.0D || outerRadius <= 0.0D || maxBlocks <= 0)
            return 0;
        // minT is raised to at least 0.8 and capped at maxT, and maxT is kept at least 0.2 beyond
        // it, so the loop runs at least once. For example, minT = 0 and maxT = 0.5 become 0.8 to
        // 1.0.
        double clampedMinT = Math.max(0.8D, Math.min(minT, maxT));
        double clampedMaxT = Math.max(clampedMinT + 0.2D, maxT);
        double inner = Math.max(0.0D, Math.min(innerRadius, outerRadius));
        double outer = Math.max(0.2D, outerRadius);
        int sampleCount = Math.max(20, (int) Math.round(44.0D + charge * 110.0D + outer * 8.0D));
        double step = Mth.m_14008_(0.90D - charge * 0.20D, 0.38D, 0.90D);
        Set<Long> seen = new HashSet<>(Math.max(1024, Math.min(maxBlocks * 2, 120000)));
        int broken = 0;
        int samples = 0;
        int sampleBudget = Math.max(14000, maxBlocks * 20);
        double goldenAngle = Math.PI * (3.0D - Math.sqrt(5.0D));
        for (double t = clampedMinT; t <= clampedMaxT && broken < maxBlocks; t += step) {
            Vec3 center = origin.m_82549_(forward.m_82490_(t));
            for (int i = 0; i < sampleCount && broken < maxBlocks; i++) {
                samples++;
                if (samples > sampleBudget)
                    return broken;
                double u = (i + 0.5D) / sampleCount;
                double rr = Math.sqrt(u);
                // The radius always lies between inner and outer, so the beam's core is left to
                // the tunnel carvers.
                double radial = inner + (outer - inner) * rr;
                double theta = i * goldenAngle;
                Vec3 point = center.m_82549_(side.m_82490_(Math.cos(theta) * radial))
                        .m_82549_(up.m_82490_(Math.sin(theta) * radial));
                BlockPos pos = BlockPos.m_274561_(point.f_82479_, point.f_82480_, point.f_82481_);
                long key = pos.m_121878_();
                if (!seen.add(key))
                    continue;
                if (tryBreakEaBlock(level, player, pos))
                    broken++;
            }
        }
        return broken;
    }
    private static int carveEaCoreTunnel(ServerLevel level, ServerPlayer player, Vec3 origin, Vec3 forward,
            double range, float charge, double coreRadius, int maxBlocks) {
        if (level == null || player == null || origin == null || forward == null || range <= 0.0D || maxBlocks <= 0)
            return 0;
        int broken = 0;
        // One seen set covers every step along the tunnel. Overlapping slices therefore try each
        // block only once, and a block that failed to break is never retried.
        Set<Long> seen = new HashSet<>(Math.max(1024, Math.min(maxBlocks * 3, 320000)));
        double step = Mth.m_14008_(0.82D - charge * 0.20D, 0.44D, 0.82D);
        for (double t = 1.1D; t <= range && broken < maxBlocks; t += step) {
            Vec3 center = origin.m_82549_(forward.m_82490_(t));
            // The radius never drops below 0.55, so at least a small core is carved. ir bounds the
            // cube of offsets that is scanned.
            double radius = Math.max(0.55D, coreRadius);
            int ir = Mth.m_14165_(radius);
            double radiusSq = radius * radius;
            for (int x = -ir; x <= ir && broken < maxBlocks; x++) {
                for (int y = -ir; y <= ir && broken < maxBlocks; y++) {
                    for (int z = -ir; z <= ir && broken < maxBlocks; z++) {
                        double ox = x + 0.5D;
                        double oy = y + 0.5D;
                        double oz = z + 0.5D;
                        // The vertical offset is weighted by 0.76, which stretches the carved
                        // shape upward. Its vertical semi-axis is radius / sqrt(0.76), about 1.15
                        // × radius, so a 2-block radius clears about 2.3 blocks up and down.
                        double distSq = ox * ox + oy * oy * 0.76D + oz * oz;
                        if (distSq > radiusSq)
                            continue;
                        BlockPos pos = BlockPos.m_274561_(center.f_82479_ + ox, center.f_82480_ + oy, center.f_82481_ + oz);
                        long key = pos.m_121878_();
                        if (!seen.add(key))
                            continue;
                        if (tryBreakEaBlock(level, player, pos))
                            broken++;
                    }
                }
            }
        }
        return broken;
    }
    private static int carveEaCoreTunnelLayer(ServerLevel level, ServerPlayer player, Vec3 origin, Vec3 forward,
            double minT, double maxT, float charge, double coreRadius, int maxBlocks) {
        if (level == null || player == null || origin == null || forward == null || maxT <= 0.0D || maxBlocks <= 0)
            return 0;
        double clampedMinT = Math.max(0.8D, Math.min(minT, maxT));
        double clampedMaxT = Math.max(clampedMinT + 0.2D, maxT);
        int broken = 0;
        Set<Long> seen = new HashSet<>(Math.max(800, Math.min(maxBlocks * 3, 120000)));
        double step = Mth.m_14008_(0.84D - charge * 0.20D, 0.40D, 0.84D);
        for (double t = clampedMinT; t <= clampedMaxT && broken < maxBlocks; t += step) {
            Vec3 center = origin.m_82549_(forward.m_82490_(t));
            double radius = Math.max(0.55D, coreRadius);
            int ir = Mth.m_14165_(radius);
            double radiusSq = radius * radius;
            for (int x = -ir; x <= ir && broken < maxBlocks; x++) {
                for (int y = -ir; y <= ir && broken < maxBlocks; y++) {
                    for (int z = -ir; z <= ir && broken < maxBlocks; z++) {
                        double ox = x + 0.5D;
                        double oy = y + 0.5D;
                        double oz = z + 0.5D;
                        double distSq = ox * ox + oy * oy * 0.76D + oz * oz;
                        if (distSq > radiusSq)
                            continue;
                        BlockPos pos = BlockPos.m_274561_(center.f_82479_ + ox, center.f_82480_ + oy, center.f_82481_ + oz);
                        long key = pos.m_121878_();
                        if (!seen.add(key))
                            continue;
                        if (tryBreakEaBlock(level, player, pos))
                            broken++;
                    }
                }
            }
        }
        return broken;
    }
    private static Vec3 sampleConeDirection(Vec3 forward, Vec3 side, Vec3 up, double tanHalfAngle, int i, int total,
            double goldenAngle) {
        // Math.max(1, total) guards against division by zero when total is 0.
        double u = (i + 0.5D) / Math.max(1, total);
        double r = Math.sqrt(u) * tanHalfAngle;
        double theta = i * goldenAngle;
        Vec3 offset = side.m_82490_(Math.cos(theta) * r).m_82549_(up.m_82490_(Math.sin(theta) * r));
        Vec3 dir = forward.m_82549_(offset);
        // The direction can only vanish if the offset cancels forward. In that case forward is
        // returned unchanged.
        if (dir.m_82556_() < 1.0E-6D)
            return forward;
        return dir.m_82541_();
    }
    /**
     * The checks run in order: the chunk must be loaded, the caster must be allowed to modify the
     * position, and air is skipped so it never counts as broken.
     */
    private static boolean tryBreakEaBlock(ServerLevel level, ServerPlayer player, BlockPos pos) {
        if (!level.m_46805_(pos))
            return false;
        if (!JjkuSpawnProtectionService.canModifyBlock(level, pos, player))
            return false;
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_())
            return false;
        // Removal is tried three ways in turn. The first places air with flag 3, so neighbours are
        // updated and clients are told. The result is true only if one of the attempts reports
        // success.
        boolean removed = level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        if (!removed)
            removed = level.m_46953_(pos, false, player);
        if (!removed)
            removed = level.m_7471_(pos, false);
        return removed;
    }
    /**
     * The result is true when the action is blocked, and the player is then shown a message. Null
     * input counts as not blocked.
     */
    private static boolean isBlockedInProtectedArea(ServerPlayer player, BlockPos pos, String actionName) {
        if (player == null || pos == null)
            return false;
        if (JjkuSpawnProtectionService.canModifyBlock(player.m_9236_(), pos, player))
            return false;
        player.m_5661_(Component.m_237113_(actionName + " bloqueada em area protegida."), true);
        return true;
    }
    private static int damageEntitiesInCone(ServerLevel level, ServerPlayer caster, Vec3 origin, Vec3 forward,
            double range, double tanHalfAngle, float charge) {
        if (level == null || caster == null || origin == null || forward == null || range <= 0.0D)
            return 0;
        Vec3 end = origin.m_82549_(forward.m_82490_(range));
        double maxLateral = range * tanHalfAngle + 3.0D;
        AABB area = new AABB(origin, end).m_82377_(maxLateral, maxLateral, maxLateral);
        int hits = 0;
        for (LivingEntity target : level.m_6443_(LivingEntity.class, area,
                living -> CustomTechniqueScaffoldSupport.isValidEnemy(caster, living))) {
            Vec3 center = target.m_20191_().m_82399_();
            Vec3 rel = center.m_82546_(origin);
            double t = rel.m_82526_(forward);
            // t is the target's distance along the beam only if forward has unit length; callers
            // must pass a normalized forward. Targets at or behind 0.4 are skipped, and targets up
            // to 2 blocks past range still count.
            if (t <= 0.4D || t > range + 2.0D)
                continue;
            Vec3 radial = rel.m_82546_(forward.m_82490_(t));
            // The allowed radius widens with distance and target width. For example, t = 10,
            // tanHalfAngle = 0.3 and width 0.6 give 3 + 0.45 + 0.75 = 4.2 blocks.
            double allowed = t * tanHalfAngle + target.m_20205_() * 0.75D + 0.75D;
            if (radial.m_82556_() > allowed * allowed)
                continue;
            if (executeEaKill(level, caster, target))
                hits++;
        }
        return hits;
    }
    private static int damageEntitiesInCylinder(ServerLevel level, ServerPlayer caster, Vec3 origin, Vec3 forward,
            double range, double radius, float charge) {
        if (level == null || caster == null || origin == null || forward == null || range <= 0.0D || radius <= 0.0D)
            return 0;
        Vec3 end = origin.m_82549_(forward.m_82490_(range));
        // The box is padded by the radius, a 3.5-block margin and up to 1.8 more at full charge.
        // The exact radial test below then filters the targets.
        double inflate = radius + 3.5D + charge * 1.8D;
        AABB area = new AABB(origin, end).m_82377_(inflate, inflate, inflate);
        int hits = 0;
        for (LivingEntity target : level.m_6443_(LivingEntity.class, area,
                living -> CustomTechniqueScaffoldSupport.isValidEnemy(caster, living))) {
            Vec3 center = target.m_20191_().m_82399_();
            Vec3 rel = center.m_82546_(origin);
            double t = rel.m_82526_(forward);
            if (t <= 0.4D || t > range + 2.0D)
                continue;
            Vec3 radial = rel.m_82546_(forward.m_82490_(t));
            double allowed = radius + target.m_20205_() * 0.75D + 0.90D;
            if (radial.m_82556_() > allowed * allowed)
                continue;
            if (executeEaKill(level, caster, target))
                hits++;
        }
        return hits;
    }
    private static int damageEntitiesInCylinderSegment(ServerLevel level, ServerPlayer caster, Vec3 origin, Vec3 forward,
            double minT, double maxT, double radius, float charge, boolean hitKill, float nonLethalDamage) {
        if (level == null || caster == null || origin == null || forward == null || maxT <= 0.0D || radius <= 0.0D)
            return 0;
        // This floor is 0.2, lower than the 0.8 used for blocks, so entities can be hit closer to
        // the origin than blocks are broken.
        double clampedMinT = Math.max(0.2D, Math.min(minT, maxT));
        double clampedMaxT = Math.max(clampedMinT + 0.2D, maxT);
        Vec3 start = origin.m_82549_(forward.m_82490_(clampedMinT));
        Vec3 end = origin.m_82549_(forward.m_82490_(clampedMaxT));
        double inflate = radius + 3.0D + charge * 1.4D;
        AABB area = new AABB(start, end).m_82377_(inflate, inflate, inflate);
        int hits = 0;
        for (LivingEntity target : level.m_6443_(LivingEntity.class, area,
                living -> CustomTechniqueScaffoldSupport.isValidEnemy(caster, living))) {
            Vec3 center = target.m_20191_().m_82399_();
            Vec3 rel = center.m_82546_(origin);
            double t = rel.m_82526_(forward);
            // The segment reaches 1.6 blocks past maxT, so targets straddling the far edge still
            // count.
            if (t < clampedMinT || t > clampedMaxT + 1.6D)
                continue;
            Vec3 radial = rel.m_82546_(forward.m_82490_(t));
            double allowed = radius + target.m_20205_() * 0.75D + 0.90D;
            if (radial.m_82556_() > allowed * allowed)
                continue;
            if (executeEaHit(level, caster, target, hitKill, nonLethalDamage))
                hits++;
        }
        return hits;
    }
    private static boolean executeEaHit(ServerLevel level, ServerPlayer caster, LivingEntity target, boolean hitKill,
            float nonLethalDamage) {
        if (hitKill)
            return executeEaKill(level, caster, target);
        return executeEaDamage(level, caster, target, nonLethalDamage);
    }
    private static boolean executeEaDamage(ServerLevel level, ServerPlayer caster, LivingEntity target, float damage) {
        if (level == null || caster == null || target == null || !target.m_6084_())
            return false;
        // Damage is clamped to 1–300. If the caster-sourced hit is rejected, a second source is
        // tried at 70% with a minimum of 1, so 100 becomes 70.
        float scaled = Mth.m_14036_(damage, 1.0F, 300.0F);
        boolean hit = target.m_6469_(level.m_269111_().m_269075_(caster), scaled);
        if (!hit)
            hit = target.m_6469_(level.m_269111_().m_269425_(), Math.max(1.0F, scaled * 0.7F));
        return hit;
    }
    private static void spawnEaBoundaryBeams(ServerLevel level, UUID casterId, Vec3 origin, Vec3 forward, Vec3 side,
            Vec3 up, double minT, double maxT, double radius, float charge, int phaseTick) {
        if (level == null || casterId == null || origin == null || forward == null || side == null || up == null
                || maxT <= minT || radius <= 0.0D)
            return;
        // With no players in the level no packet could be sent, so the geometry is skipped.
        if (level.m_6907_().isEmpty())
            return;

        Vec3 start = origin.m_82549_(forward.m_82490_(minT));
        Vec3 end = origin.m_82549_(forward.m_82490_(maxT));
        Vec3 center = start.m_165921_(end, 0.5D);
        double halfLength = start.m_82554_(end) * 0.5D;
        // The sync range is at least 96. For example, a segment from 0 to 200 with radius 4 gives
        // 100 + 4 + 24 = 128.
        double syncRange = Math.max(96.0D, halfLength + radius + 24.0D);
        double syncRangeSq = syncRange * syncRange;

        // One packet is built and sent to every player in range.
        EaBeamVisualPacket packet = new EaBeamVisualPacket(casterId, origin, forward, side, up, minT, maxT, radius,
                charge, phaseTick, 4);
        for (ServerPlayer player : level.m_6907_()) {
            if (player == null)
                continue;
            if (player.m_20238_(center) > syncRangeSq)
                continue;
            JujutsucraftaddonModNetworkHandler.send(PacketDistributor.PLAYER.with(() -> player), packet);
        }
    }
    private static void destroyEaSegmentPurpleStyle(ServerLevel level, ServerPlayer caster, Vec3 origin, Vec3 forward,
            double minT, double maxT, double radius, float charge, double blockPower) {
        if (level == null || caster == null || origin == null || forward == null || maxT <= minT || radius <= 0.0D)
            return;
        // from is at least 0.4 and to is at least 0.2 beyond it, so at least one slice is
        // destroyed.
        double from = Math.max(0.4D, minT);
        double to = Math.max(from + 0.2D, maxT);
        double step = Mth.m_14008_(0.92D - charge * 0.24D, 0.36D, 0.92D);

        for (double t = from; t <= to; t += step) {
            Vec3 center = origin.m_82549_(forward.m_82490_(t));
            applyEaPurpleStyleDestroy(level, caster, center, radius, charge, blockPower);
        }
    }
    private static void applyEaPurpleStyleDestroy(ServerLevel level, ServerPlayer caster, Vec3 center, double radius,
            float charge, double blockPower) {
        if (level == null || caster == null || center == null || radius <= 0.0D)
            return;

        // For example, radius 2 with blockPower 1 gives a range of 2 × 2.78 = 5.56. Damage at
        // charge 1 is (12 + 7.6 + 9) × 1 = 28.6, inside the 10–96 clamp.
        double blockRange = Mth.m_14008_(radius * (2.5D + blockPower * 0.28D), 2.0D, 18.0D);
        double blockDamage = Mth.m_14008_((12.0D + radius * 3.8D + charge * 9.0D) * blockPower, 10.0D, 96.0D);

        // These keys on the caster's persistent data are overridden only for the two destroy calls
        // below. The previous values are saved first and written back afterwards, so the caster's
        // own settings survive.
        CompoundTag data = caster.getPersistentData();
        double oldRange = data.m_128459_("BlockRange");
        double oldDamage = data.m_128459_("BlockDamage");
        boolean oldNoParticle = data.m_128471_("noParticle");
        boolean oldNoEffect = data.m_128471_("noEffect");
        boolean oldExtinction = data.m_128471_("ExtinctionBlock");

        data.m_128347_("BlockRange", blockRange);
        data.m_128347_("BlockDamage", blockDamage);
        data.m_128379_("noParticle", true);
        data.m_128379_("noEffect", true);
        data.m_128379_("ExtinctionBlock", true);

        // The procedure receives only a position and the caster, so it takes its range and damage
        // from the keys set just above. They must stay set until both calls return.
        BlockDestroyAllDirectionProcedure.execute(level, center.f_82479_, center.f_82480_, center.f_82481_, caster);
        destroyEaBlocksFallbackSphere(level, caster, center, radius, charge, blockPower);

        data.m_128347_("BlockRange", oldRange);
        data.m_128347_("BlockDamage", oldDamage);
        data.m_128379_("noParticle", oldNoParticle);
        data.m_128379_("noEffect", oldNoEffect);
        data.m_128379_("ExtinctionBlock", oldExtinction);
    }
}
