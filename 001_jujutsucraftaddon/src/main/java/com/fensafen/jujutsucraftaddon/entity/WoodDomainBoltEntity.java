/*
 * Shows a bolt that moves in a straight line from a source to a target and then lingers for a
 * short debris phase. launch() checks and clamps its inputs and packs every value needed for
 * drawing into the synced PATH tag, including the world time at start. Both sides then compute the
 * same position by interpolating on elapsed world time. On the server, each tick also checks the
 * owner and the lifetime, and removes the bolt once the owner is gone, dead or in another level,
 * or the flight plus debris time has passed. Nothing is saved, and a loaded copy removes itself.
 */
package com.fensafen.jujutsucraftaddon.entity;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/**
 * Network-synced projectile carrier for a domain bolt.
 * It owns no block state and only advances a bounded path on the server.
 */
public final class WoodDomainBoltEntity extends Entity {
    public static final int MAX_FLIGHT_TICKS = 60;
    public static final int MAX_DEBRIS_TICKS = 16;
    /**
     * Holds the owner's network id, or -1 when no owner was given.
     */
    private static final EntityDataAccessor<Integer> OWNER = SynchedEntityData.m_135353_(
        WoodDomainBoltEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Whole elapsed ticks, written only by the server tick and mirrored to clients.
     */
    private static final EntityDataAccessor<Integer> AGE = SynchedEntityData.m_135353_(
        WoodDomainBoltEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<CompoundTag> PATH = SynchedEntityData.m_135353_(
        WoodDomainBoltEntity.class, EntityDataSerializers.f_135042_);
    /**
     * Not synced, so only the server-side tick uses it to look up the owner.
     */
    private UUID ownerUuid;

    public WoodDomainBoltEntity(EntityType<? extends WoodDomainBoltEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
        this.m_20225_(true);
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(OWNER, -1);
        this.f_19804_.m_135372_(AGE, 0);
        this.f_19804_.m_135372_(PATH, new CompoundTag());
    }

    public static WoodDomainBoltEntity launch(
        LivingEntity owner, Vec3 source, Vec3 target, int flightTicks, int material
    ) {
        // Uses a size of 0.85, a spin of 9.0 and 8 debris ticks.
        return launch(owner, source, target, flightTicks, material, 0.85, 9.0, 8);
    }

    public static WoodDomainBoltEntity launch(
        LivingEntity owner, Vec3 source, Vec3 target, int flightTicks, int material,
        double size, double spin, int debrisTicks
    ) {
        // Returns null on a client level, for a dead owner, or for a null or non-finite point.
        // Callers must handle null.
        if (!(owner.m_9236_() instanceof ServerLevel level) || !owner.m_6084_()
            || !finite(source) || !finite(target)) {
            return null;
        }
        WoodDomainBoltEntity entity = new WoodDomainBoltEntity(
            JujutsucraftaddonModEntities.WOOD_DOMAIN_BOLT.get(), level);
        entity.ownerUuid = owner.m_20148_();
        entity.f_19804_.m_135381_(OWNER, owner.m_19879_());
        CompoundTag path = new CompoundTag();
        position(path, "Source", source);
        position(path, "Target", target);
        // Clamped to 1 through 60, so 0 becomes 1 and 100 becomes 60.
        path.m_128405_("FlightTicks", Math.max(1, Math.min(MAX_FLIGHT_TICKS, flightTicks)));
        // floorMod keeps negative values in range: -1 maps to 2 and 4 maps to 1.
        path.m_128405_("Material", Math.floorMod(material, 3));
        // Size and spin ride the path tag; non-finite values fall back to the defaults.
        path.m_128347_("Size", Double.isFinite(size)
            ? Math.max(0.05, Math.min(4.0, size)) : 0.85);
        // Spin is clamped to plus or minus 60, so 75 becomes 60.
        path.m_128347_("Spin", Double.isFinite(spin)
            ? Math.max(-60.0, Math.min(60.0, spin)) : 9.0);
        // Length of the splinter shower after impact.
        path.m_128405_("DebrisTicks", Math.max(1, Math.min(MAX_DEBRIS_TICKS, debrisTicks)));
        // The start world time that visualAge measures from on both sides.
        path.m_128356_("Start", level.m_46467_());
        entity.f_19804_.m_135381_(PATH, path);
        entity.m_146884_(source);
        // Returns null if the level refuses to add the entity.
        return level.m_7967_(entity) ? entity : null;
    }

    private static boolean finite(Vec3 point) {
        return point != null && Double.isFinite(point.f_82479_) && Double.isFinite(point.f_82480_)
            && Double.isFinite(point.f_82481_);
    }

    private static void position(CompoundTag tag, String name, Vec3 point) {
        tag.m_128347_(name + "X", point.f_82479_);
        tag.m_128347_(name + "Y", point.f_82480_);
        tag.m_128347_(name + "Z", point.f_82481_);
    }

    private Vec3 point(String name) {
        CompoundTag path = this.f_19804_.m_135370_(PATH);
        return new Vec3(path.m_128459_(name + "X"), path.m_128459_(name + "Y"),
            path.m_128459_(name + "Z"));
    }

    public boolean hasPath() {
        // The tag stays empty from defineSynchedData until launch sets it, so a bare entity
        // reports no path.
        return !this.f_19804_.m_135370_(PATH).m_128456_();
    }

    public boolean ownedBy(UUID owner) {
        return owner != null && owner.equals(this.ownerUuid);
    }

    public int ownerId() {
        return this.f_19804_.m_135370_(OWNER);
    }

    public int age() {
        return this.f_19804_.m_135370_(AGE);
    }

    public Vec3 source() {
        return point("Source");
    }

    public Vec3 target() {
        return point("Target");
    }

    public int flightTicks() {
        return this.f_19804_.m_135370_(PATH).m_128451_("FlightTicks");
    }

    public int debrisTicks() {
        return this.f_19804_.m_135370_(PATH).m_128451_("DebrisTicks");
    }

    public int material() {
        return this.f_19804_.m_135370_(PATH).m_128451_("Material");
    }

    public double side() {
        return this.f_19804_.m_135370_(PATH).m_128459_("Size");
    }

    public double spin() {
        return this.f_19804_.m_135370_(PATH).m_128459_("Spin");
    }

    public double visualAge(float partialTick) {
        // Before the start time the age clamps to 0. Without a path it is always 0.
        return this.hasPath() ? Math.max(0.0, (double) (this.m_9236_().m_46467_()
            - this.f_19804_.m_135370_(PATH).m_128454_("Start")) + partialTick) : 0.0;
    }

    public Vec3 visualPosition(float partialTick) {
        // Example: with 20 flight ticks, age 10 gives the midpoint, and from age 20 the bolt stays
        // at the target during the debris phase.
        return this.hasPath()
            ? this.source().m_165921_(this.target(), Math.min(1.0,
                this.visualAge(partialTick) / Math.max(1, this.flightTicks())))
            : this.m_20182_();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!this.hasPath()) {
            return;
        }
        // Lifetime is flight plus debris ticks, so a bolt with 20 flight ticks and 8 debris ticks
        // is removed at age 28.
        if (!this.m_9236_().m_5776_()) {
            Entity original = this.ownerUuid == null ? null
                : ((ServerLevel) this.m_9236_()).m_8791_(this.ownerUuid);
            if (!(original instanceof LivingEntity living) || !living.m_6084_()
                || original.m_9236_() != this.m_9236_()
                || this.visualAge(0.0F) >= this.flightTicks() + this.debrisTicks()) {
                this.m_146870_();
                return;
            }
            this.f_19804_.m_135381_(AGE, (int) this.visualAge(0.0F));
        }
        // Runs on both sides, so the client position follows the shared path even without movement
        // packets.
        this.m_146884_(this.visualPosition(0.0F));
    }

    @Override
    public boolean m_6783_(double distance) {
        // 16384 is 128 squared, so the bolt renders out to 128 blocks.
        return distance <= 16384.0;
    }

    @Override
    public AABB m_6921_() {
        // Covers the whole path plus room for the debris spreading after impact.
        double debrisExtent = 0.022 * this.debrisTicks() * this.debrisTicks()
            + 0.15 * this.debrisTicks() + 2.0;
        // With 8 debris ticks the extra margin is 1.408 + 1.2 + 2.0 = 4.608 blocks, on top of
        // twice the size.
        return this.hasPath() ? new AABB(this.source(), this.target())
            .m_82400_(this.side() * 2.0 + debrisExtent) : super.m_6921_();
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_5829_() {
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Uses Forge's spawn packet so the modded entity is created on clients.
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // A bolt loaded from saved data removes itself immediately, so bolts never last across a
        // reload.
        this.m_146870_();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }
}
