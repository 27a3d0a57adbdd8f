/*
 * Spawns a short-lived visual slash that does not collide, aimed along a given direction and bound
 * to a living owner and to a slot from ModuleYujiEntityBudget. The static spawn method checks its
 * inputs and takes a budget claim. It then writes the aim angles, roll, scale, start time and
 * lifetime into synced data and adds the entity to the server level. Clients read that data
 * through the getters, smoothing scale and age with partial ticks. The server tick discards the
 * entity once its owner, claim, chunk or lifetime no longer hold, and both removal hooks close the
 * claim.
 */
package com.fensafen.jujutsucraftaddon.entity;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiEntityBudget;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class ModuleYujiHighOutputSlashEntity extends Entity implements GeoEntity {
    /**
     * Aim and roll are stored as synced floats in degrees, so the renderer reads the same
     * orientation the server computed at spawn.
     */
    private static final EntityDataAccessor<Float> AIM_YAW = SynchedEntityData
            .m_135353_(ModuleYujiHighOutputSlashEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> AIM_PITCH = SynchedEntityData
            .m_135353_(ModuleYujiHighOutputSlashEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> ROLL = SynchedEntityData
            .m_135353_(ModuleYujiHighOutputSlashEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> SLASH_SCALE = SynchedEntityData
            .m_135353_(ModuleYujiHighOutputSlashEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Game time at spawn; age is measured against the level clock rather than a per-entity
     * counter, so a client that starts tracking late still sees the correct age.
     */
    private static final EntityDataAccessor<Long> STARTED_AT = SynchedEntityData
            .m_135353_(ModuleYujiHighOutputSlashEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Integer> LIFETIME = SynchedEntityData
            .m_135353_(ModuleYujiHighOutputSlashEntity.class, EntityDataSerializers.f_135028_);
    private static final RawAnimation SLASH =
            RawAnimation.begin().thenLoop("idle1");

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Owner UUID and claim are set only by spawn on the server, and neither is saved, so an
     * instance loaded from disk has both null and is discarded on its first server tick.
     */
    private UUID ownerId;
    private ModuleYujiEntityBudget.Claim entityClaim;
    /**
     * Latest position the server sent; it is applied and cleared at the start of the next client
     * tick.
     */
    private Vec3 interpolationTarget;
    /**
     * Client-only scale pair for interpolation: previousScale holds last tick's value and
     * currentScale holds this tick's.
     */
    private float previousScale = 1.0F;
    private float currentScale = 1.0F;
    private boolean clientScaleInitialized;

    public ModuleYujiHighOutputSlashEntity(EntityType<? extends ModuleYujiHighOutputSlashEntity> type,
            Level level) {
        super(type, level);
        // With no physics and no gravity, the slash stays exactly where spawn placed it.
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    /**
     * Returns null with no side effects on invalid input or a full budget. Returns null after
     * discarding if the level rejects the entity. Rethrows any exception after discarding the
     * partial entity and closing the claim.
     */
    @Nullable
    public static ModuleYujiHighOutputSlashEntity spawn(ServerLevel level, LivingEntity owner,
            Vec3 origin, Vec3 direction, float roll, float size, int lifetime) {
        // Rejects a dead owner, an owner in another level, non-finite vectors or angles, a size of
        // zero or below, a lifetime under 1, and an origin whose chunk is not already loaded.
        if (level == null || owner == null || !owner.m_6084_() || owner.m_9236_() != level
                || !finite(origin) || !finite(direction) || !Float.isFinite(roll)
                || !Float.isFinite(size) || size <= 0.0F || lifetime < 1
                || !isChunkLoaded(level, BlockPos.m_274446_(origin))) {
            return null;
        }
        // A null claim means the owner's budget is full, so nothing is created.
        ModuleYujiEntityBudget.Claim claim = ModuleYujiEntityBudget
                .claim(owner.m_20148_());
        if (claim == null) {
            return null;
        }
        ModuleYujiHighOutputSlashEntity visual = null;
        try {
            visual = new ModuleYujiHighOutputSlashEntity(
                    (EntityType) JujutsucraftaddonModEntities.MODULE_YUJI_HIGH_OUTPUT_SLASH.get(), level);
            visual.ownerId = owner.m_20148_();
            visual.entityClaim = claim;
            visual.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
            // The direction is normalized; a near-zero vector (squared length at most 1e-8) falls
            // back to +Z so normalizing never runs on a zero vector.
            Vec3 aim = direction.m_82556_() > 1.0E-8D
                    ? direction.m_82541_()
                    : new Vec3(0.0D, 0.0D, 1.0D);
            // Yaw is atan2(x, z) in degrees: aim (1, 0, 0) gives 90 and aim (0, 0, 1) gives 0.
            visual.f_19804_.m_135381_(AIM_YAW, (float) Math.toDegrees(
                    Math.atan2(aim.f_82479_, aim.f_82481_)));
            // Pitch is the negated arcsine of y, with y clamped into [-1, 1] first so asin stays
            // defined under rounding; aiming straight up at (0, 1, 0) gives -90.
            visual.f_19804_.m_135381_(AIM_PITCH, (float) -Math.toDegrees(
                    Math.asin(Mth.m_14008_(aim.f_82480_, -1.0D, 1.0D))));
            visual.f_19804_.m_135381_(ROLL, roll);
            visual.setSlashScale(size);
            visual.f_19804_.m_135381_(STARTED_AT, level.m_46467_());
            // Lifetime is clamped to 1..200 ticks, so a request for 500 lives 200.
            visual.f_19804_.m_135381_(LIFETIME, Mth.m_14045_(lifetime, 1, 200));
            // If the level refuses the entity, discard runs the remove override, which closes the
            // claim.
            if (!level.m_7967_(visual) || visual.m_213877_()) {
                visual.m_146870_();
                return null;
            }
            return visual;
        } catch (RuntimeException | Error exception) {
            if (visual != null) {
                visual.m_146870_();
            }
            claim.close();
            throw exception;
        }
    }

    /**
     * These defaults hold on a client instance until the server's values arrive.
     */
    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(AIM_YAW, 0.0F);
        f_19804_.m_135372_(AIM_PITCH, 0.0F);
        f_19804_.m_135372_(ROLL, 0.0F);
        f_19804_.m_135372_(SLASH_SCALE, 1.0F);
        f_19804_.m_135372_(STARTED_AT, 0L);
        f_19804_.m_135372_(LIFETIME, 1);
    }

    /**
     * Only the server writes the scale, clamped to 0.01..256; a NaN or infinite value leaves the
     * current scale unchanged.
     */
    public void setSlashScale(float scale) {
        if (!m_9236_().m_5776_() && Float.isFinite(scale)) {
            f_19804_.m_135381_(SLASH_SCALE, Mth.m_14036_(scale, 0.01F, 256.0F));
        }
    }

    public float getSlashScale() {
        return f_19804_.m_135370_(SLASH_SCALE);
    }

    /**
     * Before the first client tick there is no previous value, so the raw synced scale is returned
     * instead of an interpolated one.
     */
    public float getSlashScale(float partialTicks) {
        return clientScaleInitialized
                ? Mth.m_14179_(partialTicks, previousScale, currentScale)
                : getSlashScale();
    }

    public float getAimYaw() {
        return f_19804_.m_135370_(AIM_YAW);
    }

    public float getAimPitch() {
        return f_19804_.m_135370_(AIM_PITCH);
    }

    public float getRoll() {
        return f_19804_.m_135370_(ROLL);
    }

    public int getLifetime() {
        return f_19804_.m_135370_(LIFETIME);
    }

    /**
     * Example: started at 1000, game time 1010 and partial 0.5 give 10.5; the result never drops
     * below 0 if the client clock lags the start time.
     */
    public float getVisualAge(float partialTicks) {
        return Math.max(0.0F, m_9236_().m_46467_()
                - f_19804_.m_135370_(STARTED_AT) + partialTicks);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // On the client, the scale pair shifts by one step so rendering interpolates across a
        // tick; on the first tick both values equal the synced scale, so nothing jumps.
        if (m_9236_().m_5776_()) {
            previousScale = clientScaleInitialized ? currentScale : getSlashScale();
            currentScale = getSlashScale();
            clientScaleInitialized = true;
            if (interpolationTarget != null) {
                m_6034_(interpolationTarget.f_82479_, interpolationTarget.f_82480_, interpolationTarget.f_82481_);
                interpolationTarget = null;
            }
            return;
        }
        if (!(m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        // The owner is looked up by UUID on every tick; a missing id gives null and leads to
        // removal.
        Entity owner = ownerId == null ? null : serverLevel.m_8791_(ownerId);
        // Discarded when the owner is gone, dead or in another level, when the claim was released
        // elsewhere, when its chunk is no longer loaded, or when age reaches lifetime. With
        // lifetime 20, the tick at age 20 removes it.
        if (owner == null || !owner.m_6084_() || owner.m_213877_() || owner.m_9236_() != serverLevel
                || entityClaim == null || entityClaim.isReleased()
                || !isChunkLoaded(serverLevel, m_20183_())
                || getVisualAge(0.0F) >= getLifetime()) {
            m_146870_();
        }
    }

    // Client position updates snap on the next tick instead of interpolating.
    @Override
    public void m_6453_(double x, double y, double z, float yaw, float pitch,
            int steps, boolean teleport) {
        interpolationTarget = new Vec3(x, y, z);
    }

    /**
     * The culling box covers the path swept from last tick's position to the current one, grown by
     * five times the larger of the last and current scale; a scale of 2 adds 10 blocks on every
     * side.
     */
    @Override
    public AABB m_6921_() {
        return m_20191_()
                .m_82367_(new AABB(new Vec3(f_19854_, f_19855_, f_19856_), m_20182_()))
                .m_82400_(5.0F * Math.max(previousScale, getSlashScale()));
    }

    /**
     * The argument is a squared distance, so the slash renders out to 256 blocks.
     */
    @Override
    public boolean m_6783_(double distance) {
        return distance < 65_536.0D;
    }

    /**
     * Not pickable, not pushable, and ignores all damage.
     */
    @Override public boolean m_6087_() { return false; }
    @Override public boolean m_6097_() { return false; }
    @Override public boolean m_6469_(DamageSource source, float amount) { return false; }

    /**
     * Closes the claim whenever the entity is removed, including the discards in spawn and tick.
     */
    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        super.m_142687_(reason);
        if (entityClaim != null) {
            entityClaim.close();
        }
    }

    /**
     * This is a second release point; the claim is not nulled, so close may be called again after
     * remove has already closed it.
     */
    @Override
    public void onRemovedFromWorld() {
        super.onRemovedFromWorld();
        if (entityClaim != null) {
            entityClaim.close();
        }
    }

    /**
     * No state is saved or loaded.
     */
    @Override protected void m_7378_(CompoundTag tag) {}
    @Override protected void m_7380_(CompoundTag tag) {}
    /**
     * Uses Forge's spawn packet so clients create the entity through its registered type.
     */
    @Override public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return animationCache; }

    /**
     * A single controller loops the idle1 animation with no transition time.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "slash", 0,
                state -> state.setAndContinue(SLASH)));
    }

    /**
     * Shifting block coordinates right by 4 gives chunk coordinates; the chunk source returns null
     * for a chunk that is not currently loaded and does not load it.
     */
    private static boolean isChunkLoaded(ServerLevel level, BlockPos pos) {
        return level.m_7726_().m_7131_(
                pos.m_123341_() >> 4, pos.m_123343_() >> 4) != null;
    }

    /**
     * A null vector, or one with any NaN or infinite component, fails.
     */
    private static boolean finite(Vec3 vector) {
        return vector != null && Double.isFinite(vector.f_82479_)
                && Double.isFinite(vector.f_82480_) && Double.isFinite(vector.f_82481_);
    }
}
