/*
 * Constant GeckoLib asset paths for PurpleCapeItem, one per getter, all built from the purple_cape
 * stem.
 */
package com.fensafen.jujutsucraftaddon.item.model;

import com.fensafen.jujutsucraftaddon.item.PurpleCapeItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class PurpleCapeModel extends GeoModel<PurpleCapeItem> {
	@Override
	public ResourceLocation getAnimationResource(PurpleCapeItem object) {
		// Animations for this item come from this file; bone names in it must match those in
		// purple_cape.geo.json.
		return new ResourceLocation("jujutsucraftaddon", "animations/purple_cape.animation.json");
	}

	@Override
	public ResourceLocation getModelResource(PurpleCapeItem object) {
		return new ResourceLocation("jujutsucraftaddon", "geo/purple_cape.geo.json");
	}

	@Override
	public ResourceLocation getTextureResource(PurpleCapeItem object) {
		return new ResourceLocation("jujutsucraftaddon", "textures/item/purple_cape.png");
	}
}
