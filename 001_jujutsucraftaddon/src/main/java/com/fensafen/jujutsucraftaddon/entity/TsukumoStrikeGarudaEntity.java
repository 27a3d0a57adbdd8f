/*
 * Plays a single sword or slam strike animation on a stationary body that takes no damage. Two
 * synced flags choose the clip. While bind mode is on, the GeckoLib controller loops an attack
 * animation. Otherwise, the first time the controller runs it picks one random clip and plays it
 * once: a slam clip in overload mode, a slash clip if not. The overload flag is also copied into
 * persistent data. Both flags must be set on the server for clients to see them.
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

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class TsukumoStrikeGarudaEntity extends Monster implements GeoEntity {

    /**
     * Per-instance animation cache that GeckoLib needs for every GeoEntity.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * These two latches are local to each instance and never synced. They make the controller set
     * an animation only once, so the random pick is not re-rolled on every frame.
     */
    private boolean animStarted = false;
    private boolean bindStarted = false;

    /**
     * Key under which setOverloadMode mirrors the overload flag into persistent data.
     */
    public static final String NBT_OVERLOAD_MODE = "jjku_overload_mode";

    /**
     * Synced so the client-side animation controller can read the mode that the server chose.
     */
    private static final EntityDataAccessor<Boolean> DATA_OVERLOAD =
            SynchedEntityData.m_135353_(TsukumoStrikeGarudaEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DATA_BIND =
            SynchedEntityData.m_135353_(TsukumoStrikeGarudaEntity.class, EntityDataSerializers.f_135035_);

    /**
     * One of these is chosen uniformly at random per entity when overload mode is off.
     */
    private static final String[] SLASH_ANIMS = {
            "animation.tsukumo_strike_garuda.slash_lr",
            "animation.tsukumo_strike_garuda.slash_rl",
            "animation.tsukumo_strike_garuda.slash_td",
            "animation.tsukumo_strike_garuda.slash_bt",
            "animation.tsukumo_strike_garuda.garudo_anime_slash"
    };

    private static final String[] SLAM_ANIMS = {
            "animation.tsukumo_strike_garuda.garudo_heavy_slam",
            "animation.tsukumo_strike_garuda.slam"
    };

    /**
     * The body has no gravity, is invulnerable and is silent from the moment it is constructed.
     */
    public TsukumoStrikeGarudaEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.m_20242_(true);
        this.m_20331_(true);
        this.m_20225_(true);
    }

    /**
     * Starts from the standard monster attributes and overrides four of them, one to 1.0 and three
     * to 0.0.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, 1.0).m_22268_(Attributes.f_22279_, 0.0)
                .m_22268_(Attributes.f_22281_, 0.0).m_22268_(Attributes.f_22277_, 0.0);
    }

    /**
     * Registers both flags with a default of false, so a strike defaults to the slash set until
     * told otherwise.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_OVERLOAD, false);
        this.f_19804_.m_135372_(DATA_BIND, false);
    }

    /**
     * Writes the synced value and the persistent-data copy together, so the two never disagree
     * after this call.
     */
    public void setOverloadMode(boolean overload) {
        this.f_19804_.m_135381_(DATA_OVERLOAD, overload);
        this.getPersistentData().m_128379_(NBT_OVERLOAD_MODE, overload);
    }

    public boolean isOverloadMode() {
        return this.f_19804_.m_135370_(DATA_OVERLOAD);
    }

    public void setBindMode(boolean bind) { this.f_19804_.m_135381_(DATA_BIND, bind); }
    public boolean isBindMode() { return this.f_19804_.m_135370_(DATA_BIND); }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar reg) {
        // Bind mode is checked first on every evaluation, so it overrides the one-shot strike. If
        // bind is switched off before a strike started, a strike clip is picked at that point.
        reg.add(new AnimationController<>(this, "main", 0, state -> {
            if (isBindMode()) {
                if (!bindStarted) {
                    bindStarted = true;
                    state.getController().setAnimation(
                            RawAnimation.begin()
                                    .thenLoop("animation.tsukumo_strike_garuda.attack_loop"));
                }
                return PlayState.CONTINUE;
            }
            if (!animStarted) {
                animStarted = true;
                String anim;
                if (isOverloadMode()) {
                    // The random bound is the array length, giving an index from 0 to 1 here and
                    // from 0 to 4 for the slash set.
                    anim = SLAM_ANIMS[m_217043_().m_188503_(SLAM_ANIMS.length)];
                } else {
                    anim = SLASH_ANIMS[m_217043_().m_188503_(SLASH_ANIMS.length)];
                }
                state.getController().setAnimation(
                        RawAnimation.begin().thenPlay(anim));
            }
            return PlayState.CONTINUE;
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    @Override
    public boolean m_5829_() { return false; }

    @Override
    public boolean m_6094_() { return false; }

    /**
     * Every damage attempt is refused, which matches the invulnerable flag set in the constructor.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amt) {
        return false;
    }

    @Override
    public boolean m_6673_(DamageSource src) { return true; }
}
