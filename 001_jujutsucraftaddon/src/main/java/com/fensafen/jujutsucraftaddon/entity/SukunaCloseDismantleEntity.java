/*
 * Implements a short-range slash projectile with no gravity that lives about 30 ticks. Callers
 * construct it, then set damage, scale, charge factor and aim angles. Scale, charge and aim are
 * kept in synced entity data so clients read the same values, while damage and the hit set stay on
 * the server. On the server, each tick clears a column of blocks under the slash when the
 * mob-griefing rule allows it. The first valid living target it touches takes curse damage scaled
 * by the game-change multiplier and gains fatigue, and that hit ends the slash, as does any block
 * contact.
 */
package com.fensafen.jujutsucraftaddon.entity;

import com.fensafen.jujutsucraftaddon.ImpactFrames;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModSounds;
import com.fensafen.jujutsucraftaddon.util.AwakeningTargetFilter;
import com.fensafen.jujutsucraftaddon.util.ProtectedRegionRegistry;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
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
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PlayMessages;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * <h3>SukunaCloseDismantleEntity</h3>
 *
 * <p>Short-lived slash projectile. Each living target is damaged at most once
 * with {@code "jujutsucraft:damage_curse"}.</p>
 *
 * <p>Scale sets the height of the block column cleared below the slash.</p>
 */
public class SukunaCloseDismantleEntity extends ThrowableProjectile implements GeoEntity {

    // ─────────────────────────────────────────────────────────────────────────
    // Tuning
    // ─────────────────────────────────────────────────────────────────────────

    public static final int   MAX_LIFETIME_TICKS = 30;
    public static final float DEFAULT_SPEED      = 3.5f;
    private static final boolean SHOW_ENTITY_FX = false;

