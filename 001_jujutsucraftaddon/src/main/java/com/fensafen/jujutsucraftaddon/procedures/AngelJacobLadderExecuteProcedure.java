/*
 * Fires the Jacob's Ladder laser volley from a living shooter, on the server only. All three
 * public entry points lead to executeWithCharge, which scales range, damage, beam count, spread,
 * curse power cost and cooldown from a charge ratio clamped to 0..1. It then fires through
 * fireMultiBeam, which calls fireSingleBeam once per beam. Each beam is cut short at the first
 * block, drawn with particles, and damages, executes and stuns living entities near its segment.
 * Flags in the shooter's persistent data block re-entry during a volley and mark the ability as
 * active until the cooldown has run out.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.util.JJKURDamageHelper;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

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

/**
 * Jacob's Ladder
 *
 * - Raffica di laser (2 raggi base, fino a 4 con la carica piena)
 * - Danno elevato (esecuzione sotto il 35% di vita) + stun/disattivazione CT/CE
 * - Consumo CE e cooldown
 */
public class AngelJacobLadderExecuteProcedure {
    /**
     * Key for the GameChangeManager cost and cooldown multipliers, with "_cd" appended for the
     * base cooldown, and the tag passed to the damage helper.
     */
    private static final String ABILITY_ID = "angel_jacobs_ladder";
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
    private static final double HAND_FORWARD_OFFSET = 0.6;
    private static final double HAND_HEIGHT_OFFSET = -0.4;
    private static final int BASE_CE_COST = 20;
    private static final int EXTRA_CE_COST = 30;
    private static final int FINAL_CE_COST = 150;

    /**
     * Uncharged shot: ratio 0, with the cooldown check and the cooldown both applied.
     */
    public static void execute(LevelAccessor world, Entity entity) {
        executeCharged(world, entity, 0.0, false, true);
    }

    public static void executeCharged(LevelAccessor world, Entity entity, double chargeRatio) {
        executeCharged(world, entity, chargeRatio, false, true);
    }

    /**
     * allowDuringCharge skips the cooldown and unstable check. With applyCooldown false, the final
     * 150+ cost, the cooldown effects and the lingering active flag are all left out.
     */
    public static void executeCharged(LevelAccessor world, Entity entity, double chargeRatio, boolean allowDuringCharge, boolean applyCooldown) {
        executeWithCharge(world, entity, chargeRatio, allowDuringCharge, applyCooldown);
    }

