/*
 * Maps Blackhole3dEntity to its blackhole_3d geometry, texture and animation files in the
 * jujutsucraftaddon namespace. The three locations are created once as static constants.
 */
package com.fensafen.jujutsucraftaddon.entity.model;

import com.fensafen.jujutsucraftaddon.entity.Blackhole3dEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class Blackhole3dModel extends GeoModel<Blackhole3dEntity> {
    private static final ResourceLocation MODEL = new ResourceLocation("jujutsucraftaddon", "geo/blackhole_3d.geo.json");
    private static final ResourceLocation TEXTURE = new ResourceLocation("jujutsucraftaddon", "textures/entities/blackhole_3d.png");
    private static final ResourceLocation ANIM = new ResourceLocation("jujutsucraftaddon", "animations/blackhole_3d.animation.json");

    /**
     * The entity parameter is never consulted, so every instance of the entity looks and animates
     * identically and receives the same shared objects.
     */
    @Override public ResourceLocation getModelResource(Blackhole3dEntity e) { return MODEL; }
    @Override public ResourceLocation getTextureResource(Blackhole3dEntity e) { return TEXTURE; }
    @Override public ResourceLocation getAnimationResource(Blackhole3dEntity e) { return ANIM; }
}
