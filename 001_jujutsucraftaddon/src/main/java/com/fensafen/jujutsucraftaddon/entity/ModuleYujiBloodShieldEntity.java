/*
 * Spawns a shield visual on a warded entity, keeps it there each server tick and dissolves it when
 * its end time passes, its caster dies or the ward is gone. State lives in synched entity data, so
 * the server writes it and the client renderer reads radius, age, impact and dissolve progress
 * from the same fields. The shield holds a budget claim from spawn until removal. The procedure
 * must call spawn, and may later call follow, showImpact and beginDissolve; ticking discards the
 * shield once dissolving finishes.
 */
package com.fensafen.jujutsucraftaddon.entity;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.procedures.ModuleYujiBloodShieldProcedure;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiEntityBudget;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Short-lived shield visual that follows a warded entity.  It cannot be picked, pushed or damaged; it holds the
 * GeckoLib render state, the drawn radius and an entity budget claim released on removal.
 */
public final class ModuleYujiBloodShieldEntity extends Entity implements GeoEntity {
    /** Ticks from the start of dissolving until the entity is discarded. */
    private static final int DOMAIN_COLLAPSE_TICKS = 14;
    /**
     * Radius, start and end times are set by spawn; END is a game time, and reaching it starts
     * dissolving.
     */
    private static final EntityDataAccessor<Float> RADIUS = SynchedEntityData.m_135353_(ModuleYujiBloodShieldEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Long> START = SynchedEntityData.m_135353_(ModuleYujiBloodShieldEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Long> END = SynchedEntityData.m_135353_(ModuleYujiBloodShieldEntity.class, EntityDataSerializers.f_244073_);
    /**
     * Server game time at which dissolving began.  A negative value means the shield is still intact.
     */
    private static final EntityDataAccessor<Long> DISSOLVE_AT = SynchedEntityData
            .m_135353_(ModuleYujiBloodShieldEntity.class, EntityDataSerializers.f_244073_);
    /**
     * OWNER and TARGET hold entity ids, resolved through the level each time they are read; -1
     * matches no entity.
     */
    private static final EntityDataAccessor<Integer> OWNER = SynchedEntityData.m_135353_(ModuleYujiBloodShieldEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> TARGET = SynchedEntityData.m_135353_(ModuleYujiBloodShieldEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Direction from the shield centre to the last struck point; IMPACT_AT holds the game time of that hit.
     */
    private static final EntityDataAccessor<Vector3f> IMPACT = SynchedEntityData.m_135353_(ModuleYujiBloodShieldEntity.class, EntityDataSerializers.f_268676_);
    private static final EntityDataAccessor<Long> IMPACT_AT = SynchedEntityData.m_135353_(ModuleYujiBloodShieldEntity.class, EntityDataSerializers.f_244073_);
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.blood_shield.idle");
    /**
     * Claim is non-null only while this entity owns it; releaseClaim nulls it before closing.
     */
    private ModuleYujiEntityBudget.Claim claim;
    private ModuleYujiBloodShieldProcedure.ShieldFeedback feedback;
    private Vec3 interpolationTarget;

    public ModuleYujiBloodShieldEntity(EntityType<? extends ModuleYujiBloodShieldEntity> type, Level level) {
        super(type, level);
        // No physics and no gravity, so the shield moves only by explicit setPos calls.
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    public static ModuleYujiBloodShieldEntity spawn(
            ServerPlayer caster,
            LivingEntity target,
            float radius,
            long end,
            ModuleYujiEntityBudget.Claim claim,
            ModuleYujiBloodShieldProcedure.ShieldFeedback feedback) {
        // Without a claim nothing is spawned, so every live shield has a claim to release.
        if (claim == null) {
            return null;
        }
        ModuleYujiBloodShieldEntity visual = null;
        try {
            visual = new ModuleYujiBloodShieldEntity(
                    JujutsucraftaddonModEntities.MODULE_YUJI_BLOOD_SHIELD.get(),
                    caster.m_9236_());
            visual.claim = claim;
            visual.feedback = feedback;
            visual.f_19804_.m_135381_(RADIUS, radius);
            visual.f_19804_.m_135381_(START, caster.m_9236_().m_46467_());
            visual.f_19804_.m_135381_(END, end);
            visual.f_19804_.m_135381_(OWNER, caster.m_19879_());
            visual.f_19804_.m_135381_(TARGET, target.m_19879_());
            visual.m_146884_(target.m_20182_());
            // If the level refuses the entity or it is already removed, discarding runs the remove
            // override, which releases the claim, and the caller gets null.
            if (!caster.m_284548_().m_7967_(visual) || visual.m_213877_()) {
                visual.m_146870_();
                return null;
            }
            return visual;
        } catch (RuntimeException | Error entityOrAllocationFailure) {
            if (visual != null) {
                visual.m_146870_();
            }
            claim.close();
            throw entityOrAllocationFailure;
        }
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(RADIUS, 3.0F);
        this.f_19804_.m_135372_(START, 0L);
        this.f_19804_.m_135372_(END, 0L);
        this.f_19804_.m_135372_(DISSOLVE_AT, -1L);
        this.f_19804_.m_135372_(OWNER, -1);
        this.f_19804_.m_135372_(TARGET, -1);
        // IMPACT_AT of -1 means no hit yet; the up vector is only a placeholder direction.
        this.f_19804_.m_135372_(IMPACT, new Vector3f(0.0F, 1.0F, 0.0F));
        this.f_19804_.m_135372_(IMPACT_AT, -1L);
    }

    public float radius() {
        return f_19804_.m_135370_(RADIUS);
    }

    public Entity owner() {
        return m_9236_().m_6815_(f_19804_.m_135370_(OWNER));
    }

    public boolean extended() {
        // True when the shield wards someone other than the caster, which widens the culling box.
        return !f_19804_.m_135370_(OWNER).equals(f_19804_.m_135370_(TARGET));
    }

    public float age(float partial) {
        // Clamped at zero so a client whose clock lags START never sees a negative age.
        return Math.max(0.0F, m_9236_().m_46467_() - f_19804_.m_135370_(START) + partial);
    }

    /** Records the direction of a surface impact, at most once per game tick. */
    public void showImpact(Vec3 point) {
        // Server only, and a second hit in the same tick is dropped, so the first impact of each
        // tick wins.
        if (m_9236_().m_5776_() || f_19804_.m_135370_(IMPACT_AT) == m_9236_().m_46467_()) {
            return;
        }
        // A point at the shield centre normalises to a zero vector.
        Vec3 direction = point.m_82546_(m_20182_()).m_82541_();
        f_19804_.m_135381_(IMPACT, new Vector3f((float) direction.f_82479_, (float) direction.f_82480_, (float) direction.f_82481_));
        f_19804_.m_135381_(IMPACT_AT, m_9236_().m_46467_());
    }

    public Vector3f impactNormal() {
        return f_19804_.m_135370_(IMPACT);
    }

    public float impactAge(float partial) {
        long at = f_19804_.m_135370_(IMPACT_AT);
        // With no recorded hit, 100 ticks is returned so the impact reads as long past.
        return at < 0 ? 100.0F : m_9236_().m_46467_() - at + partial;
    }

    /** Dissolve progress from 0 (intact) to 1 (fully collapsed). */
    public float dissolve(float partial) {
        long at = f_19804_.m_135370_(DISSOLVE_AT);
        // Example: seven ticks after dissolving began with partial 0 gives 7 / 14 = 0.5.
        return at < 0 ? 0.0F : Mth.m_14036_((m_9236_().m_46467_() - at + partial) / DOMAIN_COLLAPSE_TICKS, 0.0F, 1.0F);
    }

    public void follow(LivingEntity target, ServerPlayer caster) {
        // Once dissolving starts the shield stays where it is instead of tracking the target.
        if (!m_9236_().m_5776_() && f_19804_.m_135370_(DISSOLVE_AT) < 0) {
            m_146884_(target.m_20182_());
        }
    }

    /** Starts dissolving once on the server; later calls are ignored. */
    public void beginDissolve() {
        if (!m_9236_().m_5776_() && f_19804_.m_135370_(DISSOLVE_AT) < 0) {
            f_19804_.m_135381_(DISSOLVE_AT, m_9236_().m_46467_());
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().m_5776_()) {
            // The client applies the position stored by the interpolation override once on its
            // next tick, then does nothing else here.
            if (interpolationTarget != null) {
                Vec3 target = interpolationTarget;
                m_146884_(target);
                interpolationTarget = null;
            }
            return;
        }
        Entity warded = m_9236_().m_6815_(f_19804_.m_135370_(TARGET));
        Entity caster = owner();
        // Any one of these ends the shield: time up, caster missing, not living or dead, or warded
        // entity gone.
        if (m_9236_().m_46467_() >= f_19804_.m_135370_(END) || !(caster instanceof LivingEntity owner) || !owner.m_6084_()
                || warded == null || warded.m_213877_()) {
            beginDissolve();
        }
        if (f_19804_.m_135370_(DISSOLVE_AT) < 0 && warded != null) {
            m_146884_(warded.m_20182_());
        }
        // While intact, emit feedback particles every 4 ticks at a point rotating around the rim.
        if (f_19804_.m_135370_(DISSOLVE_AT) < 0 && f_19797_ % 4 == 0 && feedback != null && m_9236_() instanceof ServerLevel level) {
            // Adding the entity id offsets the phase so shields of the same age emit at different
            // rim points; at age 10 with id 5 the angle is 3.7 + 5 = 8.7 radians.
            double spawnAngle = age(0.0F) * 0.37 + m_19879_();
            Vec3 source = m_20182_().m_82520_(Math.cos(spawnAngle) * radius(), 0.12, Math.sin(spawnAngle) * radius());
            feedback.emit(level, source, 2, 0.04, 0.03, 0.04, 0.03);
        }
        // While dissolving, emit sinking particles every 4 ticks and discard once the collapse is complete.
        if (f_19804_.m_135370_(DISSOLVE_AT) >= 0) {
            // Ticks since dissolving began; at 14 the shield is discarded.
            int age = (int) (m_9236_().m_46467_() - f_19804_.m_135370_(DISSOLVE_AT));
            if (age >= DOMAIN_COLLAPSE_TICKS) {
                m_146870_();
                return;
            }
            if (age % 4 == 0 && m_9236_() instanceof ServerLevel level && feedback != null) {
                // Particles sink with progress: radius 3 at age 4 gives a height of 3 × (1 − 4/14)
                // ≈ 2.14 above the centre.
                feedback.emit(level, new Vec3(m_20185_(), m_20186_() + radius() * (1.0F - age / (float) DOMAIN_COLLAPSE_TICKS), m_20189_()),
                        2, radius() * 0.6, 0.1, radius() * 0.6, 0.02);
            }
        }
    }

    @Override
    public void m_6453_(double x, double y, double z, float yaw, float pitch, int steps, boolean teleport) {
        // The target is stored instead of interpolated over the given steps; on the first tick or
        // a teleport the position and previous position snap at once so the shield does not render
        // sliding from its spawn point.
        interpolationTarget = new Vec3(x, y, z);
        if (f_19797_ == 0 || teleport) {
            m_146884_(interpolationTarget);
            f_19854_ = x;
            f_19855_ = y;
            f_19856_ = z;
        }
    }

    @Override
    public AABB m_6921_() {
        // The culling box covers the drawn shield: radius 3 grows the bounding box by 4.9 on each
        // side.
        AABB domain = m_20191_().m_82400_(radius() * 1.3D + 1.0D);
        Entity caster = owner();
        // When warding another entity, the box also spans the caster grown by radius + 1, so the
        // shield is not culled while either end is on screen.
        return extended() && caster != null ? domain.m_82367_(caster.m_20191_().m_82400_(radius() + 1.0F)) : domain;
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
    public boolean m_6469_(DamageSource source, float damage) {
        // Returns false for every source, so the shield takes no damage.
        return false;
    }

    private void releaseClaim() {
        if (claim == null) {
            return;
        }
        // Nulling the field before close makes a second call a no-op, since both removal hooks
        // below call this.
        ModuleYujiEntityBudget.Claim released = claim;
        claim = null;
        released.close();
        // The procedure is told which claim belonged to the removed visual.
        ModuleYujiBloodShieldProcedure.visualRemoved(owner(), released);
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        super.m_142687_(reason);
        // Release runs on any removal reason, including discard at the end of dissolving.
        releaseClaim();
    }

    @Override
    public void onRemovedFromWorld() {
        super.onRemovedFromWorld();
        releaseClaim();
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A zero-tick transition starts the looping idle animation at once.
        controllers.add(new AnimationController<>(this, "shield", 0, animation -> animation.setAndContinue(IDLE)));
    }
}
