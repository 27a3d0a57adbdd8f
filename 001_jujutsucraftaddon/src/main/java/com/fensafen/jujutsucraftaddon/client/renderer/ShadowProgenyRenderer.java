/*
 * Draws SukunaPerfectEntity with the ShadowProgenyModel through GeckoLib's dynamic renderer at
 * unit scale, using a render type built from the entity's own texture and no death tilt.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.client.model.ShadowProgenyModel;

import javax.annotation.Nullable;

import net.mcreator.jujutsucraft.entity.SukunaPerfectEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.renderer.DynamicGeoEntityRenderer;

public class ShadowProgenyRenderer extends DynamicGeoEntityRenderer<SukunaPerfectEntity> {
	public ShadowProgenyRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new ShadowProgenyModel());
		f_114477_ = 0.5F;

		this.withScale(1F);
	}

	@Override
	public RenderType getRenderType(SukunaPerfectEntity animatable, ResourceLocation texture, @Nullable MultiBufferSource bufferSource, float partialTick) {
		// The texture argument is ignored; the render type is built from whatever m_5478_ returns
		// for this entity.
		return RenderType.m_110473_(m_5478_(animatable));
	}

	@Override
	protected float getDeathMaxRotation(SukunaPerfectEntity entityLivingBaseIn) {
		// Zero keeps the body from tipping over during GeckoLib's death animation.
		return 0F;
	}
}
