/*
 * Pairs the addon's slash geometry and animation with the base jujutsucraft mod's particle_slash_1
 * texture, the same file SukunaDismantleNetModel uses. Each getter returns a freshly built but
 * unchanging location, whatever the entity instance.
 */
package com.fensafen.jujutsucraftaddon.entity.model;

import com.fensafen.jujutsucraftaddon.entity.SukunaDismantleSlashEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class SukunaDismantleSlashModel extends GeoModel<SukunaDismantleSlashEntity> {

    @Override
    public ResourceLocation getAnimationResource(SukunaDismantleSlashEntity animatable) {
        return new ResourceLocation("jujutsucraftaddon", "animations/sukuna_dismantle_slash.animation.json");
    }

    @Override
    public ResourceLocation getModelResource(SukunaDismantleSlashEntity object) {
        return new ResourceLocation("jujutsucraftaddon", "geo/sukuna_dismantle_slash.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(SukunaDismantleSlashEntity object) {
        return new ResourceLocation("jujutsucraft", "textures/particle/particle_slash_1.png");
    }

}
