/*
 * Gives GeckoLib the three asset paths for ArmoryItem. The paths are constants, so every instance
 * shares one animation, geometry and texture.
 */
package com.fensafen.jujutsucraftaddon.item.model;

import com.fensafen.jujutsucraftaddon.item.ArmoryItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class ArmoryModel extends GeoModel<ArmoryItem> {
	@Override
	public ResourceLocation getAnimationResource(ArmoryItem object) {
		return new ResourceLocation("jujutsucraftaddon", "animations/armory.animation.json");
	}

	@Override
	public ResourceLocation getModelResource(ArmoryItem object) {
		// Resolves to geo/armory.geo.json inside the jujutsucraftaddon assets, so renaming the
		// file means changing this string.
		return new ResourceLocation("jujutsucraftaddon", "geo/armory.geo.json");
	}

	@Override
	public ResourceLocation getTextureResource(ArmoryItem object) {
		return new ResourceLocation("jujutsucraftaddon", "textures/item/armory.png");
	}
}
