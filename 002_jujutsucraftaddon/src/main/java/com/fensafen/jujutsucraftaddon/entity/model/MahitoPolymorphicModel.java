/*
 * Supplies GeckoLib with the resources for MahitoPolymorphicEntity. The mahito_polymorphic
 * geometry and mahito_extra_arms animation are fixed paths in the addon namespace, while the
 * texture path is built from the entity's own getTexture name.
 */
package com.fensafen.jujutsucraftaddon.entity.model;

import com.fensafen.jujutsucraftaddon.entity.MahitoPolymorphicEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class MahitoPolymorphicModel extends GeoModel<MahitoPolymorphicEntity> {

    @Override
    public ResourceLocation getAnimationResource(MahitoPolymorphicEntity animatable) {
        return new ResourceLocation("jujutsucraftaddon", "animations/mahito_extra_arms.animation.json");
    }

    @Override
    public ResourceLocation getModelResource(MahitoPolymorphicEntity animatable) {
        return new ResourceLocation("jujutsucraftaddon", "geo/mahito_polymorphic.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(MahitoPolymorphicEntity animatable) {
        // The name is inserted with no fallback, so a name n always maps to
        // jujutsucraftaddon:textures/entities/n.png.
        return new ResourceLocation("jujutsucraftaddon", "textures/entities/" + animatable.getTexture() + ".png");
    }
}
