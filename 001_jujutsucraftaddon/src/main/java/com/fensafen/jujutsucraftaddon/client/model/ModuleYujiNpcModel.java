/*
 * Supplies GeckoLib with the geometry, texture and animation locations for the Yuji NPC. Each
 * getter ignores the entity it receives, so every instance renders with the same files.
 */
package com.fensafen.jujutsucraftaddon.client.model;

import com.fensafen.jujutsucraftaddon.entity.dungeon.ModuleYujiNpcEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class ModuleYujiNpcModel extends GeoModel<ModuleYujiNpcEntity> {
    @Override
    public ResourceLocation getModelResource(ModuleYujiNpcEntity object) {
        return new ResourceLocation("jujutsucraftaddon", "geo/module_yuji.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(ModuleYujiNpcEntity object) {
        return new ResourceLocation("jujutsucraftaddon", "textures/entities/module_yuji.png");
    }

    @Override
    public ResourceLocation getAnimationResource(ModuleYujiNpcEntity animatable) {
        // Animation clips come from the base mod's shared human animation file in the jujutsucraft
        // namespace, not from the addon's own assets like the model and texture.
        return new ResourceLocation("jujutsucraft", "animations/human.animation.json");
    }
}
