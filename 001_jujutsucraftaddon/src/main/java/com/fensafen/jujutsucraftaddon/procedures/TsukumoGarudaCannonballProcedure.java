/*
 * Casts a charged cannonball technique that flies from the caster to an aimed point and then opens
 * a pulling black hole there. executeCharged clamps the charge, checks the overload window and
 * pays the cast through the helper, then picks an entity or block target. The rest of the effect
 * is queued as delayed server work: launch at tick 8, eight flight steps, impact at tick 16, 24
 * pull beats every 2 ticks, a collapse at tick 68 and removal at tick 80. The ball and the hole
 * are handed from one queued task to the next through one-element arrays, so later tasks see
 * entities spawned by earlier ones.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.entity.Blackhole3dEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModSounds;
import com.fensafen.jujutsucraftaddon.network.ExtensionAnimPlayPacket;
import com.fensafen.jujutsucraftaddon.util.AwakeningTargetFilter;
import com.fensafen.jujutsucraftaddon.util.JJKURAnimHelper;
import com.fensafen.jujutsucraftaddon.util.TechniqueVectorHelper;
import com.fensafen.jujutsucraftaddon.util.TsukumoExtensionTechniqueHelper;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Tsukumo - Garuda Cannonball.
 * Impact -> Infinite Mass (Blackhole3d state 1 pull phase) with periodic particle bursts.
 */
public class TsukumoGarudaCannonballProcedure {
    private static final double SUCK_RADIUS = 12.0;
    private static final int SUCK_BEATS = 24;
    private static final float HOLE_SCALE = 3.5f;
    private static final double HOLE_HEIGHT = 1.2;
    private static final int LAUNCH_DELAY = 8;
    private static final int FLIGHT_TICKS = 8;
    private static final int IMPACT_DELAY = 16;
    private static final double TARGET_RANGE = 22.0;

