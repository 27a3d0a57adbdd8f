/*
 * Supplies fixed resource locations to Geckolib for the cleave visual entity. Each getter ignores
 * the entity passed in, so every instance renders with the same assets.
 */
package com.fensafen.jujutsucraftaddon.client.model;

import com.fensafen.jujutsucraftaddon.entity.boss.BossCleaveVisualEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * Geckolib model for the cleave visual entity. Reuses the Jujutsucraft projectile_slash
 * geometry and animation together with the sukuna slash texture.
 */
public class BossCleaveVisualModel extends GeoModel<BossCleaveVisualEntity> {
	/**
	 * Each location is built once and shared by all instances, so changing a path here changes
	 * every cleave visual.
	 */
	private static final ResourceLocation MODEL =
			new ResourceLocation("jujutsucraft", "geo/projectile_slash.geo.json");
	private static final ResourceLocation TEXTURE =
			new ResourceLocation("jujutsucraft", "textures/entities/slash_sukuna.png");
	private static final ResourceLocation ANIMATION =
			new ResourceLocation("jujutsucraft", "animations/projectile_slash.animation.json");

	@Override
	public ResourceLocation getModelResource(BossCleaveVisualEntity animatable) {
		return MODEL;
	}

	@Override
	public ResourceLocation getTextureResource(BossCleaveVisualEntity animatable) {
		return TEXTURE;
	}

	@Override
	public ResourceLocation getAnimationResource(BossCleaveVisualEntity animatable) {
		return ANIMATION;
	}
}
