/*
 * Defines a chestplate armor item whose only job is to give GeckoLib an animatable for the rig,
 * backed by an inline material that returns zero from every numeric method and an empty repair
 * ingredient. A single animation controller asks AdminGojoRigState for an animation name for the
 * entity wearing or showing the item each time it is polled. The two idle names are looped, and
 * every other name is played once and then held on its last frame. Per-instance animation data
 * lives in the cache field, which GeckoLib reads back through getAnimatableInstanceCache.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.Ingredient;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class AdminGojoRigItem extends ArmorItem implements GeoItem {
    /**
     * Built in the field initializer with this, so the cache is tied to this exact item instance;
     * GeckoLib stores controller and animation state through it.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public AdminGojoRigItem() {
        // Inline material: the numeric methods all return zero, the ingredient method returns an
        // empty ingredient, and the name string is "admin_gojo_test_rig".
        super(new ArmorMaterial() {
            @Override
            public int m_266425_(ArmorItem.Type type) {
                return 0;
            }

            @Override
            public int m_7366_(ArmorItem.Type type) {
                return 0;
            }

            @Override
            public int m_6646_() {
                return 0;
            }

            @Override
            public SoundEvent m_7344_() {
                return SoundEvents.f_271165_;
            }

            @Override
            public Ingredient m_6230_() {
                return Ingredient.m_151265_();
            }

            @Override
            public String m_6082_() {
                return "admin_gojo_test_rig";
            }

            @Override
            public float m_6651_() {
                return 0.0F;
            }

            @Override
            public float m_6649_() {
                return 0.0F;
            }
        }, ArmorItem.Type.CHESTPLATE, new Item.Properties());
    }

    /**
     * The entity can be null when GeckoLib has no wearer to attach; animationFor returns
     * "admin_gojo_idle" for null, so selection still yields a valid name.
     */
    private PlayState selectAnimation(AnimationState<AdminGojoRigItem> state) {
        Entity entity = state.getData(DataTickets.ENTITY);
        String animation = AdminGojoRigState.animationFor(entity);
        // Only the two steady-state names loop. One-shot names such as "six_eyes_activation",
        // "infinity_contact" and "admin_gojo_deactivate" play once and hold their final pose until
        // animationFor switches the name; the deactivation window, for example, lasts 10 client
        // ticks.
        RawAnimation selected = switch (animation) {
            case "admin_gojo_idle", "six_eyes_active_idle" -> RawAnimation.begin().thenLoop(animation);
            default -> RawAnimation.begin().thenPlayAndHold(animation);
        };
        state.getController().setAnimation(selected);
        // Returning CONTINUE on every call keeps the controller running, so it is never stopped.
        return PlayState.CONTINUE;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The 2 passed here is the controller's transition length in ticks, which smooths blending
        // when the selected name changes.
        controllers.add(new AnimationController<>(this, "admin_gojo_test_rig", 2,
                this::selectAnimation));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
