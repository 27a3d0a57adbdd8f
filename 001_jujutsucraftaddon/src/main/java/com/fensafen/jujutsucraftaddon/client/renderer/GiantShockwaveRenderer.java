/*
 * Renders the giant shockwave entity with GeckoLib and GiantShockwaveModel, with f_114477_ set to
 * zero and a render type chosen from the texture only.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.entity.GiantShockwaveEntity;
import com.fensafen.jujutsucraftaddon.entity.model.GiantShockwaveModel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class GiantShockwaveRenderer extends GeoEntityRenderer<GiantShockwaveEntity> {
    public GiantShockwaveRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new GiantShockwaveModel());
        this.f_114477_ = 0.0F;
    }

    /**
     * Uses the same RenderType.m_234338_ choice as the Garuda renderer, so the entity, buffers and
     * partial tick don't affect it.
     */
    @Override
    public RenderType getRenderType(GiantShockwaveEntity entity, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        return RenderType.m_234338_(texture);
    }
}
