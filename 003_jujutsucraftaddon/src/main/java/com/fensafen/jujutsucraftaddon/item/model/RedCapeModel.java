/*
 * Returns the red_cape animation, model and texture locations that GeckoLib loads for RedCapeItem,
 * identical for every instance.
 */
package com.fensafen.jujutsucraftaddon.item.model;

import com.fensafen.jujutsucraftaddon.item.RedCapeItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class RedCapeModel extends GeoModel<RedCapeItem> {
	@Override
	public ResourceLocation getAnimationResource(RedCapeItem object) {
		return new ResourceLocation("jujutsucraftaddon", "animations/red_cape.animation.json");
	}

	@Override
	public ResourceLocation getModelResource(RedCapeItem object) {
		return new ResourceLocation("jujutsucraftaddon", "geo/red_cape.geo.json");
	}

	@Override
	public ResourceLocation getTextureResource(RedCapeItem object) {
		// Texture path under textures/item; the file must fit the UV layout of red_cape.geo.json.
		return new ResourceLocation("jujutsucraftaddon", "textures/item/red_cape.png");
	}
}
