package com.fensafen.jujutsucraftaddon.entity.model;

import com.fensafen.jujutsucraftaddon.entity.GiantShockwaveEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * Fixed asset set for GiantShockwaveEntity, all in the addon namespace with the giant_shockwave
 * stem. The constants are shared by every instance and never depend on entity state.
 */
public class GiantShockwaveModel extends GeoModel<GiantShockwaveEntity> {
    private static final ResourceLocation MODEL = new ResourceLocation("jujutsucraftaddon", "geo/giant_shockwave.geo.json");
    private static final ResourceLocation TEXTURE = new ResourceLocation("jujutsucraftaddon", "textures/entities/giant_shockwave.png");
    private static final ResourceLocation ANIM = new ResourceLocation("jujutsucraftaddon", "animations/giant_shockwave.animation.json");

    @Override public ResourceLocation getModelResource(GiantShockwaveEntity e) { return MODEL; }
    @Override public ResourceLocation getTextureResource(GiantShockwaveEntity e) { return TEXTURE; }
    @Override public ResourceLocation getAnimationResource(GiantShockwaveEntity e) { return ANIM; }
}
