/*
 * Defines a stationary, undamageable entity that holds the tuning values a renderer needs to draw
 * a lensing sphere, and syncs each value to clients through tracked entity data. Setters clamp or
 * mask their input before storing it. Several getters ignore the stored value while the profile is
 * BLACK_HOLE: that profile reports a fixed distortion strength, an enabled disc and a radius
 * derived from size. Only other profiles run server logic, which expires them after a lifetime and
 * copies the position and rotation of a followed entity; those profiles are also left out of world
 * saves.
 */
package com.fensafen.jujutsucraftaddon.entity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

public class BlackHoleLensEntity extends Entity {
    public static final float DEFAULT_SIZE = 2.5F;
    public static final float MIN_SIZE = 0.5F;
    public static final float MAX_SIZE = 20.0F;

    /**
     * Each accessor below gets its starting value in the data-definition override; values written
     * by the server's setters reach clients through this tracked data.
     */
    private static final EntityDataAccessor<Float> DATA_SIZE =
            SynchedEntityData.m_135353_(BlackHoleLensEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> DATA_PROFILE =
            SynchedEntityData.m_135353_(BlackHoleLensEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_CORE_COLOR =
            SynchedEntityData.m_135353_(BlackHoleLensEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_SHELL_COLOR =
            SynchedEntityData.m_135353_(BlackHoleLensEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> DATA_CORE_DARKNESS =
            SynchedEntityData.m_135353_(BlackHoleLensEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_SHELL_RADIUS =
            SynchedEntityData.m_135353_(BlackHoleLensEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_DISTORTION_RADIUS =
            SynchedEntityData.m_135353_(BlackHoleLensEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_DISTORTION_STRENGTH =
            SynchedEntityData.m_135353_(BlackHoleLensEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_RING_SHARPNESS =
            SynchedEntityData.m_135353_(BlackHoleLensEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Boolean> DATA_DISC_ENABLED =
            SynchedEntityData.m_135353_(BlackHoleLensEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> DATA_LIFETIME =
            SynchedEntityData.m_135353_(BlackHoleLensEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Not synced, so only the server tick uses it; null means nothing is followed.
     */
    private UUID followTargetUuid;

    /**
     * The numeric ids are what gets synced and saved, so each constant's id must stay stable.
     */
    public enum VisualProfile {
        BLACK_HOLE(0),
        BLUE(1),
        RED(2),
        PURPLE(3);

        private final int id;

        VisualProfile(int id) {
            this.id = id;
        }

        public int id() {
            return id;
        }

        /**
         * Linear search over the constants; an id with no match, such as 7 or -1, maps to
         * BLACK_HOLE instead of failing, which absorbs bad tag values.
         */
        public static VisualProfile fromId(int id) {
            for (VisualProfile profile : values()) {
                if (profile.id == id) {
                    return profile;
                }
            }
            return BLACK_HOLE;
        }
    }

    public BlackHoleLensEntity(EntityType<? extends BlackHoleLensEntity> type, Level level) {
        super(type, level);
        // no physics, no gravity, invulnerable and silent
        this.f_19794_ = true;
        this.m_20242_(true);
        this.m_20331_(true);
        this.m_20225_(true);
    }

    /**
     * Shell and distortion radii start at 0, below the 0.01 and 0.02 minimums their setters
     * enforce; a lifetime of 0 means no expiry.
     */
    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_SIZE, DEFAULT_SIZE);
        this.f_19804_.m_135372_(DATA_PROFILE, VisualProfile.BLACK_HOLE.id());
        this.f_19804_.m_135372_(DATA_CORE_COLOR, 0x000000);
        this.f_19804_.m_135372_(DATA_SHELL_COLOR, 0xFF6B1A);
        this.f_19804_.m_135372_(DATA_CORE_DARKNESS, 1.0F);
        this.f_19804_.m_135372_(DATA_SHELL_RADIUS, 0.0F);
        this.f_19804_.m_135372_(DATA_DISTORTION_RADIUS, 0.0F);
        this.f_19804_.m_135372_(DATA_DISTORTION_STRENGTH, 0.52F);
        this.f_19804_.m_135372_(DATA_RING_SHARPNESS, 8.0F);
        this.f_19804_.m_135372_(DATA_DISC_ENABLED, true);
        this.f_19804_.m_135372_(DATA_LIFETIME, 0);
    }

    public float getSize() {
        return this.f_19804_.m_135370_(DATA_SIZE);
    }

    public void setSize(float size) {
        this.f_19804_.m_135381_(DATA_SIZE, sanitizeSize(size));
    }

    /**
     * Half the size, so the default 2.5 gives 1.25; the distortion radius builds on this.
     */
    public float getCoreRadius() {
        return this.getSize() * 0.5F;
    }

    public VisualProfile getVisualProfile() {
        return VisualProfile.fromId(this.f_19804_.m_135370_(DATA_PROFILE));
    }

    /**
     * Null resets to BLACK_HOLE, which also turns off the server tick logic and the
     * profile-dependent getters.
     */
    public void setVisualProfile(VisualProfile profile) {
        this.f_19804_.m_135381_(DATA_PROFILE, profile == null ? VisualProfile.BLACK_HOLE.id() : profile.id());
    }

    public boolean isSpatialEffect() {
        return this.getVisualProfile() != VisualProfile.BLACK_HOLE;
    }

    public int getCoreColor() {
        return this.f_19804_.m_135370_(DATA_CORE_COLOR);
    }

    /**
     * Only the low 24 bits are kept, so an alpha byte is dropped: 0xFF123456 is stored as
     * 0x123456.
     */
    public void setCoreColor(int color) {
        this.f_19804_.m_135381_(DATA_CORE_COLOR, color & 0x00FFFFFF);
    }

    public int getShellColor() {
        return this.f_19804_.m_135370_(DATA_SHELL_COLOR);
    }

    public void setShellColor(int color) {
        this.f_19804_.m_135381_(DATA_SHELL_COLOR, color & 0x00FFFFFF);
    }

    public float getCoreDarkness() {
        return this.f_19804_.m_135370_(DATA_CORE_DARKNESS);
    }

    public void setCoreDarkness(float darkness) {
        this.f_19804_.m_135381_(DATA_CORE_DARKNESS, sanitize(darkness, 0.0F, 1.0F, 1.0F));
    }

    public float getShellRadius() {
        return this.f_19804_.m_135370_(DATA_SHELL_RADIUS);
    }

    public void setShellRadius(float radius) {
        this.f_19804_.m_135381_(DATA_SHELL_RADIUS, sanitize(radius, 0.01F, 64.0F, 1.0F));
    }

    /**
     * For BLACK_HOLE the stored value is ignored and the result is 18 core radii, which is 22.5 at
     * the default size. Otherwise the stored value is raised to at least shell plus core: stored
     * 1.0, shell 1.0 and core 1.25 give 2.25.
     */
    public float getDistortionRadius() {
        if (!this.isSpatialEffect()) {
            return this.getCoreRadius() * 18.0F;
        }
        return Math.max(this.f_19804_.m_135370_(DATA_DISTORTION_RADIUS), this.getShellRadius() + this.getCoreRadius());
    }

    public void setDistortionRadius(float radius) {
        this.f_19804_.m_135381_(DATA_DISTORTION_RADIUS, sanitize(radius, 0.02F, 96.0F, 4.0F));
    }

    public float getDistortionStrength() {
        return this.isSpatialEffect() ? this.f_19804_.m_135370_(DATA_DISTORTION_STRENGTH) : 0.52F;
    }

    public void setDistortionStrength(float strength) {
        this.f_19804_.m_135381_(DATA_DISTORTION_STRENGTH, sanitize(strength, 0.0F, 3.0F, 0.52F));
    }

    public float getRingSharpness() {
        return this.f_19804_.m_135370_(DATA_RING_SHARPNESS);
    }

    public void setRingSharpness(float sharpness) {
        this.f_19804_.m_135381_(DATA_RING_SHARPNESS, sanitize(sharpness, 1.0F, 64.0F, 8.0F));
    }

    /**
     * BLACK_HOLE reports the disc as enabled whatever was stored, just as the distortion strength
     * getter returns a fixed 0.52 for it.
     */
    public boolean isDiscEnabled() {
        return this.isSpatialEffect() ? this.f_19804_.m_135370_(DATA_DISC_ENABLED) : true;
    }

    public void setDiscEnabled(boolean enabled) {
        this.f_19804_.m_135381_(DATA_DISC_ENABLED, enabled);
    }

    public int getLifetimeTicks() {
        return this.f_19804_.m_135370_(DATA_LIFETIME);
    }

    /**
     * A negative value stores 0, which turns off both the expiry in the tick and the progress
     * ramp.
     */
    public void setLifetimeTicks(int lifetimeTicks) {
        this.f_19804_.m_135381_(DATA_LIFETIME, Math.max(0, lifetimeTicks));
    }

    /**
     * Fraction of the lifetime elapsed, including the partial tick, clamped to 0..1: lifetime 40,
     * age 10 and partial 0.5 give 10.5 / 40 = 0.2625.
     */
    public float getEffectProgress(float partialTick) {
        int lifetime = this.getLifetimeTicks();
        if (lifetime <= 0) {
            return 0.0F;
        }
        return Mth.m_14036_((this.f_19797_ + partialTick) / (float) lifetime, 0.0F, 1.0F);
    }

    /**
     * Snaps to the target at once; later server ticks keep following. Null stops following without
     * moving the entity.
     */
    public void follow(Entity target) {
        if (target == null) {
            this.followTargetUuid = null;
            return;
        }
        this.followTargetUuid = target.m_20148_();
        this.m_146884_(target.m_20182_());
    }

    private static float sanitizeSize(float size) {
        return Float.isFinite(size) ? Mth.m_14036_(size, MIN_SIZE, MAX_SIZE) : DEFAULT_SIZE;
    }

    /**
     * Any non-finite input, such as NaN, stores the fallback instead of a clamped value.
     */
    private static float sanitize(float value, float minimum, float maximum, float fallback) {
        return Float.isFinite(value) ? Mth.m_14036_(value, minimum, maximum) : fallback;
    }

    /**
     * The client and the BLACK_HOLE profile stop after the base tick. Expiry is checked before
     * following, so an expired lens is removed even while its target still exists.
     */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().f_46443_ || !this.isSpatialEffect()) {
            return;
        }

        int lifetime = this.getLifetimeTicks();
        if (lifetime > 0 && this.f_19797_ >= lifetime) {
            this.m_146870_();
            return;
        }

        // A target that isn't found in this level, or has been removed, discards the lens.
        if (this.followTargetUuid != null && this.m_9236_() instanceof ServerLevel serverLevel) {
            Entity target = serverLevel.m_8791_(this.followTargetUuid);
            if (target != null && !target.m_213877_()) {
                this.m_146884_(target.m_20182_());
                this.m_146922_(target.m_146908_());
                this.m_146926_(target.m_146909_());
            } else {
                this.m_146870_();
            }
        }
    }

    /**
     * A key is read only if it holds the expected tag type, and its value passes through the
     * setter, so it is clamped again; absent keys keep their defaults. A tag holding only Size
     * reloads as BLACK_HOLE.
     */
    @Override
    protected void m_7378_(CompoundTag tag) {
        // 99 matches any numeric tag type, 1 is the byte tag type
        if (tag.m_128425_("Size", 99)) {
            this.setSize(tag.m_128457_("Size"));
        }
        if (tag.m_128425_("VisualProfile", 99)) {
            this.setVisualProfile(VisualProfile.fromId(tag.m_128451_("VisualProfile")));
        }
        if (tag.m_128425_("CoreColor", 99)) {
            this.setCoreColor(tag.m_128451_("CoreColor"));
        }
        if (tag.m_128425_("ShellColor", 99)) {
            this.setShellColor(tag.m_128451_("ShellColor"));
        }
        if (tag.m_128425_("CoreDarkness", 99)) {
            this.setCoreDarkness(tag.m_128457_("CoreDarkness"));
        }
        if (tag.m_128425_("ShellRadius", 99)) {
            this.setShellRadius(tag.m_128457_("ShellRadius"));
        }
        if (tag.m_128425_("DistortionRadius", 99)) {
            this.setDistortionRadius(tag.m_128457_("DistortionRadius"));
        }
        if (tag.m_128425_("DistortionStrength", 99)) {
            this.setDistortionStrength(tag.m_128457_("DistortionStrength"));
        }
        if (tag.m_128425_("RingSharpness", 99)) {
            this.setRingSharpness(tag.m_128457_("RingSharpness"));
        }
        if (tag.m_128425_("DiscEnabled", 1)) {
            this.setDiscEnabled(tag.m_128471_("DiscEnabled"));
        }
        if (tag.m_128425_("Lifetime", 99)) {
            this.setLifetimeTicks(tag.m_128451_("Lifetime"));
        }
        if (tag.m_128403_("FollowTarget")) {
            this.followTargetUuid = tag.m_128342_("FollowTarget");
        }
    }

    /**
     * BLACK_HOLE writes only Size. For other profiles the distortion radius is written after the
     * shell-plus-core floor is applied, not as the raw stored value.
     */
    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128350_("Size", this.getSize());
        if (!this.isSpatialEffect()) {
            return;
        }
        tag.m_128405_("VisualProfile", this.getVisualProfile().id());
        tag.m_128405_("CoreColor", this.getCoreColor());
        tag.m_128405_("ShellColor", this.getShellColor());
        tag.m_128350_("CoreDarkness", this.getCoreDarkness());
        tag.m_128350_("ShellRadius", this.getShellRadius());
        tag.m_128350_("DistortionRadius", this.getDistortionRadius());
        tag.m_128350_("DistortionStrength", this.getDistortionStrength());
        tag.m_128350_("RingSharpness", this.getRingSharpness());
        tag.m_128379_("DiscEnabled", this.isDiscEnabled());
        tag.m_128405_("Lifetime", this.getLifetimeTicks());
        if (this.followTargetUuid != null) {
            tag.m_128362_("FollowTarget", this.followTargetUuid);
        }
    }

    /**
     * Non-BLACK_HOLE profiles return false here, so they are not kept when the world saves.
     */
    @Override
    public boolean m_142391_() {
        return !this.isSpatialEffect();
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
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
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_6097_() {
        return false;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }
}
