/*
 * Draws boss technique projectiles entirely from BossEffectMesh shapes into one white-texture
 * buffer. The look comes from entity flags: a star lance aimed by yaw and pitch; a fire shot that
 * is either a flying double flame lance or, when anchored, a growing and fading burst; or
 * otherwise a dark orb with tilted, spinning rings. Every branch's pose changes are undone
 * together at the end.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.entity.boss.BossSingularityPhase;
import com.fensafen.jujutsucraftaddon.entity.boss.BossTechniqueProjectile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public final class BossTechniqueProjectileRenderer extends EntityRenderer<BossTechniqueProjectile> {
    /**
     * Package-visible so BossArenaVisualRenderer draws into the same kind of buffer.
     */
    static final ResourceLocation WHITE = new ResourceLocation("minecraft", "textures/block/white_concrete.png");

    public BossTechniqueProjectileRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    public ResourceLocation m_5478_(BossTechniqueProjectile entity) {
        return WHITE;
    }

    public void m_7392_(BossTechniqueProjectile entity, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        VertexConsumer out = bufferSource.m_6299_(RenderType.m_110473_(WHITE));
        float age = entity.visualAge(partialTick);
        poseStack.m_85836_();
        if (entity.isStarLance()) {
            // Yaw then pitch turn the local z axis, where flameLance places tip and tail, to match
            // the entity's heading.
            poseStack.m_252781_(Axis.f_252436_.m_252977_(-entity.m_146908_()));
            poseStack.m_252781_(Axis.f_252529_.m_252977_(entity.m_146909_()));
            BossEffectMesh.flameLance(out, poseStack, 0.055F, 0.35F, -1.55F, 10316031, 0.9F);
            BossEffectMesh.star(out, poseStack, 0.48F, 15787263, 1.0F);
            BossEffectMesh.star(out, poseStack, 0.28F, 11103487, 0.9F);
        } else if (entity.isFire()) {
            if (entity.isAnchored()) {
                // The burst reaches full effectRadius after 3 age units and fades over 8. At age 4
                // it is full size with sphere alpha 0.225 and ring alpha 0.5; from age 8 the max
                // keeps both alphas at 0.
                float size = entity.effectRadius() * Math.min(1.0F, age / 3.0F);
                BossEffectMesh.sphere(out, poseStack, size, 15155984, Math.max(0.0F, 0.45F * (1.0F - age / 8.0F)));
                BossEffectMesh.ring(out, poseStack, size, 0.18F, 0.0F, 16769958, Math.max(0.0F, 1.0F - age / 8.0F), 0.0F, 48);
            } else {
                poseStack.m_252781_(Axis.f_252436_.m_252977_(-entity.m_146908_()));
                poseStack.m_252781_(Axis.f_252529_.m_252977_(entity.m_146909_()));
                BossEffectMesh.flameLance(out, poseStack, 0.3F, 2.0F, -1.2F, 15226387, 0.9F);
                // A narrower, brighter lance with a slightly shorter tip and tail sits inside the
                // outer one as a core.
                BossEffectMesh.flameLance(out, poseStack, 0.12F, 1.92F, -1.0F, 16773557, 1.0F);
            }
        } else {
            // Only an anchored orb takes its scale from BossSingularityPhase.visualScale, and a
            // moving one stays at scale 1.
            float grow = entity.isAnchored() ? BossSingularityPhase.visualScale(age) : 1.0F;
            poseStack.m_85841_(grow, grow, grow);
            BossEffectMesh.sphere(out, poseStack, 0.6F, 197129, 1.0F);
            // The 22-degree tilt applies to the three rings but not to the sphere. The last ring
            // gets a further 72-degree turn about another axis and spins the opposite way.
            poseStack.m_252781_(Axis.f_252529_.m_252977_(22.0F));
            BossEffectMesh.ring(out, poseStack, 0.75F, 0.12F, 0.0F, 15194879, 1.0F, age * 0.04F, 48);
            BossEffectMesh.ring(out, poseStack, 0.89F, 0.4F, 0.0F, 7627176, 0.35F, age * 0.04F, 48);
            poseStack.m_252781_(Axis.f_252403_.m_252977_(72.0F));
            BossEffectMesh.ring(out, poseStack, 0.63F, 0.035F, 0.0F, 16777215, 0.9F, -age * 0.05F, 48);
        }

        poseStack.m_85849_();
    }
}