    private static void executeWithCharge(LevelAccessor world, Entity entity, double chargeRatio, boolean allowDuringCharge, boolean applyCooldown) {
        if (entity instanceof LivingEntity shooter && world instanceof ServerLevel sl) {
            // Refused while the shooter has either cooldown effect or the unstable effect, unless
            // allowDuringCharge is set.
            if (!allowDuringCharge && (shooter.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get()) || shooter.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()) || shooter.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get()))) {
                return;
            }
            // Each value is interpolated linearly. At ratio 0.5, range is 92.5, damage 500, shots
            // 2 + round(1.0) = 3, and spread 3.0 degrees.
            double ratio = Mth.m_14008_(chargeRatio, 0.0, 1.0);
            double range = BASE_RANGE + (CHARGED_RANGE - BASE_RANGE) * ratio;
            float damage = (float)(BASE_DAMAGE + (CHARGED_DAMAGE - BASE_DAMAGE) * ratio);
            int shots = BASE_SHOTS + (int)Math.round((CHARGED_SHOTS - BASE_SHOTS) * ratio);
            float spreadDeg = (float)(BASE_SPREAD_DEG + (CHARGED_SPREAD_DEG - BASE_SPREAD_DEG) * ratio);

            // Without cooldown the cost runs from 20 to 50. With cooldown, another 150 to 300 is
            // added, so ratio 0 costs 170 and ratio 1 costs 350 before the multiplier.
            int ceCost = (int)Math.round(BASE_CE_COST + EXTRA_CE_COST * ratio);
            if (applyCooldown) {
                ceCost += (int) Math.round(FINAL_CE_COST + 150 * ratio);
            }
            ceCost = (int) Math.max(0, Math.round(ceCost * GameChangeManager.getCECostMult(ABILITY_ID)));
            int cdBase = GameChangeManager.getValueInt(ABILITY_ID + "_cd", COOLDOWN_TICKS);
            // A configured base of zero or less falls back to 200 ticks, and the scaled cooldown
            // is never below 1 tick.
            if (cdBase <= 0) cdBase = COOLDOWN_TICKS;
            int cooldownTicks = (int) Math.max(1, Math.round(cdBase * GameChangeManager.getCooldownMult(ABILITY_ID)));

            Vec3 start = shooter.m_20299_(1.0F);
            Vec3 dir = shooter.m_20154_().m_82541_();
            // Beams start 0.6 blocks ahead of the eyes and 0.4 below them.
            Vec3 handStart = start.m_82549_(dir.m_82490_(HAND_FORWARD_OFFSET)).m_82520_(0.0, HAND_HEIGHT_OFFSET, 0.0);
            // The lock flag stops a nested or repeated call from firing while a volley is in
            // progress. The finally block clears it even if firing throws.
            if (shooter.getPersistentData().m_128471_("jjku_angel_laser_lock")) return;
            shooter.getPersistentData().m_128379_("jjku_angel_laser_lock", true);
            shooter.getPersistentData().m_128379_("jjku_has_jacob_active", true);
            try {
                fireMultiBeam(sl, shooter, handStart, dir, range, damage, shots, spreadDeg);
                // Curse power is spent only after every beam has fired, so an exception during
                // firing skips the cost.
                spendCursePower(shooter, ceCost);
            } finally {
                shooter.getPersistentData().m_128379_("jjku_angel_laser_lock", false);
            }
            if (applyCooldown) {
                shooter.m_7292_(new MobEffectInstance((MobEffect) JujutsucraftModMobEffects.COOLDOWN_TIME.get(), cooldownTicks, 0, false, false));
                // The combat cooldown lasts at most 100 ticks, even when the main cooldown is
                // longer.
                shooter.m_7292_(new MobEffectInstance((MobEffect) JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), Math.min(100, cooldownTicks), 0, false, false));
                if (shooter instanceof Player player) {
                    // Puts the held item on the player's item cooldown for 10 ticks.
                    player.m_36335_().m_41524_(player.m_21205_().m_41720_(), 10);
                }
                // The active flag clears one tick after the cooldown ends. Without a cooldown it
                // clears immediately.
                JujutsucraftaddonMod.queueServerWork(cooldownTicks + 1, () -> shooter.getPersistentData().m_128379_("jjku_has_jacob_active", false));
            } else {
                shooter.getPersistentData().m_128379_("jjku_has_jacob_active", false);
            }
        }
    }

    /**
     * Applies slowness at amplifier 254, both cooldown effects and unstable, all for the same
     * duration. This also makes the victim fail this ability's own guard check.
     */
    private static void applyStun(LivingEntity target, int ticks) {
        if (target.m_9236_().m_5776_()) return;
        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, ticks, 254, false, false));
        target.m_7292_(new MobEffectInstance((MobEffect) JujutsucraftModMobEffects.COOLDOWN_TIME.get(), ticks, 0, false, false));
        target.m_7292_(new MobEffectInstance((MobEffect) JujutsucraftModMobEffects.UNSTABLE.get(), ticks, 0, false, false));
        target.m_7292_(new MobEffectInstance((MobEffect) JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), ticks, 0, false, false));
    }

    /**
     * Deducts curse power through a server command, which is skipped when the shooter matches the
     * sixeyes predicate. Zero or negative amounts, and calls on the client side, do nothing.
     */
    private static void spendCursePower(LivingEntity entity, int amount) {
        if (amount <= 0) return;
        if (entity.m_9236_().m_5776_()) return;
        ProcedureCommandHelper.runServerCommand(entity,
                "execute as @s unless predicate jujutsucraftaddon:effects/orca/sixeyes run jjc_cursepower -" + amount + " @s");
    }

    private static void fireMultiBeam(ServerLevel sl, LivingEntity shooter, Vec3 start, Vec3 baseDir, double range, float damage, int shots, float spreadDeg) {
        if (shots <= 1) {
            fireSingleBeam(sl, shooter, start, baseDir, range, damage);
            return;
        }
        // Beam i is turned by (i - shots/2) * spreadDeg. Three shots give offsets of -1, 0 and 1;
        // four shots give -2, -1, 0 and 1.
        int half = shots / 2;
        for (int i = 0; i < shots; i++) {
            int offsetIndex = i - half;
            float yawOffset = offsetIndex * spreadDeg;
            Vec3 dir = rotateYaw(baseDir, yawOffset);
            fireSingleBeam(sl, shooter, start, dir, range, damage);
        }
    }

    private static void fireSingleBeam(ServerLevel sl, LivingEntity shooter, Vec3 start, Vec3 dir, double range, float damage) {
        Vec3 end = start.m_82549_(dir.m_82490_(range));
        // Only block colliders stop the beam and fluids are ignored. The shortened end also bounds
        // the target search.
        HitResult blockHit = sl.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, shooter));
        Vec3 maxEnd = blockHit.m_6662_() == HitResult.Type.BLOCK ? blockHit.m_82450_() : end;
        double beamLen = start.m_82554_(maxEnd);

        spawnBeamParticles(sl, start, dir, beamLen);

        // The axis-aligned box around the segment, grown by the beam radius, is a coarse
        // prefilter. The exact distance check follows below.
        AABB beamBox = new AABB(
                Math.min(start.f_82479_, maxEnd.f_82479_),
                Math.min(start.f_82480_, maxEnd.f_82480_),
                Math.min(start.f_82481_, maxEnd.f_82481_),
                Math.max(start.f_82479_, maxEnd.f_82479_),
                Math.max(start.f_82480_, maxEnd.f_82480_),
                Math.max(start.f_82481_, maxEnd.f_82481_)
        ).m_82400_(BEAM_RADIUS);

        List<Entity> targets = sl.m_6249_(shooter, beamBox, e -> e instanceof LivingEntity && e.m_6084_() && e != shooter);
        for (Entity e : targets) {
            LivingEntity le = (LivingEntity) e;
            // Distance is measured from the centre of the target's bounding box, so only that
            // centre must lie within 2.2 blocks of the segment.
            double dist = distanceToSegment(le.m_20191_().m_82399_(), start, maxEnd);
            if (dist > BEAM_RADIUS) continue;
            float hp = le.m_21223_();
            float maxHp = le.m_21233_();
            // Targets at or below 35% of max health take 9999 damage directly. For a 100 HP
            // target, 35 HP is executed and 36 HP takes the scaled damage. Targets are handled per
            // beam, so an entity caught by several beams is processed once per beam.
            if (maxHp > 0.0F && hp <= maxHp * 0.35F) {
                le.m_6469_(sl.m_269111_().m_269333_(shooter), 9999.0F);
            } else {
                JJKURDamageHelper.dealDamage(le, sl.m_269111_().m_269333_(shooter), damage, shooter, ABILITY_ID);
            }
            // Removes the target's cursed technique effect before applying the stun.
            le.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
            applyStun(le, STUN_TICKS);
        }
    }

    /**
     * Places particles every 0.6 blocks along the beam, plus one particle at the start. A 75-block
     * beam gives about 126 points, each with 10 yellow dust and 3 other particles.
     */
    private static void spawnBeamParticles(ServerLevel sl, Vec3 start, Vec3 dir, double length) {
        DustParticleOptions yellow = new DustParticleOptions(new Vector3f(1.0F, 1.0F, 0.35F), 1.8F);
        sl.m_8767_(ParticleTypes.f_123747_, start.f_82479_, start.f_82480_, start.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
        double step = 0.6;
        for (double d = 0.0; d <= length; d += step) {
            Vec3 p = start.m_82549_(dir.m_82490_(d));
            sl.m_8767_(yellow, p.f_82479_, p.f_82480_, p.f_82481_, 10, 0.6, 0.6, 0.6, 0.02);
            sl.m_8767_(ParticleTypes.f_123810_, p.f_82479_, p.f_82480_, p.f_82481_, 3, 0.25, 0.25, 0.25, 0.01);
        }
    }

    /**
     * Projects p onto segment a-b with t clamped to 0..1. For a=(0,0,0), b=(10,0,0) and
     * p=(12,3,0), t clamps to 1 and the result is about 3.61. A near-zero-length segment returns
     * the distance to a.
     */
    private static double distanceToSegment(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.m_82546_(a);
        double abLen2 = ab.m_82556_();
        if (abLen2 <= 1.0E-6) return p.m_82554_(a);
        double t = Mth.m_14008_(p.m_82546_(a).m_82526_(ab) / abLen2, 0.0, 1.0);
        Vec3 proj = a.m_82549_(ab.m_82490_(t));
        return p.m_82554_(proj);
    }

    /**
     * Rotates around the vertical axis in the x-z plane, keeps y and renormalizes. Angles under
     * 0.001 degrees return the input unchanged.
     */
    private static Vec3 rotateYaw(Vec3 dir, float degrees) {
        if (Math.abs(degrees) < 0.001F) return dir;
        float rad = (float) Math.toRadians(degrees);
        double cos = Math.cos(rad);
        double sin = Math.sin(rad);
        double x = dir.f_82479_ * cos - dir.f_82481_ * sin;
        double z = dir.f_82479_ * sin + dir.f_82481_ * cos;
        return new Vec3(x, dir.f_82480_, z).m_82541_();
    }
}
