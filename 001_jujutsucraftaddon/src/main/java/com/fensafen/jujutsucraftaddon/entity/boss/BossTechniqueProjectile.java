/*
 * Drives a boss projectile on the server in one of three kinds: a black-hole singularity, a
 * furnace shell or a star lance. shoot and shootStarLance turn their input into a unit direction
 * and pass it to spawn, which caps how many projectiles one boss may have live, reads range and
 * radius from tuning and places the entity at the muzzle. Each tick the entity steps along its
 * direction and sweeps for blocks and hostile entities. On a hit or at full range a star lance
 * strikes and vanishes, while the other kinds anchor in place. An anchored furnace shell bursts
 * and lingers briefly; an anchored singularity pulls nearby victims for 24 ticks and then
 * collapses. Only TYPE, ANCHORED, STARTED and RADIUS reach clients.
 */
package com.fensafen.jujutsucraftaddon.entity.boss;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.util.ProtectedRegionRegistry;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/** Boss technique projectile: black-hole singularity, furnace shell or star lance. */
public final class BossTechniqueProjectile extends Entity {
    /**
     * Kind codes held in TYPE; shoot maps its fire flag to 1 or 0.
     */
    private static final int TYPE_BLACKHOLE = 0;
    private static final int TYPE_FIRE = 1;
    private static final int TYPE_STAR_LANCE = 2;
    private static final EntityDataAccessor<Integer> TYPE = SynchedEntityData.m_135353_(BossTechniqueProjectile.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> ANCHORED = SynchedEntityData.m_135353_(BossTechniqueProjectile.class, EntityDataSerializers.f_135035_);
    /**
     * Game time of spawn, reset when the projectile anchors; visualAge counts from it.
     */
    private static final EntityDataAccessor<Long> STARTED = SynchedEntityData.m_135353_(BossTechniqueProjectile.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Float> RADIUS = SynchedEntityData.m_135353_(BossTechniqueProjectile.class, EntityDataSerializers.f_135029_);
    /**
     * Looked up on every tick; the save and load hooks are empty, so after a reload it is null and
     * the projectile discards itself on its first tick.
     */
    private UUID owner;
    private Vec3 direction = Vec3.f_82478_;
    /**
     * travelled adds up the distance actually moved and is checked against range; radius is the
     * server copy of RADIUS.
     */
    private double travelled, range, radius;
    /**
     * Counts ticks spent anchored and drives the fire linger, the singularity's pull schedule and
     * its collapse.
     */
    private int wellTicks;
    private float damage;

    public BossTechniqueProjectile(EntityType<? extends BossTechniqueProjectile> t, Level l) { super(t, l); m_20242_(true); f_19794_ = true; }

    public static void shoot(AbstractWindBossEntity boss, Vec3 origin, Vec3 target, boolean fire, String ability) {
        Vec3 delta = target.m_82546_(origin);
        // A target within 0.001 blocks of the origin (squared length under 1e-6) can't be
        // normalised, so the boss's yaw gives a level direction instead.
        Vec3 dir = delta.m_82556_() < 1.0e-6 ? Vec3.m_82498_(0.0F, boss.m_146908_()) : delta.m_82541_();
        spawn(boss, origin, dir, fire ? 1 : 0, ability);
    }

    public static void shootStarLance(AbstractWindBossEntity boss, Vec3 origin, Vec3 direction, String ability) {
        Vec3 d = direction.m_82556_() < 1.0e-6 ? Vec3.m_82498_(0.0F, boss.m_146908_()) : direction.m_82541_();
        spawn(boss, origin, d, TYPE_STAR_LANCE, ability);
    }

    private static void spawn(AbstractWindBossEntity boss, Vec3 origin, Vec3 dir, int type, String ability) {
        if (!(boss.m_9236_() instanceof ServerLevel level) || !boss.m_6084_()) return;
        // Counts only this boss's projectiles within 80 blocks of it; with six or more present,
        // nothing spawns.
        long owned = level.m_6443_(BossTechniqueProjectile.class, boss.m_20191_().m_82400_(80.0),
            p -> boss.m_20148_().equals(p.owner)).size();
        if (owned >= 6) return;
        BossTechniqueProjectile p = new BossTechniqueProjectile(JujutsucraftaddonModEntities.BOSS_TECHNIQUE_PROJECTILE.get(), level);
        p.owner = boss.m_20148_();
        p.damage = boss.abilityDamage(ability);
        boolean furnace = type == TYPE_FIRE;
        boolean starLance = type == TYPE_STAR_LANCE;
        // Defaults when tuning is unset: lance 30, furnace 40, black hole 36 blocks.
        p.range = AbstractWindBossEntity.tuning(starLance ? "boss.void.star_lance_range" : furnace ? "boss.heian.furnace_range" : "boss.void.blackhole_range", starLance ? 30.0 : furnace ? 40.0 : 36.0);
        // For the lance this value is a hit tolerance of 0.16 and later narrows the corridor; the
        // other kinds use it as an area radius of 5.
        p.radius = AbstractWindBossEntity.tuning(starLance ? "boss.void.star_lance_tolerance" : furnace ? "boss.heian.furnace_radius" : "boss.void.blackhole_pull_radius", starLance ? 0.16 : 5.0);
        p.f_19804_.m_135381_(RADIUS, (float)p.radius);
        p.direction = dir;
        p.f_19804_.m_135381_(TYPE, type);
        p.f_19804_.m_135381_(STARTED, level.m_46467_());
        // Casts from the boss's eye to the muzzle point; if a block lies between them, the
        // projectile starts 0.05 back along its direction from the hit, on the boss's side.
        BlockHitResult muzzle = level.m_45547_(new ClipContext(boss.m_146892_(), origin, ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, boss));
        p.m_146884_(muzzle.m_6662_() == HitResult.Type.MISS ? origin : muzzle.m_82450_().m_82546_(p.direction.m_82490_(0.05)));
        // Yaw and pitch face the direction: (0,0,1) gives yaw 0 and pitch 0, (1,0,0) gives yaw
        // -90.
        p.m_146922_((float)Math.toDegrees(Math.atan2(-p.direction.f_82479_, p.direction.f_82481_)));
        p.m_146926_((float)-Math.toDegrees(Math.asin(p.direction.f_82480_)));
        // A lance blocked at the muzzle is never added to the level.
        if (starLance && muzzle.m_6662_() != HitResult.Type.MISS) return;
        level.m_7967_(p);
        // Other kinds blocked at the muzzle anchor at once, so a furnace shell bursts on the spot.
        if (muzzle.m_6662_() != HitResult.Type.MISS) p.anchor(level, boss);
    }

    @Override protected void m_8097_() { f_19804_.m_135372_(TYPE, TYPE_BLACKHOLE); f_19804_.m_135372_(ANCHORED, false); f_19804_.m_135372_(STARTED, 0L); f_19804_.m_135372_(RADIUS, 5.0F); }
    @Override protected void m_7378_(CompoundTag tag) {}
    @Override protected void m_7380_(CompoundTag tag) {}
    public boolean isFire() { return f_19804_.m_135370_(TYPE) == TYPE_FIRE; }
    public boolean isStarLance() { return f_19804_.m_135370_(TYPE) == TYPE_STAR_LANCE; }
    public float effectRadius() { return f_19804_.m_135370_(RADIUS); }
    public boolean isAnchored() { return f_19804_.m_135370_(ANCHORED); }
    final boolean ownedBy(AbstractWindBossEntity boss) { return boss.m_20148_().equals(owner); }
    /**
     * Ticks since STARTED plus the partial tick, floored at 0; it restarts from zero when the
     * projectile anchors.
     */
    public float visualAge(float partial) { return Math.max(0.0F, m_9236_().m_46467_() - f_19804_.m_135370_(STARTED) + partial); }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!(m_9236_() instanceof ServerLevel level)) return;
        Entity raw = owner == null ? null : level.m_8791_(owner);
        // Ends the projectile once its owner is gone, dead or removed, or after 160 ticks of age,
        // anchored or not.
        if (!(raw instanceof AbstractWindBossEntity boss) || !boss.m_6084_() || boss.m_213877_() || f_19797_ > 160) { m_146870_(); return; }
        if (isAnchored()) {
            if (isFire()) {
                // The furnace already burst inside anchor, so here it only lingers for 8 ticks.
                if (++wellTicks >= 8) m_146870_();
                return;
            }
            // The singularity acts on anchored ticks 1 to 24 and is removed on tick 25.
            if (++wellTicks > 24) { m_146870_(); return; }
            for (LivingEntity living : affectedVictims(level, boss, radius)) {
                Vec3 c = living.m_20191_().m_82399_();
                Vec3 to = m_20182_().m_82546_(c);
                // Victims whose centres lie within about 0.55 blocks (squared 0.3) of the core get
                // no pull, which keeps a near-zero vector from being normalised.
                if (to.m_82556_() > 0.3 && boss.allowsTechniqueForce(living)) {
                    double pull = AbstractWindBossEntity.tuning("boss.void.blackhole_pull", 0.055) * BossSingularityPhase.pullMultiplier(wellTicks);
                    // The pull is added to the current velocity, then damped by 0.94 horizontally
                    // and 0.85 vertically before speedScale is applied with 0.85.
                    Vec3 desired = living.m_20184_().m_82549_(to.m_82541_().m_82490_(pull)).m_82542_(0.94, 0.85, 0.94);
                    boss.setVictimMotion(living, desired.m_82490_(BossCombatMath.speedScale(desired.f_82479_, desired.f_82480_, desired.f_82481_, 0.85)));
                }
                // Half damage lands only on ticks 1 and 13, and only within 2 blocks (squared
                // distance 4.0).
                if ((wellTicks == 1 || wellTicks == 13) && c.m_82557_(m_20182_()) <= 4.0)
                    boss.damageTargetFromProjectile(this, living, impactOrigin(), damage * 0.5F, 0.0);
            }
            // The last active tick collapses the well: reach 2.5, three quarters damage, knockback
            // factor 0.7.
            if (wellTicks == 24) burst(level, boss, false);
            return;
        }
        double speed = AbstractWindBossEntity.tuning(isStarLance() ? "boss.void.star_lance_speed" : isFire() ? "boss.heian.furnace_speed" : "boss.void.blackhole_speed",
            isStarLance() ? 1.8 : isFire() ? 1.6 : 0.85);
        Vec3 from = m_20182_();
        // BossCombatMath.step chooses the step length from speed, distance so far and range.
        Vec3 to = from.m_82549_(direction.m_82490_(BossCombatMath.step(speed, travelled, range)));
        // Stops when the next point lies in an unloaded chunk.
        if (!level.m_46749_(BlockPos.m_274446_(to))) { m_146870_(); return; }
        BlockHitResult block = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        Vec3 impact = block.m_6662_() == HitResult.Type.MISS ? to : block.m_82450_();
        // Squared distances are compared, so the entity nearest along the segment wins over a
        // block hit further on.
        double bestDistance = from.m_82557_(impact);
        boolean hit = block.m_6662_() != HitResult.Type.MISS;
        LivingEntity direct = null;
        // Box inflation per kind: lance min(0.2, radius), so 0.16 with the default tolerance;
        // furnace 0.25; black hole 0.6.
        double corridor = isStarLance() ? Math.min(0.2, radius) : isFire() ? 0.25 : 0.6;
        // Inflating the search box by 0.6 covers the widest corridor.
        for (LivingEntity living : level.m_6443_(LivingEntity.class, new AABB(from, impact).m_82400_(0.6), boss::isHostileTo)) {
            AABB bb = living.m_20191_().m_82400_(corridor);
            // An entity already overlapping the start point is hit at distance zero.
            Vec3 entityHit = bb.m_82390_(from) ? from : bb.m_82371_(from, impact).orElse(null);
            if (entityHit != null && from.m_82557_(entityHit) < bestDistance) {
                bestDistance = from.m_82557_(entityHit); impact = entityHit; hit = true; direct = living;
            }
        }
        // A hit shortens the move, so travelled grows only by the distance actually covered.
        travelled += from.m_82554_(impact);
        m_146884_(impact);
        // Trail particles appear on every third tick of age.
        if (isFire() && f_19797_ % 3 == 0) {
            level.m_8767_(JujutsucraftModParticleTypes.PARTICLE_FLAME.get(), m_20185_(), m_20186_(), m_20189_(), 2, 0.07, 0.07, 0.07, 0.005);
            level.m_8767_(JujutsucraftModParticleTypes.PARTICLE_FIRE_SPARK.get(), m_20185_(), m_20186_(), m_20189_(), 1, 0.04, 0.04, 0.04, 0.002);
        }
        // The 0.001 allowance lets the range check pass despite rounding in the sum.
        if (isStarLance() && (hit || travelled >= range - 0.001)) {
            // Only a directly struck entity is damaged; a block hit just plays the effects.
            if (direct != null) boss.damageTargetFromProjectile(this, direct, impactOrigin(), damage, 0.2);
            level.m_8767_(ParticleTypes.f_123789_, m_20185_(), m_20186_(), m_20189_(), 6, 0.08, 0.08, 0.08, 0.02);
            level.m_5594_(null, m_20183_(), SoundEvents.f_215778_, SoundSource.HOSTILE, 0.8F, 1.15F);
            m_146870_();
            return;
        }
        // Black hole and furnace anchor on any hit or at the end of range.
        if (hit || travelled >= range - 0.001) anchor(level, boss);
    }

