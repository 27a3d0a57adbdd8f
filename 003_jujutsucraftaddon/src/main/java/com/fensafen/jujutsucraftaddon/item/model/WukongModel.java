/*
 * Gives GeckoLib the wukong asset paths for WukongItem; all three are constants.
 */
package com.fensafen.jujutsucraftaddon.item.model;

import com.fensafen.jujutsucraftaddon.item.WukongItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class WukongModel extends GeoModel<WukongItem> {
	@Override
	public ResourceLocation getAnimationResource(WukongItem object) {
		return new ResourceLocation("jujutsucraftaddon", "animations/wukong.animation.json");
	}

	@Override
	public ResourceLocation getModelResource(WukongItem object) {
		// This geometry is what wukong.animation.json animates and wukong.png textures; the three
		// files share one stem.
		return new ResourceLocation("jujutsucraftaddon", "geo/wukong.geo.json");
	}

	@Override
	public ResourceLocation getTextureResource(WukongItem object) {
		return new ResourceLocation("jujutsucraftaddon", "textures/item/wukong.png");
	}
}
