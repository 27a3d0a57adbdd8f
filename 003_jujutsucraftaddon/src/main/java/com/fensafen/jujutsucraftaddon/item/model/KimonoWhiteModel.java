/*
 * Tells GeckoLib which kimono_white files to load for KimonoWhiteItem. Every getter returns a
 * constant path whatever instance is passed.
 */
package com.fensafen.jujutsucraftaddon.item.model;

import com.fensafen.jujutsucraftaddon.item.KimonoWhiteItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class KimonoWhiteModel extends GeoModel<KimonoWhiteItem> {
	@Override
	public ResourceLocation getAnimationResource(KimonoWhiteItem object) {
		return new ResourceLocation("jujutsucraftaddon", "animations/kimono_white.animation.json");
	}

	@Override
	public ResourceLocation getModelResource(KimonoWhiteItem object) {
		return new ResourceLocation("jujutsucraftaddon", "geo/kimono_white.geo.json");
	}

	@Override
	public ResourceLocation getTextureResource(KimonoWhiteItem object) {
		// A PNG under textures/item, wrapped onto kimono_white.geo.json by that model's UV layout.
		return new ResourceLocation("jujutsucraftaddon", "textures/item/kimono_white.png");
	}
}
