/*
 * Draws the dismantle slash entity with a GeckoLib model and an auto-glowing layer, with its
 * RenderType taken from RenderType.m_110488_ for the texture. Each frame the render method turns
 * the pose before it hands off to the GeckoLib renderer. The turns come in a fixed order: an
 * optional quarter turn for vertical slashes, then a roll that grows with the entity's age, then a
 * pitch.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.entity.SukunaDismantleSlashEntity;
import com.fensafen.jujutsucraftaddon.entity.model.SukunaDismantleSlashModel;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

public class SukunaDismantleSlashRenderer extends GeoEntityRenderer<SukunaDismantleSlashEntity> {

	/**
	 * Roll rate in degrees per tick. At f_19797_ = 10 and partialTicks = 0.4 the roll is 10.4 × 25
	 * = 260 degrees, so one full turn takes 14.4 ticks.
	 */
	private static final float ROLL_SPEED_DEG_PER_TICK = 25f;

	public SukunaDismantleSlashRenderer(EntityRendererProvider.Context context) {
		super(context, new SukunaDismantleSlashModel());
		this.f_114477_ = 0f;
		addRenderLayer(new AutoGlowingGeoLayer<>(this));
	}

	@Override
	public RenderType getRenderType(SukunaDismantleSlashEntity animatable, ResourceLocation texture,
			@Nullable MultiBufferSource bufferSource, float partialTick) {
		return RenderType.m_110488_(texture);
	}

	@Override
	public void m_7392_(SukunaDismantleSlashEntity entity, float yaw, float partialTicks,
			PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
		poseStack.m_85836_();

		// Vertical slashes get an extra 90-degree turn before the roll; other slashes skip it, so
		// one model serves both planes.
		if (entity.isVerticalPlane()) {
			poseStack.m_252781_(Axis.f_252436_.m_252977_(90f));
		}

		// Continuous spin around the slash's own axis
		float rollDeg = (entity.f_19797_ + partialTicks) * ROLL_SPEED_DEG_PER_TICK;
		poseStack.m_252781_(Axis.f_252403_.m_252977_(rollDeg));

		float pitch = Mth.m_14179_(partialTicks, entity.f_19860_, entity.m_146909_());
		poseStack.m_252781_(Axis.f_252529_.m_252977_(pitch));

		super.m_7392_(entity, yaw, partialTicks, poseStack, bufferSource, packedLight);
		poseStack.m_85849_();
	}
}
