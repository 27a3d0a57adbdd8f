/*
 * Maps SpaceRissEntity to the plain space_riss geometry, texture and animation files, created once
 * as static constants. The entity argument is ignored, so all instances look alike.
 * SpaceRissGarudaModel is an alternative model for this same entity type.
 */
package com.fensafen.jujutsucraftaddon.entity.model;

import com.fensafen.jujutsucraftaddon.entity.SpaceRissEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class SpaceRissModel extends GeoModel<SpaceRissEntity> {
    private static final ResourceLocation MODEL = new ResourceLocation("jujutsucraftaddon", "geo/space_riss.geo.json");
    private static final ResourceLocation TEXTURE = new ResourceLocation("jujutsucraftaddon", "textures/entities/space_riss.png");
    private static final ResourceLocation ANIM = new ResourceLocation("jujutsucraftaddon", "animations/space_riss.animation.json");

    @Override public ResourceLocation getModelResource(SpaceRissEntity e) { return MODEL; }
    @Override public ResourceLocation getTextureResource(SpaceRissEntity e) { return TEXTURE; }
    @Override public ResourceLocation getAnimationResource(SpaceRissEntity e) { return ANIM; }
}
