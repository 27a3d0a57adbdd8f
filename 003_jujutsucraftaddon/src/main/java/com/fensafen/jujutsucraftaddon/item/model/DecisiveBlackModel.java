/*
 * Points GeckoLib at the decisive_black animation, model and texture files for DecisiveBlackItem.
 * It returns the same locations whatever instance is passed in.
 */
package com.fensafen.jujutsucraftaddon.item.model;

import com.fensafen.jujutsucraftaddon.item.DecisiveBlackItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class DecisiveBlackModel extends GeoModel<DecisiveBlackItem> {
	@Override
	public ResourceLocation getAnimationResource(DecisiveBlackItem object) {
		return new ResourceLocation("jujutsucraftaddon", "animations/decisive_black.animation.json");
	}

	@Override
	public ResourceLocation getModelResource(DecisiveBlackItem object) {
		return new ResourceLocation("jujutsucraftaddon", "geo/decisive_black.geo.json");
	}

	@Override
	public ResourceLocation getTextureResource(DecisiveBlackItem object) {
		// Uses the same decisive_black stem as the other two paths, so all three files must be
		// renamed together.
		return new ResourceLocation("jujutsucraftaddon", "textures/item/decisive_black.png");
	}
}
