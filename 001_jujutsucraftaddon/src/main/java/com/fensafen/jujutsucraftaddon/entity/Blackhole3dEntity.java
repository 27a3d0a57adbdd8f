/*
 * Defines a stationary, AI-less monster that exists to show a GeckoLib model. A synced state
 * number chooses the animation and a synced scale sets the size it is drawn at. The client-side
 * animation controller reads the state and switches animation only when it changes. The server
 * removes the entity after a fixed safety lifetime, and the overrides turn off pushing, damage,
 * despawning and being picked or attacked.
 */
package com.fensafen.jujutsucraftaddon.entity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class Blackhole3dEntity extends Monster implements GeoEntity {
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * 0 plays spawn then idle, 1 plays suck and 2 plays slam; any other value also plays spawn
     * then idle.
     */
    private static final EntityDataAccessor<Integer> DATA_STATE =
            SynchedEntityData.m_135353_(Blackhole3dEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Its setter does not clamp, and the default is 1.6.
     */
    private static final EntityDataAccessor<Float> DATA_SCALE =
            SynchedEntityData.m_135353_(Blackhole3dEntity.class, EntityDataSerializers.f_135029_);

    /**
     * The entity is removed once its age exceeds 200, which happens on tick 201.
     */
    private static final int SAFETY_LIFETIME_TICKS = 200;

    private static final RawAnimation SPAWN_IDLE = RawAnimation.begin()
            .thenPlay("animation.blackhole_3d.spawn")
            .thenLoop("animation.blackhole_3d.idle");

    private static final RawAnimation SUCK = RawAnimation.begin()
            .thenLoop("animation.blackhole_3d.suck");

    private static final RawAnimation SLAM = RawAnimation.begin()
            .thenPlayAndHold("animation.blackhole_3d.slam");

    /**
     * Starts at -1 so the first controller call always sets an animation, even for state 0.
     */
    private int lastAnimState = -1;

    public Blackhole3dEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        // no gravity, invulnerable, silent and without AI
        this.m_20242_(true);
        this.m_20331_(true);
        this.m_20225_(true);
        this.m_21557_(true);
    }

    /**
     * Sets four attributes on top of the monster defaults: the first to 1 and the other three to
     * 0.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 1.0D)
                .m_22268_(Attributes.f_22279_, 0.0D)
                .m_22268_(Attributes.f_22281_, 0.0D)
                .m_22268_(Attributes.f_22277_, 0.0D);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_STATE, 0);
        this.f_19804_.m_135372_(DATA_SCALE, 1.6F);
    }

    public void setState(int state) {
        this.f_19804_.m_135381_(DATA_STATE, state);
    }

    public void setRenderScale(float scale) {
        this.f_19804_.m_135381_(DATA_SCALE, scale);
    }

    public float getRenderScale() {
        return this.f_19804_.m_135370_(DATA_SCALE);
    }

    /**
     * Rendered within 160 blocks, since 160 squared is 25600.
     */
    @Override
    public boolean m_6783_(double distSqr) {
        return distSqr < 25600.0;
    }

    /**
     * The hitbox grown by 32 blocks on every side, so a scaled-up model is not culled while its
     * hitbox is out of view.
     */
    @Override
    public AABB m_6921_() {
        return this.m_20191_().m_82400_(32.0);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().m_5776_()) return;
        if (this.f_19797_ > SAFETY_LIFETIME_TICKS) {
            this.m_146870_();
        }
    }

    /**
     * Empty, so the entity pushes no neighbors.
     */
    @Override
    protected void m_6138_() {
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar reg) {
        // Transitions take 5 ticks. Because the animation changes only when the state does, a
        // looping animation isn't restarted on each call, and SLAM holds its last frame.
        reg.add(new AnimationController<>(this, "main", 5, state -> {
            int s = this.f_19804_.m_135370_(DATA_STATE);
            if (s != lastAnimState) {
                lastAnimState = s;
                switch (s) {
                    case 1:
                        state.getController().setAnimation(SUCK);
                        break;
                    case 2:
                        state.getController().setAnimation(SLAM);
                        break;
                    case 0:
                    default:
                        state.getController().setAnimation(SPAWN_IDLE);
                        break;
                }
            }
            return PlayState.CONTINUE;
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public boolean m_5829_() {
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    /**
     * Empty and paired with the false below, so normal despawning never removes the entity.
     */
    @Override
    public void m_6043_() {
    }

    @Override
    public boolean m_6785_(double distanceSquared) {
        return false;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        return true;
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_6097_() {
        return false;
    }
}
