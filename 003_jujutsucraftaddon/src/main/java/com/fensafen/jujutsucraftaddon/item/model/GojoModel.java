/*
 * Supplies GeckoLib with fixed locations for GojoItem's animation, geometry and texture, the same
 * for every instance.
 */
package com.fensafen.jujutsucraftaddon.item.model;

import com.fensafen.jujutsucraftaddon.item.GojoItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class GojoModel extends GeoModel<GojoItem> {
	@Override
	public ResourceLocation getAnimationResource(GojoItem object) {
		// Animation file under the jujutsucraftaddon namespace; the path is relative to that
		// namespace's assets.
		return new ResourceLocation("jujutsucraftaddon", "animations/gojo.animation.json");
	}

	@Override
	public ResourceLocation getModelResource(GojoItem object) {
		return new ResourceLocation("jujutsucraftaddon", "geo/gojo.geo.json");
	}

	@Override
	public ResourceLocation getTextureResource(GojoItem object) {
		return new ResourceLocation("jujutsucraftaddon", "textures/item/gojo.png");
	}
}
