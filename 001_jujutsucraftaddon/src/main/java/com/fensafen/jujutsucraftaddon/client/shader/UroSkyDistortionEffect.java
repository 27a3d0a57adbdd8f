/*
 * Renders a client-side screen distortion for one chosen sky-surface entity per frame. Forge
 * events supply the camera roll, reload requests and render stages, and the AFTER_LEVEL stage runs
 * render. render picks a sheet, builds a two-pass post chain with three named targets and four
 * uniforms when needed, draws the sheet into the mask and accent targets, sets the uniforms and
 * runs the chain. All state sits in static fields shared across frames; close clears it, and the
 * failed flag with its recorded size stops rebuilding at a size that already failed. When a shader
 * pack is active, the chain cannot be built or it throws, the sheet is drawn straight into the
 * main target in mode 2.
 */
package com.fensafen.jujutsucraftaddon.client.shader;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.UroSkyCapture;
import com.fensafen.jujutsucraftaddon.client.renderer.UroFoldHandAnchors;
import com.fensafen.jujutsucraftaddon.client.renderer.UroSkySurfaceRenderer;
import com.fensafen.jujutsucraftaddon.entity.UroSkySurfaceEntity;
import com.fensafen.jujutsucraftaddon.mixins.PostChainAccessorMixin;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector4f;

public final class UroSkyDistortionEffect {
	/**
	 * Chain definition loaded by ensure; it must yield exactly two passes, with the four uniforms
	 * on the first, and targets named uro_mask, uro_accents and uro_swap.
	 */
	private static final ResourceLocation POST = new ResourceLocation("jujutsucraftaddon", "shaders/post/uro_sky.json");
	private static final String MASK_SAMPLER = "MaskSampler";
	private static final String DEPTH_SAMPLER = "DepthSampler";
	private static final String FOLD_DEPTH_SAMPLER = "FoldDepthSampler";
	private static final String ACCENT_SAMPLER = "AccentSampler";
	private static PostChain chain;
	private static RenderTarget target;
	private static RenderTarget mask;
	private static RenderTarget accents;
	private static RenderTarget swap;
	private static Uniform strength;
	private static Uniform depthProjection;
	private static Uniform impactMode;
	private static Uniform impactCenter;
	/**
	 * -1 means no chain is built; render compares these and target against the live window and
	 * main target each frame.
	 */
	private static int width = -1;
	private static int height = -1;
	/**
	 * Set when ensure or a runtime error fails; together with failedWidth and failedHeight it
	 * blocks retries until the size changes or a reload clears it.
	 */
	private static boolean failed;
	private static int failedWidth = -1;
	private static int failedHeight = -1;
	/**
	 * Written by tick, logout and resource-reload listeners and consumed in render.
	 */
	private static volatile boolean reload;
	/**
	 * Latest roll from the camera-angles event, applied in project and passed to the surface
	 * renderer so projections match the rolled view.
	 */
	private static float cameraRoll;
	/**
	 * Level seen in the last render, held only for identity comparison; a different level forces
	 * close and clears the failure memory.
	 */
	private static Object world;

	private UroSkyDistortionEffect() {
	}

