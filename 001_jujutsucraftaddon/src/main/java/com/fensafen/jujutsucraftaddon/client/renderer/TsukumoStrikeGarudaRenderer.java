/*
 * Renders the Tsukumo Garuda strike entity through GeckoLib, doubling its model size on both axes,
 * with a shadow radius of 1.2 and a render type built only from the texture.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.entity.TsukumoStrikeGarudaEntity;
import com.fensafen.jujutsucraftaddon.entity.model.TsukumoStrikeGarudaModel;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class TsukumoStrikeGarudaRenderer extends GeoEntityRenderer<TsukumoStrikeGarudaEntity> {
    /**
     * Multiplier applied on top of whatever width and height scale GeckoLib passes in.
     */
    private static final float SCALE = 2.0F;

    public TsukumoStrikeGarudaRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new TsukumoStrikeGarudaModel());
        this.f_114477_ = 1.2F;
    }

    @Override
    public RenderType getRenderType(TsukumoStrikeGarudaEntity entity, ResourceLocation texture,
            MultiBufferSource buffer, float partial) {
        return RenderType.m_234338_(texture);
    }

    @Override
    public void scaleModelForRender(float widthScale, float heightScale, PoseStack poseStack,
            TsukumoStrikeGarudaEntity animatable, BakedGeoModel model, boolean isReRender,
            float partialTick, int packedLight, int packedOverlay) {
        // Passes the doubled factors to the base method, so a width scale of 1.5 becomes 3.0;
        // every other argument is forwarded unchanged.
        super.scaleModelForRender(widthScale * SCALE, heightScale * SCALE, poseStack, animatable, model,
                isReRender, partialTick, packedLight, packedOverlay);
    }
}
