/*
 * Supplies GeckoLib with the geometry, texture and animation files for BlackHoleChargingEntity,
 * all in the jujutsucraftaddon namespace. Each location is built once, when the class loads, and
 * kept in a static field.
 */
package com.fensafen.jujutsucraftaddon.entity.model;

import com.fensafen.jujutsucraftaddon.entity.BlackHoleChargingEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class BlackHoleChargingModel extends GeoModel<BlackHoleChargingEntity> {
    private static final ResourceLocation MODEL = new ResourceLocation("jujutsucraftaddon", "geo/black_hole_charging.geo.json");
    private static final ResourceLocation TEXTURE = new ResourceLocation("jujutsucraftaddon", "textures/entities/black_hole_charging.png");
    private static final ResourceLocation ANIM = new ResourceLocation("jujutsucraftaddon", "animations/black_hole_charging.animation.json");

    /**
     * None of the three getters reads its entity argument, so every charging entity gets the same
     * files and the same ResourceLocation instances on every render call.
     */
    @Override public ResourceLocation getModelResource(BlackHoleChargingEntity e) { return MODEL; }
    @Override public ResourceLocation getTextureResource(BlackHoleChargingEntity e) { return TEXTURE; }
    @Override public ResourceLocation getAnimationResource(BlackHoleChargingEntity e) { return ANIM; }
}
