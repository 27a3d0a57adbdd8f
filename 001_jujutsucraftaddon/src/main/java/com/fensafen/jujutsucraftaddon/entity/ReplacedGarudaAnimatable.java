/*
 * Supplies one shared GeckoLib animatable that stands in for the Garuda mob's own animations. A
 * single controller named "main" picks a looping clip every frame from whether the mob is
 * aggressive. A server call to triggerStrikeAnim sends a one-shot strike clip through that same
 * controller to the clients, keyed by the summon's entity id.
 */
package com.fensafen.jujutsucraftaddon.entity;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

import software.bernie.geckolib.animatable.GeoReplacedEntity;
import software.bernie.geckolib.animatable.SingletonGeoAnimatable;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Replaced-entity animatable for the Garuda: loops the fly animation, or the
 * attack loop while the mob is aggressive. Two server-side trigger anims let
 * viewers see a strike: "strike_slash" for a normal hit, "strike_slam"
 * (heavy slam) on overload.
 */
public class ReplacedGarudaAnimatable implements GeoReplacedEntity {

    /**
     * Built once when the class loads, so the synced registration in the constructor runs a single
     * time, and triggerStrikeAnim needs that registration to reach clients.
     */
    public static final ReplacedGarudaAnimatable INSTANCE = new ReplacedGarudaAnimatable();

    /**
     * These keys must match the triggerableAnim names registered in registerControllers, because
     * the trigger looks up its clip by this string.
     */
    public static final String TRIGGER_STRIKE_SLASH = "strike_slash";
    public static final String TRIGGER_STRIKE_SLAM = "strike_slam";

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    private static final RawAnimation FLY = RawAnimation.begin().thenLoop("animation.tsukumo_strike_garuda.fly");
    private static final RawAnimation ATTACK = RawAnimation.begin().thenLoop("animation.tsukumo_strike_garuda.attack_loop");
    private static final RawAnimation STRIKE_SLASH = RawAnimation.begin().thenPlay("animation.tsukumo_strike_garuda.garudo_anime_slash");
    private static final RawAnimation STRIKE_SLAM = RawAnimation.begin().thenPlay("animation.tsukumo_strike_garuda.garudo_heavy_slam");

    private ReplacedGarudaAnimatable() {
        // synced animatable, so server-side triggers reach the clients
        SingletonGeoAnimatable.registerSyncedAnimatable(this);
    }

    /** Server-side: fire the strike overlay on every client. */
    public static void triggerStrikeAnim(Entity summon, boolean overload) {
        // The entity id serves as the instance id, so only that one Garuda plays the strike. The
        // controller name must equal the "main" controller added below or the trigger finds
        // nothing.
        INSTANCE.triggerAnim(summon, summon.m_19879_(), "main", overload ? TRIGGER_STRIKE_SLAM : TRIGGER_STRIKE_SLASH);
    }

    public EntityType<?> getReplacingEntityType() {
        return JujutsucraftModEntities.GARUDA.get();
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The 4 is the transition length in ticks used when the handler switches between the fly
        // and attack loops.
        controllers.add(new AnimationController<>(this, "main", 4, state -> {
            Entity entity = state.getData(DataTickets.ENTITY);
            // Anything that is not a Mob, or a Mob that is not aggressive, falls through to the
            // fly loop.
            if (entity instanceof Mob mob && mob.m_5912_()) {
                return state.setAndContinue(ATTACK);
            }
            return state.setAndContinue(FLY);
        })
                .triggerableAnim(TRIGGER_STRIKE_SLASH, STRIKE_SLASH)
                .triggerableAnim(TRIGGER_STRIKE_SLAM, STRIKE_SLAM));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