    /**
     * Synced float that destroyBlocksInLine reads to size the column; its default in the data
     * definition is 1.0.
     */
    private static final EntityDataAccessor<Float> DATA_SCALE     =
            SynchedEntityData.m_135353_(SukunaCloseDismantleEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Synced so client-side readers of getChargeFactor see the server's value; it defaults to 0.
     */
    private static final EntityDataAccessor<Float> DATA_CHARGE_FACTOR =
            SynchedEntityData.m_135353_(SukunaCloseDismantleEntity.class, EntityDataSerializers.f_135029_);
    /** Aim yaw, synced to clients. */
    private static final EntityDataAccessor<Float> DATA_AIM_YAW =
            SynchedEntityData.m_135353_(SukunaCloseDismantleEntity.class, EntityDataSerializers.f_135029_);
    /** Aim pitch, synced to clients. */
    private static final EntityDataAccessor<Float> DATA_AIM_PITCH =
            SynchedEntityData.m_135353_(SukunaCloseDismantleEntity.class, EntityDataSerializers.f_135029_);

    /**
     * Resolved against the level's damage-type registry on each entity hit; a failed lookup sends
     * the hit down its generic-damage fallback.
     */
    private static final ResourceKey<DamageType> DAMAGE_CURSE_KEY = ResourceKey.m_135785_(
            Registries.f_268580_,
            new ResourceLocation("jujutsucraft", "damage_curse"));

    /**
     * Base damage before the sukuna_dismantle multiplier; it stays 180 unless setDamage runs, and
     * it is not synced to clients.
     */
    private float damage = 180.0f;
    /** Track entities already hit so one slash damages each target once. */
    private final Set<UUID> alreadyHit = new HashSet<>();

    /**
     * Marks a target so this slash will not damage it.
     */
    public void markTargetAlreadyHit(UUID uuid) {
        // Null is ignored; once a UUID is added, the dedupe check in the entity-hit handler
        // rejects it for the rest of this slash.
        if (uuid != null) alreadyHit.add(uuid);
    }

    /**
     * Per-entity GeckoLib animation state returned by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    // ─────────────────────────────────────────────────────────────────────────
    // Constructors
    // ─────────────────────────────────────────────────────────────────────────

    public SukunaCloseDismantleEntity(EntityType<? extends ThrowableProjectile> type, Level level) {
        super(type, level);
        // Disables gravity; together with the zero gravity override, the slash flies without
        // dropping.
        this.m_20242_(true);
    }

    public SukunaCloseDismantleEntity(PlayMessages.SpawnEntity packet, Level level) {
        // Client spawn path: the packet contents are ignored and the registered
        // SUKUNA_CLOSE_DISMANTLE type is used.
        this((EntityType<? extends ThrowableProjectile>) JujutsucraftaddonModEntities.SUKUNA_CLOSE_DISMANTLE.get(), level);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Data
    // ─────────────────────────────────────────────────────────────────────────

    @Override
    protected void m_8097_() {
        // Every accessor must be defined here with its default before any setter or getter touches
        // it; the scale default of 1 gives a three-block column.
        this.f_19804_.m_135372_(DATA_SCALE, 1.0f);
        this.f_19804_.m_135372_(DATA_CHARGE_FACTOR, 0f);
        this.f_19804_.m_135372_(DATA_AIM_YAW, 0f);
        this.f_19804_.m_135372_(DATA_AIM_PITCH, 0f);
    }

    public void setDamage(float value) { this.damage = value; }

    public void setScale(float value) {
        this.f_19804_.m_135381_(DATA_SCALE, value);
    }

    public float getScale() {
        return this.f_19804_.m_135370_(DATA_SCALE);
    }

    public void setChargeFactor(float value) {
        this.f_19804_.m_135381_(DATA_CHARGE_FACTOR, value);
    }

    public float getChargeFactor() {
        return this.f_19804_.m_135370_(DATA_CHARGE_FACTOR);
    }

    public void setAimAngles(float yaw, float pitch) {
        this.f_19804_.m_135381_(DATA_AIM_YAW, yaw);
        this.f_19804_.m_135381_(DATA_AIM_PITCH, pitch);
    }

    public float getAimYaw()   { return this.f_19804_.m_135370_(DATA_AIM_YAW); }
    public float getAimPitch() { return this.f_19804_.m_135370_(DATA_AIM_PITCH); }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Forge's spawn packet makes the client build the entity through the packet constructor.
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    protected float m_7139_() { return 0.0f; }

    // ─────────────────────────────────────────────────────────────────────────
    // Hit logic
    // ─────────────────────────────────────────────────────────────────────────

    @Override
    protected void m_5790_(EntityHitResult result) {
        // Damage, dedupe and removal run only on the server; the client copy waits for the server
        // to remove it.
        if (this.m_9236_().f_46443_) return;
        if (!(this.m_9236_() instanceof ServerLevel sl)) return;

        if (!(result.m_82443_() instanceof LivingEntity victim)) return;

        // Dedupe — the slash can overlap its target for several ticks; each
        // victim is recorded so it is damaged only once.
        if (!alreadyHit.add(victim.m_20148_())) return;

        // The dedupe step above has already recorded this victim, so a target rejected below is
        // not checked again by this slash.
        Entity owner = this.m_19749_();
        // Only a player-owned slash deals damage, and only to valid enemies.
        if (!(owner instanceof Player casterPlayer)) { this.m_146870_(); return; }
        // An invalid target leaves the slash alive, so it can still strike another entity before
        // its lifetime ends.
        if (!AwakeningTargetFilter.isValidEnemyTarget(casterPlayer, victim)) return;

        // Skip entirely if target stands in a protected region.
        if (ProtectedRegionRegistry
                .isProtected(sl, victim.m_20183_())) { this.m_146870_(); return; }

        // Build the curse damage source; if the registry lookup fails, fall back
        // to a generic source with the same damage.
        Holder<DamageType> holder;
        try {
            // Throws when the key is absent from the registry, which routes execution into the
            // catch block.
            holder = sl.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DAMAGE_CURSE_KEY);
        } catch (Exception e) {
            float fbDmg = damage;
            // Apply the sukuna_dismantle multiplier, as on the primary hit path.
            double fbMult = GameChangeManager.getDamageMult("sukuna_dismantle");
            if (fbMult > 0 && fbMult != 1.0) fbDmg = (float) (fbDmg * fbMult);
            // The fallback hit deals generic damage only, with no invulnerability reset, fatigue,
            // sounds or impact frames, and then the slash is removed.
            victim.m_6469_(sl.m_269111_().m_269425_(), fbDmg);
            this.m_146870_();
            return;
        }
        float scaledDmg = damage;
        // Apply the sukuna_dismantle multiplier.
        double mult = GameChangeManager.getDamageMult("sukuna_dismantle");
        // The multiplier applies only when it is positive and not 1. For example, 180 damage with
        // a multiplier of 1.5 gives 270, while 0 or a negative value leaves 180.
        if (mult > 0 && mult != 1.0) scaledDmg = (float) (scaledDmg * mult);
        // Reset per-entity invuln before the damage call so a recently-struck
        // target still takes the hit.
        victim.f_19802_ = 0;
        // The projectile is the direct entity of the curse damage and the owner is the causing
        // entity.
        victim.m_6469_(new DamageSource(holder, this, owner), scaledDmg);
        // Fatigue after the hit.
        victim.m_7292_(new MobEffectInstance(
                JujutsucraftModMobEffects.FATIGUE.get(),
                60, 1, false, false));

        // The pitch varies between 0.9 and 1.1 by adding a random float in [0,1) times 0.2.
        sl.m_5594_(null, victim.m_20183_(),
                JujutsucraftaddonModSounds.SLASH2.get(),
                SoundSource.PLAYERS, 1.2f, 0.9f + sl.f_46441_.m_188501_() * 0.2f);
        sl.m_5594_(null, victim.m_20183_(),
                JujutsucraftaddonModSounds.HITBLADE3.get(),
                SoundSource.PLAYERS, 0.9f, 1.0f);

        ImpactFrames.execute(100);

        // Melee slash — kill projectile on first hit
        this.m_146870_();
    }

    @Override
    protected void m_8060_(BlockHitResult result) {
        if (this.m_9236_().f_46443_) return;
        // Any block contact ends the slash on the server, so it cannot carry on through terrain.
        this.m_146870_();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Tick — block breaking + lifetime
    // ─────────────────────────────────────────────────────────────────────────

    @Override
    public void m_8119_() {
        // The base tick moves the projectile first, so the block clearing below uses this tick's
        // new position.
        super.m_8119_();
        if (this.m_9236_().f_46443_) return;
        if (!(this.m_9236_() instanceof ServerLevel sl)) return;

        // Block clearing follows the mob-griefing game rule.
        if (sl.m_46469_().m_46207_(GameRules.f_46132_)) {
            destroyBlocksInLine(sl);
        }

        // The tick count must exceed 30, so the slash is removed on the tick where the count
        // reaches 31, unless a hit removed it sooner.
        if (this.f_19797_ > MAX_LIFETIME_TICKS) this.m_146870_();
    }

    /**
     * Clears a vertical column from the slash position downwards; its height
     * is twice the scale. Protected positions are skipped.
     */
    private void destroyBlocksInLine(ServerLevel sl) {
        BlockPos origin = this.m_20183_();
        // The value is truncated toward zero. Scale 1 gives height 2, clearing the origin and two
        // blocks below (three in all); scale 1.4 also gives 2; a scale below 0.5 clears only the
        // origin; and a negative scale of -1 or less clears nothing.
        int height = (int) (2.0f * getScale());
        for (int dy = 0; dy <= height; dy++) {
            BlockPos target = origin.m_6625_(dy);
            // Protection is checked per position, so one protected block does not stop the rest of
            // the column from clearing.
            if (ProtectedRegionRegistry
                    .isProtected(sl, target)) continue;
            BlockState s = sl.m_8055_(target);
            if (s.m_60795_()) continue;
            // Air and two hard-coded block types are never removed.
            if (s.m_60713_(Blocks.f_50752_) || s.m_60713_(Blocks.f_50375_)) continue;
            // The block is removed without drops, and then a level event is sent carrying the
            // removed state's id.
            sl.m_7471_(target, false);
            sl.m_46796_(2001, target, Block.m_49956_(s));
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // GeckoLib
    // ─────────────────────────────────────────────────────────────────────────

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A single looping fly animation with zero transition ticks; it is set again on every
        // animation frame and never stopped.
        controllers.add(new AnimationController<>(this, "fly", 0,
                state -> {
                    state.getController().setAnimation(RawAnimation.begin()
                            .thenLoop("animation.sukuna_close_dismantle_entity.fly"));
                    return PlayState.CONTINUE;
                }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return this.cache; }
}
