/*
 * Supplies GeckoLib with the model, animation and texture locations for AwakeningBlueSphereEntity.
 * Every getter returns a fixed path in the jujutsucraftaddon namespace whatever the entity's
 * state, pairing the hollow geometry and animation with the blue texture.
 */
package com.fensafen.jujutsucraftaddon.entity.model;

import com.fensafen.jujutsucraftaddon.entity.AwakeningBlueSphereEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class AwakeningBlueSphereModel extends GeoModel<AwakeningBlueSphereEntity> {

    @Override
    public ResourceLocation getAnimationResource(AwakeningBlueSphereEntity animatable) {
        return new ResourceLocation("jujutsucraftaddon", "animations/hollow.animation.json");
    }

    @Override
    public ResourceLocation getModelResource(AwakeningBlueSphereEntity animatable) {
        return new ResourceLocation("jujutsucraftaddon", "geo/hollow.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(AwakeningBlueSphereEntity animatable) {
        return new ResourceLocation("jujutsucraftaddon", "textures/entities/blue.png");
    }
}
