/*
 * Fires an instant laser from a living shooter on a ServerLevel. A 50-block ray, cut at the first
 * solid block, damages the nearest living entity it crosses and is drawn with dust particles up to
 * that point. Targeting runs first, then a persistent-data lock wraps the single damage call, then
 * particles go from the start to the hit position. At most one target takes damage per call.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class CursedQueenLaserProcedure {

    private static final double RANGE = 50.0;
    /**
     * Base damage before the multiplier; with a config value of 1.5 the target takes 300, and 0,
     * negative or 1.0 leaves 200.
     */
    private static final float DAMAGE = 200f;

    public static void execute(LevelAccessor world, Entity entity) {
        if (!(entity instanceof LivingEntity shooter)) return;
        if (!(world instanceof ServerLevel level)) return;

        Vec3 start = shooter.m_20299_(1f);
        // The direction is normalized so end lies exactly RANGE blocks from start.
        Vec3 dir = shooter.m_20154_().m_82541_();
        Vec3 end = start.m_82549_(dir.m_82490_(RANGE));

        HitResult blockHit = level.m_45547_(new ClipContext(
                start,
                end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                shooter
        ));

        // Only a BLOCK result shortens the ray; any other result keeps the full 50-block end.
        Vec3 maxEnd = (blockHit.m_6662_() == HitResult.Type.BLOCK) ? blockHit.m_82450_() : end;

        LivingEntity bestTarget = null;
        Vec3 bestHitPos = null;
        // Because this starts at the squared distance to the wall, a target must be reached no
        // farther than the wall to win.
        double bestDistSq = start.m_82557_(maxEnd);

        // The search box comes from the shooter's own box and the full range vector, grown by 1.5;
        // it only gathers candidates, and the segment clip below decides hits.
        AABB searchBox = shooter.m_20191_().m_82369_(dir.m_82490_(RANGE)).m_82400_(1.5);
        List<Entity> candidates = level.m_6249_(shooter, searchBox,
                e -> e instanceof LivingEntity && e.m_6084_() && e != shooter);

        for (Entity e : candidates) {
            // A 0.30 margin on every box widens each target for the clip test.
            AABB bb = e.m_20191_().m_82400_(0.30);
            Optional<Vec3> clip = bb.m_82371_(start, maxEnd);
            if (clip.isPresent()) {
                Vec3 hit = clip.get();
                double d = start.m_82557_(hit);
                if (d < bestDistSq) {
                    bestDistSq = d;
                    bestTarget = (LivingEntity) e;
                    bestHitPos = hit;
                }
            }
        }

        // With no target, the trail and the impact burst end at maxEnd, which is the wall point or
        // the end of range.
        Vec3 hitPos = (bestHitPos != null) ? bestHitPos : maxEnd;

        // Guard against re-entrant calls while the damage is being applied
        if (shooter.getPersistentData().m_128471_("jjkur_laser_lock")) return;
        shooter.getPersistentData().m_128379_("jjkur_laser_lock", true);

        // Apply damage once
        try {
            if (bestTarget != null) {
                float cfgDamage = DAMAGE;
                double cfgMultiplier = ServerConfigRegistry.getDouble("Damage Multipliers.kashimo_lightning");
                if (cfgMultiplier > 0 && cfgMultiplier != 1.0) {
                    cfgDamage *= cfgMultiplier;
                }
                bestTarget.m_6469_(level.m_269111_().m_269333_(shooter), cfgDamage);
            }
        } finally {
            // Cleared in finally so an exception thrown while damaging does not leave the lock set
            // and turn away every later call.
            shooter.getPersistentData().m_128379_("jjkur_laser_lock", false);
        }

        // Visual only, stops at first target
        DustParticleOptions purple = new DustParticleOptions(new Vector3f(0.60f, 0.00f, 0.90f), 2.8f);

        Vec3 beam = hitPos.m_82546_(start);
        double len = beam.m_82553_();
        // A beam shorter than 0.01 returns before any particle, the impact burst included.
        if (len < 0.01) return;

        Vec3 step = beam.m_82541_().m_82490_(0.35);
        // One point every 0.35 blocks, at least one: a 10-block beam gives (int)(10 / 0.35) = 28
        // points, the last at 27 × 0.35 = 9.45 blocks, so the trail stops just short of hitPos.
        int points = Math.max(1, (int)(len / 0.35));

        Vec3 p = start;
        for (int i = 0; i < points; i++) {
            level.m_8767_(purple, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0);
            // Points 0, 5, 10 and so on also get a particle of a second type.
            if (i % 5 == 0) {
                level.m_8767_(ParticleTypes.f_123799_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.02, 0.02, 0.02, 0);
            }
            p = p.m_82549_(step);
        }

        // Impact burst at hitPos: 18 purple dust particles and 8 of a second type, spread around
        // the point.
        level.m_8767_(purple, hitPos.f_82479_, hitPos.f_82480_, hitPos.f_82481_, 18, 0.18, 0.18, 0.18, 0.02);
        level.m_8767_(ParticleTypes.f_123810_, hitPos.f_82479_, hitPos.f_82480_, hitPos.f_82481_, 8, 0.12, 0.12, 0.12, 0.01);
    }
}
