/*
 * Maps TsukumoShockwaveEntity to its tsukumo_shockwave geometry, texture and animation in the
 * jujutsucraftaddon namespace. The locations are created once as static constants.
 */
package com.fensafen.jujutsucraftaddon.entity.model;

import com.fensafen.jujutsucraftaddon.entity.TsukumoShockwaveEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class TsukumoShockwaveModel extends GeoModel<TsukumoShockwaveEntity> {
    private static final ResourceLocation MODEL = new ResourceLocation("jujutsucraftaddon", "geo/tsukumo_shockwave.geo.json");
    private static final ResourceLocation TEXTURE = new ResourceLocation("jujutsucraftaddon", "textures/entities/tsukumo_shockwave.png");
    private static final ResourceLocation ANIM = new ResourceLocation("jujutsucraftaddon", "animations/tsukumo_shockwave.animation.json");

    /**
     * The getters ignore the entity passed in, so every shockwave renders with the same files and
     * receives the same shared ResourceLocation instances.
     */
    @Override public ResourceLocation getModelResource(TsukumoShockwaveEntity e) { return MODEL; }
    @Override public ResourceLocation getTextureResource(TsukumoShockwaveEntity e) { return TEXTURE; }
    @Override public ResourceLocation getAnimationResource(TsukumoShockwaveEntity e) { return ANIM; }
}
