/*
 * Points GeckoLib at the addon's Steve geometry, texture and animation files. The three locations
 * are built once as static constants and returned unchanged for any entity, so repeated
 * render-time calls reuse the same instances instead of allocating new ones.
 */
package com.fensafen.jujutsucraftaddon.client.model;

import com.fensafen.jujutsucraftaddon.entity.PlanksSteveEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class PlanksSteveModel extends GeoModel<PlanksSteveEntity> {
	private static final ResourceLocation GEO = resource("geo/muskel_steve_planken.geo.json");
	private static final ResourceLocation TEXTURE = resource("textures/entity/muskel_steve_emmanuelrot_8k.png");
	private static final ResourceLocation ANIMATIONS = resource("animations/muskel_steve_planken.animation.json");

	/**
	 * Prefixes each path with the jujutsucraftaddon namespace, so all three constants resolve
	 * inside this mod's assets.
	 */
	private static ResourceLocation resource(String path) {
		return new ResourceLocation("jujutsucraftaddon", path);
	}

	@Override
	public ResourceLocation getModelResource(PlanksSteveEntity object) {
		return GEO;
	}

	@Override
	public ResourceLocation getTextureResource(PlanksSteveEntity object) {
		return TEXTURE;
	}

	@Override
	public ResourceLocation getAnimationResource(PlanksSteveEntity animatable) {
		return ANIMATIONS;
	}
}