    /** Keeps detonation/pull impacts from reaching targets behind solid blocks. */
    private boolean visible(ServerLevel level, Vec3 point) {
        // The ray starts at impactOrigin, slightly back along the flight path, instead of at the
        // resting point.
        return level.m_45547_(new ClipContext(impactOrigin(), point, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_() == HitResult.Type.MISS;
    }

    /**
     * 0.08 blocks back against the travel direction.
     */
    private Vec3 impactOrigin() { return m_20182_().m_82546_(direction.m_82490_(0.08)); }

    private List<LivingEntity> affectedVictims(ServerLevel level, AbstractWindBossEntity boss, double reach) {
        // Inside a protected region nothing is pulled or damaged.
        if (ProtectedRegionRegistry.isProtected(level, m_20185_(), m_20186_(), m_20189_())) return List.of();
        // Hostile entities whose centres lie within a sphere of the reach and can be seen, nearest
        // first, at most 16.
        return level.m_6443_(LivingEntity.class, m_20191_().m_82400_(reach), boss::isHostileTo).stream()
            .filter(living -> living.m_20191_().m_82399_().m_82557_(m_20182_()) <= reach * reach)
            .filter(living -> visible(level, living.m_20191_().m_82399_()))
            .sorted(Comparator.comparingDouble(living -> living.m_20191_().m_82399_().m_82557_(m_20182_())))
            .limit(16)
            .toList();
    }

    private void anchor(ServerLevel level, AbstractWindBossEntity boss) {
        f_19804_.m_135381_(ANCHORED, true);
        // Resetting STARTED restarts visualAge for the anchored look.
        f_19804_.m_135381_(STARTED, level.m_46467_());
        // Backs off 0.06 blocks along the flight path from the surface or end point.
        m_146884_(m_20182_().m_82546_(direction.m_82490_(0.06)));
        level.m_5594_(null, m_20183_(), isFire() ? SoundEvents.f_11913_ : SoundEvents.f_12377_.m_203334_(),
            SoundSource.HOSTILE, 1.2F, isFire() ? 0.8F : 0.6F);
        if (isFire()) burst(level, boss, true);
    }

    private void burst(ServerLevel level, AbstractWindBossEntity boss, boolean impactDamage) {
        // An impact burst uses the full radius, full damage and knockback factor 1.2.
        double reach = impactDamage ? radius : 2.5;
        for (LivingEntity living : affectedVictims(level, boss, reach)) {
            boolean dealt = boss.damageTargetFromProjectile(this, living, impactOrigin(),
                impactDamage ? damage : damage * 0.75F, impactDamage ? 1.2 : 0.7);
            // Only victims that took the hit and are still alive are set alight.
            if (dealt && impactDamage && living.m_6084_()) living.m_20254_(3);
        }
        if (impactDamage) {
            level.m_8767_(JujutsucraftModParticleTypes.PARTICLE_FLAME.get(), m_20185_(), m_20186_(), m_20189_(), 20, 0.3, 0.3, 0.3, 0.06);
            level.m_8767_(JujutsucraftModParticleTypes.PARTICLE_FIRE_SPARK.get(), m_20185_(), m_20186_(), m_20189_(), 12, 0.35, 0.35, 0.35, 0.05);
        } else {
            level.m_8767_(ParticleTypes.f_123789_, m_20185_(), m_20186_(), m_20189_(), 10, 0.3, 0.3, 0.3, 0.06);
        }
    }

    /**
     * Widens the render box to 6 while an anchored furnace shell is shown, otherwise 2.
     */
    @Override public AABB m_6921_() { return m_20191_().m_82400_(isAnchored() && isFire() ? 6.0 : 2.0); }
    /**
     * Renders up to 128 blocks away (128 squared is 16384).
     */
    @Override public boolean m_6783_(double distance) { return distance < 16384.0; }
    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
}
