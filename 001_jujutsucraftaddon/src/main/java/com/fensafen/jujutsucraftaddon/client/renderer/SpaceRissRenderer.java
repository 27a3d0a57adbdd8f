/*
 * Draws SpaceRissEntity with GeckoLib using SpaceRissModel. Its code matches
 * SpaceRissGarudaRenderer apart from the model class, so scale, render type and instance ID behave
 * the same way.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.entity.SpaceRissEntity;
import com.fensafen.jujutsucraftaddon.entity.model.SpaceRissModel;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * GeckoLib renderer responsible for drawing Space Rissのエンティティ, feeding it the configured model.
 */
public class SpaceRissRenderer extends GeoEntityRenderer<SpaceRissEntity> {
    // 描画時にモデルへ掛ける倍率。
    private static final float SCALE = 2F;

    public SpaceRissRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new SpaceRissModel());
        // The constructor's only change besides choosing the model is setting the inherited
        // f_114477_ to 0.
        this.f_114477_ = 0.0F;
    }

    /**
     * Forces a translucent entity render type for the texture.
     */
    @Override
    public RenderType getRenderType(SpaceRissEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        return RenderType.m_234338_(texture);
    }

    @Override
    /**
     * Applies the visual upscale.
     */
    public void scaleModelForRender(float widthScale, float heightScale, PoseStack poseStack, SpaceRissEntity animatable,
                                    BakedGeoModel model, boolean isReRender, float partialTick, int packedLight, int packedOverlay) {
        // E.g. a requested width 0.5 and height 1.0 reach GeckoLib as 1.0 and 2.0.
        super.scaleModelForRender(widthScale * SCALE, heightScale * SCALE, poseStack, animatable, model, isReRender, partialTick, packedLight, packedOverlay);
    }

    @Override
    /**
     * Provides a stable per-entity ID for GeckoLib's animation caching.
     */
    public long getInstanceId(SpaceRissEntity animatable) {
        // Returns the entity's m_19879_ value widened to long; GeckoLib looks up cached animation
        // data under this key.
        return animatable.m_19879_();
    }
}
