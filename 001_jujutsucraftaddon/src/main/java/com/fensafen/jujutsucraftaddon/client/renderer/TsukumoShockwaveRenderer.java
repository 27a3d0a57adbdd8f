/*
 * Renders the Tsukumo shockwave entity through GeckoLib with its model class, casting no shadow
 * and using a render type built only from the texture.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.entity.TsukumoShockwaveEntity;
import com.fensafen.jujutsucraftaddon.entity.model.TsukumoShockwaveModel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class TsukumoShockwaveRenderer extends GeoEntityRenderer<TsukumoShockwaveEntity> {
    public TsukumoShockwaveRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new TsukumoShockwaveModel());
        // A shadow radius of zero removes the ground shadow under the shockwave.
        this.f_114477_ = 0.0F;
    }

    @Override
    public RenderType getRenderType(TsukumoShockwaveEntity entity, ResourceLocation texture,
            MultiBufferSource buffer, float partial) {
        return RenderType.m_234338_(texture);
    }
}
