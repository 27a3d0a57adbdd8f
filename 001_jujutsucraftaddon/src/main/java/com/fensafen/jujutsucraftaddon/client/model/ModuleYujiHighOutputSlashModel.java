package com.fensafen.jujutsucraftaddon.client.model;

import com.fensafen.jujutsucraftaddon.entity.ModuleYujiHighOutputSlashEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

/**
 * Client-side geo model for the Sukuna high-output slash projectile.
 *
 * <p>The slash model, texture and animation ship in the main mod, so they are referenced by its
 * resource locations. The projectile's pitch is applied through the {@code body} bone, guarded
 * against a model without that bone.</p>
 */
public final class ModuleYujiHighOutputSlashModel extends GeoModel<ModuleYujiHighOutputSlashEntity> {
    /**
     * These resources are built once and shared by every projectile. Only the getters below read
     * them.
     */
    private static final ResourceLocation MODEL = new ResourceLocation(
        "jujutsucraft", "geo/projectile_slash.geo.json");

    private static final ResourceLocation TEXTURE = new ResourceLocation(
        "jujutsucraft", "textures/entities/slash_sukuna.png");

    private static final ResourceLocation ANIMATION = new ResourceLocation(
        "jujutsucraft", "animations/projectile_slash.animation.json");

    @Override
    public ResourceLocation getModelResource(ModuleYujiHighOutputSlashEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(ModuleYujiHighOutputSlashEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(ModuleYujiHighOutputSlashEntity animatable) {
        return ANIMATION;
    }

    @Override
    public void setCustomAnimations(ModuleYujiHighOutputSlashEntity animatable, long instanceId,
                                    AnimationState<ModuleYujiHighOutputSlashEntity> animationState) {
        // The bone is looked up every frame. If the model has no "body" bone, pitch is skipped
        // instead of throwing.
        CoreGeoBone body = getAnimationProcessor().getBone("body");
        if (body != null) {
            // Pitch is negated before the conversion, so an aim pitch of 30 gives rotX of about
            // -0.524 rad. Y rotation is forced to 0 every frame.
            body.setRotX((float) Math.toRadians(-animatable.getAimPitch()));
            body.setRotY(0F);
        }
    }
}
