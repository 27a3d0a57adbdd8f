/*
 * Draws a full-screen black overlay after the level is rendered, whenever the camera is inside or
 * near a black-hole lens entity. The Forge subscriber calls render at lowest priority. render
 * skips other stages, or stops when the game-change value is 0. It then asks
 * findNearestVoidOpacity for a fade amount taken from the closest non-spatial lens, and draws only
 * when that amount is above zero. drawBlackOverlay swaps in a unit-square orthographic projection
 * and draws one quad. It then restores the matrices and render state in a finally block.
 */
package com.fensafen.jujutsucraftaddon.client.shader;

import com.fensafen.jujutsucraftaddon.entity.BlackHoleLensEntity;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

public final class BlackHoleVoidEffect {

	/**
	 * Game-change key. The default of 1 keeps the effect on, and only a stored 0 turns it off.
	 */
	private static final String VALUE_KEY = "blackhole.void.enabled";
	/**
	 * Width of the fade band as a fraction of the horizon radius. Example: size 10 gives horizon
	 * 5, fade 0.75 and outer radius 5.75.
	 */
	private static final float FADE_DISTANCE_SCALE = 0.15F;

	private BlackHoleVoidEffect() {}

	private static void render(final RenderLevelStageEvent event) {
		// Only the AFTER_LEVEL stage is used, so the overlay covers the finished world.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL
				|| GameChangeManager.getValueInt(VALUE_KEY, 1) == 0) {
			return;
		}
		final Minecraft minecraft = Minecraft.m_91087_();
		// Without a level or camera entity there is nothing to measure from.
		if (minecraft.f_91073_ == null || minecraft.m_91288_() == null) {
			return;
		}

		final float opacity = findNearestVoidOpacity(event, minecraft);
		// Zero means no lens is in range, so nothing is drawn.
		if (opacity <= 0.0F) {
			return;
		}
		drawBlackOverlay(minecraft, opacity);
	}

	private static float findNearestVoidOpacity(final RenderLevelStageEvent event, final Minecraft minecraft) {
		final Vec3 eye = event.getCamera().m_90583_();
		double nearestDistanceSq = Double.POSITIVE_INFINITY;
		float nearestOpacity = 0.0F;

		// Keeps only the lens nearest the eye. Because the test below uses >, a later lens at
		// exactly the same distance replaces the earlier one.
		for (final Entity entity : minecraft.f_91073_.m_104735_()) {
			if (!(entity instanceof BlackHoleLensEntity lens)
					|| lens.isSpatialEffect() || entity.m_213877_()) {
				continue;
			}
			final float horizon = lens.getSize() * 0.5F;
			final float fade = horizon * FADE_DISTANCE_SCALE;
			final float outerRadius = horizon + fade;
			final double distanceSq = lens.m_20318_(event.getPartialTick()).m_82557_(eye);
			// Skips a lens that is beyond its outer radius or farther than a lens already taken.
			if (distanceSq > (double) outerRadius * outerRadius || distanceSq > nearestDistanceSq) {
				continue;
			}
			final float distance = (float) Math.sqrt(distanceSq);
			// The amount is 0 at the outer edge and 1 at or inside the horizon. Example: outer
			// 5.75, fade 0.75, distance 5.375 gives (0.375/0.75) = 0.5, and smoothstep
			// 0.5·0.5·(3−1) = 0.5.
			final float amount = Mth.m_14036_((outerRadius - distance) / fade, 0.0F, 1.0F);
			// smoothstep from the outer fade edge to the horizon
			nearestOpacity = amount * amount * (3.0F - 2.0F * amount);
			nearestDistanceSq = distanceSq;
		}
		return nearestOpacity;
	}

	private static void drawBlackOverlay(final Minecraft minecraft, final float opacity) {
		final RenderTarget framebuffer = minecraft.m_91385_();
		framebuffer.m_83947_(false);

		RenderSystem.backupProjectionMatrix();
		final PoseStack modelView = RenderSystem.getModelViewStack();
		modelView.m_85836_();
		try {
			// y runs from top 1 to bottom 0 over the 0..1 range, so the four unit-square vertices
			// below cover the whole screen whatever its pixel size.
			RenderSystem.setProjectionMatrix(
					new Matrix4f().setOrtho(0.0F, 1.0F, 1.0F, 0.0F, -1.0F, 1.0F),
					VertexSorting.f_276633_);
			modelView.m_166856_();
			RenderSystem.applyModelViewMatrix();
			RenderSystem.disableDepthTest();
			RenderSystem.depthMask(false);
			RenderSystem.disableCull();
			// At full opacity blending is turned off, so the quad writes solid black.
			if (opacity < 1.0F) {
				RenderSystem.enableBlend();
				RenderSystem.defaultBlendFunc();
			} else {
				RenderSystem.disableBlend();
			}
			RenderSystem.setShader(GameRenderer::m_172811_);
			RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);

			final BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
			buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
			buffer.m_5483_(0.0D, 0.0D, 0.0D).m_85950_(0.0F, 0.0F, 0.0F, opacity).m_5752_();
			buffer.m_5483_(0.0D, 1.0D, 0.0D).m_85950_(0.0F, 0.0F, 0.0F, opacity).m_5752_();
			buffer.m_5483_(1.0D, 1.0D, 0.0D).m_85950_(0.0F, 0.0F, 0.0F, opacity).m_5752_();
			buffer.m_5483_(1.0D, 0.0D, 0.0D).m_85950_(0.0F, 0.0F, 0.0F, opacity).m_5752_();
			BufferUploader.m_231202_(buffer.m_231175_());
		} finally {
			RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
			RenderSystem.disableBlend();
			RenderSystem.defaultBlendFunc();
			RenderSystem.enableCull();
			RenderSystem.depthMask(true);
			modelView.m_85849_();
			RenderSystem.applyModelViewMatrix();
			RenderSystem.restoreProjectionMatrix();
			framebuffer.m_83947_(false);
			RenderSystem.enableDepthTest();
		}
	}

	@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
	public static final class ForgeEvents {
		private ForgeEvents() {}

		/**
		 * LOWEST priority makes this run after other AFTER_LEVEL handlers, so the overlay lands on
		 * top of what they drew.
		 */
		@SubscribeEvent(priority = EventPriority.LOWEST)
		public static void onRenderLevelStage(final RenderLevelStageEvent event) {
			render(event);
		}
	}
}
