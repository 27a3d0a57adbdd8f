/*
 * Supplies GeckoLib with fixed animation, geometry and texture locations for the cursed blade
 * item, all under the jujutsucraftaddon namespace. None of the three methods reads its argument,
 * so every instance of the item renders with the same assets.
 */
package com.fensafen.jujutsucraftaddon.item.model;

import com.fensafen.jujutsucraftaddon.item.CursedBladeItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class CursedBladeItemModel extends GeoModel<CursedBladeItem> {
	@Override
	public ResourceLocation getAnimationResource(CursedBladeItem animatable) {
		return new ResourceLocation("jujutsucraftaddon", "animations/cursed_blade.animation.json");
	}

	@Override
	public ResourceLocation getModelResource(CursedBladeItem object) {
		return new ResourceLocation("jujutsucraftaddon", "geo/cursed_blade.geo.json");
	}

	@Override
	public ResourceLocation getTextureResource(CursedBladeItem object) {
		return new ResourceLocation("jujutsucraftaddon", "textures/item/cursed_blade.png");
	}
}
