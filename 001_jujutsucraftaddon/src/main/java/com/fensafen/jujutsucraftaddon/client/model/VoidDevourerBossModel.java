/*
 * Maps the Void Devourer boss to its geometry, texture and animation files in the addon namespace.
 * Each getter ignores the entity and builds a new location per call, and no custom bone handling
 * is added, so the animation file alone drives the bones.
 */
package com.fensafen.jujutsucraftaddon.client.model;

import com.fensafen.jujutsucraftaddon.entity.boss.VoidDevourerBossEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class VoidDevourerBossModel extends GeoModel<VoidDevourerBossEntity> {

    @Override
    public ResourceLocation getModelResource(VoidDevourerBossEntity entity) {
        return new ResourceLocation("jujutsucraftaddon", "geo/void_devourer_boss.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(VoidDevourerBossEntity entity) {
        return new ResourceLocation("jujutsucraftaddon", "textures/entities/void_devourer_boss.png");
    }

    @Override
    public ResourceLocation getAnimationResource(VoidDevourerBossEntity entity) {
        return new ResourceLocation("jujutsucraftaddon", "animations/void_devourer_boss.animation.json");
    }
}
