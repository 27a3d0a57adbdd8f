/*
 * Runs a timed gravity skill on the server. The charge ratio, the Star Rage amplifier and a stored
 * overload deadline set its range, radius, damage and visuals. A raycast from the eye picks a
 * column, and the center snaps to that column's surface height. Once the helper accepts the cast,
 * the rest is queued with queueServerWork as tick-delayed lambdas that share final copies of the
 * center, radius, charge and multiplier. These are eighteen pull pulses at ticks 2 to 36, the
 * implosion at tick 42 and, under overload, an aftershock at tick 56, while a summoned black hole
 * entity follows the same timeline. Each pass re-queries living entities in a box around the
 * center, skipping the caster and, for player casters, targets the awakening filter rejects.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.entity.Blackhole3dEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.util.AwakeningTargetFilter;
import com.fensafen.jujutsucraftaddon.util.JJKURAnimHelper;
import com.fensafen.jujutsucraftaddon.util.TsukumoExtensionTechniqueHelper;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Gravitational Collapse.
 *
 * <p>Summons a black hole at the targeted ground point, pulls nearby enemies toward a focal
 * point above it, then implodes for true damage and a small crater.</p>
 *
 * <p>With {@link net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects#STAR_RAGE} active the
 * damage scales and the pull radius grows; {@code Tsukumo Overload} extends the cast range,
 * widens the pull, lifts the focal point higher and adds an aftershock.</p>
 */
public class TsukumoGravitationalCollapseProcedure {

