/*
 * Fires a fan of beams from a shooter's hand, scaled by a charge ratio: range, damage, beam count,
 * spread and cursed-energy cost each grow linearly from base to charged values. Each beam stops at
 * the first solid block, draws particles along its length and hits living entities within 2.2
 * blocks of it, killing those at or below 35% health and otherwise dealing configurable damage,
 * then stunning them. A persistent-data flag guards the firing step. The final energy cost and the
 * cooldowns are added only when applyCooldown is set.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;

import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class AngelJacobLadderExecuteProcedure {
    private static final double BASE_RANGE = 75.0;
    private static final double CHARGED_RANGE = 110.0;
    private static final float BASE_DAMAGE = 400.0F;
    private static final float CHARGED_DAMAGE = 600.0F;
    private static final int BASE_SHOTS = 2;
    private static final int CHARGED_SHOTS = 4;
    private static final float BASE_SPREAD_DEG = 2.5F;
    private static final float CHARGED_SPREAD_DEG = 3.5F;
    private static final int COOLDOWN_TICKS = 200;
    private static final int STUN_TICKS = 100;
    private static final double BEAM_RADIUS = 2.2;
    private static final double HAND_FORWARD_OFFSET = 0.60;
    private static final double HAND_HEIGHT_OFFSET = -0.4;
    private static final int BASE_CE_COST = 20;
    private static final int EXTRA_CE_COST = 30;
    private static final int FINAL_CE_COST = 150;

    /**
     * Uncharged fire at ratio 0: range 75, damage 400, two beams 2.5 degrees apart and a cost of
     * 20 + 150 = 170, with both the gate and the cooldowns applied.
     */
    public static void execute(LevelAccessor world, Entity entity) {
        executeCharged(world, entity, 0.0, false, true);
    }

    public static void executeCharged(LevelAccessor world, Entity entity, double chargeRatio) {
        executeCharged(world, entity, chargeRatio, false, true);
    }

    /**
     * allowDuringCharge skips the check for cooldown and unstable effects; applyCooldown adds the
     * final energy cost and the cooldowns after firing.
     */
    public static void executeCharged(LevelAccessor world, Entity entity, double chargeRatio,
                                      boolean allowDuringCharge, boolean applyCooldown) {
        executeWithCharge(world, entity, chargeRatio, allowDuringCharge, applyCooldown);
    }

    private static void executeWithCharge(LevelAccessor world, Entity entity, double chargeRatio,
                                          boolean allowDuringCharge, boolean applyCooldown) {
        if (!(entity instanceof LivingEntity shooter)) {
            return;
        }
        if (!(world instanceof ServerLevel serverLevel)) {
            return;
        }
        if (!allowDuringCharge
                && (shooter.m_21023_((MobEffect) JujutsucraftModMobEffects.COOLDOWN_TIME.get())
                || shooter.m_21023_((MobEffect) JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get())
                || shooter.m_21023_((MobEffect) JujutsucraftModMobEffects.UNSTABLE.get()))) {
            return;
        }
        // Ratios outside 0..1 are clamped. At 0.5: range 92.5, damage 500, shots 2 + round(1.0) =
        // 3, spread 3.0, cost 35 plus 225 with applyCooldown; Math.round rounds halves up, so 0.25
        // already gives 3 shots.
        double ratio = Mth.m_14008_(chargeRatio, 0.0, 1.0);
        double range = BASE_RANGE + (CHARGED_RANGE - BASE_RANGE) * ratio;
        float damage = (float) (BASE_DAMAGE + (CHARGED_DAMAGE - BASE_DAMAGE) * ratio);
        int shots = BASE_SHOTS + (int) Math.round((CHARGED_SHOTS - BASE_SHOTS) * ratio);
        float spreadDeg = (float) (BASE_SPREAD_DEG + (CHARGED_SPREAD_DEG - BASE_SPREAD_DEG) * ratio);
        int ceCost = (int) Math.round(BASE_CE_COST + EXTRA_CE_COST * ratio);
        if (applyCooldown) {
            ceCost += (int) Math.round(FINAL_CE_COST + FINAL_CE_COST * ratio);
        }
        Vec3 start = shooter.m_20299_(1.0F);
        Vec3 dir = shooter.m_20154_().m_82541_();
        // Beams start 0.6 blocks ahead of the eye along the look direction and 0.4 blocks below
        // it.
        Vec3 handStart = start
                .m_82549_(dir.m_82490_(HAND_FORWARD_OFFSET))
                .m_82520_(0.0, HAND_HEIGHT_OFFSET, 0.0);
        // Prevents re-entrant firing while the beams are being resolved
        if (shooter.getPersistentData().m_128471_("jjku_angel_laser_lock")) {
            return;
        }
        // The finally block clears the flag even if a damage call throws; a flag left set in
        // persistent data would block every later shot.
        shooter.getPersistentData().m_128379_("jjku_angel_laser_lock", true);
        try {
            fireMultiBeam(serverLevel, shooter, handStart, dir, range, damage, shots, spreadDeg);
            spendCursePower(shooter, ceCost);
        } finally {
            shooter.getPersistentData().m_128379_("jjku_angel_laser_lock", false);
        }
        // COOLDOWN_TIME lasts 200 ticks and COOLDOWN_TIME_COMBAT is capped at 100; a player also
        // gets a 10-tick cooldown on the item type in the main hand.
        if (applyCooldown) {
            shooter.m_7292_(new MobEffectInstance((MobEffect) JujutsucraftModMobEffects.COOLDOWN_TIME.get(), COOLDOWN_TICKS, 0, false, false));
            shooter.m_7292_(new MobEffectInstance((MobEffect) JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), Math.min(100, COOLDOWN_TICKS), 0, false, false));
            if (shooter instanceof Player player) {
                player.m_36335_().m_41524_(player.m_21205_().m_41720_(), 10);
            }
        }
    }

    /**
     * Adds both cooldown effects and the unstable effect to the stun, so for its length the target
     * fails the same gate this procedure checks before firing.
     */
    private static void applyStun(LivingEntity target, int ticks) {
        if (target.m_9236_().m_5776_()) {
            return;
        }
        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, ticks, 254, false, false));
        target.m_7292_(new MobEffectInstance((MobEffect) JujutsucraftModMobEffects.COOLDOWN_TIME.get(), ticks, 0, false, false));
        target.m_7292_(new MobEffectInstance((MobEffect) JujutsucraftModMobEffects.UNSTABLE.get(), ticks, 0, false, false));
        target.m_7292_(new MobEffectInstance((MobEffect) JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), ticks, 0, false, false));
    }

    private static void spendCursePower(LivingEntity entity, int amount) {
        if (amount <= 0) {
            return;
        }
        if (entity.m_9236_().m_5776_()) {
            return;
        }
        // The cost runs as a server command with the amount negated; entities that pass the
        // predicate skip the deduction.
        ProcedureCommandHelper.runServerCommand(
                entity,
                "execute as @s unless predicate jujutsucraftaddon:effects/orca/sixeyes run jjc_cursepower -" + amount + " @s"
        );
    }

    private static void fireMultiBeam(ServerLevel serverLevel, LivingEntity shooter, Vec3 start, Vec3 baseDir,
                                      double range, float damage, int shots, float spreadDeg) {
        if (shots <= 1) {
            fireSingleBeam(serverLevel, shooter, start, baseDir, range, damage);
            return;
        }
        // Beam i turns by (i - shots/2) * spreadDeg: two shots give steps -1 and 0, three give -1,
        // 0, 1, and four give -2 to 1.
        int half = shots / 2;
        for (int i = 0; i < shots; i++) {
            int idx = i - half;
            float yaw = idx * spreadDeg;
            Vec3 dir = rotateYaw(baseDir, yaw);
            fireSingleBeam(serverLevel, shooter, start, dir, range, damage);
        }
    }
    private static void fireSingleBeam(ServerLevel serverLevel, LivingEntity shooter, Vec3 start, Vec3 dir,
                                       double range, float damage) {
        // Block colliders stop the beam and fluids are ignored; maxEnd is the block hit point or
        // the full-range end.
        Vec3 end = start.m_82549_(dir.m_82490_(range));
        HitResult blockHit = serverLevel.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, shooter));
        Vec3 maxEnd = (blockHit.m_6662_() == HitResult.Type.BLOCK) ? blockHit.m_82450_() : end;
        double beamLen = start.m_82554_(maxEnd);
        spawnBeamParticles(serverLevel, start, dir, beamLen);
        AABB beamBox = new AABB(
                Math.min(start.f_82479_, maxEnd.f_82479_), Math.min(start.f_82480_, maxEnd.f_82480_), Math.min(start.f_82481_, maxEnd.f_82481_),
                Math.max(start.f_82479_, maxEnd.f_82479_), Math.max(start.f_82480_, maxEnd.f_82480_), Math.max(start.f_82481_, maxEnd.f_82481_)
        ).m_82400_(BEAM_RADIUS);
        List<Entity> targets = serverLevel.m_6249_(shooter, beamBox,
                candidate -> candidate instanceof LivingEntity && candidate.m_6084_() && candidate != shooter);
        for (Entity target : targets) {
            LivingEntity living = (LivingEntity) target;
            // Distance is taken from the centre of the target's bounding box, so a large mob whose
            // edge crosses the beam is skipped if its centre lies more than 2.2 blocks away.
            double dist = distanceToSegment(living.m_20191_().m_82399_(), start, maxEnd);
            if (dist > BEAM_RADIUS) {
                continue;
            }
            float hp = living.m_21223_();
            float maxHp = living.m_21233_();
            // Targets at or below 35% health are finished off outright
            if (maxHp > 0.0F && hp <= maxHp * 0.35F) {
                // A target at 35 of 100 health qualifies, since 35 <= 35, and takes 9999 damage
                // instead of the charged amount.
                living.m_6469_(serverLevel.m_269111_().m_269333_(shooter), 9999.0F);
            } else {
                float configDamage = damage;
                double configMultiplier = ServerConfigRegistry.getDouble("Damage Multipliers.angel_jacobs_ladder");
                // A multiplier of 0 or below, or exactly 1, leaves damage unchanged; 1.5 turns 400
                // into 600.
                if (configMultiplier > 0.0 && configMultiplier != 1.0) {
                    configDamage = (float) (configDamage * configMultiplier);
                }
                living.m_6469_(serverLevel.m_269111_().m_269333_(shooter), configDamage);
            }
            living.m_21195_((MobEffect) JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
            applyStun(living, STUN_TICKS);
        }
    }
    private static void spawnBeamParticles(ServerLevel serverLevel, Vec3 start, Vec3 dir, double length) {
        // Each 0.6-block step emits 10 dust and 3 other particles, so a 75-block beam has about
        // 125 steps and about 1,600 particles, plus one at the start.
        DustParticleOptions yellow = new DustParticleOptions(new Vector3f(1.0F, 1.0F, 0.35F), 1.8F);
        serverLevel.m_8767_(ParticleTypes.f_123747_, start.f_82479_, start.f_82480_, start.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
        double step = 0.6;
        for (double d = 0.0; d <= length; d += step) {
            Vec3 p = start.m_82549_(dir.m_82490_(d));
            serverLevel.m_8767_(yellow, p.f_82479_, p.f_82480_, p.f_82481_, 10, 0.6, 0.6, 0.6, 0.02);
            serverLevel.m_8767_(ParticleTypes.f_123810_, p.f_82479_, p.f_82480_, p.f_82481_, 3, 0.25, 0.25, 0.25, 0.01);
        }
    }

    private static double distanceToSegment(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.m_82546_(a);
        double abLen2 = ab.m_82556_();
        // A segment with squared length up to 1.0E-6 counts as its start point, which avoids
        // dividing by near zero.
        if (abLen2 <= 1.0E-6) {
            return p.m_82554_(a);
        }
        // t is p's projection as a fraction of the segment, clamped to its ends: for a=(0,0,0),
        // b=(10,0,0) and p=(5,2,0), t=0.5, the projection is (5,0,0) and the distance is 2.
        double t = Mth.m_14008_(p.m_82546_(a).m_82526_(ab) / abLen2, 0.0, 1.0);
        Vec3 proj = a.m_82549_(ab.m_82490_(t));
        return p.m_82554_(proj);
    }

    /**
     * Rotates about the vertical axis and keeps y: turning (0,0,1) by 90 degrees gives (-1,0,0).
     * Angles under 0.001 degrees return the input unchanged; the result is renormalized.
     */
    private static Vec3 rotateYaw(Vec3 dir, float degrees) {
        if (Math.abs(degrees) < 0.001F) {
            return dir;
        }
        float rad = (float) Math.toRadians(degrees);
        double cos = Math.cos(rad);
        double sin = Math.sin(rad);
        double x = dir.f_82479_ * cos - dir.f_82481_ * sin;
        double z = dir.f_82479_ * sin + dir.f_82481_ * cos;
        return new Vec3(x, dir.f_82480_, z).m_82541_();
    }
}
