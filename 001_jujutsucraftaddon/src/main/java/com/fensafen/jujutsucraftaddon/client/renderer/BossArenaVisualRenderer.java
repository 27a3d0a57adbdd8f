/*
 * Draws the boss arena effect in one of three modes chosen from the entity's flags. A mine warning
 * shows two counter-rotating rings. A pulse shows one ring that widens and fades. Otherwise it
 * draws the standing arena ring plus either the temple GeckoLib model (shrine) or a sphere with
 * tilted rings and a spread of stars. Every flat shape goes into one buffer built on
 * BossTechniqueProjectileRenderer.WHITE through BossEffectMesh, and the entity's visual age drives
 * growth, pulsing and spin.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.entity.boss.BossArenaVisualEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class BossArenaVisualRenderer extends GeoEntityRenderer<BossArenaVisualEntity> {
    public BossArenaVisualRenderer(EntityRendererProvider.Context context) {
        super(context, new GeoModel<BossArenaVisualEntity>() {
            public ResourceLocation getModelResource(BossArenaVisualEntity entity) {
                return new ResourceLocation("jujutsucraft", "geo/entity_temple_main.geo.json");
            }

            public ResourceLocation getTextureResource(BossArenaVisualEntity entity) {
                return new ResourceLocation("jujutsucraft", "textures/entities/entity_temple.png");
            }

            public ResourceLocation getAnimationResource(BossArenaVisualEntity entity) {
                return new ResourceLocation("jujutsucraft", "animations/entity_temple_main.animation.json");
            }
        });
        this.f_114477_ = 0.0F;
    }

    public void m_7392_(BossArenaVisualEntity entity, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        float age = entity.visualAge(partialTick);
        // Growth climbs linearly from 0 at age 0 to 1 at age 12 and then stays at 1; at age 6 it
        // is 0.5, so the ring, sphere and stars appear at half size.
        float growth = Math.min(1.0F, age / 12.0F);
        float opacity = entity.isClashing() ? 0.25F : 0.65F;
        VertexConsumer out = bufferSource.m_6299_(RenderType.m_110473_(BossTechniqueProjectileRenderer.WHITE));
        if (entity.isMineWarning()) {
            // Alpha swings between 0.60 and 0.84, that is 0.72 plus or minus 0.12, as age
            // advances.
            float warningPulse = 0.72F + 0.12F * (float)Math.sin((double)(age * 0.55F));
            BossEffectMesh.ring(out, poseStack, entity.radius(), 0.12F, 0.045F, 10119400, warningPulse, age * 0.025F, 72);
            // The inner ring at 72% of the radius turns the opposite way and faster, at -0.035
            // rather than 0.025 radians per age unit, so the two rings visibly counter-rotate.
            BossEffectMesh.ring(out, poseStack, entity.radius() * 0.72F, 0.045F, 0.05F, 15260927, 0.32F, -age * 0.035F, 48);
        } else if (entity.isPulse()) {
            float progress = Math.min(1.0F, age / 6.0F);
            // Radius runs from 35% to 100% of the arena radius over 6 age units while alpha falls
            // as 1 - progress; at age 3, progress is 0.5, the radius is 0.675 times the arena
            // radius and alpha is 0.5.
            float pulseRadius = entity.radius() * (0.35F + 0.65F * progress);
            BossEffectMesh.ring(out, poseStack, pulseRadius, 0.14F, 0.06F, 10126279, 1.0F - progress, 0.0F, 96);
        } else {
            BossEffectMesh.ring(out, poseStack, entity.radius() * growth, 0.09F, 0.06F, entity.isShrine() ? 9117472 : 10126279, opacity, 0.0F, 96);
            if (entity.isShrine()) {
                poseStack.m_85836_();
                // Rotating by -yaw, translating, then rotating back by +yaw moves the model 5
                // units along the direction set by yaw but leaves its orientation unchanged. It
                // also sinks the model 3 units at growth 0, rising to 0 at growth 1.
                poseStack.m_252781_(Axis.f_252436_.m_252977_(-entity.m_146908_()));
                poseStack.m_252880_(0.0F, -(1.0F - growth) * 3.0F, -5.0F);
                poseStack.m_252781_(Axis.f_252436_.m_252977_(entity.m_146908_()));
                super.m_7392_(entity, yaw, partialTick, poseStack, bufferSource, packedLight);
                poseStack.m_85849_();
            } else {
                poseStack.m_85836_();
                // The scale comes after the 12-unit lift, so the height stays fixed while only the
                // sphere and rings grow.
                poseStack.m_252880_(0.0F, 12.0F, 0.0F);
                poseStack.m_85841_(growth, growth, growth);
                BossEffectMesh.sphere(out, poseStack, 3.0F, 131337, 1.0F);
                // The 20-degree tilt applies to both rings that follow but not to the sphere
                // already drawn.
                poseStack.m_252781_(Axis.f_252529_.m_252977_(20.0F));
                BossEffectMesh.ring(out, poseStack, 3.1F, 0.16F, 0.0F, 15787263, 0.95F, age * 0.005F, 64);
                BossEffectMesh.ring(out, poseStack, 3.3F, 1.2F, 0.0F, 7824279, 0.24F, age * 0.005F, 64);
                poseStack.m_85849_();

                // stars spread over the arena disc in a golden-angle spiral
                for(int i = 0; i < 48; ++i) {
                    double a = (double)i * 2.399963;
                    // The square root spreads points evenly by area instead of bunching them at
                    // the centre: i = 0 sits at about 0.094 of the radius (sqrt(0.5/48) times
                    // 0.92), and i = 47 sits at about 0.915.
                    double r = Math.sqrt(((double)i + 0.5) / 48.0) * entity.radius() * 0.92;
                    poseStack.m_85836_();
                    // Height cycles through nine levels from 2 to 12 in steps of 1.25, by i % 9.
                    poseStack.m_85837_(Math.cos(a) * r, 2.0 + (double)(i % 9) * 1.25, Math.sin(a) * r);
                    poseStack.m_252781_(this.f_114476_.m_253208_());
                    // Star size cycles 0.045, 0.07, 0.095 by i % 3, and alpha fades in with growth
                    // and drops when clashing.
                    BossEffectMesh.star(out, poseStack, 0.045F + (float)(i % 3) * 0.025F, 14931955, opacity * growth);
                    poseStack.m_85849_();
                }

            }
        }
    }
}
