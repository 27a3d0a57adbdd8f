/*
 * Implements a wide net of slashes with no gravity that travels for up to 60 ticks and does all
 * its work from its own tick, not from projectile collision callbacks. On the server, each tick it
 * sprays particles over a 6-by-6 sheet and scans a fixed axis-aligned box for living entities,
 * passing each new one once to applyHit. With mob griefing on, it also removes the non-air blocks
 * in a 7-by-7 grid at its block z. The alreadyHit set enforces the one-hit rule, while ticksAlive
 * and the per-victim damage are saved and reloaded with the entity. Callers must set the
 * per-victim damage, since it defaults to zero.
 */
package com.fensafen.jujutsucraftaddon.entity;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModSounds;
import com.fensafen.jujutsucraftaddon.util.AwakeningTargetFilter;
import com.fensafen.jujutsucraftaddon.util.ProtectedRegionRegistry;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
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
import net.minecraft.world.phys.AABB;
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
 * <h3>SukunaDismantleNetEntity</h3>
 *
 * <p>Wide-sheet "dismantle net" projectile. Each tick it sprays slash particles
 * across its sheet, damages every living entity inside its hit box once, and
 * clears the blocks in its footprint. It does not stop on entity or block hits
 * and despawns after {@link #MAX_LIFETIME_TICKS}.
 */
public class SukunaDismantleNetEntity extends ThrowableProjectile implements GeoEntity {

    // ═══════════════════════════════════════════════════════════════════
    // TUNING
    //   • hit box: ±3 on x/y, ±0.6 on z around the centre
    //   • lifetime: 60 ticks (3 s)
    // ═══════════════════════════════════════════════════════════════════

    /** AABB half-width on x and y axes. Entity hitbox = ±3 around center (6×6×1.2). */
    public static final double HIT_HALF_WIDTH  = 3.0;
    /**
     * Half-height on y. The footprint loop rounds both half sizes up, so 3.0 gives block offsets
     * from -3 to 3.
     */
    public static final double HIT_HALF_HEIGHT = 3.0;
    /** 60 ticks = 3 s. */
    public static final int    MAX_LIFETIME_TICKS = 60;
    public static final float  DEFAULT_SPEED      = 1.2f;

    /** Damage type used for hits. */
    private static final ResourceKey<DamageType> DAMAGE_CURSE_KEY = ResourceKey.m_135785_(
            Registries.f_268580_, new ResourceLocation("jujutsucraft", "damage_curse"));

    /** Optional particle used along the trail; skipped if not registered as particle options. */
    private static final ResourceLocation JJC_SLASH_PARTICLE_ID = new ResourceLocation("jujutsucraft", "particle_slash");
    /**
     * Shared by all nets and resolved at most once per class load by getJjcSlashParticle. It stays
     * null if the registered type cannot itself serve as particle options.
     */
    @Nullable private static ParticleOptions jjcSlashParticle = null;
    /**
     * Set after the first lookup whether or not a particle was found, so a miss is never retried.
     */
    private static boolean jjcSlashLookupDone = false;

    // ─── State ──────────────────────────────────────────────────────────
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * The net's own lifetime counter, separate from the entity tick count. It is saved to NBT so a
     * reloaded net resumes its remaining lifetime instead of restarting.
     */
    private int   ticksAlive       = 0;
    /** Damage dealt to each victim; 0 unless set via {@link #setDamagePerVictim(float)}. */
    private float damagePerVictim  = 0f;
    /** Entities already touched this flight — one hit per victim. */
    private final Set<UUID> alreadyHit = new HashSet<>();

    // ═══════════════════════════════════════════════════════════════════
    // CONSTRUCTORS
    // ═══════════════════════════════════════════════════════════════════

    public SukunaDismantleNetEntity(PlayMessages.SpawnEntity packet, Level world) {
        // Client spawn path: the packet contents are ignored and the entity is built from the
        // registered SUKUNA_DISMANTLE_NET type with no gravity.
        super(JujutsucraftaddonModEntities.SUKUNA_DISMANTLE_NET.get(), world);
        this.m_20242_(true);
    }

    public SukunaDismantleNetEntity(EntityType<? extends SukunaDismantleNetEntity> type, Level world) {
        super(type, world);
        this.m_20242_(true);
    }

    public SukunaDismantleNetEntity(EntityType<? extends SukunaDismantleNetEntity> type,
                                    LivingEntity owner, Level world) {
        // The base class records the owner and starts the net at the owner's position;
        // scanAndHitVictims and the damage source later read that owner back.
        super(type, owner, world);
        this.m_20242_(true);
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Forge's spawn packet makes the client build the entity through the packet constructor.
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    protected void m_8097_() {
        // No synced data.
    }

    /**
     * Zero gravity, matching the no-gravity flag set in every constructor.
     */
    @Override
    protected float m_7139_() { return 0.0f; }

    // ═══════════════════════════════════════════════════════════════════
    // SETTERS
    // ═══════════════════════════════════════════════════════════════════

    /** Damage dealt to each victim inside the hit box. */
    public float getDamagePerVictim() { return this.damagePerVictim; }
    /**
     * The value is not clamped: zero or negative values go straight to the hurt call in applyHit.
     */
    public void  setDamagePerVictim(float dmg) { this.damagePerVictim = dmg; }

    // ═══════════════════════════════════════════════════════════════════
    // TICK — lifetime + trail + continuous AABB hit-scan
    // ═══════════════════════════════════════════════════════════════════

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Counted on both sides, so the client and the server each remove their own copy at the
        // limit.
        this.ticksAlive++;

        // Reaching 60 removes the net before any scan that tick, so a fresh net scans on at most
        // 59 ticks.
        if (this.ticksAlive >= MAX_LIFETIME_TICKS) { this.m_146870_(); return; }
        // Particles, damage and block removal run only on the server; sending particles through
        // the server level forwards them to nearby clients.
        if (!(this.m_9236_() instanceof ServerLevel sl)) return;

        spawnTrailParticles(sl);
        scanAndHitVictims(sl);
        destroyBlocksInFootprint(sl);
    }

    // ─── Trail particles ────────────────────────────────────────────────

    private void spawnTrailParticles(ServerLevel sl) {
        // Cached after the first call; null means only the addon particle is sent.
        ParticleOptions jjc = getJjcSlashParticle();
        for (int i = 0; i < 8; i++) {
            // A random double in [0,1), minus 0.5 and times 6, gives an x offset in [-3,3). The y
            // offset works the same way, while z spans only [-0.3,0.3), so the spray forms a thin
            // sheet.
            double dx = (this.f_19796_.m_188500_() - 0.5) * HIT_HALF_WIDTH * 2;
            double dy = (this.f_19796_.m_188500_() - 0.5) * HIT_HALF_HEIGHT * 2;
            double dz = (this.f_19796_.m_188500_() - 0.5) * 0.6;
            if (jjc != null) {
                sl.m_8767_(jjc, m_20185_() + dx, m_20186_() + dy, m_20189_() + dz,
                        1, 0.05, 0.05, 0.05, 0.0);
            }
            // Even indices only, so each tick sends 4 addon particles against up to 8 of the
            // jujutsucraft particle.
            if (i % 2 == 0) {
                sl.m_8767_(JujutsucraftaddonModParticleTypes.SUKUNA_SLASH.get(),
                        m_20185_() + dx, m_20186_() + dy, m_20189_() + dz,
                        1, 0.05, 0.05, 0.05, 0.0);
            }
        }
    }

    // ─── AABB collision ─────────────────────────────────────────────────

    private void scanAndHitVictims(ServerLevel sl) {
        Entity owner = this.m_19749_();
        // The box is fixed to world axes, 6 wide on x, 6 tall on y and 1.2 deep on z, whatever
        // direction the net travels.
        AABB hitBox = new AABB(
                m_20185_() - HIT_HALF_WIDTH,  m_20186_() - HIT_HALF_HEIGHT, m_20189_() - 0.6,
                m_20185_() + HIT_HALF_WIDTH,  m_20186_() + HIT_HALF_HEIGHT, m_20189_() + 0.6);
        List<LivingEntity> victims = sl.m_6443_(LivingEntity.class, hitBox,
                e -> e != owner && e.m_6084_() && !e.m_5833_() && !alreadyHit.contains(e.m_20148_()));
        for (LivingEntity victim : victims) {
            if (victim == owner) continue;
            // The enemy filter applies only to player owners; with a null or non-player owner,
            // every living entity in the box is hit.
            if (owner instanceof Player casterPlayer
                    && !AwakeningTargetFilter.isValidEnemyTarget(casterPlayer, victim)) continue;
            // A protected victim is not added to alreadyHit, so it is checked again on each later
            // tick and can be hit once it leaves the region.
            if (ProtectedRegionRegistry
                    .isProtected(sl, victim.m_20185_(), victim.m_20186_(), victim.m_20189_())) continue;
            // Recorded before applyHit, so a victim that stays inside the box for many ticks is
            // hit only once by this net.
            alreadyHit.add(victim.m_20148_());
            applyHit(sl, victim, owner);
        }
    }

    private void applyHit(ServerLevel sl, LivingEntity victim, @Nullable Entity owner) {
        DamageSource source;
        try {
            // Throws if the curse damage type is missing, which switches to the generic source in
            // the catch block.
            Holder<DamageType> holder = sl.m_9598_()
                    .m_175515_(Registries.f_268580_)
                    .m_246971_(DAMAGE_CURSE_KEY);
            // The net is the direct entity of the damage and its owner, possibly null, is the
            // causing entity.
            source = new DamageSource(holder, this, owner);
        } catch (Exception e) {
            source = m_269291_().m_269425_();
        }

        // Clears the post-hit invulnerability window, so a victim struck moments earlier by
        // another attack still takes this damage.
        victim.f_19802_ = 0;
        victim.m_6469_(source, damagePerVictim);

        // Refresh fatigue, keeping any existing amplifier.
        MobEffect fatigueEffect = JujutsucraftModMobEffects.FATIGUE.get();
        // The new 40-tick instance reuses the current amplifier, or 0 when no fatigue is present;
        // for example, an existing amplifier of 2 yields a new 40-tick instance at 2.
        int existingAmp = 0;
        MobEffectInstance existing = victim.m_21124_(fatigueEffect);
        if (existing != null) {
            existingAmp = existing.m_19564_();
        }
        victim.m_7292_(new MobEffectInstance(fatigueEffect, 40, existingAmp, false, false));

        // Light knockback along trail
        Vec3 vel = this.m_20184_();
        // Falls back to +z when the squared speed is at most 0.01 (a speed of 0.1), since a
        // near-zero vector gives no usable direction.
        Vec3 kbDir = vel.m_82556_() > 0.01 ? vel.m_82541_() : new Vec3(0, 0, 1);
        // Replaces the victim's velocity rather than adding to it: 0.6 horizontally along the
        // net's travel and a fixed 0.25 upward. For example, travel straight along +x gives (0.6,
        // 0.25, 0).
        victim.m_20334_(kbDir.f_82479_ * 0.6, 0.25, kbDir.f_82481_ * 0.6);
        // Flags the velocity change so the server sends it to the client.
        victim.f_19864_ = true;

        // The pitch ranges from 0.95 to 1.1, adding a random float times 0.15.
        sl.m_5594_(null, victim.m_20183_(),
                JujutsucraftaddonModSounds.SLASH2.get(),
                SoundSource.PLAYERS, 1.0f, 0.95f + this.f_19796_.m_188501_() * 0.15f);

        // Slash impact burst
        sl.m_8767_(JujutsucraftaddonModParticleTypes.SUKUNA_SLASH.get(),
                victim.m_20185_(), victim.m_20186_() + victim.m_20206_() * 0.5, victim.m_20189_(),
                10, 0.4, 0.4, 0.4, 0.1);
    }

    // ─── Block destruction in footprint ─────────────────────────────────

    private void destroyBlocksInFootprint(ServerLevel sl) {
        // Reads the mob-griefing rule from the level data; when it is off, no blocks are touched.
        if (!sl.m_6106_().m_5470_().m_46207_(GameRules.f_46132_)) return;
        int cx = this.m_146903_(), cy = this.m_146904_(), cz = this.m_146907_();
        // ceil(3.0) is 3, so dx and dy each run from -3 to 3, giving 49 positions, all in the
        // single block plane at the net's z.
        int halfW = (int) Math.ceil(HIT_HALF_WIDTH);
        int halfH = (int) Math.ceil(HIT_HALF_HEIGHT);
        for (int dx = -halfW; dx <= halfW; dx++) {
            for (int dy = -halfH; dy <= halfH; dy++) {
                BlockPos pos = new BlockPos(cx + dx, cy + dy, cz);
                BlockState bs = sl.m_8055_(pos);
                Block b = bs.m_60734_();
                // Air and two hard-coded block types are skipped before the protection check runs.
                if (b == Blocks.f_50752_ || b == Blocks.f_50375_
                    || bs.m_60795_()) continue;
                // Protection is tested at the block's centre by adding 0.5 on each axis.
                if (ProtectedRegionRegistry
                        .isProtected(sl, cx + dx + 0.5, cy + dy + 0.5, cz + 0.5)) continue;
                // The block is removed without drops, and then a level event is sent carrying the
                // removed state's id.
                sl.m_7471_(pos, false);
                sl.m_46796_(2001, pos, Block.m_49956_(bs));
            }
        }
    }

    // ─── Particle lookup (lazy + cached) ────────────────────────────────

    @Nullable
    private static ParticleOptions getJjcSlashParticle() {
        // Static cache shared by every net: after the first call the registry is never queried
        // again, even when the result was null.
        if (jjcSlashLookupDone) return jjcSlashParticle;
        ParticleType<?> type =
                ForgeRegistries.PARTICLE_TYPES.getValue(JJC_SLASH_PARTICLE_ID);
        // Only a particle type that is itself particle options, such as a type without extra
        // parameters, can be sent as is; any other type leaves the cache null.
        if (type instanceof ParticleOptions po) jjcSlashParticle = po;
        jjcSlashLookupDone = true;
        return jjcSlashParticle;
    }

    // ═══════════════════════════════════════════════════════════════════
    // HIT HANDLERS — no-ops. AABB scan drives damage.
    // ═══════════════════════════════════════════════════════════════════

    @Override protected void m_5790_(EntityHitResult result) { /* AABB scan handles it */ }
    @Override protected void m_8060_(BlockHitResult result)  { /* never despawn on blocks */ }
    /**
     * The general hit callback is emptied too, so contacts never reach the handlers above: only
     * the tick scan deals damage and only the lifetime removes the net.
     */
    @Override protected void m_6532_(HitResult result)       { /* hits are handled by the AABB scan */ }

    // ═══════════════════════════════════════════════════════════════════
    // NBT
    // ═══════════════════════════════════════════════════════════════════

    @Override
    public void m_7380_(CompoundTag tag) {
        // Persists the lifetime counter and the damage. alreadyHit is not saved, so after a
        // reload, earlier victims can be hit again.
        super.m_7380_(tag);
        tag.m_128405_("SukunaNetTicksAlive", this.ticksAlive);
        tag.m_128350_("SukunaNetDmgPerVictim", this.damagePerVictim);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Missing keys read back as 0, so a net loaded from data without them restarts its
        // lifetime with zero damage.
        this.ticksAlive = tag.m_128451_("SukunaNetTicksAlive");
        this.damagePerVictim = tag.m_128457_("SukunaNetDmgPerVictim");
    }

    // ═══════════════════════════════════════════════════════════════════
    // GEO
    // ═══════════════════════════════════════════════════════════════════

    private static final RawAnimation FLY_ANIM = RawAnimation.begin().thenLoop("fly");

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // One controller named main with no transition delay, driven by handleAnim.
        controllers.add(new AnimationController<>(this, "main", 0, this::handleAnim));
    }

    private PlayState handleAnim(AnimationState<SukunaDismantleNetEntity> state) {
        // The shared looping fly animation is set on every frame, and playback always continues.
        state.setAnimation(FLY_ANIM);
        return PlayState.CONTINUE;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return this.cache; }
}
