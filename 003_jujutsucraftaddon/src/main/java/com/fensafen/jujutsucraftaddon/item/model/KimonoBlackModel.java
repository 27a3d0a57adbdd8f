/*
 * Resource lookup for KimonoBlackItem. GeckoLib calls these three getters and loads the animation,
 * model and texture they name, all keyed by kimono_black.
 */
package com.fensafen.jujutsucraftaddon.item.model;

import com.fensafen.jujutsucraftaddon.item.KimonoBlackItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class KimonoBlackModel extends GeoModel<KimonoBlackItem> {
	@Override
	public ResourceLocation getAnimationResource(KimonoBlackItem object) {
		return new ResourceLocation("jujutsucraftaddon", "animations/kimono_black.animation.json");
	}

	@Override
	public ResourceLocation getModelResource(KimonoBlackItem object) {
		// Geometry file; its bone names are what the animation file above animates.
		return new ResourceLocation("jujutsucraftaddon", "geo/kimono_black.geo.json");
	}

	@Override
	public ResourceLocation getTextureResource(KimonoBlackItem object) {
		return new ResourceLocation("jujutsucraftaddon", "textures/item/kimono_black.png");
	}
}
