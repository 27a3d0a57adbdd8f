/*
 * Points GeckoLib at the sukuna_coat files for SukunaCoatItem; each getter returns one constant
 * location.
 */
package com.fensafen.jujutsucraftaddon.item.model;

import com.fensafen.jujutsucraftaddon.item.SukunaCoatItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class SukunaCoatModel extends GeoModel<SukunaCoatItem> {
	@Override
	public ResourceLocation getAnimationResource(SukunaCoatItem object) {
		return new ResourceLocation("jujutsucraftaddon", "animations/sukuna_coat.animation.json");
	}

	@Override
	public ResourceLocation getModelResource(SukunaCoatItem object) {
		// Geometry, animation and texture all share the sukuna_coat stem, so renaming one file
		// means updating the matching string here.
		return new ResourceLocation("jujutsucraftaddon", "geo/sukuna_coat.geo.json");
	}

	@Override
	public ResourceLocation getTextureResource(SukunaCoatItem object) {
		return new ResourceLocation("jujutsucraftaddon", "textures/item/sukuna_coat.png");
	}
}
