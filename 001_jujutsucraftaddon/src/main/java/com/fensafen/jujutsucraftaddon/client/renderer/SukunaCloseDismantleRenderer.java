/*
 * GeckoLib entity renderer that draws the close dismantle model scaled by the entity's scale and
 * turned to its aim yaw and pitch, with no shadow. The transform is pushed before the base
 * renderer runs and popped after, so it does not leak into later draws.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.entity.SukunaCloseDismantleEntity;
import com.fensafen.jujutsucraftaddon.entity.model.SukunaCloseDismantleModel;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class SukunaCloseDismantleRenderer extends GeoEntityRenderer<SukunaCloseDismantleEntity> {

    public SukunaCloseDismantleRenderer(EntityRendererProvider.Context context) {
        super(context, new SukunaCloseDismantleModel());
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(SukunaCloseDismantleEntity entity, float yaw, float partialTicks,
                        PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // Scale and aim angles are read from the entity each frame.
        float scale = entity.getScale();
        float aimYaw = entity.getAimYaw();
        float aimPitch = entity.getAimPitch();

        poseStack.m_85836_();
        poseStack.m_85841_(scale, scale, scale);
        // Orient the model along the entity's aim direction.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-aimYaw + 180.0F)); // Yaw
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-aimPitch));        // Pitch
        // Rotation is applied above, so the yaw passed on is zero.
        super.m_7392_(entity, 0.0F, partialTicks, poseStack, bufferSource, packedLight);
        poseStack.m_85849_();
    }

    /**
     * Every frame uses a render type built only from the texture; the buffer source and partial
     * tick are ignored.
     */
    @Override
    public RenderType getRenderType(SukunaCloseDismantleEntity animatable, ResourceLocation texture,
                                    @Nullable MultiBufferSource bufferSource, float partialTick) {
        return RenderType.m_110488_(texture);
    }
}
