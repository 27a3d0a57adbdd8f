/*
 * Supplies GeckoLib with the addon's human1 model and animation files for FakePurpleClonesEntity.
 * It picks the skin per entity, by placing getTexture's value inside a fixed texture folder path.
 */
package com.fensafen.jujutsucraftaddon.entity.model;

import com.fensafen.jujutsucraftaddon.entity.FakePurpleClonesEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * The addon's human1 geometry and animations; the texture is the entity's TEXTURE.
 */
public class FakePurpleClonesModel extends GeoModel<FakePurpleClonesEntity> {
	@Override
	public ResourceLocation getAnimationResource(FakePurpleClonesEntity entity) {
		return new ResourceLocation("jujutsucraftaddon", "animations/human1.animation.json");
	}

	@Override
	public ResourceLocation getModelResource(FakePurpleClonesEntity entity) {
		return new ResourceLocation("jujutsucraftaddon", "geo/human1.geo.json");
	}

	@Override
	public ResourceLocation getTextureResource(FakePurpleClonesEntity entity) {
		// The path is rebuilt on every call, so a change to the entity's texture value shows up on
		// the next frame that asks for it.
		return new ResourceLocation("jujutsucraftaddon", "textures/entities/" + entity.getTexture() + ".png");
	}
}