    /**
     * Uses a fixed charge of 0.40, which with no overload and no config multiplier gives a base
     * damage of 80 + 120 × 0.40 = 128.
     */
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        executeCharged(world, x, y, z, entity, 0.40);
    }

    public static void executeCharged(LevelAccessor world, double x, double y, double z, Entity entity, double chargeRatio) {
        // Runs only for a living caster on a server-side Level; anything else returns before any
        // cost or state change.
        if (!(entity instanceof LivingEntity caster) || !(world instanceof Level level) || level.m_5776_())
            return;
        // Clamps the charge into 0.25 to 1.0, so a charge of 0 is treated as 0.25 and a charge of
        // 3 as 1.0.
        chargeRatio = Math.max(0.25, Math.min(1.0, chargeRatio));

        // A stored overload end more than 7200 ticks past the current game time is discarded as 0,
        // so it counts as inactive; otherwise overload is active until that time and doubles the
        // damage.
        long olEnd = caster.getPersistentData().m_128454_("TsukumoOverloadEnd");
        if (olEnd > level.m_46467_() + 7200L)
            olEnd = 0L;
        boolean overloadActive = level.m_46467_() < olEnd;
        final double overloadDamageMult = overloadActive ? 2.0 : 1.0;

        // These resets run before tryAbilityCast, so they take effect even when the cast is
        // refused.
        entity.getPersistentData().m_128347_("skill", 0.0);
        caster.m_21195_((MobEffect) JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());

        Vec3 start = new Vec3(x, y + 1.0, z);
        Vec3 look = TechniqueVectorHelper.forward(caster);

        // The second argument grows with charge, for example 140 + round(60 × 0.40) = 164, and the
        // cost is derived from 1000 by the helper; a refused cast stops here before any animation,
        // aim or queued work.
        if (!TsukumoExtensionTechniqueHelper.tryAbilityCast(world, caster, 140 + (int) Math.round(60.0 * chargeRatio),
                TsukumoExtensionTechniqueHelper.chargedCeCost(1000.0, chargeRatio), "Garuda Cannonball"))
            return;

        JJKURAnimHelper.playAnimation(world, caster, -4.0);
        if (caster instanceof ServerPlayer sp) {
            ExtensionAnimPlayPacket.sendToTrackers(sp, "tsukumo_garuda_cannonball");
        }

        // ---- Aim: first living target along the view, else the forward block point ----
        Vec3 blockImpact = forwardImpactPoint(level, caster, start, look, TARGET_RANGE);
        // Searches the segment from start to the block point, inside its box grown by 1, for the
        // first entity that is living, alive, not the caster, not a black hole, not flagged as
        // pure VFX and, for player casters, a valid enemy.
        EntityHitResult ehr = ProjectileUtil.m_37304_(level, caster, start, blockImpact,
                new AABB(start, blockImpact).m_82400_(1.0),
                t -> t instanceof LivingEntity && t != caster && t.m_6084_() && !(t instanceof Blackhole3dEntity)
                        && !t.getPersistentData().m_128471_("jjkur_pure_vfx") && (!(entity instanceof Player p) || AwakeningTargetFilter.isValidEnemyTarget(p, (LivingEntity) t)));
        LivingEntity primary = (ehr != null && ehr.m_82443_() instanceof LivingEntity le) ? le : null;
        // The entity hit location replaces the block point, so the flight ends on the target when
        // one is found.
        Vec3 impact0 = ehr != null ? ehr.m_82450_() : blockImpact;
        final Vec3 muzzle = start.m_82549_(look.m_82490_(1.2));
        final Vec3 flightDir = TechniqueVectorHelper.normalizeOrFallback(impact0.m_82546_(muzzle), look);
        double horiz = Math.sqrt(flightDir.f_82479_ * flightDir.f_82479_ + flightDir.f_82481_ * flightDir.f_82481_);
        // Yaw is atan2(-dx, dz) in degrees: a flight along +Z gives 0 and along +X gives -90;
        // pitch is the negated elevation, so an upward flight has a negative pitch.
        final float ballYaw = (float) Math.toDegrees(Math.atan2(-flightDir.f_82479_, flightDir.f_82481_));
        final float ballPitch = (float) -Math.toDegrees(Math.atan2(flightDir.f_82480_, horiz));
        // Holds the ball spawned by the launch task so the flight and impact tasks can move and
        // remove it; it stays null if the spawned entity is not a Mob.
        final Entity[] ballRef = new Entity[1];

        // ---- Launch: Garuda Strike sounds + ball spawn ----
        JujutsucraftaddonMod.queueServerWork(LAUNCH_DELAY, () -> {
            if (!(level instanceof ServerLevel sl))
                return;
            sl.m_6263_(null, muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_, JujutsucraftaddonModSounds.GARUDASTRIKE.get(), SoundSource.PLAYERS, 1.8f, 0.65f);
            sl.m_6263_(null, muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_, JujutsucraftaddonModSounds.TSUKUMOPUNCH.get(), SoundSource.PLAYERS, 1.4f, 0.75f);
            sl.m_6263_(null, muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_, SoundEvents.f_11893_, SoundSource.PLAYERS, 0.8f, 0.9f);
            sl.m_6263_(null, muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_, SoundEvents.f_12057_, SoundSource.PLAYERS, 0.9f, 0.6f);
            // The ball is flagged as pure VFX, which also keeps it out of both target filters in
            // this class.
            Entity ballE = JujutsucraftModEntities.GARUDA_BALL.get().m_20615_(sl);
            if (ballE instanceof Mob ball) {
                ball.m_7678_(muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_, ballYaw, ballPitch);
                ball.m_21557_(true);
                ball.m_20331_(true);
                ball.m_20242_(true);
                ball.getPersistentData().m_128379_("jjkur_pure_vfx", true);
                ball.getPersistentData().m_128379_("Stop", true);
                sl.m_7967_(ball);
                ballRef[0] = ball;
            }
            sl.m_8767_(ParticleTypes.f_123747_, muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
            sl.m_8767_(ParticleTypes.f_123813_, muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_, 2, 0.2, 0.2, 0.2, 0.0);
        });

        // Move the ball along the flight path with a particle trail
        for (int f = 1; f <= FLIGHT_TICKS; f++) {
            // prog is computed per iteration and captured by its own task; at f = 8 it is 1, so
            // the ball sits exactly on impact0 at tick 16.
            double prog = f / (double) FLIGHT_TICKS;
            JujutsucraftaddonMod.queueServerWork(LAUNCH_DELAY + f, () -> {
                if (!(level instanceof ServerLevel sl))
                    return;
                Entity ball = ballRef[0];
                double px = muzzle.f_82479_ + (impact0.f_82479_ - muzzle.f_82479_) * prog;
                double py = muzzle.f_82480_ + (impact0.f_82480_ - muzzle.f_82480_) * prog;
                double pz = muzzle.f_82481_ + (impact0.f_82481_ - muzzle.f_82481_) * prog;
                // Moves the ball only while it exists and is alive, but the trail particles are
                // emitted regardless.
                if (ball != null && ball.m_6084_())
                    ball.m_7678_(px, py, pz, ballYaw, ballPitch);
                sl.m_8767_(ParticleTypes.f_123755_, px, py, pz, 3, 0.2, 0.2, 0.2, 0.01);
                sl.m_8767_(ParticleTypes.f_123745_, px, py, pz, 4, 0.15, 0.15, 0.15, 0.02);
            });
        }

        // ---- Impact: despawn ball -> Infinite Mass at impact ----
        float baseDmg = (float) ((80.0 + 120.0 * chargeRatio) * overloadDamageMult);
        double cfg = GameChangeManager.getDamageMult("tsukumo_charge");
        // A config multiplier of 0, a negative value or exactly 1 leaves the damage unchanged; 1.5
        // turns 128 into 192.
        if (cfg > 0.0 && cfg != 1.0)
            baseDmg = (float) (baseDmg * cfg);
        final float dmg = baseDmg;
        LivingEntity casterFinal = caster;
        Entity entityFinal = entity;
        // Shared with the beat and collapse tasks; if the hole entity fails to spawn, null is
        // stored and those tasks skip the hole work.
        final Blackhole3dEntity[] holeRef = new Blackhole3dEntity[1];

        JujutsucraftaddonMod.queueServerWork(IMPACT_DELAY, () -> {
            if (!(level instanceof ServerLevel sl))
                return;
            Entity ball = ballRef[0];
            if (ball != null && !ball.m_213877_())
                ball.m_146870_();

            // Centres the hole 1.2 above a still-living primary target's position, else 0.2 above
            // the impact point (down 1, then up 1.2).
            Vec3 center = (primary != null && primary.m_6084_() ? primary.m_20182_() : impact0.m_82492_(0, 1, 0)).m_82520_(0, HOLE_HEIGHT, 0);

            Blackhole3dEntity hole = JujutsucraftaddonModEntities.BLACKHOLE_3D.get().m_20615_(sl);
            if (hole != null) {
                hole.m_7678_(center.f_82479_, center.f_82480_, center.f_82481_, 0, 0);
                hole.setRenderScale(HOLE_SCALE);
                sl.m_7967_(hole);
                // State 1 is set after the hole is added to the level.
                hole.setState(1); // pull phase
            }
            holeRef[0] = hole;

            sl.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, SoundEvents.f_11913_, SoundSource.PLAYERS, 1.6f, 0.4f);
            sl.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, JujutsucraftaddonModSounds.INFINITEMASS.get(), SoundSource.PLAYERS, 1.4f, 0.45f);
            sl.m_8767_(ParticleTypes.f_123747_, center.f_82479_, center.f_82480_, center.f_82481_, 3, 0.3, 0.3, 0.3, 0.0);
            sl.m_8767_(ParticleTypes.f_123812_, center.f_82479_, center.f_82480_, center.f_82481_, 2, 0.4, 0.4, 0.4, 0.0);

            // Primary strike damage + slowness/weakness
            if (primary != null && primary.m_6084_()) {
                // f_19802_ is set to 0 before the true damage, then two effects are applied: 40
                // ticks at amplifier 3 and 30 ticks at amplifier 1.
                primary.f_19802_ = 0;
                TsukumoExtensionTechniqueHelper.trueDamage(primary, casterFinal, dmg);
                primary.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 3, false, false));
                primary.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 30, 1, false, false));
            }
        });

        // ---- Suck beats: pull enemies into the blackhole, with periodic bursts ----
        for (int beat = 0; beat < SUCK_BEATS; beat++) {
            int b = beat;
            // Beats run at ticks 16, 18 … 62; beat 0 shares tick 16 with the impact task and only
            // pulls if the hole already exists by then.
            JujutsucraftaddonMod.queueServerWork(IMPACT_DELAY + b * 2, () -> {
                if (!(level instanceof ServerLevel sl))
                    return;
                Blackhole3dEntity hole = holeRef[0];
                // A missing or dead hole ends the beat, so pulling stops early if the hole is
                // removed.
                if (hole == null || !hole.m_6084_())
                    return;
                Vec3 center = hole.m_20182_();
                // Strength rises linearly from 0.70 at beat 0 to 0.70 + 23 × 0.02 = 1.16 at the
                // last beat.
                suckEnemies(sl, casterFinal, entityFinal, center, 0.7 + b * 0.02);
                // Bursts fire on beats 0, 5, 10, 15 and 20.
                if (b % 5 == 0) {
                    sl.m_8767_(ParticleTypes.f_123789_, center.f_82479_, center.f_82480_, center.f_82481_, 12, 2.0, 1.5, 2.0, 0.4);
                    sl.m_8767_(ParticleTypes.f_235898_, center.f_82479_, center.f_82480_ - 1.0, center.f_82481_, 6, 1.5, 1.0, 1.5, 0.05);
                }
            });
        }

        // ---- Collapse ----
        JujutsucraftaddonMod.queueServerWork(IMPACT_DELAY + SUCK_BEATS * 2 + 4, () -> {
            Blackhole3dEntity hole = holeRef[0];
            if (hole != null && !hole.m_213877_())
                hole.setState(2);
            if (level instanceof ServerLevel sl) {
                Vec3 c = hole != null ? hole.m_20182_() : impact0;
                sl.m_8767_(ParticleTypes.f_123747_, c.f_82479_, c.f_82480_, c.f_82481_, 4, 0.5, 0.5, 0.5, 0.0);
                sl.m_6263_(null, c.f_82479_, c.f_82480_, c.f_82481_, SoundEvents.f_11913_, SoundSource.PLAYERS, 1.4f, 0.5f);
            }
        });
        // Removes the hole 12 ticks after the collapse (tick 80) if it has not been removed
        // already.
        JujutsucraftaddonMod.queueServerWork(IMPACT_DELAY + SUCK_BEATS * 2 + 16, () -> {
            Blackhole3dEntity hole = holeRef[0];
            if (hole != null && !hole.m_213877_())
                hole.m_146870_();
        });
    }

    /**
     * Point along the look direction up to maxDist, pulled back slightly from the first block hit.
     */
    private static Vec3 forwardImpactPoint(Level level, Entity ctxEntity, Vec3 start, Vec3 look, double maxDist) {
        // With a unit look vector and maxDist 22, end is 22 blocks ahead; a wall hit at 10 blocks
        // returns a point 0.8 back along the look, at 9.2 blocks.
        Vec3 end = start.m_82549_(look.m_82490_(maxDist));
        BlockHitResult hit = level.m_45547_(
                new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, ctxEntity));
        if (hit.m_6662_() == HitResult.Type.BLOCK) {
            return hit.m_82450_().m_82546_(look.m_82490_(0.8));
        }
        return end;
    }

    private static void suckEnemies(ServerLevel sl, LivingEntity caster, Entity casterEntity, Vec3 center, double strength) {
        // Gathers living entities in a box reaching 12 blocks from the centre on each axis, with
        // the same exclusions as the aim filter, plus mobs for which m_21525_ returns true.
        List<LivingEntity> victims = sl.m_6443_(LivingEntity.class, new AABB(center, center).m_82400_(SUCK_RADIUS),
                t -> t != caster && t.m_6084_() && !(t instanceof Blackhole3dEntity)
                        && !t.getPersistentData().m_128471_("jjkur_pure_vfx")
                        && (!(t instanceof Mob m) || !m.m_21525_())
                        && (!(casterEntity instanceof Player p) || AwakeningTargetFilter.isValidEnemyTarget(p, t)));
        for (LivingEntity v : victims) {
            Vec3 pull = center.m_82546_(v.m_20182_());
            // Entities within 0.8 of the centre are not pulled.
            if (pull.m_82553_() < 0.8)
                continue;
            // The pull speed is 0.6 × strength, about 0.42 on the first beat and about 0.70 on the
            // last; the upward fallback applies only when the offset cannot be normalized.
            Vec3 vel = TechniqueVectorHelper.normalizeOrFallback(pull, new Vec3(0, 1, 0)).m_82490_(0.6 * strength);
            // Keeps 30% of the current velocity and adds the pull, so a victim moving away at 1.0
            // ends each beat with 0.3 of that plus the inward pull.
            v.m_20256_(v.m_20184_().m_82490_(0.3).m_82549_(vel));
            v.f_19864_ = true;
            // f_19789_ is zeroed on each pull.
            v.f_19789_ = 0.0F;
        }
    }
}
