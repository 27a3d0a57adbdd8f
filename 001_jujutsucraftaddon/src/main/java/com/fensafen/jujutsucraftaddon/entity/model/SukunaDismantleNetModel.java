/*
 * Uses the addon's own net geometry and animation but borrows its texture from the base
 * jujutsucraft mod's slash particle image. SukunaDismantleSlashModel borrows that same image, so
 * replacing it changes both entities. The paths are fixed for every instance.
 */
package com.fensafen.jujutsucraftaddon.entity.model;

import com.fensafen.jujutsucraftaddon.entity.SukunaDismantleNetEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class SukunaDismantleNetModel extends GeoModel<SukunaDismantleNetEntity> {

    @Override
    public ResourceLocation getAnimationResource(SukunaDismantleNetEntity animatable) {
        return new ResourceLocation("jujutsucraftaddon", "animations/sukuna_dismantle_net.animation.json");
    }

    @Override
    public ResourceLocation getModelResource(SukunaDismantleNetEntity object) {
        return new ResourceLocation("jujutsucraftaddon", "geo/sukuna_dismantle_net.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(SukunaDismantleNetEntity object) {
        return new ResourceLocation("jujutsucraft", "textures/particle/particle_slash_1.png");
    }

}
