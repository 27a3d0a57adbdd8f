/*
 * Points GeckoLib at the cursed orb's animation, geometry and texture files in the
 * jujutsucraftaddon namespace. Unlike the constant-backed models, each getter builds a new
 * ResourceLocation on every call. The paths are still fixed, so every orb entity resolves to the
 * same three files.
 */
package com.fensafen.jujutsucraftaddon.entity.model;

import com.fensafen.jujutsucraftaddon.entity.CursedOrbEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class CursedOrbModel extends GeoModel<CursedOrbEntity> {

    @Override
    public ResourceLocation getAnimationResource(CursedOrbEntity animatable) {
        return new ResourceLocation("jujutsucraftaddon", "animations/cursed_orb.animation.json");
    }

    @Override
    public ResourceLocation getModelResource(CursedOrbEntity entity) {
        return new ResourceLocation("jujutsucraftaddon", "geo/cursed_orb.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(CursedOrbEntity entity) {
        return new ResourceLocation("jujutsucraftaddon", "textures/entities/cursed_orb.png");
    }
}
