package com.fensafen.jujutsucraftaddon.entity;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModSounds;
import com.fensafen.jujutsucraftaddon.util.AwakeningTargetFilter;
import com.fensafen.jujutsucraftaddon.util.ProtectedRegionRegistry;

import javax.annotation.Nullable;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PlayMessages;
import net.minecraftforge.registries.ForgeRegistries;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Sukuna's Dismantle slash projectile.
 */
public class SukunaDismantleSlashEntity extends ThrowableProjectile implements GeoEntity {

    /** Lifetime cap in ticks (30 t = 1.5 s). */
    public static final int MAX_LIFETIME_TICKS = 30;

    /** Default speed (blocks/tick). */
    public static final float DEFAULT_SPEED = 3.5f;

    private static final ResourceKey<DamageType> DAMAGE_CURSE_KEY = ResourceKey.m_135785_(
            Registries.f_268580_, new ResourceLocation("jujutsucraft", "damage_curse"));

    /** JJC slash particle id (looked up lazily). */
    private static final ResourceLocation JJC_SLASH_PARTICLE_ID = new ResourceLocation("jujutsucraft", "particle_slash");
    @Nullable
    private static ParticleOptions jjcSlashParticle = null;
    private static boolean jjcSlashLookupDone = false;

    /**
     * Synched flag: when true, the slash cuts a horizontal row of three blocks
     * instead of a vertical column.
     */
    private static final EntityDataAccessor<Boolean> DATA_VERTICAL_PLANE =
            SynchedEntityData.m_135353_(SukunaDismantleSlashEntity.class, EntityDataSerializers.f_135035_);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    private int ticksAlive = 0;
    /** Damage dealt on hit. */
    private float damage = 0.0f;
    /** When true, this slash spawns no trail particles. */
    private boolean silent = false;

    /**
     * The packet is ignored. The type always comes from the addon's entity registry.
     */
    public SukunaDismantleSlashEntity(PlayMessages.SpawnEntity packet, Level world) {
        super(JujutsucraftaddonModEntities.SUKUNA_DISMANTLE_SLASH.get(), world);
        // This runs alongside the zero gravity value below, so the slash never drops.
        this.m_20242_(true);
    }

    public SukunaDismantleSlashEntity(EntityType<? extends SukunaDismantleSlashEntity> type, Level world) {
        super(type, world);
        this.m_20242_(true);
    }

