/*
 * Draws debris as a tumbling block model of the entity's block state, which shrinks away as the
 * entity ages. Each entity gets a fixed spin axis and angle offset from its numeric id, plus a
 * spin angle interpolated between the previous and current tick.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.entity.boss.BossDebrisEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraftforge.client.model.data.ModelData;

import org.joml.Vector3f;

public final class BossDebrisRenderer extends EntityRenderer<BossDebrisEntity> {
    public BossDebrisRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    public ResourceLocation m_5478_(BossDebrisEntity entity) {
        return InventoryMenu.f_39692_;
    }

    public void m_7392_(BossDebrisEntity entity, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        float age = (float)entity.f_19797_ + partialTick;
        // Size factor is (40 - age) / 10 clamped to 0..1: full size until age 30, half at 35 and
        // nothing from 40 onward, when the whole draw, including the super call, is skipped.
        float size = entity.size() * Mth.m_14036_((40.0F - age) / 10.0F, 0.0F, 1.0F);
        if (size > 0.0F) {
            poseStack.m_85836_();
            // Lifting by half the size, combined with the later centering, keeps the scaled
            // block's bottom roughly at the entity position.
            poseStack.m_85837_(0.0, (double)(size * 0.5F), 0.0);
            int id = entity.m_19879_();
            // The x term is -2..2 and the z term is -1..1 for non-negative ids, and y is fixed at
            // 2.5, so the axis never has zero length; id 7 gives (0, 2.5, 0), which normalizes to
            // straight up.
            Vector3f axis = (new Vector3f((float)(id % 5 - 2), 2.5F, (float)(id % 3 - 1))).normalize();
            // The 47-degree-per-id offset keeps neighbouring debris from spinning in phase.
            poseStack.m_252781_(Axis.m_253057_(axis).m_252977_((float)(id * 47) + Mth.m_14179_(partialTick, entity.spinO, entity.spin)));
            poseStack.m_85841_(size, size, size);
            // After scaling, this shift centres the unit block model on the rotation pivot.
            poseStack.m_85837_(-0.5, -0.5, -0.5);
            Minecraft.m_91087_().m_91289_().renderSingleBlock(entity.state(), poseStack, bufferSource, packedLight, OverlayTexture.f_118083_, ModelData.EMPTY, null);
            poseStack.m_85849_();
            super.m_7392_(entity, yaw, partialTick, poseStack, bufferSource, packedLight);
        }
    }
}