    /**
     * Casts with the default charge ratio.
     */
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        // 0.45 is the ratio used when no charge is supplied; with the formulas below it gives a
        // pull radius of 10.8 and an implosion radius of 8.9.
        executeCharged(world, x, y, z, entity, 0.45);
    }

    public static void executeCharged(LevelAccessor world, double x, double y, double z, Entity entity, double chargeRatio) {
        // Stops before any state change when the entity is not living, the world is not a Level,
        // or the call runs on the client side.
        if (!(entity instanceof LivingEntity caster) || !(world instanceof Level level) || level.m_5776_())
            return;
        // Clamps into 0.25 to 1.0, so 0.1 becomes 0.25 and 1.5 becomes 1.0; every later formula
        // relies on this range.
        chargeRatio = Math.max(0.25, Math.min(1.0, chargeRatio));

        // Star Rage: each amplifier adds 8%, capped at double.
        MobEffectInstance srEffect = caster.m_21124_(net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects.STAR_RAGE.get());
        // The amplifier is zero-based, so amplifier 0 gives 1.08 and amplifier 4 gives 1.40. From
        // amplifier 12 on (1 + 13 × 0.08 = 2.04) the 2.0 cap applies.
        double srMult = srEffect != null ? Math.min(2.0, 1.0 + (srEffect.m_19564_() + 1) * 0.08) : 1.0;
        // A game-time tick stored on the caster; a missing key reads as 0, which leaves overload
        // inactive.
        long overloadEnd = caster.getPersistentData().m_128454_("TsukumoOverloadEnd");
        long nowGT = level.m_46467_();
        // 20 × 60 × 6 = 7200 ticks. A deadline more than that far past the current game time is
        // discarded and counts as no overload.
        if (overloadEnd > nowGT + 20L * 60L * 6L)
            overloadEnd = 0L;
        boolean overloadActive = nowGT < overloadEnd;
        // Height of the pull target and the black hole above the ground center: 3.6 under
        // overload, otherwise 1.4.
        double focalLift = overloadActive ? 3.6 : 1.4;

        entity.getPersistentData().m_128347_("skill", 0.0);
        caster.m_21195_(net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());

        // Targeting: raycast from the eye; range grows under Tsukumo Overload.
        net.minecraft.world.phys.Vec3 _eye = caster.m_20299_(1.0F);
        net.minecraft.world.phys.Vec3 _look = caster.m_20252_(1.0F);
        // The ray end is eye + look × range, so overload reaches 60 blocks instead of 42.
        double _castRange = overloadActive ? 60.0 : 42.0;
        net.minecraft.world.phys.Vec3 _end = _eye.m_82520_(_look.f_82479_ * _castRange, _look.f_82480_ * _castRange,
                _look.f_82481_ * _castRange);
        net.minecraft.world.phys.BlockHitResult _hit = level
                .m_45547_(new net.minecraft.world.level.ClipContext(_eye, _end, net.minecraft.world.level.ClipContext.Block.OUTLINE,
                        net.minecraft.world.level.ClipContext.Fluid.NONE, caster));
        double cx = _hit.m_82450_().f_82479_;
        double cz = _hit.m_82450_().f_82481_;
        double groundY = _hit.m_82450_().f_82480_;
        if (level instanceof ServerLevel) {
            // Only X and Z of the hit are kept. Y becomes the heightmap surface of that column, so
            // a hit on a wall or under an overhang still centers the collapse on the top of the
            // column.
            BlockPos surfacePos = ((ServerLevel) level).m_5452_(Heightmap.Types.WORLD_SURFACE, BlockPos.m_274561_(Math.floor(cx), 0, Math.floor(cz)));
            groundY = surfacePos.m_123342_();
        }
        Vec3 center = new Vec3(cx, groundY, cz);

        // Nothing after this point runs if the cast is refused: no caster buffs, animation, black
        // hole, pull or damage. The skill reset and the CURSED_TECHNIQUE removal above still
        // apply. The first number grows with charge, for example 240 at 0.25, 256 at 0.45 and 300
        // at 1.0.
        if (!TsukumoExtensionTechniqueHelper.tryAbilityCast(world, caster, 220 + (int) Math.round(80.0 * chargeRatio),
                TsukumoExtensionTechniqueHelper.chargedCeCost(600.0, chargeRatio), "Gravitational Collapse"))
            return;
        // These three short self effects (40, 40 and 12 ticks, no visible particles) come only
        // after the cast is accepted.
        caster.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 40, 1, false, false));
        caster.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 40, 0, false, false));
        caster.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 12, 0, false, false));

        // Cast animation, also sent to clients tracking the caster.
        JJKURAnimHelper.playAnimation(world, caster, -4.0);
        // Only server players have trackers to notify, so other casters get just the helper
        // animation above.
        if (caster instanceof net.minecraft.server.level.ServerPlayer _spGC)
            com.fensafen.jujutsucraftaddon.network.ExtensionAnimPlayPacket.sendToTrackers(_spGC, "tsukumo_gravitational");

        final int PULL_BEATS = 18;       // pull pulses, two ticks apart
        final int IMPLOSION_TICK = 42;   // delay in ticks before the implosion

        // Black hole entity above the collapse point: state 1 at tick 14, state 2 at the
        // implosion, removed at tick 56.
        if (level instanceof ServerLevel _slGF) {
            // The spawn uses a block-aligned position, and the entity is then moved to the exact
            // focal point plus 0.4. A null result skips the entity and its timeline, but the pull
            // and damage still run.
            Blackhole3dEntity _bh = JujutsucraftaddonModEntities.BLACKHOLE_3D.get()
                    .m_262496_(_slGF, BlockPos.m_274561_(center.f_82479_, center.f_82480_ + 1.5, center.f_82481_), MobSpawnType.MOB_SUMMONED);
            if (_bh != null) {
                _bh.m_6034_(center.f_82479_, center.f_82480_ + focalLift + 0.4, center.f_82481_);
                _bh.setRenderScale(overloadActive ? 5.5f : 3.0f);
                // Both state changes first check that the entity is still alive, since it may be
                // gone before the queued work runs. The removal at tick 56 has no such check.
                com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod.queueServerWork(14, () -> { if (_bh.m_6084_()) _bh.setState(1); });
                com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod.queueServerWork(IMPLOSION_TICK, () -> { if (_bh.m_6084_()) _bh.setState(2); });
                com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod.queueServerWork(56, _bh::m_146870_);
            }
        }

        // chargeRatio and groundY are reassigned above, so the lambdas need these final copies;
        // every scheduled pass reads them and the center vector.
        final double chargeF = chargeRatio;
        final double srF = srMult;
        final double groundYF = groundY;
        // At charge 0.45 the radius is 10.8, or 22.8 under overload, or 12.8 with Star Rage and no
        // overload. At charge 1.0 the same cases give 13, 25 and 15. Overload takes precedence, so
        // the Star Rage bonus never stacks on it.
        final double pullRadius = 9.0 + 4.0 * chargeRatio + (overloadActive ? 12.0 : (srMult > 1.0 ? 2.0 : 0.0));
        final LivingEntity casterF = caster;
        final Level levelF = level;
        final Entity entityF = entity;

        // Instant visuals at the center, plus a ring marking the pull radius shown only to the caster.
        if (level instanceof ServerLevel _slStar) {
            _slStar.m_8767_(ParticleTypes.f_123747_, center.f_82479_, center.f_82480_ + 1.2,
                    center.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
            _slStar.m_8767_(ParticleTypes.f_123810_, center.f_82479_, center.f_82480_ + 1.2,
                    center.f_82481_, 45, 1.4, 0.9, 1.4, 0.06);
            _slStar.m_8767_(ParticleTypes.f_175827_, center.f_82479_, center.f_82480_ + 1.2,
                    center.f_82481_, 24, 0.8, 0.6, 0.8, 0.02);
            if (caster instanceof ServerPlayer _casterSp) {
                // Forty-eight points 7.5 degrees apart, at exactly pullRadius and just above
                // ground height.
                for (int _i = 0; _i < 48; _i++) {
                    double _a = 2 * Math.PI * _i / 48.0;
                    _slStar.m_8624_(_casterSp, ParticleTypes.f_123810_, false,
                            center.f_82479_ + Math.cos(_a) * pullRadius, center.f_82480_ + 0.15,
                            center.f_82481_ + Math.sin(_a) * pullRadius, 1, 0.0, 0.0, 0.0, 0.0);
                }
            }
        }

        // PHASE 1 — Pull: every two ticks, drag targets toward the focal point lifted focalLift
        // above the center, and draw a shrinking ring of particles.
        for (int b = 1; b <= PULL_BEATS; b++) {
            final int beat = b;
            // Beat b fires at tick 2b, so pulses land on ticks 2 to 36, six ticks before the
            // implosion at 42.
            com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod.queueServerWork(beat * 2, () -> {
                if (!(levelF instanceof ServerLevel sl))
                    return;
                // Beat 1 gives 0.28 + 0.42/18 ≈ 0.303, and beat 18 gives 0.70.
                double ramp = 0.28 + 0.42 * (beat / (double) PULL_BEATS); // pull strength grows with each pulse
                // The query is a box of ±pullRadius horizontally and ±6 vertically, not a circle.
                // Targets in the box corners still qualify and simply get the minimum distance
                // factor below. entityF and casterF are the same object, so the filter runs only
                // for player casters.
                List<LivingEntity> sucked = levelF.m_6443_(LivingEntity.class, new AABB(center, center).m_82377_(pullRadius, 6.0, pullRadius),
                        t -> t != casterF && t.m_6084_() && (!(entityF instanceof Player p) || AwakeningTargetFilter.isValidEnemyTarget(p, t)));
                for (LivingEntity v : sucked) {
                    // The target is measured from its feet position to the point focalLift above
                    // the ground center.
                    Vec3 toC = center.m_82520_(0, focalLift, 0).m_82546_(v.m_20182_()); // toward the lifted focal point
                    double d = toC.m_82553_();
                    // Targets within 0.6 of the focal point keep their motion and are not pushed,
                    // but they still get the effects below.
                    if (d > 0.6) {
                        // The factor is 1.0 at or beyond pullRadius and 2.3 at the focal point.
                        // For example, with radius 10.8 and d = 5.4 it is 1.65, which at beat 18
                        // (ramp 0.70) gives a speed of about 1.155 along the direction.
                        double pullScale = ramp * (1.0 + 1.3 * (pullRadius - Math.min(d, pullRadius)) / pullRadius);
                        Vec3 pull = toC.m_82541_().m_82490_(pullScale);
                        // Damp current motion heavily, then add the pull plus a small upward lift.
                        v.m_20256_(v.m_20184_().m_82490_(0.18).m_82520_(pull.f_82479_, pull.f_82480_ * 0.85 + (overloadActive ? 0.15 : 0.05), pull.f_82481_));
                        // Flags the entity so the new velocity reaches clients, and clears fall
                        // distance so the drag is not counted as falling.
                        v.f_19864_ = true;
                        v.f_19789_ = 0.0F;
                    }
                    // Every pulse reapplies these 12 to 14 tick effects, so they last through the
                    // pull and run out shortly after the last pulse at tick 36.
                    v.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 12, 3, false, false));
                    v.m_7292_(new MobEffectInstance(MobEffects.f_19599_, 12, 2, false, false));
                    v.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 14, 0, false, false));
                }
                // Compressing ring of shards.
                double prog = beat / (double) PULL_BEATS;
                double spin = beat * 0.55; // rotating capture field
                // Shrinks from about 0.97 × pullRadius at beat 1 to 0.45 × pullRadius at beat 18;
                // with radius 10.8 it ends at 4.86.
                double ringR = pullRadius * (1.0 - 0.55 * prog);
                for (int arm = 0; arm < 3; arm++) {
                    double aAng = spin + 2 * Math.PI * arm / 3.0;
                    for (int s = 0; s < 3; s++) {
                        // Each of the three arms has three points, at 1.0, 0.7 and 0.4 of ringR,
                        // each offset further in angle and drawn higher.
                        double r = ringR * (1.0 - s * 0.3);
                        double ax = aAng + s * 0.5;
                        double px = center.f_82479_ + Math.cos(ax) * r, pz = center.f_82481_ + Math.sin(ax) * r;
                        double py = center.f_82480_ + 0.9 + s * 0.35; // spiral arms drawn inward and upward
                        // With a count of 0, the three offsets act as the particle's motion scaled
                        // by the speed argument, so each point drifts toward the center.
                        sl.m_8767_(ParticleTypes.f_123789_, px, py, pz, 0,
                                (center.f_82479_ - px) * 0.12, (center.f_82480_ + 1.2 - py) * 0.08, (center.f_82481_ - pz) * 0.12, 0.7);
                    }
                }
                for (int i = 0; i < 14; i++) {
                    double ang = spin * 0.5 + 2 * Math.PI * i / 14;
                    sl.m_8767_(ParticleTypes.f_123760_, center.f_82479_ + Math.cos(ang) * ringR, center.f_82480_ + 0.8,
                            center.f_82481_ + Math.sin(ang) * ringR, 1, 0.0, 0.04, 0.0, 0.0);
                }
                // Every other pulse, block debris drawn in from the outer ring.
                if (beat % 2 == 0) {
                    // Four pieces start at 0.8 × pullRadius, on 9 of the 18 pulses, each thrown
                    // inward and slightly upward.
                    for (int d = 0; d < 4; d++) {
                        double dAng = spin + d * 1.7;
                        double dpx = center.f_82479_ + Math.cos(dAng) * pullRadius * 0.8;
                        double dpz = center.f_82481_ + Math.sin(dAng) * pullRadius * 0.8;
                        sl.m_8767_(new net.minecraft.core.particles.BlockParticleOption(
                                net.minecraft.core.particles.ParticleTypes.f_123794_,
                                Blocks.f_152550_.m_49966_()), dpx, center.f_82480_ + 0.2, dpz, 0,
                                (center.f_82479_ - dpx) * 0.16, 0.22, (center.f_82481_ - dpz) * 0.16, 1.0);
                    }
                }
                // Small particle burst above the center.
                sl.m_8767_(ParticleTypes.f_235898_, center.f_82479_, center.f_82480_ + 1.0, center.f_82481_,
                        2, 0.12, 0.22, 0.12, 0.01);
            });
        }

        // PHASE 2 — Implosion: true damage, slowness and weakness, a downward slam, and a small
        // crater when the game rule allows it.
        com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod.queueServerWork(IMPLOSION_TICK, () -> {
            if (!(levelF instanceof ServerLevel sl))
                return;
            // 8.9 at charge 0.45 and 10.0 at 1.0, with a vertical reach of ±5.
            double implRadius = 8.0 + 2.0 * chargeF;
            List<LivingEntity> hit = levelF.m_6443_(LivingEntity.class, new AABB(center, center).m_82377_(implRadius, 5.0, implRadius),
                    t -> t != casterF && t.m_6084_() && (!(entityF instanceof Player p) || AwakeningTargetFilter.isValidEnemyTarget(p, t)));
            for (LivingEntity v : hit) {
                // Distance is measured from the ground center, not the lifted focal point, and is
                // floored at 0.8.
                double d = Math.max(0.8, center.m_82546_(v.m_20182_()).m_82553_());
                // At charge 0.45 without Star Rage, targets closer than 4 take 143.75 and the rest
                // take 102.75. At charge 1.0 with a 2.0 multiplier, those become 370 and 266.
                float damage = d < 4.0 ? (float) ((110.0 + 75.0 * chargeF) * srF) : (float) ((78.0 + 55.0 * chargeF) * srF); // innermost takes the most
                // Only a positive value other than 1.0 changes damage; zero or negative values
                // leave it unchanged.
                double damageMult = GameChangeManager.getDamageMult("tsukumo_charge"); if (damageMult > 0.0 && damageMult != 1.0) damage = (float) (damage * damageMult);
                // Clears the hurt cooldown so a target hit recently still takes this hit.
                v.f_19802_ = 0;
                TsukumoExtensionTechniqueHelper.trueDamage(v, casterF, damage);
                // Each damaged target gets 44 ticks of amplifier-3 slowness and 36 ticks of
                // amplifier-1 weakness.
                v.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 44, 3, false, false));   // heavy slowness
                v.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 36, 1, false, false));   // weakness
                // Slam targets downward.
                v.m_20334_(0.0, -(2.4 + 1.6 * chargeF), 0.0);
                // This pushes the downward velocity just set (−3.12 at charge 0.45, no horizontal
                // motion) to clients, and the fall reset below keeps the drop from counting as
                // falling.
                v.f_19864_ = true;
                v.f_19789_ = 0.0F;
            }
            // Crater: breaks non-air blocks with hardness below 50 in a disc around the center.
            if (levelF.m_46469_().m_46207_(net.minecraft.world.level.GameRules.f_46132_)) {
                // Math.round rounds 0.5 up, so charge below 0.5 gives radius 3 and charge from 0.5
                // to 1.0 gives radius 4.
                int destroyRadius = 3 + (int) Math.round(1.0 * chargeF);
                for (int bx = -destroyRadius; bx <= destroyRadius; bx++)
                    for (int bz = -destroyRadius; bz <= destroyRadius; bz++) {
                        // Keeps a disc of columns: radius 3 keeps 29 of the 49 in the square.
                        if (bx * bx + bz * bz > destroyRadius * destroyRadius) continue;
                        // Four layers, from two below groundY to one above, so at most 116 blocks
                        // at radius 3.
                        for (int by = -2; by <= 1; by++) {
                            // groundYF already holds a whole number from the heightmap when the
                            // level is a server level, so the int cast does not shift it.
                            BlockPos bp = new BlockPos((int) Math.floor(center.f_82479_) + bx, (int) groundYF + by, (int) Math.floor(center.f_82481_) + bz);
                            BlockState bs = levelF.m_8055_(bp);
                            float destroySpeed = bs.m_60800_(levelF, bp);
                            // Skips air, blocks with negative hardness (unbreakable) and blocks of
                            // hardness 50 or more.
                            if (bs.m_60795_() || destroySpeed < 0.0F || destroySpeed >= 50.0F) continue;
                            com.fensafen.jujutsucraftaddon.util.JJKURWorldGuard.safeDestroyBlock(levelF, bp, true);
                        }
                    }
            }
            // Impact visuals.
            boolean _starRage = srF > 1.0;
            sl.m_8767_(ParticleTypes.f_123747_, center.f_82479_, center.f_82480_ + 0.85, center.f_82481_, 3, 0.20, 0.20, 0.20, 0.0);
            sl.m_8767_(ParticleTypes.f_123812_,
                    center.f_82479_, center.f_82480_ + 0.4, center.f_82481_,
                    4, 0.40, 0.20, 0.40, 0.0);
            sl.m_8767_(ParticleTypes.f_235902_, center.f_82479_, center.f_82480_ + 0.9, center.f_82481_, 1, 0, 0, 0, 0);
            sl.m_8767_(ParticleTypes.f_123755_, center.f_82479_, center.f_82480_ + 0.4, center.f_82481_, 34, 2.6, 0.4, 2.6, 0.04);
            // Four rings with radii 3.0, 5.8, 8.6 and 11.4, using 21, 40, 60 and 79 points, so the
            // spacing stays about one seventh of a block.
            for (int _w = 0; _w < 4; _w++) {
                double _wr = 3.0 + _w * 2.8;
                int _wp = (int) (_wr * 7.0);
                for (int _i = 0; _i < _wp; _i++) {
                    double _a = 2 * Math.PI * _i / _wp;
                    sl.m_8767_(ParticleTypes.f_123759_, center.f_82479_ + Math.cos(_a) * _wr, center.f_82480_ + 0.2,
                            center.f_82481_ + Math.sin(_a) * _wr, 1, 0.05, 0.02, 0.05, 0.01);
                }
            }
            // Twenty shards fly outward in a flat ring, with motion taken from the offsets because
            // the count is 0.
            for (int _b = 0; _b < 20; _b++) {
                double _ba = 2 * Math.PI * _b / 20.0;
                sl.m_8767_(ParticleTypes.f_123789_, center.f_82479_, center.f_82480_ + 0.5, center.f_82481_,
                        0, Math.cos(_ba) * 0.9, 0.25, Math.sin(_ba) * 0.9, 0.5);
            }
            // Overload impact: extra sound and a wider shard burst.
            if (overloadActive) {
                sl.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                        SoundEvents.f_12090_, SoundSource.PLAYERS, 1.6f, 0.7f);
                sl.m_8767_(ParticleTypes.f_123747_, center.f_82479_, center.f_82480_ + 1.0, center.f_82481_, 2, 0.0, 0.3, 0.0, 0.0);
                for (int _ob = 0; _ob < 40; _ob++) {
                    double _oa = 2 * Math.PI * _ob / 40.0;
                    sl.m_8767_(ParticleTypes.f_123789_, center.f_82479_, center.f_82480_ + 0.6, center.f_82481_,
                            0, Math.cos(_oa) * 1.4, 0.35, Math.sin(_oa) * 1.4, 0.8);
                }
            }
            // Star Rage: extra rings, scattered sparks and a light burst at the crater.
            if (_starRage) {
                // Star-particle ring shockwaves: three concentric ground rings around the crater.
                for (int _ring = 0; _ring < 3; _ring++) {
                    // Radii 3.5, 6.5 and 9.5 with 22, 30 and 38 points.
                    double _rr = 3.5 + _ring * 3.0;
                    int _pts = 22 + _ring * 8;
                    for (int _i = 0; _i < _pts; _i++) {
                        double _ang = 2 * Math.PI * _i / _pts;
                        sl.m_8767_(ParticleTypes.f_123799_,
                                center.f_82479_ + Math.cos(_ang) * _rr, center.f_82480_ + 0.25,
                                center.f_82481_ + Math.sin(_ang) * _rr, 1, 0.0, 0.02, 0.0, 0.01);
                    }
                }
                for (int _s = 0; _s < 30; _s++) {
                    // Random offsets within ±4.5 blocks on each axis around the center.
                    double _sx = (sl.m_213780_().m_188500_() - 0.5) * 9.0;
                    double _sz = (sl.m_213780_().m_188500_() - 0.5) * 9.0;
                    sl.m_8767_(ParticleTypes.f_123810_,
                            center.f_82479_ + _sx, center.f_82480_ + 0.4, center.f_82481_ + _sz,
                            1, 0.0, 0.2, 0.0, 0.05);
                }
                sl.m_8767_(ParticleTypes.f_175827_,
                        center.f_82479_, center.f_82480_ + 1.0, center.f_82481_,
                        24, 1.0, 0.8, 1.0, 0.02);
            }
        });

        // AFTERSHOCK (Overload): a second hit ~0.7s after the implosion — a second trueDamage
        // wave to anything still within range.
        if (overloadActive) {
            // Runs on tick 56, the same tick the black hole entity is removed.
            com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod.queueServerWork(56, () -> {
                if (!(levelF instanceof ServerLevel sl))
                    return;
                // The radius is 9.9 at charge 0.45, one block wider than the implosion, and there
                // is no distance tier.
                double aftRadius = 9.0 + 2.0 * chargeF;
                List<LivingEntity> hit2 = levelF.m_6443_(LivingEntity.class, new AABB(center, center).m_82377_(aftRadius, 5.0, aftRadius),
                        t -> t != casterF && t.m_6084_() && (!(entityF instanceof Player p) || AwakeningTargetFilter.isValidEnemyTarget(p, t)));
                for (LivingEntity v : hit2) {
                    // At charge 0.45 without Star Rage this gives 97.5 before the multiplier,
                    // which follows the same positive-and-not-1.0 rule.
                    float dmg2 = (float) ((75.0 + 50.0 * chargeF) * srF);
                    double damageMult2 = GameChangeManager.getDamageMult("tsukumo_charge"); if (damageMult2 > 0.0 && damageMult2 != 1.0) dmg2 = (float) (dmg2 * damageMult2);
                    v.f_19802_ = 0;
                    TsukumoExtensionTechniqueHelper.trueDamage(v, casterF, dmg2);
                    // A weaker slam than the implosion: −2.05 at charge 0.45 and −2.6 at 1.0.
                    v.m_20334_(0, -(1.6 + 1.0 * chargeF), 0);
                    v.f_19864_ = true;
                    v.f_19789_ = 0.0F;
                }
                sl.m_8767_(ParticleTypes.f_123747_, center.f_82479_, center.f_82480_ + 0.7, center.f_82481_,
                        1, 0.00, 0.00, 0.00, 0.0);
                sl.m_8767_(ParticleTypes.f_123812_,
                        center.f_82479_, center.f_82480_ + 0.3, center.f_82481_,
                        1, 0.10, 0.10, 0.10, 0.0);
                // Concentric ground rings — two waves around the aftershock.
                for (int _w = 0; _w < 2; _w++) {
                    // Two rings at radii 4 and 8 with 24 and 48 points.
                    double _wr = 4.0 + _w * 4.0;
                    int _wp = (int) (_wr * 6.0);
                    for (int _i = 0; _i < _wp; _i++) {
                        double _a = 2 * Math.PI * _i / _wp;
                        sl.m_8767_(ParticleTypes.f_123759_, center.f_82479_ + Math.cos(_a) * _wr,
                                center.f_82480_ + 0.2, center.f_82481_ + Math.sin(_a) * _wr, 1, 0.05, 0.02, 0.05, 0.01);
                    }
                }
                for (int _ob = 0; _ob < 28; _ob++) {
                    double _oa = 2 * Math.PI * _ob / 28.0;
                    sl.m_8767_(ParticleTypes.f_123789_, center.f_82479_, center.f_82480_ + 0.5, center.f_82481_,
                            0, Math.cos(_oa) * 1.1, 0.3, Math.sin(_oa) * 1.1, 0.6);
                }
                // The same sound as the overload implosion, played quieter and at a higher pitch.
                sl.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                        SoundEvents.f_12090_, SoundSource.PLAYERS, 1.2f, 0.9f);
            });
        }

    }
}
