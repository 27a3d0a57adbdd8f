/*
 * Gives GeckoLib the mugiwara animation, geometry and texture locations for MugiwaraItem; none
 * depend on the instance passed in.
 */
package com.fensafen.jujutsucraftaddon.item.model;

import com.fensafen.jujutsucraftaddon.item.MugiwaraItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class MugiwaraModel extends GeoModel<MugiwaraItem> {
	@Override
	public ResourceLocation getAnimationResource(MugiwaraItem object) {
		return new ResourceLocation("jujutsucraftaddon", "animations/mugiwara.animation.json");
	}

	@Override
	public ResourceLocation getModelResource(MugiwaraItem object) {
		// A new ResourceLocation is built on each call, but the value is equal every time.
		return new ResourceLocation("jujutsucraftaddon", "geo/mugiwara.geo.json");
	}

	@Override
	public ResourceLocation getTextureResource(MugiwaraItem object) {
		return new ResourceLocation("jujutsucraftaddon", "textures/item/mugiwara.png");
	}
}
