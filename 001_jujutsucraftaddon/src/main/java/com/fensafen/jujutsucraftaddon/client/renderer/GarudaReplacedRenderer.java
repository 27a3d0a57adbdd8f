/*
 * Draws the Garuda entity through a GeckoLib replaced-entity renderer, using ReplacedGarudaModel
 * and one shared animatable instance for every Garuda.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.entity.ReplacedGarudaAnimatable;
import com.fensafen.jujutsucraftaddon.entity.model.ReplacedGarudaModel;

import net.mcreator.jujutsucraft.entity.GarudaEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.renderer.GeoReplacedEntityRenderer;

/**
 * Replaces default Garuda renderer.
 */
public class GarudaReplacedRenderer extends GeoReplacedEntityRenderer<GarudaEntity, ReplacedGarudaAnimatable> {
	public GarudaReplacedRenderer(EntityRendererProvider.Context renderManager) {
		// Get the entity's GeoModel and GeoAnimatable instances and pass it to the super constructor
		super(renderManager, new ReplacedGarudaModel(), ReplacedGarudaAnimatable.INSTANCE);

		// f_114477_ is set to zero, and the model is drawn at twice its size.
		this.f_114477_ = 0;
		withScale(2);
	}

	/**
	 * The render type is built from the texture alone with RenderType.m_234338_, so the buffer
	 * source and partial tick play no part.
	 */
	@Override
	public RenderType getRenderType(ReplacedGarudaAnimatable animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		return RenderType.m_234338_(texture);
	}
}
