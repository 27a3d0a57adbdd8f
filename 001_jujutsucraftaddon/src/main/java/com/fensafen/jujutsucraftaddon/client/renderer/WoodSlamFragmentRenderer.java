/*
 * Draws fragment entities in two ways: fragments not flagged as slam pieces go to a
 * WoodBlockRenderer, while slam pieces become one thin tumbling slab of a single block. The slab
 * shrinks with a fade over the entity's lifetime and spins with its age, then the base renderer's
 * drawing runs.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.entity.WoodFragmentEntity;
import com.fensafen.jujutsucraftaddon.util.WoodSlamMassMath;
import com.fensafen.jujutsucraftaddon.util.WoodTechnique;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

public final class WoodSlamFragmentRenderer extends EntityRenderer<WoodFragmentEntity> {
    /** Renders fragments that are not slam pieces. */
    private final WoodBlockRenderer<WoodFragmentEntity> blockRenderer;

    public WoodSlamFragmentRenderer(EntityRendererProvider.Context context) {
        super(context);
        blockRenderer = new WoodBlockRenderer<>(context);
        this.f_114477_ = 0.08F;
    }

    @Override
    public ResourceLocation m_5478_(WoodFragmentEntity entity) {
        return InventoryMenu.f_39692_;
    }

    @Override
    public void m_7392_(WoodFragmentEntity entity, float yaw, float partialTick, PoseStack pose,
                        MultiBufferSource buffers, int light) {
        // Non-slam fragments are handed over whole, base drawing included.
        if (!entity.slamPiece()) {
            blockRenderer.m_7392_(entity, yaw, partialTick, pose, buffers, light);
            return;
        }
        double age = entity.f_19797_ + partialTick;
        // Fade window is the configured debris fade or a third of the lifetime, whichever is
        // shorter, e.g. lifetime 30 and setting 20 give 10.
        double fade = WoodSlamMassMath.fade(age, entity.lifetime(), Math.min(
                WoodTechnique.value("wood.slam.debris_fade_ticks"), entity.lifetime() / 3.0));
        if (fade <= 0.0) return;
        pose.m_85836_();
        // Rotate and scale around the fragment's centre.
        pose.m_85837_(0.0, entity.side() * 0.5, 0.0);
        // Spin adds 18 degrees per tick but stops growing at 60% of the lifetime, e.g. lifetime 40
        // freezes it at age 24 after 432 degrees.
        float spin = entity.m_146908_() + (float) (Math.min(age, entity.lifetime() * 0.6) * 18.0);
        pose.m_252781_(Axis.f_252436_.m_252977_(spin % 360.0F));
        pose.m_252781_(Axis.f_252529_.m_252977_((spin * 0.6F) % 360.0F));
        pose.m_252781_(Axis.f_252403_.m_252977_((spin * 0.25F) % 360.0F));
        // A slab 0.25 by 0.2 by 0.8 that shrinks to nothing as fade drops.
        pose.m_85841_((float) (0.25 * fade), (float) (0.2 * fade), (float) (0.8 * fade));
        // Centres the 0..1 block so rotation and scale act about its middle.
        pose.m_85837_(-0.5, -0.5, -0.5);
        BlockState state = Blocks.f_50705_.m_49966_();
        Minecraft.m_91087_().m_91289_().renderSingleBlock(state, pose, buffers, light,
                OverlayTexture.f_118083_, ModelData.EMPTY, null);
        pose.m_85849_();
        super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
    }
}
