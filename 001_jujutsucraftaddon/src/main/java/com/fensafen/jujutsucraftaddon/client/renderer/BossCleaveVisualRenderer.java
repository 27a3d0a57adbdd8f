/*
 * Renders the cleave effect with BossCleaveVisualModel, with its pose, size and transparency taken
 * from values the entity exposes. applyRotations applies yaw, tilt and a second spin plus a
 * non-uniform stretch. preRender sets the uniform width and height scale and multiplies alpha by
 * the entity's visual alpha before the GeckoLib render continues.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.client.model.BossCleaveVisualModel;
import com.fensafen.jujutsucraftaddon.entity.boss.BossCleaveVisualEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class BossCleaveVisualRenderer extends GeoEntityRenderer<BossCleaveVisualEntity> {
    public BossCleaveVisualRenderer(EntityRendererProvider.Context context) {
        super(context, new BossCleaveVisualModel());
        this.f_114477_ = 0.0F;
    }

    public RenderType getRenderType(BossCleaveVisualEntity entity, ResourceLocation texture, @Nullable MultiBufferSource bufferSource, float partialTick) {
        // Uses the same RenderType factory the other effect renderers call for their white-texture
        // buffers, here with the model's own texture.
        return RenderType.m_110473_(texture);
    }

    protected void applyRotations(BossCleaveVisualEntity entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick) {
        // The third rotation, called roll, uses the same axis as this first yaw rotation, with the
        // tilt applied between them.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - entity.m_146908_()));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(entity.getVisualTilt()));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(entity.getVisualRoll()));
        // Stretch applies on x and depth scale on z, and y is left at 1.
        poseStack.m_85841_(entity.getVisualStretch(), 1.0F, entity.getDepthScale());
    }

    public void preRender(PoseStack poseStack, BossCleaveVisualEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // Both scale fields are reset on every call, so each entity renders at its own current
        // scale instead of one kept from an earlier entity.
        this.scaleWidth = entity.getVisualScale();
        this.scaleHeight = entity.getVisualScale();
        super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha * entity.getVisualAlpha());
    }

    public void m_7392_(BossCleaveVisualEntity entity, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // A fixed packed-light value replaces the supplied packedLight, so brightness does not
        // follow the surrounding light.
        super.m_7392_(entity, yaw, partialTick, poseStack, bufferSource, 15728880);
    }
}
