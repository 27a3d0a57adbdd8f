/*
 * Drives one log of a wood barrage, first held beside its owner and then flown along a curve.
 * held() gives each log a slot index and a spawn time and adds it to the server level. While the
 * log is held, follow() grows it over a few ticks and keeps it at the slot's anchor. fire() builds
 * a four-point path from the log to the target and publishes the points and a duration through the
 * synced ARC tag, so clients can compute the same positions from world time. fly() advances along
 * the path in quarter-tick samples, stops at the first contact and shatters when time runs out.
 * Hits are handled between hits.begin and hits.end.
 */
package com.fensafen.jujutsucraftaddon.entity;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.util.WoodBarrageMath;
import com.fensafen.jujutsucraftaddon.util.WoodBarrageTechnique;
import com.fensafen.jujutsucraftaddon.util.WoodFragmentHits;
import com.fensafen.jujutsucraftaddon.util.WoodShootingMath;
import com.fensafen.jujutsucraftaddon.util.WoodTechnique;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class WoodBarrageEntity extends WoodShootingEntity {
    /**
     * Slot number. Even slots sit on one side and odd slots on the other, and each pair forms one
     * row further back and higher up.
     */
    private static final EntityDataAccessor<Integer> INDEX = SynchedEntityData.m_135353_(
            WoodBarrageEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<CompoundTag> ARC = SynchedEntityData.m_135353_(
            WoodBarrageEntity.class, EntityDataSerializers.f_135042_);
    /**
     * Hit bookkeeping. resolving is true only while a hit is being processed.
     */
    private final WoodFragmentHits hits = new WoodFragmentHits();
    private boolean resolving;
    private double rawDamage;
    private double fragmentBudget;
    private UUID struck;
    private double[][] points;
    private double[] lengths;
    private CompoundTag cached;
    private long born;
    private UUID barrageOwner;

    public WoodBarrageEntity(EntityType<? extends WoodBarrageEntity> type, Level level) { super(type, level); }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(INDEX, 0);
        this.f_19804_.m_135372_(ARC, new CompoundTag());
    }

    public int index() { return this.f_19804_.m_135370_(INDEX); }

    /**
     * The owner's level is cast to ServerLevel, so this must run on the server. The index, spawn
     * time and owner are set before the first follow, because follow and anchor read them.
     */
    public static WoodBarrageEntity held(LivingEntity player, int index, double charge) {
        WoodBarrageEntity log = new WoodBarrageEntity((EntityType)JujutsucraftaddonModEntities.WOOD_BARRAGE.get(), player.m_9236_());
        log.f_19804_.m_135381_(INDEX, index);
        log.born = player.m_9236_().m_46467_();
        log.setOwner(player);
        log.barrageOwner = player.m_20148_();
        log.getPersistentData().m_128359_("jjkur_gc_carrier_ability", "wood_shooting_barrage");
        log.follow(player, charge);
        ((ServerLevel)player.m_9236_()).m_7967_(log);
        return log;
    }

    @Override
    public void follow(LivingEntity player, double charge) {
        // grow ramps from 1/6 on the spawn tick up to 1.0 five ticks later, scaling the
        // charge-blended size so the log visibly grows in.
        double grow = Math.min(1.0, (double)(m_9236_().m_46467_() - born + 1L) / 6.0);
        appearance(charge, grow * WoodShootingMath.blend(WoodTechnique.value("wood.barrage.size_min"),
                WoodTechnique.value("wood.barrage.size_max"), charge), WoodShootingMath.blend(72.0, 360.0, charge));
        m_146884_(anchor(player, 1.0F, side()));
    }

    @Override
    public Vec3 anchor(Entity owner, float tick, double side) {
        // The horizontal look direction is used. When the look is nearly vertical, that vector is
        // tiny or zero, so the direction is rebuilt from the yaw.
        Vec3 forward = new Vec3(owner.m_20252_(tick).f_82479_, 0.0, owner.m_20252_(tick).f_82481_).m_82541_();
        if (forward.m_82556_() < 0.1) {
            forward = new Vec3(-Math.sin(Math.toRadians(owner.m_146908_())), 0.0, Math.cos(Math.toRadians(owner.m_146908_())));
        }
        Vec3 right = new Vec3(forward.f_82481_, 0.0, -forward.f_82479_);
        // Example: index 3 gives row 1 and sign +1. The log then sits 3.05 behind the eye, 2.7 to
        // the right and 2.55 up, while index 0 sits 2.2 back, 1.8 to the left and 2.0 up.
        int row = index() / 2;
        double sign = index() % 2 == 0 ? -1.0 : 1.0;
        return owner.m_20299_(tick).m_82546_(forward.m_82490_(2.2 + row * 0.85))
                .m_82549_(right.m_82490_(sign * (1.8 + row * 0.9))).m_82520_(0.0, 2.0 + row * 0.55, 0.0);
    }

    @Override
    protected boolean holdingValid(LivingEntity owner) {
        // Only a PlanksSteveEntity or a server player can keep holding the log. Any other owner
        // type makes the hold invalid.
        return owner instanceof PlanksSteveEntity steve ? steve.owns(this)
                : owner instanceof ServerPlayer player && WoodBarrageTechnique.owns(player, this);
    }

    /**
     * The owner UUID passed in must not be null. barrageOwner is only set by held().
     */
    public boolean ownedBy(UUID owner) { return owner.equals(barrageOwner); }

    public void fire(LivingEntity owner, Vec3 target, Vec3 right, double damage, double splinters) {
        this.rawDamage = damage;
        this.fragmentBudget = splinters;
        // Uses the same side sign as anchor, so each log's arc bows outward on the side it was
        // held.
        double sign = index() % 2 == 0 ? -1.0 : 1.0;
        double spread = WoodTechnique.value("wood.barrage.arc_width");
        Vec3 start = m_20182_();
        Vec3 direction = target.m_82546_(start);
        // The control points lie 25% and 72% of the way to the target, pushed sideways by the arc
        // width and raised by 3 and 2 blocks.
        Vec3 a = start.m_82549_(direction.m_82490_(0.25)).m_82549_(right.m_82490_(sign * spread)).m_82520_(0.0, 3.0, 0.0);
        Vec3 b = start.m_82549_(direction.m_82490_(0.72)).m_82549_(right.m_82490_(sign * spread)).m_82520_(0.0, 2.0, 0.0);
        this.points = new double[][]{array(start), array(a), array(b), array(target)};
        this.lengths = WoodBarrageMath.lengths(points);
        double speed = WoodTechnique.value("wood.barrage.speed");
        // Duration is the larger of the configured minimum and lengths[64] divided by speed. For
        // example, with 30 and 1.5 it is 20 ticks unless the minimum is higher.
        double duration = Math.max(WoodTechnique.value("wood.barrage.flight_min_ticks"), lengths[64] / speed);
        CompoundTag path = new CompoundTag();
        // Stored as keys P00 through P32, which readCurve reads back in the same order.
        for (int i = 0; i < 4; i++) for (int j = 0; j < 3; j++) path.m_128347_("P" + i + j, points[i][j]);
        path.m_128347_("Duration", duration);
        this.f_19804_.m_135381_(ARC, path);
        // The initial velocity points toward the first control point at barrage speed.
        launch(owner, charge(), damage, a.m_82546_(start).m_82541_().m_82490_(speed), false);
        this.getPersistentData().m_128379_("attack", false);
        this.getPersistentData().m_128347_("skill", 94806.0);
        this.getPersistentData().m_128347_("Range", Math.max(1.0F, side()));
        this.getPersistentData().m_128347_("knockback", 0.05);
        this.getPersistentData().m_128347_("BlockRange", side() * 0.6);
        this.getPersistentData().m_128347_("BlockDamage", 6.0 * WoodShootingMath.power(charge()));
        // Launch logging is enabled only when the JVM system property jjkur.wood.barrage is true.
        if (Boolean.getBoolean("jjkur.wood.barrage")) {
            JujutsucraftaddonMod.LOGGER.info("W02 LAUNCH id={} index={} time={} duration={} raw={} fragments={} from={} target={}",
                    m_19879_(), index(), launchTime(), duration, damage, splinters, start, target);
        }
    }

    private static double[] array(Vec3 p) { return new double[]{p.f_82479_, p.f_82480_, p.f_82481_}; }

    private void readCurve() {
        CompoundTag path = f_19804_.m_135370_(ARC);
        // Checks reference identity: a new path tag from fire() is a new object, so the length
        // table is rebuilt only when the path changes, not on every sample.
        if (path == cached) return;
        cached = path;
        points = new double[4][3];
        for (int i = 0; i < 4; i++) for (int j = 0; j < 3; j++) points[i][j] = path.m_128459_("P" + i + j);
        lengths = WoodBarrageMath.lengths(points);
    }

    private Vec3 point(double age) {
        readCurve();
        double[] p = WoodBarrageMath.point(points, lengths, age, f_19804_.m_135370_(ARC).m_128459_("Duration"));
        return new Vec3(p[0], p[1], p[2]);
    }

    @Override
    public Vec3 visualPosition(float tick) {
        // Age includes the partial tick and is clamped at zero, so rendering before launch time
        // stays at the path start.
        return fired() ? point(Math.max(0.0F, m_9236_().m_46467_() + tick - launchTime())) : super.visualPosition(tick);
    }

    @Override
    public Vec3 flightStep() {
        // One-tick displacement along the curve, zero before firing. spawnFragments uses it as the
        // fragment heading.
        return fired() ? point(m_9236_().m_46467_() + 1L - launchTime())
                .m_82546_(point(m_9236_().m_46467_() - launchTime())) : Vec3.f_82478_;
    }

    @Override
    protected void fly(LivingEntity owner) {
        // Age counts from launchTime on world time, the same clock the client uses in
        // visualPosition.
        double age = m_9236_().m_46467_() - launchTime();
        if (age <= 0.0) return;
        Vec3 from = m_20182_();
        Vec3 end = point(age);
        // Four sub-samples per tick. At age 5 these are 4.25, 4.5, 4.75 and 5.0, so fast logs
        // cannot skip past a target between ticks.
        for (int i = 1; i <= 4; i++) {
            Vec3 next = point(age - 1.0 + i / 4.0);
            Contact contact = contact(from, next, owner, side() * 0.55);
            // On contact, the log is not moved to the end point and the shatter check is skipped
            // for this tick.
            if (contact != null) { impact(contact); return; }
            from = next;
        }
        m_146884_(end);
        if (age >= f_19804_.m_135370_(ARC).m_128459_("Duration")) shatter();
    }

    private boolean enemy(Entity target) {
        Entity owner = visualOwner();
        // Excludes the owner, the owner's allies and team, and all wood projectiles and fragments.
        // A missing owner or target means no enemy.
        return target != null && owner != null && target != owner && !(target instanceof WoodShootingEntity)
                && !(target instanceof WoodFragmentEntity) && !owner.m_7307_(target)
                && (owner.m_5647_() == null || !owner.m_5647_().equals(target.m_5647_()));
    }

    /**
     * Outside a hit, any enemy is allowed. While a hit is resolving, the target must also pass the
     * hit tracker.
     */
    public boolean nativeTargetAllowed(Entity target) { return enemy(target) && (!resolving || hits.allows(target.m_20148_())); }
    public boolean consumeNativeHit(LivingEntity target) { return enemy(target) && hits.consume(target.m_20148_()); }

    @Override
    protected void hitTarget(LivingEntity target) {
        // struck is recorded before begin, so fragments know the target even when begin declines a
        // repeat hit.
        struck = target.m_20148_();
        if (!hits.begin(struck)) return;
        resolving = true;
        try {
            // The raw damage is written just before the parent's hit handling runs.
            getPersistentData().m_128347_("Damage", rawDamage);
            float before = target.m_21223_();
            super.hitTarget(target);
            if (Boolean.getBoolean("jjkur.wood.barrage")) {
                JujutsucraftaddonMod.LOGGER.info("W02 HIT id={} index={} target={} raw={} before={} after={} delta={}",
                        m_19879_(), index(), target.m_19879_(), rawDamage, before, target.m_21223_(), before - target.m_21223_());
            }
        } finally {
            resolving = false;
            hits.end();
        }
    }

    @Override
    protected void spawnFragments(ServerLevel server, LivingEntity owner) {
        // The configured fragment count is truncated to an int, so 4.9 becomes 4 fragments.
        WoodFragmentEntity.spawn(server, this, flightStep(), owner, fragmentBudget,
                (int)WoodTechnique.value("wood.barrage.fragments"), "wood_shooting_barrage", 94806, struck);
    }
}
