/*
 * GeckoLib renderer for BlackHoleChargingEntity. It draws the entity's model enlarged by SCALE and
 * offset on Y by CORE_CENTER_Y, using a render type built from the entity texture. In the
 * constructor it sets the inherited field f_114477_ to zero. Each entity's own m_19879_() value is
 * the GeckoLib instance id, so animation state is kept per entity.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.entity.BlackHoleChargingEntity;
import com.fensafen.jujutsucraftaddon.entity.model.BlackHoleChargingModel;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Renders the Charging entity using its own model.
 */
public class BlackHoleChargingRenderer extends GeoEntityRenderer<BlackHoleChargingEntity> {

    /**
     * Uniform factor for all three axes; 5.0 makes the model five times its authored size.
     */
    private static final float SCALE = 5.0f;
    /**
     * Given in model units; because it is applied after the scale, it moves the model by 0.5 × 5 =
     * 2.5 blocks.
     */
    private static final float CORE_CENTER_Y = 0.5f;

    public BlackHoleChargingRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new BlackHoleChargingModel());
        this.f_114477_ = 0.0f;
    }

    @Override
    public RenderType getRenderType(BlackHoleChargingEntity entity, ResourceLocation texture,
                                     MultiBufferSource buffer, float partialTicks) {
        // Uses the texture argument passed in, unlike the rig renderer, which recomputes its own.
        return RenderType.m_234338_(texture);
    }

    @Override
    public void scaleModelForRender(float widthScale, float heightScale, PoseStack poseStack,
                                     BlackHoleChargingEntity animatable, BakedGeoModel model,
                                     boolean isReRender, float partialTick, int packedLight,
                                     int packedOverlay) {
        // Apply scale
        poseStack.m_85841_(SCALE, SCALE, SCALE);
        // Applied after the scale call, so the offset is multiplied by SCALE; the adjustments must
        // come before super so they affect the model.
        poseStack.m_85837_(0, -CORE_CENTER_Y, 0);
        super.scaleModelForRender(widthScale, heightScale, poseStack, animatable, model,
                isReRender, partialTick, packedLight, packedOverlay);
    }

    @Override
    public long getInstanceId(BlackHoleChargingEntity entity) {
        // Keying the instance on the entity's own value gives each entity a separate animation
        // cache entry.
        return entity.m_19879_();
    }
}
