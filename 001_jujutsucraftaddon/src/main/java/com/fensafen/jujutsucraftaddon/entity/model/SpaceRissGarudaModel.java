/*
 * Maps SpaceRissEntity to the space_riss_garuda geometry, texture and animation in the
 * jujutsucraftaddon namespace, held as static constants and returned for every instance.
 * SpaceRissModel targets the same entity type with different files, so the choice between the two
 * is made by whatever code constructs the model.
 */
package com.fensafen.jujutsucraftaddon.entity.model;

import com.fensafen.jujutsucraftaddon.entity.SpaceRissEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class SpaceRissGarudaModel extends GeoModel<SpaceRissEntity> {
    private static final ResourceLocation MODEL = new ResourceLocation("jujutsucraftaddon", "geo/space_riss_garuda.geo.json");
    private static final ResourceLocation TEXTURE = new ResourceLocation("jujutsucraftaddon", "textures/entities/space_riss_garuda.png");
    private static final ResourceLocation ANIM = new ResourceLocation("jujutsucraftaddon", "animations/space_riss_garuda.animation.json");
    @Override public ResourceLocation getModelResource(SpaceRissEntity e) { return MODEL; }
    @Override public ResourceLocation getTextureResource(SpaceRissEntity e) { return TEXTURE; }
    @Override public ResourceLocation getAnimationResource(SpaceRissEntity e) { return ANIM; }
}
