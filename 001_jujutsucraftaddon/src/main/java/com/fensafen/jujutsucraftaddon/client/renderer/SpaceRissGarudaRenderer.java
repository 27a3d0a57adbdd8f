/*
 * Renders SpaceRissEntity through GeckoLib with SpaceRissGarudaModel, at twice the requested size
 * and with an m_234338_ render type built from the texture.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.entity.SpaceRissEntity;
import com.fensafen.jujutsucraftaddon.entity.model.SpaceRissGarudaModel;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class SpaceRissGarudaRenderer extends GeoEntityRenderer<SpaceRissEntity> {
    private static final float SCALE = 2F;

    public SpaceRissGarudaRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new SpaceRissGarudaModel());
        this.f_114477_ = 0.0F;
    }

    @Override
    public RenderType getRenderType(SpaceRissEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        return RenderType.m_234338_(texture);
    }

    @Override
    public void scaleModelForRender(float widthScale, float heightScale, PoseStack poseStack, SpaceRissEntity animatable,
                                    BakedGeoModel model, boolean isReRender, float partialTick, int packedLight, int packedOverlay) {
        // Both factors are doubled before the superclass applies them, so a 1 × 1 request becomes
        // 2 × 2.
        super.scaleModelForRender(widthScale * SCALE, heightScale * SCALE, poseStack, animatable, model, isReRender, partialTick, packedLight, packedOverlay);
    }

    @Override
    public long getInstanceId(SpaceRissEntity animatable) {
        // GeckoLib keys this instance's animation data on the entity's m_19879_ value, widened to
        // long.
        return animatable.m_19879_();
    }
}
