/*
 * Renders a severed arm with SukunaHeianBossArmModel, hiding whichever arm bone does not match the
 * entity's side, and tumbles the model by an interpolated spin.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.client.model.SukunaHeianBossArmModel;
import com.fensafen.jujutsucraftaddon.entity.boss.BossSeveredArmEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class BossSeveredArmRenderer extends GeoEntityRenderer<BossSeveredArmEntity> {
    public BossSeveredArmRenderer(EntityRendererProvider.Context context) {
        super(context, new SukunaHeianBossArmModel());
        this.f_114477_ = 0.3F;
    }

    public void preRender(PoseStack poseStack, BossSeveredArmEntity arm, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // Both bones are set on every call, so visibility left by a different arm drawn through
        // this renderer's single model instance is overwritten. A missing bone is skipped by
        // ifPresent.
        model.getBone("arm_right").ifPresent((bone) -> {
            bone.setHidden(arm.left());
            bone.setChildrenHidden(arm.left());
        });
        model.getBone("arm_left").ifPresent((bone) -> {
            bone.setHidden(!arm.left());
            bone.setChildrenHidden(!arm.left());
        });
        super.preRender(poseStack, arm, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
    }

    protected void applyRotations(BossSeveredArmEntity arm, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick) {
        poseStack.m_252880_(0.0F, 0.15F, 0.0F);
        // After a small lift, yaw is applied first and then a 90-degree turn plus the interpolated
        // spin, so the arm lies over and tumbles about a yaw-aligned axis.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-arm.m_146908_()));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(90.0F + Mth.m_14179_(partialTick, arm.spinO, arm.spin)));
    }
}
