/*
 * Supplies GeckoLib with resources for TrainingSpiritEntity, using the addon's own human1 model
 * and animation rather than the base mod's human ones that the dungeon bosses use. The texture is
 * chosen per entity from getTexture.
 */
package com.fensafen.jujutsucraftaddon.entity.model;

import com.fensafen.jujutsucraftaddon.entity.TrainingSpiritEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class TrainingSpiritModel extends GeoModel<TrainingSpiritEntity> {
    @Override
    public ResourceLocation getAnimationResource(TrainingSpiritEntity object) {
        return new ResourceLocation("jujutsucraftaddon", "animations/human1.animation.json");
    }

    @Override
    public ResourceLocation getModelResource(TrainingSpiritEntity object) {
        return new ResourceLocation("jujutsucraftaddon", "geo/human1.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(TrainingSpiritEntity object) {
        // A name n maps to jujutsucraftaddon:textures/entities/n.png, with no check for null or
        // empty names.
        return new ResourceLocation("jujutsucraftaddon", "textures/entities/" + object.getTexture() + ".png");
    }
}
