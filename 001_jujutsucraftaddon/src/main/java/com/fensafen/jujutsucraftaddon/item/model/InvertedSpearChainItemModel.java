/*
 * Supplies GeckoLib with the geometry, texture and animation locations for the inverted spear
 * chain item, all in the jujutsucraftaddon namespace. Geometry and texture come from the
 * constructor, so instances can point at different files, while all instances share one animation
 * file; each getter ignores the item passed in.
 */
package com.fensafen.jujutsucraftaddon.item.model;

import com.fensafen.jujutsucraftaddon.item.InvertedSpearChainItem;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import software.bernie.geckolib.model.GeoModel;

@OnlyIn(Dist.CLIENT)
public final class InvertedSpearChainItemModel extends GeoModel<InvertedSpearChainItem> {
	private static final ResourceLocation ANIMATION = new ResourceLocation("jujutsucraftaddon",
			"animations/toji_isoh_chain.animation.json");
	private final ResourceLocation geometry;
	private final ResourceLocation texture;

	/**
	 * Each path is used as given under the namespace, with no folder or extension added, so
	 * callers pass the full relative path.
	 */
	public InvertedSpearChainItemModel(String geometryPath, String texturePath) {
		geometry = new ResourceLocation("jujutsucraftaddon", geometryPath);
		texture = new ResourceLocation("jujutsucraftaddon", texturePath);
	}

	@Override
	public ResourceLocation getModelResource(InvertedSpearChainItem animatable) {
		return geometry;
	}

	@Override
	public ResourceLocation getTextureResource(InvertedSpearChainItem animatable) {
		return texture;
	}

	@Override
	public ResourceLocation getAnimationResource(InvertedSpearChainItem animatable) {
		return ANIMATION;
	}
}
