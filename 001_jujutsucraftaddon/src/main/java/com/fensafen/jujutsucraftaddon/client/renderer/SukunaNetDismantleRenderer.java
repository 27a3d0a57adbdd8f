/*
 * Draws the net dismantle entity with a GeckoLib model and an auto-glowing layer. Its render
 * method scales the pose by the entity's getScale(). It orients the pose from getNetYaw() and
 * getNetPitch() rather than the yaw argument, passing 0 as yaw and a fixed light value to the
 * GeckoLib renderer.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.entity.SukunaNetDismantleEntity;
import com.fensafen.jujutsucraftaddon.entity.model.SukunaNetDismantleModel;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

public class SukunaNetDismantleRenderer extends GeoEntityRenderer<SukunaNetDismantleEntity> {

	private static final float ROLL_SPEED_DEG_PER_TICK = 5f;

	public SukunaNetDismantleRenderer(EntityRendererProvider.Context context) {
		super(context, new SukunaNetDismantleModel());
		this.f_114477_ = 0f;
		addRenderLayer(new AutoGlowingGeoLayer<>(this));
	}

	@Override
	public void m_7392_(SukunaNetDismantleEntity entity, float yaw, float partialTicks,
			PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
		float scale = entity.getScale();
		float netYaw = entity.getNetYaw();
		float netPitch = entity.getNetPitch();
		poseStack.m_85836_();
		poseStack.m_85841_(scale, scale, scale);
		// Yaw is negated and offset by half a turn, so a net yaw of 30 gives a 150-degree
		// rotation. Pitch follows with its sign flipped, and both rotations are sized by the scale
		// applied first.
		poseStack.m_252781_(Axis.f_252436_.m_252977_(-netYaw + 180f));
		poseStack.m_252781_(Axis.f_252529_.m_252977_(-netPitch));
		// Rendered at full brightness regardless of world light
		super.m_7392_(entity, 0f, partialTicks, poseStack, bufferSource, 15728880);
		poseStack.m_85849_();
	}

	@Override
	public RenderType getRenderType(SukunaNetDismantleEntity animatable, ResourceLocation texture,
			@Nullable MultiBufferSource bufferSource, float partialTick) {
		return RenderType.m_110488_(texture);
	}
}
