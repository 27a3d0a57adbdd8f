/*
 * Maps WhiteCapeItem to its white_cape animation, geometry and texture for GeckoLib, with no
 * dependence on the instance passed.
 */
package com.fensafen.jujutsucraftaddon.item.model;

import com.fensafen.jujutsucraftaddon.item.WhiteCapeItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class WhiteCapeModel extends GeoModel<WhiteCapeItem> {
	@Override
	public ResourceLocation getAnimationResource(WhiteCapeItem object) {
		return new ResourceLocation("jujutsucraftaddon", "animations/white_cape.animation.json");
	}

	@Override
	public ResourceLocation getModelResource(WhiteCapeItem object) {
		// Its bone names must match those driven by white_cape.animation.json.
		return new ResourceLocation("jujutsucraftaddon", "geo/white_cape.geo.json");
	}

	@Override
	public ResourceLocation getTextureResource(WhiteCapeItem object) {
		return new ResourceLocation("jujutsucraftaddon", "textures/item/white_cape.png");
	}
}
