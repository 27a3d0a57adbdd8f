/*
 * Draws a thrown Hiten entity as the Hiten item, turned by the entity's interpolated yaw and
 * pitch, lowered and enlarged, then hands back to the base entity renderer.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.entity.boss.ThrownHitenEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class ThrownHitenRenderer extends EntityRenderer<ThrownHitenEntity> {
    private static final float SIZE = 1.875F;

    private final ItemRenderer items;
    /**
     * Built on the first render and reused for every entity this renderer draws.
     */
    private ItemStack hiten;

    public ThrownHitenRenderer(EntityRendererProvider.Context context) {
        super(context);
        items = context.m_174025_();
    }

    @Override
    public void m_7392_(ThrownHitenEntity entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        if (hiten == null) {
            hiten = new ItemStack((ItemLike) JujutsucraftModItems.HITEN.get());
        }

        pose.m_85836_();
        // Yaw and pitch are lerped from the previous tick's values by partialTick so the turn
        // stays smooth between ticks; each has a fixed -90 degree offset before being applied.
        pose.m_252781_(Axis.f_252436_.m_252977_(Mth.m_14179_(partialTick, entity.f_19859_, entity.m_146908_()) - 90.0F));
        pose.m_252781_(Axis.f_252403_.m_252977_(Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_()) - 90.0F));
        // Shift the item down so it is not drawn at the entity's center.
        pose.m_252880_(0.0F, -1.3499999F, 0.0F);
        // Scaling comes after the shift, so the 1.35 drop is in unscaled units, and the item is
        // drawn 1.875 times its normal size.
        pose.m_85841_(SIZE, SIZE, SIZE);
        // Display context NONE adds no held or GUI transform; no overlay is applied, and the
        // entity id is passed as the seed.
        items.m_269128_(hiten, ItemDisplayContext.NONE, light, OverlayTexture.f_118083_, pose, buffers, entity.m_9236_(), entity.m_19879_());
        pose.m_85849_();
        // Called after the pop, so the base renderer works in the entity's untransformed pose.
        super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
    }

    @Override
    public ResourceLocation m_5478_(ThrownHitenEntity entity) {
        return InventoryMenu.f_39692_;
    }
}
