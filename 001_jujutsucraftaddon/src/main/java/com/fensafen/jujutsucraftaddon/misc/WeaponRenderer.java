package com.fensafen.jujutsucraftaddon.misc;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class WeaponRenderer extends BlockEntityWithoutLevelRenderer {

    public WeaponRenderer() {
        super(null, null);
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack, MultiBufferSource buffer, int light, int overlay) {
        // Wall-clock time drives the pulse and rotation
        long time = System.currentTimeMillis();

        // Check if the weapon is in combat
        CompoundTag tag = stack.m_41783_();
        // Both the size and the pulse depend on the "InCombat" boolean.
        float baseScale = 0.5f; // Default scale
        if (tag != null && tag.m_128441_("InCombat") && tag.m_128471_("InCombat")) {
            baseScale = 1.0f; // Increased scale when in combat
        }
        // The argument grows by 2 every second, so the pulse repeats on wall-clock time.
        float pulseScale = (tag != null && tag.m_128471_("InCombat")) ? 1.0f + 0.1f * Mth.m_14031_(time / 500.0f) : 1.0f;
        float finalScale = baseScale * pulseScale;

        // Rotate over time: 360° every 5 seconds
        float rotation = (time % 5000) / 5000.0f * 360.0f;

        // Mix full-bright bits into the packed light value while in combat
        int emissiveLight = (tag != null && tag.m_128471_("InCombat")) ? light | 0x00F000F0 : light;

        // The scale and rotation are wrapped in a matching m_85836_ / m_85849_ pair, so they stay
        // within this item.
        poseStack.m_85836_();
        poseStack.m_85841_(finalScale, finalScale, finalScale); // Scale the weapon
        poseStack.m_252781_(Axis.f_252436_.m_252977_(rotation)); // Rotate the weapon

        // Render the item model's quads. Handing the stack back to m_115143_ would, for a model
        // drawn by this renderer, call this method again.
        ItemRenderer itemRenderer = Minecraft.m_91087_().m_91291_();
        // The model is resolved with null level and entity and seed 0, so it does not vary by
        // holder.
        BakedModel model = itemRenderer.m_174264_(stack, null, null, 0);
        itemRenderer.m_115189_(model, stack, emissiveLight, overlay, poseStack, buffer.m_6299_(RenderType.m_110452_(TextureAtlas.f_118259_)));

        poseStack.m_85849_();
    }
}