    public SukunaDismantleSlashEntity(EntityType<? extends SukunaDismantleSlashEntity> type, LivingEntity thrower, Level world) {
        super(type, thrower, world);
        this.m_20242_(true);
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    protected void m_8097_() {
        // False is the default here, so a slash that is never set uses the branch that cuts a
        // vertical column of three blocks.
        this.f_19804_.m_135372_(DATA_VERTICAL_PLANE, Boolean.FALSE);
    }

    /**
     * Zero-gravity: {@link ThrowableProjectile#m_7139_} returns the gravity force
     * multiplier. We override to 0 so the slash travels in a straight line until
     * it either hits something or hits {@link #MAX_LIFETIME_TICKS}.
     */
    @Override
    protected float m_7139_() {
        return 0.0f;
    }

    public float getDamage() {
        return this.damage;
    }

    public void setDamage(float damage) {
        // The default is 0. A slash left at 0 still applies fatigue, plays the sound and despawns
        // on hit.
        this.damage = damage;
    }

    public boolean isVerticalPlane() {
        return this.f_19804_.m_135370_(DATA_VERTICAL_PLANE);
    }

    /**
     * The value is stored in synched entity data, so clients see the change.
     */
    public void setVerticalPlane(boolean vertical) {
        this.f_19804_.m_135381_(DATA_VERTICAL_PLANE, vertical);
    }

    /** Mark this slash as silent (no trail particles). */
    @Override
    public void m_20225_(boolean silent) {
        // This does not call the parent method. The flag only stops trail particles, and it is not
        // written to NBT.
        this.silent = silent;
    }

    public boolean isSilentSlash() {
        return this.silent;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        this.ticksAlive++;
        // The counter rises after the parent tick, so ticks 1 to 29 run the trail and block
        // cutting, and the slash is removed on tick 30. Because the count is saved, a reloaded
        // slash keeps its remaining lifetime.
        if (this.ticksAlive >= MAX_LIFETIME_TICKS) {
            this.m_146870_();
            return;
        }

        // Visual + block-destruction updates only on server tick of slash.
        if (!(this.m_9236_() instanceof ServerLevel sl)) {
            return;
        }

        // Trail particles (skip when silent)
        if (!this.silent) {
            ParticleOptions jjcParticle = getJjcSlashParticle();
            if (jjcParticle != null) {
                sl.m_8767_(jjcParticle, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                        2, 0.1, 0.1, 0.1, 0.0);
            }
            sl.m_8767_(JujutsucraftaddonModParticleTypes.SUKUNA_SLASH.get(),
                    this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    1, 0.05, 0.05, 0.05, 0.0);
        }

        // Destroy blocks along the 1×3 plane.
        destroyBlocksAlongPath(sl);
    }

    /**
     * Destroys blocks in a 1×3 plane perpendicular to the flight vector.
     * For a horizontal slash, the plane is three Y values at the same X/Z.
     * For a vertical slash, the plane is three positions along the horizontal
     * axis perpendicular to the flight direction. The slash carrier's first
     * block is at {@code floor(position)}.
     */
    private void destroyBlocksAlongPath(ServerLevel sl) {
        // This gate applies to every caster, players included. With the rule off, the slash flies
        // and hits but never cuts blocks.
        if (!sl.m_6106_().m_5470_().m_46207_(GameRules.f_46132_)) {
            return; // mobGriefing off
        }
        // These are floored block coordinates, so an entity at x = -0.2 cuts block x = -1.
        int bx = this.m_146903_();
        int by = this.m_146904_();
        int bz = this.m_146907_();

        if (this.isVerticalPlane()) {
            // Vertical plane is perpendicular to the horizontal flight direction.
            Vec3 fwd = this.m_20184_().m_82556_() > 0.001
                    ? this.m_20184_().m_82541_()
                    : new Vec3(0, 0, 1);
            // Pick a perpendicular horizontal axis
            int dx, dz;
            // Ties go to the X axis. A 45° heading such as (0.7, 0, 0.7), or a near-zero velocity
            // that falls back to (0,0,1), gives a row along X. A heading of (0.9, 0, 0.3) gives a
            // row along Z.
            if (Math.abs(fwd.f_82481_) >= Math.abs(fwd.f_82479_)) {
                // mostly Z forward → plane along X
                dx = 1; dz = 0;
            } else {
                dx = 0; dz = 1;
            }
            for (int off = -1; off <= 1; off++) {
                BlockPos pos = new BlockPos(bx + off * dx, by, bz + off * dz);
                tryRemoveBlock(sl, pos);
            }
        } else {
            // Horizontal slash: plane is 1×3 vertical (at the entity's XZ).
            for (int yOff = -1; yOff <= 1; yOff++) {
                BlockPos pos = new BlockPos(bx, by + yOff, bz);
                tryRemoveBlock(sl, pos);
            }
        }
    }

    private static void tryRemoveBlock(ServerLevel sl, BlockPos pos) {
        BlockState state = sl.m_8055_(pos);
        Block block = state.m_60734_();
        // Only bedrock, barrier, air and blocks in a protected region are skipped. Every other
        // state, fluids and hard blocks included, is removed.
        if (block == Blocks.f_50752_        // bedrock
                || block == Blocks.f_50375_  // barrier
                || state.m_60795_()) {       // already air
            return;
        }
        if (ProtectedRegionRegistry.isProtected(sl, pos)) return;
        // Remove the block without drops.
        sl.m_7471_(pos, false);
        // Block-break particles and sound.
        sl.m_46796_(2001, pos, Block.m_49956_(state));
    }

    @Nullable
    private static ParticleOptions getJjcSlashParticle() {
        // The result is cached once for all slashes. If the particle is absent, null is stored and
        // the lookup is never retried.
        if (jjcSlashLookupDone) {
            return jjcSlashParticle;
        }
        ParticleType<?> type = ForgeRegistries.PARTICLE_TYPES.getValue(JJC_SLASH_PARTICLE_ID);
        // Only particle types that are their own options, as simple particle types are, pass this
        // test. Any other type leaves only the addon trail particle.
        if (type instanceof ParticleOptions po) {
            jjcSlashParticle = po;
        }
        jjcSlashLookupDone = true;
        return jjcSlashParticle;
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        // Hit an entity (and not the original caster).
        super.m_5790_(result);
        if (this.m_9236_().m_5776_()) return;
        Entity hit = result.m_82443_();
        Entity owner = this.m_19749_();
        // The slash is not discarded here, so it passes through its caster and keeps flying.
        if (hit == owner) {
            return;
        }
        // Player casters only hit targets the awakening filter accepts.
        if (hit instanceof LivingEntity target) {
            // A non-player owner, or no owner, skips the filter and always damages.
            if (owner instanceof Player casterPlayer
                    && !AwakeningTargetFilter.isValidEnemyTarget(casterPlayer, target)) {
                this.m_146870_();
                return;
            }
            // Targets inside a protected region take no damage; the slash despawns.
            if (this.m_9236_() instanceof ServerLevel sl
                    && ProtectedRegionRegistry.isProtected(
                            sl, target.m_20185_(), target.m_20186_(), target.m_20189_())) {
                this.m_146870_();
                return;
            }
            DamageSource source;
            // The curse damage type is looked up in the level's registry at hit time. If it is
            // missing, the lookup throws and a built-in type from the level's damage sources is
            // used instead.
            try {
                Holder<DamageType> holder = this.m_9236_().m_9598_()
                        .m_175515_(Registries.f_268580_)
                        .m_246971_(DAMAGE_CURSE_KEY);
                source = new DamageSource(holder, this, owner);
            } catch (Exception e) {
                source = new DamageSource(this.m_269291_().m_269425_().m_269150_(), this, owner);
            }
            target.m_6469_(source, this.damage);
            // JJC "fatigue" status on hit.
            if (!target.m_9236_().m_5776_()) {
                MobEffect fatigueEffect = JujutsucraftModMobEffects.FATIGUE.get();
                int existingAmp = 0;
                MobEffectInstance existing = target.m_21124_(fatigueEffect);
                if (existing != null) {
                    existingAmp = existing.m_19564_();
                }
                // The fatigue effect is reapplied for 20 ticks at the target's current amplifier,
                // or 0 if it has none. Repeated hits refresh the duration without raising the
                // level, and no effect particles are shown.
                target.m_7292_(new MobEffectInstance(fatigueEffect, 20, existingAmp, false, false));
            }
            // Hit sound
            this.m_9236_().m_5594_(null, target.m_20183_(),
                    JujutsucraftaddonModSounds.SLASH2.get(),
                    SoundSource.PLAYERS,
                    1.0f, 1.0f + this.f_19796_.m_188501_() * 0.2f);
            this.m_146870_();
        } else {
            // A non-living entity ends the slash without damage or effects.
            this.m_146870_();
        }
    }

    @Override
    protected void m_8060_(BlockHitResult result) {
        // Block hit handled by per-tick path destruction. Despawn the projectile.
        super.m_8060_(result);
        // The block at the hit point is not removed here. Only blocks the slash has already
        // occupied during its ticks were cut.
        this.m_146870_();
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // These keys must match the ones read on load. Renaming them makes saved slashes load as 0
        // ticks, 0 damage and false.
        tag.m_128405_("SukunaSlashTicksAlive", this.ticksAlive);
        tag.m_128350_("SukunaSlashDamage", this.damage);
        tag.m_128379_("SukunaSlashVertical", this.isVerticalPlane());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.ticksAlive = tag.m_128451_("SukunaSlashTicksAlive");
        this.damage = tag.m_128457_("SukunaSlashDamage");
        this.setVerticalPlane(tag.m_128471_("SukunaSlashVertical"));
    }

    // ----- Geckolib -----

    private static final RawAnimation FLY_ANIM = RawAnimation.begin().thenLoop("fly");

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar data) {
        // A transition time of 0 switches to the fly loop with no blending.
        data.add(new AnimationController<>(this, "main", 0, this::handleAnim));
    }

    private PlayState handleAnim(AnimationState<SukunaDismantleSlashEntity> state) {
        state.setAnimation(FLY_ANIM);
        return PlayState.CONTINUE;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
