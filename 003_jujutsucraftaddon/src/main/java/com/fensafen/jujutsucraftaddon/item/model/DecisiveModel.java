/*
 * Maps DecisiveItem to its GeckoLib assets by fixed paths, so every DecisiveItem gets the same
 * files.
 */
package com.fensafen.jujutsucraftaddon.item.model;

import com.fensafen.jujutsucraftaddon.item.DecisiveItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class DecisiveModel extends GeoModel<DecisiveItem> {
	@Override
	public ResourceLocation getAnimationResource(DecisiveItem object) {
		return new ResourceLocation("jujutsucraftaddon", "animations/decisive.animation.json");
	}

	@Override
	public ResourceLocation getModelResource(DecisiveItem object) {
		return new ResourceLocation("jujutsucraftaddon", "geo/decisive.geo.json");
	}

	@Override
	public ResourceLocation getTextureResource(DecisiveItem object) {
		// The texture must be laid out for the UV coordinates in decisive.geo.json.
		return new ResourceLocation("jujutsucraftaddon", "textures/item/decisive.png");
	}
}
