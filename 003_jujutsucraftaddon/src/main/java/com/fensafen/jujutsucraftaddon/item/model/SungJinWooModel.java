/*
 * Supplies the sung_jin_woo animation, model and texture paths for SungJinWooItem. The three
 * getters never look at their argument.
 */
package com.fensafen.jujutsucraftaddon.item.model;

import com.fensafen.jujutsucraftaddon.item.SungJinWooItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class SungJinWooModel extends GeoModel<SungJinWooItem> {
	@Override
	public ResourceLocation getAnimationResource(SungJinWooItem object) {
		return new ResourceLocation("jujutsucraftaddon", "animations/sung_jin_woo.animation.json");
	}

	@Override
	public ResourceLocation getModelResource(SungJinWooItem object) {
		return new ResourceLocation("jujutsucraftaddon", "geo/sung_jin_woo.geo.json");
	}

	@Override
	public ResourceLocation getTextureResource(SungJinWooItem object) {
		// The texture is laid over sung_jin_woo.geo.json by that model's UV coordinates.
		return new ResourceLocation("jujutsucraftaddon", "textures/item/sung_jin_woo.png");
	}
}
