/*
 * Supplies the close-range dismantle entity's animation and geometry from the addon. Its texture
 * file is named sukuna_dismantle_line rather than after the model. Each call builds a new
 * ResourceLocation, but the paths never vary, so every instance uses the same files.
 */
package com.fensafen.jujutsucraftaddon.entity.model;

import com.fensafen.jujutsucraftaddon.entity.SukunaCloseDismantleEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class SukunaCloseDismantleModel extends GeoModel<SukunaCloseDismantleEntity> {

    @Override
    public ResourceLocation getAnimationResource(SukunaCloseDismantleEntity animatable) {
        return new ResourceLocation("jujutsucraftaddon", "animations/sukuna_close_dismantle_entity.animation.json");
    }

    @Override
    public ResourceLocation getModelResource(SukunaCloseDismantleEntity object) {
        return new ResourceLocation("jujutsucraftaddon", "geo/sukuna_close_dismantle.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(SukunaCloseDismantleEntity object) {
        return new ResourceLocation("jujutsucraftaddon", "textures/entities/sukuna_dismantle_line.png");
    }

}
