/*
 * GeckoLib entity renderer for the dismantle net that adds a glowing layer, casts no shadow and
 * rolls the model continuously about the Z axis. The roll is wrapped in a push and pop so it
 * affects only this entity's draw.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.entity.SukunaDismantleNetEntity;
import com.fensafen.jujutsucraftaddon.entity.model.SukunaDismantleNetModel;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

public class SukunaDismantleNetRenderer extends GeoEntityRenderer<SukunaDismantleNetEntity> {

    /** Visual roll speed of the net, in degrees per tick. */
    private static final float ROLL_SPEED_DEG_PER_TICK = 5.0F;

    public SukunaDismantleNetRenderer(EntityRendererProvider.Context context) {
        super(context, new SukunaDismantleNetModel());
        this.f_114477_ = 0.0F; // no shadow
        // The glowing layer draws on top of the base pass using this renderer's model.
        this.addRenderLayer(new AutoGlowingGeoLayer<>(this));
    }

    @Override
    public RenderType getRenderType(SukunaDismantleNetEntity animatable, ResourceLocation texture,
                                    @Nullable MultiBufferSource bufferSource, float partialTick) {
        // Every frame uses a render type built only from the texture; the buffer source and
        // partial tick are ignored.
        return RenderType.m_110488_(texture);
    }

    @Override
    public void m_7392_(SukunaDismantleNetEntity entity, float yaw, float partialTicks,
                        PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        poseStack.m_85836_();
        // Decorative roll around the Z axis; this is visual only and does not
        // modify the entity's bounding box.
        float rollDeg = (entity.f_19797_ + partialTicks) * ROLL_SPEED_DEG_PER_TICK;
        poseStack.m_252781_(Axis.f_252403_.m_252977_(rollDeg));
        // The incoming yaw is passed on unchanged, so the base renderer still applies it inside
        // the roll.
        super.m_7392_(entity, yaw, partialTicks, poseStack, bufferSource, packedLight);
        poseStack.m_85849_();
    }
}
