/*
 * Fixed asset lookup for KiryuuOutfitItem. The animation, model and texture paths all share the
 * kiryuu_outfit stem under the jujutsucraftaddon namespace.
 */
package com.fensafen.jujutsucraftaddon.item.model;

import com.fensafen.jujutsucraftaddon.item.KiryuuOutfitItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class KiryuuOutfitModel extends GeoModel<KiryuuOutfitItem> {
	@Override
	public ResourceLocation getAnimationResource(KiryuuOutfitItem object) {
		// This is returned for every object passed in, so all KiryuuOutfitItem instances animate
		// from the same file.
		return new ResourceLocation("jujutsucraftaddon", "animations/kiryuu_outfit.animation.json");
	}

	@Override
	public ResourceLocation getModelResource(KiryuuOutfitItem object) {
		return new ResourceLocation("jujutsucraftaddon", "geo/kiryuu_outfit.geo.json");
	}

	@Override
	public ResourceLocation getTextureResource(KiryuuOutfitItem object) {
		return new ResourceLocation("jujutsucraftaddon", "textures/item/kiryuu_outfit.png");
	}
}
