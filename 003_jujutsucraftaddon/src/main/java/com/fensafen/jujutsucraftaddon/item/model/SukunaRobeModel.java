/*
 * GeckoLib asset lookup for SukunaRobeItem. It gives fixed sukuna_robe paths for animation,
 * geometry and texture whatever object is passed.
 */
package com.fensafen.jujutsucraftaddon.item.model;

import com.fensafen.jujutsucraftaddon.item.SukunaRobeItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class SukunaRobeModel extends GeoModel<SukunaRobeItem> {
	@Override
	public ResourceLocation getAnimationResource(SukunaRobeItem object) {
		return new ResourceLocation("jujutsucraftaddon", "animations/sukuna_robe.animation.json");
	}

	@Override
	public ResourceLocation getModelResource(SukunaRobeItem object) {
		// The bones named in this geometry are the ones sukuna_robe.animation.json can move.
		return new ResourceLocation("jujutsucraftaddon", "geo/sukuna_robe.geo.json");
	}

	@Override
	public ResourceLocation getTextureResource(SukunaRobeItem object) {
		return new ResourceLocation("jujutsucraftaddon", "textures/item/sukuna_robe.png");
	}
}
