/*
 * Maps TsukumoStrikeGarudaEntity to the tsukumo_strike_garuda geometry, texture and animation,
 * stored once as static constants. ReplacedGarudaModel points at exactly the same three paths, so
 * editing or renaming those asset files affects both models. No instance-specific logic or head
 * tracking is applied here.
 */
package com.fensafen.jujutsucraftaddon.entity.model;

import com.fensafen.jujutsucraftaddon.entity.TsukumoStrikeGarudaEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class TsukumoStrikeGarudaModel extends GeoModel<TsukumoStrikeGarudaEntity> {
    private static final ResourceLocation MODEL = new ResourceLocation("jujutsucraftaddon", "geo/tsukumo_strike_garuda.geo.json");
    private static final ResourceLocation TEXTURE = new ResourceLocation("jujutsucraftaddon", "textures/entities/tsukumo_strike_garuda.png");
    private static final ResourceLocation ANIM = new ResourceLocation("jujutsucraftaddon", "animations/tsukumo_strike_garuda.animation.json");

    @Override public ResourceLocation getModelResource(TsukumoStrikeGarudaEntity e) { return MODEL; }
    @Override public ResourceLocation getTextureResource(TsukumoStrikeGarudaEntity e) { return TEXTURE; }
    @Override public ResourceLocation getAnimationResource(TsukumoStrikeGarudaEntity e) { return ANIM; }
}