	/**
	 * Tries two API class names in order; a missing class moves on to the next, any other
	 * reflective or linkage error is treated as a pack in use, and if neither class exists the
	 * result is false.
	 */
	public static boolean shaderPackActive() {
		for (String name : List.of("net.irisshaders.iris.api.v0.IrisApi", "net.coderbot.iris.api.v0.IrisApi")) {
			try {
				Class<?> api = Class.forName(name);
				Object instance = api.getMethod("getInstance").invoke(null);
				Method active = api.getMethod("isShaderPackInUse");
				return Boolean.TRUE.equals(active.invoke(instance));
			} catch (ClassNotFoundException ignored) {
			} catch (ReflectiveOperationException | LinkageError error) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Nulls every cached reference before closing the old chain, so even a throwing close leaves
	 * the state empty for ensure to rebuild; the failure fields are left alone.
	 */
	private static void close() {
		PostChain old = chain;
		chain = null;
		swap = null;
		accents = null;
		mask = null;
		target = null;
		strength = null;
		depthProjection = null;
		impactCenter = null;
		impactMode = null;
		height = -1;
		width = -1;
		if (old != null) {
			try {
				old.close();
			} catch (RuntimeException error) {
				JujutsucraftaddonMod.LOGGER.warn("Could not release Uro compositor", error);
			}
		}
	}

	/**
	 * Rejects a target that is null, not exactly w by h, or has either id negative, then calls its
	 * three setup methods; ensure catches the throw.
	 */
	private static void checked(RenderTarget fbo, int w, int h, String name) {
		if (fbo == null || fbo.f_83915_ != w || fbo.f_83916_ != h || fbo.m_83975_() < 0 || fbo.m_83980_() < 0)
			throw new IllegalStateException("Invalid Uro target: " + name);
		fbo.m_83947_(true);
		fbo.m_83949_();
		fbo.m_83970_();
	}

	/**
	 * Builds into a local candidate and publishes it to the static fields only after every check
	 * passes, so a partial build is never seen; on any exception the candidate is closed and this
	 * size is recorded as failed.
	 */
	private static boolean ensure(Minecraft mc, RenderTarget main, int w, int h) {
		if (chain != null)
			return true;
		if (failed && failedWidth == w && failedHeight == h)
			return false;
		PostChain candidate = null;
		try {
			candidate = new PostChain(mc.m_91097_(), mc.m_91098_(), main, POST);
			// Resizing comes before reading the named targets, because checked expects them at
			// exactly w by h.
			candidate.m_110025_(w, h);
			List<PostPass> passes = ((PostChainAccessorMixin) candidate).jjku$getPasses();
			if (passes.size() != 2)
				throw new IllegalStateException("Uro compositor requires two passes and MaskSampler, DepthSampler, FoldDepthSampler, AccentSampler");
			Uniform power = passes.get(0).m_110074_().m_108952_("WarpStrengthPx");
			Uniform projection = passes.get(0).m_110074_().m_108952_("DepthProjection");
			Uniform picture = passes.get(0).m_110074_().m_108952_("ImpactMode");
			Uniform center = passes.get(0).m_110074_().m_108952_("ImpactCenter");
			if (power == null || projection == null || picture == null || center == null)
				throw new IllegalStateException("Uro warp/impact uniform missing");
			RenderTarget field = candidate.m_110036_("uro_mask");
			RenderTarget edge = candidate.m_110036_("uro_accents");
			RenderTarget out = candidate.m_110036_("uro_swap");
			checked(field, w, h, "uro_mask");
			checked(edge, w, h, "uro_accents");
			checked(out, w, h, "uro_swap");
			chain = candidate;
			// Clearing candidate stops the catch block from closing the chain that was just
			// published.
			candidate = null;
			target = main;
			mask = field;
			accents = edge;
			swap = out;
			strength = power;
			depthProjection = projection;
			impactMode = picture;
			impactCenter = center;
			width = w;
			height = h;
			failed = false;
			return true;
		} catch (Exception error) {
			if (candidate != null)
				candidate.close();
			failed = true;
			failedWidth = w;
			failedHeight = h;
			JujutsucraftaddonMod.LOGGER.warn("Uro compositor unavailable; simplified line look active", error);
			return false;
		}
	}

	/**
	 * Rebuilds the view rotation in the order roll, pitch, then yaw plus 180, applies it to the
	 * camera-relative point and then the projection. The result is null when w is not finite or at
	 * most 0.05, or when the divided x or y is not finite.
	 */
	private static Vector4f project(RenderLevelStageEvent event, Vec3 point) {
		Vec3 relative = point.m_82546_(event.getCamera().m_90583_());
		PoseStack view = new PoseStack();
		view.m_252781_(Axis.f_252403_.m_252977_(cameraRoll));
		view.m_252781_(Axis.f_252529_.m_252977_(event.getCamera().m_90589_()));
		view.m_252781_(Axis.f_252436_.m_252977_(event.getCamera().m_90590_() + 180.0F));
		Vector4f clip = new Vector4f((float) relative.f_82479_, (float) relative.f_82480_, (float) relative.f_82481_, 1.0F);
		clip.mul(view.m_85850_().m_252922_());
		clip.mul(event.getProjectionMatrix());
		if (!Float.isFinite(clip.w) || clip.w <= 0.05F)
			return null;
		clip.div(clip.w);
		return Float.isFinite(clip.x) && Float.isFinite(clip.y) ? clip : null;
	}

	/**
	 * Ranks sheets of the same owner: style 3 above 0 above 1, and any other style 0.
	 */
	private static int scenePriority(int style) {
		return style == 3 ? 3 : style == 0 ? 2 : style == 1 ? 1 : 0;
	}

	/**
	 * Returns the eligible sheet nearest by m_20238_, starting from a limit of 4096, or null when
	 * none qualifies.
	 */
	private static UroSkySurfaceEntity select(Minecraft mc, RenderLevelStageEvent event) {
		UroSkySurfaceEntity selected = null;
		double nearest = 4096.0D;
		for (Entity entity : mc.f_91073_.m_104735_()) {
			if (!(entity instanceof UroSkySurfaceEntity sheet) || sheet.m_213877_())
				continue;
			if (sheet.style() != 1 && sheet.style() != 2 && sheet.style() != 3)
				continue;
			if (!(mc.f_91073_.m_6815_(sheet.ownerId()) instanceof AbstractClientPlayer))
				continue;
			// スタイル1〜3はここで除外されるため、現状どのシートも選ばれない。
			if (sheet.style() == 1 || sheet.style() == 3 || sheet.style() == 2)
				continue;
			// Ticks since phaseStart, including the partial tick; a phase-2 sheet drops out 12
			// ticks after that start.
			double age = mc.f_91073_.m_46467_() + event.getPartialTick() - sheet.phaseStart();
			if (sheet.phase() == 2 && age >= 12.0D)
				continue;
			Vector4f projected = project(event, sheet.m_20318_(event.getPartialTick()));
			// During the impact window a sheet stays eligible even off screen; otherwise its
			// projected centre must lie within 1.5 in both x and y.
			boolean picture = sheet.phase() == 2 && sheet.impactTicks() > 0
					&& age < sheet.impactTicks();
			if (!picture && (projected == null || Math.abs(projected.x) > 1.5F || Math.abs(projected.y) > 1.5F))
				continue;
			double distance = sheet.m_20238_(event.getCamera().m_90583_());
			// For the same owner, a higher priority replaces the held sheet at any distance and a
			// lower one is skipped. An equal priority falls through to the distance test, so a
			// style-0 sheet replaces a held style-1 sheet even when it is farther away.
			if (selected != null && selected.ownerId() == sheet.ownerId()) {
				int oldPriority = scenePriority(selected.style());
				int priority = scenePriority(sheet.style());
				if (priority < oldPriority)
					continue;
				if (priority > oldPriority) {
					nearest = distance;
					selected = sheet;
					continue;
				}
			}
			if (distance < nearest) {
				nearest = distance;
				selected = sheet;
			}
		}
		return selected;
	}

	private static void render(RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL)
			return;
		Minecraft mc = Minecraft.m_91087_();
		// A pending reload or a new level drops the chain and the failure memory, so ensure tries
		// again.
		if (reload || world != mc.f_91073_) {
			close();
			failed = false;
			failedHeight = -1;
			failedWidth = -1;
			reload = false;
			world = mc.f_91073_;
		}
		if (mc.f_91073_ == null)
			return;
		// The fold-space effect runs on every AFTER_LEVEL frame that has a level, before any sheet
		// is selected.
		UroFoldSpaceDistortionEffect.render(event, cameraRoll);
		RenderTarget main = mc.m_91385_();
		int w = mc.m_91268_().m_85441_();
		int h = mc.m_91268_().m_85442_();
		// A chain built for another main target or window size is discarded, and failed is cleared
		// so ensure retries at the new size.
		if (chain != null && (target != main || width != w || height != h)) {
			close();
			failed = false;
		}
		UroSkySurfaceEntity selected = select(mc, event);
		if (selected == null)
			return;
		UroSkyCapture.beginFrame(selected);
		boolean pack = shaderPackActive();
		if (!pack && ensure(mc, main, w, h)) {
			try {
				UroSkyCapture.onMainBefore(main);
				// Each auxiliary target gets the same four calls before the sheet is drawn into
				// it, mode 0 for the mask and mode 1 for the accents.
				mask.m_83931_(0, 0, 0, 0);
				mask.m_83954_(Minecraft.f_91002_);
				mask.m_83945_(main);
				mask.m_83947_(true);
				UroSkySurfaceRenderer.draw(selected, event, 0, cameraRoll);
				accents.m_83931_(0, 0, 0, 0);
				accents.m_83954_(Minecraft.f_91002_);
				accents.m_83945_(main);
				accents.m_83947_(true);
				UroSkySurfaceRenderer.draw(selected, event, 1, cameraRoll);
				// Strength is scaled from a 1080-pixel-high baseline, so 24 px at a height of 720
				// becomes 16 px.
				strength.m_5985_(UroSkyCapture.strengthPx() * h / 1080.0F);
				depthProjection.m_7971_(event.getProjectionMatrix().m22(), event.getProjectionMatrix().m32());
				double impactAge = selected.phase() == 2
						? mc.f_91073_.m_46467_() + event.getPartialTick() - selected.phaseStart() : -1.0D;
				int pictureTicks = selected.impactTicks();
				// Mode is 0 outside phase 2 or once impactTicks have passed, 1 for the first 1.25
				// ticks and 2 after that; with impactTicks 6 and an age of 3.0 it is 2.
				float picture = pictureTicks <= 0 || impactAge < 0.0D || impactAge >= pictureTicks ? 0.0F
						: impactAge < 1.25D ? 1.0F : 2.0F;
				impactMode.m_5985_(picture);
				Vector4f center = project(event, selected.m_20318_(event.getPartialTick()));
				// The centre is mapped from -1..1 to 0..1 and clamped, and an unprojectable centre
				// falls back to 0.5; an x of -0.4 gives 0.3.
				impactCenter.m_7971_(center == null ? 0.5F : Math.max(0.0F, Math.min(1.0F, center.x * 0.5F + 0.5F)),
						center == null ? 0.5F : Math.max(0.0F, Math.min(1.0F, center.y * 0.5F + 0.5F)));
				RenderSystem.disableBlend();
				RenderSystem.disableDepthTest();
				RenderSystem.resetTextureMatrix();
				chain.m_110023_(event.getPartialTick());
				main.m_83945_(accents);
				UroSkyCapture.onCompositorFrame(main, mask, accents, swap, UroSkyCapture.strengthPx() * h / 1080.0F);
			} catch (RuntimeException error) {
				// A runtime failure tears the chain down, marks this size as failed so later
				// frames skip building, and draws the mode-2 fallback for this frame.
				close();
				failed = true;
				failedWidth = w;
				failedHeight = h;
				JujutsucraftaddonMod.LOGGER.warn("Uro compositor failed; simplified line look active", error);
				main.m_83947_(true);
				UroSkySurfaceRenderer.draw(selected, event, 2, cameraRoll);
				UroSkyCapture.onFallbackFrame(main, "runtime", UroSkyCapture.strengthPx());
				return;
			} finally {
				// Runs on both success and failure, restoring blend, depth test, depth writes,
				// shader colour and the texture matrix for later renderers.
				main.m_83947_(false);
				RenderSystem.resetTextureMatrix();
				RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
				RenderSystem.disableBlend();
				RenderSystem.defaultBlendFunc();
				RenderSystem.depthMask(true);
				RenderSystem.enableDepthTest();
			}
			return;
		}
		// The reason is shaderpack when a pack is active, otherwise chain because ensure returned
		// false.
		UroSkyCapture.onFallbackFrame(main, pack ? "shaderpack" : "chain", UroSkyCapture.strengthPx());
		main.m_83947_(true);
		UroSkySurfaceRenderer.draw(selected, event, 2, cameraRoll);
	}

	@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
	public static final class ForgeEvents {
		private ForgeEvents() {
		}

		@SubscribeEvent(priority = EventPriority.HIGH)
		public static void onRender(RenderLevelStageEvent event) {
			// AFTER_SKY only resets per-frame fold state; every other stage goes to render, which
			// ignores all but AFTER_LEVEL.
			if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
				// 毎フレーム描画前にフォールド関連の状態をリセット。
				UroFoldSpaceDistortionEffect.beginWorldFrame();
				UroFoldHandAnchors.beginWorldFrame();
				UroFoldGripDistortionEffect.beginWorldFrame();
				return;
			}
			render(event);
		}

		@SubscribeEvent
		public static void onTick(TickEvent.ClientTickEvent event) {
			// Only raises the flag; the teardown itself happens in the next render.
			if (event.phase == TickEvent.Phase.END && world != Minecraft.m_91087_().f_91073_)
				reload = true;
		}

		@SubscribeEvent
		public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
			reload = true;
		}

		/**
		 * LOWEST priority means the stored roll is the value left after other listeners have
		 * changed it.
		 */
		@SubscribeEvent(priority = EventPriority.LOWEST)
		public static void onCamera(ViewportEvent.ComputeCameraAngles event) {
			cameraRoll = event.getRoll();
		}
	}

	@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
	public static final class ModEvents {
		private ModEvents() {
		}

		@SubscribeEvent
		public static void reload(RegisterClientReloadListenersEvent event) {
			// Any client resource reload marks the chain for a rebuild, because its definition and
			// targets are loaded from resources.
			event.registerReloadListener((ResourceManagerReloadListener) manager -> reload = true);
		}

	}
}
