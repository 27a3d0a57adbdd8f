/*
 * Renders a GeckoLib-animated black hole model without a shadow, enlarging the model by each
 * entity's render scale.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.entity.Blackhole3dEntity;
import com.fensafen.jujutsucraftaddon.entity.model.Blackhole3dModel;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class Blackhole3dRenderer extends GeoEntityRenderer<Blackhole3dEntity> {

    private static final float SCALE = 1.6f;

    public Blackhole3dRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new Blackhole3dModel());
        this.f_114477_ = 0.0F;
    }

    @Override
    public RenderType getRenderType(Blackhole3dEntity entity, ResourceLocation texture,
                                    MultiBufferSource buffer, float partialTick) {
        // Builds a render type from the texture the model resolves; the buffer and partial tick
        // are not used.
        return RenderType.m_234338_(texture);
    }

    @Override
    public void scaleModelForRender(float widthScale, float heightScale,
                                    PoseStack poseStack, Blackhole3dEntity animatable,
                                    BakedGeoModel model,
                                    boolean isReRender, float partialTick,
                                    int packedLight, int packedOverlay) {
        // Both the width and height scale are multiplied by the entity's render scale; for
        // example, s = 2 doubles the model in every direction.
        float s = animatable.getRenderScale();
        super.scaleModelForRender(widthScale * s, heightScale * s, poseStack, animatable,
                model, isReRender, partialTick, packedLight, packedOverlay);
    }

    @Override
    public long getInstanceId(Blackhole3dEntity entity) {
        // Keys GeckoLib's per-instance animation state to the entity's numeric id, so separate
        // entities animate independently.
        return entity.m_19879_();
    }
}
