/*
 * Supplies GeckoLib with fixed geometry, texture and animation locations for the rig, and adjusts
 * bones on every animation pass. On the first pass, each model instance checks that every hair
 * strand bone, both coat tail lists, "eyes" and "blindfold" exist, and reports any missing names
 * through PhysicsBoneWarnings. Each pass then shows either the eyes or the blindfold, based on
 * AdminGojoRigState.eyesVisible, and hands the bone lookup to the hair and coat physics for the
 * current wearer and partial tick. MODEL_ID is the key those physics and warning calls share for
 * this model.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.client.physics.AdminGojoHairPhysics;
import com.fensafen.jujutsucraftaddon.client.physics.CoatPhysics;
import com.fensafen.jujutsucraftaddon.client.physics.PhysicsBoneWarnings;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

@OnlyIn(Dist.CLIENT)
public final class AdminGojoTestModel extends GeoModel<AdminGojoRigItem> {
    /**
     * Same namespace and path as GEO, written as one "namespace:path" string so it can serve as a
     * plain key for physics and warnings.
     */
    public static final String MODEL_ID = "jujutsucraftaddon:geo/admin_gojo_test.geo.json";

    private static final ResourceLocation GEO = new ResourceLocation(
            "jujutsucraftaddon", "geo/admin_gojo_test.geo.json");
    private static final ResourceLocation TEXTURE = new ResourceLocation(
            "jujutsucraftaddon", "textures/item/gojofinal2.png");
    private static final ResourceLocation ANIMATION = new ResourceLocation(
            "jujutsucraftaddon", "animations/admin_gojo_test.animation.json");

    /**
     * Per model instance; set after the first check whether or not bones were missing, so the
     * missing list is built only once.
     */
    private boolean bonesValidated;

    @Override
    public ResourceLocation getModelResource(AdminGojoRigItem animatable) {
        return GEO;
    }

    @Override
    public ResourceLocation getTextureResource(AdminGojoRigItem animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(AdminGojoRigItem animatable) {
        return ANIMATION;
    }

    @Override
    public void setCustomAnimations(AdminGojoRigItem animatable, long instanceId,
                                    AnimationState<AdminGojoRigItem> animationState) {
        Entity wearer = animationState.getData(DataTickets.ENTITY);
        // The bone lookups need the loaded model, which is why this check runs here on the first
        // animation pass rather than in a constructor.
        if (!bonesValidated) {
            List<String> missing = new ArrayList<>();
            for (String[] strand : AdminGojoHairPhysics.boneNames()) {
                for (String boneName : strand) {
                    if (getAnimationProcessor().getBone(boneName) == null) {
                        missing.add(boneName);
                    }
                }
            }
            for (String boneName : CoatPhysics.RIGHT_TAIL) {
                if (getAnimationProcessor().getBone(boneName) == null) {
                    missing.add(boneName);
                }
            }
            for (String boneName : CoatPhysics.LEFT_TAIL) {
                if (getAnimationProcessor().getBone(boneName) == null) {
                    missing.add(boneName);
                }
            }
            if (getAnimationProcessor().getBone("eyes") == null) {
                missing.add("eyes");
            }
            if (getAnimationProcessor().getBone("blindfold") == null) {
                missing.add("blindfold");
            }
            // Called even when nothing is missing, so an empty list is passed on.
            PhysicsBoneWarnings.warnOnce(MODEL_ID, missing);
            bonesValidated = true;
        }
        CoreGeoBone eyes = getAnimationProcessor().getBone("eyes");
        CoreGeoBone blindfold = getAnimationProcessor().getBone("blindfold");
        // A null wearer yields false, so the blindfold shows and the eyes hide.
        boolean eyesVisible = AdminGojoRigState.eyesVisible(wearer);
        // The two bones always take opposite visibility. Null checks keep a model lacking either
        // bone from failing; the lack is already reported above.
        if (eyes != null) {
            eyes.setHidden(!eyesVisible);
        }
        if (blindfold != null) {
            blindfold.setHidden(eyesVisible);
        }
        float partialTick = animationState.getPartialTick();
        // Physics receives the processor's bone lookup as a function rather than bone objects, so
        // each system fetches only the names it needs.
        AdminGojoHairPhysics.apply(MODEL_ID, wearer, partialTick,
                getAnimationProcessor()::getBone);
        CoatPhysics.apply(MODEL_ID, wearer, partialTick,
                getAnimationProcessor()::getBone);
    }
}
