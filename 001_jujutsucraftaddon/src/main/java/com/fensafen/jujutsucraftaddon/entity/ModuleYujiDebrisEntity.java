/*
 * Rises a block-shaped piece of debris out of a source block, optionally cuts it along up to two
 * planes and spreads the pieces, then lets it fall and removes it. The static spawn method checks
 * its inputs, writes the synced keys and adds the entity; after that, an outside caller drives
 * split and release with a world time. The tick derives the lift from LIFT_STARTED_AT, LIFT_SPEED
 * and TARGET_HEIGHT through ModuleYujiDebrisMath, and switches to falling once RELEASED_AT is set.
 * All shared state sits in synced keys whose -1 defaults mean "not yet". Both CompoundTag
 * overrides are empty, so none of these values goes to or comes from a tag here.
 */
package com.fensafen.jujutsucraftaddon.entity;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiDebrisMath;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiParticleBudget;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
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
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class ModuleYujiDebrisEntity extends Entity {
    /**
     * Each key below is registered against this class; its starting value is set in m_8097_, and
     * the getters further down read it back.
     */
    private static final EntityDataAccessor<BlockState> BLOCK_STATE = SynchedEntityData
            .m_135353_(ModuleYujiDebrisEntity.class, EntityDataSerializers.f_135034_);
    private static final EntityDataAccessor<BlockPos> SOURCE_POS = SynchedEntityData
            .m_135353_(ModuleYujiDebrisEntity.class, EntityDataSerializers.f_135038_);
    private static final EntityDataAccessor<Optional<UUID>> OWNER = SynchedEntityData
            .m_135353_(ModuleYujiDebrisEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Long> LIFT_STARTED_AT = SynchedEntityData
            .m_135353_(ModuleYujiDebrisEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Float> LIFT_SPEED = SynchedEntityData
            .m_135353_(ModuleYujiDebrisEntity.class, EntityDataSerializers.f_135029_);
    /**
     * A value below zero means the lift is still running; zero or above is the frozen height above
     * the source block's y, written by freezeLift.
     */
    private static final EntityDataAccessor<Float> STOPPED_HEIGHT = SynchedEntityData
            .m_135353_(ModuleYujiDebrisEntity.class, EntityDataSerializers.f_135029_);
    /**
     * SPLIT_AT and RELEASED_AT hold world times, and -1 stands for "has not happened"; isSplit and
     * hasReleased test for a value of at least zero.
     */
    private static final EntityDataAccessor<Long> SPLIT_AT = SynchedEntityData
            .m_135353_(ModuleYujiDebrisEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Long> RELEASED_AT = SynchedEntityData
            .m_135353_(ModuleYujiDebrisEntity.class, EntityDataSerializers.f_244073_);
    /**
     * The widest fragment spread that passed the chunk and collision test in split; it caps
     * getFragmentSpread and widens the box in m_142242_.
     */
    private static final EntityDataAccessor<Float> SPREAD_LIMIT = SynchedEntityData
            .m_135353_(ModuleYujiDebrisEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> TARGET_HEIGHT = SynchedEntityData
            .m_135353_(ModuleYujiDebrisEntity.class, EntityDataSerializers.f_135029_);

    /**
     * Two cut planes, each stored as a normal (NX, NY, NZ) plus an offset D. PLANE_COUNT says how
     * many are valid, and getCuts ignores any plane at or beyond that count.
     */
    private static final EntityDataAccessor<Float> PLANE_0_NX = SynchedEntityData
            .m_135353_(ModuleYujiDebrisEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> PLANE_0_NY = SynchedEntityData
            .m_135353_(ModuleYujiDebrisEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> PLANE_0_NZ = SynchedEntityData
            .m_135353_(ModuleYujiDebrisEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> PLANE_0_D = SynchedEntityData
            .m_135353_(ModuleYujiDebrisEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> PLANE_1_NX = SynchedEntityData
            .m_135353_(ModuleYujiDebrisEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> PLANE_1_NY = SynchedEntityData
            .m_135353_(ModuleYujiDebrisEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> PLANE_1_NZ = SynchedEntityData
            .m_135353_(ModuleYujiDebrisEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> PLANE_1_D = SynchedEntityData
            .m_135353_(ModuleYujiDebrisEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Byte> PLANE_COUNT = SynchedEntityData
            .m_135353_(ModuleYujiDebrisEntity.class, EntityDataSerializers.f_135027_);

    /**
     * Not synced; once split has run past its guard, this stops a second run even when no planes
     * came out.
     */
    private boolean frontChecked;
    private int groundedTicks;
    /**
     * Ticks left to reach interpolationTarget on the f_46443_ side; m_6453_ sets it to between one
     * and three.
     */
    private int interpolationSteps;
    private Vec3 interpolationTarget = Vec3.f_82478_;

    public ModuleYujiDebrisEntity(final EntityType<? extends ModuleYujiDebrisEntity> type, final Level level) {
        super((EntityType<?>) type, level);
        this.m_20242_(true);
        this.f_19794_ = false;
    }

    /**
     * Returns null for null arguments, for an owner that fails the checks or sits in another
     * level, for a block state that fails any of its checks, or when m_7967_ returns false for the
     * new entity.
     */
    @Nullable
    public static ModuleYujiDebrisEntity spawn(final ServerLevel level, final LivingEntity owner, final BlockPos sourcePos,
            final BlockState blockState, final double liftSpeed, final long liftStartedAt, final float targetHeight) {
        if (level == null || owner == null || sourcePos == null || blockState == null)
            return null;
        if (!owner.m_6084_() || owner.m_9236_() != level || blockState.m_60795_() || blockState.m_155947_()
                || blockState.m_60799_() != RenderShape.MODEL || !blockState.m_60838_(level, sourcePos))
            return null;
        final ModuleYujiDebrisEntity entity = new ModuleYujiDebrisEntity(
                (EntityType<? extends ModuleYujiDebrisEntity>) JujutsucraftaddonModEntities.MODULE_YUJI_DEBRIS.get(),
                level);
        entity.f_19804_.m_135381_(BLOCK_STATE, blockState);
        entity.f_19804_.m_135381_(SOURCE_POS, sourcePos.m_7949_());
        entity.f_19804_.m_135381_(OWNER, Optional.of(owner.m_20148_()));
        // The start time is held at or before the current game time, so the lift age never starts
        // out negative: a start at now+5 is stored as now.
        entity.f_19804_.m_135381_(LIFT_STARTED_AT, Math.min(liftStartedAt, level.m_46467_()));
        entity.f_19804_.m_135381_(LIFT_SPEED,
                (float) ModuleYujiDebrisMath.clampLiftSpeed(liftSpeed));
        // The requested height is kept between 0.5 and 12 blocks; a request of 20 becomes 12.
        entity.f_19804_.m_135381_(TARGET_HEIGHT, Mth.m_14036_(targetHeight, 0.5F, 12.0F));
        // The entity is centred on the block in x and z and placed at the block's own y, so lift
        // heights are measured from there.
        entity.m_6034_(sourcePos.m_123341_() + 0.5D, sourcePos.m_123342_(), sourcePos.m_123343_() + 0.5D);
        return level.m_7967_(entity) ? entity : null;
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(BLOCK_STATE, Blocks.f_50069_.m_49966_());
        this.f_19804_.m_135372_(SOURCE_POS, BlockPos.f_121853_);
        this.f_19804_.m_135372_(OWNER, Optional.empty());
        this.f_19804_.m_135372_(LIFT_STARTED_AT, 0L);
        this.f_19804_.m_135372_(LIFT_SPEED, 0.3F);
        this.f_19804_.m_135372_(STOPPED_HEIGHT, -1.0F);
        this.f_19804_.m_135372_(SPLIT_AT, -1L);
        this.f_19804_.m_135372_(RELEASED_AT, -1L);
        this.f_19804_.m_135372_(SPREAD_LIMIT, 0.0F);
        this.f_19804_.m_135372_(TARGET_HEIGHT, 0.5F);
        this.f_19804_.m_135372_(PLANE_0_NX, 0.0F);
        this.f_19804_.m_135372_(PLANE_0_NY, 0.0F);
        this.f_19804_.m_135372_(PLANE_0_NZ, 0.0F);
        this.f_19804_.m_135372_(PLANE_0_D, 0.0F);
        this.f_19804_.m_135372_(PLANE_1_NX, 0.0F);
        this.f_19804_.m_135372_(PLANE_1_NY, 0.0F);
        this.f_19804_.m_135372_(PLANE_1_NZ, 0.0F);
        this.f_19804_.m_135372_(PLANE_1_D, 0.0F);
        this.f_19804_.m_135372_(PLANE_COUNT, (byte) 0);
    }

    public BlockState getBlockState() {
        return this.f_19804_.m_135370_(BLOCK_STATE);
    }

    public BlockPos getSourcePos() {
        return this.f_19804_.m_135370_(SOURCE_POS);
    }

    /**
     * Ticks since the split plus the partial tick, or -1 before any split. A split at 100, a game
     * time of 103 and a partial tick of 0.5 give 3.5.
     */
    public double getSplitAge(final float partialTick) {
        return this.isSplit()
                ? this.m_9236_().m_46467_() - this.f_19804_.m_135370_(SPLIT_AT) + partialTick
                : -1.0D;
    }

    /**
     * Unlike the split age, this is floored at zero and returns zero before release instead of -1.
     */
    public double getReleaseAge(final float partialTick) {
        return this.hasReleased()
                ? Math.max(0.0D, this.m_9236_().m_46467_() - this.f_19804_.m_135370_(RELEASED_AT) + partialTick)
                : 0.0D;
    }

    /**
     * Rebuilds the cuts from the synced floats, so both sides see the same planes; a slot beyond
     * PLANE_COUNT is passed as null.
     */
    public ModuleYujiDebrisMath.Cuts getCuts() {
        final int count = this.f_19804_.m_135370_(PLANE_COUNT);
        return new ModuleYujiDebrisMath.Cuts(
                count > 0
                        ? new ModuleYujiDebrisMath.Plane(this.f_19804_.m_135370_(PLANE_0_NX),
                                this.f_19804_.m_135370_(PLANE_0_NY), this.f_19804_.m_135370_(PLANE_0_NZ),
                                this.f_19804_.m_135370_(PLANE_0_D))
                        : null,
                count > 1
                        ? new ModuleYujiDebrisMath.Plane(this.f_19804_.m_135370_(PLANE_1_NX),
                                this.f_19804_.m_135370_(PLANE_1_NY), this.f_19804_.m_135370_(PLANE_1_NZ),
                                this.f_19804_.m_135370_(PLANE_1_D))
                        : null);
    }

    public boolean isSplit() {
        return this.f_19804_.m_135370_(SPLIT_AT) >= 0L;
    }

    public boolean hasReleased() {
        return this.f_19804_.m_135370_(RELEASED_AT) >= 0L;
    }

    /**
     * On the side without f_46443_, runs at most once per entity and never after release. The lift
     * is frozen before the cut is taken, so the planes are computed from the position the debris
     * stopped at.
     */
    public void split(final long worldTime, final Vec3 origin) {
        if (this.m_9236_().f_46443_ || this.m_213877_() || this.frontChecked || this.hasReleased())
            return;
        this.freezeLift();
        this.frontChecked = true;
        // The offset from origin is measured half a block above the entity's y.
        final ModuleYujiDebrisMath.Cuts cuts = ModuleYujiDebrisMath.cuts(this.m_20185_() - origin.f_82479_,
                this.m_20186_() + 0.5D - origin.f_82480_, this.m_20189_() - origin.f_82481_);
        if (cuts.planeCount() > 0) {
            final ModuleYujiDebrisMath.Plane plane = cuts.planes().get(0);
            this.f_19804_.m_135381_(PLANE_0_NX, (float) plane.nx());
            this.f_19804_.m_135381_(PLANE_0_NY, (float) plane.ny());
            this.f_19804_.m_135381_(PLANE_0_NZ, (float) plane.nz());
            this.f_19804_.m_135381_(PLANE_0_D, (float) plane.d());
        }
        if (cuts.planeCount() > 1) {
            final ModuleYujiDebrisMath.Plane plane = cuts.planes().get(1);
            this.f_19804_.m_135381_(PLANE_1_NX, (float) plane.nx());
            this.f_19804_.m_135381_(PLANE_1_NY, (float) plane.ny());
            this.f_19804_.m_135381_(PLANE_1_NZ, (float) plane.nz());
            this.f_19804_.m_135381_(PLANE_1_D, (float) plane.d());
        }
        this.f_19804_.m_135381_(PLANE_COUNT, (byte) cuts.planeCount());
        // With zero planes, SPLIT_AT keeps its -1, so isSplit stays false, but the lift is already
        // frozen and frontChecked already set.
        if (cuts.planeCount() == 0)
            return;
        final AABB unsplitBounds = this.m_20191_();
        final ServerLevel serverLevel = (ServerLevel) this.m_9236_();
        // A spread is safe only if the widened box stays inside loaded chunks and free of collisions
        final float spreadLimit = ModuleYujiDebrisMath.safeFragmentSpread(spread -> {
            final AABB shape = unsplitBounds.m_82400_(spread);
            final int minChunkX = Mth.m_14107_(shape.f_82288_) >> 4;
            // One ten-millionth is taken off the upper edges so that a box ending exactly on a
            // chunk border does not pull in the next chunk. A maxX of 32.0 floors to 31 and gives
            // chunk 1, not chunk 2.
            final int maxChunkX = Mth.m_14107_(shape.f_82291_ - 1.0E-7D) >> 4;
            final int minChunkZ = Mth.m_14107_(shape.f_82290_) >> 4;
            final int maxChunkZ = Mth.m_14107_(shape.f_82293_ - 1.0E-7D) >> 4;
            for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++)
                for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++)
                    if (!serverLevel.m_7726_().m_5563_(chunkX, chunkZ))
                        return false;
            return serverLevel.m_45756_(this, shape);
        });
        // SPREAD_LIMIT is written before SPLIT_AT, so by the time isSplit turns true, the limit
        // that widens the box is already in place.
        this.f_19804_.m_135381_(SPREAD_LIMIT, spreadLimit);
        // The split time is clamped to between zero and the current game time, which keeps the
        // split age from going negative.
        this.f_19804_.m_135381_(SPLIT_AT, Math.max(0L, Math.min(worldTime, this.m_9236_().m_46467_())));
        // The current position is applied again after SPLIT_AT is set, so that anything worked out
        // from it runs with isSplit already true.
        this.m_146884_(this.m_20182_());
    }

    /**
     * Only one release takes effect, because RELEASED_AT is no longer -1 afterwards. The time is
     * clamped the same way as in split.
     */
    public void release(final long worldTime) {
        if (this.m_9236_().f_46443_ || this.m_213877_() || this.hasReleased())
            return;
        this.freezeLift();
        this.f_19804_.m_135381_(RELEASED_AT, Math.max(0L, Math.min(worldTime, this.m_9236_().m_46467_())));
        this.m_20256_(Vec3.f_82478_);
        this.f_19812_ = true;
    }

    /**
     * Records the height above the source block, floored at zero: a y of 65.7 over a source at 64
     * gives 1.7. From then on, getVisualLiftHeight returns this number and the tick skips its rise
     * step.
     */
    private void freezeLift() {
        this.f_19804_.m_135381_(STOPPED_HEIGHT,
                (float) Math.max(0.0D, this.m_20186_() - this.getSourcePos().m_123342_()));
        this.m_20256_(Vec3.f_82478_);
    }

    public double getVisualLiftHeight(final float partialTick) {
        final float stopped = this.f_19804_.m_135370_(STOPPED_HEIGHT);
        if (stopped >= 0.0F)
            return stopped;
        // Before freezing, the height is worked out from the time since LIFT_STARTED_AT, so both
        // sides get the same curve without sending a position every tick.
        final double age = this.m_9236_().m_46467_()
                - this.f_19804_.m_135370_(LIFT_STARTED_AT)
                + partialTick;
        return ModuleYujiDebrisMath.liftHeight(age, this.f_19804_.m_135370_(LIFT_SPEED),
                this.f_19804_.m_135370_(TARGET_HEIGHT));
    }

    /**
     * The spread comes from the ages since split and release, but it never goes past SPREAD_LIMIT,
     * the largest spread split found to pass its test. Before release, the release age is zero.
     */
    public double getFragmentSpread(final float partialTick) {
        if (!this.isSplit())
            return 0.0D;
        final double splitAge = this.m_9236_().m_46467_() - this.f_19804_.m_135370_(SPLIT_AT)
                + partialTick;
        final double releaseAge = this.hasReleased()
                ? this.m_9236_().m_46467_() - this.f_19804_.m_135370_(RELEASED_AT)
                        + partialTick
                : 0.0D;
        return Math.min(this.f_19804_.m_135370_(SPREAD_LIMIT),
                ModuleYujiDebrisMath.fragmentSpread(splitAge, releaseAge));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // This side only eases toward the last received target. Dividing by the steps left makes
        // the final step land exactly: with three steps it moves 1/3, then 1/2, then all the rest.
        if (this.m_9236_().f_46443_) {
            if (this.interpolationSteps > 0) {
                final double fraction = 1.0D / this.interpolationSteps--;
                this.m_146884_(this.m_20182_().m_165921_(this.interpolationTarget, fraction));
            }
            return;
        }
        // All logic from here on runs only on the ServerLevel side.
        final long now = this.m_9236_().m_46467_();
        final long age = Math.max(0L, now - this.f_19804_.m_135370_(LIFT_STARTED_AT));
        // The entity gets at most 160 ticks from the lift start, and it also ends once it is more
        // than 16 blocks under the value m_141937_ returns.
        if (age >= 160L
                || this.m_20186_() < this.m_9236_().m_141937_() - 16) {
            this.m_146870_();
            return;
        }
        // The debris is released if the owner UUID no longer leads to a living entity that passes
        // m_6084_, or once 80 ticks have passed since the lift began.
        if (!this.hasReleased()) {
            final UUID ownerId = this.f_19804_.m_135370_(OWNER).orElse(null);
            final Entity owner = ownerId == null ? null : ((ServerLevel) this.m_9236_()).m_8791_(ownerId);
            if (!(owner instanceof final LivingEntity living) || !living.m_6084_()
                    || age >= 80L)
                this.release(now);
        }
        if (this.hasReleased()) {
            // Falling adds -0.04 to vertical motion each tick, moves by that amount, then keeps 98
            // percent of the motion.
            final Vec3 movement = this.m_20184_().m_82520_(0.0D, -0.04D, 0.0D);
            this.m_20256_(movement);
            this.m_6478_(MoverType.SELF, movement);
            this.m_20256_(this.m_20184_().m_82490_(0.98D));
            if (this.m_20096_()) {
                this.m_20256_(Vec3.f_82478_);
                // The four block particles are sent only on the first grounded tick of a run. Six
                // grounded ticks in a row end the entity, and leaving the ground starts the count
                // again.
                if (++this.groundedTicks == 1)
                    ModuleYujiParticleBudget.send(
                            (ServerLevel) this.m_9236_(),
                            new BlockParticleOption(ParticleTypes.f_123794_, this.getBlockState()),
                            this.m_20185_(), this.m_20186_(), this.m_20189_(), 4, 0.3D, 0.04D, 0.3D, 0.04D);
                if (this.groundedTicks >= 6)
                    this.m_146870_();
            } else
                this.groundedTicks = 0;
            return;
        }
        // The rise step only ever moves upward. With a desired y of 66 and a current y of 65.4, it
        // moves 0.6 and never a negative amount. The lift freezes when f_19863_ is set or at 10
        // ticks of age, whichever comes first.
        if (this.f_19804_.m_135370_(STOPPED_HEIGHT) < 0.0F) {
            final double desiredY = this.getSourcePos().m_123342_() + this.getVisualLiftHeight(0.0F);
            final double rise = Math.max(0.0D, desiredY - this.m_20186_());
            this.m_6478_(MoverType.SELF, new Vec3(0.0D, rise, 0.0D));
            if (this.f_19863_ || age >= 10L)
                this.freezeLift();
        }
    }

    @Override
    public void m_6453_(final double x, final double y, final double z, final float yaw, final float pitch,
            final int steps, final boolean teleport) {
        // A teleport goes straight to the new position and cancels any easing still under way;
        // otherwise the step count is clamped, so a request of 10 steps becomes 3.
        if (teleport) {
            this.m_6034_(x, y, z);
            this.interpolationSteps = 0;
        } else {
            this.interpolationTarget = new Vec3(x, y, z);
            this.interpolationSteps = Mth.m_14045_(steps, 1, 3);
        }
        this.m_19915_(yaw, pitch);
    }

    @Override
    protected AABB m_142242_() {
        final AABB box = super.m_142242_();
        // After the split, the box is widened by the same SPREAD_LIMIT that bounds the visual
        // spread.
        return this.isSplit() ? box.m_82400_(this.f_19804_.m_135370_(SPREAD_LIMIT)) : box;
    }

    @Override
    public AABB m_6921_() {
        // Pads the box by 0.4 on every side.
        return this.m_20191_().m_82400_(0.4D);
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_6097_() {
        return false;
    }

    /**
     * Every damage call returns false, and the entity's state does not change.
     */
    @Override
    public boolean m_6469_(final DamageSource source, final float amount) {
        return false;
    }

    @Override
    public boolean m_6783_(final double distance) {
        // The bound is 64 × 64 × 2.25 = 9216, which is 96 squared.
        return distance < 64.0D * 64.0D * 2.25D;
    }

    @Override
    protected void m_7378_(final CompoundTag tag) {
    }

    @Override
    protected void m_7380_(final CompoundTag tag) {
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Uses Forge's spawn packet, so the entity is created on the client through Forge's
        // networking.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
