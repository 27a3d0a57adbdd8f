/*
 * Points GeckoLib at the addon's shared human1 geometry and animation files. It builds the texture
 * path from the entity's getTexture value, so one model can draw clones with different skins.
 */
package com.fensafen.jujutsucraftaddon.entity.model;

import com.fensafen.jujutsucraftaddon.entity.CloneEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * The addon's human1 geometry and animations; the texture is the entity's TEXTURE.
 */
public class CloneModel extends GeoModel<CloneEntity> {
	@Override
	public ResourceLocation getAnimationResource(CloneEntity entity) {
		return new ResourceLocation("jujutsucraftaddon", "animations/human1.animation.json");
	}

	@Override
	public ResourceLocation getModelResource(CloneEntity entity) {
		return new ResourceLocation("jujutsucraftaddon", "geo/human1.geo.json");
	}

	@Override
	public ResourceLocation getTextureResource(CloneEntity entity) {
		// For example, a getTexture of steve resolves to
		// jujutsucraftaddon:textures/entities/steve.png, so the value needs no namespace and no
		// extension.
		return new ResourceLocation("jujutsucraftaddon", "textures/entities/" + entity.getTexture() + ".png");
	}
}
