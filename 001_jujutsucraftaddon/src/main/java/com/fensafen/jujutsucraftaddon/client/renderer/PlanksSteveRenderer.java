package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.client.model.PlanksSteveModel;
import com.fensafen.jujutsucraftaddon.entity.PlanksSteveEntity;
import com.fensafen.jujutsucraftaddon.util.PlanksSteveDeath;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Renderer for the Planks Steve.
 *
 * <p>Draws the body, scaled or hidden as the death scene dictates, and hands the death scene's
 * parts to {@link PlanksSteveDeathRenderer}.</p>
 *
 * <p>Culling expands the bounding box by the death scene's radius, since the scattered parts
 * reach beyond the entity box.</p>
 */
public final class PlanksSteveRenderer extends GeoEntityRenderer<PlanksSteveEntity> {
    /** Body scale. */
    public static final float MODEL_SCALE = 0.8F;

    public PlanksSteveRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new PlanksSteveModel());
        this.withScale(MODEL_SCALE);
        // Keep the body's death rotation at zero so the death scene is drawn without the body
        // tipping over.
        this.f_114477_ = 0.7F;
    }

    @Override
    protected float getDeathMaxRotation(PlanksSteveEntity entity) {
        return 0F;
    }

    @Override
    public boolean m_5523_(PlanksSteveEntity entity, Frustum frustum, double cameraX, double cameraY,
                           double cameraZ) {
        CompoundTag scene = entity.deathScene();
        // When m_128456_ holds for the scene, a fixed 3.5 block margin is used. Otherwise the
        // death scene's own radius is used, so scattered parts past the entity box are not culled
        // while still on screen.
        double margin = scene.m_128456_() ? 3.5D : PlanksSteveDeath.cullingRadius(scene);
        AABB visible = entity.m_20191_().m_82400_(margin);
        return entity.m_6000_(cameraX, cameraY, cameraZ) && frustum.m_113029_(visible);
    }

    @Override
    public void m_7392_(PlanksSteveEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
                        MultiBufferSource bufferSource, int packedLight) {
        CompoundTag scene = entity.deathScene();
        // The age is worked out even when there is no scene, because both branches below read it.
        double age = PlanksSteveDeath.age(scene, entity.m_9236_().m_46467_(), partialTick);
        // Draw the body when there is no scene, or while the scene still shows it.
        if (scene.m_128456_() || !PlanksSteveDeath.hideBody(scene, age)) {
            // Keep the scale between m_85836_ and m_85849_ so it does not reach the death-scene
            // parts drawn below.
            poseStack.m_85836_();
            // Scale the body by the death scene's progress; full size when there is no scene.
            float scale = scene.m_128456_() ? 1F : (float) PlanksSteveDeath.bodyScale(scene, age);
            poseStack.m_85841_(scale, scale, scale);
            super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
            poseStack.m_85849_();
        }

        // Draw the death scene's parts.
        if (!scene.m_128456_()) {
            PlanksSteveDeathRenderer.render(entity, scene, partialTick, poseStack, bufferSource, packedLight);
        }
    }
}
