/*
 * Supplies fixed jujutsucraftaddon paths for the net dismantle entity: its own geometry and
 * animation, plus the sukuna_net_blades texture. New ResourceLocation objects are created on each
 * call, yet every instance resolves to the same three files.
 */
package com.fensafen.jujutsucraftaddon.entity.model;

import com.fensafen.jujutsucraftaddon.entity.SukunaNetDismantleEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class SukunaNetDismantleModel extends GeoModel<SukunaNetDismantleEntity> {

    @Override
    public ResourceLocation getAnimationResource(SukunaNetDismantleEntity animatable) {
        return new ResourceLocation("jujutsucraftaddon", "animations/sukuna_net_dismantle_entity.animation.json");
    }

    @Override
    public ResourceLocation getModelResource(SukunaNetDismantleEntity object) {
        return new ResourceLocation("jujutsucraftaddon", "geo/sukuna_net_dismantle.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(SukunaNetDismantleEntity object) {
        return new ResourceLocation("jujutsucraftaddon", "textures/entities/sukuna_net_blades.png");
    }

}
