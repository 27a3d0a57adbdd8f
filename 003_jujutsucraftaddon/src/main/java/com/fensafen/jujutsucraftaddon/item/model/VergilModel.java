/*
 * Fixed GeckoLib resources for VergilItem. Each getter returns a vergil path, the same for any
 * instance.
 */
package com.fensafen.jujutsucraftaddon.item.model;

import com.fensafen.jujutsucraftaddon.item.VergilItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class VergilModel extends GeoModel<VergilItem> {
	@Override
	public ResourceLocation getAnimationResource(VergilItem object) {
		// Resolved inside the jujutsucraftaddon namespace; the folder part, animations/, belongs
		// to the path string.
		return new ResourceLocation("jujutsucraftaddon", "animations/vergil.animation.json");
	}

	@Override
	public ResourceLocation getModelResource(VergilItem object) {
		return new ResourceLocation("jujutsucraftaddon", "geo/vergil.geo.json");
	}

	@Override
	public ResourceLocation getTextureResource(VergilItem object) {
		return new ResourceLocation("jujutsucraftaddon", "textures/item/vergil.png");
	}
}
