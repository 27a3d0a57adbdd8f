/*
 * Renders the mirror clone with GeckoLib, using MirrorCloneModel plus armor and held-item layers,
 * textured with its owner's skin. The texture lookup asks the owner's own entity renderer for its
 * texture and falls back to a fixed skin when no owner can be resolved. Both the render-type
 * method and the GeckoLib texture overload route through that lookup, so any texture argument
 * passed in is ignored. preRender pins the scale to 1 before delegating to the superclass.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.entity.MirrorCloneEntity;
import com.fensafen.jujutsucraftaddon.entity.model.MirrorCloneModel;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import javax.annotation.Nullable;

import net.mcreator.jujutsucraft.GenericArmorLayer;
import net.mcreator.jujutsucraft.GenericItemLayer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.DynamicGeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class MirrorCloneRenderer extends DynamicGeoEntityRenderer<MirrorCloneEntity> {

    public MirrorCloneRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new MirrorCloneModel());
        this.f_114477_ = 0.5f;
        // Armor is added before the held-item layer, so it is registered first.
        this.addRenderLayer((GeoRenderLayer) new GenericArmorLayer(this));
        this.addRenderLayer((GeoRenderLayer) new GenericItemLayer(this));
    }

    @Override
    public ResourceLocation m_5478_(MirrorCloneEntity entity) {
        // Both this call and the owner lookup below must return non-null; either null falls
        // through to the fixed texture.
        if (entity.m_21805_() != null) {
            LivingEntity owner = entity.m_269323_();
            if (owner != null) {
                // The dispatcher picks the renderer for the owner's actual entity type, so the
                // clone shows whatever texture that renderer reports.
                EntityRenderDispatcher dispatcher = Minecraft.m_91087_().m_91290_();
                EntityRenderer<? super LivingEntity> renderer = dispatcher.m_114382_(owner);

                // Use the texture the owner's own renderer would use
                return renderer.m_5478_(owner);
            }
        }
        // Fallback texture if the owner is unknown or not loaded
        return new ResourceLocation("jujutsucraftaddon:textures/entities/pmcskin3d-steve.png");
    }

    // Always uses the owner-derived texture, ignoring the one passed in
    @Override
    public RenderType getRenderType(MirrorCloneEntity animatable, ResourceLocation texture, @Nullable MultiBufferSource bufferSource, float partialTick) {
        // The owner texture is resolved again on every call, so the render type follows any change
        // in the owner's texture.
        return RenderType.m_110473_(m_5478_(animatable));
    }

    @Override
    public void preRender(com.mojang.blaze3d.vertex.PoseStack poseStack, MirrorCloneEntity entity, BakedGeoModel model,
    		MultiBufferSource bufferSource, com.mojang.blaze3d.vertex.VertexConsumer buffer, boolean isReRender, float partialTick,
    		int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // Set just before super.preRender, which applies these GeckoLib scale fields, so every
        // frame draws the model at scale 1.
        this.scaleHeight = 1.0f;
        this.scaleWidth = 1.0f;
        super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay,
                red, green, blue, alpha);
    }

    /**
     * The cast assumes only MirrorCloneEntity instances reach this overload; it then returns the
     * same owner-derived texture as the entity renderer path.
     */
    public ResourceLocation getTextureLocation(GeoAnimatable animatable) {
        return m_5478_((MirrorCloneEntity) animatable);
    }
}
