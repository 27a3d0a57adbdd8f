/*
 * Runs a charged leaping slam on the server side. It clamps the charge, scales damage by any
 * STAR_RAGE amplifier, picks the nearest valid target ahead as the slam point, pays the cost, and
 * lifts the caster 4.5 blocks above that point. Queued server work then holds nearby victims and
 * the caster on ticks 2 to 4, dives the caster on tick 5, and on tick 9 sets it on the point and
 * calls doImpact. The slam point, charge and multiplier are fixed at cast time and shared by every
 * queued step. doImpact hits an inner and an outer band of targets, then adds visuals, a shockwave
 * and a rift depending on Star Rage and a stored overload end tick.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.entity.SpaceRissEntity;
import com.fensafen.jujutsucraftaddon.entity.TsukumoShockwaveEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModSounds;
import com.fensafen.jujutsucraftaddon.network.ExtensionAnimPlayPacket;
import com.fensafen.jujutsucraftaddon.util.AwakeningTargetFilter;
import com.fensafen.jujutsucraftaddon.util.TechniqueVectorHelper;
import com.fensafen.jujutsucraftaddon.util.TsukumoExtensionTechniqueHelper;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class TsukumoInfiniteMassProcedure {

    /**
     * Uncharged entry point using a fixed ratio of 0.40, which gives a physical cost argument of
     * 120 and a damage factor of 0.73.
     */
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        executeCharged(world, x, y, z, entity, 0.40D);
    }

    public static void executeCharged(LevelAccessor world, double x, double y, double z, Entity entity, double chargeRatio) {
        // Returns at once unless the entity is a LivingEntity, the world is a Level and m_5776_ is
        // false, so none of the resets below happen in that case.
        if (!(entity instanceof LivingEntity caster) || !(world instanceof Level level) || level.m_5776_()) return;
        // Keeps the charge in 0.25 to 1.0, e.g. 0.1 becomes 0.25 and 1.5 becomes 1.0.
        chargeRatio = Math.max(0.25D, Math.min(1.0D, chargeRatio));
        MobEffectInstance srEffect = caster.m_21124_(JujutsucraftModMobEffects.STAR_RAGE.get());
        // Each STAR_RAGE level adds 0.08, capped at 2.0: amplifier 0 gives 1.08, amplifier 4 gives
        // 1.40, and amplifier 12 would give 2.04 but is capped at 2.0. Without the effect the
        // value is exactly 1.0.
        double srMult = (srEffect != null) ? Math.min(2.0D, 1.0D + (srEffect.m_19564_() + 1) * 0.08D) : 1.0D;
        // The skill flag and the cursed technique effect are reset before the cost check. They
        // stay reset even when tryPhysicalAttack refuses and the method returns.
        entity.getPersistentData().m_128347_("skill", 0.0D);
        caster.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());

        Vec3 look = TechniqueVectorHelper.forward(caster);
        // A near-zero forward vector falls back to +Z so the dot product in the lock filter always
        // compares against a unit vector.
        Vec3 lookN = (look.m_82556_() < 1.0E-6D) ? new Vec3(0, 0, 1) : look.m_82541_();
        Vec3 eye = caster.m_146892_();
        // Candidates lie within 18 blocks of the eye and are alive, and the direction to their
        // mid-height has a dot product above 0.25 with the look (about 75 degrees off-axis).
        // Player casters also pass through AwakeningTargetFilter, while other casters skip it.
        var lockList = level.m_6443_(LivingEntity.class,
                new AABB(eye, eye).m_82400_(18.0),
                t -> t != caster
                        && t.m_6084_()
                        && t.m_20182_().m_82520_(0, t.m_20206_() * 0.5, 0).m_82546_(eye).m_82541_().m_82526_(lookN) > 0.25
                        && (!(entity instanceof Player p) || AwakeningTargetFilter.isValidEnemyTarget(p, t)));
        // The lock is the candidate with the smallest m_20280_ value against the caster, or null
        // when the list is empty.
        LivingEntity locked = lockList.stream().min(Comparator.comparingDouble(t -> t.m_20280_(caster))).orElse(null);
        Vec3 lookFlat = new Vec3(lookN.f_82479_, 0.0D, lookN.f_82481_);
        // Looking straight up or down leaves no horizontal part, so the flat direction also falls
        // back to +Z.
        lookFlat = (lookFlat.m_82556_() < 1.0E-6D) ? new Vec3(0, 0, 1) : lookFlat.m_82541_();
        // With no lock, the slam lands 8 blocks ahead along the flat look at the caster's own
        // height.
        Vec3 slamPoint = (locked != null) ? locked.m_20182_() : caster.m_20182_().m_82549_(lookFlat.m_82490_(8.0D));
        // The cost is checked only after the slam point is chosen, and a refusal ends the method.
        // The physical amount is 100 + round(50 × charge): 0.25 gives 113, 0.40 gives 120 and 1.0
        // gives 150.
        if (!TsukumoExtensionTechniqueHelper.tryPhysicalAttack(world, caster,
                100 + (int)Math.round(50.0D * chargeRatio),
                TsukumoExtensionTechniqueHelper.chargedCeCost(800.0D, chargeRatio),
                "Infinite Mass Slam")) return;
        // Four short self-effects lasting 12 to 24 ticks are applied only once the cost has been
        // paid.
        caster.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 24, 2, false, false));
        caster.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 12, 1, false, false));
        caster.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 14, 1, false, false));
        caster.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 20, 0, false, false));

        level.m_6263_(null, x, y, z, SoundEvents.f_11859_, SoundSource.PLAYERS, 0.7F, 0.6F);
        level.m_6263_(null, x, y, z, SoundEvents.f_12317_, SoundSource.PLAYERS, 1.0F, 0.8F);
        if (level instanceof ServerLevel sl) sl.m_8767_(ParticleTypes.f_123789_, x, y + 1, z, 30, 0.3, 0.6, 0.3, 0.4);

        // The caster is placed 4.5 blocks above the slam point, which matches the top of the
        // particle column drawn on tick 5.
        double aboveY = slamPoint.f_82480_ + 4.5D;
        if (level instanceof ServerLevel sl) sl.m_8767_(ParticleTypes.f_123789_, slamPoint.f_82479_, aboveY, slamPoint.f_82481_, 30, 0.3, 0.6, 0.3, 0.4);
        teleportCaster(caster, slamPoint.f_82479_, aboveY, slamPoint.f_82481_);
        // Velocity and f_19789_ are cleared right after the teleport so the caster starts the hang
        // from rest.
        caster.m_20334_(0, 0, 0);
        caster.f_19789_ = 0.0F;
        // closure-local snapshots: server-work closures below only capture final/effectively-final symbols safely.
        LivingEntity casterF = caster;
        Level levelF = level;
        Entity entityF = entity;
        double chargeF = chargeRatio;
        double srMultF = srMult;

        // Schedules three identical hold steps on ticks 2, 3 and 4, each of which stops if the
        // caster is no longer alive.
        for (int ht = 2; ht <= 4; ht++) {
            JujutsucraftaddonMod.queueServerWork(ht, () -> {
                if (!casterF.m_6084_()) return;
                if (levelF instanceof ServerLevel sl) {
                    sl.m_8767_(ParticleTypes.f_123762_, slamPoint.f_82479_, slamPoint.f_82480_ + 1, slamPoint.f_82481_, 8, 0.5, 0.6, 0.5, 0.01);
                    sl.m_8767_(ParticleTypes.f_123760_, slamPoint.f_82479_, slamPoint.f_82480_ + 1, slamPoint.f_82481_, 8, 0.5, 0.7, 0.5, 0.02);
                }
                for (LivingEntity v : levelF.m_6443_(LivingEntity.class, new AABB(slamPoint, slamPoint).m_82400_(3.0),
                        t -> t != casterF && t.m_6084_() && (!(entityF instanceof Player p) || AwakeningTargetFilter.isValidEnemyTarget(p, t)))) {
                    // Victims within 3 blocks of the point keep 30% of their horizontal speed and
                    // are pushed down at 0.3.
                    v.m_20334_(v.m_20184_().f_82479_ * 0.3, -0.3, v.m_20184_().f_82481_ * 0.3);
                    v.f_19864_ = true;
                }
                // The caster's downward speed is capped at 0.04 per step, so it hangs near aboveY
                // until the dive.
                casterF.m_20334_(casterF.m_20184_().f_82479_,
                        Math.max(casterF.m_20184_().f_82480_, -0.04), casterF.m_20184_().f_82481_);
                casterF.f_19789_ = 0.0F;
            });
        }

        // On tick 5 the caster dives straight down at 1.6, and the slam animation and sound start.
        JujutsucraftaddonMod.queueServerWork(5, () -> {
            if (!casterF.m_6084_()) return;
            playPlayerAnim(casterF, "tsukumo_ims_slam");
            casterF.m_20334_(0, -1.6, 0);
            casterF.f_19864_ = true;
            levelF.m_6263_(null, casterF.m_20185_(), casterF.m_20186_(), casterF.m_20189_(),
                    SoundEvents.f_12316_, SoundSource.PLAYERS, 1.2F, 0.6F);
            if (levelF instanceof ServerLevel sl) {
                // Six samples at 0.9 spacing draw a column from the point up to 4.5 blocks,
                // tracing the dive path.
                for (int ty = 0; ty <= 5; ty++) {
                    sl.m_8767_(ParticleTypes.f_123796_,
                            slamPoint.f_82479_, slamPoint.f_82480_ + ty * 0.9, slamPoint.f_82481_, 2, 0.12, 0.1, 0.12, 0.01);
                }
            }
        });

        // Four ticks after the dive, the caster is put exactly on the point whatever the dive
        // reached, its motion is cleared, and the impact runs at the cast-time slam point even if
        // the locked target has moved.
        JujutsucraftaddonMod.queueServerWork(9, () -> {
            if (!casterF.m_6084_()) return;
            teleportCaster(casterF, slamPoint.f_82479_, slamPoint.f_82480_, slamPoint.f_82481_);
            casterF.m_20334_(0, 0, 0);
            casterF.f_19789_ = 0.0F;
            playPlayerAnim(casterF, "tsukumo_ims_land");
            doImpact(levelF, casterF, entityF, slamPoint, chargeF, srMultF);
        });
    }

    /**
     * A ServerPlayer moves through its f_8906_ connection with its current yaw and pitch kept; any
     * other living entity uses m_6021_.
     */
    private static void teleportCaster(LivingEntity c, double tx, double ty, double tz) {
        if (c instanceof ServerPlayer sp) {
            sp.f_8906_.m_9774_(tx, ty, tz, sp.m_146908_(), sp.m_146909_());
        } else {
            c.m_6021_(tx, ty, tz);
        }
    }

    /**
     * Only ServerPlayer casters get the animation packet, so other casters slam with no animation.
     */
    private static void playPlayerAnim(LivingEntity c, String animName) {
        if (c instanceof ServerPlayer sp) {
            ExtensionAnimPlayPacket.sendToTrackers(sp, animName);
        }
    }

    /**
     * Spawns the shockwave just above the impact, stores its scale under "WaveScale", and links an
     * owner only when the caster is a Player. Nothing happens outside a ServerLevel.
     */
    private static void spawnShockwave(Level level, LivingEntity caster, Vec3 impact, double scale) {
        if (level instanceof ServerLevel serverLevel) {
            Entity wave = ((EntityType) JujutsucraftaddonModEntities.TSUKUMO_SHOCKWAVE.get()).m_262496_(
                    serverLevel, BlockPos.m_274561_(impact.f_82479_, impact.f_82480_ + 0.05, impact.f_82481_), MobSpawnType.MOB_SUMMONED);
            if (wave != null) {
                wave.m_6034_(impact.f_82479_, impact.f_82480_ + 0.05, impact.f_82481_);
                wave.m_5616_(wave.m_146908_());
                wave.getPersistentData().m_128347_("WaveScale", scale);
                if (wave instanceof TsukumoShockwaveEntity tsWave && caster instanceof Player p) {
                    tsWave.setOwner(p);
                }
                // The wave is removed 30 ticks after spawning.
                JujutsucraftaddonMod.queueServerWork(30, wave::m_146870_);
            }
        }
    }

    /**
     * Spawns the rift at the impact and sets the caster as owner for any living caster; no removal
     * is scheduled here.
     */
    private static void spawnSpaceRiss(ServerLevel sl, LivingEntity caster, Vec3 impact) {
        Entity riss = ((EntityType) JujutsucraftaddonModEntities.SPACE_RISS.get())
                .m_262496_(sl, BlockPos.m_274561_(impact.f_82479_, impact.f_82480_, impact.f_82481_), MobSpawnType.MOB_SUMMONED);
        if (riss != null) {
            riss.m_6034_(impact.f_82479_, impact.f_82480_, impact.f_82481_);
            if (riss instanceof SpaceRissEntity rissEnt) {
                rissEnt.setOwner(caster);
            }
        }
    }

    /**
     * Applies the slam: two damage bands, then cracks, debris and the Star Rage and overload
     * extras. It is reached only from the tick-9 step with the cast-time values.
     */
    private static void doImpact(Level level, LivingEntity caster, Entity entity, Vec3 impact, double chargeRatio, double srMult) {
        long _olEnd = caster.getPersistentData().m_128454_("TsukumoOverloadEnd");
        if (_olEnd > level.m_46467_() + 7200L) _olEnd = 0L;

        // Base crush grows 200 per whole unit of srMult above 1: 1.0 gives 300, 1.08 gives 316 and
        // 2.0 gives 500.
        double fullCrush = 300.0D + 200.0D * (srMult - 1.0D);
        level.m_6263_(null, impact.f_82479_, impact.f_82480_, impact.f_82481_, JujutsucraftaddonModSounds.INFINITEMASS.get(), SoundSource.PLAYERS, 1.55F, 0.55F);
        level.m_6263_(null, impact.f_82479_, impact.f_82480_, impact.f_82481_, SoundEvents.f_11668_, SoundSource.PLAYERS, 0.8F, 0.7F);
        level.m_6263_(null, impact.f_82479_, impact.f_82480_, impact.f_82481_, SoundEvents.f_11913_, SoundSource.PLAYERS, 1.1F, 0.6F);

        // The inner band is ±6.5 blocks horizontally and ±3.2 vertically around the impact, and
        // unlike the lock filter it does not test whether targets are alive.
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class,
                new AABB(impact, impact).m_82377_(6.5D, 3.2D, 6.5D),
                candidate -> candidate != caster
                        && (!(entity instanceof Player p) || AwakeningTargetFilter.isValidEnemyTarget(p, candidate)));

        // Records inner-band hits so the wider sweep below skips them and no target is hit twice.
        Set<Integer> hitIds = new HashSet<>();
        for (LivingEntity target : targets) {
            hitIds.add(target.m_19879_());
            Vec3 pull = impact.m_82546_(target.m_20182_());
            // The 0.6 floor only affects the 2.5 comparison, and pull is still normalized from the
            // raw vector.
            double distance = Math.max(0.6D, pull.m_82553_());
            Vec3 pullDir = TechniqueVectorHelper.normalizeOrFallback(pull, new Vec3(0.0D, -1.0D, 0.0D));
            // Targets near the core take the full crush, the rest a reduced share.
            float damage = distance < 2.5D ? (float) (fullCrush * (0.55D + 0.45D * chargeRatio)) : (float) (fullCrush * 0.615D * (0.55D + 0.45D * chargeRatio));
            // At charge 0.40 and srMult 1.0, the line above gives 300 × 0.73 = 219 inside 2.5
            // blocks and 219 × 0.615 ≈ 134.7 outside. A game-change multiplier applies only when
            // it is positive and not 1, e.g. 1.5 turns 219 into 328.5.
            double _multInf1 = GameChangeManager.getDamageMult("tsukumo_charge");
            if (_multInf1 > 0.0D && _multInf1 != 1.0D) {
                damage = (float)(damage * _multInf1);
            }
            target.f_19802_ = 0;
            TsukumoExtensionTechniqueHelper.trueDamage(target, caster, damage);
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 48, 3, false, false));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 30, 0, false, false));
            // Targets are yanked toward the impact horizontally at 0.5 + 0.3 × charge and slammed
            // down at 1.2 + 0.8 × charge, which is 0.62 and 1.52 at charge 0.40.
            target.m_20334_(pullDir.f_82479_ * (0.5D + 0.3D * chargeRatio), -(1.2D + 0.8D * chargeRatio), pullDir.f_82481_ * (0.5D + 0.3D * chargeRatio));
            target.f_19864_ = true;
        }

        // Collateral sweep: enemies in the wider slam radius that were not crushed get a lighter hit.
        List<LivingEntity> slashZone = level.m_6443_(LivingEntity.class,
                new AABB(impact, impact).m_82377_(8.0D, 3.5D, 8.0D),
                candidate -> candidate != caster
                        && !hitIds.contains(candidate.m_19879_())
                        && (!(entity instanceof Player p) || AwakeningTargetFilter.isValidEnemyTarget(p, candidate)));
        // The sweep box of ±8 by ±3.5 contains the inner box, so only the hitIds check keeps inner
        // targets out.
        for (LivingEntity target : slashZone) {
            Vec3 toTarget = target.m_20182_().m_82546_(impact);
            double angle = Math.atan2(toTarget.f_82481_, toTarget.f_82479_);
            // Negating the cosine and sine of the outward angle gives a flat unit vector pointing
            // back toward the impact.
            Vec3 inward = new Vec3(-Math.cos(angle), 0.0D, -Math.sin(angle));
            // At charge 0.40 and srMult 1.0 this is 300 × 0.46 × 0.73 ≈ 100.7, before the same
            // game-change multiplier rule.
            float slashDmg = (float) (fullCrush * 0.46D * (0.55D + 0.45D * chargeRatio));
            double _multInf2 = GameChangeManager.getDamageMult("tsukumo_charge");
            if (_multInf2 > 0.0D && _multInf2 != 1.0D) {
                slashDmg = (float)(slashDmg * _multInf2);
            }
            target.f_19802_ = 0;
            TsukumoExtensionTechniqueHelper.trueDamage(target, caster, slashDmg);
            target.m_20334_(inward.f_82479_ * (0.8D + 0.5D * chargeRatio), -(0.7D + 0.5D * chargeRatio), inward.f_82481_ * (0.8D + 0.5D * chargeRatio));
            target.f_19864_ = true;
        }

        // Any STAR_RAGE effect with amplifier 0 or more gives srMult of at least 1.08, so this is
        // true whenever the effect was present at cast time.
        boolean starRage = srMult > 1.0D;
        long overloadEnd = caster.getPersistentData().m_128454_("TsukumoOverloadEnd");
        long nowGT = level.m_46467_();
        // An end tick more than 7200 ticks in the future is treated as 0, so overload counts only
        // for an end within that window that has not yet passed.
        if (overloadEnd > nowGT + 7200L) overloadEnd = 0L;
        boolean overload = nowGT < overloadEnd;

        if (level instanceof ServerLevel serverLevel) {
            // 1) Crack lines radiating out in 8 directions.
            BlockParticleOption riss = new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_152550_.m_49966_());
            // Each of the 8 rays samples radii 0.5, 0.95 and so on up to 6.8, which is 15 points
            // per ray and 120 emitter calls.
            for (int dir = 0; dir < 8; dir++) {
                double theta = (Math.PI * 2.0D * dir) / 8.0D;
                double ca = Math.cos(theta);
                double sa = Math.sin(theta);
                for (double r = 0.5D; r <= 7.0D; r += 0.45D) {
                    serverLevel.m_8767_(riss, impact.f_82479_ + ca * r, impact.f_82480_ + 0.1D, impact.f_82481_ + sa * r, 2, 0.05D, 0.0D, 0.05D, 0.0D);
                }
            }
            // 2) Debris erupting from the crater.
            BlockParticleOption brocken = new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50069_.m_49966_());
            // With a count of 0, the three offset arguments act as one particle's motion, so each
            // of the 40 shards flies with its own random velocity: horizontal within ±0.45 and
            // upward between 0.45 and 1.15.
            for (int b = 0; b < 40; b++) {
                double vx = (serverLevel.m_213780_().m_188500_() - 0.5D) * 0.9D;
                double vy = 0.45D + serverLevel.m_213780_().m_188500_() * 0.7D;
                double vz = (serverLevel.m_213780_().m_188500_() - 0.5D) * 0.9D;
                serverLevel.m_8767_(brocken, impact.f_82479_, impact.f_82480_ + 0.25D, impact.f_82481_, 0, vx, vy, vz, 1.0D);
            }
            serverLevel.m_8767_(ParticleTypes.f_123759_, impact.f_82479_, impact.f_82480_ + 0.2D, impact.f_82481_, 14, 0.7D, 0.1D, 0.7D, 0.06D);
            serverLevel.m_8767_(ParticleTypes.f_123777_, impact.f_82479_, impact.f_82480_ + 0.2D, impact.f_82481_, 6, 1.2D, 0.05D, 1.2D, 0.01D);

            // 2b) Star Rage or Overload: a shockwave entity plus an extra particle burst.
            if (starRage || overload) {
                // Overload takes precedence for the scale, giving 2.0; Star Rage alone gives 1.5.
                spawnShockwave(level, caster, impact, overload ? 2.0D : 1.5D);
                // Scatters 36 single particles within ±3.5 blocks of the impact.
                for (int s = 0; s < 36; s++) {
                    double sx = (serverLevel.m_213780_().m_188500_() - 0.5D) * 7.0D;
                    double sz = (serverLevel.m_213780_().m_188500_() - 0.5D) * 7.0D;
                    serverLevel.m_8767_(ParticleTypes.f_123810_,
                            impact.f_82479_ + sx, impact.f_82480_ + 0.4D, impact.f_82481_ + sz, 1, 0.0D, 0.18D, 0.0D, 0.04D);
                }
                serverLevel.m_8767_(ParticleTypes.f_123747_, impact.f_82479_, impact.f_82480_ + 1.0D, impact.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
                serverLevel.m_8767_(ParticleTypes.f_175827_, impact.f_82479_, impact.f_82480_ + 1.0D, impact.f_82481_, 30, 1.2D, 0.9D, 1.2D, 0.02D);
                serverLevel.m_8767_(ParticleTypes.f_123810_, impact.f_82479_, impact.f_82480_ + 1.2D, impact.f_82481_, 20, 0.3D, 0.5D, 0.3D, 0.12D);
            }

            // 3) Overload: a space rift over the crater.
            if (overload) {
                // Only overload spawns the rift, and it can happen together with the Star Rage
                // shockwave above.
                spawnSpaceRiss(serverLevel, caster, impact);
                // Burst at the rift point and a ring of block shards flying outward.
                serverLevel.m_8767_(ParticleTypes.f_123747_, impact.f_82479_, impact.f_82480_ + 1.6D, impact.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
                serverLevel.m_8767_(ParticleTypes.f_123810_, impact.f_82479_, impact.f_82480_ + 1.6D, impact.f_82481_, 45, 0.5D, 0.9D, 0.5D, 0.28D);
                BlockParticleOption splitter = new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_152490_.m_49966_());
                // 30 shards start on a 0.5-block ring and, with count 0, each moves outward at
                // 0.55 along its own angle and up at 0.7.
                for (int s = 0; s < 30; s++) {
                    double sa2 = (Math.PI * 2.0D * s) / 30.0D;
                    serverLevel.m_8767_(splitter, impact.f_82479_ + Math.cos(sa2) * 0.5D, impact.f_82480_ + 0.5D, impact.f_82481_ + Math.sin(sa2) * 0.5D,
                            0, Math.cos(sa2) * 0.55D, 0.7D, Math.sin(sa2) * 0.55D, 1.0D);
                }
                serverLevel.m_8767_(ParticleTypes.f_123789_, impact.f_82479_, impact.f_82480_ + 1.0D, impact.f_82481_, 50, 1.2D, 1.0D, 1.2D, 0.5D);
                serverLevel.m_6263_(null, impact.f_82479_, impact.f_82480_, impact.f_82481_, SoundEvents.f_12090_, SoundSource.PLAYERS, 1.6F, 0.6F);
            }
        }
    }
}
